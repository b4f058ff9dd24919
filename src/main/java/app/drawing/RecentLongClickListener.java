/*
 * On a long press, shows a confirmation dialog titled with the saved item's title. The positive
 * button hands the activity and item to a DialogClickListener with mode 2; the negative button
 * only dismisses.
 */
package app.drawing;

import android.app.AlertDialog;
import android.view.View;

import app.activation.DialogClickListener;
import com.vellevo.pdf.MainActivity;
import com.vellevo.pdf.R;

public final class RecentLongClickListener implements View.OnLongClickListener {
    public final MainActivity activity;
    public final SavedItem item;

    public RecentLongClickListener(MainActivity activity, SavedItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public boolean onLongClick(View view) {
        MainActivity activity = this.activity;
        new AlertDialog.Builder(activity)
                .setTitle(item.name)
                .setMessage(R.string.remove_recent_confirm)
                .setPositiveButton(R.string.delete,
                        new DialogClickListener(activity, item, 2))
                .setNegativeButton(R.string.cancel, null)
                .show();
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }
}
