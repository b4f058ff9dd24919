/*
 * An assignment node that evaluates its value expression and stores both the decimal value and the
 * exact value (null when unavailable) in the named memory. It returns the decimal value, so an
 * assignment can sit inside a larger expression.
 */
package app.calc.ops;

import app.calc.CalcEngine;
import app.calc.math.CalcException;
import algebra.SurdSum;
import java.math.BigDecimal;

/** An expression that assigns a value to a memory variable. */
public final class VariableAssignExpr extends Expr {
    public final char variable;
    public final Expr valueExpression;

    public VariableAssignExpr(final char variable, final Expr valueExpression) {
        // The fixed position 0 applies only to errors not already stamped by the value
        // expression's own evaluate.
        super(0);
        this.variable = variable;
        this.valueExpression = valueExpression;
    }

    @Override
    public final BigDecimal compute(final CalcEngine engine) throws CalcException {
        final var value = this.valueExpression.evaluate(engine);
        // The exact value is computed only after the decimal one succeeds; a failure here merely
        // leaves the stored exact value null.
        final var exact = this.valueExpression.exactOrNull(engine);
        engine.storeMemory(this.variable, value, exact);
        return value;
    }

    @Override
    public final SurdSum exact(final CalcEngine engine) {
        return this.valueExpression.exactOrNull(engine);
    }
}
