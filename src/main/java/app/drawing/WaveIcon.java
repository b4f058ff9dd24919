/*
 * Draws one sine period as a black InkStroke of the given kind, sampled at 41 points. The stroke
 * is composited through a layer with the tinted paint.
 */
package app.drawing;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

public final class WaveIcon extends TintedDrawable {
    public final int kind;

    public WaveIcon(int kind) {
        this.kind = kind;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect rect = getBounds();
        float size = rect.width();
        float x0 = rect.left;
        float y0 = rect.top;
        int kind = this.kind;
        // Kind 4 uses a thicker stroke, 16% of the width instead of 11%.
        float strokeWidth = kind == 4 ? size * 0.16F : size * 0.11F;
        InkStroke wave = new InkStroke(kind, Color.BLACK, strokeWidth);
        // One full sine period across the icon.
        for (int index = 0; index <= 40; index++) {
            double progress = index / 40.0;
            // x maps progress 0..1 onto 22%..78% of the width, and y swings 24% around the center,
            // rising first: at progress 0.25, y is 0.26.
            float x = (float) progress * 0.56F + 0.22F;
            float y = 0.5F - (float) Math.sin(progress * Math.PI * 2.0) * 0.24F;
            wave.addPoint(x * size + x0, y * size + y0);
        }
        wave.finish();
        int layer = canvas.saveLayer(rect.left, rect.top, rect.right, rect.bottom, paint);
        wave.draw(canvas);
        canvas.restoreToCount(layer);
    }
}
