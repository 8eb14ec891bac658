/*
 * Robolectric tests of the recognition core on the shared OcrPredictor.instance. They cover model
 * and label loading, the picture preparation runOcr does, label mapping, the licence refusal and
 * FileUtils. Pictures are drawn with Java AWT and decoded into Android bitmaps, and tearDown
 * releases the predictor so that no test inherits a loaded one.
 */
package ocr.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import app.ocr.engine.impl.OcrEngineImpl;

@RunWith(RobolectricTestRunner.class)
public class OcrCoreTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The single shared instance, the same object that the app and TestApp use.
     */
    private final OcrPredictor predictor = OcrPredictor.instance;

    @After
    public void tearDown() {
        predictor.release();
    }

    /** A picture of the text, turned a quarter turn anticlockwise when asked. */
    private static Bitmap picture(int width, int height, String text, boolean turned) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(Color.BLACK);
        // Text size is an eighth of the height, drawn from a tenth of the width at half the
        // height.
        graphics.setFont(new Font("DejaVu Sans", Font.PLAIN, height / 8));
        graphics.drawString(text, width / 10, height / 2);
        if (turned) {
            // The turned image swaps its sides: it is height wide and width tall.
            BufferedImage turnedImage = new BufferedImage(height, width, BufferedImage.TYPE_INT_RGB);
            Graphics2D turnedGraphics = turnedImage.createGraphics();
            AffineTransform transform = new AffineTransform();
            transform.translate(0, width);
            // Applied as rotate then translate, a point (x, y) goes to (y, width − x), so the
            // top-right corner (width, 0) lands at (0, 0).
            transform.rotate(-Math.PI / 2);
            turnedGraphics.drawImage(image, transform, null);
            image = turnedImage;
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
    }

    private static List<String> texts(List<OcrResult> results) {
        List<String> texts = new ArrayList<>();
        for (OcrResult result : results) {
            // Each line must have text, a score over 0.5 and a four-corner box.
            assertTrue(!result.text.isEmpty() && result.score > 0.5f);
            assertEquals(4, result.points.size());
            texts.add(result.text);
        }
        return texts;
    }

    @Test
    public void initializeCopiesTheModelsAndLoadLabelsShiftsTheDictionaryByOne() throws Exception {
        // Before initialize, nothing is recognised.
        assertNull(predictor.runOcr(picture(320, 96, "HELLO", false), 0));

        assertTrue(predictor.initialize(context));
        assertTrue(predictor.loadLabels(context));
        // initialize leaves a copy of the label table under the cache directory, byte for byte the
        // same as the asset.
        File table = new File(context.getCacheDir(), "models/v2_rec/keys.txt");
        try (InputStream asset = context.getAssets().open("models/v2_rec/keys.txt")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(table.toPath()));
        }
        assertTrue(predictor.nativePredictor.handle > 0);
        // Labels are shifted by one: index 0 holds "black", so the dictionary's first entry, "!",
        // sits at 1 and the space at 95.
        assertEquals("black", predictor.labels.get(0));
        assertEquals("!", predictor.labels.get(1));
        assertEquals(" ", predictor.labels.get(95));
        // Not initialised: nothing is recognised.
        assertNull(predictor.runOcr(picture(320, 96, "HELLO", false), 0));
    }

    @Test
    public void runOcrTurnsScalesFiltersAndMapsLabels() throws Exception {
        predictor.initialize(context);
        predictor.loadLabels(context);
        // runOcr gives null until this flag is set, even with the models loaded, as the first test
        // shows.
        OcrPredictor.initialized = true;

        // 700x1300 turned by 90 gives 1300x700, scaled to 960x516, cut to 960x512.
        assertEquals(List.of("HELLO 42"), texts(predictor.runOcr(picture(1300, 700, "HELLO 42", true), 90)));
        // The predictor keeps the last scaled input, so its size can be checked after each run.
        assertEquals(960, predictor.scaledBitmap.getWidth());
        assertEquals(512, predictor.scaledBitmap.getHeight());

        // Sides under 32 become 32; a blank picture gives no result.
        assertTrue(predictor.runOcr(picture(20, 10, "", false), 0).isEmpty());
        assertEquals(32, predictor.scaledBitmap.getWidth());
        assertEquals(32, predictor.scaledBitmap.getHeight());

        // Indices past the label list ('E' is label 37) become single spaces.
        predictor.labels.setSize(37);
        // With the list cut to indices 0 to 36, the space (95) and each of H, E, L, L, O fall past
        // the end, so "42 HELLO" reads as "42" followed by six spaces.
        assertEquals(List.of("42      "), texts(predictor.runOcr(picture(640, 200, "42 HELLO", false), 0)));

        predictor.release();
        // After release, recognition gives null again.
        assertNull(predictor.runOcr(picture(320, 96, "HELLO", false), 0));
    }

    @Test
    public void theLicenceRefusesAndTheEngineStaysOff() {
        assertNotEquals(0, DeviceAuth.authorize(context, context.getPackageName()));
        // The refusal is logged under the Auth tag.
        assertTrue(ShadowLog.getLogsForTag("Auth").stream().anyMatch(log -> log.msg.startsWith("doSNAuth SN auth failed")));

        new OcrEngineImpl().init(context);
        assertFalse(OcrEngineImpl.initialized);
        assertFalse(OcrPredictor.initialized);
        // init returned before initialize ran, so no native predictor exists.
        assertNull(predictor.nativePredictor);
    }

    @Test
    public void fileUtilsMakesTheStorageFolderAndCopiesAssets() throws Exception {
        FileUtils.initStorage(context);
        // The storage folder is named iOcr and is created on disk.
        assertTrue(FileUtils.storageDir.endsWith(File.separator + "iOcr"));
        assertTrue(new File(FileUtils.storageDir).isDirectory());

        File target = new File(folder.getRoot(), "copy");
        FileUtils.copyAssets(context, "", target.getPath());
        // Copying the empty asset path creates nothing at the target.
        assertFalse(target.exists());

        FileUtils.copyAsset(context, "labels/dictionary_all.txt", target.getPath());
        try (InputStream asset = context.getAssets().open("labels/dictionary_all.txt")) {
            // A single asset is copied byte for byte.
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(target.toPath()));
        }
    }
}
