/*
 * Exact and decimal operations selected by the integer kind. combine and the one-argument SurdSum
 * apply keep results exact, while the BigDecimal methods work in decimal. In each switch any
 * unlisted kind falls to its last case.
 */
package app.calc.ops;

import algebra.Rational;
import algebra.SurdSum;
import app.calc.CalcEngine;
import app.calc.math.BigDecimalMath;
import app.calc.math.CalcException;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Operaciones exactas (SurdSum) y decimales, elegidas por código.
 */
public final class ArithOp implements IntervalBinaryOp, DecimalBinaryOp, DecimalUnaryOp, IntervalUnaryOp {
    public final int kind;
    public ArithOp(int kind) { this.kind = kind; }
    
    @Override
    public SurdSum combine(SurdSum a, SurdSum b) throws CalcException {
        switch (kind) {
            // Subtraction as adding the negation.
            case 0:  return SurdSum.add(a, SurdSum.negate(b));
            // Permutation and combination counts are computed in decimal, then converted back to
            // an exact number.
            case 7:  return Parser.toExactNumber(BigDecimalMath.permutation(a.toDecimal(), b.toDecimal()));
            case 8:  return Parser.toExactNumber(BigDecimalMath.binomial(a.toDecimal(), b.toDecimal()));
            // The sign of a, taken from its constant term's numerator when a is rational or has π
            // and from its decimal value otherwise, picks subtract or add: a = −2, b = 3 gives −5
            // and a = 2 gives 5, as the decimal case 24 does.
            case 25: return (a.isRational() || a.hasPi
                    ? a.constantTerm().numerator.signum()
                    : a.toDecimal().signum()) < 0
                    ? SurdSum.add(a, SurdSum.negate(b)) : SurdSum.add(a, b);
            default: return SurdSum.pow(a, b);
        }
    }
    
    @Override
    public SurdSum apply(SurdSum x, CalcEngine engine) throws CalcException {
        switch (kind) {
            case 11: return SurdSum.negate(x);
            case 15: return SurdSum.powInt(x, 2);
            case 16: return SurdSum.powInt(x, 3);
            case 17: return SurdSum.reciprocal(x);
            case 18: return Parser.toExactNumber(BigDecimalMath.factorial(x.toDecimal()));
            // Percent: divide by 100.
            case 19: return SurdSum.divide(x, SurdSum.ofRational(Rational.fromLong(100)));
            case 20: return Parser.convertAngleUnit(x, 0, engine.settings.angleUnit);
            case 21: return Parser.convertAngleUnit(x, 1, engine.settings.angleUnit);
            default: return Parser.convertAngleUnit(x, 2, engine.settings.angleUnit);
        }
    }
    
    @Override
    public BigDecimal apply(BigDecimal x, CalcEngine engine)
            throws CalcException {
        switch (kind) {
            // The products are exact before normalizing.
            case 3:  return BigDecimalMath.normalize(x.multiply(x).multiply(x));
            case 10: return x.negate();
            case 12: return BigDecimalMath.divide(BigDecimal.ONE, x);
            default: return BigDecimalMath.factorial(x);
        }
    }
    
    @Override
    public BigDecimal apply(BigDecimal x, BigDecimal y, CalcEngine engine)
            throws CalcException {
        switch (kind) {
            case 1:  return BigDecimalMath.multiply(x, y);
            case 2:  return BigDecimalMath.divide(x, y);
            // Floored quotient, so a non-zero result takes the sign of y: x = −7, y = 3 gives q =
            // −3 and −7 + 9 = 2.
            case 4: { // resto con cociente redondeado hacia abajo
                if (y.signum() == 0) throw CalcException.mathError();
                BigDecimal q = x.divide(y, BigDecimalMath.longContext)
                    .setScale(0, RoundingMode.FLOOR);
                return BigDecimalMath.normalize(x.subtract(y.multiply(q)));
            }
            case 5:  return BigDecimalMath.permutation(x, y);
            case 6:  return BigDecimalMath.binomial(x, y);
            case 9:  return BigDecimalMath.multiply(x, y);
            case 13: return BigDecimalMath.divide(x, y);
            case 14: return BigDecimalMath.divide(x, y);
            // Adds y to |x| and puts the sign of x back: x = −2, y = 3 gives −5.
            case 24: {
                BigDecimal r = BigDecimalMath.add(x.abs(), y);
                return x.signum() < 0 ? r.negate() : r;
            }
            case 26: return BigDecimalMath.pow(x, y);
            case 28: return BigDecimalMath.divide(x, y);
            default: return BigDecimalMath.divide(x, y);
        }
    }
}
