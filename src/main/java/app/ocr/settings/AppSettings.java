/*
 * Static accessors over the shared preferences that MainActivity assigns at startup; until then
 * each getter returns its default, zone mode 0 and recognize types 1.
 */
package app.ocr.settings;

import android.content.SharedPreferences;

/**
 * The app's saved choices; every getter falls back to its default while no preferences are set.
 */
public class AppSettings {
    public static SharedPreferences preferences = null;

    public static int getValidZoneMode() {
        return preferences == null ? 0 : preferences.getInt("key_preview_valid_zone_mode", 0);
    }

    public static int getRecognizeTypes() {
        return preferences == null ? 1 : preferences.getInt("key_recognize_types", 1);
    }
}
