/*
 * Click handler for one option button. It writes a fixed width value into the setting that kind
 * selects, then closes popups, empties the option panel and clears the calibration label. Last, it
 * asks the active tool to redraw. Kind 0 sends the width to a SettingCallback; any other kind sets
 * PenSettings.textSize.
 *
 * Handles toolbar clicks by dispatching on a fixed action code to the activity, the board and the
 * current document's state. Undo and redo move shapes between the document's elements list and
 * redoStack, then re-render the pages and refresh the page controls. The other codes navigate
 * pages, open a go-to-page dialog, select tools, toggle panels or the calculator, flip the zoom
 * lock, launch a PDF picker, or show confirmation and about dialogs. Any code not matched by a
 * case falls to the undo branch.
 */
package app.drawing;

import android.app.AlertDialog;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.activation.DialogClickHandler;

import com.vellevo.calc.ui.CalculatorView;
import com.vellevo.pdf.MainActivity;
import com.vellevo.pdf.R;

import java.util.ArrayList;


/** Stores the clicked option's value on a tool setting, then resets the option panel. */
public final class MenuClickListener implements View.OnClickListener {
	public final int kind;
	public final MainActivity activity;
	public final Object target;
	public final float value;
    public final int action;

	public MenuClickListener(MainActivity activity, Object target, float value, int kind) {
		this.kind = kind;
		this.activity = activity;
		this.target = target;
		this.value = value;
		this.action = -1;
	}

	@Override
	public final void onClick(View it) {
		// Built with an action code, the click is a toolbar click.
		if (this.kind < 0) {
			onToolbarClick(it);
			return;
		}
		int kind = this.kind;
		float value = this.value;
		Object target = this.target;
		MainActivity activity = this.activity;
		// target must match kind (a SettingCallback for 0, PenSettings otherwise); a mismatch throws
		// ClassCastException at the cast.
		switch (kind) {
			case 0: {
				SettingCallback callback = (SettingCallback) target;
				callback.setFloatSetting(value);
				activity.hidePopups();
				activity.optionsPanel.removeAllViews();
				activity.calibrationLabel = null;
				ToolMenu menu = activity.activeTool;
				// No tool may be active, in which case nothing is refreshed.
				if (menu != null) {
					menu.showMenu();
				}
				break;
			}
			default: {
				PenSettings settings = (PenSettings) target;
				settings.textSize = value;
				activity.hidePopups();
				activity.optionsPanel.removeAllViews();
				activity.calibrationLabel = null;
				ToolMenu menu = activity.activeTool;
				if (menu != null) {
					menu.showMenu();
				}
				break;
			}
		}
	}


    public final void onToolbarClick(View view) {
        int i = this.action;
        switch (i) {
            // Undo moves the newest element onto redoStack, which case 1 pops;
            // elements below index restoredCount are never removed. Example: restoredCount 3 with 5
            // elements removes index 4, then 3, then stops.
            default: {
                MainActivity mainActivity = this.activity;
                BoardState state = MainActivity.currentDocument();
                if (state.elements.size() > state.restoredCount) {
                    ArrayList<Shape> redoList = state.redoStack;
                    ArrayList<Shape> elements = state.elements;
                    int count = elements.size();
                    Shape shape = elements.get(count - 1);
                    redoList.add(shape);
                    state.elements.remove(count - 1);
                    mainActivity.board.refresh();
                }
                mainActivity.updatePageControls();
                return;
            }
            case 0: {
                this.activity.selectTool(5, view);
                return;
            }
            // Redo pops the most recently undone element and appends it back, so shapes return in
            // the reverse of the order they were undone.
            case 1: {
                BoardState state = MainActivity.currentDocument();
                ArrayList<Shape> redoList = state.redoStack;
                if (!redoList.isEmpty()) {
                    ArrayList<Shape> elements = state.elements;
                    Shape shape = redoList.remove(redoList.size() - 1);
                    elements.add(shape);
                    this.activity.board.refresh();
                }
                this.activity.updatePageControls();
                return;
            }
            case 9: {
                MainActivity mainActivity = this.activity;
                mainActivity.closePanel();
                int pageCount = MainActivity.currentDocument().pages.size();
                if (pageCount == 0) {
                    return;
                }
                EditText input = new EditText(mainActivity);
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                input.setHint("1 - " + pageCount);
                input.setTextSize(24.0F);
                input.setGravity(Gravity.CENTER);
                FrameLayout layout = new FrameLayout(mainActivity);
                layout.setPadding(mainActivity.dpToPx(24.0F), mainActivity.dpToPx(8.0F), mainActivity.dpToPx(24.0F), 0);
                layout.addView(input);
                // PageNumberDialogListener gets the field and the page count to act on the entry
                // when Go is pressed; Cancel just dismisses.
                AlertDialog dialog = (new AlertDialog.Builder(mainActivity)).setTitle(R.string.go_to_page).setView(layout).setPositiveButton(R.string.go, new PageNumberDialogListener(mainActivity, input, pageCount)).setNegativeButton(R.string.cancel, null).create();
                if (dialog.getWindow() != null) {
                    // The keyboard opens together with the dialog.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
                dialog.show();
                return;
            }
            case 3:
            // Both codes launch the same picker for application/pdf with request code 13.
            case 4: {
                this.activity.launchFilePicker("application/pdf", 13);
                return;
            }
            case 7: {
                int page = this.activity.board.currentPage();
                // Stays on the first page; page controls are refreshed either way.
                if (page > 0) {
                    this.activity.board.scrollToPage(page - 1);
                }
                this.activity.updatePageControls();
                return;
            }
            case 8: {
                int page = this.activity.board.currentPage();
                // A negative index means no current page; otherwise the move stops at the last
                // page, pages.size() − 1.
                if (page >= 0) {
                    int pageCount = MainActivity.currentDocument().pages.size();
                    if (page < pageCount - 1) {
                        this.activity.board.scrollToPage(page + 1);
                    }
                }
                this.activity.updatePageControls();
                return;
            }
            case 14: {
                this.activity.closePanel();
                CalculatorView calculator = this.activity.calculator;
                int visibility;
                // Each click flips the calculator between shown and removed from layout.
                if (calculator.getVisibility() == View.VISIBLE) {
                    visibility = View.GONE;
                } else {
                    visibility = View.VISIBLE;
                }
                calculator.setVisibility(visibility);
                return;
            }
            case 16: {
                PenSettings settings = PenSettings.getInstance();
                // Flips the zoom lock, which the lock icon, the selected state and the toast
                // present.
                settings.zoomLocked = (settings.zoomLocked == false);
                ImageView lockButton = (ImageView) this.activity.findViewById(R.id.btn_lock);
                boolean locked = PenSettings.getInstance().zoomLocked;
                lockButton.setImageResource(locked ? R.drawable.ic_lock : R.drawable.ic_lock_open);
                lockButton.setSelected(locked);
                int messageId;
                if (settings.zoomLocked) {
                    messageId = R.string.zoom_locked;
                } else {
                    messageId = R.string.zoom_unlocked;
                }
                this.activity.showToast(this.activity.getString(messageId));
                return;
            }
            case 2: {
                this.activity.confirmClear();
                return;
            }
            case 5: {
                this.activity.closePanel();
                this.activity.runAction(new ActionTask(this.activity, 4));
                return;
            }
            case 13:
                this.activity.setToolbarCollapsed(!this.activity.toolbarCollapsed);
                return;
            case 6: {
                this.activity.togglePanel(view, new ToolMenu(this.activity, 3));
                return;
            }
            case 10: {
                this.activity.togglePanel(view, new ToolMenu(this.activity, 2));
                return;
            }
            case 11: {
                this.activity.selectTool(6, view);
                return;
            }
            case 12: {
                this.activity.closeDocument();
                return;
            }
            case 15: {
                this.activity.confirmExit();
                return;
            }
            case 17: {
                MainActivity mainActivity = this.activity;
                (new AlertDialog.Builder(mainActivity)).setIcon(R.mipmap.ic_launcher).setTitle(R.string.app_version).setMessage(R.string.about_msg).setPositiveButton(android.R.string.ok, null).setNeutralButton(R.string.whatsapp_support, new DialogClickHandler(mainActivity, 2)).setNegativeButton(R.string.license_status, new DialogClickHandler(mainActivity, 3)).show();
                return;
            }
            case 18: {
                this.activity.selectTool(0, view);
                return;
            }
            case 19: {
                this.activity.selectTool(1, view);
                return;
            }
            case 23: {
                this.activity.selectTool(9, view);
                return;
            }
            case 20: {
                this.activity.selectTool(2, view);
                return;
            }
            case 21: {
                this.activity.togglePanel(view, new ToolMenu(this.activity, 1));
                return;
            }
            case 22: {
                this.activity.selectTool(4, view);
                return;
            }
            case 24: {
                PenSettings settings = PenSettings.getInstance();
                int current = settings.tool;
                // When the stored tool index is 2, 5 or 6, it is reset to 0 and the board
                // selection cleared before the panel for that index is toggled.
                if (current == 2 || current == 5 || current == 6) {
                    settings.tool = 0;
                    this.activity.board.clearSelection();
                    this.activity.refreshPanels();
                }
                MainActivity mainActivity = this.activity;
                mainActivity.togglePanel(view, mainActivity.createToolPanel(settings.tool));
                return;
            }
        }
    }

    /**
     * action picks the onClick branch; codes with no case run undo.
     */
    public MenuClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
        this.kind = -1;
        this.target = null;
        this.value = 0f;
    }
}
