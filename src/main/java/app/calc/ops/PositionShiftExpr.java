/*
 * Wraps an expression so that any error position it reports is shifted by offset, while its exact
 * value passes through unchanged.
 */
package app.calc.ops;

import app.calc.CalcEngine;
import app.calc.math.CalcException;
import algebra.SurdSum;
import java.math.BigDecimal;

/** Decorator adjusting the error position of its inner expression. */
public final class PositionShiftExpr extends Expr {
    public final Expr inner;
    public final int offset;

    public PositionShiftExpr(final Expr inner, final int offset) {
        // With position -1, this wrapper's own evaluate leaves errors unchanged; the shifted or
        // unset position decides what callers see.
        super(-1);
        this.inner = inner;
        this.offset = offset;
    }

    @Override
    public final BigDecimal compute(final CalcEngine engine) throws CalcException {
        try {
            return this.inner.evaluate(engine);
        } catch (final CalcException error) {
            // A negative position stays unset so an enclosing node can assign its own; for
            // example, position 3 with offset 10 becomes 13.
            if (error.position >= 0) {
                error.position += this.offset;
            }
            throw error;
        }
    }

    @Override
    public final SurdSum exact(final CalcEngine engine) {
        return this.inner.exactOrNull(engine);
    }
}
