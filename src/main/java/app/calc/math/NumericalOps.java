/*
 * Double-precision numeric routines: log-gamma, normal, Poisson and binomial probabilities,
 * adaptive integration and a Newton root finder. The integrator and solver call the user function
 * only through evalCounted, whose shared one-element counter caps a run at 40000 evaluations and
 * whose checks turn NaN or infinite values into math errors. Results return to BigDecimal through
 * toDecimal, rounded to 14 significant digits.
 */
package app.calc.math;

import app.calc.ValueTerm;
import app.calc.ops.VariableBinding;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayDeque;
import java.util.ArrayList;

public abstract class NumericalOps {
    /** log Γ(x) vía Lanczos. */
    public static double logGamma(double x) {
        double[] g = {
            0.9999999999998099, 676.5203681218851, -1259.1392167224028,
            771.3234287776531, -176.6150291621406, 12.507343278686905,
            -0.13857109526572012, 9.984369578019572e-06, 1.5056327351493116e-07 };
        // Reflection: log Γ(x) = log(π/|sin πx|) − log Γ(1 − x); the absolute value yields
        // log|Γ(x)| for negative non-integers.
        if (x < 0.5) {
            return Math.log(Math.PI / Math.abs(Math.sin(Math.PI * x)))
                - logGamma(1 - x);
        }
        // The Lanczos sum is written for Γ(xx + 1), hence the shift by one.
        double xx = x - 1;
        double a = g[0];
        double t = xx + 7.5;
        for (int i = 1; i < g.length; i++) a += g[i] / (xx + i);
        return 0.5 * Math.log(2 * Math.PI) + (xx + 0.5) * Math.log(t) - t
            + Math.log(a);
    }
    
    public static boolean isInteger(double x) {
        // NaN fails the equality, and infinities equal their own rint, hence the finite check.
        return x == Math.rint(x) && Double.isFinite(x);
    }
    
    /** Φ(x) mediante la serie de Taylor de erf (|x/√2| < 3) o la
     *  fracción continua de erfc (cola). */
    public static double normalCdf(double x) {
        // Φ(x) = (1 + erf(x/√2))/2; erf is odd, so the work is done on |z| and the sign is
        // restored afterwards.
        double z = x / Math.sqrt(2.0);
        double a = Math.abs(z);
        /* erf(a) = 2/√π · Σ (−1)^n a^(2n+1) / (n!·(2n+1)) */
        double sum;
        if (a < 3.0) {
            sum = 0;
            // term holds (−1)^n·a^(2n+1)/n!; for a = 1 the contributions run 1, −1/3, 1/10, −1/42,
            // stopping below 1e-17 or after 200 terms.
            double term = a;
            for (int n = 0; n < 200; n++) {
                double contrib = term / (2 * n + 1);
                sum += contrib;
                term *= -a * a / (n + 1);
                if (Math.abs(contrib) < 1e-17) break;
            }
            sum *= 2 / Math.sqrt(Math.PI);
        } else {
            /* erfc por fracción continua descendente */
            double cf = a;
            // Evaluated bottom-up as cf = a + (i/2)/cf; then erfc(a) = exp(−a²)/(√π·cf).
            for (int i = 60; i >= 1; i--) cf = i / 2.0 / cf + a;
            sum = 1.0 - Math.exp(-a * a) / Math.sqrt(Math.PI) / cf;
        }
        double erf = z < 0 ? -sum : sum;
        return 0.5 * (1 + erf);
    }
    
    /** Probabilidad de Poisson P(X = x) con media m. */
    public static double poissonPmf(double x, double m)
            throws CalcException {
        // A negative integer x passes this check and gets probability 0.
        if (!isInteger(x) || m <= 0) throw CalcException.mathError();
        if (x < 0) return 0;
        // Log space keeps x! from overflowing; x = 0, m = 2 gives e^(−2) ≈ 0.1353.
        return Math.exp(x * Math.log(m) - m - logGamma(x + 1));
    }
    
    public static BigDecimal toDecimal(double x) throws CalcException {
        if (Double.isNaN(x) || Double.isInfinite(x)) throw CalcException.mathError();
        // new BigDecimal(double) is the exact binary value, rounded half-even to 14 significant
        // digits, so 0.1 becomes 0.10000000000000.
        return BigDecimalMath.normalize(new BigDecimal(x)
            .round(new MathContext(14, RoundingMode.HALF_EVEN)));
    }
    
    /* ---- integración numérica: Gauss–Kronrod 7/15 adaptativo,
        como máximo 40000 evaluaciones ---------- */
    
    /** Exige que la lista de argumentos tenga uno de los tamaños dados. */
    public static void requireSize(ArrayList args, int... sizes)
            throws CalcException {
        // With no sizes given this always throws.
        for (int n : sizes) {
            if (args.size() == n) return;
        }
        throw CalcException.syntaxError(-1);
    }
    
    /**
     * Positive Kronrod abscissae on [−1, 1], ending at the centre 0, each mirrored about a
     * segment's midpoint; odd indices 1, 3 and 5 are also the Gauss nodes, weighted by
     * gaussWeights[i/2], with the centre weighted by gaussWeights[3].
     */
    public static final double[] kronrodNodes = {
        0.9914553711208126, 0.9491079123427585,
        0.8648644233597691, 0.7415311855993945,
        0.5860872354676911, 0.4058451513773972,
        0.20778495500789848, 0.0 };
    public static final double[] kronrodWeights = {
        0.022935322010529224, 0.06309209262997856,
        0.10479001032225019, 0.14065325971552592,
        0.1690047266392679, 0.19035057806478542,
        0.20443294007529889, 0.20948214108472782 };
    public static final double[] gaussWeights = {
        0.1294849661688697, 0.27970539148927664,
        0.3818300505051189, 0.4179591836734694 };
    public static final BigDecimal TEN_POW_10 = new BigDecimal("1E10");
    
    public static double evalCounted(Integrand f, double x, int[] evals)
            throws CalcException {
        // Decrement comes first: starting from 40000, the 40001st call throws TIME_OUT; all calls
        // of one run share the array and so one budget.
        if (--evals[0] < 0) throw new CalcException(CalcException.TIME_OUT, -1);
        double v = f.evaluate(new BigDecimal(x)).doubleValue();
        if (Double.isNaN(v) || Double.isInfinite(v)) {
            throw CalcException.mathError();
        }
        return v;
    }
    
    /** ∫ f de from a to con la tolerancia dada. */
    public static BigDecimal integrate(VariableBinding f, BigDecimal from,
            BigDecimal to, BigDecimal tolerance) throws CalcException {
        int cmp = from.compareTo(to);
        // Equal bounds need no evaluation; reversed bounds integrate the swapped interval and
        // negate the result.
        if (cmp == 0) return BigDecimal.ZERO;
        if (cmp > 0) return integrate(f, to, from, tolerance).negate();
        double lo = from.doubleValue();
        double hi = to.doubleValue();
        double tol = tolerance.doubleValue();
        double errorSum = 0.0;
        if (tol <= 0.0) throw CalcException.mathError();
        int[] evals = {40000};
        double width = hi - lo;
        // The left half is pushed last, so segments finish left to right.
        ArrayDeque<double[]> stack = new ArrayDeque<>();
        stack.push(new double[]{lo, hi});
        double total = 0.0;
        while (!stack.isEmpty()) {
            double[] seg = stack.pop();
            double segLo = seg[0];
            double segHi = seg[1];
            double mid = (segLo + segHi) / 2.0;
            double half = (segHi - segLo) / 2.0;
            // Each segment costs 15 evaluations, so the budget allows at most 2666 segments.
            double fMid = evalCounted(f, mid, evals);
            double kronrod = kronrodWeights[7] * fMid;
            double gauss = fMid * gaussWeights[3];
            for (int i = 0; i < 7; i++) {
                double dx = kronrodNodes[i] * half;
                double fLeft = evalCounted(f, mid - dx, evals);
                double pair = evalCounted(f, mid + dx, evals) + fLeft;
                kronrod = kronrodWeights[i] * pair + kronrod;
                // los nodos impares son también los de Gauss
                if (i % 2 == 1) gauss = gaussWeights[i / 2] * pair + gauss;
            }
            double estimate = kronrod * half;
            double error = Math.abs((kronrod - gauss) * half);
            double segWidth = seg[1] - seg[0];
            // Tolerance is shared in proportion to width, floored at 1e-14 of the estimate; tol =
            // 1e-6 on [0, 1] allows [0, 0.5] an error of 5e-10.
            double allowed = Math.max(0.001 * tol * segWidth / width,
                Math.abs(estimate) * 1e-14);
            // Segments narrower than 1e-12 of the whole width are accepted even when their error
            // is too large.
            if (!(error <= allowed) && !(segWidth < 1e-12 * width)) {
                double split = (seg[0] + seg[1]) / 2.0;
                stack.push(new double[]{split, seg[1]});
                stack.push(new double[]{seg[0], split});
            } else {
                total += estimate;
                errorSum += error;
            }
        }
        // Accumulated error above tol·max(1, |total|) is refused as a math error.
        if (errorSum > Math.max(1.0, Math.abs(total)) * tol) throw CalcException.mathError();
        return toDecimal(total);
    }
    
    /** Raíz de f cerca de start por Newton con derivada numérica y
     *  amortiguación del paso. */
    public static BigDecimal solve(ValueTerm f, BigDecimal start)
            throws CalcException {
        int[] evals = {40000};
        double x = start.doubleValue();
        try {
            double fx = evalCounted(f, x, evals);
            for (int iter = 0; iter < 300; iter++) {
                if (fx == 0.0) return toDecimal(x);
                // Relative step: h = 1e-6 for |x| ≤ 1, and 5e-4 at x = 500.
                double h = Math.max(1.0, Math.abs(x)) * 1e-06;
                double slope = (evalCounted(f, x + h, evals)
                    - evalCounted(f, x - h, evals)) / (h * 2.0);
                double next;
                if (slope != 0.0) {
                    double step = fx / slope;
                    next = x - step;
                    double fNext = Double.NaN;
                    int tries = 0;
                    // The step is halved until |f(next)| is no larger than |f(x)|; failed
                    // evaluations other than TIME_OUT also halve it, and the 30th try is accepted
                    // regardless.
                    while (tries < 30) {
                        try {
                            fNext = evalCounted(f, next, evals);
                            if (Math.abs(fNext) <= Math.abs(fx) || tries == 29) break;
                        } catch (CalcException e) {
                            if (e.code == CalcException.TIME_OUT) throw e;
                        }
                        step /= 2.0;
                        next = x - step;
                        tries++;
                    }
                    // NaN means no damped evaluation succeeded, so the search gives up as
                    // CANNOT_SOLVE.
                    if (Double.isNaN(fNext)) break;
                    // Converged when the step is at most 1e-14·max(1, |x|).
                    if (Math.abs(next - x) <= Math.max(1.0, Math.abs(x)) * 1e-14) {
                        return toDecimal(next);
                    }
                    fx = fNext;
                } else {
                    // Zero slope: jump ahead by 1e-3·max(1, |x|).
                    next = h * 1000.0 + x;
                    fx = evalCounted(f, next, evals);
                }
                x = next;
            }
        } catch (CalcException e) {
            // Only TIME_OUT propagates; other errors and 300 fruitless iterations end as
            // CANNOT_SOLVE.
            if (e.code == CalcException.TIME_OUT) throw e;
        }
        throw new CalcException(CalcException.CANNOT_SOLVE, -1);
    }
    
    public static double binomialPmf(double x, double n, double p)
            throws CalcException {
        if (!isInteger(x) || !isInteger(n) || n < 0 || p < 0 || p > 1) {
            throw CalcException.mathError();
        }
        if (x < 0 || x > n) return 0;
        // Handled directly because the log form below would take log(0).
        if (p == 0) return x == 0 ? 1 : 0;
        if (p == 1) return x == n ? 1 : 0;
        // n = 4, x = 2, p = 0.5 gives 6·0.0625 = 0.375.
        double logC = logGamma(n + 1) - logGamma(x + 1) - logGamma(n - x + 1);
        return Math.exp(logC + x * Math.log(p) + (n - x) * Math.log(1 - p));
    }
}
