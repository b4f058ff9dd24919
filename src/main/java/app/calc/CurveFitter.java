/*
 * Keeps a list of weighted points {x, y, w} and, depending on `mode`, either summarises them or
 * fits one of several two-parameter curves or a parabola. The summary methods (`extremum`,
 * `totalWeight`, `mean`, `standardDeviation`, `moment`) read `points` directly. `solve` builds on
 * `totalWeight` and `moment` for the quadratic case. For the other models it linearises the data
 * with ln or a reciprocal, runs weighted least squares on the transformed pairs, then maps the
 * coefficients back. `mode` and `points` are public and mutable, so callers must fill `points` and
 * set `mode` before calling `solve`.
 */
package app.calc;

import app.calc.math.BigDecimalMath;
import app.calc.math.CalcException;
import app.calc.ops.Token;

import java.math.BigDecimal;

/** Статистика и регрессия по таблице точек {x, y, w}. */
public final class CurveFitter {

    /** Вычитается из суммы весов при выборочном отклонении. */
    public static final BigDecimal SAMPLE_OFFSET = BigDecimal.ONE;

    /** 1 = одномерная статистика (без регрессии), 2 = линейная y=a+b*x,
     *  3 = квадратичная y=a+b*x+c*x^2, 4 = логарифмическая y=a+b*ln(x),
     *  5 = экспоненциальная y=a*e^(b*x), 6 = y=a*b^x, 7 = степенная y=a*x^b,
     *  8 = обратная y=a+b/x. */
    public int mode = 1;
    /**
     * Each entry must have exactly three elements: x at index 0, y at 1 and weight at 2. The
     * `index` arguments elsewhere select 0 or 1 from this array.
     */
    public final java.util.ArrayList<BigDecimal[]> points = new java.util.ArrayList<>(); // {x, y, w}

    public final boolean isExtended() {
        // Any value other than 1 counts as extended, including numbers outside 1..8.
        return mode != 1;
    }

    public final Token[] getVariants() {
        // Only regression modes expose the y extremes as well as the x extremes.
        if (isExtended()) {
            return new Token[]{Token.minX, Token.maxX, Token.minY, Token.maxY};
        }
        return new Token[]{Token.minX, Token.maxX};
    }

    // ---------------- Сводные вычисления ----------------

    public final BigDecimal extremum(int index, boolean isMax) throws CalcException {
        // An empty list has no extreme, so it fails. Otherwise the scan keeps the first element on
        // ties, because the comparison is strict and compareTo ignores scale (2.0 and 2.00 count
        // as equal).
        if (points.isEmpty()) {
            throw CalcException.mathError();
        }
        BigDecimal best = points.get(0)[index];
        for (BigDecimal[] p : points) {
            BigDecimal other = p[index];
            if (isMax ? other.compareTo(best) > 0 : other.compareTo(best) < 0) {
                best = other;
            }
        }
        return best;
    }

    public final BigDecimal totalWeight() throws CalcException {
        // An empty list yields zero, which callers treat as invalid.
        BigDecimal sum = BigDecimal.ZERO;
        for (BigDecimal[] p : points) {
            sum = BigDecimalMath.add(sum, p[2]);
        }
        return sum;
    }

    /** Взвешенное среднее x (index 0) или y (иначе). */
    public final BigDecimal mean(int index) throws CalcException {
        // The weighted mean is Σw·v / Σw. For example, x values 1 and 3 with weights 1 and 3 give
        // moment 1+9=10, total weight 4 and mean 2.5. A total weight of zero or less, including an
        // empty list, throws before any division.
        BigDecimal sum = totalWeight();
        if (sum.signum() <= 0) {
            throw CalcException.mathError();
        }
        // Any index other than 0 selects y.
        BigDecimal moment = index == 0 ? moment(1, 0) : moment(0, 1);
        return BigDecimalMath.divide(moment, sum);
    }

    /** Взвешенное стандартное отклонение; при sample сумма весов уменьшается на единицу. */
    public final BigDecimal standardDeviation(int index, boolean sample) throws CalcException {
        BigDecimal sum = totalWeight();
        // This throws first if the total weight is zero or less, so `sum` is known to be positive
        // below.
        BigDecimal mean = mean(index);
        BigDecimal acc = BigDecimal.ZERO;
        for (BigDecimal[] p : points) {
            BigDecimal diff = BigDecimalMath.subtract(p[index], mean);
            acc = BigDecimalMath.add(acc, BigDecimalMath.multiply(p[2], BigDecimalMath.square(diff)));
        }
        // With `sample`, two unit-weight points give a denominator of 2−1=1. A total weight of
        // exactly 1 makes it zero and throws.
        BigDecimal denom = sample ? BigDecimalMath.subtract(sum, SAMPLE_OFFSET) : sum;
        if (denom.signum() <= 0) {
            throw CalcException.mathError();
        }
        return BigDecimalMath.sqrt(BigDecimalMath.divide(acc, denom));
    }

    /**
     * Returns Σ w·x^px·y^py using repeated multiplication, so the powers must be non-negative.
     * moment(0,0) equals the total weight and moment(2,1) is Σ w·x²·y.
     */
    public final BigDecimal moment(int px, int py) throws CalcException {
        BigDecimal acc = BigDecimal.ZERO;
        for (BigDecimal[] p : points) {
            BigDecimal term = p[2];
            for (int i = 0; i < px; i++) {
                term = BigDecimalMath.multiply(term, p[0]);
            }
            for (int i = 0; i < py; i++) {
                term = BigDecimalMath.multiply(term, p[1]);
            }
            acc = BigDecimalMath.add(acc, term);
        }
        return acc;
    }

    // ---------------- Регрессия ----------------

    /** @return {a, b, r} (r — коэффициент корреляции); {a, b, c} для режима 3. */
    public final BigDecimal[] solve() throws CalcException {
        // Mode 1 is plain one-variable statistics and has no curve to fit.
        if (!isExtended()) {
            throw CalcException.mathError(); // одномерная статистика не поддерживает регрессию
        }
        if (mode == 3) {
            // These sums form the weighted normal equations for y=a+b·x+c·x² as a 3×4 augmented
            // matrix. Row k holds Σw·x^(k+j) for j=0..2, followed by Σw·x^k·y.
            BigDecimal s0 = totalWeight();
            BigDecimal sx1 = moment(1, 0);
            BigDecimal sx2 = moment(2, 0);
            BigDecimal sx3 = moment(3, 0);
            BigDecimal sx4 = moment(4, 0);
            BigDecimal sy = moment(0, 1);
            BigDecimal sxy = moment(1, 1);
            BigDecimal sx2y = moment(2, 1);
            BigDecimal[][] system = {
                    {s0, sx1, sx2, sy},
                    {sx1, sx2, sx3, sxy},
                    {sx2, sx3, sx4, sx2y},
            };
            LicenseStorage solution = EquationSolver.solveLinearSystem(system, null);
            java.util.ArrayList<ValuePair> list = (java.util.ArrayList<ValuePair>) solution.holder;
            // A non-null `store` in the result is treated as "no solution".
            if (solution.store != null) {
                throw CalcException.mathError();
            }
            // The first component of the first three solution entries gives a, b and c. No
            // correlation value is returned in this mode.
            return new BigDecimal[]{list.get(0).value1, list.get(1).value1, list.get(2).value1};
        }
        // соберём преобразованные пары и веса
        java.util.ArrayList<BigDecimal[]> data = new java.util.ArrayList<>();
        for (BigDecimal[] p : points) {
            BigDecimal x = p[0];
            BigDecimal y = p[1];
            // Mode 2 falls through to default and fits x and y unchanged.
            switch (mode) {
                case 4: x = BigDecimalMath.ln(x); break;                           // y = a + b*ln(x)
                case 5: y = BigDecimalMath.ln(y); break;                           // ln(y) = ln(a) + b*x
                // The slope fitted here is ln(b), which is undone after fitting.
                case 6: y = BigDecimalMath.ln(y); break;                           // ln(y) = ln(a) + x*ln(b)
                case 7: x = BigDecimalMath.ln(x); y = BigDecimalMath.ln(y); break; // ln(y) = ln(a) + b*ln(x)
                case 8: { // y = a + b/x
                    // For example, x = 4 becomes 0.25, so y=a+b/x becomes a straight line in the
                    // new x.
                    x = BigDecimalMath.divide(BigDecimal.ONE, x);
                    break;
                }
                default: break;
            }
            data.add(new BigDecimal[]{x, y, p[2]});
        }
        // взвешенные суммы
        BigDecimal sumW = BigDecimal.ZERO, sumX = BigDecimal.ZERO, sumY = BigDecimal.ZERO;
        for (BigDecimal[] d : data) {
            sumW = BigDecimalMath.add(sumW, d[2]);
            sumX = BigDecimalMath.add(sumX, BigDecimalMath.multiply(d[2], d[0]));
            sumY = BigDecimalMath.add(sumY, BigDecimalMath.multiply(d[2], d[1]));
        }
        if (sumW.signum() <= 0) {
            throw CalcException.mathError();
        }
        BigDecimal meanX = BigDecimalMath.divide(sumX, sumW);
        BigDecimal meanY = BigDecimalMath.divide(sumY, sumW);
        BigDecimal sxx = BigDecimal.ZERO, syy = BigDecimal.ZERO, sxy = BigDecimal.ZERO;
        // Centred sums of squares and cross-products are taken about the weighted means.
        for (BigDecimal[] d : data) {
            BigDecimal dx = BigDecimalMath.subtract(d[0], meanX);
            BigDecimal dy = BigDecimalMath.subtract(d[1], meanY);
            sxx = BigDecimalMath.add(sxx, BigDecimalMath.multiply(d[2], BigDecimalMath.square(dx)));
            syy = BigDecimalMath.add(syy, BigDecimalMath.multiply(d[2], BigDecimalMath.square(dy)));
            sxy = BigDecimalMath.add(sxy, BigDecimalMath.multiply(d[2], BigDecimalMath.normalize(dx.multiply(dy))));
        }
        // sxx is zero when every transformed x is the same, for example with a single point, and
        // then the slope is undefined.
        if (sxx.signum() == 0) {
            throw CalcException.mathError();
        }
        // For example, unit-weight points (1,2), (2,4), (3,6) give means 2 and 4, sxx=2, sxy=4 and
        // syy=8. That yields b=2, a=0 and r=4/√16=1.
        BigDecimal b = BigDecimalMath.divide(sxy, sxx);
        BigDecimal a = BigDecimalMath.subtract(meanY, BigDecimalMath.multiply(b, meanX));
        // When every y is equal, r is reported as 0 rather than dividing by zero.
        BigDecimal r = syy.signum() == 0
                ? BigDecimal.ZERO
                : BigDecimalMath.divide(sxy, BigDecimalMath.sqrt(BigDecimalMath.normalize(sxx.multiply(syy))));
        // обратное преобразование для исходной модели
        switch (mode) {
            // Only coefficients fitted as logarithms are exponentiated back. In modes 5 and 7 the
            // slope is already the model's b. r stays the correlation of the transformed data.
            case 5: a = BigDecimalMath.exp(a); break;                             // a = exp(ln a)
            case 6: a = BigDecimalMath.exp(a); b = BigDecimalMath.exp(b); break;  // a = exp(ln a), b = exp(ln b)
            case 7: a = BigDecimalMath.exp(a); break;                             // a = exp(ln a)
            default: break;
        }
        return new BigDecimal[]{a, b, r};
    }
}
