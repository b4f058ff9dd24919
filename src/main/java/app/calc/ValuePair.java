/*
 * Holds four values, each BigDecimal followed by a SurdSum, stored as given; ValuePairComparator
 * orders pairs by value1 only.
 */
package app.calc;

import algebra.SurdSum;

import java.math.BigDecimal;

public final class ValuePair {
    public final BigDecimal value1;
    public final SurdSum value2;
    public final BigDecimal value3;
    public final SurdSum value4;

    public ValuePair(BigDecimal v1, SurdSum v2, BigDecimal v3, SurdSum v4) {
        this.value1 = v1;
        this.value2 = v2;
        this.value3 = v3;
        this.value4 = v4;
    }
}
