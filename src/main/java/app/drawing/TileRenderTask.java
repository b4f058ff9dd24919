/*
 * Draws a batch of page tiles into one offscreen bitmap off the UI thread and posts the result
 * back to the board view. It reuses the board's pending bitmap when the size matches, fills each
 * tile white, and lets each slot's document render into the tile's clip. It then posts a
 * BitmapApplier. The board's render generation is checked before starting and before each tile, so
 * a newer request stops this one.
 */
package app.drawing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.vellevo.pdf.BoardView;

import java.io.IOException;
import java.util.ArrayList;

public final class TileRenderTask implements Runnable {
    public final BoardView board;
    public final int generation, tileWidth, tileHeight;
    /**
     * Parallel lists: pages holds PageSlot entries and pageRects holds the RectF with the same
     * index, in bitmap pixels.
     */
    public final ArrayList pages, pageRects;
    public final float offsetX, offsetY, scale;
    public final BoardState state;

    /**
     * The third and fourth ints become the bitmap width and height, and the three floats are kept
     * in order as offsetX, offsetY and scale.
     */
    public TileRenderTask(BoardView board, int generation, int tileWidth, int tileHeight,
                          ArrayList pages, ArrayList pageRects, float offsetX, float offsetY,
                          float scale, BoardState state) {
        this.board = board;
        this.generation = generation;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.pages = pages;
        this.pageRects = pageRects;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.scale = scale;
        this.state = state;
    }

    @Override
    public final void run() {
        BoardView boardView = board;
        int renderGen = generation;
        int width = tileWidth, height = tileHeight;
        ArrayList pages = this.pages;
        ArrayList rects = pageRects;
        if (renderGen == boardView.renderGeneration) {
            Bitmap bitmap;
            // Nulling the field under the lock gives this task sole use of the bitmap it took.
            synchronized (boardView.bitmapLock) {
                bitmap = boardView.pendingBitmap;
                boardView.pendingBitmap = null;
            }
            Bitmap bitmap2, bitmap3 = bitmap;
            try {
                // Reuse the pending bitmap only when it already has the target size.
                if (bitmap3 == null || bitmap3.getWidth() != width || bitmap3.getHeight() != height) {
                    if (bitmap3 != null) bitmap3.recycle();
                    bitmap3 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                }
                bitmap3.eraseColor(Color.TRANSPARENT);
                Canvas c = new Canvas(bitmap3);
                Paint p = new Paint(); p.setColor(Color.WHITE);
                Rect clip = new Rect();
                for (int i = 0; i < pages.size() && renderGen == boardView.renderGeneration; i++) {
                    RectF rf = (RectF) rects.get(i);
                    // Snaps the tile outward to whole pixels and clamps it to the bitmap: left
                    // -3.5 becomes 0, and right 120.2 with width 100 becomes 100. A tile fully
                    // outside the bitmap gives an empty clip and is skipped.
                    int l = Math.max(0, (int) Math.floor(rf.left));
                    int t = Math.max(0, (int) Math.floor(rf.top));
                    int r = Math.min(width, (int) Math.ceil(rf.right));
                    int b = Math.min(height, (int) Math.ceil(rf.bottom));
                    clip.set(l, t, r, b);
                    if (!clip.isEmpty()) {
                        c.drawRect(rf, p);
                        ((PageSlot) pages.get(i)).document.renderPageToBitmap(((PageSlot) pages.get(i)).pageIndex, bitmap3, rf, clip);
                    }
                }
                bitmap2 = bitmap3;
            } catch (OutOfMemoryError e) {
                if (bitmap3 != null) bitmap3.recycle();
                // After out-of-memory only a BoardAction is posted, never an applier.
                boardView.post(new BoardAction(boardView, 0));
                return;
            } catch (IOException | RuntimeException e) {
                // Rendering failed: there is no finished bitmap.
                bitmap2 = null;
            }
            // On success the drawn bitmap goes third and the fourth argument is null; on failure
            // the third is null and the used bitmap goes fourth.
            Bitmap bitmap4 = bitmap2 == null ? bitmap3 : null;
            boardView.post(new BitmapApplier(boardView, bitmap4, bitmap2, renderGen, scale, offsetX, offsetY, state));
        }
    }
}
