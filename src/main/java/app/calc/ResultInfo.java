/*
 * Carries one displayable result with many optional fields and renders it as text in toString.
 */
package app.calc;

import app.expr.Sequence;

import java.util.List;

public final class ResultInfo {
    public boolean collapsed;
    public int endRow;
    public String footer;
    public String label;
    public Sequence source;
    public int startRow;
    public String subtitle;
    public String summary;
    public boolean flagged;
    public List<String> indicators;
    public List<List<String>> blocks;
    public String title;
    public int pageIndex;
    public String description;
    public String detail;
    public List<String> lines;
    public List<String> entries;
    public List<String> items;

    /**
     * When lines is set, joins them with newlines and no trailing one; a separator is added only
     * once the text is non-empty, so ["", "b"] gives "b". Otherwise prints title, a newline, then
     * detail, or summary when detail is null; a null title prints as "null".
     */
    @Override
    public final String toString() {
        List<String> lines = this.lines;
        if (lines != null) {
            StringBuilder sb = new StringBuilder();
            for (String ln : lines) {
                sb.append(sb.length() > 0 ? "\n" : "");
                sb.append(ln);
            }
            return sb.toString();
        }
        StringBuilder builder = new StringBuilder().append(this.title).append("\n");
        String str = this.detail;
        return builder.append(str == null ? this.summary : str).toString();
    }
}
