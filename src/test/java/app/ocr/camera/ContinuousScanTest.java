/*
 * Robolectric tests of continuous scanning: with the engine loaded, the camera screen recognises
 * frames one at a time and opens the result screen once text is found. The first test follows a
 * result through saving, the tone and back navigation. The second checks that frames without text
 * never overlap and never open anything.
 */
package app.ocr.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static app.ocr.camera.TestApp.picture;
import static app.ocr.camera.TestApp.shown;
import static app.ocr.camera.TestApp.start;
import static app.ocr.camera.TestApp.texts;
import static app.ocr.camera.TestApp.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.media.ToneGenerator;
import android.os.Environment;
import android.os.Looper;


import com.idata.ocr_demo.MainActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import ocr.core.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class ContinuousScanTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() throws Exception {
        TestApp.stop();
    }

    /** Counts the tone generators that are released. */
    @Implements(ToneGenerator.class)
    public static class CountingToneGenerator extends ShadowToneGenerator {
        static int released;

        @Implementation
        protected void release() {
            released++;
        }
    }

    @Test
    @Config(shadows = CountingToneGenerator.class)
    public void aFrameWithTextOpensTheResultScreenWhichSavesTheResultAndPlaysTheTone() throws Exception {
        // Registers large block counts for external storage so that it reports free space when the
        // result is saved.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 1_000_000, 1_000_000);
        MainActivity activity = start(picture(folder.getRoot(), new String[]{"HELLO WORLD", "Camera 42"}, new int[]{200, 280}), true);

        assertTrue(waitFor(() -> shown(activity) instanceof OcrResult));
        OcrResult result = (OcrResult) shown(activity);
        assertEquals(List.of("HELLO WORLD", "Camera 42"), texts(result));
        // With the default zone mode, the result keeps the whole 640 by 480 frame.
        assertEquals(640, result.bitmap.getWidth());
        assertEquals(480, result.bitmap.getHeight());

        File[] saved = new File[2];
        // The files may appear only later, so the test polls until a .txt and a .jpg exist and the
        // text file has content; each file goes to slot 0 or 1 by its suffix.
        assertTrue(waitFor(() -> {
            File[] files = new File(FileUtils.storageDir).listFiles((dir, name) -> name.endsWith(".txt") || name.endsWith(".jpg"));
            for (File file : files) {
                saved[file.getName().endsWith(".txt") ? 0 : 1] = file;
            }
            return saved[0] != null && saved[1] != null && saved[0].length() > 0;
        }));
        // The text file and the picture share one base name.
        assertEquals(saved[0].getName().replace(".txt", ""), saved[1].getName().replace(".jpg", ""));
        String text = new String(Files.readAllBytes(saved[0].toPath()));
        // Lines are numbered from 1, and each holds the text, a score starting "0." and the box
        // points.
        assertTrue(text, text.startsWith("1: HELLO WORLD 0.") && text.contains("\n2: Camera 42 0.") && text.contains("; Points: ("));
        assertEquals(ToneGenerator.TONE_DTMF_4, ShadowToneGenerator.getPlayedTones().get(0).type());
        // Lets delayed main-looper work run for 200 ms, after which every played tone must have
        // been released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(ShadowToneGenerator.getPlayedTones().size(), CountingToneGenerator.released);

        // Back reopens the camera, which scans again and finds the text again.
        activity.getOnBackPressedDispatcher().onBackPressed();
        // Back first shows the camera again, and its next scan opens a new result screen rather
        // than the old one.
        assertTrue(waitFor(() -> shown(activity) instanceof OcrCameraFragment));
        assertTrue(waitFor(() -> shown(activity) instanceof OcrResult));
        assertNotSame(result, shown(activity));
    }

    @Test
    public void framesWithoutTextAreRecognisedOneAtATimeAndNoResultOpens() throws Exception {
        MainActivity activity = start(null, true);

        // At least six log lines means three recognitions have started and ended.
        assertTrue(waitFor(() -> ShadowLog.getLogsForTag("OcrFragment").size() >= 6));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("OcrFragment");
        // Strict alternation of start and end proves that no recognition started before the
        // previous one ended.
        for (int i = 0; i < logs.size(); i++) {
            assertEquals(i % 2 == 0 ? "start to recognize" : "end to recognize", logs.get(i).msg);
        }
        assertTrue(shown(activity) instanceof OcrCameraFragment);
        // At most one observer is held at any time.
        assertFalse(((OcrCameraFragment) shown(activity)).observers.size() > 1);
    }
}
