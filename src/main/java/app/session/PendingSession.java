/*
 * Mutable holder of request details for a session not yet stored; callers set its public fields
 * directly.
 */
package app.session;

import java.util.List;

public final
class PendingSession {

    public String installId;

    public long versionCode;

    public String channel;

    /**
     * Boxed, so it starts null rather than 0.
     */
    public Integer osLevel;

    public String model;

    public String licenseToken;

    public List fingerprints;

}
