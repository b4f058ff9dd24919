/*
 * Writes a value picked in a menu into the PenSettings field chosen by kind. setValue stores an int
 * as a color and setFloatSetting stores a float as a width; kinds without a case fall to penColor
 * or highlightWidth.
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
    public void setValue(int value) {
        switch (kind) {
            case 0: {
                settings.noteColor = value;
                break;
            }
            case 3: {
                settings.penColor = value;
                break;
            }
            case 9: {
                settings.penColor = value;
                break;
            }
            case 10: {
                settings.penColor = value;
                break;
            }
            case 11: {
                settings.highlightColor = value;
                break;
            }
            default: {
                settings.penColor = value;
                break;
            }
        }
    }

    public void setFloatSetting(float value) {
        // Kind 1 sets eraserWidth, 4 and 5 set penWidth, and any other kind, such as 12, sets
        // highlightWidth.
        switch (kind) {
            case 1: {
                settings.eraserWidth = value;
                break;
            }
            case 4: {
                settings.penWidth = value;
                break;
            }
            case 5: {
                settings.penWidth = value;
                break;
            }
            default: {
                settings.highlightWidth = value;
                break;
            }
        }
    }
}
