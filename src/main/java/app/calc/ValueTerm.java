/*
 * Evaluates an expression as a function of one variable for integration. evaluate binds x to the
 * variable named by variable in the engine's memory and then evaluates left. When right is present, it
 * combines left's value with right's value through BigDecimalMath.subtract.
 */
package app.calc;

import app.calc.math.BigDecimalMath;
import app.calc.math.CalcException;
import app.calc.math.Integrand;
import app.calc.ops.Expr;

import java.math.BigDecimal;

public final class ValueTerm implements Integrand {
    public final CalcEngine context;
    public final char variable;
    public final Expr left;
    public final Expr right;

    public ValueTerm(CalcEngine context, char variable, Expr left, Expr right) {
        this.context = context;
        this.variable = variable;
        this.left = left;
        this.right = right;
    }

    @Override // app.calc.math.Integrand
    public final BigDecimal evaluate(BigDecimal x) throws CalcException {
        CalcEngine engine = this.context;
        // The binding stays in memory after the call, so each evaluation overwrites the variable's
        // previous value.
        engine.memory.setVariable(this.variable, x, null);
        BigDecimal value = this.left.evaluate(engine);
        return this.right == null ? value : BigDecimalMath.subtract(value, this.right.evaluate(engine));
    }
}
