/*
 * Gates predictor startup on the device licence and records success in two static flags that the
 * app and the tests read.
 */
package app.ocr.engine.impl;

import android.content.Context;

import app.ocr.engine.OcrEngine;
import ocr.core.DeviceAuth;
import ocr.core.OcrPredictor;

/**
 * Starts the predictor behind the licence check: without a licence the engine stays off.
 */
public class OcrEngineImpl implements OcrEngine {
    public static OcrPredictor decoder = OcrPredictor.instance;
    public static boolean initialized = false;

    @Override
    public void init(Context context) {
        // Any non-zero answer refuses: the predictor is then never touched, so both flags stay
        // false.
        if (DeviceAuth.authorize(context, context.getPackageName()) != 0) {
            return;
        }
        // Labels load only after initialize succeeds, and both flags are set only when both calls
        // return true.
        if (decoder.initialize(context) && decoder.loadLabels(context)) {
            OcrPredictor.initialized = true;
            initialized = true;
        }
    }
}
