/*
 * Update screen: runs the update check, then shows the release, download progress, sizes and
 * errors, in Arabic (right-to-left) or English.
 */
package com.vellevo.update.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.activation.TaskRunnable;
import app.pdf.AppHelper;
import licensing.LicenseResult;

import java.util.Locale;

public class UpdateActivity extends Activity {
    /** Last PackageInstaller status delivered to InstallReceiver. */
    public static volatile int status;

    public boolean isArabic;
    public boolean required;
    public volatile boolean cancelled;
    public boolean installStarted;
    public LicenseResult updateInfo;
    public LinearLayout layout;
    public TextView messageView;
    public ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isArabic = AppHelper.isArabic(this);
        required = getIntent().getBooleanExtra("com.vellevo.update.REQUIRED", false);
        InstallReceiver.currentActivity = this;
        resetLayout();
        addHeader(appName());
        messageView = addMessage(isArabic ? "بندوّر على تحديث…" : "Checking for an update…", 15, -10785925, 12);
        new Thread(new TaskRunnable(this, getApplicationContext(), 7)).start();
    }

    @Override
    protected void onDestroy() {
        cancelled = true;
        if (InstallReceiver.currentActivity == this) InstallReceiver.currentActivity = null;
        super.onDestroy();
    }

    public String appName() {
        return String.valueOf(getApplicationInfo().loadLabel(getPackageManager()));
    }

    public void resetLayout() {
        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutDirection(isArabic ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        setContentView(layout);
    }

    public void addHeader(String text) {
        addMessage(text, 20, -16044724, 12);
    }

    public TextView addMessage(String text, int sizeSp, int color, int bottomDp) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setPadding(0, 0, 0, (int) (bottomDp * getResources().getDisplayMetrics().density));
        layout.addView(view);
        return view;
    }

    public Button addButton(String text, int color, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setBackgroundColor(color);
        button.setOnClickListener(listener);
        layout.addView(button);
        return button;
    }

    public void showError(String message) {
        resetLayout();
        addHeader(appName());
        messageView = addMessage(message, 15, -1754827, 12);
    }

    /** Wraps text in first-strong isolate marks so numbers and Latin names keep their order in RTL. */
    public static String isolateText(String text) {
        return "\u2068" + text + "\u2069";
    }

    public static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0);
        return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0));
    }
}
