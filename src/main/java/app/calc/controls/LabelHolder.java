/*
 * Pairs a calculator key with the text view that displays it.
 */
package app.calc.controls;

import android.widget.TextView;

public final class LabelHolder {
    public final KeySpec   item;
    public final TextView label;

    public LabelHolder(KeySpec key, TextView text) {
        item = key; label = text;
    }
}
