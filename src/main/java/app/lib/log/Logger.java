/*
 * Forwards tagged debug and warning messages unchanged to android.util.Log.
 */
package app.lib.log;

import android.util.Log;

public class Logger {
    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }
}
