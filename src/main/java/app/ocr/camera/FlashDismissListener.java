/*
 * Restarts the camera preview when the flash-mode popup closes, since opening that popup stops the
 * repeating preview request.
 */
package app.ocr.camera;

import android.widget.PopupWindow;

import androidx.annotation.NonNull;

public class FlashDismissListener implements PopupWindow.OnDismissListener {

    public final OcrCameraFragment fragment;

    public FlashDismissListener(@NonNull final OcrCameraFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDismiss() {
        fragment.startPreview();

        if (fragment.captureMode == 3) {
        }
    }
}
