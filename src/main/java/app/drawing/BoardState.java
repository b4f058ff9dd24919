/*
 * Holds one board's state: the drawn elements, the PDF page slots behind them, and the view's
 * offset, zoom and angle. applyTransforms rebuilds each element's resolved values from its own
 * fields, then applies the actions placed after the last EmptyShape, so it has to run again
 * whenever elements change.
 */
package app.drawing;

import java.util.ArrayList;

public final class BoardState {
    /** Appends an element and clears {@link #redoStack}. */
    public final void addElement(Shape element) {
        elements.add(element);
        redoStack.clear();
    }

    public final ArrayList<Shape> elements = new ArrayList<>();
    public final ArrayList<Shape> redoStack = new ArrayList<>();
    public final boolean hasPages() {
        // True once at least one page slot exists; printing and inserting an image check this
        // first.
        return !pages.isEmpty();
    }

    public float zoom = 1f;
    /** The document's PDF pages, top to bottom. */
    public final ArrayList<PageSlot> pages = new ArrayList<>();

    public float offsetX, offsetY, fitWidth;

    /** Index just past the last {@link EmptyShape} in {@link #elements}, or 0
     * if there is none. */
    public final int indexAfterLastClear() {
        final ArrayList<Shape> es = elements;
        // Scans from the end, so [A, Empty, B, C] returns 2 and an empty list returns 0.
        for (int i = es.size() - 1; i >= 0; i--) {
            if (es.get(i) instanceof EmptyShape) return i + 1;
        }
        return 0;
    }

    // Number of elements restored with the document.
    public int restoredCount;

    /**
     * Resets every element's resolved position, scale, color and flag to its
     * own values, then applies the scale, group and flag actions found after
     * the last {@link EmptyShape} to their children.
     */
    public final void applyTransforms() {
        final ArrayList<Shape> es = elements;
        for (int i = 0, n = es.size(); i < n; i++) {
            final Shape s = es.get(i);
            s.offsetX = s.x;
            s.offsetY = s.y;
            s.scale = s.zoom;
            s.colorOverride = s.flags;
            // Every element starts undeleted, and only the children of a GroupShape are marked
            // deleted below.
            s.deleted = false;
        }
        // Actions apply in list order, so they compose: a child under two ScaleActions of 2 ends
        // with its scale multiplied by 4. Actions before the last EmptyShape are skipped.
        for (int i = indexAfterLastClear(), n = es.size(); i < n; i++) {
            final Shape e = es.get(i);
            if (e instanceof ScaleAction) {
                final ScaleAction m = (ScaleAction) e;
                for (final Shape sh : m.children) {
                    // Scales the point about the pivot and then moves it: pivot (100,100), scale 2
                    // and translate (10,0) take (150,100) to (210,100).
                    sh.offsetX = (sh.offsetX - m.pivotX) * m.scale + m.pivotX + m.translateX;
                    sh.offsetY = (sh.offsetY - m.pivotY) * m.scale + m.pivotY + m.translateY;
                    sh.scale *= m.scale;
                }
            } else if (e instanceof ShapeGroup) {
                final ShapeGroup cl = (ShapeGroup) e;
                final Shape[] children = cl.children;
                for (int ci = 0, cn = children.length; ci < cn; ci++) {
                    children[ci].colorOverride = cl.color;
                }
            } else if (e instanceof GroupShape) {
                final Shape[] children = ((GroupShape) e).children;
                for (int ci = 0, cn = children.length; ci < cn; ci++) {
                    children[ci].deleted = true;
                }
            }
        }
    }

}
