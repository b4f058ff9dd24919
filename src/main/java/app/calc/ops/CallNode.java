/*
 * Expression node with two shapes chosen by the constructor: a binary operation, or a list
 * function (integral, derivative, limit, sum, product) whose token is in type and whose body is
 * operand. For a binary operation the decimal op is kept in cached and the exact op in type.
 * compute evaluates the node and, for list functions, stores the decimal result in cached.
 * exact builds the exact form, but for list functions it returns null unless compute has
 * already filled cached, so compute must run first.
 */
package app.calc.ops;

import algebra.Rational;
import algebra.SurdSum;
import app.calc.CalcEngine;
import app.calc.math.BigDecimalMath;
import app.calc.math.CalcException;
import app.calc.math.NumericalOps;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.List;

/**
 * An {@link Expr} that is either a binary operation on two operands or a function over a list of
 * arguments evaluated on {@link #operand} (integral, derivative, limit, sum, product).
 */
public final class CallNode extends Expr {

    public final int kind; // 0 = binary operation, 1 = function over a list of arguments

    public final Expr operand;
    public final Object args;
    public final Object type;
    /**
     * For kind 0 this holds the decimal binary operation; for kind 1 it holds the last decimal
     * result, which exact reads back.
     */
    public Object cached;

    public CallNode(int i, DecimalBinaryOp decimalBinaryOp, Expr operand, Expr right, IntervalBinaryOp exactBinaryOp) {
        super(i);
        kind = 0;
        cached = decimalBinaryOp;
        this.operand = operand;
        args = right;
        type = exactBinaryOp;
    }

    public CallNode(int pos, List arg, Token t, Expr p) {
        super(pos);
        kind = 1;
        this.args = arg;
        this.type = t;
        this.operand = p;
    }

    @Override
    public final BigDecimal compute(CalcEngine e) throws CalcException {
        List list;
        Object obj;

        switch (kind) {
            case 0:
                // The left operand is evaluated before the right one.
                return ((DecimalBinaryOp) cached).apply(operand.evaluate(e), ((Expr) args).evaluate(e), e);
            default:
                list = (List) args;
                int n = list.size();
                BigDecimal[] a = new BigDecimal[n];
                // Every argument expression is evaluated up front, whether or not the function
                // uses it.
                for (int i = 0; i < n; i++)
                    a[i] = ((Expr) list.get(i)).evaluate(e);
                obj = type;
                // The body is evaluated through this binding at a chosen variable value; its flag
                // is true only for sum and product.
                VariableBinding ev = new VariableBinding(e, operand, (obj == Token.sumFn || obj == Token.prodFn));
                BigDecimal r;
                if (obj == Token.integral) {
                    // An optional third argument gives the integration tolerance, and anything
                    // below TINY_TOLERANCE is rejected.
                    BigDecimal tol = n > 2 ? a[2] : Parser.ANGLE_TOLERANCE;
                    if (tol.compareTo(Parser.TINY_TOLERANCE) < 0) throw CalcException.mathError();
                    r = NumericalOps.integrate(ev, a[0], a[1], tol);

                } else if (obj == Token.derivative) {
                    BigDecimal tol = n > 1 ? a[1] : Parser.SMALL_TOLERANCE;
                    if (tol.compareTo(Parser.TINY_TOLERANCE) < 0) throw CalcException.mathError();
                    // central differences with a shrinking step, refined by Richardson extrapolation
                    double x = a[0].doubleValue();
                    // One budget of 40000 is shared by every valueAt call made for this
                    // derivative.
                    int[] budget = {40000};
                    // The first step is 10% of max(1, |x|), so x = 50 starts at h = 5; each later
                    // column divides h by 1.4.
                    double h = Math.max(1.0, Math.abs(x)) * 0.1;
                    double[][] table = new double[10][10];
                    table[0][0] = (NumericalOps.evalCounted(ev, x + h, budget) - NumericalOps.evalCounted(ev, x - h, budget))
                            / (h * 2.0);
                    double best = table[0][0];
                    double bestError = Double.MAX_VALUE;
                    for (int i = 1; i < 10; i++) {
                        h /= 1.4;
                        table[0][i] = (NumericalOps.evalCounted(ev, x + h, budget) - NumericalOps.evalCounted(ev, x - h, budget))
                                / (h * 2.0);
                        // Central differences have error in powers of h², and h shrinks by 1.4, so
                        // the error shrinks by 1.4² = 1.96. Level j therefore uses the factor
                        // 1.96^j to cancel one more order.
                        double factor = 1.96;
                        for (int j = 1; j <= i; j++) {
                            double[] prev = table[j - 1];
                            double value = table[j][i] = (prev[i] * factor - prev[i - 1]) / (factor - 1.0);
                            factor *= 1.96;
                            // The error estimate is the larger of the change from the lower level
                            // in the same column and the change along the diagonal; the smallest
                            // estimate so far decides best.
                            double error = Math.max(Math.abs(value - prev[i]),
                                    Math.abs(table[j][i] - table[j - 1][i - 1]));
                            if (error <= bestError) {
                                best = table[j][i];
                                bestError = error;
                            }
                        }
                        // The loop stops once the diagonal changes by at least twice the best
                        // error, meaning that shrinking h further has stopped helping.
                        if (Math.abs(table[i][i] - table[i - 1][i - 1]) >= bestError * 2.0)
                            break;
                    }
                    double scale = Math.max(1.0, Math.abs(NumericalOps.evalCounted(ev, x, budget)));
                    double relTol = Math.max(tol.doubleValue(), 1e-06);
                    // The result is rejected when its error exceeds 1000 × max(tol, 1e-6) × the
                    // larger of the scale and |best|. For example, scale 1, best 2 and tol 1e-6
                    // allow an error of up to 0.002.
                    if (bestError > Math.max(scale, Math.abs(best)) * relTol * 1000.0)
                        throw CalcException.mathError();
                    // A value below 1e-10 of the function's scale becomes exactly zero; anything
                    // else is rounded to 12 significant digits.
                    if (Math.abs(best) < scale * 1e-10)
                        r = BigDecimal.ZERO;
                    else
                        r = BigDecimalMath.normalize(
                                new BigDecimal(best).round(new MathContext(12, RoundingMode.HALF_EVEN)));

                } else if (obj == Token.limit) {
                    // values just left and right of the point must agree
                    double x = a[0].doubleValue();
                    double scale = Math.max(1.0, Math.abs(x));
                    int[] budget = {40000};
                    double[] steps = {0.0001, 1e-06, 1e-08};
                    double right = 0.0;
                    double left = 0.0;
                    // The function is sampled on both sides at 1e-4, 1e-6 and 1e-8 times max(1,
                    // |x|); left and right keep the values from the last pass.
                    for (int i = 0; i < 3; i++) {
                        double h = steps[i] * scale;
                        left = NumericalOps.evalCounted(ev, x - h, budget);
                        right = NumericalOps.evalCounted(ev, h + x, budget);
                    }
                    // The one-sided values must agree within 1e-5 relative to max(1, |left|); the
                    // result is their mean rounded to 9 significant digits.
                    if (Math.abs(left - right) > Math.max(1.0, Math.abs(left)) * 1e-05)
                        throw CalcException.mathError();
                    r = BigDecimalMath.normalize(new BigDecimal((left + right) / 2.0)
                            .round(new MathContext(9, RoundingMode.HALF_EVEN)));

                } else {
                    boolean prod = (obj == Token.prodFn);
                    BigDecimal from = a[0];
                    BigDecimal to = a[1];
                    // Both bounds must be integers with from ≤ to; for example, a sum from 1 to 3
                    // evaluates the body at 1, 2 and 3 and adds the terms.
                    if (!BigDecimalMath.isInteger(from) || !BigDecimalMath.isInteger(to) || from.compareTo(to) > 0)
                        throw CalcException.mathError();
                    BigDecimal bound = NumericalOps.TEN_POW_10;
                    if (from.abs().compareTo(bound) >= 0 || to.abs().compareTo(bound) >= 0)
                        throw CalcException.mathError();
                    // A span of more than 40000 steps raises error code 9 rather than a plain math
                    // error.
                    if (to.subtract(from).compareTo(BigDecimal.valueOf(40000L)) > 0)
                        throw new CalcException(9, -1);
                    r = prod ? BigDecimal.ONE : BigDecimal.ZERO;
                    for (; from.compareTo(to) <= 0; from = from.add(BigDecimal.ONE)) {
                        BigDecimal term = ev.evaluate(from);
                        r = prod ? BigDecimalMath.multiply(r, term) : BigDecimalMath.add(r, term);
                    }
                }
                // Kept so that exact can reuse the decimal result.
                cached = r;
                return r;
        }
    }

    @Override
    public final SurdSum exact(CalcEngine e) throws CalcException {
        switch (kind) {
            case 0:
                // Both operands must have exact forms, which are then combined by the exact
                // operation stored in type.
                IntervalBinaryOp mix = (IntervalBinaryOp) type;
                if (mix == null) return null;
                SurdSum dl = operand.exactOrNull(e);
                if (dl == null) return null;
                SurdSum dr = ((Expr) args).exactOrNull(e);
                if (dr == null) return null;
                return mix.combine(dl, dr);
            default:
                // A sum / product over at most 1000 terms is accumulated term by term in exact form;
                // other functions use their decimal value when it can be recognised as a rational.
                List args = (List) this.args;
                Object type = this.type;
                // If compute has not run, cached is null and the node gives no exact form.
                BigDecimal value = (BigDecimal) cached;
                if (value != null) {
                    if (type == Token.sumFn || type == Token.prodFn) {
                        // The bounds are evaluated again here; a span over 1000 abandons exact
                        // accumulation.
                        BigDecimal rS = ((Expr) args.get(0)).evaluate(e);
                        BigDecimal rE = ((Expr) args.get(1)).evaluate(e);
                        final long termCap = 1000;
                        if (rE.subtract(rS).compareTo(BigDecimal.valueOf(termCap)) > 0)
                            return null;
                        boolean prod = (type == Token.prodFn);
                        SurdSum acc = SurdSum.ofRational(prod ? Rational.ONE : Rational.ZERO);
                        // The loop also ends early once acc becomes null.
                        for (BigDecimal i = rS; i.compareTo(rE) <= 0 && acc != null;
                             i = i.add(BigDecimal.ONE)) {
                            Expr p = this.operand;
                            SurdSum idx = SurdSum.ofRational(Rational.fromDecimal(i));
                            // bind X to the index, restoring the previous value afterwards
                            BigDecimal savedB = e.memory.getValue('X');
                            SurdSum savedR = e.memory.getSurd('X');
                            e.storeMemory('X', i, idx);
                            SurdSum dt;
                            try {
                                dt = p.exactOrNull(e);
                            } finally {
                                e.storeMemory('X', savedB, savedR);
                            }
                            acc = prod ? SurdSum.multiply(acc, dt)
                                    : SurdSum.add(acc, dt);
                        }
                        return acc;
                    }
                    // the decimal value recognised as a rational; an integral falls back to the decimal
                    SurdSum sum = SurdSum.ofRational(Rational.approximate(value,
                            (type == Token.derivative) ? 1 : 100, SurdSum.epsilon));
                    // When no rational is recognised and the function is an integral, the plain
                    // decimal is wrapped; any other function returns that null.
                    if (sum == null && type == Token.integral)
                        sum = SurdSum.fromDecimal((BigDecimal) cached);
                    return sum;
                }
                break;
        }
        return null;
    }
}
