/*
 * Converts between rectangular and polar coordinates. With pol, left and right are x and y, and
 * the results are r and θ in the current angle unit. Otherwise left is r and right is θ, and the
 * results are x and y. Both results are kept in the mutable fields, written to memories X and Y
 * without exact values, and the first is returned.
 */
package app.calc.ops;

import app.calc.CalcEngine;
import app.calc.math.BigDecimalMath;
import app.calc.math.CalcException;
import java.math.BigDecimal;

/**
 * A polar or rectangular conversion: evaluating yields the first component,
 * stored in memory X, while the second component is stored in memory Y.
 */
public final class PolarConversionExpr extends Expr {
    /** Components of the last conversion (memories X, Y). */
    public BigDecimal magnitude;
    /**
     * Holds θ after pol and the y coordinate after the other conversion; both fields are
     * overwritten on every evaluation.
     */
    public BigDecimal angle;
    public final Token operator;
    public final Expr left;
    public final Expr right;

    public PolarConversionExpr(final int position, final Token operator,
            final Expr left, final Expr right) {
        super(position);
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    @Override
    public final BigDecimal compute(final CalcEngine engine) throws CalcException {
        final var leftValue = this.left.evaluate(engine);
        final var rightValue = this.right.evaluate(engine);
        if (this.operator == Token.pol) {
            final var r = BigDecimalMath.sqrt(BigDecimalMath.add(
                    BigDecimalMath.square(leftValue),
                    BigDecimalMath.square(rightValue)));
            // The origin has no defined angle, so it is a math error; note that r is computed
            // before this check.
            if (leftValue.signum() == 0 && rightValue.signum() == 0) {
                throw CalcException.mathError();
            }
            BigDecimal theta;
            // On the y-axis the ratio would divide by zero, so the angle is set to ±90 degrees,
            // converted into the current unit.
            if (leftValue.signum() == 0) {
                theta = BigDecimalMath.convertAngle(
                        new BigDecimal(rightValue.signum() > 0 ? "90" : "-90"),
                        0, engine.settings.angleUnit);
            } else {
                final var ratio = BigDecimalMath.divide(rightValue, leftValue);
                theta = BigDecimalMath.fromRadians(BigDecimalMath.atan(ratio),
                        engine.settings.angleUnit);
                // Adjust the quadrant.
                if (leftValue.signum() < 0) {
                    // atan covers only −90 to 90 degrees, so for negative x the angle moves by
                    // 180. For example, (−1, 1) gives −45 + 180 = 135, and (−1, −1) gives 45 − 180
                    // = −135; the range is (−180, 180].
                    final var pi = BigDecimalMath.convertAngle(
                            new BigDecimal("180"), 0, engine.settings.angleUnit);
                    theta = rightValue.signum() < 0
                            ? BigDecimalMath.subtract(theta, pi)
                            : BigDecimalMath.add(theta, pi);
                }
            }
            this.magnitude = r;
            this.angle = theta;
        } else {
            // x is r·cos θ; y is r times the normalised sine obtained through sinTurns of θ in
            // turns.
            this.magnitude = BigDecimalMath.multiply(leftValue,
                    BigDecimalMath.cos(rightValue, engine.settings.angleUnit));
            this.angle = BigDecimalMath.normalize(leftValue.multiply(BigDecimalMath
                    .normalize(BigDecimalMath.sinTurns(BigDecimalMath
                            .toTurns(rightValue, engine.settings.angleUnit)))));
        }
        // Store the secondary component in Y and expose the primary one.
        engine.memory.setVariable('X', this.magnitude, null);
        engine.memory.setVariable('Y', this.angle, null);
        return this.magnitude;
    }
}
