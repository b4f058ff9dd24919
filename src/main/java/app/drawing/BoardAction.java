/*
 * Runs one board operation picked by the action code: 1 scales the selection by 0.8, 2 scales it
 * by 1.25, 0 sets board.rendering, and any other code deletes the selection.
 */
package app.drawing;

import com.vellevo.pdf.BoardView;

/** Runs one board action chosen by index: set the rendering flag, shrink or enlarge the selection, or delete it. */
public final class BoardAction implements Runnable {
    public final int action;
    public final BoardView board;

    public BoardAction(BoardView board, int action) {
        this.action = action;
        this.board = board;
    }

    public final void run() {
        int i = this.action;
        BoardView board = this.board;
        switch (i) {
            default:
                board.deleteSelection();
                return;
            case 1: {
                board.scaleSelection(0.8F);
                return;
            }
            case 2: {
                board.scaleSelection(1.25F);
                return;
            }
            case 0:
                // leaves the switch to set the flag below
        }
        // Only case 0 reaches this line; every other branch returns inside the switch.
        board.rendering = true;
    }
}
