/*
 * Runnable posted to a LicenseActivity that performs one UI step picked by step. 0 calls
 * LicenseActivity.route; 1 shows the active-licence text in statusView in the chosen language; any
 * other value runs checkOffline and shows the activation screen with its result.
 */
package app.activation;

import android.view.View;

import com.vellevo.licensing.android.LicenseActivity;

public final class UiUpdateTask implements Runnable {

    public final int step;

    public final LicenseActivity activity;

    public UiUpdateTask(LicenseActivity activity, int step) {
        this.step = step;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (step) {
            case 0:
                LicenseActivity.route(activity);
                break;
            case 1: {
                LicenseActivity a = activity;
                a.statusView.setText(a.arabic
                        ? "الترخيص شغال."
                        : "The licence is active.");
                a.statusView.setTextColor(0xFF2E7D32);
                a.statusView.setVisibility(View.VISIBLE);
                break;
            }
            default:
                // checkOffline may delete the stored token, so this step changes state as well as
                // the screen.
                activity.showActivationScreen(activity.licenseManager.checkOffline());
                break;
        }
    }
}
