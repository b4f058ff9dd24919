/*
 * Pairs a page of a PdfDocumentHandle with its rectangle on the board; BackgroundTask creates one
 * per page when it lays out a document.
 */
package app.drawing;

import android.graphics.RectF;

/** One page of a PDF and where it sits on the board. */
public final class PageSlot {
    public final PdfDocumentHandle document;
    public final int pageIndex;
    /** Where the page sits, in board coordinates. */
    public final RectF bounds;

    public PageSlot(PdfDocumentHandle doc, int pageIndex, RectF bounds) {
        this.document = doc;
        this.pageIndex = pageIndex;
        this.bounds = bounds;
    }
}
