/*
 * Calculator functions selected by the integer kind, each interface method with its own switch.
 * combine divides for kind 0, multiplies for 11 and adds otherwise. The one-argument apply maps
 * kinds onto BigDecimal functions, with any unlisted kind falling to arsinh and angle-based kinds
 * reading engine.settings.angleUnit. The two-argument apply adds for kind 27 and subtracts for
 * every other kind.
 *
 * Evaluates one-operand calculator functions in two forms, with the same kind and op pair choosing
 * a branch in each. apply(SurdSum) tries to keep an exact result for trigonometric and inverse
 * trigonometric values, and returns null when no exact value is recognised. apply(BigDecimal)
 * computes regression estimates from the engine's current curve fit, or a linear conversion whose
 * constants come from the token. Both methods read the angle unit, mode or statistics data from
 * the CalcEngine passed in.
 */
package app.calc.ops;

import algebra.Rational;
import algebra.SurdSum;
import app.calc.CalcEngine;
import app.calc.CalcSettings;
import app.calc.CurveFitter;
import app.calc.TokenCodes;
import app.calc.math.BigDecimalMath;
import app.calc.math.CalcException;
import calc.format.RealFormat;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;

/** Funciones de un argumento y algunas operaciones binarias, elegidas por código. */
/**
 * A one-operand operation selected by {@link #kind} and {@link #op}.
 *
 * <p>Exact form: kind 2 — sin/cos/tan/cot of an exact argument, returned as a rational or as a signed
 * square root of one when the value can be recognised; any other kind — the inverse trigonometric
 * functions and angle conversion.</p>
 *
 * <p>Decimal form: kind 0 — statistical estimates ({@code y^} forward prediction, {@code x^} inverse)
 * from the regression coefficients of the current curve; any other kind — the linear conversion
 * {@code (x * factor + offset) / divisor} of the token.</p>
 */
public final class UnaryOp implements IntervalBinaryOp, DecimalUnaryOp, DecimalBinaryOp, IntervalUnaryOp {
    /**
     * Fixed at construction; the same value means a different operation in each method, e.g. 0
     * divides in combine but falls to arsinh in apply.
     */
    public final int kind;
    /**
     * Names the function; the linear-conversion branch also reads this token's factor, offset and
     * divisor. Null for the operations built with the kind alone.
     */
    public final Token op;
    public UnaryOp(int kind) { this(kind, null); }

    public UnaryOp(int kind, Token op) {
        this.kind = kind;
        this.op = op;
    }
    
    @Override
    public SurdSum combine(SurdSum a, SurdSum b) {
        switch (kind) {
            case 0:  return SurdSum.divide(a, b);
            case 11: return SurdSum.multiply(a, b);
            default: return SurdSum.add(a, b);
        }
    }
    
    @Override
    public BigDecimal apply(BigDecimal x, CalcEngine engine)
            throws CalcException {
        if (op != null) return applyToken(x, engine);
        switch (kind) {
            case 1:  return BigDecimalMath.normalize(BigDecimalMath.sinTurns(BigDecimalMath.toTurns(x, engine.settings.angleUnit)));
            case 2: { // arcosh
                BigDecimal one = BigDecimal.ONE;
                // Domain is x ≥ 1 and below 5E99; arcosh x = ln(x + √(x² − 1)), so x = 1 gives ln
                // 1 = 0.
                if (x.compareTo(one) < 0 || x.compareTo(new BigDecimal("5E99")) >= 0) {
                    throw CalcException.mathError();
                }
                MathContext mc = BigDecimalMath.longContext;
                return BigDecimalMath.normalize(BigDecimalMath.lnRaw(x.add(
                    BigDecimalMath.sqrtRaw(x.multiply(x, mc).subtract(one, mc)), mc)));
            }
            case 3: { // artanh
                // artanh x = ½·ln((1 + x)/(1 − x)); the bound keeps the denominator away from
                // zero.
                if (x.abs().compareTo(new BigDecimal("0.9999999999")) > 0) {
                    throw CalcException.mathError();
                }
                BigDecimal one = BigDecimal.ONE;
                MathContext mc = BigDecimalMath.longContext;
                return BigDecimalMath.normalize(BigDecimalMath.lnRaw(one.add(x, mc)
                    .divide(one.subtract(x, mc), mc)).multiply(BigDecimalMath.HALF, mc));
            }
            case 4: { // log10, exacto para potencias de 10
                if (x.signum() <= 0) throw CalcException.mathError();
                BigDecimal stripped;
                if (x.signum() == 0) {
                    stripped = new BigDecimal(BigInteger.ZERO, 0);
                } else {
                    stripped = x.stripTrailingZeros();
                }
                // After trailing zeros are stripped, an unscaled value of 1 marks a power of ten,
                // answered exactly as −scale: 1000 is 1E+3 with scale −3, giving 3; 0.01 has scale
                // 2, giving −2. Anything else divides ln x by ln 10.
                return stripped.unscaledValue().equals(BigInteger.ONE)
                    ? BigDecimal.valueOf(-stripped.scale())
                    : BigDecimalMath.normalize(BigDecimalMath.lnRaw(x)
                        .divide(BigDecimalMath.ln10, BigDecimalMath.longContext));
            }
            case 5:  return BigDecimalMath.ln(x);
            case 6:  return BigDecimalMath.pow10(x);
            case 7:  return BigDecimalMath.exp(x);
            case 8:  return BigDecimalMath.sqrt(x);
            case 9:  return BigDecimalMath.cbrt(x);
            case 10: return x.abs();
            case 12: { // redondeo según el formato de pantalla
                CalcSettings settings = engine.settings;
                int format = TokenCodes.codeIndex(settings.displayFormat);
                // Format index 1 fixes the digits after the point, 2 fixes significant digits with
                // 0 meaning 10, and anything else uses displayContext; with digits = 3, index 1
                // rounds 2.71828 to 2.718 and index 2 to 2.72.
                if (format == 1) {
                    return RealFormat.stripZeros(x.setScale(settings.displayDigits, RoundingMode.HALF_UP));
                }
                if (format == 2) {
                    int digits = settings.displayDigits;
                    return RealFormat.stripZeros(x.round(
                        new MathContext(digits == 0 ? 10 : digits, RoundingMode.HALF_UP)));
                }
                return RealFormat.stripZeros(x.round(RealFormat.MATH_CONTEXT));
            }
            case 13: return BigDecimalMath.cos(x, engine.settings.angleUnit);
            // Ceiling and floor to an integer: −2.5 gives −2 here and −3 below.
            case 14: return BigDecimalMath.normalize(x.setScale(0, RoundingMode.CEILING));
            case 15: return BigDecimalMath.normalize(x.setScale(0, RoundingMode.FLOOR));
            // Cotangent as 1/tan.
            case 16: return BigDecimalMath.divide(BigDecimal.ONE, BigDecimalMath.tan(x, engine.settings.angleUnit));
            case 17: return Parser.acot(x, engine);
            case 18: return BigDecimalMath.tan(x, engine.settings.angleUnit);
            case 19: return BigDecimalMath.asin(x, engine.settings.angleUnit);
            case 20: return BigDecimalMath.acos(x, engine.settings.angleUnit);
            // atan is in radians, then converted to the angle unit.
            case 21: return BigDecimalMath.fromRadians(BigDecimalMath.atan(x), engine.settings.angleUnit);
            case 22: return BigDecimalMath.square(x);
            case 23: return BigDecimalMath.sinh(x);
            case 24: return BigDecimalMath.cosh(x);
            case 25: { // tanh
                MathContext mc = BigDecimalMath.longContext;
                BigDecimal result;
                // Beyond |x| = 100 the result is ±1.
                if (x.abs().compareTo(BigDecimal.valueOf(100L)) > 0) {
                    result = BigDecimal.valueOf(x.signum());
                } else if (x.abs().compareTo(new BigDecimal("0.1")) < 0) {
                    result = BigDecimalMath.normalize(BigDecimalMath.sinh(x).divide(BigDecimalMath.cosh(x), mc));
                } else {
                    // tanh|x| = (1 − e^(−2|x|))/(1 + e^(−2|x|)), with the sign restored; x = 1
                    // gives (1 − 0.1353)/(1 + 0.1353) ≈ 0.7616.
                    BigDecimal e = BigDecimalMath.expRaw(x.abs().multiply(BigDecimalMath.TWO).negate());
                    BigDecimal one = BigDecimal.ONE;
                    BigDecimal t = one.subtract(e, mc).divide(one.add(e, mc), mc);
                    result = BigDecimalMath.normalize(x.signum() < 0 ? t.negate() : t);
                }
                return result;
            }
            default: { // arsinh
                if (x.abs().compareTo(new BigDecimal("5E99")) >= 0) {
                    throw CalcException.mathError();
                }
                // Computed on |x| and negated back, since for negative x the sum x + √(x² + 1)
                // would cancel.
                BigDecimal a = x.abs();
                MathContext mc = BigDecimalMath.longContext;
                BigDecimal r = BigDecimalMath.lnRaw(a.add(BigDecimalMath.sqrtRaw(
                    a.multiply(a, mc).add(BigDecimal.ONE, mc)), mc));
                return BigDecimalMath.normalize(x.signum() < 0 ? r.negate() : r);
            }
        }
    }

    @Override
    public BigDecimal apply(BigDecimal x, BigDecimal y, CalcEngine engine)
            throws CalcException {
        switch (kind) {
            case 27: return BigDecimalMath.add(x, y);
            default: return BigDecimalMath.subtract(x, y);
        }
    }

    @Override
    public SurdSum apply(SurdSum r, CalcEngine e) throws CalcException {
        switch (kind) {
            case 2: // the trigonometric ones
                // Only a rational argument or one carrying pi is handled here; null means the
                // operation has no exact form.
                if (!r.isRational() && !r.hasPi)
                    return null;
                // ang will hold the decimal function value, which is then matched first against
                // rationals and then against signed square roots.
                BigDecimal arg = r.toDecimal(), ang;
                if (op == Token.sin)
                    ang = BigDecimalMath.normalize(
                            BigDecimalMath.sinTurns(BigDecimalMath.toTurns(arg, e.settings.angleUnit)));
                else if (op == Token.cos)
                    ang = BigDecimalMath.cos(arg, e.settings.angleUnit);
                else
                    ang = BigDecimalMath.tan(arg, e.settings.angleUnit);
                // cot reaches this point through the tan branch above, so its value is the
                // reciprocal of that tangent.
                if (op == Token.cot)
                    ang = BigDecimalMath.divide(BigDecimal.ONE, ang);
                BigDecimal eps = SurdSum.epsilon;
                // The first attempt looks for a rational within epsilon, using parameter 100; for
                // example a value of 0.5 would be matched as 1/2.
                Rational nr = Rational.approximate(ang, 100, eps);
                if (nr != null)
                    return SurdSum.ofRational(nr);
                // Otherwise the value is squared and matched to a rational q, so that ang = ±√q;
                // for example 0.7071… squares to 0.5, giving q = 1/2.
                Rational q = Rational.approximate(ang.multiply(ang), 100, eps); // value = ±√q
                // A missing or non-positive q cannot be the square of a real value, so there is no
                // exact form.
                if (q == null || q.numerator.signum() <= 0)
                    return null;
                SurdSum res = SurdSum.sqrt(SurdSum.ofRational(q));
                // Squaring lost the sign, so it is restored from the decimal value; for example
                // −1.732… gives q = 3 and the result −√3.
                return ang.signum() < 0 ? SurdSum.negate(res) : res;
            default: // the inverse trigonometric ones and angle conversion
                // Unlike the trigonometric branch, this one accepts any exact input, irrational
                // ones included, by working on its decimal value.
                BigDecimal value = r.toDecimal(), angle;
                if (op == Token.asin)
                    angle = BigDecimalMath.asin(value, e.settings.angleUnit);
                else if (op == Token.acos)
                    angle = BigDecimalMath.acos(value, e.settings.angleUnit);
                else if (op == Token.atan)
                    angle = BigDecimalMath.fromRadians(BigDecimalMath.atan(value), e.settings.angleUnit);
                else
                    angle = Parser.acot(value, e);
                // With angleUnit 1 the decimal angle is wrapped as it is; with any other unit it
                // is matched to a rational using the same parameter and epsilon as above.
                return e.settings.angleUnit == 1 ? SurdSum.fromDecimal(angle)
                        : SurdSum.ofRational(Rational.approximate(angle, 100, SurdSum.epsilon));
        }
    }

    /** The decimal form of the token operations (the {@link #op} constructor). */
    public BigDecimal applyToken(BigDecimal r, CalcEngine e) throws CalcException {
        switch (kind) {
            case 0:
                // statistical estimates from the regression coefficients of the current curve
                if (e.mode != 3)
                    throw CalcException.syntaxError(-1);
                CurveFitter cf = e.statData;
                // solve supplies the fitted coefficients: a and b, plus c[2] for the quadratic
                // model.
                BigDecimal[] c = cf.solve();
                BigDecimal a = c[0], b = c[1];
                // Forward prediction evaluates the model at x = r, with the model picked by the
                // fitter's mode; any mode not listed is treated as the straight line a+bx.
                if (op == Token.yHat)
                    switch (cf.mode) {
                        case 3: // a+bx+cx²
                            return BigDecimalMath.add(BigDecimalMath.add(a, BigDecimalMath.multiply(b, r)),
                                    BigDecimalMath.multiply(c[2], BigDecimalMath.square(r)));
                        case 4: // a+b·ln x
                            return BigDecimalMath.add(a, BigDecimalMath.multiply(b, BigDecimalMath.ln(r)));
                        case 5: // a·e^(bx)
                            return BigDecimalMath.multiply(a, BigDecimalMath.exp(BigDecimalMath.multiply(b, r)));
                        case 6: // a·b^x
                            return BigDecimalMath.multiply(a, BigDecimalMath.pow(b, r));
                        case 7: // a·x^b
                            return BigDecimalMath.multiply(a, BigDecimalMath.pow(r, b));
                        case 8: // a+b/x
                            return BigDecimalMath.add(a, BigDecimalMath.divide(b, r));
                        default: // a+bx
                            return BigDecimalMath.add(a, BigDecimalMath.multiply(b, r));
                    }
                int mode = cf.mode;
                // The quadratic model has two inverse branches, so plain xHat is rejected. xHat1
                // takes the + root, and any other token reaching this point takes the − root.
                if (mode == 3) {
                    // quadratic: the two roots of c·x²+b·x+(a−y)=0
                    if (op == Token.xHat)
                        throw CalcException.syntaxError(-1);
                    BigDecimal cq = c[2];
                    // A zero leading coefficient would put zero in the denominator 2·c, so it is
                    // reported as a math error.
                    if (cq.signum() == 0)
                        throw CalcException.mathError();
                    // disc = √(b² − 4·c·(a − y)). For example, a=0, b=0, c=1 and y=4 give √16 = 4,
                    // so the roots are 4/2 = 2 and −4/2 = −2.
                    BigDecimal disc = BigDecimalMath
                            .sqrt(BigDecimalMath.subtract(BigDecimalMath.square(b), BigDecimalMath.multiply(
                                    BigDecimalMath.multiply(BigDecimal.valueOf(4L), cq), BigDecimalMath.subtract(a, r))));
                    BigDecimal num = op == Token.xHat1 ? BigDecimalMath.add(b.negate(), disc)
                            : BigDecimalMath.subtract(b.negate(), disc);
                    return BigDecimalMath.divide(num, BigDecimalMath.multiply(BigDecimal.valueOf(2L), cq));
                }
                // The other models have a single inverse, so only xHat is accepted here.
                if (op != Token.xHat)
                    throw CalcException.syntaxError(-1);
                switch (mode) {
                    case 4: // x̂=e^((y−a)/b)
                        return BigDecimalMath.exp(BigDecimalMath.divide(BigDecimalMath.subtract(r, a), b));
                    // Inverse of a·e^(bx): x = ln(y/a)/b.
                    case 5:
                        return BigDecimalMath.divide(BigDecimalMath.ln(BigDecimalMath.divide(r, a)), b);
                    // Inverse of a·b^x: x = ln(y/a)/ln b.
                    case 6:
                        return BigDecimalMath.divide(BigDecimalMath.ln(BigDecimalMath.divide(r, a)), BigDecimalMath.ln(b));
                    // Inverse of a·x^b: x = e^(ln(y/a)/b).
                    case 7:
                        return BigDecimalMath.exp(
                                BigDecimalMath.divide(BigDecimalMath.ln(BigDecimalMath.divide(r, a)), b));
                    case 8: // x̂=b/(y−a)
                        return BigDecimalMath.divide(b, BigDecimalMath.subtract(r, a));
                    // The linear model and any other mode use x = (y − a)/b; for example a=1, b=2
                    // and y=7 give 3.
                    default:
                        return BigDecimalMath.divide(BigDecimalMath.subtract(r, a), b);
                }
            default: // linear conversion defined by the token
                // With factor 2, offset 1 and divisor 4, for example, x = 3 gives (6 + 1)/4 =
                // 1.75.
                return BigDecimalMath.divide(BigDecimalMath.add(BigDecimalMath.multiply(r, op.scale), op.offset),
                        op.divisor);
        }
    }
}
