/*
 * Turns a click into a grouped edit of the current selection. When shapes are selected, it submits
 * a ShapeGroup built from them and the stored color to the active viewport, re-renders the pages
 * and refreshes the page controls.
 */
package app.drawing;

import android.view.View;

import com.vellevo.pdf.BoardView;
import com.vellevo.pdf.MainActivity;

import java.util.ArrayList;

public final class SelectionActionListener implements View.OnClickListener {
    public final BoardView board;
    public final int color;

    public SelectionActionListener(BoardView board, int color) {
        this.board = board;
        this.color = color;
    }

    @Override
    public final void onClick(View view) {
        if (!board.selectedItems.isEmpty()) {
            Shape[] items = board.selectedItems.toArray(new Shape[0]);
            board.currentBoard().addElement(new ShapeGroup(items, color));
            board.refresh();
            BoardListener listener = board.listener;
            // The listener is cast to MainActivity, so any other listener type would throw here.
            if (listener != null) ((MainActivity) listener).updatePageControls();
        }
    }
}
