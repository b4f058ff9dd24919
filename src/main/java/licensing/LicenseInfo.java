/*
 * Result of the offline licence check: the code (1 none, 2 active, 3 expired, 4 clock rolled
 * back) and, for 2 and 3, the verified status whose claims give the expiry.
 */
package licensing;

public final class LicenseInfo {

    public final int status;
    public final LicenseStatus license;
    /** The token's chk time has passed, so an online check is due. */
    public final boolean onlineCheckDue;
    /** The licence carries an exp claim. */
    public final boolean expires;

    public LicenseInfo(int status, LicenseStatus license) {
        this.status = status;
        this.license = license;
        this.onlineCheckDue = license != null && license.offline;
        this.expires = license != null && license.claims.get("exp") instanceof Long;
    }

    /** Whole days from nowSec until the exp claim. */
    public int daysLeft(long nowSec) {
        return (int) (((Long) license.claims.get("exp") - nowSec) / 86400L);
    }
}
