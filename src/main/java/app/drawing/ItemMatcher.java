/*
 * Single-method test that a caller runs against an item chosen by index.
 */
package app.drawing;

/** Tests the item at an index. */
public interface ItemMatcher {
    boolean matches(int index);
}
