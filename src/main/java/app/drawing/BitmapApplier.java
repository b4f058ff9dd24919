/*
 * Delivers a rendered bitmap to the board on run. Any stale bitmap is first passed to
 * offerReusableBitmap. If the generation matches board.renderGeneration and the board has a pageBitmap, the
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
    public final int generation;
    public final BoardState state;

    public BitmapApplier(BoardView board, Bitmap staleBitmap, Bitmap newBitmap, int generation,
            float zoom, float offsetX, float offsetY, BoardState state) {
        this.board = board;
        this.staleBitmap  = staleBitmap;
        this.newBitmap = newBitmap;
        this.generation = generation;
        this.zoom = zoom;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.state = state;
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

        int current = board.renderGeneration;
        // A mismatched generation means the result belongs to an older render request, so it is not
        // shown.
        if (this.generation != current || board.pageBitmap == null) {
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
            board.renderViewport = this.state;
            board.invalidate();
        }
    }
}
