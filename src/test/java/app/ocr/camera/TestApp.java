/*
 * Shared helpers for the Robolectric tests. They draw text pictures, start MainActivity with or
 * without a loaded engine, wait on the main looper and stop everything afterwards. Every started
 * activity is remembered, so stop, called from each test's tearDown, can pause it, let recognition
 * finish and destroy it before the engine is released and the camera.picture property is cleared.
 */
package app.ocr.camera;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.idata.ocr_demo.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import app.ocr.engine.impl.OcrEngineImpl;
import ocr.core.OcrPredictor;

/**
 * Test helpers: pictures of printed text for the camera stand-in, the app started with the engine
 * loaded as OcrEngineImpl.init does behind a granted licence, and a bounded wait on the main looper.
 */
public class TestApp {
    /**
     * Filled by start and emptied by stop; it is static, so a test that skips stop leaves its
     * activities to the next one.
     */
    private static final List<ActivityController<MainActivity>> started = new ArrayList<>();

    /** A 640x480 white picture with one line of black text at each given height. */
    public static String picture(File folder, String[] lines, int[] baselines) throws Exception {
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, 640, 480);
        graphics.setColor(Color.BLACK);
        // Font size 36; the baselines are y positions, and each line starts at x 100.
        graphics.setFont(new Font("DejaVu Sans", Font.PLAIN, 36));
        for (int i = 0; i < lines.length; i++) {
            graphics.drawString(lines[i], 100, baselines[i]);
        }
        // System.nanoTime makes each file name distinct within the folder.
        File file = new File(folder, "picture" + System.nanoTime() + ".png");
        ImageIO.write(image, "png", file);
        return file.getPath();
    }

    /** Starts MainActivity with the camera seeing the picture (grey when null). */
    public static MainActivity start(String picture, boolean engine) {
        if (picture != null) {
            // A null picture leaves the property as stop last left it, cleared.
            System.setProperty("camera.picture", picture);
        }
        if (engine) {
            // Makes the same two loads that OcrEngineImpl.init makes, then sets both flags by
            // hand, skipping the licence check that refuses under Robolectric.
            OcrEngineImpl.decoder.initialize(RuntimeEnvironment.getApplication());
            OcrEngineImpl.decoder.loadLabels(RuntimeEnvironment.getApplication());
            OcrPredictor.initialized = true;
            OcrEngineImpl.initialized = true;
        }
        // setup() takes the activity through create, start and resume; idling then runs the posted
        // fragment transaction.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Closes the started activities, once their cameras stopped and recognitions ended, and the engine. */
    public static void stop() throws InterruptedException {
        for (ActivityController<MainActivity> controller : started) {
            // Paused first so the camera stops; a camera fragment that is still recognizing is
            // waited for before the activity is destroyed.
            Fragment fragment = shown(controller.pause().get());
            if (fragment instanceof OcrCameraFragment) {
                waitFor(() -> !((OcrCameraFragment) fragment).recognizing);
            }
            shadowOf(Looper.getMainLooper()).idle();
            controller.stop().destroy();
        }
        started.clear();
        // The decoder is the shared OcrPredictor.instance, so releasing it here affects every
        // later test.
        OcrEngineImpl.decoder.release();
        OcrEngineImpl.initialized = false;
        System.clearProperty("camera.picture");
    }

    public static Fragment shown(MainActivity activity) {
        // This is the same container MainActivity.showFragment replaces into, so the result is the
        // screen on top.
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    public static List<String> texts(OcrResult result) {
        List<String> lines = new ArrayList<>();
        for (Object line : result.results) {
            lines.add(((ocr.core.OcrResult) line).text);
        }
        return lines;
    }

    /** Runs the main looper until the condition holds, for at most about 30 seconds. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 3000 rounds of a 10 ms sleep plus an idle, about 30 seconds. A condition that
        // turns true after the fifth round ends the loop early, and the final check returns true.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }
}
