/*
 * Draws a three-line grip at the bottom-right corner and turns drags on it into a new scale for
 * the hosting calculator, which is persisted when the gesture ends.
 */
package app.calc.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.vellevo.calc.ui.CalculatorView;

public final class ResizeHandleView extends View {
    public final CalculatorView hosting;
    public final Paint            strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public float startRawX, startRawY, startScale;

    @Override
    public final void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), s = hosting.density * 5f;
        // Each line runs diagonally; the lines are spaced 5 density units apart and inset 2 units
        // from the right and bottom edges.
        for (int i = 1; i <= 3; i++) {
            float off = i * s;
            canvas.drawLine(w - off - hosting.density * 2f, h - hosting.density * 2f, w - hosting.density * 2f, h - off - hosting.density * 2f, strokePaint);
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        int act = ev.getActionMasked();

        switch (act) {
            case android.view.MotionEvent.ACTION_DOWN: {
                startRawX = ev.getRawX(); startRawY = ev.getRawY(); startScale = hosting.getScaleX();
                return true;
            }

            case android.view.MotionEvent.ACTION_MOVE: {
                // new scale is the average of the horizontal and vertical drag ratios
                float pw = hosting.getWidth(), ph = hosting.getHeight();
                // Equal to startScale plus the drag distance over the unscaled size, e.g. width
                // 400, start scale 1 and a 40 px drag right give 1.1.
                float dx = (ev.getRawX() + startScale * pw - startRawX) / pw;
                float dy = (ev.getRawY() + startScale * ph - startRawY) / ph;
                float delta = (dx + dy) / 2f;
                // Capped at the fit scale with a floor of 0.45; the floor wins when the fit scale
                // is below 0.45.
                hosting.scale = Math.max(0.45f, Math.min(delta, hosting.computeFitScale()));
                hosting.updateScale();
                return true;
            }

            case android.view.MotionEvent.ACTION_UP:
            case android.view.MotionEvent.ACTION_CANCEL: {
                // Only the final scale is saved, under "scale" in the "calculator" preferences;
                // the move steps are not saved.
                getContext().getSharedPreferences("calculator", Context.MODE_PRIVATE)
                        .edit().putFloat("scale", hosting.scale).apply();
                return true;
            }

            default: {
                return true;
            }
        }
    }

    public ResizeHandleView(CalculatorView view, Context ctx) {
        super(ctx);
        hosting = view;
        strokePaint.setStrokeWidth(hosting.density * 2f);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setColor(0xFF6F7680);
        setContentDescription("Resize");
    }
}
