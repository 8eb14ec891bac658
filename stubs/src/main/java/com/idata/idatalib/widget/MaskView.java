/*
 * Stand-in for the camera library's MaskView: draws the valid zone's frame (in crop-zone mode) and
 * the prompt text over the preview.
 */
package com.idata.idatalib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.idata.idatalib.camera2.CameraConfig;

public class MaskView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String promptText = "";
    private int promptTextColor = Color.WHITE;

    public MaskView(Context context) {
        super(context);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setPromptText(String text) {
        promptText = text;
        invalidate();
    }

    public void setPrompTextColor(int color) {
        promptTextColor = color;
        invalidate();
    }

    public void setPromptTextPxSize(int size) {
        paint.setTextSize(size);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        CameraConfig config = CameraConfig.instance;
        float width = getWidth();
        float height = getHeight();
        float bottom = height;
        if (config.getZoneMode().equals(config.getCropZoneMode())) {
            float zoneWidth = width * config.getValidZoneWidthRatio();
            float zoneHeight = height * config.getValidZoneHeightRatio();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4);
            paint.setColor(Color.GREEN);
            canvas.drawRect((width - zoneWidth) / 2, (height - zoneHeight) / 2, (width + zoneWidth) / 2, (height + zoneHeight) / 2, paint);
            bottom = (height + zoneHeight) / 2 + paint.getTextSize() * 2;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(promptTextColor);
        canvas.drawText(promptText, width / 2, Math.min(bottom, height - paint.getTextSize()), paint);
    }
}
