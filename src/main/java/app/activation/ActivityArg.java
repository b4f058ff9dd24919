/*
 * Immutable pairing of a licence activity with an integer kind, handed to runAsync.
 */
package app.activation;

import com.vellevo.licensing.android.LicenseActivity;

public final class ActivityArg{public final int kind;public final LicenseActivity activity;public ActivityArg(LicenseActivity activity,int kind){this.kind=kind;this.activity=activity;}}
