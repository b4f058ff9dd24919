/*
 * Draws the icon of a shape kind through a black ShapeElement of the given kind, inside the bounds
 * inset by 12% on each side. Kinds 0 and 1 run from bottom-left to top-right; every other kind
 * runs from top-left to bottom-right.
 */
package app.drawing;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

public final class DirectionIcon extends TintedDrawable {
    public final int kind;
    public final float strokeWidth;

    public DirectionIcon(int kind, float strokeWidth) {
        this.kind = kind;
        this.strokeWidth = strokeWidth;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect rect = getBounds();
        // For 96 px bounds the inset is 11.52 px per side.
        float pad = rect.width() * 0.12F;
        float left = rect.left + pad;
        float top = rect.top + pad;
        float right = rect.right - pad;
        float bottom = rect.bottom - pad;
        int kind = this.kind;
        ShapeElement shape;
        if (kind == 0 || kind == 1) {
            shape = new ShapeElement(kind, Color.BLACK, strokeWidth, false, left, bottom);
        } else {
            shape = new ShapeElement(kind, Color.BLACK, strokeWidth, false, left, top);
        }
        float endY = top;
        if (kind != 0 && kind != 1) {
            endY = bottom;
        }
        shape.endX = right;
        shape.endY = endY;
        // Drawing into a layer that is composited with the inherited paint applies the tint filter
        // and alpha to the whole line at once.
        int layer = canvas.saveLayer(rect.left, rect.top, rect.right, rect.bottom, paint);
        shape.draw(canvas);
        canvas.restoreToCount(layer);
    }
}
