/*
 * Combines several shapes under one Shape, holding a children array with a separate count field;
 * the group itself paints nothing.
 */
package app.drawing;

import android.graphics.Canvas;

/** A group of shapes; the group itself draws nothing. */
public final class ShapeGroup extends Shape {
	public final Shape[] children;
	public final int count;

	public ShapeGroup(Shape[] children, int count) {
		this.children = children;
		this.count = count;
	}

	@Override
	public final void draw(Canvas canvas) { }
}
