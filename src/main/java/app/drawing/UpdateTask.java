/*
 * Runnable whose Object fields mean different things per mode, so callers must pass the argument
 * set that matches the branch. Mode 0 runs a PdfExport job, with progress shown in a dialog and a
 * shared cancel flag. Any other mode downloads an update file, retries once on an expired link and
 * reports the outcome to the update server. Both branches end by posting a LicenseTask to the UI
 * thread.
 */
package app.drawing;

import android.app.Activity;

/** Background job: mode 0 runs MainActivity's work behind a progress dialog, any other mode downloads an update for UpdateActivity. */
public final class UpdateTask implements Runnable {
	public final int mode;
	public final Activity activity;
	public final Object updater;
	public final Object file;
	public final Object flags;
	public final Object context;

	public UpdateTask(Activity activity, Object updater, Object file, Object flags, Object context, int mode) {
		this.mode = mode;
		this.activity = activity;
		this.updater = updater;
		this.file = file;
		this.flags = flags;
		this.context = context;
	}

	@Override
	public final void run() {
		switch (this.mode) {
			case 0: {
				com.vellevo.pdf.MainActivity mainActivity = (com.vellevo.pdf.MainActivity) this.activity;
				PdfExport export = (PdfExport) this.updater;
				android.app.ProgressDialog dialog = (android.app.ProgressDialog) this.file;
				// flags[0] is the shared cancel flag; DialogProgressListener stops the work when
				// it is set, and it is checked again below.
				boolean[] cancelled = (boolean[]) this.flags;
				ToolMenu menu = (ToolMenu) this.context;
				// IO, runtime and out-of-memory failures are swallowed and leave result null, so
				// the UI task sees them as no result.
				String result = null;
				try {
					result = export.exportPdf(new DialogProgressListener(mainActivity, dialog, cancelled));
				} catch (java.io.IOException e) {
				} catch (RuntimeException e) {
				} catch (OutOfMemoryError e) {
				}
				// A cancelled run hands no result on.
				String resultOrNull = cancelled[0] ? null : result;
				// The mode-3 LicenseTask receives the dialog, the tool to refresh and the result.
				mainActivity.runOnUiThread(new app.activation.LicenseTask(dialog, menu, resultOrNull, cancelled, 3));
				break;
			}
			default: {
				com.vellevo.update.android.UpdateActivity activity = (com.vellevo.update.android.UpdateActivity) this.activity;
				String url = (String) this.updater;
				java.io.File file = (java.io.File) this.file;
				app.session.StoredSession session = (app.session.StoredSession) this.flags;
				android.content.Context ctx = (android.content.Context) this.context;
				// A null return is reported as "downloaded". Any other string is an error code,
				// among them "link_expired", "cancelled" and "network".
				String downloadTo = app.session.UpdateClient.downloadTo(
						url, file, session, new app.pdf.UpdateProgressListener(activity, 0));
				// An expired link is fetched anew and retried once, if the server still offers the same update.
				if ("link_expired".equals(downloadTo)) {
					licensing.LicenseResult check =
							app.pdf.AppHelper.getUpdateConfig(ctx).checkForUpdate(
									app.pdf.AppHelper.buildUpdateRequest(ctx));
					// The retry happens only if the fresh check succeeds and names the same
					// release id, so the file stays tied to this release. The retry uses the
					// returned link and progress listener 1.
					if (check.kind && ((app.session.SessionCookie) check.data).release.id == session.id) {
						downloadTo = app.session.UpdateClient.downloadTo(
								(String) check.payload, file, session,
								new app.pdf.UpdateProgressListener(activity, 1));
					}
				}
				if (downloadTo == null) {
					app.pdf.AppHelper.getUpdateConfig(ctx).reportEvent(
							app.pdf.AppHelper.getInstallId(ctx), session.id, "downloaded", null);
				} else if (!"cancelled".equals(downloadTo) && !"network".equals(downloadTo)) {
					// Cancellations and network errors are not reported.
					app.pdf.AppHelper.getUpdateConfig(ctx).reportEvent(
							app.pdf.AppHelper.getInstallId(ctx), session.id, "failed", downloadTo);
				}
				// The activity gets the final code in every case, including a failed retry.
				activity.runOnUiThread(
						new app.activation.LicenseTask(activity, downloadTo, file, session, 4));
				break;
			}
		}
	}
}
