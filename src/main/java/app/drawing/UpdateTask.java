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
				app.drawing.PdfExport Downloader = (app.drawing.PdfExport) this.updater;
				android.app.ProgressDialog ProgressDialog = (android.app.ProgressDialog) this.file;
				// flags[0] is the shared cancel flag; DialogProgressListener stops the work when
				// it is set, and it is checked again below.
				boolean[] booleans = (boolean[]) this.flags;
				app.drawing.ToolMenu Refresher = (app.drawing.ToolMenu) this.context;
				// IO, runtime and out-of-memory failures are swallowed and leave result null, so
				// the UI task sees them as no result.
				String result = null;
				try {
					result = Downloader.exportPdf(new app.drawing.DialogProgressListener(mainActivity, ProgressDialog, booleans));
				} catch (java.io.IOException IOException) {
				} catch (RuntimeException RuntimeException) {
				} catch (OutOfMemoryError OutOfMemoryError) {
				}
				// A cancelled run hands no result on.
				String resultOrNull = (booleans[0] == true) ? null : result;
				// The mode-3 LicenseTask receives the dialog, the tool to refresh and the result.
				mainActivity.runOnUiThread(new app.activation.LicenseTask(ProgressDialog, Refresher, resultOrNull, booleans, 3));
				break;
			}
			default: {
				com.vellevo.update.android.UpdateActivity UpdateActivity = (com.vellevo.update.android.UpdateActivity) this.activity;
				String str = (String) this.updater;
				java.io.File File = (java.io.File) this.file;
				app.session.StoredSession StoredSession = (app.session.StoredSession) this.flags;
				android.content.Context ctx = (android.content.Context) this.context;
				// A null return is reported as "downloaded". Any other string is an error code,
				// among them "link_expired", "cancelled" and "network".
				String downloadTo = app.session.UpdateClient.downloadTo(
						str, File, StoredSession, new app.pdf.UpdateProgressListener(UpdateActivity, 0));
				// An expired link is fetched anew and retried once, if the server still offers the same update.
				if ("link_expired".equals(downloadTo)) {
					licensing.LicenseResult check =
							app.pdf.AppHelper.getUpdateConfig(ctx).checkForUpdate(
									app.pdf.AppHelper.buildUpdateRequest(ctx));
					// The retry happens only if the fresh check succeeds and names the same
					// release id, so the file stays tied to this release. The retry uses the
					// returned link and progress listener 1.
					if (check.kind && ((app.session.SessionCookie) check.data).release.id == StoredSession.id) {
						downloadTo = app.session.UpdateClient.downloadTo(
								(String) check.payload, File, StoredSession,
								new app.pdf.UpdateProgressListener(UpdateActivity, 1));
					}
				}
				if (downloadTo == null) {
					app.pdf.AppHelper.getUpdateConfig(ctx).reportEvent(
							app.pdf.AppHelper.getInstallId(ctx), StoredSession.id, "downloaded", null);
				} else if (!"cancelled".equals(downloadTo) && !"network".equals(downloadTo)) {
					// Cancellations and network errors are not reported.
					app.pdf.AppHelper.getUpdateConfig(ctx).reportEvent(
							app.pdf.AppHelper.getInstallId(ctx), StoredSession.id, "failed", downloadTo);
				}
				// The activity gets the final code in every case, including a failed retry.
				UpdateActivity.runOnUiThread(
						new app.activation.LicenseTask(UpdateActivity, downloadTo, File, StoredSession, 4));
				break;
			}
		}
	}
}
