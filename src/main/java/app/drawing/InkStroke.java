/*
 * Records a free-hand stroke in two forms built as points arrive: a flat point array and an
 * Android Path. In the Path, each new point adds a quadratic segment ending at the midpoint with
 * the previous point, and finish() closes the remaining gap and trims the array. Calligraphy,
 * slanted-nib and brush strokes ignore that path and draw a stamp list that drawStamps rebuilds
 * whenever the point count or finished state changes. Bounds and hit-testing read the raw points,
 * padded by the stroke width. Eraser strokes report no bounds and so are never hit. Callers feed
 * points through addPoint and then call finish once.
 */
package app.drawing;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import java.util.Arrays;

/**
 * A free-hand stroke: a polyline whose visual is a quadratic-smoothed path,
 * or, for the calligraphy, slanted-nib and brush modes, a chain of
 * variable-width stamps. Highlighter strokes are drawn translucent and
 * eraser strokes with a clearing transfer mode.
 */
public final class InkStroke extends Shape {
    /** 1 highlighter, 2 eraser, 3 calligraphy, 4 slanted nib, 5 brush; other values draw a plain path. */
    public final int mode;
    public int color;
    public final float width;

    public int tag;
    public long timestamp;
    public float[] savedPoints;

    /** Flat polyline [x0,y0,x1,y1,...] for hit-testing. */
    public float[] points = new float[64];
    public int pointCount;

    /** Smoothed path; the last point is left off until the stroke finishes. */
    public final Path path = new Path();
    public boolean finished;
    public RectF cachedBounds;

    /** Generated stamps as [x, y, size] triples. */
    public float[] stamps = new float[0];
    public int stampCount = -1;
    /** Point count and finished state the stamps were last built for. */
    public int sizesFor = -1;
    public boolean sizesFinished;

    /** Stabilizer state: smoothed device-space position + last raw position. */
    public boolean smoothing;
    public float smoothX, smoothY, rawX, rawY;
    /**
     * Stays false until the first smoothed point seeds smoothX and smoothY; finish() flushes the
     * raw position only once this is set.
     */
    public boolean hasStart;

    /**
     * Shared by every slanted-nib stroke and rewound at the start of each such draw, so its
     * contents are only meaningful during one drawStamps call.
     */
    public static final Path ARROW_PATH = new Path();
    /**
     * Direction of the slanted nib: drawStamps offsets each stamp by (cos, sin) of this angle
     * times half the width on either side.
     */
    public static final double ARROW_ANGLE_RAD = Math.toRadians(-50.0);
    public static final PorterDuffXfermode ERASE_XFER = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

    public InkStroke(int mode, int color, float width) {
        this.mode = mode;
        this.color = color;
        this.width = width;
    }

    @Override
    public final boolean fillBounds(RectF dst) {
        // Eraser strokes report no bounds, so hitTest, which starts from fillBounds, never matches
        // them.
        if (mode == 2 || !checkBounds(dst)) return false;
        return true;
    }

    @Override
    public final void draw(Canvas canvas) {
        if (pointCount == 0) return;
        if (mode == 3 || mode == 4 || mode == 5) {
            drawStamps(canvas, colorOverride != 0 ? colorOverride : color);
        } else {
            Paint paint = createPaint();
            if (pointCount == 2) {
                canvas.drawPoint(points[0], points[1], paint);
            } else {
                canvas.drawPath(path, paint);
            }
        }
    }

    @Override
    public final boolean checkBounds(RectF dst) {
        if (pointCount == 0) return false;
        // The cache is only filled once finished, because an open stroke can still grow.
        if (cachedBounds != null) { dst.set(cachedBounds); return true; }
        float minX = points[0], maxX = minX, minY = points[1], maxY = minY;
        for (int i = 2; i < pointCount; i += 2) {
            minX = Math.min(minX, points[i]);
            maxX = Math.max(maxX, points[i]);
            minY = Math.min(minY, points[i + 1]);
            maxY = Math.max(maxY, points[i + 1]);
        }
        // Calligraphy stamp sizes are clamped to at most 1.35 × width in drawStamps, so their
        // half, about 0.68 × width, fits inside a 0.7 pad; the other modes pad by half the width.
        float pad = width * (mode == 3 ? 0.7f : 0.5f);
        dst.set(minX - pad, minY - pad, maxX + pad, maxY + pad);
        if (finished) cachedBounds = new RectF(dst);
        return true;
    }

    @Override
    public final boolean hitTest(float x, float y, float tolerance, RectF scratch) {
        if (!fillBounds(scratch)) return false;
        scratch.inset(-tolerance, -tolerance);
        if (!scratch.contains(x, y)) return false;
        // A hit is any point within tolerance of the stroke's edge, that is, tolerance plus half
        // the width from the centre line.
        float reach = tolerance + width / 2;
        float reachSq = reach * reach;
        // A single-point stroke is tested as a disc around that point.
        if (pointCount == 2) {
            float dx = x - points[0], dy = y - points[1];
            return dx * dx + dy * dy <= reachSq;
        }
        for (int i = 2; i < pointCount; i += 2) {
            float ax = points[i - 2], ay = points[i - 1];
            float bx = points[i], by = points[i + 1];
            float abx = bx - ax, aby = by - ay;
            float lengthSq = abx * abx + aby * aby;
            float u = 0;
            if (lengthSq != 0) {
                // u is the projection of (x, y) onto segment a→b, clamped to [0, 1] so the nearest
                // point stays on the segment; a zero-length segment keeps u at 0 and measures to
                // a. Example: a=(0,0), b=(10,0), query (5,3), tolerance 2, width 4 gives u 0.5 and
                // distance² 9 ≤ reach² 16, so it hits.
                u = ((x - ax) * abx + (y - ay) * aby) / lengthSq;
                if (u < 0) u = 0; else if (u > 1) u = 1;
            }
            float px = x - (ax + u * abx), py = y - (ay + u * aby);
            if (px * px + py * py <= reachSq) return true;
        }
        return false;
    }

    /**
     * Adds an input point, pulling it toward the stabilized position when
     * smoothing is on. Returns true if a point was appended.
     */
    public final boolean addPoint(float x, float y) {
        if (finished) return false;
        if (smoothing) {
            // The raw position is kept so finish() can append it and end the stroke at the real
            // last input.
            rawX = x;
            rawY = y;
            if (!hasStart) {
                hasStart = true;
                smoothX = x;
                smoothY = y;
            } else {
                float dist = (float) Math.hypot(x - smoothX, y - smoothY);
                // The follow factor grows with how far the input has run ahead: 0.3 at no gap, 1
                // once the gap reaches 2.5 × max(width, 2). Example: width 4 gives a 10-unit
                // scale, so a 5-unit gap gives 0.3 + 0.7 × 0.5 = 0.65 and the smoothed point moves
                // 65% of the way.
                float follow = 0.3f + 0.7f * Math.min(1f, dist / (Math.max(width, 2f) * 2.5f));
                smoothX += (x - smoothX) * follow;
                smoothY += (y - smoothY) * follow;
            }
            x = smoothX;
            y = smoothY;
        }
        return appendPoint(x, y);
    }

    public final void addStamp(float x, float y, float size) {
        if ((stampCount + 1) * 3 > stamps.length) {
            // Starting from an empty array, the first growth allocates 96 floats (32 stamps);
            // later ones double.
            stamps = Arrays.copyOf(stamps, Math.max(96, stamps.length * 2));
        }
        stamps[stampCount * 3] = x;
        stamps[stampCount * 3 + 1] = y;
        stamps[stampCount * 3 + 2] = size;
        stampCount++;
    }

    /** Appends one point at the current input; see addPoint(). */
    public final boolean appendPoint(float x, float y) {
        if (pointCount >= 2) {
            float dx = x - points[pointCount - 2], dy = y - points[pointCount - 1];
            if (dx * dx + dy * dy < 1.5f * 1.5f) return false; // skip points closer than 1.5 units
        }
        if (pointCount + 2 > points.length) {
            // Doubling keeps appends cheap on average; the initial 64 floats hold 32 points.
            points = Arrays.copyOf(points, points.length * 2);
        }
        // The first point only moves the pen; until a second point is kept, draw() shows it with
        // drawPoint.
        if (pointCount == 0) {
            path.moveTo(x, y);
        } else if (mode == 2) {
            // eraser strokes use straight segments
            path.lineTo(x, y);
        } else {
            // quadratic with the previous point as control, ending at the midpoint
            float prevX = points[pointCount - 2], prevY = points[pointCount - 1];
            path.quadTo(prevX, prevY, (prevX + x) / 2, (prevY + y) / 2);
        }
        // The point is stored after the path segment is built, because the quadratic branch reads
        // the previous point from the array's tail.
        points[pointCount++] = x;
        points[pointCount++] = y;
        return true;
    }

    /**
     * Variable-width stroke, rendered as stamps along a quadratic curve
     * through the raw points: calligraphy (speed-based width), slanted nib
     * and brush (tapered ends).
     */
    public final void drawStamps(Canvas canvas, int argb) {
        // build the stamp list once and rebuild only when the stroke grows or finishes
        if (sizesFor != pointCount || sizesFinished != finished) {
            // Recording these here lets later draws reuse the stamps; the in-place brush taper
            // below never compounds because stamps are always regenerated from scratch first.
            sizesFor = pointCount;
            sizesFinished = finished;
            stampCount = 0;
            int dots = pointCount / 2;
            float[] sizes = new float[dots];
            for (int i = 0; i < dots; i++) {
                float raw;
                // Calligraphy width follows speed, measured as the gap to the previous point: raw
                // = clamp(1.6 − gap/(2.2 × width), 0.4, 1.35), blended 35% new to 65% previous.
                // Example: width 10, previous size 9, gap 11 gives raw 1.1 and size 3.85 + 5.85 =
                // 9.7.
                if (mode == 3 && i != 0) {
                    float speed = (float) Math.hypot(
                            points[i * 2] - points[i * 2 - 2], points[i * 2 + 1] - points[i * 2 - 1]);
                    raw = Math.max(0.4f, Math.min(1.35f, 1.6f - speed / (2.2f * width)));
                    sizes[i] = raw * width * 0.35f + sizes[i - 1] * 0.65f;
                } else {
                    // The first calligraphy point starts at 0.9 × width; nib and brush points all
                    // use the full width before any taper.
                    sizes[i] = mode == 3 ? width * 0.9f : width;
                }
            }
            if (dots == 1) {
                addStamp(points[0], points[1], sizes[0]);
            } else {
                float px = points[0], py = points[1], ps = sizes[0];
                addStamp(px, py, ps);
                // Each segment is a quadratic from the previous end p, through control point i−1,
                // to the midpoint of points i−1 and i (or to point i itself on the last segment),
                // matching the shape of the path built in appendPoint.
                for (int i = 1; i < dots; i++) {
                    float cx = points[i * 2 - 2], cy = points[i * 2 - 1], cs = sizes[i - 1];
                    boolean last = i == dots - 1;
                    float tx = last ? points[i * 2] : (cx + points[i * 2]) / 2;
                    float ty = last ? points[i * 2 + 1] : (cy + points[i * 2 + 1]) / 2;
                    float ts = last ? sizes[i] : (cs + sizes[i]) / 2;
                    float approx = (float) (Math.hypot(cx - px, cy - py) + Math.hypot(tx - cx, ty - cy));
                    // The control polygon length bounds the curve length, so half of it as a step
                    // count puts stamps at most about 2 units apart, with at least one step.
                    // Example: a 10-unit polygon gives 5 stamps at t = 0.2 … 1.0; t = 0 is the
                    // previous end, already stamped.
                    int steps = Math.max(1, (int) (approx / 2));
                    for (int s = 1; s <= steps; s++) {
                        float t = (float) s / steps, u = 1 - t;
                        addStamp(u * u * px + 2 * u * t * cx + t * t * tx,
                                u * u * py + 2 * u * t * cy + t * t * ty,
                                u * u * ps + 2 * u * t * cs + t * t * ts);
                    }
                    px = tx;
                    py = ty;
                    ps = ts;
                }
            }
            if (mode == 5) {
                // taper the width in at the start and, once finished, out toward the end
                int count = stampCount;
                if (count > 1) {
                    float[] length = new float[count];
                    for (int i = 1; i < count; i++) {
                        length[i] = length[i - 1] +
                                (float) Math.hypot(stamps[i * 3] - stamps[i * 3 - 3],
                                        stamps[i * 3 + 1] - stamps[i * 3 - 2]);
                    }
                    float total = length[count - 1];
                    // Ramps are capped in proportion to width so long strokes keep a short taper.
                    // Example: total 100 and width 4 give inRamp min(18, 20) = 18, so a stamp 9
                    // units in is scaled by 0.2 + 0.8 × 0.5 = 0.6.
                    float inRamp = Math.min(0.18f * total, 5 * width);
                    float outRamp = Math.min(0.35f * total, 9 * width);
                    for (int i = 0; i < count; i++) {
                        float factor = inRamp > 0 ? Math.min(1, 0.2f + 0.8f * length[i] / inRamp) : 1;
                        // The end tapers only after finish, because an open stroke's end keeps
                        // moving; it narrows to 8% at the last stamp.
                        if (finished && outRamp > 0) {
                            factor *= Math.min(1, 0.08f + 0.92f * (total - length[i]) / outRamp);
                        }
                        stamps[i * 3 + 2] *= factor;
                    }
                }
            }
        }

        if (stampCount == 0) return;
        Paint paint = strokePaint(argb, width);
        // The slanted nib ignores stamp sizes and sweeps a fixed segment of length width along the
        // stamps, filling one parallelogram per consecutive pair; a single stamp draws just the
        // nib line.
        if (mode == 4) {
            double theta = ARROW_ANGLE_RAD;
            float deltaX = (float) Math.cos(theta) * width / 2;
            float deltaY = (float) Math.sin(theta) * width / 2;
            Path path = ARROW_PATH;
            path.rewind();
            if (stampCount == 1) {
                float startX = stamps[0], startY = stamps[1];
                path.moveTo(startX+deltaX, startY+deltaY);
                path.lineTo(startX-deltaX, startY-deltaY);
            }
            for (int i = 1; i < stampCount; i++) {
                float startX = stamps[(i-1)*3], startY = stamps[(i-1)*3+1];
                float endX = stamps[i*3], endY = stamps[i*3+1];
                path.moveTo(startX+deltaX, startY+deltaY);
                path.lineTo(endX+deltaX, endY+deltaY);
                path.lineTo(endX-deltaX, endY-deltaY);
                path.lineTo(startX-deltaX, startY-deltaY);
                path.close();
            }
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            // FILL_AND_STROKE also outlines each parallelogram with a thin stroke of at least 1
            // unit.
            paint.setStrokeWidth(Math.max(1, width * 0.08f));
            canvas.drawPath(path, paint);
            return;
        }
        if (stampCount == 1) {
            paint.setStrokeWidth(stamps[2]);
            canvas.drawPoint(stamps[0], stamps[1], paint);
            return;
        }
        for (int i = 1; i < stampCount; i++) {
            // Each line uses the mean size of its two end stamps, floored at 0.5 so heavily
            // tapered ends still draw.
            paint.setStrokeWidth(Math.max(0.5f, (stamps[(i - 1) * 3 + 2] + stamps[i * 3 + 2]) / 2));
            canvas.drawLine(stamps[(i - 1) * 3], stamps[(i - 1) * 3 + 1],
                    stamps[i * 3], stamps[i * 3 + 1], paint);
        }
    }

    /** Draws the stroke in the given color; lineScale is the paint width for path modes. */
    public final void drawInColor(Canvas canvas, int argb, float lineScale) {
        if (pointCount == 0) return;
        // Stamp modes ignore lineScale and keep their own computed widths.
        if (mode == 3 || mode == 4 || mode == 5) {
            drawStamps(canvas, argb);
        } else {
            Paint paint = strokePaint(argb, lineScale);
            if (pointCount == 2) {
                canvas.drawPoint(points[0], points[1], paint);
            } else {
                canvas.drawPath(path, paint);
            }
        }
    }

    /** Ends the stroke: flushes the stabilizer, extends the path to the last point and trims the buffer. */
    public final void finish() {
        if (finished) return;
        // Appends the last raw input, which the stabilizer may have lagged behind; appendPoint
        // still drops it if it lies within 1.5 units of the last kept point.
        if (smoothing && hasStart) appendPoint(rawX, rawY);
        // With at least two points, the quadratic path stops at the last midpoint, so a straight
        // line extends it to the final point; eraser paths already end there.
        if (pointCount >= 4) {
            float prevX = points[pointCount - 2], prevY = points[pointCount - 1];
            if (mode != 2) {
                path.lineTo(prevX, prevY);
            }
        }
        // Trims the buffer to its exact size; finished also makes later addPoint calls return
        // false.
        points = Arrays.copyOf(points, pointCount);
        finished = true;
    }

    public final Paint createPaint() {
        int paintColor = colorOverride != 0 ? colorOverride : color;
        if (mode == 1) {
            // Replaces the alpha with 0x66 (about 40%) and keeps the RGB, whatever alpha the
            // colour had.
            paintColor = (paintColor & 0x00FFFFFF) | 0x66000000;
        }
        Paint paint = strokePaint(paintColor, width);
        if (mode == 2) paint.setXfermode(ERASE_XFER);
        return paint;
    }
}
