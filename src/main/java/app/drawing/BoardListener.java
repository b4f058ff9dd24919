/*
 * Receives a board view's change reports; BoardView casts it to MainActivity for every call.
 */
package app.drawing;

public interface BoardListener {
}
