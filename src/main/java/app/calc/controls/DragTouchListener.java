/*
 * Lets the user drag the calculator by moving its translation with the finger, then keeps it
 * inside its parent.
 */
package app.calc.controls;

import android.view.MotionEvent;
import android.view.View;

import com.vellevo.calc.ui.CalculatorView;

public final class DragTouchListener implements android.view.View.OnTouchListener {
    public final CalculatorView hover;

    public DragTouchListener(CalculatorView hover) {
        this.hover = hover;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        CalculatorView calc = this.hover;
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Stores the finger's offset from the current translation, e.g. rawX 250 with
                // translationX 100 gives 150, so a later rawX of 300 moves the view to 150 without
                // a jump.
                calc.dragX = motionEvent.getRawX() - calc.getTranslationX();
                calc.dragY = motionEvent.getRawY() - calc.getTranslationY();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                calc.setTranslationX(motionEvent.getRawX() - calc.dragX);
                calc.setTranslationY(motionEvent.getRawY() - calc.dragY);
                calc.clampToParent();
                break;
            }
        }
        return true;
    }
}
