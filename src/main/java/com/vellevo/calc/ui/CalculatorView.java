/*
 * Builds a floating calculator panel from plain views and redraws it from a ResultInfo, usually
 * one produced by its own CalcEngine. The constructor assembles a header, a FormulaView and a key
 * pad from the static KeySpec tables, records every key body in keyViews and gives each one a
 * MultiClickListener. render stores the model, refreshes the display, fades keys that have no
 * label for the active modifier, and then acts on the model's CONST / CONV prompt or its label
 * (COPY, PASTE, HISTORY, STAT, DISTR, HELP). Size changes and layout changes call updateScale,
 * which limits the saved scale to what fits the parent and moves the panel back inside the
 * parent's bounds.
 */
package com.vellevo.calc.ui;

import app.calc.CalcEngine;
import app.expr.FunctionCall;
import app.calc.LicenseStorage;
import app.calc.ResultInfo;
import app.calc.TokenCodes;
import app.drawing.StorageUtil;
import app.calc.controls.ButtonClickListener;
import app.calc.controls.ChoiceClickListener;
import app.calc.controls.DpadView;
import app.calc.controls.DragTouchListener;
import app.calc.controls.FloatingHost;
import app.calc.controls.FormulaView;
import app.calc.controls.KeySpec;
import app.calc.controls.LabelHolder;
import app.calc.controls.MultiClickListener;
import app.calc.controls.ResizeHandleView;
import app.calc.controls.ToggleListener;
import app.calc.controls.VisibilityClickListener;
import app.calc.ops.Token;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vellevo.pdf.R;

import java.util.ArrayList;
import java.util.Collections;

// A floating scientific calculator: header, formula display and key pad, scalable and draggable.
public class CalculatorView extends LinearLayout {

    /**
     * The →Board key is its own constant because setBoardKeyLabel finds its view by identity;
     * token 0 and kind 0 give it the function-key fill. The constructor lays MAIN_KEYS out as four
     * two-key columns, pairing index 0 with 4, 1 with 5, 2 with 6 and 3 with 7, with the D-pad
     * between the second and third columns.
     */
    public static final KeySpec BOARD_KEY = new KeySpec(0, "\u2192Board", "", "", 0);

    // The keys beside the D-pad: SHIFT, ALPHA, MODE, →Board and the four function keys below them.
    public static final KeySpec[] MAIN_KEYS = {
            new KeySpec(1, "SHIFT", "", "", 2),
            new KeySpec(2, "ALPHA", "", "", 3),
            key(7, "MODE", "SETUP", ""),
            BOARD_KEY,
            key(9, "CALC", "SOLVE", "="),
            key(10, "\u222Bdx", "d/dx", ":"),
            key(11, "x\u207B\u00B9", "x!", ""),
            key(12, "log\u2090b", "\u03A3", "\u03A0"),
    };

    // Rows of six function keys below the main keys.
    public static final KeySpec[][] FUNCTION_KEYS = {
            { key(13, "a\u2044b", "ab\u2044c", "mod"),
              key(14, "\u221Ax", "\u221Bx", ""),
              key(15, "x\u00B2", "x\u00B3", ""),
              key(16, "x\u02B8", "\u02B8\u221Ax", ""),
              key(17, "log",  "10\u02E3", ""),
              key(18, "ln",   "e\u02E3", ""), },
            { key(19, "(\u2212)", "\u2220", "A"),
              key(20, "\u00B0\u2032\u2033", "FACT", "B"),
              key(21, "hyp", "Abs", "C"),
              key(22, "sin", "sin\u207B\u00B9", "D"),
              key(23, "cos", "cos\u207B\u00B9", "E"),
              key(24, "tan", "tan\u207B\u00B9", "F"), },
            { key(25, "RCL", "STO", "CLRv"),
              key(26, "ENG", "\u2190", "i"),
              key(27, "(",   "%", ""),
              key(28, ")",   ",", "X"),
              key(29, "S\u21D4D", "a b/c\u21D4d/c", "Y"),
              key(30, "M+", "M\u2212", "M"), },
    };

    // The number pad with DEL / AC and the operator keys at the right.
    public static final KeySpec[][] NUMBER_KEYS = {
            { numberKey(31, "7", "CONST", ""), numberKey(32, "8", "CONV", ""),
              numberKey(33, "9", "CLR", "lim"),
              new KeySpec(34, "DEL", "INS", "", 4),
              new KeySpec(35, "AC",  "OFF", "", 4), },
            { numberKey(36, "4", "MATRIX", ""), numberKey(37, "5", "VECTOR", ""),
              numberKey(38, "6", "HELP", "PASTE"), numberKey(39, "\u00D7", "nPr", "GCD"),
              numberKey(40, "\u00F7", "nCr", "LCM"), },
            { numberKey(41, "1", "STAT", ""), numberKey(42, "2", "CMPLX", ""),
              numberKey(43, "3", "BASE", "DISTR"), numberKey(44, "+", "Pol", "Ceil"),
              numberKey(45, "\u2212", "Rec", "Floor"), },
            { numberKey(46, "0", "Rnd", "COPY"), numberKey(47, ".", "Ran#", "RanInt"),
              numberKey(48, "\u00D710\u02E3", "\u03C0", "e"), numberKey(49, "Ans", "DRG\u25B6", "PreAns"),
              numberKey(50, "=", "\u2248", "History"), },
    };

    /**
     * The view reaches calculator state only through buildDisplay, onKey, settings.mode and
     * history on this engine.
     */
    public final CalcEngine engine = new CalcEngine();

    /**
     * Drawn from the model and editing flag that render assigns just before invalidating it.
     */
    public final FormulaView display;
    public final LinearLayout keyPad;   // main key row, function rows and number pad
    /**
     * Filled by createKeyView in build order; render walks it to set each key's alpha, and
     * setBoardKeyLabel searches it.
     */
    public final ArrayList<LabelHolder> keyViews = new ArrayList<>();   // every key: its KeySpec + label view

    /**
     * Kind 0 selects the default function-key fill and white text in createKeyView.
     */
    public static KeySpec key(int token, String primary, String shift, String alpha) {
        return new KeySpec(token, primary, shift, alpha, 0);
    }
    /**
     * Kind 1 selects the dark number-key fill in createKeyView.
     */
    public static KeySpec numberKey(int token, String primary, String shift, String alpha) {
        return new KeySpec(token, primary, shift, alpha, 1);
    }

    /**
     * Pixels per dp, fixed at construction; toPx and every radius, stroke and shadow size use it.
     */
    public final float density;
    /**
     * This is only the requested scale: updateScale limits it to the range from SCALE_MIN to the
     * fit scale before applying it, and leaves the field itself unchanged.
     */
    public float scale = 1f;   // user-chosen scale, persisted in the "calculator" preferences
    public float dragX, dragY;

    /**
     * Builds the widget tree once, in this order: header, display, key pad, resize strip. It then
     * reads the saved scale and draws the engine's initial state. The scale takes effect only when
     * onSizeChanged or onLayout calls updateScale, because computeFitScale needs measured heights.
     */
    public CalculatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Forced left-to-right so the key columns, the START/END captions and the resize handle
        // keep their places under right-to-left locales.
        setLayoutDirection(LAYOUT_DIRECTION_LTR);
        density = getResources().getDisplayMetrics().density;
        setOrientation(VERTICAL);
        setElevation(14 * density);
        setPadding(toPx(8), toPx(6), toPx(8), toPx(8));
        // A vertical three-stop gradient behind the whole calculator, with rounded corners and a
        // thin grey stroke.
        GradientDrawable shell = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { 0xFFF1F3F5, 0xFFC9CED4, 0xFFAEB4BC });
        shell.setCornerRadius(18 * density);
        shell.setStroke(Math.round(1.5f * density), 0xFF8C939C);
        setBackground(shell);
        setClickable(true);   // swallow touches on empty areas so they don't fall through

        // header: logo | "Scientific" | minimize + close
        LinearLayout header = new LinearLayout(getContext());
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(toPx(10), toPx(4), toPx(4), toPx(4));
        GradientDrawable hdrBg = new GradientDrawable();
        hdrBg.setColor(Color.WHITE);
        hdrBg.setCornerRadius(10 * density);
        header.setBackground(hdrBg);
        ImageView logo = new ImageView(getContext());
        logo.setImageResource(R.drawable.vellevo_calc_logo);
        logo.setAdjustViewBounds(true);
        logo.setScaleType(ImageView.ScaleType.FIT_START);
        header.addView(logo, new LinearLayout.LayoutParams(toPx(120), toPx(22)));
        TextView title = new TextView(getContext());
        title.setText("  Scientific");
        title.setTextColor(0xFF0B2D4C);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextSize(12);
        // With zero width and weight 1, the title takes all width left over by the 120 dp logo,
        // which pushes the two header buttons to the right end.
        header.addView(title, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        // Both buttons get a VisibilityClickListener bound to this view; only the integer
        // argument, 0 or 1, tells them apart.
        header.addView(createTopButton("\u2014", new VisibilityClickListener(this, 0)));   // minimize
        header.addView(createTopButton("\u2715", new VisibilityClickListener(this, 1)));   // close
        header.setOnTouchListener(new DragTouchListener(this));   // dragging the header moves the calculator
        // The header, display, every key row and the resize strip all use the same 390 dp width,
        // which sets the calculator's natural width. The double-brace subclass sets the bottom
        // margin inline.
        addView(header, new LinearLayout.LayoutParams(toPx(390), toPx(36)) {{ setMargins(0, 0, 0, toPx(6)); }});

        // display
        display = new FormulaView(context);
        addView(display, new LinearLayout.LayoutParams(toPx(390), LayoutParams.WRAP_CONTENT) {{ setMargins(0, 0, 0, toPx(6)); }});

        // keypad: two key columns | D-pad | two key columns, then the function rows, then the number pad
        keyPad = new LinearLayout(context);
        keyPad.setOrientation(VERTICAL);

        LinearLayout shiftRow = new LinearLayout(getContext());
        shiftRow.setGravity(Gravity.TOP);
        shiftRow.addView(createKeyColumn(MAIN_KEYS[0], MAIN_KEYS[4]), createKeyParams());
        shiftRow.addView(createKeyColumn(MAIN_KEYS[1], MAIN_KEYS[5]), createKeyParams());

        // D-pad
        DpadView dpad = new DpadView(this, getContext());
        // Zero width with weight 2 makes the D-pad twice as wide as each key column, which gets
        // weight 1 from createKeyParams. A 15 dp top margin plus 83 dp of height totals 98 dp, the
        // same as a column of two 15 dp caption bands and two 34 dp keys, so the bottoms line up.
        LinearLayout.LayoutParams dpadLp = new LinearLayout.LayoutParams(0, toPx(83), 2f);
        dpadLp.setMargins(toPx(6), toPx(15), toPx(6), 0);
        shiftRow.addView(dpad, dpadLp);

        shiftRow.addView(createKeyColumn(MAIN_KEYS[2], MAIN_KEYS[6]), createKeyParams());
        shiftRow.addView(createKeyColumn(MAIN_KEYS[3], MAIN_KEYS[7]), createKeyParams());
        keyPad.addView(shiftRow, new LinearLayout.LayoutParams(toPx(390), LayoutParams.WRAP_CONTENT));

        // Function rows use 38 dp keys with 15 sp text and number rows use 46 dp keys with 22 sp
        // text, so the number pad is the taller block.
        for (KeySpec[] row : FUNCTION_KEYS) addKeyRow(row, 38, 15);
        for (KeySpec[] row : NUMBER_KEYS) addKeyRow(row, 46, 22);

        addView(keyPad);

        // resize handle pinned to the bottom-right corner
        FrameLayout resizerWrap = new FrameLayout(getContext());
        // The handle receives this view so it can act on the calculator; the END | BOTTOM gravity
        // keeps it in the corner whatever the frame's width.
        resizerWrap.addView(new ResizeHandleView(this, getContext()), new FrameLayout.LayoutParams(toPx(40), toPx(26), Gravity.END | Gravity.BOTTOM));
        LinearLayout.LayoutParams resizerLp = new LinearLayout.LayoutParams(toPx(390), toPx(22));
        resizerLp.setMargins(0, toPx(2), 0, -toPx(6));   // overlap the bottom padding to sit tight to the edge
        addView(resizerWrap, resizerLp);

        // Restore the scale the user left it at last time.
        SharedPreferences prefs = context.getSharedPreferences("calculator", Context.MODE_PRIVATE);
        // Read after the views exist and before any layout; updateScale applies it later.
        scale = prefs.getFloat("scale", 1f);

        // Draws the starting state so the display and key fading are correct before the first key
        // press; this also sets state.
        render(engine.buildDisplay());
    }

    /**
     * Rounds rather than truncating: 1.5 dp at density 2.625 is 3.9375, which becomes 4 px.
     */
    public final int toPx(float dp) { return Math.round(dp * density); }

    // Fit scale used while the parent or the view hasn't been laid out yet.
    private static final float SCALE_MAX = 1.6f;

    /**
     * Applied after the fit limit in updateScale, so it wins when the parent is too small: a fit
     * of 0.3 still gives 0.45.
     */
    private static final float SCALE_MIN = 0.45f;   // smallest allowed scale

    // The largest scale at which the whole calculator still fits inside its parent.
    public final float computeFitScale() {
        View parent = (View) getParent();
        if (parent == null || parent.getHeight() == 0 || getHeight() == 0) return SCALE_MAX;
        // Takes the tighter axis with a 2% margin. A parent of 1000 px high by 1080 px wide and a
        // view of 800 by 540 give min(980/800, 1058.4/540) = min(1.225, 1.96) = 1.225. The
        // unscaled height is correct here because onMeasure always reports natural size.
        return Math.min(parent.getHeight() * 0.98f / getHeight(), parent.getWidth() * 0.98f / getWidth());
    }

    // Clamps the scale between the minimum and the fit scale, applies it around the top-left corner
    // and keeps the calculator inside its parent.
    public final void updateScale() {
        float fit = computeFitScale();
        // A saved scale of 2.0 with a fit of 1.225 draws at 1.225, and a saved scale of 0.3 draws
        // at 0.45. Because only the view's scale changes, a later larger parent can bring the
        // saved value back.
        float s = Math.max(SCALE_MIN, Math.min(scale, fit));
        // The pivot is the top-left corner, so scaling grows right and down from the view's
        // position. clampToParent relies on this when it treats getLeft() plus the translation as
        // the scaled left edge.
        setPivotX(0);
        setPivotY(0);
        setScaleX(s);
        setScaleY(s);
        // Clamped after scaling because a larger scale can push the right or bottom edge past the
        // parent.
        clampToParent();
    }

    // Shifts the translation so that the scaled calculator stays within the parent's bounds.
    public final void clampToParent() {
        View p = (View) getParent();
        // There is nothing to clamp against until the parent has a width.
        if (p == null || p.getWidth() == 0) return;
        float w = getWidth() * getScaleX();
        float h = getHeight() * getScaleY();
        float left = getLeft() + getTranslationX();
        float top = getTop() + getTranslationY();
        // The highest allowed left edge; when the scaled panel is wider than the parent this drops
        // to 0, which pins the left edge.
        float maxL = Math.max(0, p.getWidth() - w);
        float maxT = Math.max(0, p.getHeight() - h);
        // Example: a parent 1000 px wide, a scaled width of 600 and a left edge of 500 give maxL
        // 400 and clampedL 400, so the translation shrinks by 100.
        float clampedL = Math.max(0, Math.min(left, maxL));
        float clampedT = Math.max(0, Math.min(top, maxT));
        // Only the difference is applied, so any drag offset that was already inside the bounds is
        // kept.
        setTranslationX(getTranslationX() + (clampedL - left));
        setTranslationY(getTranslationY() + (clampedT - top));
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fit scale depends on this view's own size, which is first known here.
        updateScale();
    }

    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Rerun when the layout changes, since the fit also depends on the parent's size.
        if (changed) updateScale();
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Always measure at the natural size, ignoring the parent's constraints; scaling is done separately.
        int zeroSize = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // With UNSPECIFIED specs the children report their natural size, which the fixed 390 dp
        // widths drive. A parent smaller than that is handled by updateScale shrinking the panel,
        // not by squeezing the layout.
        super.onMeasure(zeroSize, zeroSize);
    }

    /**
     * Appends one row of equal-width keys to keyPad, using the given key height in dp and text
     * size in sp.
     */
    public final void addKeyRow(KeySpec[] specs, int heightDp, int textSp) {
        LinearLayout row = new LinearLayout(getContext());
        for (KeySpec spec : specs) row.addView(createKeyView(spec, heightDp, textSp), createKeyParams());
        keyPad.addView(row, new LinearLayout.LayoutParams(toPx(390), LayoutParams.WRAP_CONTENT));
    }

    // Layout params for a key cell: equal share of the row width with small margins.
    public final LinearLayout.LayoutParams createKeyParams() {
        // Zero width with weight 1 gives every cell in a row an equal share of the row's width.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        lp.setMargins(toPx(2), 0, toPx(2), toPx(2));
        return lp;
    }

    // Two keys stacked on top of one another.
    public final LinearLayout createKeyColumn(KeySpec top, KeySpec bottom) {
        // Each key here is 34 dp tall with 14 sp text under a 15 dp caption band, so a column is
        // 98 dp tall.
        LinearLayout col = new LinearLayout(getContext());
        col.setOrientation(VERTICAL);
        col.addView(createKeyView(top, 34, 14));
        col.addView(createKeyView(bottom, 34, 14));
        return col;
    }

    /**
     * A header button: 40 by 28 dp with centered text, and clicks go to the given listener.
     */
    public final TextView createTopButton(String text, OnClickListener listener) {
        TextView b = new TextView(getContext());
        b.setText(text);
        b.setTextColor(0xFF0B2D4C);
        b.setTextSize(17);
        b.setGravity(Gravity.CENTER);
        b.setOnClickListener(listener);
        b.setLayoutParams(new LinearLayout.LayoutParams(toPx(40), toPx(28)));
        return b;
    }

    // Renders a "⁻¹" in a label as a small raised "-1".
    public static CharSequence formatLabel(String label) {
        // Only the first "⁻¹" is rewritten: "sin⁻¹" becomes "sin" followed by a raised "-1" at 65%
        // size. Labels without the marker are returned unchanged as plain Strings.
        int i = label.indexOf("\u207B\u00B9");   // ⁻¹
        if (i < 0) return label;
        SpannableStringBuilder sb = new SpannableStringBuilder(label.substring(0, i));
        int start = sb.length();
        sb.append("-1");
        sb.setSpan(new SuperscriptSpan(), start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new RelativeSizeSpan(0.65f), start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The marker is two chars, so i + 2 resumes just after it; for "x⁻¹" the tail is empty.
        sb.append(label.substring(i + 2));
        return sb;
    }

    /**
     * Builds the small bold single-line caption used for SHIFT and ALPHA labels; it goes through
     * formatLabel so captions such as "sin⁻¹" render the same way as key faces.
     */
    public final TextView createLabel(String text, int color) {
        TextView label = new TextView(getContext());
        label.setText(formatLabel(text));
        label.setTextColor(color);
        label.setTextSize(9.5f);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setSingleLine(true);
        label.setPadding(toPx(2), 0, toPx(2), 0);
        return label;
    }

    // A key: the SHIFT label (gold, top-left) and ALPHA label (purple, top-right) above the key body,
    // whose color depends on the key's kind.
    public final LinearLayout createKeyView(KeySpec spec, int heightDp, int textSp) {
        // Returns the whole slot but records only the key body in keyViews, so render's fading
        // changes the body and not the captions above it.
        LinearLayout slot = new LinearLayout(getContext());
        slot.setOrientation(VERTICAL);

        // fixed-height band holding the SHIFT and ALPHA labels
        FrameLayout labels = new FrameLayout(getContext());
        // Both captions share one FrameLayout, anchored START and END; an empty shift or alpha
        // string just gives an empty caption.
        labels.addView(createLabel(spec.shift, 0xFFB07800), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START));
        labels.addView(createLabel(spec.alpha, 0xFF7A4BC4), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END));
        // The band is a fixed 15 dp tall, so keys in a row stay aligned whether or not they have
        // captions.
        slot.addView(labels, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toPx(15)));

        TextView key = new TextView(getContext());
        key.setGravity(android.view.Gravity.CENTER);
        key.setTextSize(textSp);
        // Only SHIFT keys (kind 2), which have the light gold fill, get dark text; every other
        // kind gets white text.
        key.setTextColor(spec.kind == 2 ? 0xFF26292F : Color.WHITE);
        int fill;
        switch (spec.kind) {
            case 1 -> fill = 0xFF3E434B;    // number keys
            case 2 -> fill = 0xFFF2C14E;    // SHIFT
            case 3 -> fill = 0xFF9B7FD6;    // ALPHA
            case 4 -> fill = 0xFFE8894A;    // DEL / AC
            default -> fill = 0xFF555B65;   // function keys
        }
        // The pressed state is added first because StateListDrawable uses the first matching
        // entry, and the empty state set matches everything.
        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[]{ android.R.attr.state_pressed }, createKeyBackground(fill, true));
        bg.addState(new int[]{ }, createKeyBackground(fill, false));
        key.setBackground(bg);
        key.setText(formatLabel(spec.label));
        key.setSingleLine(true);
        key.setPadding(0, 0, 0, toPx(4));

        // dark text shadow on the keys with white text
        if (spec.kind != 2) key.setShadowLayer(1.5f * density, 0, 1f * density, 0x99000000);
        // The listener receives this view and the key's KeySpec; the trailing 0 is passed through
        // as given.
        MultiClickListener tap = new MultiClickListener(this, spec, 0);
        key.setOnClickListener(tap);
        slot.addView(key, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toPx(heightDp)));
        // Pairs the body with its spec so render and setBoardKeyLabel can reach it later.
        keyViews.add(new LabelHolder(spec, key));
        return slot;
    }

    // A raised key: drop shadow + dark body + gradient face; the face sinks toward the body while pressed.
    public final LayerDrawable createKeyBackground(int color, boolean pressed) {
        float r = 9 * density;
        // The thickness of the visible lower edge, which the face covers partly when pressed.
        int depth = toPx(4);   // bottom edge thickness

        GradientDrawable shadow = new GradientDrawable();
        shadow.setColor(0x33000000);
        shadow.setCornerRadius(r + 2 * density);

        // The body is the key color darkened to 55% at the top and 40% at the bottom; it shows
        // below the face as the key's side.
        GradientDrawable body = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { dimColor(color, 0.55f), dimColor(color, 0.4f) });
        body.setCornerRadius(r);

        // Unpressed, the face runs from lighter through the base color to darker; pressed, it is a
        // flatter, darker gradient.
        GradientDrawable rim = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                pressed
                ? new int[] { dimColor(color, 0.85f), dimColor(color, 0.95f) }
                : new int[] { dimColor(color, 1.35f), color, dimColor(color, 0.85f) });
        rim.setCornerRadius(r);
        // The stroke is at least 1 px even at low density; it is brighter on the raised face and
        // darker when pressed.
        rim.setStroke(Math.max(1, toPx(1)), dimColor(color, pressed ? 0.7f : 1.6f));

        LayerDrawable layer = new LayerDrawable(new Drawable[]{ shadow, body, rim });
        layer.setLayerInset(0, 0, toPx(2), 0, 0);               // shadow slightly offset downward
        layer.setLayerInset(1, toPx(1), toPx(2), toPx(1), toPx(1));
        int shift = pressed ? (depth - toPx(1)) : 0;            // pressed: the face moves down
        // At density 2, depth is 8 px and shift is 6. Unpressed, the face is inset 2 px at the top
        // and 10 at the bottom; pressed, 8 at the top and 4 at the bottom. The face slides down 6
        // px and keeps its height.
        layer.setLayerInset(2, toPx(1), toPx(1) + shift, toPx(1), toPx(1) + depth - shift);
        return layer;
    }

    /**
     * Scales each RGB channel by the factor, rounds it, caps it at 255 and keeps alpha. A channel
     * of 85 becomes 115 at 1.35 and 136 at 1.6; a channel of 242 at 1.35 gives 327, which is
     * capped to 255.
     */
    public static int dimColor(int c, float factor) {
        int r = Math.min(255, Math.round(Color.red(c) * factor));
        int g = Math.min(255, Math.round(Color.green(c) * factor));
        int b = Math.min(255, Math.round(Color.blue(c) * factor));
        return Color.argb(Color.alpha(c), r, g, b);
    }

    /**
     * Read only in setVisibility, which casts it to LicenseStorage and uses its holder as a View,
     * so only listeners of that type fit this code.
     */
    public ToggleListener listener;
    public void setListener(ToggleListener l) { listener = l; }

    /**
     * Clears the drag offset so the panel returns to its layout position, then rescales and clamps
     * it.
     */
    public void setFloatingHost(FloatingHost host) {
        setTranslationX(0);
        setTranslationY(0);
        updateScale();
    }

    @Override
    public void setVisibility(int visibility) {
        // Compared before the super call, because after it getVisibility already returns the new
        // value.
        boolean changed = visibility != getVisibility();
        // The new visibility is applied first. If the ON render below still gets a collapsed
        // model, render calls setVisibility(GONE), which skips the VISIBLE branch, so the calls do
        // not loop.
        super.setVisibility(visibility);
        // showing a collapsed calculator switches it back on (key 8 = ON)
        if (visibility == VISIBLE && engine.buildDisplay().collapsed) render(engine.onKey(8));
        // Keeps the listener's holder view selected exactly while the calculator is visible, and
        // touches it only when the visibility actually changed.
        if (changed && listener != null) ((View) ((LicenseStorage) listener).holder).setSelected(visibility == VISIBLE);
    }

    // Draws the calculator (formula + key labels) from the given engine state and handles the
    // menu / clipboard commands it requests.
    public final void render(ResultInfo model) {
        // Stored first so the COPY and PASTE branches below, and later callers, read this model.
        state = model;
        // The display's editing flag is true only in MathIO (ioMode 1).
        boolean editing = engine.settings.ioMode == 1;
        display.result = model;
        display.editable = editing;
        display.invalidate();

        // While SHIFT or ALPHA is active, keys without a label for that modifier are faded out
        // (SHIFT and ALPHA keys themselves stay opaque).
        boolean shiftActive = Collections.unmodifiableList(model.indicators).contains("S");
        // The indicators "S" and "A" mark active SHIFT and ALPHA. With SHIFT active, →Board, which
        // has no SHIFT label, drops to half alpha, while "+" (SHIFT label Pol) stays opaque.
        boolean alphaActive = Collections.unmodifiableList(model.indicators).contains("A");
        for (LabelHolder h : keyViews) {
            boolean modifier = h.item.kind == 2 || h.item.kind == 3;
            boolean changes = (shiftActive && h.item.shift.isEmpty()) || (alphaActive && h.item.alpha.isEmpty());
            // Fading sets only the body's alpha; the key still responds to clicks.
            h.label.setAlpha(modifier || !changes ? 1f : 0.5f);
        }
        // A collapsed model hides the whole calculator and skips the prompt and command handling
        // below.
        if (model.collapsed) {
            setVisibility(GONE);
            return;
        }
        // CONST / CONV asking for a number: offer the list to pick from.
        if (model.lines != null && !model.lines.isEmpty()
                && (model.lines.get(0).equals("CONST") || model.lines.get(0).equals("CONV"))) {
            boolean isConst = model.lines.get(0).equals("CONST");
            // The prompt sits on the second line, so a model whose first line is CONST or CONV
            // must have one; only a prompt ending in "?" opens the list.
            boolean needsAnswer = model.lines.get(1).trim().endsWith("?");
            if (needsAnswer) {
                Token[] choices = isConst ? Token.physicalConstants : Token.unitConversions;
                String[] items = new String[choices.length];
                // Numbers are padded to two digits: index 0 shows "01", index 8 shows "09" and
                // index 9 shows "10". Constants also show their description.
                for (int i = 0; i < choices.length; i++)
                    items[i] = (i < 9 ? "0" : "") + (i + 1) + "  "
                            + (isConst ? choices[i].text + "   " + choices[i].description : choices[i].text);
                // A chosen item goes to ChoiceClickListener with the list it was picked from and
                // mode 0; Cancel goes to ButtonClickListener with 1.
                new AlertDialog.Builder(getContext())
                        .setTitle(isConst ? "CONST" : "CONV")
                        .setItems(items, new ChoiceClickListener(this, choices, 0))
                        .setNegativeButton(android.R.string.cancel, new ButtonClickListener(1, this))
                        .create().show();
            }
        }
        // A null label falls through to the default branch and does nothing.
        switch (model.label != null ? model.label : "") {
            case "COPY" -> {
                // COPY: put the current result on the clipboard as plain text, "×10^" as "E" and U+2212 as ASCII minus.
                ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // For example, the summary "1.5×10^−3" becomes "1.5E-3". A null or empty summary
                // copies nothing and shows no toast.
                String text = state.summary != null ? state.summary.replace("\u00D710^", "E").replace('\u2212', '-') : "";
                if (cm != null && !text.isEmpty()) {
                    cm.setPrimaryClip(ClipData.newPlainText("result", text));
                    Toast.makeText(getContext(), "Copied", Toast.LENGTH_SHORT).show();
                }
            }
            case "PASTE" -> {
                // PASTE: type the clipboard's number in key by key, e.g. 2.165 or 3.5E-6 (comma decimals accepted).
                ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // Each missing piece ends PASTE quietly, because break leaves the switch.
                if (cm == null || !cm.hasPrimaryClip() || cm.getPrimaryClip() == null
                        || cm.getPrimaryClip().getItemCount() == 0) break;
                CharSequence clip = cm.getPrimaryClip().getItemAt(0).getText();
                if (clip == null) break;
                String num = clip.toString().trim();
                // Normalizes the clip so "3,5×10^−6" becomes "3.5E-6" before the format check.
                num = num.replace("\u00D710^", "E").replace('\u2212', '-').replace(',', '.');
                // Accepts an optional leading minus, then digits with an optional point or a
                // leading point, then an optional exponent with an optional minus. "-2.", ".5" and
                // "4e-3" pass; "+3" and "1e5.2" fail.
                if (!num.matches("-?(\\d+\\.?\\d*|\\.\\d+)([eE]-?\\d+)?")) {
                    Toast.makeText(getContext(), "Not a number", Toast.LENGTH_SHORT).show();
                    break;
                }
                // latest follows the model after every key, so the minus rule checks the latest
                // title and not the one from before the paste.
                ResultInfo latest = state;
                for (char ch : num.toCharArray()) {
                    // The default covers a minus that does not follow the exponent mark, such as a
                    // leading minus, which is typed as negation.
                    int token = 19;   // (−)
                    if (ch == '-') {
                        // right after the exponent mark the minus is typed with the subtraction key
                        if (latest != null && latest.title != null && latest.title.endsWith("\u1D07")) token = 45;
                    } else if (ch == '.') token = 47;
                    else if (ch == 'e' || ch == 'E') token = 48;
                    else token = keyForText(String.valueOf(ch));
                    // "-3.5E-6" sends 19, then the code named "3", then 47, the code named "5" and
                    // 48, then 45 if the title then ends in ᴇ, and finally the code named "6".
                    latest = engine.onKey(token);
                }
                // Only the model after the last key is drawn, once.
                render(latest);
            }
            case "HISTORY" -> {
                // Previous calculations, newest first; picking one reuses it.
                ArrayList<String[]> items = new ArrayList<>();   // [formula, result]
                // Each history entry is cast to FunctionCall: the formula is built from its args
                // through StorageUtil, and the result text is its name.
                for (Object entry : engine.history) {
                    FunctionCall fc = (FunctionCall) entry;
                    items.add(new String[]{ StorageUtil.toText(StorageUtil.parseTokens(fc.args, -1, new int[]{ 0 })), fc.name });
                }
                if (items.isEmpty()) {
                    Toast.makeText(getContext(), "No calculations yet", Toast.LENGTH_SHORT).show();
                    break;
                }
                String[] labels = new String[items.size()];
                for (int i = 0; i < items.size(); i++) {
                    // Reads from the end, so the most recently added entry is listed first.
                    String[] it = items.get(items.size() - 1 - i);
                    // Each item has two lines: the formula, then "= " and the result.
                    labels[i] = it[0] + "\n= " + it[1];
                }
                new AlertDialog.Builder(getContext())
                        .setTitle("History")
                        .setItems(labels, new ButtonClickListener(0, this))
                        .create().show();
            }
            case "STAT" -> {
                // The labels are shown in this order alongside Token.listFunctions, which
                // ChoiceClickListener receives with mode 1.
                Token[] stats = Token.listFunctions;
                String[] labels = { "Mean(x₁,x₂,…)", "σx  population SD", "sx  sample SD",
                        "Σx", "Σx²", "Median", "Min", "Max" };
                new AlertDialog.Builder(getContext())
                        .setTitle("STAT")
                        .setItems(labels, new ChoiceClickListener(this, stats, 1))
                        .create().show();
            }
            case "DISTR" -> {
                // Same arrangement as STAT, using Token.distributions and the six distribution
                // labels.
                Token[] distr = Token.distributions;
                String[] labels = { "NormPD(x, μ, σ)", "NormCD(lower, upper, μ, σ)",
                        "BinomPD(x, n, p)", "BinomCD(x, n, p)", "PoissonPD(x, λ)", "PoissonCD(x, λ)" };
                new AlertDialog.Builder(getContext())
                        .setTitle("DISTR")
                        .setItems(labels, new ChoiceClickListener(this, distr, 1))
                        .create().show();
            }
            // Fixed text only; OK closes the dialog with no listener.
            case "HELP" -> new AlertDialog.Builder(getContext())
                    .setTitle("Help")
                    .setMessage(
                            "SHIFT (gold labels) and ALPHA (purple labels) choose the labels above the keys.\n\n" +
                            "MODE: COMP. SHIFT MODE: SETUP (MthIO / LineIO, Deg / Rad / Gra, Fix / Sci / Norm, a b/c, Comma).\n" +
                            "Natural display: ▭⁄▭, √▭, x▭, log\u2090b, ∫, d/dx, Σ are templates: ▶ / ◀ move between the boxes, ▲ ▼ in fractions.\n" +
                            "S⇔D: fraction / √ / π ⇔ decimal.  SHIFT S⇔D: mixed ⇔ improper.  SHIFT =: decimal (≈).\n" +
                            "°′″: degrees-minutes-seconds (input and result).  SHIFT °′″: FACT (prime factors).\n" +
                            "CALC: asks for each variable (A? …) then calculates; CALC again for new values.\n" +
                            "SHIFT CALC (SOLVE): solves an equation for X (ALPHA CALC types =), e.g. X²−2, then the start value.\n" +
                            "∫(f(X), a, b), d/dx(f(X), a), Σ(f(X), a, b); extras: Π (ALPHA log\u2090b), lim (ALPHA 9).\n" +
                            "SHIFT 7 CONST and SHIFT 8 CONV: pick from the list.  STO: SHIFT RCL then a variable key.\n" +
                            "Extras: GCD, LCM, Ceil, Floor, mod, Cot (hyp 7, 8), PreAns, DISTR (ALPHA 3), STAT lists (SHIFT 1),\n" +
                            "COPY (ALPHA 0), PASTE (ALPHA 6), History (ALPHA =), →Board writes the calculation on the page.\n" +
                            "◀ ▶ move the cursor (after a result: edit it), ▲ ▼ browse previous calculations. SHIFT AC: OFF.")
                    .setPositiveButton(android.R.string.ok, null).create().show();
            // Any other label needs no extra action after drawing.
            default -> { }
        }
    }

    // Finds the key code whose name is the given text, falling back to a few ASCII spellings.
    private static int keyForText(String text) {
        // Matches key names first, for every code TokenCodes.firstCodes(50) returns, so "7" gives 31
        // and "×" gives 39.
        for (int code : TokenCodes.firstCodes(50)) {
            if (keyName(code).equals(text)) return code;
        }
        // ASCII fallbacks for text with no key name: "*" maps to 39 and "/" to 40. Any other text
        // throws, so callers must pass key names or these spellings.
        switch (text) {
            case "*": return 39;
            case "-": return 45;
            case "/": return 40;
            case "<": return 3;
            case ">": return 4;
            case "(-)": return 19;
            default: throw new IllegalArgumentException("no key ".concat(text));
        }
    }

    // The name of each key code.
    private static String keyName(int code) {
        // Mostly mirrors the primary key labels, but some names differ: 10 is "∫", 13 "frac", 14
        // "√", 16 "x^" and 48 "×10^x". Codes 3 to 6 are arrows and 8 is ON, none of which has a
        // KeySpec in the tables, and code 0 has no name.
        switch (code) {
            case 1: return "SHIFT";
            case 2: return "ALPHA";
            case 3: return "\u25C0";
            case 4: return "\u25B6";
            case 5: return "\u25B2";
            case 6: return "\u25BC";
            case 7: return "MODE";
            case 8: return "ON";
            case 9: return "CALC";
            case 10: return "\u222B";
            case 11: return "x\u207B\u00B9";
            case 12: return "log\u2090b";
            case 13: return "frac";
            case 14: return "\u221A";
            case 15: return "x\u00B2";
            case 16: return "x^";
            case 17: return "log";
            case 18: return "ln";
            case 19: return "(\u2212)";
            case 20: return "\u00B0\u2032\u2033";
            case 21: return "hyp";
            case 22: return "sin";
            case 23: return "cos";
            case 24: return "tan";
            case 25: return "RCL";
            case 26: return "ENG";
            case 27: return "(";
            case 28: return ")";
            case 29: return "S\u21D4D";
            case 30: return "M+";
            case 31: return "7";
            case 32: return "8";
            case 33: return "9";
            case 34: return "DEL";
            case 35: return "AC";
            case 36: return "4";
            case 37: return "5";
            case 38: return "6";
            case 39: return "\u00D7";
            case 40: return "\u00F7";
            case 41: return "1";
            case 42: return "2";
            case 43: return "3";
            case 44: return "+";
            case 45: return "\u2212";
            case 46: return "0";
            case 47: return ".";
            case 48: return "\u00D710^x";
            case 49: return "Ans";
            case 50: return "=";
            default: throw new NullPointerException();
        }
    }

    /**
     * Relabels the →Board key body, found by identity with BOARD_KEY, so another KeySpec with the
     * same text would not match; the text is set as given, without formatLabel.
     */
    public void setBoardKeyLabel(String text) {
        for (LabelHolder h : keyViews)
            if (h.item == BOARD_KEY) h.label.setText(text);
    }

    // The state last drawn by render().
    public ResultInfo state;

}
