package app.qrformat;

/** QR segment modes with their 4-bit indicators and character-count widths per version band. */
public enum EncodingMode {
    TERMINATOR(0, 0, 0, 0), NUMERIC(1, 10, 12, 14), ALPHANUMERIC(2, 9, 11, 13),
    STRUCTURED_APPEND(3, 0, 0, 0), BYTE(4, 8, 16, 16), ECI(7, 0, 0, 0), KANJI(8, 8, 10, 12),
    FNC1_FIRST_POSITION(5, 0, 0, 0);

    public final int modeBits;
    private final int[] countBits;

    EncodingMode(int modeBits, int... countBits) {
        this.modeBits = modeBits;
        this.countBits = countBits;
    }

    public int characterCountBits(QrVersion version) {
        int n = version.versionNumber;
        return countBits[n <= 9 ? 0 : n <= 26 ? 1 : 2];
    }
}
