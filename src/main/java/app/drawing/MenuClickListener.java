/*
 * Click handler for one option button. It writes a fixed width value into the setting that kind
 * selects, then closes popups, empties the option panel and clears the calibration label. Last, it
 * asks the active tool to redraw. Kind 0 sets an OpType's width; any other kind sets
 * PenSettings.eraserWidth.
 */
package app.drawing;

import com.vellevo.pdf.MainActivity;

/** Stores the clicked option's value on a tool setting, then resets the option panel. */
public final class MenuClickListener implements android.view.View.OnClickListener {
	public final int kind;
	public final MainActivity activity;
	public final Object target;
	public final float value;

	public MenuClickListener(MainActivity activity, Object target, float value, int kind) {
		this.kind = kind;
		this.activity = activity;
		this.target = target;
		this.value = value;
	}

	@Override
	public final void onClick(android.view.View it) {
		int kind = this.kind;
		float value = this.value;
		Object target = this.target;
		MainActivity activity = this.activity;
		// target must match kind (an OpType for 0, PenSettings otherwise); a mismatch throws
		// ClassCastException at the cast.
		switch (kind) {
			case 0: {
				app.drawing.OpType OpType = (app.drawing.OpType) target;
				OpType.setWidth(value);
				activity.hidePopups();
				activity.optionsPanel.removeAllViews();
				activity.calibrationLabel = null;
				app.drawing.Refresher Refresher = activity.activeTool;
				// No tool may be active, in which case nothing is refreshed.
				if (Refresher != null) {
					Refresher.refresh();
				}
				break;
			}
			default: {
				app.drawing.PenSettings PenSettings = (app.drawing.PenSettings) target;
				PenSettings.eraserWidth = value;
				activity.hidePopups();
				activity.optionsPanel.removeAllViews();
				activity.calibrationLabel = null;
				app.drawing.Refresher Refresher = activity.activeTool;
				if (Refresher != null) {
					Refresher.refresh();
				}
				break;
			}
		}
	}
}
