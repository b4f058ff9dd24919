/*
 * Board item showing wrapped text on a colored box. The constructor copies the bounds and lays out
 * the text with a padding of 0.7 times the text size. It stretches the box downward when the text
 * is taller. draw paints an offset shadow, then the fill, a darker strip along the top, and
 * finally the text.
 */
package app.drawing;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import app.activation.AndroidUtils;

public final class TextBox extends Shape {
    public final RectF bounds;
    public final String text;
    public final int color;
    public final float textSize;
    public final float padding;
    public final StaticLayout layout;

    public TextBox(RectF bounds, String text, int fillColor, float textSize) {
        // Copying keeps the later downward growth from changing the caller's RectF.
        this.bounds = new RectF(bounds);
        this.text = text;
        this.color = fillColor;
        this.textSize = textSize;
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(-15066598);
        paint.setTextSize(textSize);
        this.padding = textSize * 0.7F;
        // Width is the box width minus both paddings, at least 1 px; a 200 px box with text size
        // 20 gets padding 14 and width 172.
        int width = (int) Math.max(1.0F, this.bounds.width() - this.padding * 2.0F);
        StaticLayout.Builder builder;
        // API 23 and newer build the layout through the builder helpers; older versions use the
        // constructor with normal alignment, spacing multiplier 1 and no extra spacing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder = AndroidUtils.obtainLayout(text, text.length(), paint, width);
            layout = AndroidUtils.applyTextDirection(builder).build();
        } else {
            layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                    1.0F, 0.0F, true);
        }

        // Grow the box downwards when the text does not fit.
        float contentH = this.layout.getHeight() + this.padding * 2.0F;
        // With a 100 px tall layout and padding 14, content needs 128 px, so a 100 px box grows to
        // 128 while a taller box keeps its height.
        if (contentH > this.bounds.height()) {
            this.bounds.bottom = this.bounds.top + contentH;
        }
    }

    @Override
    public boolean fillBounds(RectF out) {
        out.set(bounds);
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        Paint paint = sharedPaint;
        paint.reset();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);

        // The shadow is offset right and down by a quarter of the text size.
        float shadow = textSize * 0.25F;
        paint.setColor(0x30000000);
        canvas.drawRect(bounds.left + shadow, bounds.top + shadow,
                bounds.right + shadow, bounds.bottom + shadow, paint);

        // A nonzero colorOverride takes the place of the constructor's fill color.
        paint.setColor(colorOverride != 0 ? colorOverride : color);
        canvas.drawRect(bounds, paint);
        paint.setColor(0x22000000);
        // The strip is half a padding tall and darkens the top of the fill.
        canvas.drawRect(bounds.left, bounds.top, bounds.right, bounds.top + padding * 0.5F, paint);

        canvas.save();
        // The layout is drawn from the padded corner; save and restore keep this translation from
        // reaching later items.
        canvas.translate(bounds.left + padding, bounds.top + padding);
        layout.draw(canvas);
        canvas.restore();
    }
}
