/*
 * Combines several shapes under one Shape, holding a children array and the color they take;
 * the group itself paints nothing.
 */
package app.drawing;

import android.graphics.Canvas;

/** A group of shapes; the group itself draws nothing. */
public final class ShapeGroup extends Shape {
	public final Shape[] children;
	public final int color;

	public ShapeGroup(Shape[] children, int color) {
		this.children = children;
		this.color = color;
	}

	@Override
	public final void draw(Canvas canvas) { }
}
