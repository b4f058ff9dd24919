/*
 * Licence screen. route shows the activation screen (code entry, offline activation, support
 * message) while no licence is active, and otherwise goes on to the next screen, or, when opened
 * with the STATUS extra, shows the licence details. Work that needs the server runs through
 * runAsync on a worker thread; files and QR pictures come back from the picker to FileOrImageTask.
 */
package com.vellevo.licensing.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.activation.ActivityArg;
import app.activation.ButtonClickListener;
import app.activation.FileOrImageTask;
import app.activation.LicenseCodeWatcher;
import app.activation.LicenseGate;
import app.activation.LicenseTask;
import app.activation.UiUpdateTask;
import licensing.LicenseInfo;
import licensing.LicenseManager;

public class LicenseActivity extends Activity {

    /**
     * Chosen by LicenseGate when the activity is created; it picks every text and the
     * right-to-left layout.
     */
    public boolean arabic;
    public LicenseManager licenseManager;
    public LinearLayout contentLayout;
    public EditText codeInput;
    public TextView statusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        arabic = LicenseGate.isArabic(this);
        licenseManager = LicenseGate.getLicense(this);
        route(this);
    }

    /**
     * Only status 2 counts as active, and the STATUS extra is read only on that branch.
     */
    public static void route(LicenseActivity a) {
        LicenseInfo info = a.licenseManager.checkOffline();
        if (info.status != 2) a.showActivationScreen(info);
        else if (a.getIntent().getBooleanExtra("com.vellevo.licensing.STATUS", false)) a.showStatusScreen(info);
        else a.continueToNext();
    }

    /**
     * Replaces the whole content view, so an earlier screen is discarded. Status 3 adds the
     * expired notice, and the Check again button appears for every status except 1.
     */
    public void showActivationScreen(LicenseInfo info) {
        buildContentView();
        addHeader(arabic ? "تفعيل البرنامج" : "Activate the app");
        if (info.status == 3) addText(LicenseManager.message("expired", arabic), 15f, -1754827, 8);
        addText(arabic ? "اكتب كود التفعيل:" : "Enter the activation code:", 15f, -10785925, 4);
        codeInput = new EditText(this);
        codeInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        codeInput.addTextChangedListener(new LicenseCodeWatcher(this));
        contentLayout.addView(codeInput);
        // Starts empty and hidden; showError fills it later, so it must exist before any button
        // can report a failure.
        statusView = addText("", 14f, -1754827, 6);
        statusView.setVisibility(View.GONE);
        // The buttons differ only by the kind number passed to ButtonClickListener: 5, 6, 7 and 3
        // here.
        addButton(arabic ? "تفعيل" : "Activate", -16732433, new ButtonClickListener(this, 5));
        addButton(arabic ? "تفعيل بدون إنترنت" : "Offline activation", -1446157, new ButtonClickListener(this, 6));
        addButton(arabic ? "اطلب كود تفعيل" : "Ask for a code", -1446157, new ButtonClickListener(this, 7));
        if (info.status != 1) addButton(arabic ? "افحص تاني" : "Check again", -1446157, new ButtonClickListener(this, 3));
    }

    public void showStatusScreen(LicenseInfo info) {
        buildContentView();
        addHeader(arabic ? "الترخيص" : "Licence");
        // Shows the type claim, followed by the days left measured from the current time in
        // seconds when the licence expires.
        addText(String.valueOf(info.license.claims.get("type"))
                + (info.expires ? " · " + info.daysLeft(System.currentTimeMillis() / 1000) + (arabic ? " يوم" : " days") : ""),
                15f, -10785925, 8);
        statusView = addText("", 14f, -1754827, 6);
        statusView.setVisibility(View.GONE);
        addButton(arabic ? "افحص دلوقتي" : "Check now", -16732433, new ButtonClickListener(this, 8));
        addButton(arabic ? "إلغاء التفعيل" : "Deactivate", -1446157, new ButtonClickListener(this, 9));
        addButton(arabic ? "إغلاق" : "Close", -1446157, new ButtonClickListener(this, 10));
    }

    /** Starts the intent that LicenseGate passed under NEXT, or the main activity, and closes. */
    public void continueToNext() {
        Intent next = getIntent().getParcelableExtra("com.vellevo.licensing.NEXT");
        if (next == null) next = new Intent().setClassName(this, LicenseGate.mainActivity);
        // With the STATUS extra set, nothing is started and the screen just closes.
        if (!getIntent().getBooleanExtra("com.vellevo.licensing.STATUS", false)) startActivity(next);
        finish();
    }

    /**
     * Disables the button before the worker starts; LicenseTask receives the button and the UI
     * step to run afterwards.
     */
    public void runAsync(View button, ActivityArg arg, UiUpdateTask after) {
        button.setEnabled(false);
        new Thread(new LicenseTask(this, arg, button, after, 0), "licence-task").start();
    }

    public void openFilePicker(String mimeType, int requestCode) {
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType(mimeType)
                .addCategory(Intent.CATEGORY_OPENABLE), requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick with a URI and request code 41 or 42 starts a FileOrImageTask,
        // and 42 passes true as its flag.
        if (resultCode == RESULT_OK && data != null && data.getData() != null && (requestCode == 41 || requestCode == 42))
            new Thread(new FileOrImageTask(this, requestCode == 42, data.getData()), "licence-file").start();
    }

    public void buildContentView() {
        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        // Arabic screens lay out right to left.
        contentLayout.setLayoutDirection(arabic ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        contentLayout.setPadding(dp(20f), dp(20f), dp(20f), dp(20f));
        // The ScrollView lets long screens scroll on small displays.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(contentLayout);
        setContentView(scroll);
    }

    public void addHeader(String text) {
        addText(text, 20f, -16044724, 12);
    }

    /**
     * Each text is added below the earlier views with only bottom padding, and is returned so that
     * callers can keep it, as statusView is kept.
     */
    public TextView addText(String text, float sizeSp, int color, int bottomDp) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setPadding(0, 0, 0, dp(bottomDp));
        contentLayout.addView(view);
        return view;
    }

    public Button addButton(String text, int color, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setBackgroundColor(color);
        button.setOnClickListener(listener);
        contentLayout.addView(button);
        return button;
    }

    /**
     * Relies on statusView, which exists only after showActivationScreen or showStatusScreen has
     * run.
     */
    public void showError(String message) {
        statusView.setText(message);
        statusView.setTextColor(-1754827);
        statusView.setVisibility(View.VISIBLE);
    }

    /**
     * Converts dp to pixels using the display density, rounded; 20 dp at density 2.0 is 40 px.
     */
    public int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
