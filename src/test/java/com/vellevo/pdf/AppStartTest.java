/*
 * Walks the app's start path with no licence present. The splash screen finishes after two seconds
 * of main-looper time and starts MainActivity, which finishes before it makes its board and starts
 * LicenseActivity with an intent back to MainActivity as an extra. The licence screen stays open,
 * and it is drawn into a PNG that must show more than one colour. Each activity is built from the
 * intent the step before it started, so the steps only work in this order.
 */
package com.vellevo.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.vellevo.licensing.android.LicenseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app from its launcher screen: without a licence it must end on the licence screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    @Test
    public void startWithoutLicenceLandsOnLicenceScreen() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advances the main looper's clock by two seconds, so any work the splash posted with a
        // delay up to that long runs now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(splash.isFinishing());
        Intent toMain = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());

        // Built from the started intent itself, so any extras it carries reach MainActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The gate closes the main screen before it shows anything and sends the user on.
        assertTrue(main.isFinishing());
        assertNull(main.board);
        Intent toLicence = shadowOf(main).getNextStartedActivity();
        assertEquals(LicenseActivity.class.getName(), toLicence.getComponent().getClassName());
        Intent next = toLicence.getParcelableExtra("com.vellevo.licensing.NEXT");
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        Activity licence = Robolectric.buildActivity(LicenseActivity.class, toLicence).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(!licence.isFinishing());

        View decor = licence.getWindow().getDecorView();
        // Math.max keeps each side at least one pixel, since createBitmap rejects a zero width or
        // height.
        Bitmap shot = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        File png = new File("target/start-screen.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            assertTrue(shot.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        Bitmap read = shot;
        // Something is drawn: the screen is not a single flat colour.
        int first = read.getPixel(0, 0);
        boolean varied = false;
        // Samples every fourth pixel on every fourth row and stops at the first one that differs
        // from the top-left pixel; a 400×600 bitmap gives at most 100×150 samples.
        for (int y = 0; y < read.getHeight() && !varied; y += 4) {
            for (int x = 0; x < read.getWidth() && !varied; x += 4) varied = read.getPixel(x, y) != first;
        }
        assertTrue(varied);
    }
}
