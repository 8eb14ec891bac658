/*
 * Manual runner: starts the app the way Robolectric does for a test and lets its main looper work
 * for a while. It then lists the visible texts and pictures and saves the screen as a PNG.
 */
package com.idata.ocr_demo;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric, runs its main looper for a few seconds, prints what is on screen
 * and writes target/screen.png. Not part of the test run (its name ends in no "Test"): it is the
 * README's start command, mvn test -Dtest=AppStart -Dcamera.picture=PICTURE.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The run length comes from the start.seconds system property, 3 seconds when unset;
        // -Dstart.seconds=10 gives ten seconds.
        long end = System.currentTimeMillis() + Long.getLong("start.seconds", 3) * 1000;
        while (System.currentTimeMillis() < end) {
            // Sleeping between idles gives background work time to post results, which the next
            // idle then runs.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View root = activity.getWindow().getDecorView();
        System.out.println(activity.isFinishing() ? "The activity has finished. Last screen:" : "On screen:");
        print(root);
        // The bitmap takes the decor view's laid-out size, and the output path is relative to the
        // working directory; PNG is lossless, so quality 100 is ignored.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View view) {
        // Hidden views and everything inside them are skipped.
        if (!view.isShown()) {
            return;
        }
        // TextView is checked before ViewGroup, so buttons and other TextView subclasses print
        // their text; an ImageView without a drawable prints nothing.
        if (view instanceof TextView) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            System.out.println("  picture " + ((ImageView) view).getDrawable().getIntrinsicWidth() + "x"
                    + ((ImageView) view).getDrawable().getIntrinsicHeight());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
