/*
 * Implements a family of calculator functions in one class, where kind picks a branch inside each
 * of the four methods. The kind numbers differ from method to method, so the decimal and exact
 * forms of one function carry different kinds; for example, root is 8 in decimal form and 9 in
 * exact form. Exact binary combine mostly computes in decimal and converts the result back through
 * the parser. The exact unary forms keep square roots, powers of ten and absolute values exact.
 */
package app.calc.ops;

import algebra.Rational;
import algebra.SurdSum;
import app.calc.CalcEngine;
import app.calc.math.BigDecimalMath;
import app.calc.math.CalcException;

import java.math.BigDecimal;

/**
 * Compact operator set selected by {@link #kind}: binary functions in exact and decimal form and unary
 * functions in exact and decimal form.
 */
public final class OperatorSet implements DecimalBinaryOp, IntervalBinaryOp, DecimalUnaryOp, IntervalUnaryOp {

    /**
     * Unlisted values fall to each method's default branch: lcm for both binary forms, angle
     * conversion with code 2 for decimal unary, and absolute value for exact unary.
     */
    public final int kind;

    public OperatorSet(int kind) {
        this.kind = kind;
    }

    @Override
    public final SurdSum combine(SurdSum left, SurdSum right) throws CalcException {
        switch (kind) {
            case 1:
                return Parser.toExactNumber(BigDecimalMath.logBase(left.toDecimal(), right.toDecimal()));
            case 9: {
                // root; an exact square root when the index is 2
                if (!left.isRational() || !left.constantTerm().equals(Rational.fromLong(2)))
                    return Parser.exactRoot(BigDecimalMath.root(left.toDecimal(), right.toDecimal()), right, left);
                return SurdSum.sqrt(right);
            }
            case 14: {
                // gcd
                BigDecimal a = left.toDecimal();
                BigDecimal b = right.toDecimal();
                BigDecimal r = BigDecimalMath.normalize(
                        new BigDecimal(BigDecimalMath.toBigInteger(a).gcd(BigDecimalMath.toBigInteger(b))));
                return Parser.toExactNumber(r);
            }
            default:
                return Parser.toExactNumber(BigDecimalMath.lcm(left.toDecimal(), right.toDecimal()));
        }
    }

    @Override
    public final BigDecimal apply(BigDecimal left, BigDecimal right, CalcEngine engine)
            throws CalcException {
        if (kind == 0) {
            return BigDecimalMath.logBase(left, right);
        }
        if (kind == 8) {
            // root
            return BigDecimalMath.root(left, right);
        }
        if (kind == 10) {
            return BigDecimalMath.logBase(left, right);
        }
        if (kind == 11) {
            // random integer between the two integer bounds
            BigDecimal limit = new BigDecimal("1E10");
            if (!BigDecimalMath.isInteger(left) || !BigDecimalMath.isInteger(right)
                    || left.compareTo(right) >= 0
                    || left.abs().compareTo(limit) >= 0 || right.abs().compareTo(limit) >= 0
                    || right.subtract(left).compareTo(limit) >= 0)
                throw CalcException.mathError();
            // range counts both ends, so 3 to 5 gives 3. nextDouble lies in [0, 1), so the
            // truncated product is 0, 1 or 2 and the result is 3, 4 or 5.
            long range = right.subtract(left).longValue() + 1;
            return left.add(BigDecimal.valueOf((long) (engine.random.nextDouble() * range)));
        }
        if (kind == 12) {
            // gcd
            return BigDecimalMath.normalize(
                    new BigDecimal(BigDecimalMath.toBigInteger(left).gcd(BigDecimalMath.toBigInteger(right)))
            );
        }
        return BigDecimalMath.lcm(left, right);
    }

    @Override
    public final BigDecimal apply(BigDecimal value, CalcEngine engine) throws CalcException {
        switch (kind) {
            case 2: {
                // percent
                // Percent shifts the decimal point two places left, so 25 becomes 0.25.
                return BigDecimalMath.normalize(value.movePointLeft(2));
            }
            case 3:
                return BigDecimalMath.sqrt(value);
            case 5:
                return BigDecimalMath.pow10(value);
            case 7:
                return BigDecimalMath.exp(value);
            case 13:
                // Kinds 13, 20 and the default differ only in the unit code (0, 1 or 2) passed to
                // convertAngle, alongside the engine's current angle unit.
                return BigDecimalMath.convertAngle(value, 0, engine.settings.angleUnit);
            case 20:
                return BigDecimalMath.convertAngle(value, 1, engine.settings.angleUnit);
            default:
                return BigDecimalMath.convertAngle(value, 2, engine.settings.angleUnit);
        }
    }

    @Override
    public final SurdSum apply(SurdSum value, CalcEngine engine) throws CalcException {
        switch (this.kind) {
            case 4:
                return SurdSum.sqrt(value);
            case 6: // 10^x
                // 10^x stays exact by raising the rational 10 to the exact exponent.
                return SurdSum.pow(SurdSum.ofRational(Rational.fromLong(10)), value);
            case 17:
                return SurdSum.sqrt(value);
            case 18: // cube root
                // Cube root: the decimal approximation is passed to exactRoot together with the
                // operand and the index 3.
                return Parser.exactRoot(BigDecimalMath.cbrt(value.toDecimal()), value,
                        SurdSum.ofRational(Rational.fromLong(3)));
            default: // absolute value
                // The sign is taken from the constant term when the value is rational or carries
                // pi, and otherwise from its decimal value; a negative sign negates the operand.
                return (value.isRational() || value.hasPi
                        ? value.constantTerm().numerator.signum() : value.toDecimal().signum()) < 0
                        ? SurdSum.negate(value) : value;
        }
    }
}
