/*
 * Writes a map of saved variables as a flat JSON object whose values are strings or arrays of
 * strings. It also parses general JSON text back into LinkedHashMap, ArrayList, String, Boolean,
 * Long, Double or null. Writing is static. Reading uses a JsonCodec instance as a cursor: `text`
 * and `pos` are shared by `accept`, `expect`, `readString`, `readValue` and `skipWhitespace`, and
 * each of these advances `pos`. `fromJson` sets `text`, reads a single value and requires that
 * only whitespace remains after it.
 */
package app.calc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Сериализация сохранённых переменных в JSON и обратно. */
public final class JsonCodec {
    /** Строго { "ключ": "значение", ... } — массивы строк через запятую. */
    public static String toJson(LinkedHashMap<?, ?> vars) {
        // The `{` is already in the builder, so a length above 1 means an entry was written and a
        // comma is needed.
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<?, ?> entry : vars.entrySet()) {
            // Null values are dropped entirely, key included.
            if (entry.getValue() == null) continue;
            if (sb.length() > 1) sb.append(',');
            // Keys are cast to String, so a map with non-string keys fails here with
            // ClassCastException.
            sb.append(quote((String) entry.getKey())).append(':');
            if (entry.getValue() instanceof List) {
                sb.append('[');
                List<?> list = (List<?>) entry.getValue();
                for (int i = 0; i < list.size(); i++) {
                    // Every list element is written as a quoted string via String.valueOf, so
                    // numbers come back as strings when read.
                    sb.append(i > 0 ? "," : "").append(quote(String.valueOf(list.get(i))));
                }
                sb.append(']');
            } else {
                sb.append(quote(String.valueOf(entry.getValue())));
            }
        }
        return sb.append('}').toString();
    }

    /** Парсер JSON-текста. */
    public static Serializable fromJson(String text) {
        // A leading byte-order mark is removed before parsing.
        if (text.startsWith(String.valueOf('\uFEFF'))) {
            text = text.substring(1);
        }
        JsonCodec reader = new JsonCodec();
        reader.text = text;
        reader.skipWhitespace();
        Serializable result = reader.readValue();
        reader.skipWhitespace();
        // Text such as `{}x` is rejected here after a valid value, so garbage after the value is
        // never silently ignored.
        if (reader.pos != text.length()) {
            throw new IllegalArgumentException("trailing data");
        }
        return result;
    }

    public static String quote(String value) {
        StringBuilder out = new StringBuilder("\"");
        for (char ch : value.toCharArray()) {
            if (ch == '"' || ch == '\\') {
                out.append('\\').append(ch);
            } else if (ch < 0x20) {
                out.append(String.format("\\u%04x", (int) ch));
            } else {
                out.append(ch);
            }
        }
        return out.append('"').toString();
    }

    public int pos;
    /**
     * This is declared as Object but every reader method casts it to String, so it must hold a
     * String before any call.
     */
    public Object text;

    public JsonCodec(int pos, Object text) {
        this.pos = pos;
        this.text = text;
    }

    public JsonCodec() {}

    public void expect(char ch) {
        // On a mismatch the error message reports the current position.
        if (!accept(ch)) {
            throw new IllegalArgumentException("'" + ch + "' expected at " + pos);
        }
    }

    public boolean accept(char ch) {
        // At end of input this returns false instead of throwing, so callers can probe for
        // optional characters.
        if (pos < ((String) text).length() && ((String) text).charAt(pos) == ch) {
            pos++;
            return true;
        }
        return false;
    }

    public String readString() {
        String src = (String) text;
        StringBuilder out = new StringBuilder();
        // The caller has already checked that the current character is the opening quote, and this
        // skips it.
        pos++;
        while (pos < src.length()) {
            char ch = src.charAt(pos++);
            if (ch == '"') {
                return out.toString();
            }
            if (ch == '\\') {
                char e = src.charAt(pos++);
                switch (e) {
                    case '"': case '\\': case '/': out.append(e); break;
                    case 'n': out.append('\n'); break;
                    case 't': out.append('\t'); break;
                    case 'r': out.append('\r'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'u':
                        out.append((char) Integer.parseInt(src.substring(pos, pos + 4), 16));
                        pos += 4; break;
                    default: throw new IllegalArgumentException("bad escape");
                }
            } else {
                out.append(ch);
            }
        }
        // Input that ends before the closing quote lands here.
        throw new IllegalArgumentException("unterminated string");
    }

    public Serializable readValue() {
        if (pos >= ((String) text).length()) {
            throw new IllegalArgumentException("end of input");
        }
        char ch = ((String) text).charAt(pos);
        // Objects keep key order through LinkedHashMap, and a repeated key keeps the last value
        // read.
        if (ch == '{') {
            LinkedHashMap<String, Object> map = new LinkedHashMap<>();
            pos++;
            skipWhitespace();
            if (!accept('}')) {
                while (true) {
                    skipWhitespace();
                    if (!((String) text).startsWith("\"", pos)) {
                        throw new IllegalArgumentException("key expected");
                    }
                    String key = readString();
                    skipWhitespace();
                    expect(':');
                    skipWhitespace();
                    // Values are parsed recursively, so nesting depth follows the input.
                    map.put(key, readValue());
                    skipWhitespace();
                    if (accept('}')) {
                        return map;
                    }
                    expect(',');
                }
            }
            return map;
        }
        if (ch == '[') {
            ArrayList<Object> list = new ArrayList<>();
            pos++;
            skipWhitespace();
            if (!accept(']')) {
                while (true) {
                    skipWhitespace();
                    list.add(readValue());
                    skipWhitespace();
                    if (accept(']')) {
                        return list;
                    }
                    expect(',');
                }
            }
            return list;
        }
        if (ch == '"') return readString();
        // Literals are matched by prefix at `pos`, and the parser then continues from just after
        // them.
        if (((String) text).startsWith("true", pos)) { pos += 4; return Boolean.TRUE; }
        if (((String) text).startsWith("false", pos)) { pos += 5; return Boolean.FALSE; }
        if (((String) text).startsWith("null", pos)) { pos += 4; return null; }
        int start = pos;
        // The scan collects any run of sign, digit, dot and exponent characters, and the parse
        // below checks whether the run is valid.
        while (pos < ((String) text).length()
                && "+-0123456789.eE".indexOf(((String) text).charAt(pos)) >= 0) {
            pos++;
        }
        String num = ((String) text).substring(start, pos);
        if (num.isEmpty()) {
            throw new IllegalArgumentException("value expected");
        }
        // A run matching an optional minus followed by digits becomes a Long. "12" gives 12L, and
        // a value beyond the long range throws NumberFormatException. Anything else, such as
        // "1.5e3" or "+5", goes through Double.parseDouble and gives 1500.0 or 5.0.
        return num.matches("-?\\d+") ? (Serializable) Long.parseLong(num) : Double.parseDouble(num);
    }

    public void skipWhitespace() {
        // Whitespace is whatever Character.isWhitespace accepts, which is wider than the four JSON
        // whitespace characters.
        while (pos < ((String) text).length() && Character.isWhitespace(((String) text).charAt(pos))) {
            pos++;
        }
    }
}
