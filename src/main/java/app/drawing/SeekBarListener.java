/*
 * Connects a seek bar to a float setting. Every progress change runs the refresh task, and only
 * changes made by the user also set the value. Releasing the thumb commits the settings through
 * the activity.
 */
package app.drawing;

import android.widget.SeekBar;

import app.activation.LicenseTask;
import com.vellevo.pdf.MainActivity;

public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final MainActivity activity;
    public final LicenseTask refresh;
    public final SettingCallback zoomer;

    public SeekBarListener(MainActivity activity, LicenseTask refresh, SettingCallback zoomer) {
        this.activity = activity;
        this.refresh = refresh;
        this.zoomer = zoomer;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        this.refresh.run();
        if (fromUser) {
            // Progress 0 maps to 1.0, and each step adds 0.5, so progress 6 gives 4.0.
            this.zoomer.setFloatSetting(progress / 2.0F + 1.0F);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        this.activity.commitSettings();
    }
}
