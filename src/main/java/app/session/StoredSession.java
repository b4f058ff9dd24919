/*
 * Immutable record of a stored session: its id, name, expiry value, and the domain and path it
 * covers, all fixed when it is constructed.
 */
package app.session;

public final
class StoredSession {
    public final long id;

    public final String name;

    public final long expiresAt;

    public final String domain;
    public final String path;

    public
    StoredSession(
        final long id,
        final String name,
        final long expiresAt,
        final String domain,
        final String path) {
        this.id = id;
        this.name = name;
        this.expiresAt = expiresAt;
        this.domain = domain;
        this.path = path;
    }
}
