/*
 * Produces a random three-place decimal: the integer from nextInt(1000) is given scale 3, so 427
 * becomes 0.427.
 */
package app.calc.ops;

import app.calc.CalcEngine;
import java.math.BigDecimal;

/** An evaluated random number expression. */
public final class RandomExpr extends Expr {
    public RandomExpr(final int position) {
        super(position);
    }

    @Override
    public final BigDecimal compute(final CalcEngine engine) {
        final var randomInt = engine.random.nextInt(1000);
        return BigDecimal.valueOf(randomInt, 3);
    }
}
