/*
 * Holds the grid as one byte array per row, so get and set take (x, y) but index bytes[y][x]; new
 * cells start at 0, not -1.
 */
package app.bits;

/** Module grid indexed [y][x]: -1 unset, 0 light, 1 dark. */
public final class ByteMatrix {
    public final int width;
    public final int height;
    public final byte[][] bytes;

    public ByteMatrix(int width, int height) {
        this.width = width;
        this.height = height;
        bytes = new byte[height][width];
    }

    public byte get(int x, int y) { return bytes[y][x]; }

    public void set(int x, int y, int value) { bytes[y][x] = (byte) value; }
}
