/*
 * The engine a CalcValue parse reads its settings, memory, stored matrices and vectors from.
 */
package app.calc;

public final class ParseContext {
    public final CalcEngine engine;

    public ParseContext(CalcEngine engine) {
        this.engine = engine;
    }
}
