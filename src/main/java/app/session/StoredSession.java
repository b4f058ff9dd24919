/*
 * Immutable record of an offered release: its code as id, name, size in bytes, SHA-256 and
 * notes, all fixed when it is constructed.
 */
package app.session;

public final
class StoredSession {
    public final long id;

    public final String name;

    public final long size;

    public final String sha256;
    public final String notes;

    public
    StoredSession(
        final long id,
        final String name,
        final long size,
        final String sha256,
        final String notes) {
        this.id = id;
        this.name = name;
        this.size = size;
        this.sha256 = sha256;
        this.notes = notes;
    }
}
