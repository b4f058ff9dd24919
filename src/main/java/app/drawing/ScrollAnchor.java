/*
 * Immutable holder pairing a MainActivity with a page number and horizontal and vertical scroll
 * offsets; it has no behaviour of its own.
 */
package app.drawing;

import com.vellevo.pdf.MainActivity;

public final class ScrollAnchor {
    public final int page;
    public final MainActivity activity;
    public final float scrollX, scrollY;

    public ScrollAnchor(MainActivity mainActivityIn, float scrollXIn, float scrollYIn, int pageIn) {
        page = pageIn;
        activity = mainActivityIn;
        scrollX = scrollXIn;
        scrollY = scrollYIn;
    }
}
