/*
 * Reports the outcome of a print write to the framework callback. Success reports all pages
 * written. A failure with a canceled signal reports cancellation, and any other failure reports
 * the stored message.
 */
package app.drawing;

import android.os.CancellationSignal;
import android.print.PageRange;
import android.print.PrintDocumentAdapter;

public final class WriteCompletion implements Runnable {
    public final boolean success;
    public final PrintDocumentAdapter.WriteResultCallback callback;
    public final CancellationSignal signal;
    public final String message;

    public WriteCompletion(boolean success, PrintDocumentAdapter.WriteResultCallback callback,
                           CancellationSignal signal, String message) {
        this.success = success;
        this.callback = callback;
        this.signal = signal;
        this.message = message;
    }

    @Override
    public void run() {
        boolean success = this.success;
        PrintDocumentAdapter.WriteResultCallback callback = this.callback;
        // Cancellation is checked only after a failure, so a successful write is reported as
        // finished even if the signal was canceled meanwhile.
        if (success) {
            callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
        } else if (signal.isCanceled()) {
            callback.onWriteCancelled();
        } else {
            callback.onWriteFailed(message);
        }
    }
}
