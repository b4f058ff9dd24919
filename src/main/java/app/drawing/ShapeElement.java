/*
 * Draws one shape placed by the user between a fixed anchor and a dragged end point. The
 * constructor puts both points at the touch position, and callers then move endX and endY. draw
 * recomputes the normalised bounds on each call, so dragging in any direction works. Line and
 * arrow use the raw points and keep their direction; all other kinds draw inside the bounds.
 * Colours come from colorOverride when it is non-zero and from the stored colour otherwise. The
 * Path and RectF objects are reused across draws.
 */
package app.drawing;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/** A geometric shape spanning from a fixed start point to a movable end point. {@link #shape}
 *  picks line (0), arrow (1), rectangle (2), oval (3), triangle (4), right triangle (5),
 *  diamond (6), star (7), 3×3 grid (8), cube (9), cylinder (10) or cone (11). */
public final class ShapeElement extends Shape {
	/** Reused path for the polygon and filled shapes. */
	public final Path path = new Path();
	/** Normalised bounds, recomputed on every {@link #draw}. */
	public final RectF bounds = new RectF();
	/** Reused bounds for the bottom ellipse of the cylinder and cone. */
	public final RectF arcBounds = new RectF();
	public final int shape;
	public final int color;
	public final float strokeWidth;
	/** Also fill the shape with a translucent tint of its colour. */
	public final boolean filled;
	/**
	 * The end point moves while the user drags; the start point stays at the original touch.
	 */
	public float endX;
	public final float startX;
	public float endY;
	public final float startY;

	public ShapeElement(int shape, int color, float strokeWidth, boolean filled, float x, float y) {
		this.shape = shape;
		this.color = color;
		this.strokeWidth = strokeWidth;
		this.filled = filled;
		this.endX = x;
		this.startX = x;
		this.endY = y;
		this.startY = y;
	}

	@Override
	public final boolean fillBounds(RectF out) {
                // Half the stroke lies outside the geometry, so each side grows by half the width.
                // For example, width 10 from (0,0) to (100,50) gives (-5,-5,105,55).
                float pad = strokeWidth / 2f;
		out.set(Math.min(startX, endX) - pad, Math.min(startY, endY) - pad,
				Math.max(startX, endX) + pad, Math.max(startY, endY) + pad);
		return true;
	}

	@Override
	public final void draw(Canvas canvas) {
                float l = Math.min(startX, endX);
                float t = Math.min(startY, endY);
                float r = Math.max(startX, endX);
                float bo = Math.max(startY, endY);
                bounds.set(l, t, r, bo);
                l = bounds.left; t = bounds.top; r = bounds.right; bo = bounds.bottom;
                float w = bounds.width();
                float h = bounds.height();
		int color = this.color;
                float sw = this.strokeWidth;
		switch (this.shape) {
			case 0: {
				canvas.drawLine(startX, startY, endX, endY,
						strokePaint(colorOverride != 0 ? colorOverride : color, sw));
				break;
			}
			case 1: {
				// Arrow: the line plus an open head at the end point; the head grows with the line, up to 24.
                                Paint stroke = strokePaint(colorOverride != 0 ? colorOverride : color, sw);
				canvas.drawLine(startX, startY, endX, endY, stroke);
                                // angle is the direction from start to end; each wing runs back
                                // from the tip at 28° to either side of it.
                                double angle = Math.atan2(endY - startY, endX - startX);
                                double wing = Math.toRadians(28.0);
                                // The head is 35% of the line length, capped at 24, but never
                                // shorter than four stroke widths. With width 2, a 40-px line
                                // gives max(8, min(24, 14)) = 14 and a 200-px line gives 24.
                                float arrowLength = Math.max(sw * 4f,
                                        Math.min(24f, (float) Math.hypot(endX - startX, endY - startY) * 0.35f));
				// rewind clears the shared path but keeps its storage for reuse.
				path.rewind();
				path.moveTo(endX - (float) (arrowLength * Math.cos(angle - wing)),
						endY - (float) (arrowLength * Math.sin(angle - wing)));
				path.lineTo(endX, endY);
				path.lineTo(endX - (float) (arrowLength * Math.cos(angle + wing)),
						endY - (float) (arrowLength * Math.sin(angle + wing)));
				canvas.drawPath(path, stroke);
				break;
			}
			case 8: {
				// The fill is drawn first so the outline stays on top.
				if (filled) canvas.drawRect(bounds, fillPaint());
                                Paint outline = strokePaint(colorOverride != 0 ? colorOverride : color, sw);
				canvas.drawRect(bounds, outline);
				// Interior 3×3 grid (two lines each way).
				for (int i = 1; i < 3; i++) {
                                        // i = 1 and 2 give the lines at one and two thirds. For
                                        // example, l = 10 and w = 90 give x = 40 and 70.
                                        float x = l + w * i / 3f;
					canvas.drawLine(x, t, x, bo, outline);
                                        float y = t + h * i / 3f;
					canvas.drawLine(l, y, r, y, outline);
				}
				break;
			}
			case 9: { // Cube: front face, receding top and right faces, dashed hidden edges
				// The depth is 28% of the shorter side; a 100×60 box gives 16.8. The front face is
				// the box less the depth at the top and right, and the back face is shifted up and
				// right by the same amount.
				float depth = Math.min(w, h) * 0.28f;
				if (filled) {
					path.rewind();
					// This is the six-sided outline of the whole cube: it runs up the left side,
					// across the top to the back and down the right.
					path.moveTo(l, t + depth);
					path.lineTo(l + depth, t);
					path.lineTo(r, t);
					path.lineTo(r, bo - depth);
					path.lineTo(r - depth, bo);
					path.lineTo(l, bo);
					path.close();
					canvas.drawPath(path, fillPaint());
				}
                                Paint outline = strokePaint(colorOverride != 0 ? colorOverride : color, sw);
				float frontTop = t + depth;
				float frontRight = r - depth;
				// Front face.
				canvas.drawRect(l, frontTop, frontRight, bo, outline);
				float backLeft = l + depth;
				canvas.drawLine(l, frontTop, backLeft, t, outline);
				canvas.drawLine(backLeft, t, r, t, outline);
				canvas.drawLine(frontRight, frontTop, r, t, outline);
				float backBottom = bo - depth;
				canvas.drawLine(r, t, r, backBottom, outline);
				canvas.drawLine(frontRight, bo, r, backBottom, outline);
				// The three hidden edges meet at the back-bottom-left corner (backLeft,
				// backBottom).
				Paint dash = dashedPaint();
				canvas.drawLine(backLeft, t, backLeft, backBottom, dash);
				canvas.drawLine(backLeft, backBottom, r, backBottom, dash);
				canvas.drawLine(l, bo, backLeft, backBottom, dash);
				break;
			}
			case 10: { // Cylinder: top ellipse, straight sides, bottom ellipse with a dashed rear half
                                // ry is the ellipse height: 30% of the box height, but at most
                                // half the width. A box 100 wide and 200 tall gives min(60, 50) =
                                // 50.
                                float ry = Math.min(h * 0.30f, w * 0.5f);
				if (filled) {
					path.rewind();
					path.addOval(l, t, r, t + ry, Path.Direction.CW);
					// The body runs from the middle of the top ellipse to the middle of the bottom
					// one, so the three parts overlap into one solid shape.
					path.addRect(l, t + ry / 2f, r, bo - ry / 2f, Path.Direction.CW);
					path.addOval(l, bo - ry, r, bo, Path.Direction.CW);
					canvas.drawPath(path, fillPaint());
				}
                                Paint outline = strokePaint(colorOverride != 0 ? colorOverride : color, sw);
				canvas.drawOval(l, t, r, t + ry, outline);
				canvas.drawLine(l, t + ry / 2f, l, bo - ry / 2f, outline);
				canvas.drawLine(r, t + ry / 2f, r, bo - ry / 2f, outline);
				arcBounds.set(l, bo - ry, r, bo);
				// Arc angles start at 3 o'clock and sweep clockwise on screen, so 0–180 is the
				// lower, front half and 180–360 the upper, rear half, drawn dashed.
				canvas.drawArc(arcBounds, 0f, 180f, false, outline);
				canvas.drawArc(arcBounds, 180f, 180f, false, dashedPaint());
				break;
			}
			case 11: { // Cone: apex at the top centre, bottom ellipse with a dashed rear half
				float ry = Math.min(h * 0.30f, w * 0.5f);
                                float ovCx = bounds.centerX();
                                float ovCy = bo - ry / 2f;       // centre of the bottom ellipse
				if (filled) {
					path.rewind();
					// A triangle from the apex to both ends of the ellipse's horizontal diameter,
					// joined with the full ellipse that forms the base.
					path.moveTo(ovCx, t);
					path.lineTo(r, ovCy);
					path.lineTo(l, ovCy);
					path.close();
					path.addOval(l, bo - ry, r, bo, Path.Direction.CW);
					canvas.drawPath(path, fillPaint());
				}
                                Paint outline = strokePaint(colorOverride != 0 ? colorOverride : color, sw);
				canvas.drawLine(ovCx, t, l, ovCy, outline);
				canvas.drawLine(ovCx, t, r, ovCy, outline);
				arcBounds.set(l, bo - ry, r, bo);
				canvas.drawArc(arcBounds, 0f, 180f, false, outline);
				canvas.drawArc(arcBounds, 180f, 180f, false, dashedPaint());
				break;
			}
			default: {
				// Outline shapes built as one path; unknown kinds draw an empty path.
				path.rewind();
				switch (this.shape) {
					case 2:
						path.addRect(bounds, Path.Direction.CW);
						break;
					case 3:
						path.addOval(bounds, Path.Direction.CW);
						break;
					case 4:
						// Isosceles triangle: apex at the top centre, base along the bottom edge.
						path.moveTo(bounds.centerX(), t);
						path.lineTo(r, bo);
						path.lineTo(l, bo);
						path.close();
						break;
					case 5:
						// Right angle at the bottom-left corner.
						path.moveTo(l, t);
						path.lineTo(l, bo);
						path.lineTo(r, bo);
						path.close();
						break;
					case 6:
						path.moveTo(bounds.centerX(), t);
						path.lineTo(r, bounds.centerY());
						path.lineTo(bounds.centerX(), bo);
						path.lineTo(l, bounds.centerY());
						path.close();
						break;
					case 7: {
						// Five-pointed star: outer and inner points alternate.
						float cx = bounds.centerX();
						float cy = bounds.centerY();
						for (int i = 0; i < 10; i++) {
                                                        // Angles step by 36° from -90°, so the first point
                                                        // is straight up. Even steps sit on the box's
                                                        // ellipse and odd steps at 42% of it, and the
                                                        // separate x and y radii stretch the star to the
                                                        // box.
                                                        double a = i * Math.PI / 5 + -Math.PI / 2;
							float ratio = (i % 2 == 0) ? 1f : 0.42f;
                                                        float x = (float) Math.cos(a) * w / 2f * ratio + cx;
                                                        float y = (float) Math.sin(a) * h / 2f * ratio + cy;
							if (i == 0) path.moveTo(x, y);
							else path.lineTo(x, y);
						}
						path.close();
						break;
					}
					default:
						break;
				}
				// Fill before outline, as in the other kinds.
				if (filled) canvas.drawPath(path, fillPaint());
				canvas.drawPath(path, strokePaint(colorOverride != 0 ? colorOverride : color, sw));
				break;
			}
		}
	}

	/** Dashed outline paint for hidden edges; dash and gap grow with the stroke width. */
	public final Paint dashedPaint() {
                // Uses the same colour choice as draw: the override when it is non-zero, the
                // shape's own colour otherwise.
                Paint p = strokePaint(colorOverride == 0 ? color : colorOverride, strokeWidth);
		// Dash and gap each get a fixed 4 added, so thin strokes still show a pattern. Width 2
		// gives a dash of 10 and a gap of 9.
		p.setPathEffect(new DashPathEffect(
				new float[]{3f * strokeWidth + 4f, strokeWidth * 2.5f + 4f}, 0f));
		return p;
	}

	/** Fill paint: the shape's colour at 35% alpha. */
	public final Paint fillPaint() {
                // The colour goes through withAlpha at 0.35 and is then switched to FILL style, so
                // the stroke width does not affect the filled area.
                Paint p = strokePaint(withAlpha(colorOverride == 0 ? color : colorOverride, 0.35f), strokeWidth);
                p.setStyle(Paint.Style.FILL);
		return p;
	}
}
