/*
 * Runnable whose effect depends on mode. Mode 0 sets a PenSettings tool to 7, mode 1 sets it
 * to 8, and any other mode closes a PdfDocumentHandle.
 */
package app.drawing;

public final class DeferredAction implements Runnable {
    public final int mode;
    public final Object target;

    public DeferredAction(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void run() {
        int mode = this.mode;
        Object target = this.target;
        switch (mode) {
            case 0: {
                PenSettings state = (PenSettings) target;
                state.tool = 7;
                return;
            }
            case 1: {
                PenSettings state = (PenSettings) target;
                state.tool = 8;
                return;
            }
            // The target must have the type its mode expects; here a target that is not a
            // PdfDocumentHandle throws ClassCastException.
            default:
                ((PdfDocumentHandle) target).close();
                return;
        }
    }
}
