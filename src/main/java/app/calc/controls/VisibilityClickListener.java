/*
 * Click handler for calculator controls: mode 0 toggles the key pad, and any other mode hides the
 * whole calculator.
 */
package app.calc.controls;

import android.view.View;

import com.vellevo.calc.ui.CalculatorView;

public final class VisibilityClickListener implements android.view.View.OnClickListener {
    public final int         mode;
    public final CalculatorView view;

    public VisibilityClickListener(CalculatorView view, int mode) {
        this.mode = mode;
        this.view = view;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: {
                // toggle the key pad
                CalculatorView calc = this.view;
                // Any state other than visible, INVISIBLE included, becomes visible.
                calc.keyPad.setVisibility(
                        calc.keyPad.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            }
            default: {
                CalculatorView calc = this.view;
                calc.setVisibility(View.GONE);
            }
        }
    }
}
