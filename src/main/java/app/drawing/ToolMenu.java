/*
 * Fills the activity's option panel with the buttons, swatches and size choices of one tool,
 * picked by mode. The pen, highlighter, eraser, text and note menus read PenSettings when they are
 * built, so they can mark the current choice as selected. Each control is wired to a
 * SettingCallback, ActionTask or other handler that changes a setting or runs an action.
 * OptionClickListener clears the panel and calls showMenu again after a pick, so the menu is
 * rebuilt from the new settings rather than updated in place.
 */
package app.drawing;

import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.activation.FileOrImageTask;
import com.vellevo.pdf.MainActivity;
import com.vellevo.pdf.R;

/** Builds the option panel for one tool menu, chosen by {@code mode}. */
public final class ToolMenu {
    /**
     * Selects which menu showMenu builds: 1 options, 2 calibration, 3 file, 4 to 7 the tool menus,
     * and any other value the pen menu.
     */
    public final int mode;
    public final MainActivity activity;

    public ToolMenu(MainActivity activity, int mode) { this.mode = mode; this.activity = activity; }

    public void showMenu() {
        MainActivity a = activity;
        switch (mode) {
            // File menu: ActionTask 11 and 12 open pickers for a PDF or an image, 13 and 14 save
            // as PDF or PNG after write access is granted, and 15 prints.
            case 3: {
                LinearLayout row = a.newPanelRow();
                a.addToolButton(row, a.loadIcon(R.drawable.ic_pdf), R.string.open_pdf, false,
                        new ActionTask(a, 11));
                a.addToolButton(row, a.loadIcon(R.drawable.ic_insert_image), R.string.insert_image, false,
                        new ActionTask(a, 12));
                a.addDivider(row);
                a.addToolButton(row, a.loadIcon(R.drawable.ic_export_pdf), R.string.save_pdf, false,
                        new ActionTask(a, 13));
                a.addToolButton(row, a.loadIcon(R.drawable.ic_export_image), R.string.save_png, false,
                        new ActionTask(a, 14));
                a.addToolButton(row, a.loadIcon(R.drawable.ic_print), R.string.print, false,
                        new ActionTask(a, 15));
                break;
            }
            case 2: {
                MainActivity.buildCalibrationMenu(a);
                break;
            }
            case 1:
                MainActivity.buildOptionsMenu(a);
                break;
            // Pen menu, for mode 0 and every mode without its own case; the cases placed after
            // default still match by their labels.
            default: {
                PenSettings s = PenSettings.getInstance();
                LinearLayout row = a.newPanelRow();
                // One button per pen kind; it shows as selected only in pen mode (tool 0)
                // when penKind equals that kind.
                for (int i = 0; i < 4; ++i) {
                    a.addToolButton(row, new WaveIcon(MainActivity.penKinds[i]), MainActivity.penNameIds[i],
                            s.tool == 0 && s.penKind == MainActivity.penKinds[i],
                            new UiUpdateTask(s, MainActivity.penKinds[i], 1));
                }
                a.addDivider(row);
                // The laser and fading buttons are marked selected when tool is 7 or 8.
                a.addToolButton(row, a.loadIcon(R.drawable.ic_laser), R.string.laser, s.tool == 7,
                        new DeferredAction(0, s));
                a.addToolButton(row, a.loadIcon(R.drawable.ic_fading), R.string.fading, s.tool == 8,
                        new DeferredAction(1, s));
                LinearLayout row2 = a.newPanelRow();
                // The dual pen toggle only appears in pen mode.
                if (s.tool == 0) {
                    a.addToolButton(row2, new CheckIcon(true, 0f), R.string.dual_pen, s.dualPen,
                            new FileOrImageTask(a, new SettingCallback(s, 6), s.dualPen));
                }
                a.addToolButton(row2, a.loadIcon(R.drawable.ic_hand), R.string.finger_gestures, s.fingerGestures,
                        new FileOrImageTask(a, new SettingCallback(s, 7), s.fingerGestures));
                a.addToolButton(row2, a.loadIcon(R.drawable.ic_hand), R.string.palm_erase, s.palmErase,
                        new FileOrImageTask(a, new SettingCallback(s, 8), s.palmErase));
                // ActionTask 16 has no case of its own, so it falls to the default branch, which
                // opens the calibration menu.
                a.addToolButton(row2, a.loadIcon(R.drawable.ic_calibrate), R.string.calibrate, false,
                        new ActionTask(a, 16));
                // In laser mode the menu ends after the toggles, with no color or width controls.
                if (s.tool == 7) {
                    break;
                }
                // With dual pen on, the thin tip color goes through SettingCallback kind 9, which
                // sets penColor in setValue, and the thick tip color goes through
                // PageSetListener; otherwise one swatch set writes penColor through kind 10.
                if (s.tool == 0 && s.dualPen) {
                    a.addSectionTitle(R.string.thin_tip_color);
                    a.addColorSwatches(MainActivity.paletteColors, s.penColor, new SettingCallback(s, 9));
                    a.addSectionTitle(R.string.thick_tip_color);
                    a.addColorSwatches(MainActivity.paletteColors, s.thickColor, new PageSetListener(a, s));
                } else {
                    a.addSectionTitle(R.string.color);
                    a.addColorSwatches(MainActivity.paletteColors, s.penColor, new SettingCallback(s, 10));
                }
                a.addSliderRow(s.penWidth, s.penColor, new SettingCallback(s, 5));
                break;
            }
            // Highlighter menu: SettingCallback kind 11 writes highlightColor in setValue, and kind
            // 12 has no case in setFloatSetting, so a float sent there goes to highlightWidth.
            case 4: {
                PenSettings s = PenSettings.getInstance();
                a.addSectionTitle(R.string.color);
                a.addColorSwatches(MainActivity.brushColors, s.highlightColor, new SettingCallback(s, 11));
                a.addSectionTitle(R.string.width);
                a.addSizeOptions(MainActivity.brushSizes, s.highlightWidth, s.highlightColor, new SettingCallback(s, 12));
                break;
            }
            // ActionTask 1 asks the activity to confirm before clearing; SettingCallback kind 1
            // stores a float as eraserWidth.
            case 5: {
                PenSettings s = PenSettings.getInstance();
                a.addToolButton(a.newPanelRow(), a.loadIcon(R.drawable.ic_clear_page), R.string.clear_writing, false,
                        new ActionTask(a, 1));
                a.addSectionTitle(R.string.size);
                a.addSizeOptions(MainActivity.eraserSizes, s.eraserWidth, -7694685, new SettingCallback(s, 1));
                break;
            }
            case 6: {
                PenSettings s = PenSettings.getInstance();
                a.addSectionTitle(R.string.size);
                LinearLayout row = a.newPanelRow();
                for (int i = 0; i < 4; ++i) {
                    float w = MainActivity.textSizes[i];
                    // A size counts as current only when it equals textSize exactly.
                    boolean active = w == s.textSize;
                    TextView dot = new TextView(a);
                    dot.setText("A");
                    // This 16sp is replaced below by the preview size: 40 gives 12 + 8 = 20sp, and
                    // 100 gives 32, which is cut to 28sp.
                    dot.setTextSize(16);
                    dot.setTextColor(-16044724);
                    dot.setGravity(Gravity.CENTER);
                    dot.setTypeface(dot.getTypeface(), Typeface.BOLD);
                    dot.setMinHeight(a.dp(46));
                    dot.setMinWidth(a.dp(46));
                    dot.setPadding(a.dp(10), a.dp(4), a.dp(10), a.dp(4));
                    dot.setBackgroundResource(R.drawable.option_bg);
                    dot.setSelected(active);
                    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    p.setMargins(a.dp(3), a.dp(2), a.dp(3), a.dp(2));
                    dot.setLayoutParams(p);
                    // Preview the size on the label itself, capped at 28sp.
                    dot.setTextSize(Math.min(12 + w / 5, 28));
                    dot.setOnClickListener(new MenuClickListener(a, s, w, 1));
                    row.addView(dot);
                }
                a.addSectionTitle(R.string.color);
                // Kind 13 has no case in setValue, so the chosen color lands in penColor.
                a.addColorSwatches(MainActivity.paletteColors, s.penColor, new SettingCallback(s, 13));
                break;
            }
            // Note color menu; SettingCallback kind 0 stores the choice in noteColor.
            case 7: {
                PenSettings s = PenSettings.getInstance();
                a.addSectionTitle(R.string.note_color);
                a.addColorSwatches(MainActivity.colorOptions, s.noteColor, new SettingCallback(s, 0));
                break;
            }
        }
    }

}
