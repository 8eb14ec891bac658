/*
 * Fragment that shows a finished recognition and hands it on for saving. Whoever opens it fills
 * the public fields before it is created. onCreate then posts a save task and a tone request to
 * the shared OcrPredictor handler, and onCreateView draws the picture above the recognised lines
 * and the two timings. Both messages go to one handler queue, in the order they are sent.
 */
package app.ocr.camera;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import ocr.core.OcrPredictor;

/**
 * Result screen: the recognised picture, its lines and the times. Opening it saves the result and
 * plays the success tone through OcrPredictor's handler.
 */
public class OcrResult extends Fragment {
    public long totalTime = 0;
    public long recognizeTime = 0;
    public long startTime = 0;
    public int captureMode = 1;
    public Bitmap bitmap = null;
    public List results = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without both a picture and a result list nothing is posted, so neither the save nor the
        // tone happens; the view is still built.
        if (bitmap == null || results == null) {
            return;
        }
        OcrPredictor predictor = OcrPredictor.instance;
        OcrPredictor.OcrTask task = predictor.new OcrTask();
        task.bitmap = bitmap;
        // The raw list is copied into a typed list of ocr.core.OcrResult, so later changes to this
        // fragment's list do not reach the task, although the elements themselves are shared.
        task.results = new ArrayList<ocr.core.OcrResult>(results);
        predictor.handler.sendMessage(predictor.handler.obtainMessage(1, task));
        // Sent after the save message, so the tone is queued behind it on the same handler.
        Message tone = predictor.handler.obtainMessage(2);
        tone.arg1 = 0;
        predictor.handler.sendMessage(tone);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);

        ImageView imageView = new ImageView(inflater.getContext());
        imageView.setAdjustViewBounds(true);
        imageView.setImageBitmap(bitmap);
        layout.addView(imageView);

        StringBuilder text = new StringBuilder();
        // Each result gives one line, followed by the timings: "HELLO WORLD" and "Camera 42" with
        // 120 and 300 ms give three lines, the last being "Recognition: 120 ms, total: 300 ms". An
        // element that is not an ocr.core.OcrResult makes the cast throw.
        if (results != null) {
            for (Object result : results) {
                text.append(((ocr.core.OcrResult) result).text).append('\n');
            }
        }
        text.append("Recognition: ").append(recognizeTime).append(" ms, total: ").append(totalTime).append(" ms");
        TextView textView = new TextView(inflater.getContext());
        textView.setTextColor(Color.BLACK);
        textView.setText(text);
        layout.addView(textView);
        return layout;
    }
}
