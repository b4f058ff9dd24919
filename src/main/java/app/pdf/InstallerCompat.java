/*
 * Installer session options that exist from API 31 on.
 */
package app.pdf;

import android.content.pm.PackageInstaller;

public final class InstallerCompat {
    private InstallerCompat() {
    }

    public static void applyApi31Options(PackageInstaller.SessionParams params) {
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }
}
