/*
 * Handles the confirm button of a page-number dialog. It parses the trimmed text and clamps it
 * into 1..maxPage. It then moves the board to that page as a zero-based index and refreshes the
 * page controls.
 */
package app.drawing;

import android.content.DialogInterface;
import android.widget.EditText;

import com.vellevo.pdf.MainActivity;

public final class PageNumberDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final EditText input;
    public final int maxPage;

    public PageNumberDialogListener(MainActivity activity, EditText input, int maxPage) {
        this.activity = activity;
        this.input = input;
        this.maxPage = maxPage;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        EditText input = this.input;
        MainActivity activity = this.activity;
        int total = this.maxPage;
        int value;
        try {
            value = Integer.parseInt(input.getText().toString().trim());
        } catch (NumberFormatException ignored) {
            // 잘못된 입력은 닫기만 해 현재 화면 상태를 보존한다.
            return;
        }
        // With maxPage 12, input 0 goes to page 1 (index 0) and input 40 to page 12 (index 11); if
        // maxPage is 0, any number ends at index 0.
        activity.board.scrollToPage(Math.max(1, Math.min(total, value)) - 1);
        activity.updatePageControls();
    }
}
