/*
 * Marks a view a board can snap strokes to; BoardView casts it to GeometryView for the guides.
 */
package app.drawing;

public interface Interactive {
}
