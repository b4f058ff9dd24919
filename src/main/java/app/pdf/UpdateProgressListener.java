/*
 * Progress target handed to UpdateClient.downloadTo: kind 0 posts progress to the activity, any
 * other kind only watches its cancelled flag.
 */
package app.pdf;

import com.vellevo.update.android.UpdateActivity;

public final class UpdateProgressListener {
    public final UpdateActivity activity;
    public final int kind;

    public UpdateProgressListener(UpdateActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }
}
