package app.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import app.pdf.AppHelper;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sun.net.httpserver.HttpServer;
import com.vellevo.licensing.android.LicenseActivity;
import licensing.LicenseManager;
import server.LicenceServer;

import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The licence screen against the licence-server stand-in, which refuses every request. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LicensingTest {
    static HttpServer standIn;

    @BeforeClass
    public static void startStandIn() throws Exception {
        standIn = LicenceServer.start(8571);
    }

    @AfterClass
    public static void stopStandIn() {
        standIn.stop(0);
    }

    static LicenseActivity open() {
        return Robolectric.buildActivity(LicenseActivity.class).setup().get();
    }

    static View find(LicenseActivity a, String text) {
        for (int i = 0; i < a.contentLayout.getChildCount(); i++) {
            View v = a.contentLayout.getChildAt(i);
            if (v instanceof Button && text.equals(((Button) v).getText().toString())) return v;
        }
        throw new AssertionError("no button " + text);
    }

    /** Waits for the worker thread's result to reach the status line. */
    static String status(LicenseActivity a) throws InterruptedException {
        for (int i = 0; i < 400 && a.statusView.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return a.statusView.getText().toString();
    }

    /** A code of the right form: seven characters and the check character the app accepts. */
    static String wellFormedCode() {
        for (char c : "0123456789ABCDEFGHJKMNPQRSTVWXYZ".toCharArray()) {
            if (AppHelper.validateLicenseKey("7K3MQ2P" + c) != null) return "7K3MQ2P" + c;
        }
        throw new AssertionError();
    }

    @Test
    public void emptyCodeIsRefusedBeforeAnyRequest() throws Exception {
        LicenseActivity a = open();
        find(a, "Activate").performClick();
        assertEquals(LicenseManager.message("invalid_code", false), status(a));
    }

    @Test
    @Config(qualifiers = "ar")
    public void arabicScreenLaysOutRightToLeft() {
        LicenseActivity a = open();
        assertTrue(a.arabic);
        assertEquals(View.LAYOUT_DIRECTION_RTL, a.contentLayout.getLayoutDirection());
    }

    @Test
    public void codeReachesTheServerAndShowsItsRefusal() throws Exception {
        LicenseActivity a = open();
        a.codeInput.setText(wellFormedCode());
        find(a, "Activate").performClick();
        assertEquals("The licence server refused the request.", status(a));
        assertEquals(1, a.licenseManager.checkOffline().status);
    }

    @Test
    public void offlineActivationShowsTheDeviceRequestAsQrCode() throws Exception {
        LicenseActivity a = open();
        a.codeInput.setText(wellFormedCode());
        find(a, "Offline activation").performClick();
        ImageView qr = null;
        for (int i = 0; i < a.contentLayout.getChildCount(); i++) {
            if (a.contentLayout.getChildAt(i) instanceof ImageView) qr = (ImageView) a.contentLayout.getChildAt(i);
        }
        assertNotNull(qr);
        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String read = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))), new HashMap<>()).getText();
        // The request names the entered code and this device's nonce, which the store keeps.
        assertTrue(read.startsWith("AXR1."));
        assertTrue(new String(AppHelper.decodeBase64(read.substring(5).replace('-', '+').replace('_', '/')), "UTF-8")
                .contains(a.licenseManager.store.getValue("vellevo.license.nonce")));
    }
}
