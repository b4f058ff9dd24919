/*
 * Renders pages of a PDF file through a PdfRenderer, which the first call that needs it opens and
 * which is reopened after close. Each page call opens its page and closes it in a finally block,
 * because PdfRenderer allows only one open page at a time. All such methods are synchronized on
 * the handle, so calls from different threads do not overlap.
 */
package app.drawing;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

/** Holds a PdfRenderer for a file, opened on first use. Each call opens and
 * closes the page it needs. */
public final class PdfDocumentHandle {
    public final File file;
    public PdfRenderer renderer;
    public ParcelFileDescriptor descriptor;

    public PdfDocumentHandle(File file) { this.file = file; }

    public final void open() throws IOException {
        // Does nothing when already open; it is not synchronized itself and relies on the
        // synchronized callers in this class.
        if (renderer != null) return;
        // A descriptor left by an earlier open whose renderer failed is closed first.
        if (descriptor != null) descriptor.close();
        descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        renderer = new PdfRenderer(descriptor);
    }

    public final synchronized int getPageCount() throws IOException { open(); return renderer.getPageCount(); }

    public final synchronized float[] getPageSize(int index) throws IOException {
        open();
        final PdfRenderer.Page page = renderer.openPage(index);
        try { return new float[]{page.getWidth(), page.getHeight()}; }
        finally { page.close(); }
    }

    public final synchronized float getPageAspectRatio(int index) throws IOException {
        open();
        final PdfRenderer.Page page = renderer.openPage(index);
        // Width over height, so a 612 by 792 page gives about 0.773.
        try { return (float) page.getWidth() / page.getHeight(); }
        finally { page.close(); }
    }

    /** Renders page {@code index} into a new white bitmap of the given size
     * (at least 1x1). */
    public final synchronized Bitmap renderPage(int index, int width, int height) throws IOException {
        open();
        final PdfRenderer.Page page = renderer.openPage(index);
        Bitmap bitmap;
        try {
            // Bitmap.createBitmap rejects zero sizes, so each side is raised to at least 1; the
            // white fill shows under transparent areas of the page.
            bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        } finally {
            page.close();
        }
        return bitmap;
    }

    /** Renders page {@code index} into {@code target}, scaled and moved onto
     * {@code pageRect}, limited to {@code clip}. */
    public final synchronized void renderPageToBitmap(int index, Bitmap target, RectF pageRect, Rect clip)
            throws IOException {
        open();
        final PdfRenderer.Page page = renderer.openPage(index);
        try {
            final Matrix m = new Matrix();
            // Maps page points onto pageRect: a page 612 points wide drawn into a rect 1224 units
            // wide is scaled by 2, then shifted to the rect's left and top; clip limits which
            // target pixels are drawn.
            m.setScale(pageRect.width() / page.getWidth(),
                    pageRect.height() / page.getHeight());
            m.postTranslate(pageRect.left, pageRect.top);
            page.render(target, clip, m, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        } finally {
            page.close();
        }
    }

    /** Renders page {@code index} to fill {@code target}. */
    public final synchronized void renderPageInto(int index, Bitmap target) throws IOException {
        open();
        final PdfRenderer.Page page = renderer.openPage(index);
        // With no clip or transform, PdfRenderer stretches the page over the whole target.
        try { page.render(target, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY); }
        finally { page.close(); }
    }

    public final synchronized void close() {
        // Errors while closing are ignored and both fields are cleared, so a later call opens the
        // file afresh.
        try {
            if (renderer != null) renderer.close();
            if (descriptor != null) descriptor.close();
        } catch (IOException | IllegalStateException ignored) { }
        renderer = null; descriptor = null;
    }
}
