/*
 * Value callback that stores each received integer in the PenSettings thickColor field and saves
 * the settings through the activity.
 */
package app.drawing;

import com.vellevo.pdf.MainActivity;

public final class PageSetListener implements ValueCallback {
    public final MainActivity activity;
    public final PenSettings state;

    public PageSetListener(MainActivity activity, PenSettings state) {
        this.activity = activity;
        this.state = state;
    }

    @Override
    public void setValue(int value) {
        MainActivity activity = this.activity;
        PenSettings state = this.state;
        state.thickColor = value;
        // Saving on every call writes each new value at once rather than batching.
        state.save(activity);
    }
}
