/*
 * Exports the board's pages to a PDF document, with one class serving in two roles. The instance
 * built with an activity and title runs exportPdf. That method asks PdfAppUtils.createDocument for
 * a document and passes in a second instance as the stream writer, built with a one-element
 * success flag and the progress callback. That instance's write fills the stream through
 * AppHelper.exportPdf and records the result; a cancelled export throws an IOException there, so
 * saveFile drops the unfinished file.
 */
package app.drawing;

import com.vellevo.pdf.MainActivity;

import app.pdf.AppHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class PdfExport implements StreamWriter {
    // The exporting instance holds the activity and title; the writing instance
    // holds the success flag and the progress callback.
    public final Object context;
    public final Object data;
    public final BoardState document;
    public final List pages;

    public PdfExport(MainActivity activity, String title, BoardState document,
                     ArrayList exportPages) {
        this.context = activity;
        this.data = title;
        this.document = document;
        this.pages = exportPages;
    }

    @Override
    public void write(OutputStream output) throws IOException {
        // Only instances from the second constructor can be written; for the first role these
        // casts throw ClassCastException.
        boolean[] success = (boolean[]) this.context;
        DialogProgressListener callback = (DialogProgressListener) this.data;
        success[0] = AppHelper.exportPdf(this.document, this.pages, output, callback);
        if (!success[0]) throw new IOException("cancelled");
    }

    public String exportPdf(DialogProgressListener callback) throws IOException {
        MainActivity activity = (MainActivity) this.context;
        String title = (String) this.data;
        // The array lets the writer report success back to this frame. It stays false unless write
        // sets it, so a stream never written is treated as cancelled.
        boolean[] success = new boolean[]{false};
        String uri = StorageUtil.saveFile(activity, title, "application/pdf",
                false, new PdfExport(success, this.document, this.pages, callback));
        if (!success[0]) {
            throw new IOException("cancelled");
        }
        // The returned string is whatever createDocument returned for the new document.
        return uri;
    }

    public PdfExport(boolean[] context, BoardState document, List pages, DialogProgressListener callback) {
        this.context = context;
        this.document = document;
        this.pages = pages;
        this.data = callback;
    }
}
