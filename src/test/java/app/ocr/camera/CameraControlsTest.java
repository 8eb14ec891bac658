/*
 * Robolectric tests of the camera screen's controls: the zone and flash menus, the single-picture
 * button and exit. Each test starts MainActivity through TestApp, some with the engine loaded and
 * a generated picture, clicks views by id and checks preferences, the shared CameraConfig, labels,
 * toasts and the shown fragment. tearDown must run after each test because the started activities,
 * the engine and the camera.picture property are static across tests.
 */
package app.ocr.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static app.ocr.camera.TestApp.picture;
import static app.ocr.camera.TestApp.shown;
import static app.ocr.camera.TestApp.start;
import static app.ocr.camera.TestApp.texts;
import static app.ocr.camera.TestApp.waitFor;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


import com.idata.idatalib.camera2.CameraConfig;
import com.idata.ocr_demo.MainActivity;
import com.idata.ocr_demo.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.ocr.settings.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class CameraControlsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() throws Exception {
        TestApp.stop();
    }

    /**
     * Clicks a row of a popup's menu list; the row's position doubles as its id, and no row view
     * is passed.
     */
    private static void choose(android.widget.PopupWindow popup, int position) {
        ListView list = popup.getContentView().findViewById(R.id.menuList);
        list.performItemClick(null, position, position);
    }

    @Test
    public void validZoneMenuSavesTheChoiceIntoTheCameraConfigAndRelabelsTheButton() {
        // No picture and no engine, so only the controls are exercised and nothing is recognised.
        MainActivity activity = start(null, false);
        OcrCameraFragment fragment = (OcrCameraFragment) shown(activity);
        activity.findViewById(R.id.btValidZone).performClick();
        assertTrue(fragment.validZonePopup.isShowing());

        // Choosing row 1 must store it, put the crop-zone mode into the camera config, relabel the
        // button and close the popup.
        choose(fragment.validZonePopup, 1);
        assertEquals(1, AppSettings.preferences.getInt("key_preview_valid_zone_mode", 0));
        assertEquals(CameraConfig.instance.getCropZoneMode(), CameraConfig.instance.getZoneMode());
        assertEquals("Centre zone", ((TextView) activity.findViewById(R.id.btValidZone)).getText().toString());
        assertFalse(fragment.validZonePopup.isShowing());

        // Opening the camera reported the frame's size (480x640): the square ratios are stored.
        assertEquals(0.96f, AppSettings.preferences.getFloat("key_square_width_ratio", 0), 1e-6);
        // With a width ratio of 0.96 on a 480 by 640 frame, the height ratio is 480 × 0.96 / 640 =
        // 0.72.
        assertEquals(480 * 0.96f / 640, AppSettings.preferences.getFloat("key_square_height_ratio", 0), 1e-6);
    }

    @Test
    public void inTheSavedCropZoneOnlyTheCentreOfTheFrameIsRead() throws Exception {
        SharedPreferences preferences = RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.idata.ocr_demo_preferences", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the zone mode is stored before MainActivity starts and
        // reads it.
        preferences.edit().putInt("key_preview_valid_zone_mode", 1).commit();
        // Three lines at baselines 60, 200 and 280 on a 480-row picture; only the last two should
        // lie in the read zone.
        MainActivity activity = start(picture(folder.getRoot(),
                new String[]{"OUTSIDE", "HELLO WORLD", "Camera 42"}, new int[]{60, 200, 280}), true);

        assertTrue(waitFor(() -> shown(activity) instanceof OcrResult));
        OcrResult result = (OcrResult) shown(activity);
        assertEquals(List.of("HELLO WORLD", "Camera 42"), texts(result));
        // The result picture is the cut zone, 512 by 240, not the full 640 by 480 frame. A centred
        // 240-row band spans rows 120 to 360, which holds baselines 200 and 280 but not 60.
        assertEquals(512, result.bitmap.getWidth());
        assertEquals(240, result.bitmap.getHeight());
    }

    @Test
    public void flashMenuSavesTheChoiceChangesTheIconPromptsAndRestartsThePreview() {
        MainActivity activity = start(null, false);
        OcrCameraFragment fragment = (OcrCameraFragment) shown(activity);
        TextView button = activity.findViewById(R.id.btFlash);
        activity.findViewById(R.id.btFlash).performClick();
        // The flash menu offers four rows.
        assertEquals(4, ((ListView) fragment.flashPopup.getContentView().findViewById(R.id.menuList)).getAdapter().getCount());
        // Cleared by hand so that the assertion below proves the choice restarted the preview.
        fragment.cameraHelper.previewing = false;

        choose(fragment.flashPopup, 0);
        assertEquals(0, AppSettings.preferences.getInt("key_flash_mode", 1));
        assertEquals(0, CameraConfig.instance.getFlashMode());
        // The button's new background is checked through one pixel of its bitmap.
        assertEquals(0xFFFFD600, ((BitmapDrawable) button.getBackground()).getBitmap().getPixel(24, 24));
        assertEquals("Flash on", ShadowToast.getTextOfLatestToast());
        assertFalse(fragment.flashPopup.isShowing());
        assertTrue(fragment.cameraHelper.previewing);

        // Torch shows no prompt.
        activity.findViewById(R.id.btFlash).performClick();
        // Row 2 changes the mode, and the latest toast is still the one from row 0.
        choose(fragment.flashPopup, 2);
        assertEquals(2, CameraConfig.instance.getFlashMode());
        assertEquals("Flash on", ShadowToast.getTextOfLatestToast());

        // A tap while the fragment has no activity does nothing.
        View orphanButton = new View(activity);
        orphanButton.setId(R.id.btFlash);
        // Passes by not throwing, since this fragment was never attached.
        new OcrCameraFragment().onClick(orphanButton);
    }

    private static OcrCameraFragment showSinglePicture(MainActivity activity) {
        OcrCameraFragment fragment = new OcrCameraFragment();
        // Capture mode 3 shows the take-picture button, which MainActivityTest finds hidden on the
        // first screen.
        fragment.captureMode = 3;
        activity.showFragment(fragment, false);
        // Runs the fragment transaction so that its views exist before they are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btTakePicture).getVisibility());
        activity.findViewById(R.id.btTakePicture).performClick();
        // The loading view appears as soon as the picture is requested.
        assertEquals(View.VISIBLE, fragment.loadingView.getVisibility());
        return fragment;
    }

    @Test
    public void takePictureWithTextOpensTheResultScreen() throws Exception {
        MainActivity activity = start(picture(folder.getRoot(), new String[]{"HELLO WORLD"}, new int[]{240}), true);
        showSinglePicture(activity);

        assertTrue(waitFor(() -> shown(activity) instanceof OcrResult));
        assertEquals(List.of("HELLO WORLD"), texts((OcrResult) shown(activity)));
        // The result screen carries the capture mode it was opened from.
        assertEquals(3, ((OcrResult) shown(activity)).captureMode);
    }

    @Test
    public void takePictureWithoutTextRestartsThePreviewAndAutoFlashReportsTheMissingSession() throws Exception {
        // The default picture holds no text.
        MainActivity activity = start(null, true);
        OcrCameraFragment fragment = showSinglePicture(activity);

        // With nothing found, the loading view hides again, the preview restarts and no result
        // screen opens.
        assertTrue(waitFor(() -> fragment.loadingView.getVisibility() == View.GONE));
        assertTrue(fragment.cameraHelper.previewing);
        assertTrue(shown(activity) == fragment);

        // Auto flash with focus mode 0 takes the AF-trigger branch, which has no capture session.
        activity.findViewById(R.id.btFlash).performClick();
        choose(fragment.flashPopup, 3);
        assertEquals("Flash auto", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.btTakePicture).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The second take-picture tap leaves capture type 1 and logs the missing session under the
        // Camera2Fragment tag.
        assertEquals(1, fragment.cameraHelper.captureType);
        assertTrue(ShadowLog.getLogsForTag("Camera2Fragment").stream()
                .anyMatch(log -> log.msg.contains("mCameraCaptureSession or mPreviewRequestBuilder is null")));
    }

    @Test
    public void exitAndCameraErrorFinishTheActivity() {
        MainActivity activity = start(null, false);
        // The exit button finishes the activity.
        activity.findViewById(R.id.btExit).performClick();
        assertTrue(activity.isFinishing());

        // A picture path that does not exist makes the camera fail, which also finishes the
        // activity.
        MainActivity failing = start(folder.getRoot() + "/missing.png", false);
        assertTrue(failing.isFinishing());
    }
}
