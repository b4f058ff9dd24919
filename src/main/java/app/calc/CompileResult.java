/*
 * The outcome of CalcValue.compile: the value, and the output form chosen by a trailing ▶a+bi (1)
 * or ▶r∠θ (2) token, 0 when there is none.
 */
package app.calc;

public final class CompileResult {
    public CalcValue value;
    public int outputForm;
}
