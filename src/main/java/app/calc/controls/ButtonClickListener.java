/*
 * Runs one of three dialog-click actions chosen by kind on target: kinds 0 and 1 feed key codes to
 * a CalculatorView's engine and render the display it returns, and any other kind sets the first
 * element of a boolean array.
 */
package app.calc.controls;

import android.content.DialogInterface;

import app.calc.CalcEngine;
import app.calc.ResultInfo;
import com.vellevo.calc.ui.CalculatorView;

/** Dialog click handler; {@code kind} selects the action run on {@code target}. */
public final class ButtonClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public ButtonClickListener(int kind, Object target) {
        this.kind = kind; this.target = target;
    }

    @Override public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                CalculatorView calculatorView = (CalculatorView) target;
                CalcEngine engine = calculatorView.engine;
                // Key 35 first, then key 5 once for each position up to the chosen item.
                engine.onKey(35);
                // which is the clicked item's zero-based index, so item 2 sends key 5 three times;
                // for a negative which the loop is skipped and buildDisplay's result is rendered.
                ResultInfo result = engine.buildDisplay();
                for (int i = 0; i <= which; i++) result = engine.onKey(5);
                calculatorView.render(result);
                break;
            }
            case 1: {
                CalculatorView calculatorView = (CalculatorView) target;
                calculatorView.render(calculatorView.engine.onKey(35));
                break;
            }
            default: {
                boolean[] applied = (boolean[]) target;
                applied[0] = true;
                break;
            }
        }
    }
}
