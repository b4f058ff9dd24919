/*
 * Print adapter that declares a fixed page count at layout time and writes the document on a
 * separate thread. onLayout answers a cancellation request, or else reports a document info
 * carrying the constructor's page count. onWrite starts a thread named example-print that runs
 * BackgroundTask in task 1 with the destination, document, stored pages, cancellation signal and
 * callback.
 */
package app.drawing;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import com.vellevo.pdf.MainActivity;

import java.util.ArrayList;
import java.util.List;

public final class PrintDocumentTask extends PrintDocumentAdapter {
    public final MainActivity activity;
    public final int pageCount;
    public final BoardState document;
    public final List pages;

    public PrintDocumentTask(MainActivity activity, int pageCount, BoardState document,
                               ArrayList pages) {
        this.activity = activity;
        this.pageCount = pageCount;
        this.document = document;
        this.pages = pages;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) {
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
        } else {
            // The page count passed here comes from the constructor, not from the print
            // attributes.
            PrintDocumentInfo info = new PrintDocumentInfo.Builder("ExamplePDF.pdf")
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(this.pageCount)
                    .build();
            // Passing true tells the framework the layout changed, so it asks for a fresh write.
            callback.onLayoutFinished(info, true);
        }
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                        CancellationSignal cancellationSignal, WriteResultCallback callback) {
        // this.pages is the list stored at construction. The callback goes to the new thread, so
        // onWrite returns without reporting a result itself.
        new Thread(new BackgroundTask(this, destination, document, this.pages, cancellationSignal,
                callback, 1), "example-print").start();
    }
}
