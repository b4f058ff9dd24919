package app.bits;

import java.nio.charset.Charset;

/** The charset whose double-byte characters QR Kanji mode carries. */
public final class ByteEncodingDefaults {
    public static final Charset DEFAULT_CHARSET = Charset.forName("Shift_JIS");
}
