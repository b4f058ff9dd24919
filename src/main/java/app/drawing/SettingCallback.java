/*
 * Writes a value picked in a menu into the PenSettings field chosen by kind. setPage stores an int
 * as a color and setFloatSetting stores a float as a width; kinds without a case fall to penColor
 * or thickWidth.
 */
package app.drawing;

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
                settings.eraserColor = page;
                break;
            }
            case 3: {
                settings.penColor = page;
                break;
            }
            case 9: {
                settings.penColor = page;
                break;
            }
            case 10: {
                settings.penColor = page;
                break;
            }
            case 11: {
                settings.highlightColor = page;
                break;
            }
            default: {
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
                settings.palmWidth = value;
                break;
            }
            case 4: {
                settings.thinWidth = value;
                break;
            }
            case 5: {
                settings.thinWidth = value;
                break;
            }
            default: {
                settings.thickWidth = value;
                break;
            }
        }
    }
}
