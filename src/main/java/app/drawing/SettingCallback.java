/*
 * Writes a value picked in a menu into the PenSettings field chosen by kind. setPage stores an int
 * as a color and setFloatSetting stores a float as a width; kinds without a case fall to penColor
 * or thickWidth.
 */
package app.drawing;

import com.vellevo.pdf.MainActivity;

public final class SettingCallback implements ValueCallback {
    public final int kind;
    public final PenSettings settings;

    public SettingCallback(PenSettings settings, int kind) {
        this.kind = kind;
        this.settings = settings;
    }

    @Override
    public void setPage(int page) {
        switch (kind) {
            case 0: {
                final int[] c = MainActivity.paletteColors;
                settings.eraserColor = page;
                break;
            }
            case 3: {
                final int[] c = MainActivity.paletteColors;
                settings.penColor = page;
                break;
            }
            case 9: {
                final int[] c = MainActivity.paletteColors;
                settings.penColor = page;
                break;
            }
            case 10: {
                final int[] c = MainActivity.paletteColors;
                settings.penColor = page;
                break;
            }
            case 11: {
                final int[] c = MainActivity.paletteColors;
                settings.highlightColor = page;
                break;
            }
            default: {
                final int[] c = MainActivity.paletteColors;
                settings.penColor = page;
                break;
            }
        }
    }

    public void setFloatSetting(float value) {
        // Kind 1 sets palmWidth, 4 and 5 set thinWidth, and any other kind, such as 12, sets
        // thickWidth.
        switch (kind) {
            case 1: {
                final int[] c = MainActivity.paletteColors;
                settings.palmWidth = value;
                break;
            }
            case 4: {
                final int[] c = MainActivity.paletteColors;
                settings.thinWidth = value;
                break;
            }
            case 5: {
                final int[] c = MainActivity.paletteColors;
                settings.thinWidth = value;
                break;
            }
            default: {
                final int[] c = MainActivity.paletteColors;
                settings.thickWidth = value;
                break;
            }
        }
    }
}
