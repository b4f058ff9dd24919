/*
 * Board entry that gives its child shapes one color when BoardState.applyTransforms applies it;
 * the entry itself paints nothing.
 */
package app.drawing;

import android.graphics.Canvas;

/** Recolors a group of shapes; the entry itself draws nothing. */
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
