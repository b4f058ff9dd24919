/*
 * Yields the engine memory's configured decimal for true or false. For the exact value, true gives
 * null and false gives the memory's exact false value.
 */
package app.calc.ops;

import app.calc.CalcEngine;
import algebra.SurdSum;
import java.math.BigDecimal;

/** An evaluated boolean constant. */
public final class BooleanConstantExpr extends Expr {
    public final boolean value;

    public BooleanConstantExpr(final int position, final boolean value) {
        super(position);
        this.value = value;
    }

    @Override
    public final BigDecimal compute(final CalcEngine engine) {
        return this.value ? engine.memory.previousValue : engine.memory.lastValue;
    }

    @Override
    public final SurdSum exact(final CalcEngine engine) {
        return this.value ? null : engine.memory.lastSurd;
    }
}
