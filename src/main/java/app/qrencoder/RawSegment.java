package app.qrencoder;

import app.qrformat.EncodingMode;

/** One run of characters in one mode and charset; next is the run before it in the text. */
public final class RawSegment {
    public final EncodingMode mode;
    /** Start position in the text. */
    public final int data;
    /** Index of the charset in the ECI table. */
    public final int count;
    /** Number of characters. */
    public final int bits;
    public final RawSegment next;

    public RawSegment(EncodingMode mode, int data, int count, int bits, RawSegment next) {
        this.mode = mode;
        this.data = data;
        this.count = count;
        this.bits = bits;
        this.next = next;
    }
}
