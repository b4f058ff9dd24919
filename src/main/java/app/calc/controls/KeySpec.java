/*
 * One calculator key: the code it sends to CalcEngine.onKey, its primary, SHIFT and ALPHA labels,
 * and the kind that picks its fill in CalculatorView.createKeyView.
 */
package app.calc.controls;

public final class KeySpec {
    public final int code;
    public final String label;
    public final String shift;
    public final String alpha;
    public final int kind;

    public KeySpec(int code, String label, String shift, String alpha, int kind) {
        this.code = code;
        this.label = label;
        this.shift = shift;
        this.alpha = alpha;
        this.kind = kind;
    }
}
