/*
 * Callback taking one int, implemented by PageSetListener to store a setting.
 */
package app.drawing;

public interface ValueCallback {
    void setValue(int value);
}
