/*
 * Draws a raised four-way pad split by its diagonals. On touch down it picks the arrow whose
 * quadrant was hit, highlights it and sends that arrow's key code to the calculator engine. The
 * pressed index is shared between drawing and touch handling: -1 means none, and 0 to 3 are left,
 * right, up and down. A release or a cancel resets it.
 */
package app.calc.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import com.vellevo.calc.ui.CalculatorView;

public final class DpadView extends View {
    public final CalculatorView hosting;
    public final Paint      arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint            ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path         arrowPath   = new Path();
    public final RectF         bounds     = new RectF();
    public final Path  clipPath  = new Path();
    public int                 pressedArrow = -1;

    @Override
    public final void onDraw(Canvas canvas) {
        float pad = hosting.density;
        // r is the shadow depth: the face is drawn r pixels shorter than the view, so the shadow
        // shows below it.
        float r = pad * 4f;
        float radius = (getHeight() - r) / 2f;
        float cx = getWidth() / 2f;
        // cy is the centre of the face rather than of the whole view, because the face leaves out
        // the bottom r pixels.
        float cy = (getHeight() - r) / 2f;
        // er, 10% of the view height, is the half-size of each arrow; the centre dot uses 1.5
        // times it.
        float er = getHeight() * 0.1f;
        // shadow below, raised gradient face on top
        bounds.set(pad, pad + r, getWidth() - pad, getHeight() - pad);
        arrowPaint.setColor(0xFF2E3238);
        canvas.drawRoundRect(bounds, radius, radius, arrowPaint);
        bounds.set(pad, pad, getWidth() - pad, getHeight() - pad - r);
        clipPath.rewind();
        clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        arrowPaint.setShader(new LinearGradient(0f, bounds.top, 0f, bounds.bottom, new int[]{0xFF7A808B, 0xFF555A64, 0xFF454A53}, null, Shader.TileMode.CLAMP));
        canvas.drawPath(clipPath, arrowPaint);
        arrowPaint.setShader(null);
        canvas.save();
        // Clipping to the face keeps the highlight and the diagonal lines inside the rounded
        // shape.
        canvas.clipPath(clipPath);
        if (pressedArrow >= 0) {
            // highlight the triangle between the centre and the pressed edge
            float[][] edges = {{0f, 0f, 0f, getHeight()}, {getWidth(), 0f, getWidth(), getHeight()}, {0f, 0f, getWidth(), 0f}, {0f, getHeight(), getWidth(), getHeight()}};
            // Rows follow the arrow indices: left edge, right edge, top edge, bottom edge, each
            // given by its two corners.
            float[] verts = edges[pressedArrow];
            arrowPath.rewind();
            arrowPath.moveTo(cx, cy);
            arrowPath.lineTo(verts[0], verts[1]);
            arrowPath.lineTo(verts[2], verts[3]);
            arrowPath.close();
            arrowPaint.setColor(0xFF6B717C);
            canvas.drawPath(arrowPath, arrowPaint);
        }
        // These two corner-to-corner lines mark the same boundaries that the touch test uses.
        canvas.drawLine(0f, 0f, getWidth(), getHeight(), ringPaint);
        canvas.drawLine(getWidth(), 0f, 0f, getHeight(), ringPaint);
        canvas.restore();
        arrowPaint.setColor(0xFF2A2D33);
        canvas.drawCircle(cx, cy, er * 1.5f, arrowPaint);
        // arrows: 0 left, 1 right, 2 up, 3 down
        for (int i = 0; i < 4; i++) {
            arrowPaint.setColor(i == pressedArrow ? 0xFF00AEEF : 0xFFE4E7EB);
            // Side arrows sit 36% of the width from the centre, and the vertical ones sit 30% of
            // the height from it.
            float ax = i == 0 ? cx - getWidth() * 0.36f : i == 1 ? cx + getWidth() * 0.36f : cx;
            float ay = i == 2 ? cy - getHeight() * 0.3f : i == 3 ? cy + getHeight() * 0.3f : cy;
            arrowPath.rewind();
            if (i == 0) {
                arrowPath.moveTo(ax - er, ay);
                arrowPath.lineTo(ax + er, ay - er);
                arrowPath.lineTo(ax + er, ay + er);
            } else if (i == 1) {
                arrowPath.moveTo(ax + er, ay);
                arrowPath.lineTo(ax - er, ay - er);
                arrowPath.lineTo(ax - er, ay + er);
            } else if (i == 2) {
                arrowPath.moveTo(ax, ay - er);
                arrowPath.lineTo(ax - er, ay + er);
                arrowPath.lineTo(ax + er, ay + er);
            } else {
                arrowPath.moveTo(ax, ay + er);
                arrowPath.lineTo(ax - er, ay - er);
                arrowPath.lineTo(ax + er, ay - er);
            }
            arrowPath.close();
            canvas.drawPath(arrowPath, arrowPaint);
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == android.view.MotionEvent.ACTION_DOWN) {
            // The offsets are normalised by width and height, so comparing them splits the view
            // along its corner-to-corner diagonals, and ties go to up or down. For example, on a
            // 100 by 100 view a touch at (10, 50) gives dx -0.4 and dy 0, which selects left.
            float dx = (event.getX() - getWidth() / 2f) / getWidth();
            float dy = (event.getY() - getHeight() / 2f) / getHeight();
            if (Math.abs(dx) > Math.abs(dy)) {
                pressedArrow = dx < 0 ? 0 : 1;
            } else {
                pressedArrow = dy < 0 ? 2 : 3;
            }
            invalidate();
            // Arrow indices 0 to 3 map to these codes by position.
            int[] keyCodes = {3, 4, 5, 6};
            hosting.render(hosting.engine.onKey(keyCodes[pressedArrow]));
            return true;
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            pressedArrow = -1;
            invalidate();
            return true;
        }
        return true;
    }

    public DpadView(CalculatorView view, Context ctx) {
        super(ctx);
        hosting = view;
        // Stroke-only grey paint, 2 density units wide, used for the diagonal lines.
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(hosting.density * 2f);
        ringPaint.setColor(0xFF9AA1AA);
    }
}
