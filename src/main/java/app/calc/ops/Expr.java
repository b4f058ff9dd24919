/*
 * Base of the evaluation tree. Subclasses implement compute for the decimal value and may override
 * exact for the exact SurdSum value. Callers use evaluate, which stamps this node's position
 * on errors that lack one, and exactOrNull, which turns a CalcException or
 * ArithmeticException into null.
 */
package app.calc.ops;

import app.calc.CalcEngine;
import app.calc.math.CalcException;
import algebra.SurdSum;
import java.math.BigDecimal;

/**
 * The decimal evaluation of an expression, with an optional exact SurdSum
 * counterpart; when that counterpart cannot be computed, null is returned.
 */
public abstract class Expr {
    public final int position;

    public Expr(final int position) {
        this.position = position;
    }

    public final BigDecimal evaluate(final CalcEngine engine) throws CalcException {
        try {
            return this.compute(engine);
        } catch (final CalcException error) {
            // Only an unset (negative) position is filled, so the innermost failing node keeps its
            // position as the error propagates outward.
            if (error.position < 0) {
                error.position = this.position;
            }
            throw error;
        }
    }

    public abstract BigDecimal compute(CalcEngine engine) throws CalcException;

    public final SurdSum exactOrNull(final CalcEngine engine) {
        try {
            return this.exact(engine);
        } catch (final CalcException | ArithmeticException error) {
            return null;
        }
    }

    public SurdSum exact(final CalcEngine engine) throws CalcException {
        return null;
    }
}
