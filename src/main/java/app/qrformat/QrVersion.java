/*
 * Builds each version on first request and caches it in VERSIONS. The constructor derives total
 * codewords from a module count and wraps, for each level, the EC codewords per block and the
 * block count from the two tables into a JsonCodec, which fitsInVersion reads. alignmentCenters
 * computes pattern positions from the version number alone.
 */
package app.qrformat;

import app.calc.JsonCodec;

/**
 * QR versions 1 to 40: codeword totals and, per level L, M, Q, H, the EC codewords per block
 * (pos) with the block group (text) from the QR specification's table.
 */
public final class QrVersion {
    private static final String EC = // per level L,M,Q,H: 40 EC-codewords-per-block values
            "07101520261820243018202426302224283028282828303026283030303030303030303030303030"
          + "10162618241618222226302222242428282626262628282828282828282828282828282828282828"
          + "13221826182418222024282624203024282826302830303030283030303030303030303030303030"
          + "17282216222826262428242822242430282826283024303030303030303030303030303030303030";
    private static final int[][] BLOCKS = {
            {1, 1, 1, 1, 1, 2, 2, 2, 2, 4, 4, 4, 4, 4, 6, 6, 6, 6, 7, 8, 8, 9, 9, 10, 12, 12, 12, 13, 14, 15, 16, 17, 18, 19, 19, 20, 21, 22, 24, 25},
            {1, 1, 1, 2, 2, 4, 4, 4, 5, 5, 5, 8, 9, 9, 10, 10, 11, 13, 14, 16, 17, 17, 18, 20, 21, 23, 25, 26, 28, 29, 31, 33, 35, 37, 38, 40, 43, 45, 47, 49},
            {1, 1, 2, 2, 4, 4, 6, 6, 8, 8, 8, 10, 12, 16, 12, 17, 16, 18, 21, 20, 23, 23, 25, 27, 29, 34, 34, 35, 38, 40, 43, 45, 48, 51, 53, 56, 59, 62, 65, 68},
            {1, 1, 2, 4, 4, 4, 5, 6, 8, 8, 11, 11, 16, 16, 18, 16, 19, 21, 25, 25, 25, 34, 30, 32, 35, 37, 40, 42, 45, 48, 51, 54, 57, 60, 63, 66, 70, 74, 77, 81}};
    private static final QrVersion[] VERSIONS = new QrVersion[40];

    public final int versionNumber;
    public final int totalCodewords;
    public final JsonCodec[] ecBlocks = new JsonCodec[4];

    private QrVersion(int v) {
        versionNumber = v;
        // Version 1 gives (16 + 128) * 1 + 64 = 208 modules, or 26 codewords. Version 2 subtracts
        // (50 - 10) * 2 - 55 = 25 from 384, leaving 359 modules, or 44 codewords.
        int modules = (16 * v + 128) * v + 64;
        if (v >= 2) {
            int align = v / 7 + 2;
            modules -= (25 * align - 10) * align - 55;
            if (v >= 7) modules -= 36;
        }
        totalCodewords = modules / 8;
        for (int l = 0; l < 4; l++) {
            // Each level's row holds two digits per version, so version v reads characters (v - 1)
            // * 2 up to v * 2 of its 80-character row.
            int ec = Integer.parseInt(EC.substring(l * 80 + (v - 1) * 2, l * 80 + v * 2));
            ecBlocks[l] = new JsonCodec(ec, new EcBlockGroup[]{new EcBlockGroup(BLOCKS[l][v - 1])});
        }
    }

    public static QrVersion getVersionForNumber(int number) {
        if (number < 1 || number > 40) throw new IllegalArgumentException();
        if (VERSIONS[number - 1] == null) VERSIONS[number - 1] = new QrVersion(number);
        return VERSIONS[number - 1];
    }

    /** Centres of the alignment patterns along one axis. */
    public int[] alignmentCenters() {
        int v = versionNumber;
        if (v == 1) return new int[0];
        int n = v / 7 + 2;
        // Spacing is rounded to an even number, except version 32, which uses 26. For version 7, n
        // is 3 and step is (28 + 6 + 1) / 4 * 2 = 16.
        int step = v == 32 ? 26 : (v * 4 + n * 2 + 1) / (n * 2 - 2) * 2;
        int[] r = new int[n];
        r[0] = 6;
        // Centres fill from the last one, v * 4 + 10 (seven less than the symbol size), downward
        // by step, and the first is always 6; version 7 gives 6, 22, 38.
        for (int i = n - 1, pos = v * 4 + 10; i >= 1; i--, pos -= step) r[i] = pos;
        return r;
    }
}
