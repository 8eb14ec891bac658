package app.ocr.camera;

import io.reactivex.rxjava3.disposables.Disposable;

import app.lib.log.Logger;
import app.lib.util.BaseObserver;

/**
 * Observer of one recognition: registers itself with the fragment on onSubscribe, and on onComplete or onError unregisters,
 * resumes the scan loop or ends single-picture mode, and clears the recognizing flag.
 */
public class RecognizeObserver extends BaseObserver {
    public final OcrCameraFragment fragment;

    public RecognizeObserver(OcrCameraFragment fragment) {
        this.fragment = fragment;
    }


    @Override
    public void onNext(Object value) {

    }

    @Override
    public void onComplete() {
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
    public void onError(Throwable error) {
        Logger.debug("OcrFragment", "recognize onError");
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
    public void onSubscribe(Disposable disposable) {
        this.disposable = disposable;
        // Registered so the fragment holds the stored disposable until onComplete or onError removes it.
        this.fragment.addObserver(this);
    }
}
