/*
 * Fills a static map from charset names to ECI numbers. Each constructor call registers itself in
 * BY_NAME, and the static block creates every entry, so the map is complete once the class has
 * loaded.
 */
package app.bits;

import java.util.HashMap;
import java.util.Map;

/** ECI assignment numbers of a charset, looked up by the charset's canonical name. */
public final class EciCharsetEntry {
    public static final Map<String, EciCharsetEntry> BY_NAME = new HashMap<>();
    public final int[] eciValues;

    private EciCharsetEntry(String name, int... eciValues) {
        this.eciValues = eciValues;
        BY_NAME.put(name, this);
    }

    static {
        new EciCharsetEntry("IBM437", 0, 2);
        new EciCharsetEntry("ISO-8859-1", 1, 3);
        // Covers ISO-8859-2 through ISO-8859-16 except -12, each at its number plus two; for
        // example, ISO-8859-5 gets 7.
        for (int i = 2; i <= 16; i++) if (i != 12) new EciCharsetEntry("ISO-8859-" + i, i + 2);
        new EciCharsetEntry("Shift_JIS", 20);
        new EciCharsetEntry("windows-1250", 21);
        new EciCharsetEntry("windows-1251", 22);
        new EciCharsetEntry("windows-1252", 23);
        new EciCharsetEntry("windows-1256", 24);
        new EciCharsetEntry("UTF-16BE", 25);
        new EciCharsetEntry("UTF-8", 26);
        new EciCharsetEntry("US-ASCII", 27, 170);
        new EciCharsetEntry("Big5", 28);
        new EciCharsetEntry("GB18030", 29);
        new EciCharsetEntry("EUC-KR", 30);
    }
}
