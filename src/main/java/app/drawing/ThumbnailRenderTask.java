/*
 * Does its work where it is run and always sends a result, possibly null, back through the board's
 * message queue.
 */
package app.drawing;

import android.graphics.Bitmap;

import com.vellevo.pdf.BoardView;

import java.io.IOException;

/** Renders a page bitmap off the UI thread and posts it back to the board; the bitmap is null if rendering failed. */
public final class ThumbnailRenderTask implements Runnable {
	public final BoardView board;
	public final PageSlot slot;
	public final int width;
	public final int height;

	public ThumbnailRenderTask(BoardView board, PageSlot slot, int width, int height) {
		this.board = board;
		this.slot = slot;
		this.width = width;
		this.height = height;
	}

	@Override
	public final void run() {
		Bitmap bitmap = null;
		try {
			Bitmap rendered = slot.document.renderPage(slot.pageIndex, width, height);
			// RGB_565 stores two bytes per pixel and drops alpha. The full render is recycled
			// right after copying so its memory is freed early.
			bitmap = rendered.copy(Bitmap.Config.RGB_565, false);
			rendered.recycle();
		} catch (IOException | RuntimeException | OutOfMemoryError e) {
		}
		// Posted even after a failure, so the board always hears that this render has finished.
		this.board.post(new BackgroundTask(this.board, slot, bitmap, 0));
	}
}
