/*
 * Runs one menu or toolbar action on a MainActivity, picked by action. Some actions only hand off:
 * 13 and 14 close the panel and pass a new ActionTask 4 or 2 to withWriteAccess, so the export or
 * PNG save runs in that second task. Unlisted values, such as 16, open the calibration menu
 * through ToolMenu mode 2.
 */
package app.drawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import app.pdf.AppHelper;
import com.vellevo.pdf.BoardView;
import com.vellevo.pdf.MainActivity;
import com.vellevo.pdf.R;

public final class ActionTask implements Runnable {
    public final int action;
    public final MainActivity activity;

    public ActionTask(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity a = activity;
        switch (action) {
            case 1: {
                a.confirmClear();
                break;
            }
            case 4: {
                MainActivity.exportDocument(a);
                break;
            }
            case 5: {
                a.showToast(a.getString(R.string.pdf_failed));
                break;
            }
            case 0: {
                a.showToast(a.getString(R.string.pdf_failed));
                break;
            }
            case 10: {
                // Resets the view: stops any fling, then sets both offsets to 0 and zoom to 1,
                // while angle keeps its value.
                final BoardView board = a.board;
                board.scroller.forceFinished(true);
                board.flinging = false;
                final BoardState state = board.currentBoard();
                state.offsetY = 0f;
                state.offsetX = 0f;
                state.zoom = 1f;
                board.refresh();
                break;
            }
            case 8: {
                a.calibrate(2);
                break;
            }
            case 6: {
                a.calibrate(0);
                break;
            }
            case 9: {
                a.calibrate(3);
                break;
            }
            case 3: {
                a.updateToolbar();
                break;
            }
            case 15: {
                // Printing needs an open PDF and a print service; a RuntimeException from print
                // shows a failure toast instead of escaping.
                a.closePanel();
                if (!MainActivity.currentDocument().hasPages()) {
                    a.showToast(a.getString(R.string.open_pdf_first));
                    break;
                }
                final android.print.PrintManager pm =
                        (android.print.PrintManager) a.getSystemService(Context.PRINT_SERVICE);
                if (pm == null) {
                    a.showToast(a.getString(R.string.print_failed));
                    break;
                }
                // PrintDocumentTask gets the page count, the document and the render entries built from
                // that document.
                final int pageCount = MainActivity.currentDocument().pages.size();
                BoardState doc = MainActivity.currentDocument();
                final java.util.ArrayList pages =
                        AppHelper.buildRenderData(MainActivity.currentDocument())
                                .texts;
                try {
                    pm.print("SamplePDF", new PrintDocumentTask(a, pageCount, doc, pages), null);
                } catch (RuntimeException ex) {
                    a.showToast(a.getString(R.string.print_failed));
                }
                break;
            }
            case 14: {
                a.closePanel();
                // Case 2 does the PNG save when this nested task runs.
                a.withWriteAccess(new ActionTask(a, 2));
                break;
            }
            case 13: {
                a.closePanel();
                a.withWriteAccess(new ActionTask(a, 4));
                break;
            }
            case 12: {
                // Inserting an image needs an open PDF; otherwise a toast asks the user to open
                // one first.
                if (!MainActivity.currentDocument().hasPages()) {
                    a.showToast(a.getString(R.string.open_pdf_first));
                } else {
                    a.launchFilePicker("image/*", 11);
                }
                break;
            }
            case 11: {
                a.launchFilePicker("application/pdf", 13);
                break;
            }
            case 7: {
                a.calibrate(1);
                break;
            }
            default: {
                // Anchors the calibration menu to the settings button.
                a.showPanel(a.findViewById(R.id.btn_settings), new ToolMenu(a, 2));
                break;
            }
            // Saves the board as a PNG image.
            case 2: {
                // Although it sits after default, this case is still reached by its label 2; it
                // stops at once if the board has no size yet.
                final int vw = a.board.getWidth();
                final int vh = a.board.getHeight();
                if (vw == 0 || vh == 0) {
                    break;
                }
                Bitmap bmp;
                try {
                    // The allocation failure is caught, so a large board shows a save error
                    // instead of crashing.
                    bmp = Bitmap.createBitmap(vw, vh, Bitmap.Config.ARGB_8888);
                } catch (OutOfMemoryError e) {
                    a.showToast(a.getString(R.string.save_failed));
                    break;
                }
                final BoardView board = a.board;
                final BoardState doc = MainActivity.currentDocument();
                if (board.pageBitmap != null) {
                    final int bw = board.getWidth();
                    final int bh = board.getHeight();
                    final Canvas canvas = new Canvas(bmp);
                    // The bitmap has the board's own size, so this scale is 1 on both axes.
                    canvas.scale((float) bmp.getWidth() / bw, (float) bmp.getHeight() / bh);
                    canvas.drawColor(Color.WHITE);
                    // PDF pages are drawn only when the exported document is the one the board
                    // shows.
                    if (doc == board.currentBoard()) {
                        board.drawPages(canvas, doc);
                    }
                    // Draw the shapes onto the board's layer, then copy the layer onto the image.
                    board.pageBitmap.eraseColor(Color.TRANSPARENT);
                    // The board's matrix places the shapes over the pages drawn above, and the
                    // layer was erased just before, so only this document's shapes are copied.
                    board.pageCanvas.setMatrix(board.boardMatrix(doc));
                    BoardView.drawItems(doc, board.pageCanvas, null);
                    canvas.drawBitmap(board.pageBitmap, 0f, 0f, board.bitmapPaint);
                }
                // The board is refreshed because its layer bitmap was just overwritten for the
                // export.
                a.board.refresh();
                final String name = a.buildExportName(".png");
                a.showToast(a.getString(R.string.saving));
                // Writing the file runs on a separate thread through BackgroundTask kind 1, so the
                // UI thread only builds the image.
                new Thread(new BackgroundTask(a, name, bmp, 1), "sample-save").start();
                break;
            }
        }
    }
}
