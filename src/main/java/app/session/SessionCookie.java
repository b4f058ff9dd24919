/*
 * Immutable cookie holding a name, value, comment, max-age and an optional link to a
 * StoredSession; withName builds one from a name alone.
 */
package app.session;

import java.nio.charset.Charset;

public final
class SessionCookie {

    public static final Charset asciiCharset = Charset.forName("US-ASCII");
    public static final Charset utf8Charset = Charset.forName("UTF-8");
    public static final Charset tokenCharset = asciiCharset;

    /**
     * True when the cookie was created without a name.
     */
    public final boolean nameAbsent;

    public final String name;

    public final String value;

    public final String comment;

    public final long maxAge;

    public final StoredSession session;

    public
    SessionCookie(
        String name,
        String value,
        String comment,
        long maxAge,
        StoredSession session) {
        // Set before the fields are assigned, so a null name yields nameAbsent true and callers
        // can test the flag instead of checking name.
        this.nameAbsent = name == null;
        this.name = name;
        this.value = value;
        this.comment = comment;
        this.maxAge = maxAge;
        this.session = session;
    }

    // Creates a cookie that only has its name set.
    public static
    SessionCookie withName(final String name) {
        // The rest default as shown: value, comment and session null, maxAge 0.
        return new SessionCookie(name,null,null,0,null);
    }
}
