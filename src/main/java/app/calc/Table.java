/*
 * Holds tabular calculation results: column values, labels, a column order, and flags for sorting,
 * a total column and multiple rows. Row bounds, items and error start unset for callers to fill.
 */
package app.calc;

import app.calc.math.CalcException;
import app.calc.ops.Token;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public final class Table {
    public final String[] labels;
    public final String text;
    public final List<BigDecimal[]> values;
    public final int[] indexes;
    public final boolean sorted;
    public final boolean hasTotal;
    public final boolean multiRow;

    public int row;
    public int column;

    public final ArrayList<Token> items = new ArrayList<>();
    public CalcException error;

    public Table(String text, String[] labels, ArrayList<BigDecimal[]> values, int[] indexes, boolean sorted, boolean hasTotal, boolean multiRow) {
        this.text = text;
        this.labels = labels;
        this.values = values;
        this.indexes = indexes;
        this.sorted = sorted;
        this.hasTotal = hasTotal;
        this.multiRow = multiRow;
    }

    /**
     * Labels the columns "1" to "n" from the first row's length and keeps them in their original
     * order; values must have at least one row, or values[0] throws.
     */
    public static Table ofMatrix(String text, BigDecimal[][] values) {
        String[] labels = new String[values[0].length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = String.valueOf(i + 1);
        }
        ArrayList<BigDecimal[]> list = CalcValue.toList(values);
        int[] indexes = new int[values[0].length];
        for (int n = 0; n < indexes.length; n++) {
            indexes[n] = n;
        }
        // multiRow is true only when the matrix has more than one row, and no total column is
        // requested.
        return new Table(text, labels, list, indexes, false, false, values.length > 1);
    }

    /**
     * Adds a column for the total only when there are fewer than 40 values, so 39 values give 40
     * columns and 40 values also give 40.
     */
    public final int columnCount() {
        return this.values.size() + (this.hasTotal && this.values.size() < 40 ? 1 : 0);
    }
}
