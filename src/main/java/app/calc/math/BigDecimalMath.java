/*
 * Implements the calculator's arithmetic, powers, roots, logarithms, trigonometric, hyperbolic and
 * combinatorial functions on BigDecimal values. Work is done at the 60-digit longContext, largely
 * through the unrounded helpers expRaw, lnRaw, sqrtRaw, sinTurns and atan, and results meant for
 * the user pass through normalize, which rounds to 15 digits, turns tiny magnitudes into zero and
 * throws CalcException once a magnitude reaches 1E100. Angles enter through toTurns as fractions
 * of a full turn, and inverse functions leave through fromRadians. The constants ln2, ln10 and e
 * are computed by series during class initialization, so they depend on longContext, TWO and
 * EPSILON being initialized earlier in the class.
 */
package app.calc.math;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * BigDecimal math engine for the calculator core.
 *
 * Internal work is carried out with 60 significant digits; results are
 * rounded to 15 significant digits by {@link #normalize(BigDecimal)}.
 * Domain errors and out-of-range results throw {@link CalcException}.
 *
 * Angle modes: 0 = degrees, 1 = radians, 2 = grads.
 */
public abstract class BigDecimalMath {
    /**
     * Applied to every value returned through normalize: 15 significant digits, with halves
     * rounded away from zero.
     */
    public static final MathContext shortContext = new MathContext(15, java.math.RoundingMode.HALF_UP);
    /**
     * Working precision for internal arithmetic and series, leaving a wide margin over the 15
     * digits kept for error from series truncation and Newton steps.
     */
    public static final MathContext longContext = new MathContext(60, java.math.RoundingMode.HALF_EVEN);

    /**
     * Used only where angle units are converted (toTurns, convertAngle), while the series code
     * uses the longer pi.
     */
    public static final BigDecimal piShort = new BigDecimal("3.14159265358980");
    public static final BigDecimal eShort  = new BigDecimal("2.71828182845904");

    // High-precision pi for internal computation
    public static final BigDecimal pi   = new BigDecimal("3.14159265358979323846264338327950288419716939937510582097494459230781640628620899863");
    public static final BigDecimal TWO  = BigDecimal.valueOf(2);
    public static final BigDecimal HALF = new BigDecimal("0.5");

    public static final BigDecimal UPPER_BOUND = new BigDecimal("1E100");
    public static final BigDecimal LOWER_BOUND = new BigDecimal("1E-99");
    /**
     * Absolute stopping threshold shared by the series loops: each loop ends once its latest term
     * or contribution falls below 1E-66.
     */
    public static final BigDecimal EPSILON    = new BigDecimal("1E-66");


    public static BigDecimal add(BigDecimal a, BigDecimal b) throws CalcException {
        return normalize(a.add(b));
    }

    public static BigDecimal subtract(BigDecimal a, BigDecimal b) throws CalcException {
        return normalize(a.subtract(b));
    }

    public static BigDecimal multiply(BigDecimal a, BigDecimal b) throws CalcException {
        return normalize(a.multiply(b));
    }

    public static BigDecimal divide(BigDecimal a, BigDecimal b) throws CalcException {
        // A zero divisor throws here before BigDecimal.divide could raise ArithmeticException, and
        // the 60-digit context lets non-terminating quotients such as 1/3 complete.
        if (b.signum() == 0) throw CalcException.mathError();
        return normalize(a.divide(b, longContext));
    }

    public static BigDecimal pow(BigDecimal x, BigDecimal y) throws CalcException {
        // Any nonzero x to the power 0 gives 1, while 0^0 is rejected.
        if (y.signum() == 0) {
            if (x.signum() == 0) throw CalcException.mathError();
            return BigDecimal.ONE;
        }
        // y is nonzero here, so 0 to a negative power, which would divide by zero, throws, and 0
        // to a positive power is 0.
        if (x.signum() == 0) {
            if (y.signum() <= 0) throw CalcException.mathError();
            return BigDecimal.ZERO;
        }

        // Integer exponents up to 100000 in magnitude use an exact power, which also gives
        // negative bases the right sign, and the bound keeps intValueExact within int range.
        if (isInteger(y) && y.abs().compareTo(BigDecimal.valueOf(100_000)) <= 0) {
            int exp = y.intValueExact();

            if (x.abs().compareTo(BigDecimal.ONE) == 0) {
                // With |x| = 1 only the parity of exp matters, so (-1)^7 is computed as (-1)^1 =
                // -1 with no long power.
                return normalize(x.pow(Math.abs(exp) % 2 == 0 ? 0 : 1));
            }
            // Estimate the decimal magnitude before doing the exact power
            double approxLogMagnitude = exp
                * (Math.log10(x.abs().doubleValue() > 0 ? x.abs().doubleValue() : 1e-300));
            // The estimate is exp times log10|x|; a zero double from a very small x is replaced
            // by 1e-300 so the log stays finite. A NaN or an estimate above 102 throws before the
            // power is taken, for example 2^400 gives about 120.4.
            if (Double.isNaN(approxLogMagnitude) || approxLogMagnitude > 102) {
                throw CalcException.mathError();
            }
            // Estimates below -102 return zero directly, for example 0.1^200 estimates -200.
            if (approxLogMagnitude < -102) {
                return BigDecimal.ZERO;
            }

            // The power is taken with the exponent's magnitude, and a negative exponent then takes
            // the reciprocal at 60 digits.
            BigDecimal result = x.pow(Math.abs(exp), longContext);
            if (exp < 0) result = BigDecimal.ONE.divide(result, longContext);
            return normalize(result);
        }

        if (x.signum() < 0) {
            // A negative base is only allowed when 1/y is an odd integer (odd root)
            BigDecimal reciprocal = BigDecimal.ONE.divide(y, shortContext);
            BigDecimal nearly = reciprocal.setScale(0, RoundingMode.HALF_UP);
            boolean integerReciprocal = reciprocal.subtract(nearly).abs().compareTo(new BigDecimal("1E-9")) <= 0
                && nearly.toBigInteger().mod(BigInteger.valueOf(2)).signum() != 0
                && nearly.abs().compareTo(BigDecimal.valueOf(1_000_000)) <= 0;
            // Integers reaching this point exceed 100000 in magnitude; the size comes from exp(y
            // ln|x|) and the sign from the parity of y.
            if (isInteger(y)) {
                BigDecimal magnitude = expRaw(y.multiply(lnRaw(x.abs()), longContext));
                return normalize(y.toBigInteger().mod(BigInteger.valueOf(2)).signum() != 0 ? magnitude.negate() : magnitude);
            }
            if (!integerReciprocal) {
                throw CalcException.mathError();
            }
            // For an odd root the result is |x|^y negated, so (-8)^(1/3) becomes -exp(ln 8 / 3),
            // which rounds to -2.
            return normalize(expRaw(y.multiply(lnRaw(x.abs()), longContext)).negate());
        }

        // A positive base with a non-integer y uses exp(y ln x), so 2^0.5 = exp(0.5 × 0.693147...)
        // = 1.41421356237310.
        return normalize(expRaw(y.multiply(lnRaw(x), longContext)));
    }

    public static BigDecimal sqrt(BigDecimal x) throws CalcException {
        // Negative input must be rejected here because sqrtRaw has no sign check.
        if (x.signum() < 0) throw CalcException.mathError();
        return normalize(sqrtRaw(x));
    }

    public static BigDecimal square(BigDecimal x) throws CalcException {
        return normalize(x.multiply(x));
    }

    public static BigDecimal cbrt(BigDecimal x) throws CalcException {
        if (x.signum() == 0) return BigDecimal.ZERO;
        boolean negative = x.signum() < 0;
        BigDecimal absolute = x.abs();
        // scale is the integer-digit count rounded toward zero to a multiple of 3, so the mantissa
        // fits a double: 27000 gives scale 3, mantissa 27.000, and a guess of 3 moved to 30.
        int scale = (absolute.precision() - absolute.scale()) / 3 * 3;
        BigDecimal mantissa = absolute.movePointLeft(scale);
        BigDecimal guess = new BigDecimal(Math.cbrt(mantissa.doubleValue())).movePointRight(scale / 3);
        BigDecimal three = BigDecimal.valueOf(3);
        // Newton iterations for the cube root
        for (int i = 0; i < 8; i++) {
            // Each Newton step computes g = (2g + a/g²)/3; the correct digits roughly double per
            // step, so eight steps from a double start exceed 60 digits.
            guess = guess.multiply(TWO, longContext)
                .add(absolute.divide(guess.multiply(guess, longContext), longContext), longContext)
                .divide(three, longContext);
        }
        return normalize(negative ? guess.negate() : guess);
    }

    public static BigDecimal root(BigDecimal degree, BigDecimal x) throws CalcException {
        if (degree.signum() == 0) throw CalcException.mathError();
        // With a zero radicand a positive degree gives 0, while a negative degree would divide by
        // zero and throws.
        if (x.signum() == 0) {
            if (degree.signum() <= 0) throw CalcException.mathError();
            return BigDecimal.ZERO;
        }
        // The magnitude |x|^(1/degree) is taken as exp(ln|x| / degree), and the sign is settled
        // after.
        BigDecimal value = expRaw(lnRaw(x.abs()).divide(degree, longContext));
        if (x.signum() < 0) {
            // A negative radicand needs an odd integer degree: degree 3 with x = -27 gives -3,
            // while degree 2 or 2.5 throws.
            if (!isInteger(degree) || degree.toBigInteger().mod(BigInteger.valueOf(2)).signum() == 0) {
                throw CalcException.mathError();
            }
            value = value.negate();
        }
        return normalize(value);
    }

    public static BigDecimal sin(BigDecimal x, int angleUnit) throws CalcException {
        // toTurns returns full turns, the unit sinTurns expects.
        return normalize(sinTurns(toTurns(x, angleUnit)));
    }

    public static BigDecimal cos(BigDecimal x, int angleUnit) throws CalcException {
        BigDecimal turns = toTurns(x, angleUnit);
        // cos θ equals the sine of θ plus a quarter turn, so cosine reuses the sine code,
        // including its exact quarter-turn values.
        return normalize(sinTurns(turns.add(new BigDecimal("0.25"))));
    }

    /**
     * Sine of an angle given in full turns, i.e. sin(2 * pi * turns).
     */
    public static BigDecimal sinTurns(BigDecimal turns) {
        // Subtracting the FLOOR value leaves the fractional part in [0, 1) for negative turns too:
        // -0.25 has floor -1 and gives cycle 0.75.
        BigDecimal cycle = turns.subtract(turns.setScale(0, java.math.RoundingMode.FLOOR));
        if (cycle.signum() < 0) cycle = cycle.add(BigDecimal.ONE);
        BigDecimal quadrant = cycle.multiply(BigDecimal.valueOf(4));
        // Exact quarter turns return exact 0, 1, 0 or -1 rather than a series result with residual
        // error; 0.75 turn gives quadrant 3 and -1.
        if (isInteger(quadrant)) {
            switch (quadrant.intValue()) {
                case 0, 2: return BigDecimal.ZERO;
                case 1: return BigDecimal.ONE;
                case 3: return BigDecimal.ONE.negate();
            }
        }
        BigDecimal doubledPi = pi.multiply(TWO);
        // x is in radians within [0, 2π); the two reductions below use sin(x + π) = -sin x and
        // sin(π - x) = sin x to bring it into [0, π/2].
        BigDecimal x = cycle.multiply(doubledPi, longContext);
        boolean negate = false;
        if (x.compareTo(pi) > 0) {
            x = x.subtract(pi, longContext);
            negate = true;
        }

        BigDecimal halfPi = pi.multiply(HALF, longContext);
        BigDecimal result;
        if (x.compareTo(halfPi) > 0) {
            x = pi.subtract(x, longContext);
        }

        BigDecimal quarterPi = halfPi.multiply(HALF, longContext);
        // Above π/4 the cosine series of π/2 - x is used, so each series gets an argument of at
        // most π/4 and converges quickly.
        if (x.compareTo(quarterPi) > 0) {
            // cos series of the complementary angle
            BigDecimal y = halfPi.subtract(x, longContext);
            BigDecimal y2 = y.multiply(y, longContext);
            result = BigDecimal.ONE;
            BigDecimal term = BigDecimal.ONE;
            for (int i = 1; i < 200; i++) {
                // Each cosine term is the previous one times -y²/((2i-1)·2i), building 1 - y²/2! +
                // y⁴/4! ...; the loop stops below EPSILON or after 199 terms.
                term = term.multiply(y2, longContext)
                    .divide(BigDecimal.valueOf((2L * i - 1) * 2L * i), longContext)
                    .negate();
                result = result.add(term, longContext);
                if (term.abs().compareTo(EPSILON) < 0) break;
            }
        } else {
            BigDecimal x2 = x.multiply(x, longContext);
            result = x;
            BigDecimal term = x;
            for (int i = 1; i < 200; i++) {
                // Sine terms follow term·(-x²)/((2i+1)·2i), building x - x³/3! + x⁵/5! ...; 30
                // degrees arrives as x = π/6 and sums to 0.5.
                term = term.multiply(x2, longContext)
                    .divide(BigDecimal.valueOf((2L * i + 1) * 2L * i), longContext)
                    .negate();
                result = result.add(term, longContext);
                if (term.abs().compareTo(EPSILON) < 0) break;
            }
        }

        return negate ? result.negate() : result;
    }

    public static BigDecimal tan(BigDecimal x, int angleUnit) throws CalcException {
        BigDecimal turns = toTurns(x, angleUnit);
        // Same quarter-turn test as sinTurns: odd quarters such as 90 and 270 degrees have zero
        // cosine and throw, while even quarters return exactly 0.
        BigDecimal cycle = turns.subtract(turns.setScale(0, java.math.RoundingMode.FLOOR));
        if (cycle.signum() < 0) cycle = cycle.add(BigDecimal.ONE);
        BigDecimal quadrant = cycle.multiply(BigDecimal.valueOf(4));
        if (isInteger(quadrant)) {
            if (quadrant.intValue() % 2 == 1) throw CalcException.mathError();
            return BigDecimal.ZERO;
        }
        // Otherwise tan is sin over cos, with the cosine taken as the sine a quarter turn later.
        BigDecimal numerator = sinTurns(turns);
        BigDecimal denominator = sinTurns(turns.add(new BigDecimal("0.25")));
        return normalize(numerator.divide(denominator, longContext));
    }

    public static BigDecimal acos(BigDecimal x, int angleUnit) throws CalcException {
        // Values outside [-1, 1] have no arc cosine; the endpoints are set exactly because 1 - x²
        // would be zero and the division below would fail.
        if (x.abs().compareTo(BigDecimal.ONE) > 0) throw CalcException.mathError();
        BigDecimal result;
        int comparison = x.abs().compareTo(BigDecimal.ONE);
        if (comparison == 0) {
            result = x.signum() > 0 ? BigDecimal.ZERO : pi;
        } else {
            BigDecimal denominator = sqrtRaw(BigDecimal.ONE.subtract(x.multiply(x, longContext), longContext));
            BigDecimal ratio = x.divide(denominator, longContext);
            // Interior values use acos x = π/2 - atan(x / √(1 - x²)); x = 0.5 gives π/2 -
            // atan(0.57735...) = π/3, which is 60 in degree mode.
            result = pi.multiply(HALF, longContext).subtract(atan(ratio), longContext);
        }
        return fromRadians(result, angleUnit);
    }

    public static BigDecimal asin(BigDecimal x, int angleUnit) throws CalcException {
        if (x.abs().compareTo(BigDecimal.ONE) > 0) throw CalcException.mathError();
        BigDecimal result;
        int comparison = x.abs().compareTo(BigDecimal.ONE);
        if (comparison == 0) {
            // The endpoints give π/2 times the sign of x.
            result = pi.multiply(HALF, longContext).multiply(BigDecimal.valueOf(x.signum()));
        } else {
            BigDecimal denominator = sqrtRaw(BigDecimal.ONE.subtract(x.multiply(x, longContext), longContext));
            // asin x = atan(x / √(1 - x²)), in radians until fromRadians converts it.
            result = atan(x.divide(denominator, longContext));
        }
        return fromRadians(result, angleUnit);
    }

    /**
     * Returns radians at 60 digits with no rounding and no exception; callers round the result.
     */
    public static BigDecimal atan(BigDecimal x) {
        if (x.signum() == 0) return BigDecimal.ZERO;
        // Odd symmetry here and atan x = π/2 - atan(1/x) next leave the series an argument in (0,
        // 1].
        if (x.signum() < 0) return atan(x.negate()).negate();
        if (x.compareTo(BigDecimal.ONE) > 0) {
            return pi.multiply(HALF, longContext)
                .subtract(atan(BigDecimal.ONE.divide(x, longContext)), longContext);
        }

        // Two argument halvings, undone by the final factor of 4
        BigDecimal y = x;
        for (int i = 0; i < 2; i++) {
            // Each pass applies atan y = 2·atan(y / (1 + √(1 + y²))); two passes shrink 1 to about
            // 0.199, tan(π/16), so the series needs fewer terms.
            BigDecimal denominator = BigDecimal.ONE.add(
                sqrtRaw(BigDecimal.ONE.add(y.multiply(y, longContext), longContext)), longContext);
            y = y.divide(denominator, longContext);
        }

        BigDecimal y2 = y.multiply(y, longContext);
        BigDecimal result = y;
        BigDecimal term = y;
        for (int i = 3; i < 2000; i += 2) {
            // term holds the signed odd power of y and contribution divides it by the odd index,
            // giving y - y³/3 + y⁵/5 ...; it stops below EPSILON or at index 1999.
            term = term.multiply(y2, longContext).negate();
            BigDecimal contribution = term.divide(BigDecimal.valueOf(i), longContext);
            result = result.add(contribution, longContext);
            if (contribution.abs().compareTo(EPSILON) < 0) break;
        }

        // The factor 4 undoes the two halvings: for x = 1 the series yields π/16 and the result is
        // π/4.
        return result.multiply(BigDecimal.valueOf(4), longContext);
    }

    public static BigDecimal sinh(BigDecimal x) throws CalcException {
        if (x.abs().compareTo(expLimit) > 0) throw CalcException.mathError();
        // Below 0.1 in magnitude the series x + x³/3! + x⁵/5! ... is used, avoiding the
        // cancellation of subtracting two nearly equal exponentials.
        if (x.abs().compareTo(new BigDecimal("0.1")) < 0) {
            BigDecimal x2 = x.multiply(x, longContext);
            BigDecimal term = x;
            BigDecimal result = x;
            for (int i = 1; i < 100; i++) {
                term = term.multiply(x2, longContext).divide(
                    BigDecimal.valueOf((2L * i) * (2L * i + 1)), longContext);
                result = result.add(term, longContext);
                if (term.abs().compareTo(EPSILON) < 0) break;
            }
            return normalize(result);
        }
        BigDecimal exp = expRaw(x);
        // sinh x = (e^x - e^-x)/2, with e^-x taken as the reciprocal of a single expRaw result.
        BigDecimal value = exp.subtract(BigDecimal.ONE.divide(exp, longContext), longContext).multiply(HALF, longContext);
        return normalize(value);
    }

    public static BigDecimal cosh(BigDecimal x) throws CalcException {
        if (x.abs().compareTo(expLimit) > 0) throw CalcException.mathError();
        BigDecimal exp = expRaw(x);
        return normalize(exp.add(BigDecimal.ONE.divide(exp, longContext), longContext).multiply(HALF, longContext));
    }

    public static BigDecimal exp(BigDecimal x) throws CalcException {
        return normalize(expRaw(x));
    }

    public static BigDecimal ln(BigDecimal x) throws CalcException {
        if (x.signum() <= 0) throw CalcException.mathError();
        return normalize(lnRaw(x));
    }

    public static BigDecimal logBase(BigDecimal base, BigDecimal x) throws CalcException {
        // Base 1 is rejected because ln 1 = 0 would be the divisor in the change of base ln x / ln
        // base.
        if (base.signum() <= 0 || x.signum() <= 0 || base.compareTo(BigDecimal.ONE) == 0) {
            throw CalcException.mathError();
        }
        return normalize(lnRaw(x).divide(lnRaw(base), longContext));
    }

    public static BigDecimal pow10(BigDecimal x) throws CalcException {
        // Integer exponents give an exact power of ten: 100 or more throws, -100 or less is zero,
        // and 3 gives 1E+3, which normalize turns into 1000.
        if (isInteger(x)) {
            if (x.compareTo(BigDecimal.valueOf(100)) >= 0) throw CalcException.mathError();
            if (x.compareTo(BigDecimal.valueOf(-100)) <= 0) return BigDecimal.ZERO;
            return normalize(BigDecimal.ONE.scaleByPowerOfTen(x.intValue()));
        }
        // Other exponents use exp(x ln10), so 2.5 gives 316.227766016838.
        return normalize(expRaw(x.multiply(ln10, longContext)));
    }

    public static BigDecimal factorial(BigDecimal x) throws CalcException {
        // Only integers 0 to 69 are accepted; 69! is about 1.71E98, and 70! would reach 1E100.
        if (!isInteger(x) || x.signum() < 0 || x.compareTo(BigDecimal.valueOf(69)) > 0) {
            throw CalcException.mathError();
        }
        BigInteger result = BigInteger.ONE;
        // The loop starts at 2, so 0! and 1! stay 1.
        for (int i = 2; i <= x.intValue(); i++) result = result.multiply(BigInteger.valueOf(i));
        return normalize(new BigDecimal(result));
    }

    public static BigDecimal lcm(BigDecimal a, BigDecimal b) throws CalcException {
        // toBigInteger throws on non-integers, and signs are dropped, so the result is never
        // negative.
        BigInteger ai = toBigInteger(a).abs();
        BigInteger bi = toBigInteger(b).abs();
        if (ai.signum() == 0 || bi.signum() == 0) return BigDecimal.ZERO;
        // Dividing by the gcd before multiplying keeps the intermediate small: lcm(4, 6) = 4 / 2 ×
        // 6 = 12.
        BigInteger result = ai.divide(ai.gcd(bi)).multiply(bi);
        return normalize(new BigDecimal(result));
    }

    public static BigDecimal permutation(BigDecimal n, BigDecimal r) throws CalcException {
        checkArgs(n, r);
        // checkArgs has limited n to below 1E10, so both values fit exactly in a long.
        long ni = n.longValue();
        long ri = r.longValue();
        BigInteger result = BigInteger.ONE;
        // Builds n(n-1)...(n-r+1), so 5P2 = 5 × 4 = 20; the check inside the loop stops at the
        // first product of 10^100 or more.
        for (long i = 0; i < ri; i++) {
            result = result.multiply(BigInteger.valueOf(ni - i));
            if (result.compareTo(BIG_LIMIT) >= 0) throw CalcException.mathError();
        }
        return normalize(new BigDecimal(result));
    }

    public static BigDecimal binomial(BigDecimal n, BigDecimal k) throws CalcException {
        checkArgs(n, k);
        long ni = n.longValue();
        // Uses the smaller of k and n-k, since C(n,k) = C(n,n-k): C(5,3) runs 2 steps.
        long ki = Math.min(k.longValue(), ni - k.longValue());
        BigInteger result = BigInteger.ONE;
        for (long i = 1; i <= ki; i++) {
            // After step i the value equals C(n-ki+i, i), so each division by i is exact: for
            // C(5,3), 1·4/1 = 4, then 4·5/2 = 10.
            result = result.multiply(BigInteger.valueOf(ni - ki + i)).divide(BigInteger.valueOf(i));
            if (result.compareTo(BIG_LIMIT) >= 0) throw CalcException.mathError();
        }
        return normalize(new BigDecimal(result));
    }

    public static void checkArgs(BigDecimal n, BigDecimal r) throws CalcException {
        // Requires integers with 0 ≤ r ≤ n, which also forces n ≥ 0, and n below 1E10.
        if (!isInteger(n) || !isInteger(r) || r.signum() < 0 || r.compareTo(n) > 0
                || n.compareTo(new BigDecimal("1E10")) >= 0) {
            throw CalcException.mathError();
        }
    }

    /**
     * ln 2 = 2·atanh(1/3), because 2·atanh z = ln((1+z)/(1-z)) and (4/3)/(2/3) = 2; static fields
     * initialize in textual order, so this line must precede ln10.
     */
    public static final BigDecimal ln2 = TWO.multiply(atanh(BigDecimal.ONE.divide(BigDecimal.valueOf(3), longContext)), longContext);
    /**
     * ln 10 = 3 ln 2 + 2·atanh(1/9), that is ln 8 + ln(10/8).
     */
    public static final BigDecimal ln10 = ln2.multiply(BigDecimal.valueOf(3), longContext)
        .add(TWO.multiply(atanh(BigDecimal.ONE.divide(BigDecimal.valueOf(9), longContext)), longContext), longContext);
    /**
     * e comes from the exponential series at 1; expRaw raises it to integer powers.
     */
    public static final BigDecimal e = expSeries(BigDecimal.ONE);
    public static final BigDecimal expLimit = new BigDecimal("230.2585092");
    /**
     * Cap on permutation and binomial intermediates, the same size as UPPER_BOUND.
     */
    public static final BigInteger BIG_LIMIT = BigInteger.TEN.pow(100);

    public static BigDecimal expSeries(BigDecimal x) {
        BigDecimal result = BigDecimal.ONE;
        BigDecimal term = BigDecimal.ONE;
        for (int i = 1; i < 400; i++) {
            // Each term is the previous one times x/i, giving 1 + x + x²/2! + ...; it stops below
            // EPSILON or after 399 terms.
            term = term.multiply(x, longContext).divide(BigDecimal.valueOf(i), longContext);
            result = result.add(term, longContext);
            if (term.abs().compareTo(EPSILON) < 0) break;
        }
        return result;
    }

    public static BigDecimal atanh(BigDecimal x) {
        BigDecimal x2 = x.multiply(x, longContext);
        BigDecimal result = x;
        BigDecimal term = x;
        for (int i = 3; i < 2000; i += 2) {
            // Odd-power series x + x³/3 + x⁵/5 ..., which converges only for |x| < 1; the shown
            // callers pass 1/3, 1/9 or lnRaw ratios within [-1/7, 0.2].
            term = term.multiply(x2, longContext);
            BigDecimal contribution = term.divide(BigDecimal.valueOf(i), longContext);
            result = result.add(contribution, longContext);
            if (contribution.abs().compareTo(EPSILON) < 0) break;
        }
        return result;
    }

    public static BigDecimal expRaw(BigDecimal x) throws CalcException {
        // Above 231 throws and below -232 returns zero; e^231 is already above 1E100 and e^-232
        // below 1E-99.
        if (x.compareTo(BigDecimal.valueOf(231)) > 0) throw CalcException.mathError();
        if (x.compareTo(BigDecimal.valueOf(-232)) < 0) return BigDecimal.ZERO;
        // Splits off whole = floor(x), leaving fraction in [0, 1): e^x = e^whole · e^fraction, so
        // -2.5 becomes e^-3 · e^0.5.
        BigDecimal whole = x.setScale(0, java.math.RoundingMode.FLOOR);
        BigDecimal fraction = x.subtract(whole);
        int power = Math.abs(whole.intValue());
        BigDecimal base = e.pow(power, longContext);
        if (whole.signum() < 0) base = BigDecimal.ONE.divide(base, longContext);
        return base.multiply(expSeries(fraction), longContext);
    }

    /**
     * ln(x) = ln(mantissa) + halvings * ln2 + exponent * ln10.
     */
    public static BigDecimal lnRaw(BigDecimal x) {
        // exponent is the decimal exponent of the leading digit, which puts mantissa in [1, 10); x
        // must be positive, which callers check.
        int exponent = x.precision() - x.scale() - 1;
        BigDecimal mantissa = x.movePointLeft(exponent);
        int halvings = 0;
        // Halving until at most 1.5 leaves the mantissa in (0.75, 1.5], so the ratio below stays
        // between -1/7 and 0.2 and atanh converges fast.
        while (mantissa.compareTo(new BigDecimal("1.5")) > 0) {
            mantissa = mantissa.divide(TWO, longContext);
            halvings++;
        }

        BigDecimal ratio = mantissa.subtract(BigDecimal.ONE)
            .divide(mantissa.add(BigDecimal.ONE), longContext);
        // ln m = 2·atanh((m-1)/(m+1)); for 250 the exponent is 2 and 2.50 halves once to 1.25, so
        // ln 250 = ln 1.25 + ln 2 + 2 ln 10 ≈ 5.5215.
        BigDecimal result = TWO.multiply(atanh(ratio), longContext)
            .add(ln2.multiply(BigDecimal.valueOf(halvings), longContext), longContext)
            .add(ln10.multiply(BigDecimal.valueOf(exponent), longContext), longContext);
        return result;
    }

    public static BigDecimal sqrtRaw(BigDecimal x) {
        if (x.signum() == 0) return BigDecimal.ZERO;
        // scale is the integer-digit count rounded toward zero to an even number, so the mantissa
        // fits a double: 12345 gives scale 4, mantissa 1.2345, and a guess near 1.111 moved to
        // 111.1.
        int scale = ((x.precision() - x.scale()) / 2) * 2;
        BigDecimal mantissa = x.movePointLeft(scale);
        BigDecimal guess = new BigDecimal(Math.sqrt(mantissa.doubleValue())).movePointRight(scale / 2);
        // Newton iterations for the square root
        for (int i = 0; i < 8; i++) {
            // g = (g + x/g)/2; eight steps from a double-precision start exceed 60 digits, and
            // zero was returned early so x/g never divides by zero.
            guess = guess.add(x.divide(guess, longContext), longContext).multiply(HALF, longContext);
        }
        return guess;
    }

    /**
     * Converts an angle in the given mode to full turns.
     */
    public static BigDecimal toTurns(BigDecimal x, int angleUnit) throws CalcException {
        // Angles at or beyond a per-mode bound throw; the last branch covers degrees and any mode
        // value other than 1 or 2.
        if (x.abs().compareTo(angleUnit == 1 ? new BigDecimal("157079632.7")
            : angleUnit == 2 ? new BigDecimal("1E10") : new BigDecimal("9E9")) >= 0) {
            throw CalcException.mathError();
        }
        // The divisor is one full turn: 2π in radians mode, 400 in grads, otherwise 360. So 90
        // degrees gives 0.25, in turns as sinTurns and tan expect.
        BigDecimal turns = switch (angleUnit) {
            case 1 -> piShort.multiply(TWO);
            case 2 -> BigDecimal.valueOf(400);
            default -> BigDecimal.valueOf(360);
        };
        return x.divide(turns, longContext);
    }

    /**
     * Converts an angle in radians to the given mode.
     */
    public static BigDecimal fromRadians(BigDecimal x, int angleUnit) throws CalcException {
        // Radians are only normalized; grads use x·200/π, and any mode other than 1 or 2 is
        // treated as degrees, x·180/π.
        return switch (angleUnit) {
            case 1 -> normalize(x);
            case 2 -> normalize(x.multiply(BigDecimal.valueOf(200), longContext).divide(pi, longContext));
            default -> normalize(x.multiply(BigDecimal.valueOf(180), longContext).divide(pi, longContext));
        };
    }

    /**
     * Converts an angle from one angle mode to another.
     */
    public static BigDecimal convertAngle(BigDecimal x, int from, int to) throws CalcException {
        // Equal modes return x unchanged, without normalize.
        if (from == to) return x;
        BigDecimal target = piShort;
        // source and target are the size of a half turn in each unit, so x·target/source converts:
        // 90 degrees to grads is 90·200/180 = 100. Modes other than 0 and 1 count as grads.
        BigDecimal source = from == 0 ? BigDecimal.valueOf(180) : from == 1 ? piShort : BigDecimal.valueOf(200);
        if (to == 0) {
            target = BigDecimal.valueOf(180);
        } else if (to != 1) {
            target = BigDecimal.valueOf(200);
        }
        return normalize(x.multiply(target, longContext).divide(source, longContext));
    }

    public static boolean isInteger(BigDecimal value) {
        // stripZeros never leaves a negative scale, so a scale of 0 or less means no fractional
        // digits: 2.000 is an integer, 2.5 is not.
        return value.signum() == 0 || stripZeros(value).scale() <= 0;
    }

    public static BigInteger toBigInteger(BigDecimal value) throws CalcException {
        if (!isInteger(value)) throw CalcException.mathError();
        return value.toBigIntegerExact();
    }

    public static BigDecimal stripZeros(BigDecimal value) {
        if (value.signum() == 0) return BigDecimal.ZERO;
        BigDecimal rounded = value.signum() == 0 ? new BigDecimal(BigInteger.ZERO, 0) : value.stripTrailingZeros();
        // A negative scale from stripTrailingZeros is reset to 0 so the value stays in plain
        // integer form: 1.2E+3 becomes 1200.
        return rounded.scale() < 0 ? rounded.setScale(0) : rounded;
    }

    public static BigDecimal normalize(BigDecimal value) throws CalcException {
        if (value.signum() == 0) return BigDecimal.ZERO;
        // Rounding happens before the range test, so a value that rounds up to 1E100 also throws;
        // 123.4500000 comes back as 123.45.
        BigDecimal rounded = value.round(shortContext);
        BigDecimal magnitude = rounded.abs();
        if (magnitude.compareTo(UPPER_BOUND) >= 0) throw CalcException.mathError();
        // Nonzero results below 1E-99 in magnitude become zero rather than throwing.
        if (magnitude.compareTo(LOWER_BOUND) < 0) return BigDecimal.ZERO;
        return stripZeros(rounded);
    }
}
