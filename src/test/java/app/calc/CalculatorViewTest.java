package app.calc;

import static org.junit.Assert.assertEquals;

import app.calc.controls.LabelHolder;
import com.vellevo.calc.ui.CalculatorView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

// The floating calculator fed key presses through its own key views.
@RunWith(RobolectricTestRunner.class)
public class CalculatorViewTest {
    private final CalculatorView calc = new CalculatorView(RuntimeEnvironment.getApplication(), null);

    // Taps the key views; the arrows (3 to 6) live on the D-pad, which sends them to the engine.
    private ResultInfo press(int... codes) {
        for (int code : codes) {
            if (code >= 3 && code <= 6) {
                calc.render(calc.engine.onKey(code));
                continue;
            }
            for (LabelHolder h : calc.keyViews) {
                if (h.item.code == code) {
                    h.label.performClick();
                    break;
                }
            }
        }
        return calc.display.result;
    }

    @Test
    public void evaluatesExpressionsWithExactResults() {
        assertEquals("7", press(41, 44, 42, 39, 43, 50).summary);          // 1+2×3=
        assertEquals("1/2", press(35, 22, 43, 46, 50).summary);            // sin 30 = (Deg)
        assertEquals("2√3", press(35, 14, 41, 42, 50).summary);            // √12 =
        assertEquals("1/3", press(35, 41, 40, 43, 50).summary);            // 1÷3 =
        assertEquals("0.3333333333", press(29).summary);                    // S⇔D
        assertEquals("0.9999999999", press(35, 1, 46, 41, 40, 43, 28, 39, 43, 50).summary); // Rnd(1÷3)×3 =
        assertEquals("4", press(35, 2, 33, 2, 28, 15, 4, 42, 50).summary);  // lim{X² | 2} =
    }

    @Test
    public void showsSyntaxErrorOnBadBrackets() {
        assertEquals("Syntax ERROR", press(27, 41, 44, 50).detail);        // (1+ =
        assertEquals("Syntax ERROR", press(35, 41, 44, 42, 28, 50).detail); // 1+2) =
        assertEquals("Math ERROR", press(35, 41, 40, 46, 50).detail);      // 1÷0 =
    }

    @Test
    public void solvesQuadraticEquation() {
        press(7, 37, 43);                                  // MODE, EQN, aX²+bX+c=0
        press(41, 50, 19, 43, 50, 42, 50);                 // a=1, b=−3, c=2
        ResultInfo first = press(50);
        assertEquals("X1=", first.title);
        assertEquals("2", first.summary);
        assertEquals("1", press(6).summary);               // ▼ X2
    }

    @Test
    public void fitsStraightLine() {
        press(7, 43, 42);                                  // MODE, STAT, A+BX
        press(41, 50, 42, 50, 43, 50);                     // X: 1, 2, 3
        press(4, 5, 5, 5);                                 // to the top of the Y column
        press(42, 50, 36, 50, 38, 50);                     // Y: 2, 4, 6
        press(35, 1, 41, 37);                              // AC, SHIFT STAT, Reg
        assertEquals("2", press(42, 50).summary);          // B =
        assertEquals("0", press(35, 1, 41, 37, 41, 50).summary); // A =
    }

    @Test
    public void buildsFunctionTable() {
        press(7, 31);                                      // MODE, TABLE
        press(2, 28, 15, 50);                              // f(X)=X²
        ResultInfo table = press(50, 50, 50);              // start 1, end 5, step 1
        assertEquals("[[1, 1], [2, 4], [3, 9]]", table.blocks.toString());
    }
}
