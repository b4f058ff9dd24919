/*
 * Thin static wrappers that each pass their arguments straight to one Android call: a keystore key
 * spec builder, StaticLayout building and text direction, and external-storage permission requests
 * and checks.
 */
package app.activation;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;

import com.vellevo.pdf.MainActivity;

/** Wrappers for platform calls that need newer API levels. */
public abstract class AndroidUtils {

    /**
     * The spec uses DeviceIdentity's alias and allows both encryption and decryption, which
     * DeviceIdentity needs to seal the install id and later read it back.
     */
    public static KeyGenParameterSpec.Builder newKeyBuilder() {
        return new KeyGenParameterSpec.Builder(
                DeviceIdentity.KEYSTORE_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT);
    }

    public static StaticLayout.Builder applyTextDirection(StaticLayout.Builder builder) {
        return builder.setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_LTR);
    }

    public static StaticLayout.Builder obtainLayout(String text, int width, TextPaint paint, int textWidth) {
        return StaticLayout.Builder.obtain(text, 0, width, paint, textWidth);
    }

    /**
     * Request code 12 comes back in the activity's permission-result callback; the read request
     * uses 14, so the two can be told apart.
     */
    public static void requestWritePermission(MainActivity host, String[] permissions) {
        host.requestPermissions(permissions, 12);
    }

    public static void requestReadPermission(MainActivity host, String[] permissions) {
        host.requestPermissions(permissions, 14);
    }

    public static int checkReadPermission(MainActivity host) {
        return host.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static int checkWritePermission(MainActivity host) {
        return host.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
