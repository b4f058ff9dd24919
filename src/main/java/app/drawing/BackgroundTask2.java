/*
 * Runs one of two background jobs, picked by taskId, with six untyped arguments cast inside each
 * case. Job 0 installs an opened PDF as the current document: it lays out the pages, builds a
 * fresh BoardState with the restored elements, updates PenSettings and the activity, and closes
 * the old document later. Any other id writes the given document as a PDF into a print descriptor
 * and reports the result back on the UI thread.
 */
package app.drawing;

import android.graphics.RectF;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PrintDocumentAdapter;

import app.calc.ops.BitmapHolder;
import app.pdf.AppHelper;
import com.vellevo.pdf.MainActivity;
import com.vellevo.pdf.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class BackgroundTask2 implements Runnable {
    public final int taskId;
    /**
     * The types of these fields depend on taskId, and a mismatch fails with a ClassCastException
     * in run.
     */
    public final Object owner, source, data, path, label, extra;

    public BackgroundTask2(Object a, Object b, Object c, Object d, Object e, Object f, int taskId) {
        this.taskId = taskId;
        this.owner = a;
        this.source = b;
        this.data = c;
        this.path = d;
        this.label = e;
        this.extra = f;
    }

    @Override
    public final void run() {
        switch (taskId) {
            case 0: {
                MainActivity activity = (MainActivity) owner;
                PdfDocumentHandle prep = (PdfDocumentHandle) source;
                float[] ratios = (float[]) data;
                String key = (String) path;
                String docPath = (String) label;
                ArrayList<Shape> prevElements = (ArrayList<Shape>) extra;
                final int[] c = MainActivity.paletteColors;
                // The key check stops the same document from being installed twice.
                if (activity.isFinishing() || key.equals(activity.documentKey)) {
                    // Finishing, or this document is already open: discard.
                    prep.close();
                    activity.setEmptyState(false);
                    break;
                }
                // Notes for the current document are saved before its state is replaced.
                activity.saveNotes();
                final PdfDocumentHandle oldDoc = activity.pendingDocument;
                final BoardState vp = new BoardState();
                // Pages are 1000 units wide, stacked with a 12-unit gap.
                float top = 12f, w = 1000f;
                for (int i = 0; i < ratios.length; ++i) {
                    // Height is width divided by the width-to-height ratio: a ratio of 0.75 gives
                    // 1333.3, so page 0 spans 12 to 1345.3 and page 1 starts at 1357.3.
                    final float d = w / ratios[i];
                    vp.pending.add(new PageSlot(prep, i,
                            new RectF(0, top, w, top + d)));
                    top += d + 12f;
                }
                vp.elements.addAll(prevElements);
                vp.pageCount = prevElements.size();
                final PenSettings ss = PenSettings.getInstance();
                // The new state becomes the only layer in PenSettings.
                ss.layers.clear();
                ss.layers.add(vp);
                ss.title = key;
                ss.filePath = docPath;
                activity.pendingDocument = prep;
                activity.documentKey = key;
                activity.documentName = docPath;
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
                PrintAdapter adapter = (PrintAdapter) owner;
                ParcelFileDescriptor target = (ParcelFileDescriptor) source;
                BoardState doc = (BoardState) data;
                List entries = (List) path;
                CancellationSignal cancel = (CancellationSignal) label;
                PrintDocumentAdapter.WriteResultCallback callback = (PrintDocumentAdapter.WriteResultCallback) extra;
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
