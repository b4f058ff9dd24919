/*
 * UI-thread step showing how much of the release has arrived.
 */
package app.pdf;

import com.vellevo.update.android.UpdateActivity;

public final class DownloadProgressUpdate implements Runnable {
    public final UpdateActivity activity;
    public final long received;
    public final long total;

    public DownloadProgressUpdate(UpdateActivity activity, long received, long total) {
        this.activity = activity;
        this.received = received;
        this.total = total;
    }

    @Override
    public void run() {
        // Leaves the indeterminate state so that the bar shows the percentage set next.
        activity.progressBar.setIndeterminate(false);
        // received is multiplied before the division so integer arithmetic keeps the percentage;
        // 3000 of 12000 bytes gives 25. A total of 0 shows 0.
        activity.progressBar.setProgress(total > 0 ? (int) (received * 100 / total) : 0);
        activity.messageView.setText(UpdateActivity.isolateText(UpdateActivity.formatSize(received))
                + " / " + UpdateActivity.isolateText(UpdateActivity.formatSize(total)));
    }
}
