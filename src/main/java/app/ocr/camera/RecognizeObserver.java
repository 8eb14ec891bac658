package app.ocr.camera;

import app.lib.log.Logger;
import app.lib.util.BaseObserver;

/**
 * Observer of one recognition: registers itself with the fragment on h, and on a or b unregisters,
 * resumes the scan loop or ends single-picture mode, and clears the recognizing flag.
 */
public class RecognizeObserver extends BaseObserver {
    public final OcrCameraFragment fragment;

    public RecognizeObserver(OcrCameraFragment fragment) {
        this.fragment = fragment;
    }


    @Override
    public void d(Object value) {

    }

    @Override
    public void a() {
        fragment.removeObserver(this);
        // While scanning, the next frame is requested only after this recognition ends, so at most
        // one frame is in flight.
        if (fragment.scanning) {
            fragment.captureYUV();
        }

        if (fragment.captureMode == 3) {
            fragment.hideLoading();
        }


        // Cleared last so a new frame cannot start before this observer has been removed.
        this.fragment.recognizing = false;
        Logger.debug("OcrFragment", "end to recognize");

    }

    @Override
    public void b(Throwable error) {
        Logger.debug("OcrFragment", "recognize onError");
        error.printStackTrace();
        error.printStackTrace();

        this.fragment.removeObserver(this);
        if (this.fragment.scanning) {
            this.fragment.captureYUV();
        } else if (this.fragment.captureMode == 3) {
            this.fragment.hideLoading();
            this.fragment.startPreview();
        }

        this.fragment.recognizing = false;
        Logger.debug("OcrFragment", "end to recognize");
    }


    @Override
    public void h(e.a.a.c.b_2 disposable) {
        this.disposable = disposable;
        // Registered so the fragment holds the stored disposable until a or b removes it.
        this.fragment.addObserver(this);
    }
}
