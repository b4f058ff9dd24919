/*
 * Draws a black line icon with round caps, scaled to the width of the bounds. Checked draws two
 * rising strokes: a thin upper one and a thick lower one. Unchecked draws a single diagonal from
 * lower-left to upper-right, with a width of strokeScale times the size.
 */
package app.drawing;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public final class CheckIcon extends TintedDrawable {
    public final boolean checked;
    public final float strokeScale;

    public CheckIcon(boolean checked, float strokeScale) {
        this.checked = checked;
        this.strokeScale = strokeScale;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect rect = getBounds();
        Paint paint = this.paint;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Black becomes the tint color once TintedDrawable's SRC_IN filter is set on this paint.
        paint.setColor(Color.BLACK);
        float size = rect.width();
        if (checked) {
            paint.setStrokeWidth(size * 0.07F);
            canvas.drawLine(rect.left + size * 0.15F, rect.top + size * 0.35F,
                    rect.right - size * 0.15F, rect.top + size * 0.2F, paint);
            // For 96 px bounds the upper stroke is 6.72 px wide and the lower one 19.2 px.
            paint.setStrokeWidth(size * 0.2F);
            canvas.drawLine(rect.left + size * 0.2F, rect.top + size * 0.75F,
                    rect.right - size * 0.2F, rect.top + size * 0.6F, paint);
            return;
        }
        // With strokeScale 0.1 and 96 px bounds, the diagonal is 9.6 px wide.
        paint.setStrokeWidth(size * strokeScale);
        canvas.drawLine(rect.left + size * 0.2F, rect.bottom - size * 0.25F,
                rect.right - size * 0.2F, rect.top + size * 0.25F, paint);
    }
}
