/*
 * Checks the first screen after a plain start: the labels and visibility of the camera controls.
 * It also checks that, without a loaded engine, the licence check leaves both engine flags false.
 */
package com.idata.ocr_demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ocr.camera.TestApp;
import app.ocr.engine.impl.OcrEngineImpl;
import ocr.core.OcrPredictor;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void tearDown() throws Exception {
        // Stops the started activity so that static state does not reach other tests.
        TestApp.stop();
    }

    @Test
    public void startShowsTheCameraScreenAndTheLicenceKeepsTheEngineOff() {
        MainActivity activity = TestApp.start(null, false);

        assertEquals("Text recognition", ((TextView) activity.findViewById(R.id.funcTitle)).getText().toString());
        assertEquals("Full frame", ((TextView) activity.findViewById(R.id.btValidZone)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btFlash).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btExit).getVisibility());
        // The take-picture button stays hidden on the first screen.
        assertEquals(View.GONE, activity.findViewById(R.id.btTakePicture).getVisibility());
        // Starting without the engine means init ran the licence check, which refuses under
        // Robolectric.
        assertFalse(OcrEngineImpl.initialized);
        assertFalse(OcrPredictor.initialized);
    }
}
