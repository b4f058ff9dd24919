/*
 * Holds the outcome of one token verification: pass or fail, a failure reason, an offline flag and
 * the decoded claims. invalid() builds a failed result with offline set.
 */
package licensing;

import java.util.Map;

/** The result of verifying a licence token. */
public final class LicenseStatus {

    public final boolean valid;

    public final String reason;

    public final boolean offline;

    /** The decoded claims; null for results made by invalid(). */
    public final Map claims;

    public LicenseStatus(boolean valid, String reason, boolean offline, Map claims) {
        this.valid = valid;
        this.reason = reason;
        this.offline = offline;
        this.claims = claims;
    }

    public static LicenseStatus invalid(String reason) {
        return new LicenseStatus(false, reason, true, null);
    }
}
