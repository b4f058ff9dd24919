/*
 * Paints a calculator screen from result: onDraw fills a rounded background, writes the status
 * indicators, then draws the line list if lines is set, else the grid if blocks is set, else the
 * input line with its answer. Formula trees go through drawNode, which recurses over Literal,
 * SpecialMark, Sequence and FunctionCall nodes and only measures when given a null canvas.
 * Composite layouts measure children first to centre them, and the measuring pass leaves the
 * cursor position in scrollX for scrolling. Every routine shares textPaint and linePaint, so size
 * and colour are set again before drawing.
 */
package app.calc.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import app.calc.ResultInfo;
import app.expr.ExprNode;
import app.expr.FunctionCall;
import app.expr.Literal;
import app.expr.Sequence;
import app.expr.SpecialMark;

import java.util.Collections;
import java.util.List;

/**
 * Calculator display: draws the status line, then a list of lines, a table or
 * the input line (plain text or formula tree) with its answer.
 */
public final class FormulaView extends View {
    /**
     * Shared by text and filled shapes; routines reset size, colour, style or bold before use, so
     * the order of setter calls before a draw matters.
     */
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Stroke for fraction bars and radicals; its 1.5 dp width is set here, and the empty-slot case
     * in drawNode restores it after narrowing it.
     */
    public final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();
    public final RectF cellRect = new RectF(); // reused for zero-GC cell drawing
    /**
     * Display state to paint; when null, onDraw draws only the background.
     */
    public ResultInfo result;
    /**
     * Only enables the stacked-fraction answer in drawInput.
     */
    public boolean editable;
    public final float density;
    /**
     * Cursor x found by the last measuring pass of drawNode, relative to the formula's left edge,
     * or -1 when drawInput's pass met no SpecialMark.
     */
    public float scrollX;

    public FormulaView(Context context) {
        super(context);
        // Pixels per dp; every size below is written in dp and multiplied by this.
        density = getResources().getDisplayMetrics().density;
        textPaint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(1.5f * density);
        linePaint.setColor(0xFF1B2418);
    }

    /**
     * Takes whatever width the parent offers and a fixed height of 132 dp, ignoring the height
     * spec.
     */
    @Override public final void onMeasure(int widthSpec, int heightSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthSpec),
                Math.round(132 * density));
    }

    @Override public final void onDraw(Canvas canvas) {
        // Background fill with 10 dp corners; drawn before the null check so an empty view still
        // shows the panel.
        bounds.set(0, 0, getWidth(), getHeight());
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(0xFFD4E3DE);
        canvas.drawRoundRect(bounds, 10 * density, 10 * density, textPaint);
        if (result == null) return;

        // Status line: the indicators in bold along the top.
        float pad = 10 * density;
        textPaint.setTextSize(11 * density); textPaint.setColor(0xFF55625C);
        textPaint.setFakeBoldText(true);
        StringBuilder status = new StringBuilder();
        // Each indicator is followed by two spaces, so indicators A and B give "A  B  ", drawn at
        // a baseline of 20 dp.
        for (String indicator : Collections.unmodifiableList(result.indicators)) {
            status.append(indicator);
            status.append("  ");
        }
        canvas.drawText(status.toString(), pad, pad + pad, textPaint);
        // Bold is switched off again because textPaint is shared with every later draw.
        textPaint.setFakeBoldText(false);

        // The first non-null of lines and blocks wins; with neither, the input layout is drawn.
        if (result.lines != null) {
            drawTextList(canvas);
        } else if (result.blocks != null) {
            drawTable(canvas);
        } else {
            drawInput(canvas);
        }
    }

    /** Input line (description with title, formula tree or plain text) and the answer below it. */
    private void drawInput(Canvas canvas) {
        float pad = 10 * density;
        // Baseline of the input line, 48 dp from the top.
        float value = 48 * density;
        float right = getWidth() - pad;
        float inner = getWidth() - 2 * pad;
        // Three input sources are tried in order: description with title, a formula tree in
        // source, or title as plain text with pageIndex as the cursor index.
        if (result.description != null) {
            textPaint.setTextSize(19 * density); textPaint.setColor(0xFF1B2418);
            canvas.drawText(result.description, pad, value, textPaint);
            // The title starts one space's width after the description, and the cursor sits at its
            // end.
            float x = pad + textPaint.measureText(result.description + " ");
            canvas.drawText(result.title, x, value, textPaint);
            drawCursor(canvas, x + textPaint.measureText(result.title), value, 19 * density);
        } else if (result.source != null) {
            // Reset before the measuring pass, so that -1 after it means no cursor was found.
            scrollX = -1;
            // Measuring pass: a null canvas gives the full width and, if a SpecialMark is met, its
            // x in scrollX.
            float total = drawNode(null, result.source, 0, 0, 19 * density), offset = 0;
            if (total > inner) {
                // When the formula is too wide, scroll so the cursor sits 12 dp inside the right
                // edge, never shifting right of the start; without a cursor, align the end. E.g.
                // inner 300, total 400, cursor at 350: min(0, 300 - 350 - 12) = -62, then max(-62,
                // -100) keeps -62.
                offset = scrollX >= 0 ? Math.min(0, inner - scrollX - 12 * density)
                        : inner - total;
                // Clamp so the formula's end never leaves a gap at the right edge.
                offset = Math.max(offset, inner - total);
            }
            canvas.save();
            // Clip to the input band from 18 to 92 dp, so scrolled-out parts do not overlap the
            // status line or the answer.
            canvas.clipRect(pad, 18 * density, right, 92 * density);
            // Drawn 4 dp below the plain-text baseline.
            drawNode(canvas, result.source, pad + offset, value + 4 * density,
                    19 * density);
            canvas.restore();
        } else {
            String source = result.title;
            int cursor = result.pageIndex;
            textPaint.setTextSize(19 * density); textPaint.setColor(0xFF1B2418);
            float width = textPaint.measureText(source);
            // Width of the text before the cursor, with the index clamped to the length; a
            // negative cursor means none, and the whole width is used so the end stays in view.
            float before = cursor >= 0 ? textPaint.measureText(source, 0,
                    Math.min(cursor, source.length())) : width;
            float offset = 0;
            if (width > inner) {
                // Same rule as the tree case: width 400, inner 300, cursor after 100 px gives
                // max(-100, min(0, 188)) = 0, so no scroll; with no cursor, before = 400 and the
                // offset becomes -100.
                offset = Math.max(inner - width,
                        Math.min(0, inner - before - 12 * density));
            }
            canvas.save();
            canvas.clipRect(pad, 18 * density, right, 92 * density);
            canvas.drawText(source, pad + offset, value, textPaint);
            if (cursor >= 0) drawCursor(canvas, pad + offset + before, value,
                    19 * density);
            canvas.restore();
        }
        // The answer baseline rises from 14 to 26 dp above the bottom when a subtitle takes the
        // last row.
        float y = getHeight() - (result.subtitle != null ? 26 : 14) * density;
        // A detail string replaces the answer and adds a key hint line at the bottom.
        if (result.detail != null) {
            textPaint.setTextSize(20 * density);
            textPaint.setColor(0xFF1B2418);
            canvas.drawText(result.detail, pad, y, textPaint);
            textPaint.setTextSize(11 * density); textPaint.setColor(0xFF55625C);
            canvas.drawText("[AC] Cancel   [◀][▶] Goto", pad, getHeight() - 6 * density, textPaint);
        } else if (result.summary != null && !result.summary.isEmpty()) {
            String text = result.summary;
            textPaint.setTextSize(25 * density); textPaint.setColor(0xFF1B2418);
            // The stacked form needs editable, flagged, a first slash that is not the first
            // character, and neither '=' nor a trailing 'i'.
            if (editable && result.flagged && text.indexOf('/') > 0
                    && !text.contains("=") && !text.endsWith("i")) {
                // Stacked fraction answer.
                String sign = "";
                // A leading minus and the part before the first space are moved out of the stack:
                // "−2 3/4" becomes sign "−", unit "2", text "3/4".
                if (text.startsWith("−")) { sign = "−"; text = text.substring(1); }
                String unit = "";
                int space = text.indexOf(' ');
                if (space > 0) { unit = text.substring(0, space);
                    text = text.substring(space + 1); }
                // Split at the last slash, so any earlier slash stays in the numerator, and one
                // outer pair of parentheses is stripped: "(1/2)/3" gives numerator "1/2" and
                // denominator "3".
                int slash = text.lastIndexOf('/');
                String numerator = text.substring(0, slash);
                String denominator = text.substring(slash + 1);
                if (numerator.startsWith("(") && numerator.endsWith(")"))
                    numerator = numerator.substring(1, numerator.length() - 1);
                // Numerator and denominator use 80% of the answer size; the bar is 6 dp wider than
                // the wider of the two.
                float small = 25 * density * 0.8f;
                textPaint.setTextSize(small);
                float barWidth = Math.max(textPaint.measureText(numerator),
                        textPaint.measureText(denominator)) + 6 * density;
                textPaint.setTextSize(25 * density);
                float prefix = textPaint.measureText(sign + unit);
                // Right-aligned: sign and unit go first at full size, then the bar at 30% of the
                // full size above the baseline, with each part centred over it.
                float x = right - barWidth - prefix;
                canvas.drawText(sign + unit, x, y, textPaint);
                float barY = y - 25 * density * 0.3f;
                canvas.drawLine(x + prefix, barY, x + prefix + barWidth, barY, linePaint);
                textPaint.setTextSize(small);
                canvas.drawText(numerator,
                        x + prefix + (barWidth - textPaint.measureText(numerator)) / 2,
                        barY - 4 * density, textPaint);
                canvas.drawText(denominator,
                        x + prefix + (barWidth - textPaint.measureText(denominator)) / 2,
                        barY + small * 0.85f + 3 * density, textPaint);
            } else {
                // Too-wide answers shrink in proportion: 400 px at inner 300 gives size 25 × 300 /
                // 400 = 18.75 dp, and the text is then measured again.
                float width = textPaint.measureText(text);
                if (width > inner) {
                    textPaint.setTextSize(25 * density * inner / width);
                    width = textPaint.measureText(text);
                }
                canvas.drawText(text, right - width, y, textPaint);
            }
        }
        // The subtitle is right-aligned on the bottom row, 6 dp above the edge.
        if (result.subtitle != null) {
            textPaint.setTextSize(15 * density); textPaint.setColor(0xFF1B2418);
            float width = textPaint.measureText(result.subtitle);
            canvas.drawText(result.subtitle, right - width,
                    getHeight() - 6 * density, textPaint);
        }
    }

    /** List of lines, split into two columns when there are more than four. */
    private void drawTextList(Canvas canvas) {
        float pad = 10 * density;
        float width = getWidth() - 2 * pad;
        // With more than four lines the list fills a left column top to bottom, then a right one:
        // 5 lines give rows = 3, so items 0–2 go left and 3–4 go right.
        boolean two = result.lines.size() > 4;
        int rows = (result.lines.size() + 1) / 2;
        float top = 30 * density;
        float rowHeight = 22 * density;
        textPaint.setTextSize(16 * density); textPaint.setColor(0xFF1B2418);
        for (int i = 0; i < result.lines.size(); i++) {
            // With four or fewer lines, rows is ignored and each line takes its own row in one
            // column.
            int column = two ? i / rows : 0;
            int row = two ? i % rows : i;
            float x = pad + column * width / 2;
            // Baseline sits 0.8 of a row below the row's top.
            float y = top + (row + 0.8f) * rowHeight;
            canvas.drawText(result.lines.get(i), x, y, textPaint);
        }
    }

    /** Grid: titled columns, optional row labels, a highlighted cell and right-aligned cells. */
    private void drawTable(Canvas canvas) {
        List<List<String>> blocks = result.blocks;
        int rows = blocks.size();
        // The column count comes from the first row; every row must hold at least that many cells,
        // since each is read by index.
        int cols = rows == 0 ? 0 : blocks.get(0).size();
        if (cols == 0) return;
        float pad = 10 * density;
        float inner = getWidth() - 2 * pad;
        // Row labels from items reserve a 22 dp strip left of the grid.
        float leftPad = result.items != null ? 22 * density : 0;
        float leftAxis = pad + leftPad;
        float width = (inner - leftPad) / cols;
        float titleHeight = 20 * density;
        // Three rows use a shorter row height.
        float rowHeight = rows == 3 ? 19 * density : 22 * density;

        // The footer is right-aligned in bold on the status line; bold is reset afterwards because
        // the paint is shared.
        if (result.footer != null) {
            textPaint.setTextSize(11 * density); textPaint.setColor(0xFF55625C);
            textPaint.setFakeBoldText(true);
            float x = pad + inner - textPaint.measureText(result.footer);
            canvas.drawText(result.footer, x, pad + 10 * density, textPaint);
            textPaint.setFakeBoldText(false);
        }
        // Column titles.
        textPaint.setTextSize(11 * density); textPaint.setColor(0xFF55625C);
        // Titles come from entries, which must be non-null; extra entries are ignored and missing
        // ones leave columns untitled.
        for (int col = 0; col < cols && col < result.entries.size(); col++) {
            String entry = result.entries.get(col);
            float x = leftAxis + col * width + (width - textPaint.measureText(entry)) / 2;
            canvas.drawText(entry, x, 11 * density + titleHeight, textPaint);
        }
        float top = titleHeight + 14 * density;
        // Body cells.
        for (int row = 0; row < rows; row++) {
            if (result.items != null && row < result.items.size()) {
                textPaint.setTextSize(11 * density); textPaint.setColor(0xFF55625C);
                textPaint.setStyle(Paint.Style.FILL);
                canvas.drawText(result.items.get(row), pad, top + row * rowHeight + rowHeight * 0.72f,
                        textPaint);
            }
            for (int col = 0; col < cols; col++) {
                float x = leftAxis + col * width, y = top + row * rowHeight;
                // The highlighted cell is the one at row startRow and column endRow.
                boolean selected = row == result.startRow && col == result.endRow;
                RectF cell = cellRect;
                // The cell rectangle is inset by 1 dp on each side, so adjacent highlights do not
                // touch.
                cell.set(x + density, y + density, x + width - density,
                        y + rowHeight - density);
                textPaint.setStyle(Paint.Style.FILL);
                if (selected) { // selected cell is drawn inverted
                    textPaint.setColor(0xFF1B2418);
                    canvas.drawRect(cell, textPaint);
                }
                String text = blocks.get(row).get(col);
                // Text starts at 70% of the row height and shrinks to fit the column width less 6
                // dp.
                textPaint.setTextSize(rowHeight * 0.7f);
                float textWidth = textPaint.measureText(text);
                if (textWidth > width - 6 * density) {
                    textPaint.setTextSize(rowHeight * 0.7f * (width - 6 * density) / textWidth);
                    textWidth = textPaint.measureText(text);
                }
                textPaint.setColor(selected ? 0xFFD4E3DE : 0xFF1B2418);
                // Right-aligned with a 3 dp margin; the baseline sits 75% down the row.
                canvas.drawText(text, x + width - 3 * density - textWidth,
                        y + rowHeight * 0.75f, textPaint);
            }
        }
        float footerY = getHeight() - 8 * density;
        // A non-empty title takes the bottom line as input; otherwise a non-empty summary is shown
        // right-aligned there.
        if (result.title != null && !result.title.isEmpty()) {
            // Input line that keeps scrolling to the right as it grows.
            textPaint.setTextSize(18 * density); textPaint.setColor(0xFF1B2418);
            float textWidth = textPaint.measureText(result.title);
            // Shift left only when the text plus a 12 dp margin exceeds inner, keeping the text's
            // end and the cursor in view.
            float offset = Math.min(0, inner - 12 * density - textWidth);
            canvas.save();
            canvas.clipRect(pad, footerY - 22 * density, pad + inner, getHeight());
            canvas.drawText(result.title, pad + offset, footerY, textPaint);
            drawCursor(canvas, pad + offset + textWidth, footerY, 18 * density);
            canvas.restore();
        } else if (result.summary != null && !result.summary.isEmpty()) {
            textPaint.setTextSize(18 * density); textPaint.setColor(0xFF1B2418);
            float textWidth = textPaint.measureText(result.summary);
            canvas.drawText(result.summary, pad + inner - textWidth, footerY, textPaint);
        }
    }

    /**
     * Draws a 2 dp cursor bar from 0.85 size above the baseline to 0.2 size below, then restores
     * the default text colour that other routines assume.
     */
    public final void drawCursor(Canvas canvas, float x, float y, float size) {
        textPaint.setColor(0xFF0078C8);
        canvas.drawRect(x, y - size * 0.85f, x + 2 * density, y + size * 0.2f, textPaint);
        textPaint.setColor(0xFF1B2418);
    }

    /**
     * Draws {@code node} with its baseline at (x, baseline) and returns its width.
     * When {@code canvas} is null the appropriate space is measured without drawing.
     */
    public final float drawNode(Canvas canvas, ExprNode node, float x, float baseline, float size) {
        // Size and colour are reset on entry, since nested calls change them.
        Paint paint = textPaint;
        paint.setTextSize(size);
        paint.setColor(0xFF1B2418);

        if (node instanceof Literal) {
            String text = ((Literal) node).text;
            if (canvas != null) canvas.drawText(text, x, baseline, paint);
            return paint.measureText(text);
        }
        // The cursor mark takes 2 dp of width in both passes, so measured and drawn layouts match.
        if (node instanceof SpecialMark) {
            if (canvas == null) {
                scrollX = x; // cursor x within this expression, for auto-scrolling
            } else {
                drawCursor(canvas, x, baseline, size);
            }
            return 2 * density;
        }
        if (node instanceof Sequence) {
            List<ExprNode> parts = ((Sequence) node).parts;
            // An empty sequence shows an outlined placeholder box 0.55 size high, drawn with a
            // thinner stroke that is then reset to 1.5 dp.
            if (parts.isEmpty()) {
                float cell = size * 0.55f;
                if (canvas != null) {
                    linePaint.setStrokeWidth(1 * density);
                    canvas.drawRect(x + density, baseline - cell,
                            x + cell, baseline, linePaint);
                    linePaint.setStrokeWidth(1.5f * density);
                }
                return cell + 2 * density;
            }
            float width = 0;
            // Parts are laid left to right, each starting at the running width.
            for (ExprNode part : parts) width += drawNode(canvas, part, x + width, baseline, size);
            return width;
        }

        // Anything not matched above is taken as a FunctionCall; an unknown name draws nothing and
        // returns 0.
        FunctionCall call = (FunctionCall) node;
        List<ExprNode> args = call.args;
        String name = call.name;
        // Script size is 62% of size but never under 10 dp, so nested scripts stop shrinking: 19
        // gives 11.78, and the next 7.3 is raised to 10.
        float script = Math.max(size * 0.62f, 10 * density);

        switch (name) {
            case "frac":
                // Fraction parts are drawn at 90% size.
                return drawFraction(canvas, (Sequence) args.get(0), (Sequence) args.get(1), x, baseline, size * 0.9f);

            case "sqrt":
                return drawRoot(canvas, null, (Sequence) args.get(0), x, baseline, size);
            case "root":
                return drawRoot(canvas, (Sequence) args.get(0), (Sequence) args.get(1), x, baseline, size);

            case "pow": {
                // Exponent drawn smaller on a raised baseline.
                return drawNode(canvas, args.get(0), x, baseline - size * 0.45f, script);
            }
            case "pow10":
            case "exp": {
                // The base is plain text, followed by the exponent raised 0.45 size at script
                // size.
                String base = name.equals("pow10") ? "10" : "e";
                float width = drawText(canvas, base, x, baseline, size);
                return width + drawNode(canvas, args.get(0), x + width,
                        baseline - size * 0.45f, script);
            }

            case "sigma":
            case "prod": {
                // Arguments are body, lower bound and upper bound; the block is as wide as the
                // widest of the symbol, "x=" with the lower bound, and the upper bound.
                String symbol = name.equals("sigma") ? "Σ" : "Π";
                float symbolSize = size * 1.2f;
                paint.setTextSize(symbolSize);
                float symbolWidth = paint.measureText(symbol);
                paint.setTextSize(script);
                float scriptWidth = paint.measureText("x=")
                        + measureNode(args.get(1), script);
                float topWidth = measureNode(args.get(2), script);
                float blockWidth = Math.max(symbolWidth, Math.max(scriptWidth, topWidth));
                // Symbol centred in the block.
                drawText(canvas, symbol, x + (blockWidth - symbolWidth) / 2,
                        baseline + size * 0.10f, symbolSize);
                // The upper bound is centred above, and the lower bound with "x=" is centred
                // below.
                drawNode(canvas, args.get(2), x + (blockWidth - topWidth) / 2,
                        baseline - size * 0.95f, script);
                float bx = x + (blockWidth - scriptWidth) / 2;
                float by = baseline + size * 0.55f;
                float w = drawText(canvas, "x=", bx, by, script);
                drawNode(canvas, args.get(1), bx + w, by, script);
                // The body follows the block after a 2 dp gap, wrapped in parentheses at full
                // size.
                float width = blockWidth + 2 * density;
                w = drawText(canvas, "(", x + width, baseline, size);
                width += w;
                width += drawNode(canvas, args.get(0), x + width, baseline, size);
                width += drawText(canvas, ")", x + width, baseline, size);
                return width;
            }

            case "logab": {
                float width = drawText(canvas, "log", x, baseline, size);
                // The log base is lowered 0.3 size at script size, then the argument follows in
                // parentheses.
                width += drawNode(canvas, args.get(0), x + width,
                        baseline + size * 0.30f, script);
                width += drawText(canvas, "(", x + width, baseline, size);
                width += drawNode(canvas, args.get(1), x + width, baseline, size);
                width += drawText(canvas, ")", x + width, baseline, size);
                return width;
            }

            case "lim": {
                paint.setTextSize(size);
                float left = paint.measureText("lim");
                paint.setTextSize(script);
                float bottom = paint.measureText("x→") + measureNode(args.get(1), script);
                // "lim" and the "x→" line below it are centred in a block as wide as the wider of
                // the two; the body follows 3 dp after.
                float block = Math.max(left, bottom);
                drawText(canvas, "lim", x + (block - left) / 2, baseline, size);
                float bx = x + (block - bottom) / 2, by = baseline + size * 0.55f;
                float w = drawText(canvas, "x→", bx, by, script);
                drawNode(canvas, args.get(1), bx + w, by, script);
                float width = block + 3 * density;
                width += drawNode(canvas, args.get(0), x + width, baseline, size);
                return width;
            }

            case "integ": {
                // ∫ with its upper limit above and lower limit below; the function
                // and "dx" follow on the baseline with a gap after the limits.
                float width = drawText(canvas, "∫", x, baseline + size * 0.15f, size * 1.4f);
                // Both limits start right after the sign, the upper raised and the lower dropped;
                // the body starts 3 dp after the wider limit.
                float limits = Math.max(measureNode(args.get(1), script), measureNode(args.get(2), script));
                drawNode(canvas, args.get(2), x + width, baseline - size * 0.75f, script);
                drawNode(canvas, args.get(1), x + width, baseline + size * 0.35f, script);
                width += limits + 3 * density;
                width += drawNode(canvas, args.get(0), x + width, baseline, size);
                width += drawText(canvas, "dx", x + width, baseline, size);
                return width;
            }

            case "deriv": {
                float width = drawText(canvas, "d/dx(", x, baseline, size);
                width += drawNode(canvas, args.get(0), x + width, baseline, size);
                // The evaluation point comes after ")|", lowered 0.3 size at script size.
                width += drawText(canvas, ")|", x + width, baseline, size);
                float by = baseline + size * 0.30f;
                width += drawText(canvas, "x=", x + width, by, script);
                return width + drawNode(canvas, args.get(1), x + width, by, script);
            }

            case "mixed": {
                // Mixed number: whole part, then stacked fraction.
                float width = drawNode(canvas, args.get(0), x, baseline, size);
                return width + drawFraction(canvas, (Sequence) args.get(1), (Sequence) args.get(2),
                        x + width, baseline, size * 0.9f);
            }

            default:
                return 0;
        }
    }

    /**
     * Stacks num over den at size, centred on a bar 0.32 size above the baseline, and returns the
     * bar width plus 2 dp. E.g. widths 20 and 12 px at density 1 give a 26 px bar, with the
     * numerator 3 px and the denominator 7 px in from x.
     */
    public final float drawFraction(Canvas canvas, Sequence num, Sequence den,
                               float x, float baseline, float size) {
        float numWidth = measureNode(num, size), denWidth = measureNode(den, size);
        float width = Math.max(numWidth, denWidth) + 6 * density;
        float bar = baseline - size * 0.32f;
        if (canvas != null) {
            canvas.drawLine(x + density, bar, x + width - density, bar, linePaint);
        }
        // The numerator baseline sits 3 dp plus 0.2 size above the bar, and the denominator's sits
        // 3 dp plus 0.8 size below it to leave room for its glyph height.
        drawNode(canvas, num, x + (width - numWidth) / 2, bar - 3 * density - size * 0.2f, size);
        drawNode(canvas, den, x + (width - denWidth) / 2, bar + 3 * density + size * 0.8f, size);
        return width + 2 * density;
    }

    /**
     * Draws an optional index raised at 55% size, then a four-stroke radical with the operand
     * under its bar; the radical starts where the index ends less 0.2 size, so the index overlaps
     * its tick. Returned width is the offset to the start plus 0.55 size, the operand and 5 dp:
     * size 19, no index and a 30 px operand at density 1 give 45.45.
     */
    public final float drawRoot(Canvas canvas, Sequence index, Sequence operand,
                           float x, float baseline, float size) {
        float width = 0;
        if (index != null) {
            width = measureNode(index, size * 0.55f);
            drawNode(canvas, index, x, baseline - size * 0.45f, size * 0.55f);
        }
        float start = x + Math.max(0, width - size * 0.2f);
        float symbolWidth = size * 0.55f;
        // The bar runs 0.8 size plus 3 dp above the baseline and extends 3 dp past the operand's
        // end.
        float barY = baseline - size * 0.80f - 3 * density;
        float operandWidth = measureNode(operand, size);
        if (canvas != null) {
            // drawLines reads each pair of points as a separate segment, so shared corners are
            // repeated.
            canvas.drawLines(new float[]{
                    start, baseline - size * 0.35f,
                    start + symbolWidth * 0.35f, baseline - size * 0.45f,
                    start + symbolWidth * 0.35f, baseline - size * 0.45f,
                    start + symbolWidth * 0.60f, baseline + size * 0.15f,
                    start + symbolWidth * 0.60f, baseline + size * 0.15f,
                    start + symbolWidth, barY,
                    start + symbolWidth, barY,
                    start + symbolWidth + operandWidth + 3 * density, barY}, linePaint);
        }
        // The operand starts 2 dp after the radical.
        drawNode(canvas, operand, 2 * density + (start + symbolWidth), baseline, size);
        return 5 * density + (start - x + symbolWidth + operandWidth);
    }

    /**
     * Draws text in the default colour when canvas is non-null and returns its advance width
     * either way, so callers can also measure with it.
     */
    public final float drawText(Canvas canvas, String text, float x, float baseline, float size) {
        Paint paint = textPaint;
        paint.setTextSize(size);
        paint.setColor(0xFF1B2418);
        if (canvas != null) canvas.drawText(text, x, baseline, paint);
        return paint.measureText(text);
    }

    /**
     * Width of node at size, without drawing; scrollX is saved and restored because measuring from
     * origin 0 would overwrite the cursor x found by the enclosing pass.
     */
    public final float measureNode(ExprNode node, float size) {
        float saved = scrollX;
        float width = drawNode(null, node, 0, 0, size);
        scrollX = saved;
        return width;
    }
}
