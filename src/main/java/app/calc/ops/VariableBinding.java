/*
 * Lets numerical routines evaluate an expression as a function of X. Each call stores the argument
 * in memory X, evaluates the body and then restores the earlier decimal and exact values of X. An
 * exact rational counterpart of the argument is stored only when bindExact is set; otherwise X
 * gets none.
 */
package app.calc.ops;

import app.calc.CalcEngine;
import app.calc.math.CalcException;
import app.calc.math.Integrand;
import algebra.Rational;
import algebra.SurdSum;
import java.math.BigDecimal;

/**
 * Adapter exposing an expression as an integrand of the numerical engine; the
 * variable X is temporarily bound.
 */
public final class VariableBinding implements Integrand {
    public final CalcEngine context;
    public final Expr body;
    public final boolean bindExact;

    public VariableBinding(final CalcEngine context, final Expr body,
            final boolean bindExact) {
        this.context = context;
        this.body = body;
        this.bindExact = bindExact;
    }

    @Override
    public final BigDecimal evaluate(final BigDecimal argument)
            throws CalcException {
        // Rebind X locally for the duration of this evaluation.
        final var body = this.body;
        final var exact = this.bindExact ? SurdSum
                .ofRational(Rational.fromDecimal(argument)) : null;
        final var context = this.context;
        final var previousValue = context.memory.getValue('X');
        final var previousExact = context.memory.getSurd('X');
        // The finally block restores X even when evaluation throws, so the sample point never
        // stays in memory.
        context.storeMemory('X', argument, exact);
        try {
            return body.evaluate(context);
        } finally {
            context.storeMemory('X', previousValue, previousExact);
        }
    }
}
