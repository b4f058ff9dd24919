/*
 * Handles a choice dialog click by passing the token at the clicked index to the calculator engine
 * and rendering the engine's result.
 */
package app.calc.controls;

import android.content.DialogInterface;

import com.vellevo.calc.ui.CalculatorView;

import app.calc.ops.Token;

public final class ChoiceClickListener implements android.content.DialogInterface.OnClickListener {
    public final int         mode;
    public final CalculatorView view;
    public final Token[]     items;

    public ChoiceClickListener(CalculatorView view, Token[] items, int mode) {
        this.mode = mode;
        this.view = view;
        this.items = items;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (mode) {
            case 0: {
                CalculatorView calc = view;
                // Mode 0 first sends key code 35 to the engine and ignores what it returns; only
                // the token's result is rendered.
                calc.engine.onKey(35);
                calc.render(calc.engine.pressToken(items[i]));
                break;
            }
            default: {
                CalculatorView calc = view;
                calc.render(calc.engine.pressToken(items[i]));
            }
        }
    }
}
