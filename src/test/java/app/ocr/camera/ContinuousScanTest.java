package app.ocr.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.media.ToneGenerator;
import android.os.Environment;

import androidx.fragment.app.Fragment;

import com.idata.ocr_demo.MainActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import ocr.core.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class ContinuousScanTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        Pictures.stopEngine();
    }

    private MainActivity start(String picture) {
        if (picture != null) {
            System.setProperty("camera.picture", picture);
        }
        Pictures.startEngine(RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void aFrameWithTextOpensTheResultScreenWhichSavesTheResultAndPlaysTheTone() throws Exception {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 1_000_000, 1_000_000);
        String picture = Pictures.write(folder.getRoot(), new String[]{"HELLO WORLD", "Camera 42"}, new int[]{200, 280});
        MainActivity activity = start(picture);

        assertTrue(Pictures.waitFor(() -> shown(activity) instanceof OcrResult));
        OcrResult result = (OcrResult) shown(activity);
        List<String> lines = new ArrayList<>();
        for (Object line : result.results) {
            lines.add(((ocr.core.OcrResult) line).text);
        }
        assertEquals(List.of("HELLO WORLD", "Camera 42"), lines);
        assertEquals(640, result.bitmap.getWidth());
        assertEquals(480, result.bitmap.getHeight());

        File[] saved = new File[2];
        assertTrue(Pictures.waitFor(() -> {
            File[] files = new File(FileUtils.modelDir).listFiles((dir, name) -> name.endsWith(".txt") || name.endsWith(".jpg"));
            for (File file : files) {
                saved[file.getName().endsWith(".txt") ? 0 : 1] = file;
            }
            return saved[0] != null && saved[1] != null && saved[0].length() > 0;
        }));
        assertEquals(saved[0].getName().replace(".txt", ""), saved[1].getName().replace(".jpg", ""));
        String text = new String(Files.readAllBytes(saved[0].toPath()));
        assertTrue(text, text.startsWith("1: HELLO WORLD 0.") && text.contains("\n2: Camera 42 0.") && text.contains("; Points: ("));
        assertEquals(ToneGenerator.TONE_DTMF_4, ShadowToneGenerator.getPlayedTones().get(0).type());

        // Back reopens the camera, which scans again and finds the text again.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(Pictures.waitFor(() -> shown(activity) instanceof OcrCameraFragment));
        assertTrue(Pictures.waitFor(() -> shown(activity) instanceof OcrResult));
        assertNotSame(result, shown(activity));
    }

    @Test
    public void framesWithoutTextAreRecognisedOneAtATimeAndNoResultOpens() throws Exception {
        MainActivity activity = start(null);

        assertTrue(Pictures.waitFor(() -> ShadowLog.getLogsForTag("OcrFragment").size() >= 6));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("OcrFragment");
        for (int i = 0; i < 6; i++) {
            assertEquals(i % 2 == 0 ? "start to recognize" : "end to recognize", logs.get(i).msg);
        }
        assertTrue(shown(activity) instanceof OcrCameraFragment);
        assertFalse(((OcrCameraFragment) shown(activity)).observers.size() > 1);
    }
}
