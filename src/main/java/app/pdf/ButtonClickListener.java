/*
 * Click handler of the update screen: kind 3 downloads the offered release into the update cache
 * folder on a worker thread (UpdateTask), any other kind closes the screen.
 */
package app.pdf;

import android.view.View;

import app.drawing.UpdateTask;
import app.session.SessionCookie;
import app.session.StoredSession;
import com.vellevo.update.android.UpdateActivity;

import java.io.File;

public final class ButtonClickListener implements View.OnClickListener {
    public final UpdateActivity activity;
    public final int kind;

    public ButtonClickListener(UpdateActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        UpdateActivity a = activity;
        if (kind != 3) {
            a.finish();
            return;
        }
        // Disabling the button first keeps a second tap from starting another download while this
        // one runs.
        view.setEnabled(false);
        a.installStarted = true;
        StoredSession release = ((SessionCookie) a.updateInfo.data).release;
        // The file is named after the release id, inside an update folder under the app cache
        // directory; mkdirs creates that folder when it is missing.
        File apk = new File(new File(a.getCacheDir(), "vellevo-update"), release.id + ".apk");
        apk.getParentFile().mkdirs();
        a.messageView.setText(a.isArabic ? "بننزّل التحديث…" : "Downloading the update…");
        a.messageView.setVisibility(View.VISIBLE);
        // The bar is added only when it has no parent, because Android throws when a view that
        // already has a parent is added again.
        if (a.progressBar.getParent() == null) a.layout.addView(a.progressBar);
        // The download runs off the UI thread, with the update payload passed as a string along
        // with the target file.
        new Thread(new UpdateTask(a, (String) a.updateInfo.payload, apk, release, a.getApplicationContext(), 1),
                "update-download").start();
    }
}
