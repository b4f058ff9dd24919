/*
 * A board item that draws nothing and, by inheriting the default, reports no bounds.
 */
package app.drawing;

import android.graphics.Canvas;

public final class EmptyShape extends Shape {
    @Override
    public void draw(Canvas canvas) {
    }
}
