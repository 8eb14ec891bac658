/*
 * Copies the saved flash and zone choices into the camera configuration. Flash falls back to 1
 * while preferences are unset, the same fallback the AppSettings getters use, so this must run
 * after MainActivity assigns them.
 */
package app.ocr.util;

import app.ocr.settings.AppSettings;
import app.ocr.settings.OcrConfig;

public class Initializer {
    /**
     * Applies the saved flash and valid-zone choices to the camera configuration.
     */
    public static void init() {
        int flashMode = AppSettings.preferences == null ? 1 : AppSettings.preferences.getInt("key_flash_mode", 1);
        OcrConfig.setFlashMode(flashMode);
        OcrConfig.setValidZoneMode(AppSettings.getValidZoneMode());
    }
}
