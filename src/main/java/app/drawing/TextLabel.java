/*
 * Holds an immutable text shape whose newline-separated lines draw downward from (x, y) with one
 * shared paint; alignment and bounds sit left of x when the first strongly directional character
 * is right-to-left.
 */
package app.drawing;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/** A text shape, possibly spanning several lines, aligned by the first strong text direction. */
public final class TextLabel extends Shape {
    public final String text;
    public final String[] lines;
    public final float x, y;
    public final float textSize;
    public final int color;
    public final boolean rtl;

    public TextLabel(String text, float x, float y, float textSize, int color) {
        this.text = text;
        this.lines = text.split("\n");
        this.x = x;
        this.y = y;
        this.textSize = textSize;
        this.color = color;
        boolean isRtl = false;
        // The first strongly directional character decides: a left-to-right one ends the scan as
        // LTR, a right-to-left or Arabic one sets RTL, and text with neither stays LTR.
        for (int i = 0; i < text.length(); i++) {
            byte dir = Character.getDirectionality(text.charAt(i));
            if (dir == Character.DIRECTIONALITY_LEFT_TO_RIGHT) break;
            if (dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT || dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) {
                isRtl = true;
                break;
            }
        }
        rtl = isRtl;
    }

    @Override
    public final boolean fillBounds(RectF dst) {
        Paint paint = createPaint();
        float widthsum = 0f;
        for (String line:lines) {
          widthsum = Math.max(widthsum,paint.measureText(line));
        }
        // Height allows 1.25 × textSize per line plus 0.3 × textSize; two lines at size 20 give 50
        // + 6 = 56.
        float height = 1.25f*textSize*lines.length + 0.3f*textSize;
        if (rtl) {
            dst.set(x - widthsum, y, x, y + height);
        } else {
            dst.set(x, y, x + widthsum, y + height);
        }
        return true;
    }

    @Override
    public final void draw(Canvas canvas) {
      Paint paint = createPaint();
      float linespace = textSize*1.25f;
        for (int l = 0; l < lines.length; l++) {
          // The first baseline sits one textSize below y, so y marks the top of the text.
          canvas.drawText(lines[l], x, y+textSize+(linespace*l), paint);
        }
    }

    public final Paint createPaint() {
        // sharedPaint is reset on every call, so a returned paint holds these settings only until
        // the next createPaint.
        Paint paint = sharedPaint;
        paint.reset();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        paint.setColor(colorOverride == 0 ? color: colorOverride);
        paint.setTextSize(textSize);
        paint.setTextAlign(rtl ? Paint.Align.RIGHT : Paint.Align.LEFT);
        return paint;
    }
}
