/*
 * Runs several unrelated jobs behind one Runnable, and the kind set by the constructor picks the
 * branch in run. Kind 0 does a licence check, an activation or a deactivation on a worker thread.
 * It then posts a kind-1 task to the UI thread, which re-enables the button and either runs the
 * follow-up or shows the error. Kind 2 refreshes the pen-width label and preview, and kind 3
 * closes a progress dialog and may hand off to a TaskRunnable. Any other kind handles a finished
 * APK download by reporting the error or streaming the file into a PackageInstaller session.
 */
package app.activation;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vellevo.licensing.android.LicenseActivity;
import com.vellevo.pdf.MainActivity;
import com.vellevo.pdf.R;
import com.vellevo.update.android.InstallReceiver;
import com.vellevo.update.android.UpdateActivity;

import app.calc.JsonCodec;
import app.calc.LicenseStorage;
import app.drawing.ToolMenu;
import app.pdf.AppHelper;
import app.pdf.InstallerCompat;
import app.session.StoredSession;
import licensing.LicenseManager;
import licensing.LicenseResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Runnable shared by several call sites; {@link #kind} selects the body.
 */
public final class LicenseTask implements Runnable {
  /**
   * What these fields hold depends on kind, and each case casts them back, so a constructor call
   * whose objects do not match its kind fails with ClassCastException inside run.
   */
  public final Object activity, extra, owner, ui;
  public final int kind;

  /**
   * Builds the kind-1 UI step; case 0 uses it to pass its result, the button and the follow-up
   * back to the UI thread.
   */
  public LicenseTask(LicenseActivity activity, View btn, LicenseResult result, Runnable after) {
      this.kind = 1; this.activity = activity; this.owner = btn; this.extra = result; this.ui = after;
  }

  @Override public final void run() { try {
    switch (kind) {
    case 0: { // licence action on a worker thread; the result is handed to the UI thread
        LicenseActivity la = (LicenseActivity) activity;
        // a.kind picks the licence operation; kinds 0 and 1 and any unknown value all end in
        // checkLicense.
        ActivityArg a = (ActivityArg) extra;
        View cooldown = (View) owner;
        Runnable after = (Runnable) ui;
        LicenseResult result;
        switch (a.kind) {
        case 0: result = a.activity.licenseManager.checkLicense(); break;
        case 1: result = a.activity.licenseManager.checkLicense(); break;
        case 2: { // activation with the entered code
          LicenseManager lm = a.activity.licenseManager;
          // validateLicenseKey returns null for a code it rejects, which ends with an
          // "invalid_code" failure before any network request.
          String code = AppHelper.validateLicenseKey(a.activity.codeInput.getText().toString());
          if (code == null) { result = LicenseManager.failure("invalid_code"); break; }
          Map<String, Object> req = new LinkedHashMap<>();
          req.put("code", code);
          req.put("product", lm.publicKey);
          // The computed device fingerprint is sent with the code, so the activation is tied to
          // this device.
          req.put("fingerprint", lm.deviceFingerprint.loadFonts());
          req.put("app_version", lm.appVersion);
          req.put("device_name", lm.offlineCode);
          req.put("features", Arrays.asList(LicenseManager.FEATURES));
          result = lm.handleActivation(lm.apiClient.post("activate", req));
          break;
        }
        case 3: { // releases this device's seat
          LicenseManager lm = a.activity.licenseManager; LicenseStorage st = lm.store;
          // Without a stored token there is nothing to release, so this fails with "not_bound" and
          // does not contact the server.
          String tok = st.getValue("vellevo.license.token");
          if (tok == null) { result = LicenseManager.failure("not_bound"); break; }
          Map<String, Object> req = new LinkedHashMap<>();
          req.put("token", tok); req.put("fingerprint", lm.deviceFingerprint.loadFonts());
          JsonCodec resp = lm.apiClient.post("deactivate", req);
          // Only a reply whose pos is 200 deletes the local token and counts as success; any other
          // reply keeps the token and is turned into a result by fromReply.
          if (resp.pos == 200) {
            st.remove2("vellevo.license.token");
            result = new LicenseResult(true, null, null, null);
          } else result = LicenseManager.fromReply(resp);
          break;
        }
        default: result = a.activity.licenseManager.checkLicense();
        }
        // Views may only be touched on the UI thread, so the result travels to a new kind-1 task
        // instead of being shown here.
        la.runOnUiThread(new LicenseTask(la, cooldown, result, after)); return;
    }
    case 1: { // shows the result of case 0
        LicenseActivity a = (LicenseActivity) activity;
        View btn = (View) owner; LicenseResult result = (LicenseResult) extra; Runnable after = (Runnable) ui;
        // The screen may have closed while the worker ran; returning here leaves its views
        // untouched.
        if (a.isFinishing()) return;
        btn.setEnabled(true);
        if (result.kind) after.run();
        else a.showError((String) (a.arabic ? result.data : result.payload));
        return;
    }
    case 2: { // pen-width slider: label and preview circle
        MainActivity a = (MainActivity) activity;
        SeekBar wSeek = (SeekBar) extra; TextView wVal = (TextView) ui; View wPrev = (View) owner;
        // Each progress step adds half a point from a base of 1: progress 0 gives 1.0 pt, and
        // progress 9 gives 5.5 pt.
        float wPt = 1f + wSeek.getProgress() / 2f;
        // Locale.US keeps the decimal separator a dot whatever the device locale is.
        wVal.setText(a.getString(R.string.width_pt, String.format(Locale.US, "%.1f", wPt)));
        int px = a.dp(wPt);
        // Clamps the preview diameter to 3–40 dp, so a very wide pen still draws at most a 40 dp
        // circle and a thin one at least 3 dp.
        px = Math.max(a.dp(3f), Math.min(a.dp(40f), px));
        wPrev.setLayoutParams(new FrameLayout.LayoutParams(px, px, Gravity.CENTER));
        return;
    }
    case 3: {
        ProgressDialog pd = (ProgressDialog) activity;
        ToolMenu a = (ToolMenu) extra; String dest = (String) owner;
        // done is a one-element array whose flag is read here; only while done[0] is false is
        // TaskRunnable kind 1 for dest queued on the activity's UI thread.
        boolean[] done = (boolean[]) ui;
        if (pd.isShowing()) pd.dismiss();
        if (!done[0]) a.activity.runOnUiThread(new TaskRunnable(a.activity, dest, 1));
        return;
    }
    default: { // download finished: install the APK or report the error
        UpdateActivity a = (UpdateActivity) activity;
        String publicError = (String) extra; File apk = (File) owner; StoredSession manifest = (StoredSession) ui;
        // Cleared before any return, so every outcome below leaves installStarted false.
        a.installStarted = false;
        if (a.isFinishing()) return;
        if (publicError != null) {
          // "cancelled" closes the screen without a message; "bad_file" gets the failed-check
          // text, and any other error gets the resumable-download text.
          if ("cancelled".equals(publicError)) { a.finish(); return; }
          a.showError("bad_file".equals(publicError)
              ? (a.isArabic ? "الملف اللي نزل مش سليم واتمسح. جرب تاني."
                      : "The downloaded file failed the check and was deleted. Try again.")
              : (a.isArabic ? "التنزيل وقف. اتأكد من الإنترنت وجرب تاني (هيكمّل من مكان ما وقف)."
                      : "The download stopped. Check the internet connection and try again (it resumes where it stopped)."));
          return;
        }
        a.messageView.setText(a.isArabic ? "بنجهّز التثبيت…" : "Preparing the install…");
        a.progressBar.setIndeterminate(true);
        // Remembers the version being installed; removed again if the install does not start.
        a.getSharedPreferences("vellevo_update", Context.MODE_PRIVATE)
                .edit().putLong("pending_code", manifest.id).apply();
        // Streams the APK into a PackageInstaller session and commits it;
        // the outcome is delivered to InstallReceiver.
        try {
          PackageInstaller pi = a.getPackageManager().getPackageInstaller();
          PackageInstaller.SessionParams sp = new PackageInstaller.SessionParams(
              PackageInstaller.SessionParams.MODE_FULL_INSTALL);
          sp.setAppPackageName(a.getPackageName());
          // The file length is passed both as the session size and as the write length of
          // base.apk.
          sp.setSize(apk.length());
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) InstallerCompat.applyApi31Options(sp);
          int id = pi.createSession(sp);
          try (PackageInstaller.Session session = pi.openSession(id)) {
            try (InputStream is = new FileInputStream(apk);
                 OutputStream os = session.openWrite("base.apk", 0, apk.length())) {
              // Copies in 64 KiB chunks until read returns end of stream.
              byte[] buf = new byte[65536]; int n;
              while ((n = is.read(buf)) > 0) os.write(buf, 0, n);
              // fsync makes the written bytes durable before the stream closes and the session is
              // committed.
              session.fsync(os);
            } catch (IOException | RuntimeException e) { session.abandon(); throw e; }
            // From API 31 a PendingIntent must state its mutability; it is mutable so the
            // installer can add its status extras to the broadcast.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            // Using the session id as the request code keeps the PendingIntents of different
            // sessions apart.
            PendingIntent pi2 = PendingIntent.getBroadcast(a, id,
                new Intent(a, InstallReceiver.class).setPackage(a.getPackageName()), flags);
            session.commit(pi2.getIntentSender());
          }
          a.messageView.setText(a.isArabic
              ? "وافق على التثبيت في الشاشة اللي هتظهر. البرنامج هيقفل ويفتح على الإصدار الجديد."
              : "Confirm the install on the screen that appears. The app closes and comes back on the new version.");
        } catch (IOException | RuntimeException e) {
          // Removes the pending_code saved above, so a session that never started is not
          // remembered as a pending install.
          a.getSharedPreferences("vellevo_update", Context.MODE_PRIVATE)
                  .edit().remove("pending_code").apply();
          Context appCtx = a.getApplicationContext();
          // The report runs on its own thread with the application context, so it does not hold
          // this activity.
          new Thread(new TaskRunnable(appCtx, manifest, 6),
              "vantor-update-report").start();
          a.showError(a.isArabic
              ? "التثبيت ما اشتغلش. جرب تاني، ولو المشكلة فضلت كلّم خدمة العملاء."
              : "The install did not start. Try again; if it keeps failing, contact customer service.");
        }
        return;
    }
    }
  } catch (Throwable __t) { throw rethrow(__t); } }

  public LicenseTask(MainActivity activity, SeekBar wSeek, TextView wVal, View wPrev) {
      this.kind = 2; this.activity = activity; this.extra = wSeek; this.ui = wVal; this.owner = wPrev;
  }

  /**
   * General constructor for kinds 0, 3 and the download branch; the four objects must be of the
   * types that branch casts them to.
   */
  public LicenseTask(Object activity, Object extra, Object owner, Object ui, int kind) {
      this.kind = kind; this.activity = activity; this.extra = extra; this.owner = owner; this.ui = ui;
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
  }
}
