/*
 * One entry of the recent-documents list: the key naming its PDF in the docs folder, the name
 * shown, its page count and when it was saved.
 */
package app.drawing;

public final class SavedItem {
    public final String key;
    public final String name;
    public final int pages;
    public final long time;

    public SavedItem(String key, String name, int pages, long time) {
        this.key = key;
        this.name = name;
        this.pages = pages;
        this.time = time;
    }
}
