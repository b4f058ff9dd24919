/*
 * Runs one of five background jobs chosen by kind, and target, argument and extra are cast to
 * different types for each job. Kind 0 hands a page bitmap back to the board's cache, and 1 saves
 * a bitmap as a PNG to the gallery. Kind 2 copies a picked document into the cache while hashing
 * it, then imports it. Kind 3 fills the update screen from a license result. Any other value runs
 * the update check and schedules the next one.
 *
 * Runs one of two background jobs, picked by taskId, with six untyped arguments cast inside each
 * case. Job 0 installs an opened PDF as the current document: it lays out the pages, builds a
 * fresh BoardState with the restored elements, updates PenSettings and the activity, and closes
 * the old document later. Any other id writes the given document as a PDF into a print descriptor
 * and reports the result back on the UI thread.
 */
package app.drawing;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PrintDocumentAdapter;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import app.activation.TaskRunnable;
import app.calc.controls.MultiClickListener;
import app.calc.ops.BitmapHolder;
import app.pdf.AppHelper;
import app.pdf.ButtonClickListener;
import app.session.SessionCookie;
import app.session.StoredSession;
import com.vellevo.pdf.BoardView;
import com.vellevo.pdf.MainActivity;
import com.vellevo.pdf.R;
import com.vellevo.update.android.UpdateActivity;
import licensing.LicenseResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public final class BackgroundTask implements Runnable {
    public final int kind;
    public final Object target, argument, extra;
    public final int taskId;
    /**
     * The types of these fields depend on taskId, and a mismatch fails with a ClassCastException
     * in run.
     */
    public final Object owner, source, data, path, label, more;

    /**
     * The int selects the job; the three objects are stored as target, argument and extra in that
     * order, and the types they need depend on the job.
     */
    public BackgroundTask(Object target, Object argument, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
        this.extra = extra;
        taskId = -1;
        owner = source = data = path = label = more = null;
    }

    public BackgroundTask(Object a, Object b, Object c, Object d, Object e, Object f, int taskId) {
        this.taskId = taskId;
        this.owner = a;
        this.source = b;
        this.data = c;
        this.path = d;
        this.label = e;
        this.more = f;
        this.kind = -1;
        this.target = this.argument = this.extra = null;
    }

    @Override
    public final void run() {
        if (taskId >= 0) {
            runDocumentTask();
            return;
        }
        switch (kind) {
            case 0: {
                BoardView board = (BoardView) target;
                PageSlot slot = (PageSlot) argument;
                Bitmap bitmap = (Bitmap) extra;
                // The slot leaves the queue whatever the outcome, and a null bitmap sends it to
                // renderingPages instead of the cache.
                board.queuedPages.remove(slot);
                if (bitmap == null) {
                    board.renderingPages.add(slot);
                } else if (board.visiblePages.contains(slot)) {
                    // Only a slot still in visiblePages is cached, and any bitmap it replaces is
                    // recycled; otherwise the new bitmap is recycled below.
                    Bitmap old = board.bitmapCache.put(slot, bitmap);
                    if (old != null) old.recycle();
                    board.invalidate();
                } else {
                    bitmap.recycle();
                }
                break;
            }
            case 1: {
                MainActivity activity = (MainActivity) target;
                String filename = (String) argument;
                Bitmap bitmap = (Bitmap) extra;
                String uri = null;
                try {
                    uri = StorageUtil.saveFile(activity, filename, "image/png", true, new BitmapHolder(4, bitmap));
                } catch (IOException | RuntimeException e) {}
                bitmap.recycle();
                activity.runOnUiThread(new TaskRunnable(activity, uri, 1));
                break;
            }
            case 2: {
                MainActivity activity = (MainActivity) target;
                Uri uri = (Uri) argument;
                String token = (String) extra;
                File out = null;
                String fingerprint;
                // Copy the picked document into the cache while hashing it.
                try {
                    File dir = new File(activity.getCacheDir(), "pdf");
                    if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("no cache dir");
                    // Each copy gets a name built from the current time in milliseconds.
                    out = new File(dir, "doc_" + System.currentTimeMillis() + ".pdf");
                    MessageDigest md = MessageDigest.getInstance("SHA-256");
                    // Bytes are hashed as they pass through the DigestOutputStream, so the digest
                    // covers exactly what was written to the cache file.
                    try (InputStream in = activity.getContentResolver().openInputStream(uri);
                         OutputStream os = new DigestOutputStream(new FileOutputStream(out), md)) {
                        if (in == null) throw new IOException("cannot open");
                        byte[] buf = new byte[65536];
                        int n;
                        while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
                    }
                    fingerprint = MainActivity.toHex(md.digest());
                } catch (IOException | RuntimeException | NoSuchAlgorithmException | OutOfMemoryError e) {
                    // Any failure, including out-of-memory, deletes the partial copy and posts
                    // ActionTask kind 5, and importPdf is skipped.
                    if (out != null) out.delete();
                    activity.runOnUiThread(new ActionTask(activity, 5));
                    break;
                }
                // importPdf is called on this task's thread, not posted to the UI thread.
                activity.importPdf(out, fingerprint, token);
                break;
            }
            case 3: {
                UpdateActivity activity = (UpdateActivity) target;
                LicenseResult result = (LicenseResult) argument;
                Context context = (Context) extra;
                // A finishing activity gets no new layout.
                if (activity.isFinishing()) return;
                activity.updateInfo = result;
                SessionCookie info = (SessionCookie) result.data;
                if (result.hasUpdate()) {
                    // required only ever turns on here, so an earlier required result keeps the
                    // screen required.
                    activity.required = activity.required || result.isRequired();
                    // The release id is stored as required_code for a required update and 0
                    // otherwise.
                    AppHelper.getUpdatePrefs(context).edit().putLong("required_code", result.isRequired() ? info.release.id : 0L).apply();
                    StoredSession release = ((SessionCookie) activity.updateInfo.data).release;
                    activity.resetLayout();
                    String kicker = activity.isArabic ? "تحديث جديد لـ " : "New update for ";
                    activity.addHeader(kicker.concat(activity.appName()));
                    String version = activity.isArabic ? "الإصدار " : "Version ";
                    activity.addMessage(version + UpdateActivity.isolateText(release.name) + "  ·  " + UpdateActivity.isolateText(UpdateActivity.formatSize(release.size)), 16, -16044724, 6);
                    if (activity.required) activity.addMessage(activity.isArabic ? "التحديث ده لازم عشان تكمّل استخدام البرنامج." : "This update is required to keep using the app.", 15, -1754827, 10);
                    String notes = release.notes;
                    if (notes != null && !notes.trim().isEmpty()) {
                        TextView body = activity.addMessage(notes.trim(), 15, -10785925, 12);
                        body.setGravity(Gravity.START);
                        body.setLineSpacing(0f, 1.2f);
                    }
                    activity.messageView = activity.addMessage("", 14, -10785925, 12);
                    activity.messageView.setVisibility(View.GONE);
                    activity.addButton(activity.isArabic ? "تحديث دلوقتي" : "Update now", -16732433, new ButtonClickListener(activity, 3));
                    // A required update shows no Later button.
                    if (!activity.required) activity.addButton(activity.isArabic ? "بعدين" : "Later", -1446157, new MultiClickListener(activity, release, 3));
                } else if (result.kind) {
                    // A successful check without an update clears required_code, and the comment
                    // decides between the activation message and the up-to-date message.
                    AppHelper.getUpdatePrefs(context).edit().putLong("required_code", 0L).apply();
                    String comment = info.reason;
                    activity.resetLayout();
                    activity.addHeader(activity.appName());
                    if ("license_required".equals(comment)) {
                        activity.addMessage(activity.isArabic ? "التحديثات بتوصل للأجهزة المفعّلة بس. فعّل البرنامج أو كلّم خدمة عملاء ACME:" : "Updates reach activated devices only. Activate the app or contact ACME customer service:", 16, -16044724, 10);
                        activity.addMessage("WhatsApp +1 555 010 0000\nsupport@helpdesk.example", 15, -10785925, 8).setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                    } else activity.addMessage(activity.isArabic ? "عندك أحدث إصدار." : "You have the latest version.", 16, -16044724, 10);
                    activity.addButton(activity.isArabic ? "تمام" : "OK", -1446157, new ButtonClickListener(activity, 2));
                } else activity.showError(activity.isArabic ? "مش قادر أوصل لسيرفر التحديثات. اتأكد من الإنترنت وجرب تاني." : "Can't reach the update server. Check the internet connection and try again.");
                break;
            }
            default: {
                Context context = (Context) target;
                SharedPreferences prefs = (SharedPreferences) argument;
                MainActivity activity = (MainActivity) extra;
                try {
                    // Exceptions from the check are not caught here, but the finally block still
                    // resets AppHelper.initialized.
                    LicenseResult result = AppHelper.getUpdateConfig(context).checkForUpdate(AppHelper.buildUpdateRequest(context));
                    // Schedule the next check: server-provided delay, else one day on success or one hour on error.
                    long delayMs;
                    // nextCheckSeconds is in seconds, so 600 gives 600000 ms; zero or a negative value falls
                    // back to the defaults.
                    if (result.kind && ((SessionCookie) result.data).nextCheckSeconds > 0L) delayMs = ((SessionCookie) result.data).nextCheckSeconds * 1000L;
                    else delayMs = result.kind ? 86400000L : 3600000L;
                    // next_check stores an absolute time. last_result is the status, or
                    // status:reason, on success, and error: followed by the error on failure.
                    android.content.SharedPreferences.Editor editor = prefs.edit().putLong("next_check", delayMs + System.currentTimeMillis())
                            .putString("last_result", result.kind ? ((SessionCookie) result.data).status + (((SessionCookie) result.data).reason != null ? ":" + ((SessionCookie) result.data).reason : "") : "error:" + (String) result.text);
                    // required_code is only rewritten on success, so a failed check keeps the
                    // stored value.
                    if (result.kind) editor.putLong("required_code", result.isRequired() ? ((SessionCookie) result.data).release.id : 0L);
                    editor.apply();
                    if (result.hasUpdate()) {
                        boolean required = result.isRequired();
                        // An optional update is snoozed when snoozed_code matches this release's
                        // release id and snoozed_until is still ahead; a required one is never
                        // snoozed and always launches.
                        boolean snoozed = !required && prefs.getLong("snoozed_code", 0L) == ((SessionCookie) result.data).release.id && System.currentTimeMillis() < prefs.getLong("snoozed_until", 0L);
                        if (required || !snoozed) activity.runOnUiThread(() -> AppHelper.launchUpdate(activity, required));
                    }
                } finally {
                    AppHelper.busy = false;
                }
            }
        }
    }

    /** The document jobs: 0 installs an opened PDF, any other id writes a print. */
    public final void runDocumentTask() {
        switch (taskId) {
            case 0: {
                MainActivity activity = (MainActivity) owner;
                PdfDocumentHandle prep = (PdfDocumentHandle) source;
                float[] ratios = (float[]) data;
                String key = (String) path;
                String name = (String) label;
                ArrayList<Shape> prevElements = (ArrayList<Shape>) more;
                // The key check stops the same document from being installed twice.
                if (activity.isFinishing() || key.equals(activity.documentKey)) {
                    // Finishing, or this document is already open: discard.
                    prep.close();
                    activity.setEmptyState(false);
                    break;
                }
                // Notes for the current document are saved before its state is replaced.
                activity.saveNotes();
                final PdfDocumentHandle oldDoc = activity.openDocument;
                final BoardState vp = new BoardState();
                // Pages are 1000 units wide, stacked with a 12-unit gap.
                float top = 12f, w = 1000f;
                for (int i = 0; i < ratios.length; ++i) {
                    // Height is width divided by the width-to-height ratio: a ratio of 0.75 gives
                    // 1333.3, so page 0 spans 12 to 1345.3 and page 1 starts at 1357.3.
                    final float d = w / ratios[i];
                    vp.pages.add(new PageSlot(prep, i,
                            new RectF(0, top, w, top + d)));
                    top += d + 12f;
                }
                vp.elements.addAll(prevElements);
                vp.restoredCount = prevElements.size();
                final PenSettings ss = PenSettings.getInstance();
                // The new state becomes the only layer in PenSettings.
                ss.layers.clear();
                ss.layers.add(vp);
                ss.documentKey = key;
                ss.documentName = name;
                activity.openDocument = prep;
                activity.documentKey = key;
                activity.documentName = name;
                activity.board.clearSelection();
                activity.setEmptyState(false);
                activity.setToolbarCollapsed(true);
                activity.board.refresh();
                activity.updatePageControls();
                if (!prevElements.isEmpty()) {
                    activity.showToast(activity.getString(R.string.notes_restored));
                }
                // Close the previous document a little later.
                if (oldDoc != null && oldDoc != prep) {
                    // The check against prep keeps the handle now in use from being closed.
                    activity.board.postDelayed(new DeferredAction(2, oldDoc), 1500);
                }
                break;
            }
            default: {
                PrintDocumentTask adapter = (PrintDocumentTask) owner;
                ParcelFileDescriptor target = (ParcelFileDescriptor) source;
                BoardState doc = (BoardState) data;
                List entries = (List) path;
                CancellationSignal cancel = (CancellationSignal) label;
                PrintDocumentAdapter.WriteResultCallback callback = (PrintDocumentAdapter.WriteResultCallback) more;
                boolean ok = false;
                String err = null;
                // Try-with-resources closes the stream; if the export throws, even on running out
                // of memory, ok stays false and err holds the message.
                try (FileOutputStream out = new FileOutputStream(target.getFileDescriptor())) {
                    ok = AppHelper.exportPdf(doc, entries, out,
                            new BitmapHolder(5, cancel));
                } catch (IOException | RuntimeException | OutOfMemoryError e) {
                    err = e.getMessage();
                }
                // The callback is answered on the UI thread through WriteCompletion.
                adapter.activity.runOnUiThread(new WriteCompletion(ok, callback, cancel, err));
                break;
            }
        }
    }
}
