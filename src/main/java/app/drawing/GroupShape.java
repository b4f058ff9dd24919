/*
 * Board entry that marks its child items deleted when BoardState.applyTransforms applies it; it
 * draws nothing itself and reports no bounds.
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
