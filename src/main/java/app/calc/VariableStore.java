/*
 * Holds nine named memory slots, each a BigDecimal with an optional exact SurdSum, plus the last
 * two results. A letter's slot is its position in "ABCDEFXYM", so 'X' is slot 6, and any other
 * character throws IllegalArgumentException.
 */
package app.calc;

import algebra.SurdSum;
import java.math.BigDecimal;

public final class VariableStore {

    public BigDecimal lastValue = BigDecimal.ZERO;
    public BigDecimal previousValue = BigDecimal.ZERO;
    public final BigDecimal[] values = new BigDecimal[9];
    public final SurdSum[] surds = new SurdSum[9];
    public SurdSum lastSurd;

    public VariableStore() {

        clear();

    }

    /**
     * Every slot returns to zero with no exact form, and both results reset to zero.
     */
    public final void clear() {

        for (int i = 0; i < values.length; i++) {
            values[i] = BigDecimal.ZERO;
            surds[i] = null;
        }

        lastValue = BigDecimal.ZERO;
        lastSurd = null;
        previousValue = lastValue;

    }

    public final BigDecimal getValue(char c) {

        return values[indexOf(c)];

    }

    public final SurdSum getSurd(char c) {

        return surds[indexOf(c)];

    }

    /**
     * The old last value moves to previousValue before the new one is stored; the old lastSurd is
     * dropped.
     */
    public final void pushResult(SurdSum surd, BigDecimal value) {

        previousValue = lastValue;
        lastValue = value;
        lastSurd = surd;

    }

    public final void setVariable(char c, BigDecimal value, SurdSum surd) {

        values[indexOf(c)] = value;
        surds[indexOf(c)] = surd;

    }

    public static int indexOf(char c) {

        int k = "ABCDEFXYM".indexOf(c);

        if (k < 0) {

            throw new IllegalArgumentException("no variable " + c);

        }

        return k;

    }

}
