/*
 * Progress callback for a background job. Each report is posted to the UI thread as a dialog
 * update, and the return value tells the worker whether to go on.
 */
package app.drawing;

import android.app.ProgressDialog;

import com.vellevo.pdf.MainActivity;

/** Shows progress in a dialog on the UI thread and reports {@code false} once the work was cancelled. */
public final class DialogProgressListener implements ItemMatcher {
	public final MainActivity activity;
	public final ProgressDialog dialog;
	public final boolean[] cancelled;

	public DialogProgressListener(MainActivity activity, ProgressDialog dialog, boolean[] cancelled) {
		this.activity = activity;
		this.dialog = dialog;
		this.cancelled = cancelled;
	}

	@Override
	public final boolean onProgress(int value) {
		// value becomes the dialog's progress, set on the UI thread by mode 0 of UiUpdateTask.
		UiUpdateTask task = new UiUpdateTask(this.dialog, value, 0);
		this.activity.runOnUiThread(task);
		// Returns false as soon as the shared flag has been set, so the caller can stop early.
		return !this.cancelled[0];
	}
}
