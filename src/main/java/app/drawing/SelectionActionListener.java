/*
 * Turns a click into a grouped edit of the current selection. When shapes are selected, it submits
 * a ShapeGroup built from them and the stored mode to the active viewport, re-renders the pages
 * and refreshes the page controls.
 */
package app.drawing;

import android.view.View;

import com.vellevo.pdf.BoardView;
import com.vellevo.pdf.MainActivity;

import java.util.ArrayList;

public final class SelectionActionListener implements View.OnClickListener {
    public final BoardView board;
    public final int mode;

    public SelectionActionListener(BoardView boardViewIn, int buttonIndexIn) {
        board = boardViewIn;
        mode = buttonIndexIn;
    }

    @Override
    public final void onClick(View view) {
        BoardView boardView = board;
        int buttonIndex = mode;
        if (!boardView.selectedItems.isEmpty()) {
            Shape[] items = (Shape[]) boardView.selectedItems.toArray(new Shape[0]);
            boardView.currentBoard().addElement(new ShapeGroup(items, buttonIndex));
            boardView.refresh();
            BoardListener listener = boardView.listener;
            // The listener is cast to MainActivity, so any other listener type would throw here.
            if (listener != null) ((MainActivity) listener).updatePageControls();
        }
    }
}
