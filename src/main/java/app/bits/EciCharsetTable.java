package app.bits;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Encoders a text may switch between: ISO-8859-1 first, then the preferred charset if given,
 * then UTF-8 when some character fits none of those.
 */
public final class EciCharsetTable {
    public final CharsetEncoder[] entries;

    public EciCharsetTable(String content, Charset priority) {
        List<CharsetEncoder> list = new ArrayList<>();
        list.add(StandardCharsets.ISO_8859_1.newEncoder());
        if (priority != null && !priority.equals(StandardCharsets.ISO_8859_1)) list.add(priority.newEncoder());
        for (char c : content.toCharArray()) {
            boolean ok = false;
            for (CharsetEncoder e : list) ok |= e.canEncode(c);
            if (!ok) { list.add(StandardCharsets.UTF_8.newEncoder()); break; }
        }
        entries = list.toArray(new CharsetEncoder[0]);
    }
}
