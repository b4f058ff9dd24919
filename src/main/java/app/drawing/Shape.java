/*
 * Base for drawable board elements. Subclasses implement draw and may report bounds through
 * fillBounds, and hit testing depends on those bounds. One static Paint is shared by all items and
 * the helpers here. Each user resets it before configuring it, so a configuration lasts only until
 * the next reset.
 */
package app.drawing;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public abstract class Shape {
    public static final Paint sharedPaint = new Paint();
    public int flags;
    public float x;
    public float y;
    public float scale = 1.0f;
    public float zoom = 1.0f;
    public boolean pressed;
    public boolean deleted;
    public float offsetX;
    public float offsetY;
    public int colorOverride;

    public abstract void draw(Canvas canvas);

    /**
     * The default reports no bounds, so such items never pass a hit test.
     */
    public boolean fillBounds(RectF rectF) {
        return false;
    }

    public boolean checkBounds(RectF r) {
        return fillBounds(r);
    }

    public boolean hitTest(float x, float y, float padding, RectF scratch) {
        if (!this.fillBounds(scratch)) {
            return false;
        }
        // A negative inset grows the rectangle by padding on every side; bounds 10..20 with
        // padding 4 accept points from 6 up to 24.
        scratch.inset(-padding, -padding);
        return scratch.contains(x, y);
    }

    /**
     * Maps the rectangle in place by scaling, then offsetting; a left edge of 10 with scale 2 and
     * offsetX 5 becomes 25.
     */
    public final void transform(RectF rectF) {
        rectF.set(
                this.offsetX + rectF.left * this.scale,
                this.offsetY + rectF.top * this.scale,
                this.offsetX + rectF.right * this.scale,
                this.offsetY + rectF.bottom * this.scale);
    }

    public static Paint strokePaint(int color, float width) {
        Paint paint = sharedPaint;
        paint.reset();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(width);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        return paint;
    }

    public static int withAlpha(int color, float alpha) {
        // alpha is a 0..1 fraction, rounded to 0..255 and clamped; 0.5 gives 128, which replaces
        // the color's alpha byte.
        int a = Math.max(0, Math.min(255, Math.round(alpha * 255.0f)));
        return (color & 0x00FFFFFF) | (a << 24);
    }
}
