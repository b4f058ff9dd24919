/*
 * Routes a system back gesture to one of two activities, chosen by an integer kind fixed at
 * construction. Kind 0 treats the stored activity as MainActivity and delegates to its back
 * handling. Any other kind treats it as UpdateActivity and finishes it.
 */
package app.drawing;

import android.app.Activity;
import android.window.OnBackInvokedCallback;

import com.vellevo.pdf.MainActivity;
import com.vellevo.update.android.UpdateActivity;

public final class BackCallback implements OnBackInvokedCallback {
    public final int kind;
    public final Activity activity;

    /** kind 0: MainActivity, any other kind: UpdateActivity. */
    public BackCallback(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onBackInvoked() {
        // The stored activity must match the kind, or the cast throws ClassCastException when back
        // is invoked.
        switch (kind) {
            case 0:
                ((MainActivity) activity).handleBack();
                return;
            default:
                // A required update closes every activity of the task.
                UpdateActivity update = (UpdateActivity) activity;
                if (update.required) {
                    update.finishAffinity();
                } else {
                    update.finish();
                }
        }
    }
}
