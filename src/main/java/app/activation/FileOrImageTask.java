/*
 * Runnable with two jobs, picked by kind, which the chosen constructor sets. For the licence
 * screen (kind 0) it reads a token from a Uri, as text or from a decoded image, and verifies it
 * with the same inputs LicenseManager uses. It stores the token only when its "n" claim equals the
 * stored nonce, then posts the result to the UI thread through TaskRunnable. For the main activity
 * (any other kind) it sets one flag on a SettingCallback's settings, chosen by setting.kind, and
 * saves PenSettings.
 */
package app.activation;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import app.calc.LicenseStorage;
import app.drawing.StorageUtil;
import app.drawing.PenSettings;
import app.drawing.SettingCallback;

import com.vellevo.licensing.android.LicenseActivity;
import com.vellevo.pdf.MainActivity;

import licensing.LicenseManager;
import licensing.LicenseResult;
import licensing.LicenseStatus;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.InputStream;
import java.util.EnumMap;

/**
 * Background work: reading a licence file or QR image for the licence screen, or applying a
 * setting change for the main activity.
 */
public final class FileOrImageTask implements Runnable {

    /**
     * 0 means licence reading and 1 means a setting update; run() treats any non-zero value as a
     * setting update.
     */
    public final int kind;

    public final Activity host;

    /**
     * For kind 0, whether the Uri is an image; for kind 1, the boolean passed in, whose negation
     * run() stores.
     */
    public final boolean fromImage;

    /**
     * A Uri for kind 0 or a SettingCallback for kind 1; run() casts it according to kind.
     */
    public final Object payload;

    public FileOrImageTask(MainActivity activity, SettingCallback setting, boolean value) {
        kind = 1;
        host = activity;
        payload = setting;
        fromImage = value;
    }

    public FileOrImageTask(LicenseActivity activity, boolean image, Uri source) {
        kind = 0;
        host = activity;
        fromImage = image;
        payload = source;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        boolean fromImage = this.fromImage;
        Object payload = this.payload;
        Activity host = this.host;
        switch (kind) {
            case 0: {
                LicenseActivity self = (LicenseActivity) host;
                Uri uri = (Uri) payload;
                LicenseResult result = null;
                String raw;
                try {
                    if (fromImage) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // The first pass reads only the size, so the stream is opened again to
                        // decode the pixels.
                        options.inJustDecodeBounds = true;
                        try (InputStream stream = self.getContentResolver().openInputStream(uri)) {
                            BitmapFactory.decodeStream(stream, null, options);
                        }
                        // Halve the image until its longer side is at most 2400 pixels.
                        options.inSampleSize = 1;
                        // Example: a 5000 by 3000 image gives 5000 > 2400, then 2500 > 2400, then
                        // 1250, so inSampleSize ends at 4.
                        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 2400) {
                            options.inSampleSize = options.inSampleSize * 2;
                        }
                        options.inJustDecodeBounds = false;
                        Bitmap bitmap;
                        try (InputStream stream = self.getContentResolver().openInputStream(uri)) {
                            bitmap = BitmapFactory.decodeStream(stream, null, options);
                        }
                        // decodeStream returns null for data that is not an image, which leaves
                        // raw, and so the result, null.
                        if (bitmap == null) {
                            raw = null;
                        } else {
                            // Pixels are read row by row, with the stride equal to the bitmap
                            // width.
                            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
                            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                            EnumMap<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
                            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
                            raw = new QRCodeReader()
                                    .decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))),
                                            hints).getText();
                        }
                    } else {
                        try (InputStream stream = self.getContentResolver().openInputStream(uri)) {
                            if (stream == null) {
                                raw = null;
                            } else {
                                // Reads at most 64 KiB.
                                byte[] buffer = new byte[65536];
                                int length = 0;
                                // Stops at end of stream or when the buffer is full; bytes beyond
                                // 65536 are ignored.
                                while (length < 65536) {
                                    int read = stream.read(buffer, length, 65536 - length);
                                    if (read <= 0) {
                                        break;
                                    }
                                    length += read;
                                }
                                raw = new String(buffer, 0, length, "UTF-8");
                            }
                        }
                    }
                } catch (Exception ignored) {
                    // Any failure to open, read or decode leaves raw null, and the UI then
                    // receives a null result.
                    raw = null;
                }
                if (raw != null) {
                    LicenseManager manager = self.licenseManager;
                    // Drop a byte order mark and surrounding whitespace.
                    String token = raw.replace(String.valueOf('\ufeff'), "").trim();
                    // Same inputs as LicenseManager.handleActivation: the current time in seconds
                    // and -1 as last-seen.
                    LicenseStatus status = StorageUtil.verifyLicense(token, manager.publicKeys, manager.publicKey,
                            manager.clockSkewSeconds, manager.deviceFingerprint.loadFonts(),
                            System.currentTimeMillis() / 1000L, -1L);
                    LicenseStorage store = manager.store;
                    // Without a stored nonce, even a valid file is refused.
                    String nonce = store.getValue("vellevo.license.nonce");
                    if (!status.valid) {
                        // An expired token keeps the reason "expired"; every other failure is
                        // reported as "invalid_token".
                        result = LicenseManager.failure("expired".equals(status.reason) ? "expired" : "invalid_token");
                    } else if (nonce != null && nonce.equals(status.claims.get("n"))) {
                        // The file answers the nonce this device asked for.
                        store.putValue("vellevo.license.token", token);
                        // Once removed, the stored nonce is null, so applying the same file again
                        // is refused until a new nonce is stored.
                        store.remove2("vellevo.license.nonce");
                        store.remove2("vellevo.license.nonceCode");
                        manager.recordLastSeen(status);
                        result = new LicenseResult(true, null, null, null);
                    } else {
                        result = LicenseManager.failure("invalid_token");
                    }
                }
                // Posted in every case, with result null when nothing could be read.
                self.runOnUiThread(new TaskRunnable(self, result, 0));
                break;
            }

            default: {
                MainActivity activity = (MainActivity) host;
                SettingCallback setting = (SettingCallback) payload;
                // Stores the opposite of the constructor's boolean.
                boolean flag = !fromImage;
                // Kinds 2, 6 and 7 each have their own flag; every other kind, such as the palm
                // erase toggle's 8, sets palmErase.
                switch (setting.kind) {
                    case 2:
                        setting.settings.autoSave = flag;
                        break;
                    case 6:
                        setting.settings.dualPen = flag;
                        break;
                    case 7:
                        setting.settings.fingerGestures = flag;
                        break;
                    default:
                        setting.settings.palmErase = flag;
                        break;
                }
                // Saved after the change, with the activity passed in.
                PenSettings.getInstance().save(activity);
                break;
            }
        }
    }
}
