/*
 * Board item that draws a bitmap scaled into a fixed rectangle, which also serves as its bounds
 * for hit testing.
 */
package app.drawing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public final class BitmapShape extends Shape {
    public final Bitmap bitmap;
    public final RectF bounds;

    public BitmapShape(Bitmap bitmap, RectF bounds) {
        this.bitmap = bitmap;
        this.bounds = bounds;
    }

    @Override
    public boolean fillBounds(RectF out) {
        out.set(bounds);
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        Paint paint = sharedPaint;
        paint.reset();
        // Bitmap filtering smooths scaled bitmaps; the reset first clears settings left by other
        // items.
        paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(bitmap, null, bounds, paint);
    }
}
