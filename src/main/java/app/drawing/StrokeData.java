/*
 * Holds a page's strokes, shapes and texts, plus per-point width and index arrays; it has no
 * behaviour.
 */
package app.drawing;

public final class StrokeData {
	public final java.util.ArrayList strokes = new java.util.ArrayList();
	public final java.util.ArrayList shapes = new java.util.ArrayList();
	public final java.util.ArrayList texts = new java.util.ArrayList();
	public float[] pointWidths;
	public int[] pointIndices;
}
