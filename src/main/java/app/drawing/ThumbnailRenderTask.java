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
	public final PageSlot renderer;
	public final int pageIndex;
	public final int zoom;

	public ThumbnailRenderTask(BoardView board, PageSlot renderer, int pageIndex, int zoom) {
		this.board = board;
		this.renderer = renderer;
		this.pageIndex = pageIndex;
		this.zoom = zoom;
	}

	@Override
	public final void run() {
		PageSlot renderer = this.renderer;
		int page = this.pageIndex;
		int zoomLevel = this.zoom;
		Bitmap bitmap = null;
		try {
			Bitmap rendered = renderer.document.renderPage(renderer.pageIndex, page, zoomLevel);
			// RGB_565 stores two bytes per pixel and drops alpha. The full render is recycled
			// right after copying so its memory is freed early.
			bitmap = rendered.copy(Bitmap.Config.RGB_565, false);
			rendered.recycle();
		} catch (IOException | RuntimeException | OutOfMemoryError e) {
		}
		// Posted even after a failure, so the board always hears that this render has finished.
		this.board.post(new BackgroundTask(this.board, renderer, bitmap, 0));
	}
}
