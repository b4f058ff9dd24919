/*
 * Mutable holder of request details for a session not yet stored; callers set its public fields
 * directly.
 */
package app.session;

import java.util.List;

public final
class PendingSession {

    public String token;

    public long createdAt;

    public String ipAddress;

    /**
     * Boxed, so it starts null rather than 0.
     */
    public Integer retryCount;

    public String userAgent;

    public String referer;

    public List headers;

}
