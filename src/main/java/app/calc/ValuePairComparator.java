/*
 * Orders ValuePair objects by value1 alone using BigDecimal.compareTo, so 2.0 and 2.00 compare
 * equal.
 */
package app.calc;

import java.util.Comparator;

public final class ValuePairComparator implements Comparator<ValuePair> {
    @Override // java.util.Comparator
    public final int compare(ValuePair first, ValuePair second) {
        return first.value1.compareTo(second.value1);
    }
}
