package app.activation;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.net.Uri;

import app.bits.BitmapCanvas;
import app.drawing.StorageUtil;
import com.google.zxing.EncodeHintType;
import com.vellevo.licensing.android.LicenseActivity;
import licensing.LicenseManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.EnumMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A licence read from a picture: FileOrImageTask decodes the QR code, or finds none. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrImageTest {
    static Uri png(LicenseActivity a, BitmapCanvas canvas, int size) throws Exception {
        int[] pixels = new int[size * size];
        for (int i = 0; i < pixels.length; i++) pixels[i] = canvas != null && canvas.get(i % size, i / size) ? 0xFF000000 : -1;
        File file = new File(a.getCacheDir(), "licence.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void qrPictureIsReadAndItsTokenChecked() throws Exception {
        LicenseActivity a = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        BitmapCanvas qr = StorageUtil.encode("eyJ0eXAiOiJsaWMifQ.not-signed", 240, 240, new EnumMap<>(EncodeHintType.class));
        new FileOrImageTask(a, true, png(a, qr, qr.width)).run();
        // The decoded text is a token that fails verification, not an unreadable picture.
        assertEquals(LicenseManager.message("invalid_token", false), a.statusView.getText().toString());
    }

    @Test
    public void blankPictureHasNoLicence() throws Exception {
        LicenseActivity a = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        new FileOrImageTask(a, true, png(a, null, 240)).run();
        assertEquals("Can't read a licence from this.", a.statusView.getText().toString());
    }
}
