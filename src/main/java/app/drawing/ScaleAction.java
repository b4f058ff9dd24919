/*
 * Board entry that scales its children by scale about (pivotX, pivotY) and then moves them by
 * (translateX, translateY); BoardState.applyTransforms applies it, and it draws nothing itself.
 */
package app.drawing;

import android.graphics.Canvas;

public final class ScaleAction extends Shape {
    public final Shape[] children;
    public final float translateX, translateY, scale, pivotX, pivotY;

    public ScaleAction(Shape[] children, float translateX, float translateY, float scale, float pivotX, float pivotY) {
        this.children = children;
        this.translateX = translateX;
        this.translateY = translateY;
        this.scale = scale;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
    }

    @Override
    public void draw(Canvas canvas) {
    }
}
