/*
 * Base for code-drawn icons. Subclasses draw with one anti-aliased paint, and this class turns a
 * tint list into an SRC_IN color filter on that paint, recomputed on every state change. Icons
 * report translucent opacity and a 96 by 96 intrinsic size.
 */
package app.drawing;

import android.content.res.ColorStateList;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

public abstract class TintedDrawable extends Drawable {
    public final Paint paint;
    public ColorStateList tint;

    protected TintedDrawable() {
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public final void setAlpha(int alpha) {
        this.paint.setAlpha(alpha);
    }

    public final void setColorFilter(ColorFilter colorFilter) {
        this.paint.setColorFilter(colorFilter);
    }

    public final int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public final int getIntrinsicWidth() {
        return 96;
    }

    public final int getIntrinsicHeight() {
        return 96;
    }

    /**
     * The drawable asks for state updates only when a tint is set and that tint varies by state.
     */
    public final boolean isStateful() {
        ColorStateList tint = this.tint;
        return tint != null && tint.isStateful();
    }

    public final void setTintList(ColorStateList tint) {
        this.tint = tint;
        // Applying the current state at once makes a new tint visible without waiting for a state
        // change.
        onStateChange(getState());
    }

    public final boolean onStateChange(int[] state) {
        ColorStateList tint = this.tint;
        if (tint == null) {
            return false;
        }
        // States without an entry of their own fall back to the list's default color.
        int color = tint.getColorForState(state, tint.getDefaultColor());
        PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
        // While a tint is set, this replaces any filter given through setColorFilter.
        this.paint.setColorFilter(filter);
        invalidateSelf();
        // Returning true tells the framework the drawable's appearance changed.
        return true;
    }
}
