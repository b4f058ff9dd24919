/*
 * Routes a view click to one of four actions chosen by mode: a calculator key press or sending the
 * calculator's expression to the drawing board, opening a saved item on a background thread,
 * running a supplied action and rebuilding the active tool's menu, or snoozing an update. Target
 * and payload are cast to the types each mode expects, so a mismatched pair throws
 * ClassCastException only when clicked.
 */
package app.calc.controls;

import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.View;

import com.vellevo.calc.ui.CalculatorView;
import com.vellevo.pdf.MainActivity;
import com.vellevo.pdf.R;
import com.vellevo.update.android.UpdateActivity;

import app.activation.TaskRunnable;
import app.calc.LicenseStorage;
import app.drawing.StorageUtil;
import app.drawing.PenSettings;
import app.drawing.SavedItem;
import app.drawing.TextLabel;
import app.session.StoredSession;

public final class MultiClickListener implements android.view.View.OnClickListener {
    // selects which of the bundled click actions runs
    public final int         mode;
    /**
     * Its runtime type must match the mode: CalculatorView for 0, MainActivity for 1 and 2,
     * UpdateActivity for any other value.
     */
    public final KeyEvent.Callback target;
    public final Object      payload;

    public MultiClickListener(KeyEvent.Callback callback, Object payload, int mode) {
        this.mode = mode;
        target = callback;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: {
                CalculatorView calc = (CalculatorView) target;
                KeySpec key = (KeySpec) payload;
                // This is an identity comparison, so only the shared BOARD_KEY instance takes the
                // board branch and every other key goes to the engine.
                if (key == CalculatorView.BOARD_KEY) {
                    // put the current expression (and its result, if final) onto the board as text
                    if (calc.listener != null && calc.state != null) {
                        // The text built from the state's source is preferred, with the title as
                        // the fallback; a null or empty result adds nothing.
                        String expression = calc.state.source != null
                                ? StorageUtil.toText(calc.state.source)
                                : calc.state.title;
                        if (expression != null && !expression.isEmpty()) {
                            // The answer is appended only when a non-empty summary exists and
                            // neither detail nor description is set, e.g. expression 2+3 with
                            // summary 5 gives the label "2+3 = 5".
                            boolean withResult = calc.state.summary != null
                                    && !calc.state.summary.isEmpty()
                                    && calc.state.detail == null
                                    && calc.state.description == null;
                            ToggleListener listener = calc.listener;
                            String result = null;
                            if (withResult) {
                                result = expression + " = " + calc.state.summary;
                            } else {
                                result = expression;
                            }
                            MainActivity activity = (MainActivity) ((LicenseStorage) listener).store;
                            if (MainActivity.currentDocument().hasPages()) {
                                PenSettings settings = PenSettings.getInstance();
                                // Starts as a zero-size rectangle at 10% of the board width and
                                // 15% of its height, e.g. (100, 150) on a 1000 by 1000 board; its
                                // left and top after fitInto become the label position.
                                RectF bounds = new RectF(activity.board.getWidth() * 0.10f,
                                        activity.board.getHeight() * 0.15f, 0, 0);
                                bounds.right = bounds.left;
                                bounds.bottom = bounds.top;
                                activity.board.screenToBoard(bounds);
                                activity.board.addItem(new TextLabel(result,
                                        bounds.left, bounds.top,
                                        settings.textSize * activity.density / MainActivity.currentDocument().zoom,
                                        settings.penColor));
                            }
                        }
                    }
                } else {
                    calc.render(calc.engine.onKey(key.code));
                }
                break;
            }
            case 1: {
                MainActivity activity = (MainActivity) target;
                SavedItem session = (SavedItem) payload;
                activity.showToast(activity.getString(R.string.opening));
                // The toast is shown on the calling thread first, and the load itself runs on a
                // new named thread through TaskRunnable with mode 3.
                new Thread(new TaskRunnable(activity, session, 3), "acme-pdf").start();
                break;
            }
            case 2: {
                MainActivity activity = (MainActivity) target;
                Runnable action = (Runnable) payload;
                action.run();
                if (activity.activeTool != null) {
                    activity.refreshView();
                    activity.optionsPanel.removeAllViews();
                    activity.calibrationLabel = null;
                    // activeTool is read again after the refresh and the panel clear, so the menu
                    // is shown only if a tool is still set at that point.
                    if (activity.activeTool != null) {
                        activity.activeTool.showMenu();
                    }
                }
                break;
            }
            default: {
                // This branch runs for any mode other than 0, 1 or 2: it stores the release id
                // with an expiry 86,400,000 ms ahead, applies the edit asynchronously, then closes
                // the activity.
                UpdateActivity activity = (UpdateActivity) target;
                StoredSession release = (StoredSession) payload;
                // snooze this update for one day
                activity.getSharedPreferences("vellevo_update", activity.MODE_PRIVATE)
                        .edit()
                        .putLong("snoozed_code", release.id)
                        .putLong("snoozed_until", System.currentTimeMillis() + 86400000L)
                        .apply();
                activity.finish();
            }
        }
    }
}
