/*
 * Immutable outcome of an update check: a failure code, the status, its reason, the seconds until
 * the next check and the offered StoredSession release, if any; failed builds one from a failure
 * code alone.
 */
package app.session;

import java.nio.charset.Charset;

public final
class SessionCookie {

    public static final Charset asciiCharset = Charset.forName("US-ASCII");
    public static final Charset utf8Charset = Charset.forName("UTF-8");
    public static final Charset tokenCharset = asciiCharset;

    /**
     * True when the outcome was created without a failure code.
     */
    public final boolean passed;

    public final String failure;

    public final String status;

    public final String reason;

    public final long nextCheckSeconds;

    public final StoredSession release;

    public
    SessionCookie(
        String failure,
        String status,
        String reason,
        long nextCheckSeconds,
        StoredSession release) {
        // Set before the fields are assigned, so a null failure yields passed true and callers
        // can test the flag instead of checking failure.
        this.passed = failure == null;
        this.failure = failure;
        this.status = status;
        this.reason = reason;
        this.nextCheckSeconds = nextCheckSeconds;
        this.release = release;
    }

    // Creates an outcome that only has its failure code set.
    public static
    SessionCookie failed(final String failure) {
        // The rest default as shown: status, reason and release null, nextCheckSeconds 0.
        return new SessionCookie(failure,null,null,0,null);
    }
}
