/*
 * Evaluates either a fixed decimal constant or a statistics or distribution function over a list
 * of argument expressions. For a function, compute evaluates every argument to a BigDecimal, keeps
 * double copies, and then switches on the operator text. The descriptive statistics (mean, sums,
 * median, extremes and standard deviations) stay in BigDecimal arithmetic. The normal, binomial
 * and Poisson functions work on the doubles and convert back with NumericalOps.toDecimal.
 * exact returns the stored exact value only for a constant; a function falls back to Expr,
 * which yields null.
 */
package app.calc.ops;

import app.calc.CalcEngine;
import app.calc.math.BigDecimalMath;
import app.calc.math.CalcException;
import app.calc.math.NumericalOps;
import algebra.SurdSum;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Either a constant (kind 0) holding a decimal value and its optional exact
 * value, or a statistics or distribution function (any other kind) holding its
 * argument expressions and operator. Statistics functions are computed on
 * decimals, while the distributions are computed on doubles.
 */
public final class StatFunctionExpr extends Expr {
    /**
     * Zero marks a constant; any other value selects the function form, and that choice decides
     * how payload and attachment are cast.
     */
    public final int kind;
    /** The constant's BigDecimal value, or the ArrayList of argument expressions. */
    public final Serializable payload;
    /** The constant's exact SurdSum value, or the Token operator. */
    public final Object attachment;

    public StatFunctionExpr(final int position, final Serializable payload,
            final Object attachment, final int kind) {
        super(position);
        this.kind = kind;
        this.payload = payload;
        this.attachment = attachment;
    }

    @Override
    public final BigDecimal compute(final CalcEngine engine) throws CalcException {
        // A constant returns its stored decimal directly; compute never reads its exact
        // attachment.
        if (this.kind == 0) {
            return (BigDecimal) this.payload;
        }
        @SuppressWarnings("unchecked")
        final var arguments = (ArrayList<Expr>) this.payload;
        final var values = new ArrayList<BigDecimal>();
        for (final var expression : arguments) {
            // Calling evaluate rather than compute means a failing argument stamps its own
            // position on the error before it reaches this node.
            values.add(expression.evaluate(engine));
        }
        final var operator = (Token) this.attachment;
        // The double copies are read only by the distribution cases; the statistics cases work on
        // values.
        final var numbers = new double[values.size()];
        for (var i = 0; i < numbers.length; i++) {
            numbers[i] = values.get(i).doubleValue();
        }
        // The fallback of 0.0 avoids indexing an empty array here; the statistics branch rejects
        // an empty list before reading any value.
        final double first = numbers.length > 0 ? numbers[0] : 0.0;
        // The eight statistics labels fall through into default, which also catches any
        // unrecognised operator; the inner switch then rejects unknown text with a syntax error.
        switch (operator.text) {
        case "Mean(":
        case "Σx(":
        case "sx(":
        case "σx(":
        case "Σx²(":
        case "Median(":
        case "Min(":
        case "Max(":
        default: {
            if (values.isEmpty()) {
                // Position -1 means unset, so Expr.evaluate replaces it with this node's position.
                throw CalcException.syntaxError(-1);
            }
            final int count = values.size();
            var sum = BigDecimal.ZERO;
            var squares = BigDecimal.ZERO;
            for (final var value : values) {
                // The sum and the sum of squares are built in one pass; for example, values 1, 2
                // and 3 give a sum of 6 and squares of 14.
                sum = BigDecimalMath.add(sum, value);
                squares = BigDecimalMath.add(squares,
                        BigDecimalMath.square(value));
            }
            final var countValue = BigDecimal.valueOf(count);
            switch (operator.text) {
            case "Mean(":
                return BigDecimalMath.divide(sum, countValue);
            case "Σx(":
                return sum;
            case "Σx²(":
                return squares;
            case "Min(":
                return Collections.min(values);
            case "Max(":
                return Collections.max(values);
            case "Median(": {
                final var sorted = new ArrayList<>(values);
                Collections.sort(sorted);
                // Example: sorted 1, 3, 5, 9 gives middle 2 and an even count, so the result is (3
                // + 5) / 2 = 4; sorted 1, 3, 5 gives middle 1 and returns 3.
                final var middle = count / 2;
                if (count % 2 == 1) {
                    return sorted.get(middle);
                }
                return BigDecimalMath.divide(BigDecimalMath
                        .add(sorted.get(middle - 1), sorted.get(middle)),
                        BigDecimal.valueOf(2));
            }
            case "sx(":
            case "σx(": { // sample or population standard deviation
                // The sample deviation divides by count − 1, so a single value would divide by
                // zero and is rejected; the population deviation of one value is 0.
                if (operator.text.equals("sx(") && count < 2) {
                    throw CalcException.mathError();
                }
                // Squared deviations are summed around the mean. Example: 2, 4, 4, 4, 5, 5, 7, 9
                // have mean 5 and squared deviations totalling 32, so σx = sqrt(32 / 8) = 2 and sx
                // = sqrt(32 / 7).
                final var mean = BigDecimalMath.divide(sum, countValue);
                var deviation = BigDecimal.ZERO;
                for (final var value : values) {
                    deviation = BigDecimalMath.add(deviation,
                            BigDecimalMath.square(
                                    BigDecimalMath.subtract(value, mean)));
                }
                final var divisor = operator.text.equals("sx(")
                        ? BigDecimal.valueOf(count - 1) : countValue;
                return BigDecimalMath.sqrt(
                        BigDecimalMath.divide(deviation, divisor));
            }
            default:
                throw CalcException.syntaxError(-1);
            }
        }
        case "NormPD(": {
            NumericalOps.requireSize(values, 1, 3);
            // The mean and sigma come from the arguments only when exactly three are given;
            // otherwise they are 0 and 1.
            final var mean = numbers.length == 3 ? numbers[1] : 0.0;
            final var sigma = numbers.length == 3 ? numbers[2] : 1.0;
            // A sigma of zero or less would break the division below, so it is a math error.
            if (sigma <= 0.0) {
                throw CalcException.mathError();
            }
            // The density is exp(−z² / 2) / (sqrt(2π)·σ); with x equal to the mean and σ = 1 this
            // is about 0.3989.
            final var z = (first - mean) / sigma;
            return NumericalOps.toDecimal(Math.exp(-z * z / 2.0)
                    / (Math.sqrt(2.0 * Math.PI) * sigma));
        }
        case "NormCD(": {
            NumericalOps.requireSize(values, 2, 4);
            final var mean = numbers.length == 4 ? numbers[2] : 0.0;
            final var sigma = numbers.length == 4 ? numbers[3] : 1.0;
            if (sigma <= 0.0) {
                throw CalcException.mathError();
            }
            // This is normalCdf at the standardised upper bound (the second argument) minus
            // normalCdf at the lower bound (first); bounds given in reverse order produce a
            // negative result.
            final var normalCdf = NumericalOps.normalCdf((numbers[1] - mean) / sigma)
                    - NumericalOps.normalCdf((first - mean) / sigma);
            return NumericalOps.toDecimal(normalCdf);
        }
        case "BinomPD(":
            NumericalOps.requireSize(values, 3);
            return NumericalOps.toDecimal(NumericalOps.binomialPmf(first, numbers[1],
                    numbers[2]));
        case "BinomCD(": {
            NumericalOps.requireSize(values, 3);
            // The cumulative sum loops from 0 to the first argument inclusive, so that argument
            // must be a whole number no larger than 40000, which bounds the loop.
            if (!NumericalOps.isInteger(first) || first > 40000.0) {
                throw CalcException.mathError();
            }
            var cdf = 0.0;
            for (var i = 0; i <= first; i++) {
                cdf += NumericalOps.binomialPmf(i, numbers[1], numbers[2]);
            }
            // Math.min clamps a sum that floating-point accumulation pushes above 1.
            return NumericalOps.toDecimal(Math.min(1.0, cdf));
        }
        case "PoissonPD(":
            NumericalOps.requireSize(values, 2);
            return NumericalOps.toDecimal(
                    NumericalOps.poissonPmf(first, numbers[1]));
        case "PoissonCD(": {
            NumericalOps.requireSize(values, 2);
            // The same whole-number and 40000 bounds limit the Poisson summation loop.
            if (!NumericalOps.isInteger(first) || first > 40000.0) {
                throw CalcException.mathError();
            }
            var cdf = 0.0;
            for (var i = 0; i <= first; i++) {
                cdf += NumericalOps.poissonPmf(i, numbers[1]);
            }
            return NumericalOps.toDecimal(Math.min(1.0, cdf));
        }
        }
    }

    @Override
    public SurdSum exact(final CalcEngine engine) throws CalcException {
        // Only a constant carries an exact counterpart; for functions the inherited default
        // returns null.
        switch (this.kind) {
        case 0:
            return (SurdSum) this.attachment;
        default:
            return super.exact(engine);
        }
    }
}
