/*
 * Keeps exact results as a map from integer radicand to rational coefficient, read as Σ c·√n and
 * multiplied by π when hasPi is set. Values are created by ofRational, surd, sqrt, piTimes or
 * fromDecimal. surd runs every radicand through splitSquare, which moves square factors into the
 * coefficient so that add can merge equal radicands. multiply, divide, reciprocal and powInt are
 * built on add and surd; a result that would need π², a surd times π, more than two terms or an
 * oversized Rational comes back as null, and add, multiply, divide and powInt also return null for
 * a null operand. toDecimal turns a value back into a 40-digit BigDecimal.
 */
package algebra;

import app.calc.math.BigDecimalMath;
import app.calc.math.CalcException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Exact value as a sum of at most two terms c·√n with integer radicands n (n = 1 for the
 * rational part), or as π times a rational. Operations return null when the result cannot be
 * represented in this form.
 */
public final class SurdSum {
    /**
     * Precision for toDecimal and for fromDecimal's division: 40 significant digits with half-even
     * rounding.
     */
    public static final MathContext mathContext = new MathContext(40, RoundingMode.HALF_EVEN);

    /**
     * Maps radicand to coefficient, and an empty map is zero. add, surd, ofRational and piTimes
     * never store a zero coefficient, and surd stores a radicand only after splitSquare has pulled
     * out its square factors.
     */
    public final LinkedHashMap<BigInteger, Rational> terms;
    /**
     * When true, the whole sum is multiplied by π. piTimes stores such values as one term under
     * key 1, and add and multiply keep that shape.
     */
    public final boolean hasPi;

    /**
     * Empty map without π; multiply and piTimes return this shared instance for zero results.
     */
    public static final SurdSum ZERO = ofRational(Rational.ZERO);

    /**
     * Stores the map as given without simplifying it, so add can merge terms only if callers pass
     * reduced radicands and nonzero coefficients.
     */
    public SurdSum(LinkedHashMap<BigInteger, Rational> terms, boolean hasPi) {
        this.terms = terms;
        this.hasPi = hasPi;
    }

    /**
     * Merges coefficients of equal radicands: (1+√2)+(2−√2) gives {1=3}, because the √2
     * coefficients cancel and that key is removed. A zero operand returns the other operand
     * itself. Mixing π and non-π values, an overflowing Rational sum, or more than two surviving
     * radicands gives null.
     */
    public static SurdSum add(SurdSum s1, SurdSum s2) {
        if (s1 == null || s2 == null) {
            return null;
        }
        final var m1 = s1.terms;
        final var m2 = s2.terms;
        if (m1.isEmpty()) {
            return s2;
        }
        if (m2.isEmpty()) {
            return s1;
        }
        if (s1.hasPi != s2.hasPi) {
            return null;
        }
        final LinkedHashMap<BigInteger, Rational> map = new LinkedHashMap<>(m1);
        for (Map.Entry<BigInteger, Rational> entry : m2.entrySet()) {
            final Rational val = map.get(entry.getKey());
            final Rational sum = (val == null) ? entry.getValue() : val.add(entry.getValue());
            if (sum == null) {
                return null;
            }
            // Cancelled terms are dropped, so zero stays an empty map and does not count toward
            // the two-term limit.
            if (sum.numerator.signum() == 0) {
                map.remove(entry.getKey());
            } else {
                map.put(entry.getKey(), sum);
            }
        }
        if (map.size() > 2) {
            return null;
        }
        // A π sum whose terms all cancelled becomes plain zero.
        return new SurdSum(map, s1.hasPi && !map.isEmpty());
    }

    /**
     * True for zero, or for a lone term under radicand 1, without π.
     */
    public final boolean isRational() {
        return !this.hasPi
                && (this.terms.isEmpty()
                || (this.terms.size() == 1 && this.terms.containsKey(BigInteger.ONE)));
    }

    /**
     * Coefficient of √1, or zero when that term is absent; for a π value this is the multiplier of
     * π.
     */
    public final Rational constantTerm() {
        final var v = this.terms.get(BigInteger.ONE);
        return v == null ? Rational.ZERO : v;
    }

    /**
     * Distributes term by term and lets surd simplify each product of radicands. (1+√2)·(1+√2)
     * adds 1, √2, √2 and √4 → 2, giving {1=3, 2=2}, that is 3+2√2.
     */
    public static SurdSum multiply(SurdSum s1, SurdSum s2) {
        if (s1 == null || s2 == null) {
            return null;
        }
        final var m1 = s1.terms;
        final var m2 = s2.terms;
        if (m1.isEmpty() || m2.isEmpty()) {
            return ZERO;
        }
        if (s1.hasPi && s2.hasPi) {
            return null; // π*π
        }
        if (!s1.hasPi && !s2.hasPi) {
            var result = ZERO;
            for (Map.Entry<BigInteger, Rational> e1 : m1.entrySet()) {
                for (Map.Entry<BigInteger, Rational> e2 : m2.entrySet()) {
                    final var prod = surd(
                            e1.getValue().multiply(e2.getValue()),
                            e1.getKey().multiply(e2.getKey()));
                    // The running sum passes through add, so it must stay within two radicands
                    // after every product, even when a later product would cancel a term.
                    result = add(result, prod);
                    if (result == null) {
                        return null;
                    }
                }
            }
            return result;
        }
        // Exactly one operand has π here; the other must be rational so that the result is again π
        // times a rational.
        final var sc = s1.hasPi ? s1 : s2;   // has π
        final var other = s1.hasPi ? s2 : s1;
        if (!other.isRational()) {
            return null; // surd * π
        }
        return piTimes(sc.constantTerm().multiply(other.constantTerm()));
    }

    /**
     * Negates each coefficient into a new map and keeps the radicands and the π flag.
     */
    public static SurdSum negate(SurdSum s) {
        if (s == null) {
            return null;
        }
        final LinkedHashMap<BigInteger, Rational> map = new LinkedHashMap<>();
        for (Map.Entry<BigInteger, Rational> e : s.terms.entrySet()) {
            map.put(e.getKey(), e.getValue().negate());
        }
        return new SurdSum(map, s.hasPi);
    }

    /**
     * Wraps c as c·π under key 1; a zero c gives the non-π ZERO.
     */
    public static SurdSum piTimes(Rational c) {
        if (c == null) {
            return null;
        }
        if (c.numerator.signum() == 0) {
            return ZERO;
        }
        final LinkedHashMap<BigInteger, Rational> map = new LinkedHashMap<>();
        map.put(BigInteger.ONE, c);
        return new SurdSum(map, true);
    }

    /**
     * Exponents beyond ±64 and 0⁰ give null. A negative exponent takes the reciprocal of the
     * positive power. A positive one multiplies by base exponent−1 times and stops once a product
     * is null.
     */
    public static SurdSum powInt(SurdSum base, int exponent) {
        if (base == null || Math.abs(exponent) > 64) {
            return null;
        }
        if (exponent == 0) {
            return base.terms.isEmpty() ? null : ofRational(Rational.ONE);
        }
        if (exponent < 0) {
            return reciprocal(powInt(base, -exponent));
        }
        var result = base;
        for (var i = 1; i < exponent && result != null; i++) {
            result = multiply(result, base);
        }
        return result;
    }

    /**
     * Handles only rational exponents. An integer whose numerator has fewer than 8 bits
     * (−128..127) goes to powInt, which itself rejects values beyond ±64. Exactly 1/2 goes to
     * sqrt, and any other exponent gives null.
     */
    public static SurdSum pow(SurdSum base, SurdSum exponent) {
        if (base == null || !exponent.isRational()) {
            return null;
        }
        final var e = exponent.constantTerm();
        if (e.denominator.equals(BigInteger.ONE) && e.numerator.bitLength() < 8) {
            return powInt(base, e.numerator.intValue());
        }
        if (e.equals(Rational.ofReduced(BigInteger.valueOf(1), BigInteger.valueOf(2)))) {
            return sqrt(base);
        }
        return null;
    }

    /**
     * Dividing two π values cancels π and divides their π coefficients. Otherwise it multiplies by
     * reciprocal(s2), which is null when only s2 has π.
     */
    public static SurdSum divide(SurdSum s1, SurdSum s2) {
        if (s1 == null || s2 == null || s2.terms.isEmpty()) {
            return null;
        }
        if (s1.hasPi && s2.hasPi) { // π cancels
            return ofRational(s1.constantTerm().divide(s2.constantTerm()));
        }
        return multiply(s1, reciprocal(s2));
    }

    public static SurdSum reciprocal(SurdSum s) {
        if (s == null || s.terms.isEmpty() || s.hasPi) {
            return null;
        }
        final var entries = new ArrayList<>(s.terms.entrySet());
        if (entries.size() == 1) { // c₁√n₁ → 1/(c₁√n₁) = √n₁/(c₁·n₁)
            final var n = entries.get(0).getKey();
            final var c = entries.get(0).getValue();
            // Example: 1/(2√3) becomes surd(1/6, 3), that is √3/6.
            final var cn = c.multiply(Rational.ofReduced(n, BigInteger.ONE));
            return cn == null ? null : surd(Rational.ONE.divide(cn), n);
        }
        final var n1 = entries.get(0).getKey();
        final var n2 = entries.get(1).getKey();
        final var c1 = entries.get(0).getValue();
        final var c2 = entries.get(1).getValue();
        // Rationalises with the conjugate: 1/(c₁√n₁ + c₂√n₂) = (c₁√n₁ − c₂√n₂)/(c₁²n₁ − c₂²n₂).
        // For 1+√2 the denominator is 1 − 2 = −1, and the result is −1+√2.
        final var c1Squared = c1.multiply(c1);
        final var c2Squared = c2.multiply(c2);
        final var term1 = c1Squared == null ? null : c1Squared.multiply(Rational.ofReduced(n1, BigInteger.ONE));
        final var term2 = c2Squared == null ? null : c2Squared.multiply(Rational.ofReduced(n2, BigInteger.ONE));
        final var denom = term1 == null || term2 == null ? null : term1.add(term2.negate());
        // A zero or overflowing denominator gives null.
        if (denom == null || denom.numerator.signum() == 0) {
            return null;
        }
        return multiply(add(surd(c1, n1), surd(c2.negate(), n2)), ofRational(Rational.ONE.divide(denom)));
    }

    /**
     * Zero becomes an empty map, matching the zero form that add and surd produce.
     */
    public static SurdSum ofRational(Rational r) {
        if (r == null) {
            return null;
        }
        final LinkedHashMap<BigInteger, Rational> map = new LinkedHashMap<>();
        if (r.numerator.signum() != 0) {
            map.put(BigInteger.ONE, r);
        }
        return new SurdSum(map, false);
    }

    /**
     * Recognises rational multiples of π. x is divided by BigDecimalMath.piShort, the same
     * constant toDecimal multiplies back. The ratio must match a fraction with denominator at most
     * 12 within epsilon, scaled by the ratio's size when that is above 1. A ratio of 0.5 gives
     * π·1/2; no match gives null.
     */
    public static SurdSum fromDecimal(BigDecimal x) {
        final var ratio = x.divide(BigDecimalMath.piShort, mathContext);
        final var rational = Rational.approximate(ratio, 12, epsilon);
        return rational == null ? null : piTimes(rational);
    }

    /**
     * Tolerance that fromDecimal passes to Rational.approximate.
     */
    public static final BigDecimal epsilon = new BigDecimal("1E-12");

    /**
     * Takes the square root of a non-negative rational p/q as √(p·q)/q, so the radicand is an
     * integer: 3/4 gives surd(1/4, 12) → (1/2)√3. Input that is not rational, has π, or is
     * negative gives null.
     */
    public static SurdSum sqrt(SurdSum s) {
        if (s == null || !s.isRational() || s.constantTerm().numerator.signum() < 0) {
            return null;
        }
        final var r = s.constantTerm();
        return surd(Rational.ofReduced(BigInteger.ONE, r.denominator), r.numerator.multiply(r.denominator));
    }

    /**
     * Builds c·√n in reduced form: splitSquare turns n into outside²·inside, the outside factor
     * moves into the coefficient and inside becomes the key. A zero coefficient or zero radicand
     * yields an empty map; a negative or over-128-bit radicand yields null.
     */
    public static SurdSum surd(Rational coefficient, BigInteger radicand) {
        if (coefficient == null) {
            return null;
        }
        final var split = splitSquare(radicand);
        if (split == null) {
            return null;
        }
        final Rational c = coefficient.multiply(Rational.ofReduced(split[0], BigInteger.ONE));
        if (c == null) {
            return null;
        }
        final LinkedHashMap<BigInteger, Rational> map = new LinkedHashMap<>();
        if (c.numerator.signum() != 0 && split[1].signum() != 0) {
            map.put(split[1], c);
        }
        return new SurdSum(map, false);
    }

    /**
     * m = outside² · inside → [outside, inside]; null for negative m or m wider than 128 bits.
     */
    private static BigInteger[] splitSquare(BigInteger m) {
        if (m.signum() < 0) {
            return null;
        }
        if (m.signum() == 0) {
            return new BigInteger[]{BigInteger.ZERO, BigInteger.ZERO};
        }
        if (m.bitLength() > 128) {
            return null;
        }
        var outside = BigInteger.ONE;
        var inside = m;
        // Trial division by p² removes square factors while p² still fits in the remainder: 12
        // loses 4 and becomes inside 3, outside 2. Square factors of numbers above 9999 stay
        // inside unless the whole remainder is itself a perfect square.
        for (var p = 2; p < 10000; p++) {
            final var square = BigInteger.valueOf((long) p * p);
            if (square.compareTo(inside) > 0) {
                break;
            }
            while (inside.mod(square).signum() == 0) {
                inside = inside.divide(square);
                outside = outside.multiply(BigInteger.valueOf(p));
            }
        }
        var s = BigInteger.ZERO;
        if (inside.signum() > 0) { // integer square root by Newton's method
            // Starts at a power of two at or above √inside and steps down until Newton's update
            // stops decreasing, which leaves floor(√inside).
            s = BigInteger.ONE.shiftLeft(inside.bitLength() / 2 + 1);
            while (true) {
                final var t = s.add(inside.divide(s)).shiftRight(1);
                if (t.compareTo(s) >= 0) {
                    break;
                }
                s = t;
            }
        }
        // A remainder that is a perfect square, as 1 always is, folds entirely into outside and
        // leaves radicand 1.
        if (s.multiply(s).equals(inside)) {
            outside = outside.multiply(s);
            inside = BigInteger.ONE;
        }
        return new BigInteger[]{outside, inside};
    }

    /**
     * Sums coefficient·√radicand at 40 digits, multiplies by BigDecimalMath.piShort when hasPi is
     * set, and passes the result to BigDecimalMath.normalize.
     */
    public final BigDecimal toDecimal() throws CalcException {
        var result = BigDecimal.ZERO;
        for (Map.Entry<BigInteger, Rational> e : terms.entrySet()) {
            var coefficient = e.getValue().toDecimal(mathContext);
            if (!e.getKey().equals(BigInteger.ONE)) {
                var radicand = new BigDecimal(e.getKey());
                if (radicand.signum() != 0) { // six Newton iterations from double
                    // The double start gives about 16 correct digits and each Newton step roughly
                    // doubles them, so six steps exceed the 40-digit context.
                    var root = new BigDecimal(Math.sqrt(radicand.doubleValue()), mathContext);
                    for (var i = 0; i < 6; i++) {
                        root = root.add(radicand.divide(root, mathContext), mathContext)
                                .divide(BigDecimal.valueOf(2), mathContext);
                    }
                    radicand = root;
                }
                coefficient = coefficient.multiply(radicand, mathContext);
            }
            result = result.add(coefficient, mathContext);
        }
        return BigDecimalMath.normalize(this.hasPi ? result.multiply(BigDecimalMath.piShort, mathContext) : result);
    }

    @Override
    public String toString() {
        // Prints the map's {radicand=coefficient} form, prefixed with π· for π values.
        return (hasPi ? "π·" : "") + terms;
    }
}
