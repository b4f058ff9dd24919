/*
 * Reformats the licence-code field after each edit and writes the result back, with a flag that
 * stops the write-back from being formatted again.
 */
package app.activation;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.vellevo.licensing.android.LicenseActivity;

import app.pdf.AppHelper;

/** Licence-code field formatter: drops a pasted "AXH" prefix, maps look-alike letters to digits
 * and shows the code as XXXX-XXXX. */
public final class LicenseCodeWatcher implements TextWatcher {
  public boolean fmt; public final LicenseActivity activity;
  public LicenseCodeWatcher(LicenseActivity activity) { this.activity = activity; }
  @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
  @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
  @Override public void afterTextChanged(Editable ed) {
      if (fmt) return; fmt = true; // guards against the setText below re-entering
      String r = AppHelper.normalizeAlnum(ed.toString());
      // The prefix is stripped only when more than 8 characters remain, so "AXH12345678" becomes
      // "12345678" while an 8-character code starting with AXH is kept.
      if (r.length() > 8 && r.startsWith("AXH")) r = r.substring(3);
      // After this mapping "LO12ABCD" becomes "1012ABCD", and the next two steps turn it into
      // "1012-ABCD".
      r = r.replace('O','0').replace('I','1').replace('L','1');
      if (r.length() > 8) r = r.substring(0, 8);
      if (r.length() > 4) r = r.substring(0, 4) + "-" + r.substring(4);
      // The text is replaced only when it differs, which keeps the cursor where it is when nothing
      // changed.
      boolean changed = !r.equals(ed.toString());
      if (changed) { activity.codeInput.setText(r); activity.codeInput.setSelection(r.length()); }
      // Any edit hides the status line, and the flag is reset so the next edit is formatted again.
      activity.statusView.setVisibility(View.GONE); fmt = false;
  }
}
