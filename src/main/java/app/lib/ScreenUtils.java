package app.lib;

import android.util.Log;

public class ScreenUtils {
    public static void w(String tag, String message) {
        Log.w(tag, message);
    }
}
