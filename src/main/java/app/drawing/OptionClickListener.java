/*
 * Handles a tap on a menu option: it passes the stored value to the callback, updates the toolbar,
 * then clears the panel and rebuilds the active tool's menu, so the selection marks follow the new
 * setting.
 */
package app.drawing;

import android.view.View;

import com.vellevo.pdf.MainActivity;

public final class OptionClickListener implements View.OnClickListener {
    public final int value;
    public final MainActivity activity;
    public final ValueCallback listener;

    public OptionClickListener(MainActivity activity, ValueCallback listener, int value) {
        this.activity = activity;
        this.listener = listener;
        this.value = value;
    }

    @Override
    public final void onClick(View v) {
        listener.setValue(value);
        MainActivity a = activity;
        a.updateToolbar();
        a.optionsPanel.removeAllViews();
        a.calibrationLabel = null;
        if (a.activeTool != null) a.activeTool.showMenu();
    }
}
