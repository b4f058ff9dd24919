/*
 * Draws one of four black outline icons chosen by kind, using a 7% stroke with round joins and
 * caps. Kind 0 is a rectangle with tick marks and kind 1 two nested right triangles. Kind 2 is a
 * half-circle with a line from its base center. Any other kind is two legs from a shared apex,
 * topped by a filled dot. One Path instance is reused across draws.
 */
package app.drawing;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

public final class ToolIcon extends TintedDrawable {
    public final int kind;
    public final Path path;

    public ToolIcon(int kind) {
        this.path = new Path();
        this.kind = kind;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect rect = getBounds();
        float size = rect.width();
        float x0 = rect.left;
        float y0 = rect.top;
        Paint paint = this.paint;
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(size * 0.07F);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        Path path = this.path;
        // The Path persists between draws, so without this reset earlier outlines would pile up.
        path.reset();
        switch (kind) {
            case 0: {
                float top = y0 + size * 0.36F;
                float bottom = y0 + size * 0.64F;
                canvas.drawRect(x0 + size * 0.08F, top, x0 + size * 0.92F, bottom, paint);
                paint.setStrokeWidth(size * 0.045F);
                // Six ticks hang from the rectangle's top edge, spaced 12% apart from x 20% to
                // 80%. Even indexes reach 52% of the height and odd ones 46%, so long and short
                // ticks alternate.
                for (int index = 1; index < 7; index++) {
                    float dx = x0 + size * (0.08F + index * 0.12F);
                    float dy = y0 + size * (index % 2 == 0 ? 0.52F : 0.46F);
                    canvas.drawLine(dx, top, dx, dy, paint);
                }
                return;
            }
            case 1: {
                path.moveTo(x0 + size * 0.15F, y0 + size * 0.12F);
                path.lineTo(x0 + size * 0.15F, y0 + size * 0.85F);
                path.lineTo(x0 + size * 0.88F, y0 + size * 0.85F);
                // Closing each subpath adds the sloped edge; both triangles have their right angle
                // at the lower left.
                path.close();
                path.moveTo(x0 + size * 0.3F, y0 + size * 0.47F);
                path.lineTo(x0 + size * 0.3F, y0 + size * 0.7F);
                path.lineTo(x0 + size * 0.53F, y0 + size * 0.7F);
                path.close();
                canvas.drawPath(path, paint);
                return;
            }
            case 2: {
                RectF arc = new RectF(x0 + size * 0.1F, y0 + size * 0.25F,
                        x0 + size * 0.9F, y0 + size * 1.05F);
                // The oval spans 25% to 105% of the height, so a 180° clockwise sweep from the
                // left goes over a top at 25% to the right end at 65%. The lineTo then closes it
                // along that baseline.
                path.addArc(arc, 180.0F, 180.0F);
                float bottom = y0 + size * 0.65F;
                path.lineTo(x0 + size * 0.1F, bottom);
                canvas.drawPath(path, paint);
                // The line runs from the baseline center up and to the right, staying inside the
                // arc.
                canvas.drawLine(x0 + size * 0.5F, bottom, x0 + size * 0.72F, y0 + size * 0.38F, paint);
                return;
            }
            default: {
                float cx = x0 + size * 0.5F;
                float top = y0 + size * 0.2F;
                float tipY = y0 + size * 0.88F;
                canvas.drawLine(cx, top, x0 + size * 0.22F, tipY, paint);
                canvas.drawLine(cx, top, x0 + size * 0.78F, tipY, paint);
                // Switching to FILL last is harmless because every draw sets STROKE again at its
                // start.
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(cx, y0 + size * 0.14F, size * 0.07F, paint);
            }
        }
    }
}
