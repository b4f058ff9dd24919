/*
 * Reads a one-letter memory variable: compute returns the engine memory's decimal value for it and
 * exact returns the exact value stored alongside it.
 */
package app.calc.ops;

import app.calc.CalcEngine;
import algebra.SurdSum;
import java.math.BigDecimal;

/** A memory variable accessed during formula evaluation. */
public final class CharVariableExpr extends Expr {
    public final char variable;

    public CharVariableExpr(final int position, final char variable) {
        super(position);
        this.variable = variable;
    }

    @Override
    public final BigDecimal compute(final CalcEngine engine) {
        return engine.memory.getValue(this.variable);
    }

    @Override
    public final SurdSum exact(final CalcEngine engine) {
        return engine.memory.getSurd(this.variable);
    }
}
