/*
 * Draws a whole QR symbol into a ByteMatrix. applyMask first sets every cell to -1, then places
 * the finder, alignment and timing patterns, the dark module, and the format and version bits.
 * Last, it fills each cell that is still -1 with the next data bit XORed with the chosen mask. The
 * -1 marker is how the data walk skips function cells, so the function patterns must be drawn
 * before the data. runPenalty scores one direction of a finished matrix for long runs of one
 * colour.
 */
package app.qrencoder;

import app.bits.BitSequence;
import app.bits.ByteMatrix;
import app.qrformat.QrVersion;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

/** Lays out a QR symbol (function patterns, format/version info, masked data) and scores runs. */
public final class MaskPatternUtil {
    /**
     * Returns the remainder of value times x^degree modulo poly over GF(2). The value is shifted
     * left by the degree of poly, and poly is XORed in beneath the top bit until fewer than msb
     * bits remain.
     */
    private static int bch(int value, int poly) {
        int msb = 32 - Integer.numberOfLeadingZeros(poly);
        value <<= msb - 1;
        while (32 - Integer.numberOfLeadingZeros(value) >= msb)
            value ^= poly << (32 - Integer.numberOfLeadingZeros(value) - msb);
        return value;
    }

    private static boolean maskBit(int m, int x, int y) {
        switch (m) {
            case 0: return (y + x) % 2 == 0;
            case 1: return y % 2 == 0;
            case 2: return x % 3 == 0;
            case 3: return (y + x) % 3 == 0;
            case 4: return (y / 2 + x / 3) % 2 == 0;
            case 5: return (y * x) % 2 + (y * x) % 3 == 0;
            case 6: return ((y * x) % 2 + (y * x) % 3) % 2 == 0;
            default: return ((y * x) % 3 + (y + x) % 2) % 2 == 0;
        }
    }

    /**
     * Draws concentric rings of radius r around (cx, cy), clipped to the grid. A finder with r 4
     * is dark at distances 0, 1 and 3 and light at 2 and 4. An alignment pattern with r 2 is light
     * only at distance 1.
     */
    private static void square(ByteMatrix m, int cx, int cy, int r, boolean finder) {
        for (int dy = -r; dy <= r; dy++)
            for (int dx = -r; dx <= r; dx++) {
                int x = cx + dx, y = cy + dy, d = Math.max(Math.abs(dx), Math.abs(dy));
                if (x >= 0 && y >= 0 && x < m.width && y < m.height)
                    m.set(x, y, finder ? (d == 2 || d == 4 ? 0 : 1) : (d == 1 ? 0 : 1));
            }
    }

    public static void applyMask(BitSequence data, ErrorCorrectionLevel ecLevel, QrVersion version,
                                 int mask, ByteMatrix m) {
        int w = m.width;
        for (byte[] row : m.bytes) java.util.Arrays.fill(row, (byte) -1);
        square(m, 3, 3, 4, true);
        square(m, w - 4, 3, 4, true);
        square(m, 3, w - 4, 4, true);
        int[] c = version.alignmentCenters();
        for (int cy : c)
            for (int cx : c)
                if (m.get(cx, cy) == -1) square(m, cx, cy, 2, false);
        for (int i = 8; i < w - 8; i++) {
            // (i + 1) % 2 is 1 for even i, so both timing lines are dark on even indices.
            m.set(i, 6, (i + 1) % 2);
            m.set(6, i, (i + 1) % 2);
        }
        m.set(8, w - 8, 1);
        // Format info is 2 EC-level bits and 3 mask bits, then their 10-bit BCH remainder, XORed
        // with the fixed pattern 0x5412.
        int type = (ecLevel.getBits() << 3) | mask;
        int info = ((type << 10) | bch(type, 0x537)) ^ 0x5412;
        int[][] xy = {{8, 0}, {8, 1}, {8, 2}, {8, 3}, {8, 4}, {8, 5}, {8, 7}, {8, 8}, {7, 8}, {5, 8},
                {4, 8}, {3, 8}, {2, 8}, {1, 8}, {0, 8}};
        for (int i = 0; i < 15; i++) {
            int bit = (info >> i) & 1;
            m.set(xy[i][0], xy[i][1], bit);
            // Each of the 15 bits is written twice: once around the top-left finder, and once in a
            // copy split between the top-right (bits 0-7) and the bottom-left (bits 8-14).
            if (i < 8) m.set(w - i - 1, 8, bit);
            else m.set(8, w - 7 + (i - 8), bit);
        }
        if (version.versionNumber >= 7) {
            // Version 7 and above carry 18 version bits, 6 for the number and a 12-bit BCH
            // remainder, written as 6-by-3 blocks in both the bottom-left and top-right corners.
            int v = version.versionNumber, vinfo = (v << 12) | bch(v, 0x1F25), k = 0;
            for (int i = 0; i < 6; i++)
                for (int j = 0; j < 3; j++, k++) {
                    int bit = (vinfo >> k) & 1;
                    m.set(i, w - 11 + j, bit);
                    m.set(w - 11 + j, i, bit);
                }
        }
        // Data fills two-column strips from the right edge, going up and down in turn and jumping
        // over column 6, the vertical timing line.
        int bitIndex = 0, dir = -1, y = w - 1;
        for (int x = w - 1; x > 0; x -= 2) {
            if (x == 6) x--;
            for (; y >= 0 && y < w; y += dir)
                for (int i = 0; i < 2; i++) {
                    if (m.get(x - i, y) != -1) continue;
                    // When the data runs out, the remaining cells take bit 0, so they still
                    // receive the mask pattern.
                    boolean bit = bitIndex < data.size && data.getBit(bitIndex++);
                    m.set(x - i, y, bit ^ maskBit(mask, x - i, y) ? 1 : 0);
                }
            dir = -dir;
            // Stepping y by the new direction brings it back from -1 or w to the last valid row,
            // so the next strip starts on the row where this one ended.
            y += dir;
        }
    }

    /** Runs of five or more same-colour modules cost 3 plus one per module beyond five. */
    public static int runPenalty(ByteMatrix m, boolean horizontal) {
        int penalty = 0;
        int outer = horizontal ? m.height : m.width, inner = horizontal ? m.width : m.height;
        for (int i = 0; i < outer; i++) {
            int run = 0, prev = -1;
            for (int j = 0; j <= inner; j++) {
                // The -2 sentinel past the end of the line ends the final run so that it gets
                // scored too.
                int bit = j == inner ? -2 : horizontal ? m.bytes[i][j] : m.bytes[j][i];
                if (bit == prev) { run++; continue; }
                // 3 + (run - 5) simplifies to run - 2; a run of 7 costs 5.
                if (run >= 5) penalty += run - 2;
                run = 1;
                prev = bit;
            }
        }
        return penalty;
    }
}
