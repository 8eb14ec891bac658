/*
 * Eager singleton that owns the app's one engine, an OcrEngineImpl created together with the
 * manager.
 */
package app.ocr.engine;

import app.ocr.engine.impl.OcrEngineImpl;

public class OcrManager {
    private static final OcrManager instance = new OcrManager();

    public final OcrEngine engine = new OcrEngineImpl();

    public static OcrManager getInstance() {
        return instance;
    }
}
