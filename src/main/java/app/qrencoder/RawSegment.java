package app.qrencoder;

import app.qrformat.EncodingMode;

/** One run of characters in one mode and charset; next is the run before it in the text. */
public final class RawSegment {
    public final EncodingMode mode;
    /** Start position in the text. */
    public final int start;
    /** Index of the charset in the ECI table. */
    public final int charsetIndex;
    /** Number of characters. */
    public final int length;
    public final RawSegment next;

    public RawSegment(EncodingMode mode, int start, int charsetIndex, int length, RawSegment next) {
        this.mode = mode;
        this.start = start;
        this.charsetIndex = charsetIndex;
        this.length = length;
        this.next = next;
    }
}
