/*
 * Calculator functions selected by the integer kind, each interface method with its own switch.
 * combine divides for kind 0, multiplies for 11 and adds otherwise. The one-argument apply maps
 * kinds onto BigDecimal functions, with any unlisted kind falling to arsinh and angle-based kinds
 * reading engine.settings.angleMode. The two-argument apply adds for kind 27 and subtracts for
 * every other kind.
 */
package app.calc.ops;

import algebra.SurdSum;
import app.calc.CalcEngine;
import app.calc.CalcSettings;
import app.calc.TokenCodes;
import app.calc.math.BigDecimalMath;
import app.calc.math.CalcException;
import calc.format.RealFormat;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;

/** Funciones de un argumento y algunas operaciones binarias, elegidas por código. */
public final class UnaryOp implements BinaryOp, Operation, BinaryFn {
    /**
     * Fixed at construction; the same value means a different operation in each method, e.g. 0
     * divides in combine but falls to arsinh in apply.
     */
    public final int kind;
    public UnaryOp(int kind) { this.kind = kind; }
    
    @Override
    public SurdSum combine(SurdSum a, SurdSum b) {
        switch (kind) {
            case 0:  return SurdSum.divide2(a, b);
            case 11: return SurdSum.multiply4(a, b);
            default: return SurdSum.add(a, b);
        }
    }
    
    @Override
    public BigDecimal apply(BigDecimal x, CalcEngine engine)
            throws CalcException {
        switch (kind) {
            case 1:  return BigDecimalMath.normalize(BigDecimalMath.sinTurns(BigDecimalMath.toRadians(x, engine.settings.angleMode)));
            case 2: { // arcosh
                BigDecimal one = BigDecimal.ONE;
                // Domain is x ≥ 1 and below 5E99; arcosh x = ln(x + √(x² − 1)), so x = 1 gives ln
                // 1 = 0.
                if (x.compareTo(one) < 0 || x.compareTo(new BigDecimal("5E99")) >= 0) {
                    throw CalcException.mathError();
                }
                MathContext mc = BigDecimalMath.longContext;
                return BigDecimalMath.normalize(BigDecimalMath.naturalLog(x.add(
                    BigDecimalMath.squareRoot(x.multiply(x, mc).subtract(one, mc)), mc)));
            }
            case 3: { // artanh
                // artanh x = ½·ln((1 + x)/(1 − x)); the bound keeps the denominator away from
                // zero.
                if (x.abs().compareTo(new BigDecimal("0.9999999999")) > 0) {
                    throw CalcException.mathError();
                }
                BigDecimal one = BigDecimal.ONE;
                MathContext mc = BigDecimalMath.longContext;
                return BigDecimalMath.normalize(BigDecimalMath.naturalLog(one.add(x, mc)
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
                    : BigDecimalMath.normalize(BigDecimalMath.naturalLog(x)
                        .divide(BigDecimalMath.LN10, BigDecimalMath.longContext));
            }
            case 5:  return BigDecimalMath.ln(x);
            case 6:  return BigDecimalMath.pow10(x);
            case 7:  return BigDecimalMath.exp(x);
            case 8:  return BigDecimalMath.sqrt(x);
            case 9:  return BigDecimalMath.cbrt(x);
            case 10: return x.abs();
            case 12: { // redondeo según el formato de pantalla
                CalcSettings settings = engine.settings;
                int format = TokenCodes.formatIndex(settings.displayMode);
                // Format index 1 fixes the digits after the point, 2 fixes significant digits with
                // 0 meaning 10, and anything else uses displayContext; with digits = 3, index 1
                // rounds 2.71828 to 2.718 and index 2 to 2.72.
                if (format == 1) {
                    return RealFormat.toDisplayValue(x.setScale(settings.digits, RoundingMode.HALF_UP));
                }
                if (format == 2) {
                    int digits = settings.digits;
                    return RealFormat.toDisplayValue(x.round(
                        new MathContext(digits == 0 ? 10 : digits, RoundingMode.HALF_UP)));
                }
                return RealFormat.toDisplayValue(x.round(RealFormat.displayContext));
            }
            case 13: return BigDecimalMath.cos(x, engine.settings.angleMode);
            // Ceiling and floor to an integer: −2.5 gives −2 here and −3 below.
            case 14: return BigDecimalMath.normalizeInteger(x.setScale(0, RoundingMode.CEILING));
            case 15: return BigDecimalMath.normalizeInteger(x.setScale(0, RoundingMode.FLOOR));
            // Cotangent as 1/tan.
            case 16: return BigDecimalMath.divide4(BigDecimal.ONE, BigDecimalMath.tan(x, engine.settings.angleMode));
            case 17: return Parser.applySpecial(x, engine);
            case 18: return BigDecimalMath.tan(x, engine.settings.angleMode);
            case 19: return BigDecimalMath.asin(x, engine.settings.angleMode);
            case 20: return BigDecimalMath.acos(x, engine.settings.angleMode);
            // atan is in radians, then converted to the angle unit.
            case 21: return BigDecimalMath.fromRadians(BigDecimalMath.atan(x), engine.settings.angleMode);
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
                    BigDecimal e = BigDecimalMath.exponential(x.abs().multiply(BigDecimalMath.TWO).negate());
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
                BigDecimal r = BigDecimalMath.naturalLog(a.add(BigDecimalMath.squareRoot(
                    a.multiply(a, mc).add(BigDecimal.ONE, mc)), mc));
                return BigDecimalMath.normalize(x.signum() < 0 ? r.negate() : r);
            }
        }
    }

    @Override
    public BigDecimal apply(BigDecimal x, BigDecimal y, CalcEngine engine)
            throws CalcException {
        switch (kind) {
            case 27: return BigDecimalMath.add4(x, y);
            default: return BigDecimalMath.subtract3(x, y);
        }
    }
}
