/*
 * Resolves a named statistics constant (count, mean, deviation, sum, extreme or regression value)
 * from the engine's statistics data. It is valid only in engine mode 3. Single-variable constants
 * are checked first, the two-variable ones require extended data, and the coefficients come from
 * solve(). Any constant left unmatched ends in a syntax error.
 */
package app.calc.ops;

import app.calc.CalcEngine;
import app.calc.math.CalcException;
import java.math.BigDecimal;

/** An evaluated built-in statistics constant. */
public final class NamedConstantExpr extends Expr {
    public final Token constant;

    public NamedConstantExpr(final int position, final Token constant) {
        super(position);
        this.constant = constant;
    }

    @Override
    public final BigDecimal compute(final CalcEngine engine) throws CalcException {
        // Outside engine mode 3 these names are a syntax error; the position -1 is filled in later
        // by evaluate.
        if (engine.mode != 3) {
            throw CalcException.syntaxError(-1);
        }
        final var statistics = engine.statData;
        if (this.constant == Token.sampleSize) {
            return statistics.totalWeight();
        }
        if (this.constant == Token.xMean) {
            return statistics.mean(0);
        }
        if (this.constant == Token.xSigmaN) {
            return statistics.standardDeviation(0, false);
        }
        if (this.constant == Token.xSigmaN1) {
            return statistics.standardDeviation(0, true);
        }
        if (this.constant == Token.sumX) {
            return statistics.moment(1, 0);
        }
        if (this.constant == Token.sumX2) {
            return statistics.moment(2, 0);
        }
        if (this.constant == Token.minX) {
            return statistics.extremum(0, false);
        }
        if (this.constant == Token.maxX) {
            return statistics.extremum(0, true);
        }
        // Every constant below needs the second variable, so data that is not extended rejects
        // them all here.
        if (!statistics.isExtended()) {
            throw CalcException.syntaxError(-1);
        }
        if (this.constant == Token.yMean) {
            return statistics.mean(1);
        }
        if (this.constant == Token.ySigmaN) {
            return statistics.standardDeviation(1, false);
        }
        if (this.constant == Token.ySigmaN1) {
            return statistics.standardDeviation(1, true);
        }
        if (this.constant == Token.sumY) {
            return statistics.moment(0, 1);
        }
        if (this.constant == Token.sumY2) {
            return statistics.moment(0, 2);
        }
        if (this.constant == Token.sumXY) {
            return statistics.moment(1, 1);
        }
        if (this.constant == Token.sumX3) {
            return statistics.moment(3, 0);
        }
        if (this.constant == Token.sumX2Y) {
            return statistics.moment(2, 1);
        }
        if (this.constant == Token.sumX4) {
            return statistics.moment(4, 0);
        }
        if (this.constant == Token.minY) {
            return statistics.extremum(1, false);
        }
        if (this.constant == Token.maxY) {
            return statistics.extremum(1, true);
        }
        // Only constants not matched above reach solve(). Index 2 is returned as c when the
        // statistics mode is 3 and as r otherwise, which is why those two checks exclude each
        // other.
        final var values = statistics.solve();
        if (this.constant == Token.statA) {
            return values[0];
        }
        if (this.constant == Token.statB) {
            return values[1];
        }
        if (this.constant == Token.statC) {
            if (statistics.mode != 3) {
                throw CalcException.syntaxError(-1);
            }
            return values[2];
        }
        if (this.constant == Token.statR) {
            if (statistics.mode == 3) {
                throw CalcException.syntaxError(-1);
            }
            return values[2];
        }
        throw CalcException.syntaxError(-1);
    }
}
