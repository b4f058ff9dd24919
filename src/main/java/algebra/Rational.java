/*
 * Exact fractions that SurdSum uses as coefficients. Values built through ofReduced share one
 * canonical form: gcd-reduced, with a positive denominator and zero as 0/1; equals and hashCode
 * compare parts, so they rely on that form. add, multiply, divide, fromLong and fromDecimal all go
 * through ofReduced, so a zero divisor or a part above MAX_BITS comes back as null rather than an
 * exception. approximate finds short fractions near a decimal by continued fractions, and
 * toDecimal converts back.
 */
package algebra;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Immutable rational p/q with BigInteger parts, normalized to lowest terms with a positive
 * denominator (0 → 0/1). Operations return null instead of throwing when dividing by zero or
 * when a part of the result would exceed 256 bits.
 */
public final class Rational {

    /**
     * Bit limit on each part; a longer numerator or denominator makes ofReduced return null.
     */
    private static final int MAX_BITS = 256;

    public static final Rational ZERO = new Rational(BigInteger.ZERO, BigInteger.ONE);
    public static final Rational ONE = new Rational(BigInteger.ONE, BigInteger.ONE);
    public final BigInteger numerator;
    public final BigInteger denominator;

    /**
     * Stores the parts unchecked; only ofReduced normalises, so values made here directly must
     * already be reduced for equals to compare by value.
     */
    public Rational(BigInteger numerator, BigInteger denominator) {
        this.numerator = numerator;
        this.denominator = denominator;
    }

    /**
     * Reduces num/den to lowest terms with a positive denominator; null when den is zero or
     * either part exceeds MAX_BITS.
     */
    public static Rational ofReduced(BigInteger num, BigInteger den) {
        if (den.signum() == 0) {
            return null;
        }
        // Moves the sign to the numerator: 6/−4 becomes −6/4, and the gcd of 2 then reduces it to
        // −3/2.
        if (den.signum() < 0) {
            num = num.negate();
            den = den.negate();
        }
        final var g = num.gcd(den);
        if (g.signum() != 0 && !g.equals(BigInteger.ONE)) {
            num = num.divide(g);
            den = den.divide(g);
        }
        if (num.signum() == 0) {
            den = BigInteger.ONE; // reduced, single zero rep.
        }
        // Checked after reduction, so an unreduced product may exceed the limit as long as its
        // reduced form does not.
        if (num.bitLength() > MAX_BITS || den.bitLength() > MAX_BITS) {
            return null;
        }
        return new Rational(num, den);
    }

    public static Rational fromLong(long n) {
        return ofReduced(BigInteger.valueOf(n), BigInteger.ONE);
    }

    public static Rational fromDecimal(BigDecimal d) {
        // A non-positive scale means there are no fraction digits, so the value is an integer.
        if (d.scale() <= 0) {
            return ofReduced(d.toBigIntegerExact(), BigInteger.ONE);
        }
        if (d.scale() > 120) {
            return null; // not a short exact rational
        }
        // Example: 1.25 has unscaled value 125 and scale 2, giving 125/100 → 5/4.
        return ofReduced(d.unscaledValue(), BigInteger.TEN.pow(d.scale()));
    }

    /**
     * First continued-fraction convergent of value with denominator at most maxDenominator that
     * lies within tolerance · max(|value|, 1) of value; null if there is none.
     */
    public static Rational approximate(BigDecimal value, long maxDenominator, BigDecimal tolerance) {
        final var context = new MathContext(40, RoundingMode.HALF_EVEN);
        final var tol = tolerance.multiply(value.abs().max(BigDecimal.ONE));
        // convergents recurrence p_n = a_n*p_{n-1}+p_{n-2}, similarly q.
        var x = value;
        // Seeds p₋₁=1, p₋₂=0, q₋₁=0, q₋₂=1 so that the first convergent is a₀/1.
        var p1 = BigInteger.ONE;
        var p0 = BigInteger.ZERO;
        var q1 = BigInteger.ZERO;
        var q0 = BigInteger.ONE;
        final var limit = BigInteger.valueOf(maxDenominator);
        for (var i = 0; i < 60; i++) {
            // FLOOR keeps the remaining fraction in [0, 1) for negative values too.
            final var a = x.setScale(0, RoundingMode.FLOOR).toBigInteger();
            final var p = a.multiply(p1).add(p0);
            final var q = a.multiply(q1).add(q0);
            // Denominators grow with each convergent, so the first one past the limit ends the
            // search.
            if (q.compareTo(limit) > 0) {
                break;
            }
            final var approx = new BigDecimal(p).divide(new BigDecimal(q), context);
            // For 0.5: a₀=0 gives 0/1, which is off by 0.5. x becomes 2, and a₁=2 gives 1/2, which
            // matches and is returned.
            if (approx.subtract(value).abs().compareTo(tol) <= 0) {
                return ofReduced(p, q);
            }
            final var frac = x.subtract(new BigDecimal(a));
            // An exact expansion has no further convergents.
            if (frac.signum() == 0) {
                break;
            }
            x = BigDecimal.ONE.divide(frac, context);
            p0 = p1;
            p1 = p;
            q0 = q1;
            q1 = q;
        }
        return null;
    }

    public final Rational add(Rational o) {
        return ofReduced(
                numerator.multiply(o.denominator).add(o.numerator.multiply(denominator)),
                denominator.multiply(o.denominator));
    }

    public final Rational negate() {
        // Flipping the sign keeps the reduced form, so no re-normalising is needed.
        return new Rational(numerator.negate(), denominator);
    }

    public final Rational multiply(Rational o) {
        return ofReduced(numerator.multiply(o.numerator), denominator.multiply(o.denominator));
    }

    /**
     * Dividing by zero puts 0 in the denominator, so ofReduced returns null.
     */
    public final Rational divide(Rational o) {
        return ofReduced(numerator.multiply(o.denominator), denominator.multiply(o.numerator));
    }

    public final BigDecimal toDecimal(MathContext context) {
        return new BigDecimal(numerator).divide(new BigDecimal(denominator), context);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Rational o
                && o.numerator.equals(numerator)
                && o.denominator.equals(denominator);
    }

    @Override
    public int hashCode() {
        return numerator.hashCode() * 31 + denominator.hashCode();
    }

    @Override
    public String toString() {
        // Integers print without "/1".
        return denominator.equals(BigInteger.ONE) ? numerator.toString() : numerator + "/" + denominator;
    }
}
