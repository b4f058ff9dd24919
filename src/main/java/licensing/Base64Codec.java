/*
 * Base64 helpers for licence data: encode gives unpadded base64url and hashToken the encoded
 * SHA-256 of a text.
 */
package licensing;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Base64Codec {

    public static final Charset CHARSET = Charset.forName("UTF-8");

    public static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    public static String encode(String text) {
        return encode(text.getBytes(CHARSET));
    }

    public static String hashToken(String text) {
        try {
            return encode(MessageDigest.getInstance("SHA-256").digest(text.getBytes(CHARSET)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
