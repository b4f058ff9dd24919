/*
 * Runs on the UI thread: kind 0 sends the activity of a LicenseCheckTask to the licence screen,
 * and any other kind opens the main screen from the splash screen with a fade and closes the
 * splash.
 */
package app.activation;

import android.content.Intent;

import com.vellevo.pdf.MainActivity;
import com.vellevo.pdf.SplashActivity;

/**
 * UI-thread runnable: licence gate after a failed re-check (kind 0) or
 * the hand-off from the splash screen (other kinds).
 */
public final class NavigationTask implements Runnable {
  public final int kind;
  public final Object target;

  public NavigationTask(int kind, Object target) {
      this.kind = kind; this.target = target;
  }

  @Override
  public void run() {
    switch (kind) {
    case 0: {
        MainActivity a = ((LicenseCheckTask) target).activity;
        // A finishing activity is left alone instead of being sent to the licence screen.
        if (!a.isFinishing()) LicenseGate.requireLicense(a);
        return;
    }
    default: {
        SplashActivity self = (SplashActivity) target;
        self.startActivity(new Intent(self, MainActivity.class));
        // The fade is set right after startActivity and before finish, so it applies to this
        // switch of screens.
        self.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        self.finish();
    }
    }
  }
}
