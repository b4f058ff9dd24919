/*
 * Kind 0 runs on the main handler and re-posts itself every hour while the cached licence has
 * status 2. It sends the user to the licence screen otherwise, and it starts a kind-1 online check
 * on a worker thread when one is due. It also shows a daily expiry reminder in the last 14 days.
 * Kind 1 re-checks online and, for a revoked or unbound licence, posts NavigationTask kind 0 to
 * the UI thread.
 */
package app.activation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.vellevo.pdf.MainActivity;

import licensing.LicenseInfo;
import licensing.LicenseResult;

/**
 * Periodic licence check (kind 0) and its online re-check (other kinds).
 */
public final class LicenseCheckTask implements Runnable {
  public final int kind;
  public final MainActivity activity;

  public LicenseCheckTask(MainActivity activity, int kind) {
      this.kind = kind; this.activity = activity;
  }

  @Override
  public void run() {
    switch (kind) {
    case 0: {
        MainActivity a = activity;
        LicenseInfo cache = LicenseGate.getLicense(a).checkOffline();
        // Any status other than 2 goes to the licence screen and returns before the postDelayed
        // below, which ends the hourly loop.
        if (cache.status != 2) { LicenseGate.requireLicense(a); return; }
        if (cache.onlineCheckDue)
          new Thread(new LicenseCheckTask(a, 1), "vantor-license-check").start();
        // Reminder before expiry, at most once per day.
        long now = System.currentTimeMillis() / 1000;
        // Days left are counted from seconds since the epoch; the reminder appears once 14 or
        // fewer remain and the activity is not finishing.
        if (cache.expires && cache.daysLeft(now) <= 14 && !a.isFinishing()) {
          SharedPreferences rp =
              a.getSharedPreferences("vellevo_licensing_ui", Context.MODE_PRIVATE);
          // The day index is whole UTC days since the epoch, for example now = 172800 gives "2".
          // It is stored before the dialog is shown, so each day brings at most one reminder.
          String day = String.valueOf(now / 86400);
          if (!day.equals(rp.getString("reminded", null))) {
            rp.edit().putString("reminded", day).apply();
            boolean ar = LicenseGate.isArabic(a); int left = cache.daysLeft(now);
            new AlertDialog.Builder(a)
              .setMessage(ar ? "اشتراكك هيخلص بعد " + left + " يوم. جدّده من الموزع أو من خدمة عملاء Vantor عشان البرنامج ما يقفلش."
                             : "Your subscription ends in " + left + " days. Renew it with your dealer or Vantor customer service so the app doesn't lock.")
              .setPositiveButton(ar ? "تفاصيل الترخيص" : "Licence details", new DialogClickHandler(a, 0))
              .setNegativeButton(ar ? "تمام" : "OK", null).show();
          }
        }
        // Re-posting this same instance keeps one running loop; it stops only through the return
        // above.
        LicenseGate.mainHandler.postDelayed(this, 3600000L); // 1 h
        return;
    }
    default: {
        MainActivity a = activity;
        // Runs on a worker thread; failures other than revoked or unbound leave the user in the
        // app.
        LicenseResult r = LicenseGate.getLicense(a).checkLicense();
        String code = (String) r.text;
        // A revoked or unbound licence sends the user back to the licence screen.
        if (!r.kind && ("revoked".equals(code) || "unbound".equals(code))) {
          // Passes this task, so NavigationTask can reach the activity through its activity field.
          a.runOnUiThread(new NavigationTask(0, this));
        }
        return;
    }
    }
  }
}
