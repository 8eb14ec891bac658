/*
 * Writes modes straight into the single CameraConfig.instance, so every reader of that object sees
 * them at once, and supplies the title string resource.
 */
package app.ocr.settings;

import com.idata.idatalib.camera2.CameraConfig;
import com.idata.ocr_demo.R;

/**
 * Pushes the app's choices into the camera library's configuration.
 */
public class OcrConfig {

    public static void setValidZoneMode(int mode) {
        CameraConfig.instance.zoneMode = mode;
    }

    public static void setFlashMode(int mode) {
        CameraConfig.instance.flashMode = mode;
    }

    public static int getFunctionTitleRes() {
        return R.string.function_title;
    }
}
