/*
 * Startup contract for a recognition engine that needs a Context to start.
 */
package app.ocr.engine;

import android.content.Context;

/**
 * The OCR engine the app is started with.
 */
public interface OcrEngine {
    void init(Context context);
}
