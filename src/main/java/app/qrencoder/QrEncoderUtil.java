/*
 * Tests whether a bit count fits a version's data capacity, and writes a segment's characters into
 * a BitSequence in a given QR mode. appendSegment writes only the character data, with no mode
 * indicator or count.
 */
package app.qrencoder;

import app.bits.BitSequence;
import app.bits.ByteEncodingDefaults;
import app.qrformat.EcBlockGroup;
import app.qrformat.EncodingMode;
import app.qrformat.QrVersion;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** Capacity test and per-mode bit encoding of QR segment data. */
public final class QrEncoderUtil {
    public static final Charset DEFAULT_CHARSET = StandardCharsets.ISO_8859_1;
    /** Alphanumeric-mode value of each ASCII character below 0x60, -1 where it has none. */
    public static final int[] ALPHANUMERIC_TABLE = new int[96];
    static {
        // Cells not overwritten below stay -1, so any character outside the 45-character set maps
        // to -1.
        java.util.Arrays.fill(ALPHANUMERIC_TABLE, -1);
        String chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:";
        for (int i = 0; i < chars.length(); i++) ALPHANUMERIC_TABLE[chars.charAt(i)] = i;
    }

    /**
     * Capacity is total codewords minus EC codewords per block (pos) times the blocks in all
     * groups, and numBits is rounded up to bytes. For version 1, level L, 26 - 1 * 7 leaves 19
     * bytes.
     */
    public static boolean fitsInVersion(int numBits, QrVersion version, ErrorCorrectionLevel ecLevel) {
        app.calc.JsonCodec ec = version.ecBlocks[ecLevel.ordinal()];
        int blocks = 0;
        for (EcBlockGroup g : (EcBlockGroup[]) ec.text) blocks += g.count;
        return version.totalCodewords - blocks * ec.pos >= (numBits + 7) / 8;
    }

    /**
     * True only when the Shift_JIS bytes have an even length and every lead byte lies in 0x81-0x9F
     * or 0xE0-0xEB; trail bytes are not checked.
     */
    public static boolean isKanjiText(String content) {
        byte[] b = content.getBytes(ByteEncodingDefaults.DEFAULT_CHARSET);
        if (b.length % 2 != 0) return false;
        for (int i = 0; i < b.length; i += 2) {
            int c = b[i] & 0xFF;
            if ((c < 0x81 || c > 0x9F) && (c < 0xE0 || c > 0xEB)) return false;
        }
        return true;
    }

    public static void appendSegment(String content, EncodingMode mode, BitSequence bits, Charset encoding) {
        int n = content.length();
        switch (mode) {
            case NUMERIC:
                for (int i = 0; i < n; i += 3) {
                    String g = content.substring(i, Math.min(n, i + 3));
                    // Digits go in groups of three. The width is length * 3 + 1: 10 bits for three
                    // digits, 7 for a final pair and 4 for a single digit.
                    bits.appendBits(Integer.parseInt(g), g.length() * 3 + 1);
                }
                break;
            case ALPHANUMERIC:
                for (int i = 0; i < n; i += 2) {
                    int a = ALPHANUMERIC_TABLE[content.charAt(i)];
                    // A pair becomes first * 45 + second in 11 bits, so "AC" is 10 * 45 + 12 =
                    // 462; an odd last character takes 6 bits.
                    if (i + 1 < n) bits.appendBits(a * 45 + ALPHANUMERIC_TABLE[content.charAt(i + 1)], 11);
                    else bits.appendBits(a, 6);
                }
                break;
            case BYTE:
                for (byte b : content.getBytes(encoding)) bits.appendBits(b & 0xFF, 8);
                break;
            case KANJI:
                byte[] b = content.getBytes(ByteEncodingDefaults.DEFAULT_CHARSET);
                // A trailing odd byte is ignored, because a pair needs i + 1 inside the array.
                for (int i = 0; i + 1 < b.length; i += 2) {
                    int code = ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF);
                    // Each pair is rebased by 0x8140 or 0xC140, then packed as high * 0xC0 + low
                    // in 13 bits; 0x935F becomes 0x121F, giving 18 * 192 + 31 = 3487.
                    code -= code >= 0x8140 && code <= 0x9FFC ? 0x8140 : 0xC140;
                    bits.appendBits((code >> 8) * 0xC0 + (code & 0xFF), 13);
                }
                break;
            default:
                throw new IllegalArgumentException("Invalid mode: " + mode);
        }
    }
}
