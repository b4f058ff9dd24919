/*
 * Receives the PackageInstaller outcome of an update session: asks the user when the installer
 * needs confirmation, hands the status to the open UpdateActivity, and on success finishes the
 * pending update in the background.
 */
package com.vellevo.update.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import app.activation.TaskRunnable;
import app.drawing.UiUpdateTask;

public final class InstallReceiver extends BroadcastReceiver {
    /** The UpdateActivity on screen, or null. */
    public static volatile UpdateActivity currentActivity;

    @Override
    public void onReceive(Context context, Intent intent) {
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        UpdateActivity.status = status;
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
        UpdateActivity activity = currentActivity;
        if (activity != null) {
            activity.runOnUiThread(new UiUpdateTask(activity, status, 2));
        }
        if (status == PackageInstaller.STATUS_SUCCESS) {
            new Thread(new TaskRunnable(context.getApplicationContext(), goAsync(), 5)).start();
        }
    }
}
