/*
 * Board entry that clears the writing: items before the last one are no longer drawn. It draws
 * nothing and, by inheriting the default, reports no bounds.
 */
package app.drawing;

import android.graphics.Canvas;

public final class EmptyShape extends Shape {
    @Override
    public void draw(Canvas canvas) {
    }
}
