/*
 * Keeps a width-by-height pixel grid in one row-major array, where pixel (x, y) sits at index y *
 * width + x; no method turns a dark pixel light again.
 */
package app.bits;

/** Two-colour pixel grid; true marks a dark pixel. */
public final class BitmapCanvas {
    public final int width;
    public final int height;
    private final boolean[] pixels;

    public BitmapCanvas(int width, int height) {
        this.width = width;
        this.height = height;
        pixels = new boolean[width * height];
    }

    public boolean get(int x, int y) { return pixels[y * width + x]; }

    public void set(int x, int y) { pixels[y * width + x] = true; }

    /**
     * Indices are not checked against width, so the rectangle must lie inside the grid.
     */
    public void fillRect(int left, int top, int w, int h) {
        for (int y = top; y < top + h; y++)
            for (int x = left; x < left + w; x++) pixels[y * width + x] = true;
    }
}
