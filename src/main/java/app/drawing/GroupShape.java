/*
 * Holds an array of child board items, but draws nothing itself and reports no bounds.
 */
package app.drawing;

import android.graphics.Canvas;

public final class GroupShape extends Shape {
    public final Shape[] children;

    public GroupShape(Shape[] children) {
        this.children = children;
    }

    @Override
    public void draw(Canvas canvas) {
    }
}
