package app.ocr.camera;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import app.ocr.engine.impl.OcrEngineImpl;
import ocr.core.OcrPredictor;

/**
 * Test helpers: pictures of printed text for the camera stand-in, the engine started as
 * OcrEngineImpl.init does behind a granted licence, and a bounded wait on the main looper.
 */
public class Pictures {

    /** A 640x480 white picture with one line of black text at each given height. */
    public static String write(File folder, String[] lines, int[] baselines) throws Exception {
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, 640, 480);
        graphics.setColor(Color.BLACK);
        graphics.setFont(new Font("DejaVu Sans", Font.PLAIN, 36));
        for (int i = 0; i < lines.length; i++) {
            graphics.drawString(lines[i], 60, baselines[i]);
        }
        File file = new File(folder, "picture" + System.nanoTime() + ".png");
        ImageIO.write(image, "png", file);
        return file.getPath();
    }

    public static void startEngine(Context context) {
        OcrEngineImpl.decoder.initialize(context);
        OcrEngineImpl.decoder.loadLabels(context);
        OcrPredictor.initialized = true;
        OcrEngineImpl.initialized = true;
    }

    public static void stopEngine() {
        OcrEngineImpl.decoder.release();
        OcrEngineImpl.initialized = false;
        System.clearProperty("camera.picture");
    }

    /** Runs the main looper until the condition holds, for at most about 30 seconds. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }
}
