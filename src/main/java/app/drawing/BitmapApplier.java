/*
 * Delivers a rendered bitmap to the board on run. Any stale bitmap is first passed to
 * offerReusableBitmap. If the page matches board.renderGeneration and the board has a pageBitmap, the
 * new bitmap becomes previewBitmap along with the zoom, offsets and state it was rendered for, and
 * the view is invalidated; otherwise it goes straight to offerReusableBitmap.
 */
package app.drawing;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.vellevo.pdf.BoardView;

public final class BitmapApplier implements Runnable {
    public final Bitmap staleBitmap;
    public final Bitmap newBitmap;
    public final float offsetY;
    public final float zoom;
    public final BoardView board;
    public final float offsetX;
    public final int page;
    public final BoardState history;

    public BitmapApplier(BoardView boardView, Bitmap stAle, Bitmap newBmp, int pageIndex,
            float zoomLevel, float oX, float oY, BoardState renderedBoardState) {
        this.board = boardView;
        this.staleBitmap  = stAle;
        this.newBitmap = newBmp;
        this.page = pageIndex;
        this.zoom = zoomLevel;
        this.offsetX = oX;
        this.offsetY = oY;
        this.history = renderedBoardState;
    }

    public final void run() {
        RectF scratch = BoardView.scratchRect;
        BoardView board = this.board;
        if (this.staleBitmap != null) {
            board.offerReusableBitmap(this.staleBitmap);
        }
        if (this.newBitmap == null) {
            return;
        }

        int generation = board.renderGeneration;
        // A mismatched page means the result belongs to an older render request, so it is not
        // shown.
        if (this.page != generation || board.pageBitmap == null) {
            board.offerReusableBitmap(this.newBitmap);
        } else {
            Bitmap previous = board.previewBitmap;
            if (previous != null) {
                // The preview being replaced is handed to offerReusableBitmap, not dropped silently.
                board.offerReusableBitmap(previous);
            }
            board.previewBitmap = this.newBitmap;
            board.previewScale = this.zoom;
            board.previewOffsetX = this.offsetX;
            board.previewOffsetY = this.offsetY;
            board.renderViewport = this.history;
            board.invalidate();
        }
    }
}
