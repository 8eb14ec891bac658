/*
 * Reads the display's pixel size from the system resources, so no Context is needed.
 */
package app.ocr.ui;

import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;

public class ScreenUtils {
    /**
     * The display's size in pixels.
     */
    public static Point getScreenSize() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }
}
