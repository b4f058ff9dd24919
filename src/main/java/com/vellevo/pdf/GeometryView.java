/*
 * Overlays up to four movable drawing tools: a straight ruler, a 45/45/90 triangle, a protractor
 * and a compass. Each tool is drawn and hit-tested in its own local frame, which is translated to
 * the tool's x, y and rotated by its rotation in degrees. On touch down, tools are tested from topmost
 * to bottom, and the returned handle code decides whether the gesture moves, rotates, removes,
 * resizes the compass or sweeps an arc. Move events then update the tool from values captured when
 * the gesture or second finger started. A compass sweep collects view-space points that are
 * previewed in onDraw and, at gesture end, mapped through the board's active viewport into a
 * stroke added to the board.
 */
package com.vellevo.pdf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.drawing.BoardState;
import app.drawing.InkStroke;
import app.drawing.Interactive;
import app.drawing.Marker;
import app.drawing.PenSettings;

import java.util.Arrays;
import java.util.Locale;

/**
 * 레이어형 기하 도구 (자 / 삼각자 / 각도기 / 컴퍼스).
 * 2손가락: 이동+회전.
 */
public class GeometryView extends View implements Interactive {

    /**
     * Handle code for a miss or no active drag; the other codes are the bare ints 1 to 5 listed
     * above hitTest.
     */
    public static final int NONE = 0;

    /**
     * Slot i is read as the tool whose index field is i: hitTest and onDraw treat 0 as ruler, 1 as
     * triangle, 2 as protractor and anything else as compass. Null slots are skipped, and removing
     * a tool nulls its slot.
     */
    public final Marker[] items = new Marker[4];
    /**
     * Back-to-front paint order: the last entry is drawn on top and is hit-tested first. It stays
     * a permutation of 0..3 because touch down only reorders it in place.
     */
    public final int[] drawOrder = {0, 1, 2, 3};
    public Marker selected;
    /**
     * Holds the hitTest code of the current gesture, though a second finger switches it to 2 and
     * lifting that finger switches it to 1.
     */
    public int dragMode = NONE;

    /**
     * Pointer ids tracked across events; -1 means no pointer is assigned.
     */
    public int primaryPointerId = -1;
    public int secondaryPointerId = -1;
    /**
     * Snapshot of the touch and tool at gesture start; moves are applied as offsets from these
     * values rather than incrementally, so rounding does not accumulate.
     */
    public float touchStartX, touchStartY;
    public float startCenterX, startCenterY;
    public float startRotation, startPointerAngle;
    public float startPairAngle, pivotX, pivotY;
    /**
     * While set, onDraw shows the angle bubble above the selected tool.
     */
    public boolean rotating;
    public Runnable onRemoveListener;

    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused for every path and hit test so that drawing and touch handling do not allocate these
     * objects.
     */
    public final Path scratchPath = new Path();
    public final float[] localPoint = new float[2];

    /**
     * Unwrapped angle of the compass pencil leg during a sweep; it can pass 360 or -360 when the
     * user makes several turns.
     */
    public float rotationBase;
    /**
     * Interleaved x, y pairs in view coordinates; pathSize counts floats, so it is twice the
     * number of points.
     */
    public float[] pathPoints = new float[256];
    public int pathSize;
    public final float pixelsPerMm;
    public final float density;
    public BoardView board;

    public GeometryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        float xdpi = getResources().getDisplayMetrics().xdpi;
        // A horizontal dpi between 60 and 700 is used as reported; otherwise 160 times density is
        // used, so a reported 0 with density 2.625 gives 420.
        float logicalDpi = (xdpi > 60f && xdpi < 700f) ? xdpi : 160f * density;
        // With 420 dpi this gives 420 / 25.4, about 16.54 pixels per millimetre. Every real-world
        // size in the view is derived from this value.
        pixelsPerMm = logicalDpi / 25.4f;

        // Translucent fill shared by all tool bodies, with an opaque outline drawn over it.
        fillPaint.setColor(0x66CFE8F7);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(1.5f * density);
        strokePaint.setColor(0xFF0B2D4C);
        tickPaint.setStrokeWidth(Math.max(1f, 0.8f * density));
        tickPaint.setColor(0xFF0B2D4C);
        textPaint.setColor(0xFF0B2D4C);
        textPaint.setTextSize(11f * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        dotPaint.setStyle(Paint.Style.FILL);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Without a board, a finished compass arc is discarded in endGesture.
     */
    public void setBoard(BoardView boardView) { this.board = boardView; }
    /**
     * Runs after a tool is removed through its close handle.
     */
    public void setListener(Runnable r) { onRemoveListener = r; }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                selected = null;
                dragMode = NONE;
                float x = event.getX(), y = event.getY();
                // Walks drawOrder from the end so that the topmost tool wins where tools overlap.
                for (int i = drawOrder.length - 1; i >= 0; i--) {
                    Marker item = items[drawOrder[i]];
                    if (item == null) continue;
                    int handle = hitTest(item, x, y);
                    if (handle != NONE) {
                        selected = item;
                        dragMode = handle;
                        break;
                    }
                }
                if (selected != null) {
                    // Code 3 is the close handle: the slot is cleared and the down is consumed.
                    // Later moves then see no selection and return false.
                    if (dragMode == 3) {
                        items[selected.index] = null;
                        selected = null;
                        invalidate();
                        if (onRemoveListener != null) onRemoveListener.run();
                        return true;
                    }
                    // Brings the tool to the front by shifting the other indices down in order and
                    // putting this one last; for example {0,1,2,3} with index 1 becomes {0,2,3,1}.
                    int index = selected.index;
                    int slot = 0;
                    for (int drawIndex : drawOrder) if (drawIndex != index) drawOrder[slot++] = drawIndex;
                    drawOrder[drawOrder.length - 1] = index;

                    // ACTION_DOWN carries a single pointer, so index 0 is the first finger.
                    primaryPointerId = event.getPointerId(0);
                    touchStartX = x; touchStartY = y;
                    startCenterX = selected.x; startCenterY = selected.y;
                    startRotation = selected.rotation;
                    startPointerAngle = angleOf(selected, x, y);
                    // Starts a compass sweep: the path is cleared and seeded with the pencil tip
                    // at the tool's current rotation.
                    if (dragMode == 5) {
                        pathSize = 0;
                        rotationBase = selected.rotation;
                        addArcPoint(rotationBase);
                    }
                    rotating = (dragMode == 2);
                    invalidate();
                    return true;
                }
                return false;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                // A second finger is accepted only into a move or rotate gesture, and only once;
                // otherwise the event is consumed and ignored.
                if (selected == null || secondaryPointerId >= 0 || (dragMode != 1 && dragMode != 2)) return true;
                secondaryPointerId = event.getPointerId(event.getActionIndex());
                int p0 = event.findPointerIndex(primaryPointerId);
                int s = event.getActionIndex();
                if (p0 < 0) return true;
                // Bearing from the primary finger to the new finger. Later rotation is the change
                // in this bearing since now.
                startPairAngle = (float) Math.toDegrees(Math.atan2(event.getY(s) - event.getY(p0), event.getX(s) - event.getX(p0)));
                // Midpoint of both fingers; the tool then moves by however far this midpoint
                // moves.
                pivotX = (event.getX(p0) + event.getX(s)) / 2f;
                pivotY = (event.getY(p0) + event.getY(s)) / 2f;
                startCenterX = selected.x; startCenterY = selected.y; startRotation = selected.rotation;
                dragMode = 2; rotating = true;
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (selected == null) return false;
                // The primary finger may already be gone from this event, so the move is skipped.
                int p0 = event.findPointerIndex(primaryPointerId);
                if (p0 < 0) return true;
                float x = event.getX(p0), y = event.getY(p0);
                int s = secondaryPointerId >= 0 ? event.findPointerIndex(secondaryPointerId) : -1;
                if (s >= 0) {
                    // With two fingers, translation follows the midpoint and rotation follows the
                    // pair's bearing, both measured from the snapshot taken at pointer-down.
                    selected.x = startCenterX + (x + event.getX(s)) / 2f - pivotX;
                    selected.y = startCenterY + (y + event.getY(s)) / 2f - pivotY;
                    float angle = (float) Math.toDegrees(Math.atan2(event.getY(s) - event.getY(p0), event.getX(s) - event.getX(p0)));
                    selected.rotation = snapAngle(startRotation + angle - startPairAngle);
                } else {
                    if (dragMode == 1) {
                        // One-finger move: the centre shifts by the finger's displacement since
                        // touch down.
                        selected.x = startCenterX + x - touchStartX;
                        selected.y = startCenterY + y - touchStartY;
                    } else if (dragMode == 2) {
                        // One-finger rotate about the tool centre by the change in the finger's
                        // bearing; for example, start 30 with the bearing going from 0 to 45 gives
                        // 75.
                        selected.rotation = snapAngle(startRotation + angleOf(selected, x, y) - startPointerAngle);
                    } else if (dragMode == 4) {
                        // Dragging the pencil tip sets the radius to the finger distance, with a
                        // floor of 10 mm. It also sets the rotation to the finger's bearing, so
                        // the tip stays under the finger.
                        selected.scale = Math.max(10f * pixelsPerMm, (float) Math.hypot(x - selected.x, y - selected.y));
                        selected.rotation = (float) Math.toDegrees(Math.atan2(y - selected.y, x - selected.x));
                    } else if (dragMode == 5) {
                        // The absolute target angle minus rotationBase gives the step since the
                        // last event. Wrapping it into -180..180 stops a jump across the atan2
                        // seam: from 170 to -175 the raw step is -345, which becomes +15.
                        float angle = angleOf(selected, x, y) - startPointerAngle + startRotation - rotationBase;
                        while (angle > 180f) angle -= 360f;
                        while (angle < -180f) angle += 360f;
                        // Splits the step into slices of at most 2 degrees so the arc looks
                        // smooth; a 15-degree step gives 8 points, 1.875 degrees apart.
                        int steps = (int) Math.ceil(Math.abs(angle) / 2f);
                        for (int i = 1; i <= steps; i++) addArcPoint(rotationBase + angle * i / steps);
                        rotationBase += angle;
                        selected.rotation = rotationBase;
                    }
                }
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                int id = event.getPointerId(event.getActionIndex());
                if (id == secondaryPointerId) {
                    // Lifting the second finger falls back to a one-finger move. The start values
                    // are rebased to the remaining finger so the tool does not jump.
                    secondaryPointerId = -1; dragMode = 1;
                    int p = event.findPointerIndex(primaryPointerId);
                    if (p >= 0 && selected != null) {
                        touchStartX = event.getX(p); touchStartY = event.getY(p);
                        startCenterX = selected.x; startCenterY = selected.y;
                    }
                } else if (id == primaryPointerId) {
                    // Lifting the primary finger ends the whole gesture, even if the other finger
                    // stays down.
                    endGesture();
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endGesture();
                return true;
            default:
                // Other actions are consumed only while a tool is selected.
                return selected != null;
        }
    }

    /** Returns 0 = miss, 1 = move, 2 = rotate, 3 = remove, 4 = compass radius, 5 = compass drawing. */
    private int hitTest(Marker item, float x, float y) {
        // Rotates the touch by -rotation about the tool centre into the local frame, the inverse of
        // onDraw's translate then rotate.
        double angle = Math.toRadians(-item.rotation);
        float px = x - item.x, py = y - item.y;
        localPoint[0] = (float) (px * Math.cos(angle) - py * Math.sin(angle));
        localPoint[1] = (float) (px * Math.sin(angle) + py * Math.cos(angle));
        float lx = localPoint[0], ly = localPoint[1], dp = density;
        // Handle hit radius of 22 dp, larger than the 15 dp dot that is drawn.
        float r = dp * 22f;

        switch (item.index) {
            case 0: { // Straight ruler
                // Must match the dimensions in onDraw, or touches will not line up with what is
                // drawn.
                float width = rulerWidth(), height = Math.max(64f * dp, 16f * pixelsPerMm);
                float left = -width / 2f, right = width / 2f, bottom = height / 2f;
                // The close handle is tested before the rotate handle and before the body, so it
                // wins wherever they overlap.
                if (isInCircle(lx, ly, right - 24f * dp, bottom - 20f * dp, r)) return 3;
                if (isInCircle(lx, ly, left + 24f * dp, bottom - 20f * dp, r)) return 2;
                // Body hit excludes the outer 6 dp along the top and bottom edges.
                return Math.abs(lx) <= width / 2f && Math.abs(ly) <= height / 2f - 6f * dp ? 1 : NONE;
            }
            case 1: { // 45/45/90 triangle ruler
                float[] v = triangleVertices();
                if (isInCircle(lx, ly, v[0] + 28f * dp, v[1] - 28f * dp, r)) return 3;
                if (isInCircle(lx, ly, v[2] - 64f * dp, v[3] - 18f * dp, r)) return 2;
                float tolerance = 6f * dp;
                // Inside when on the same side of every edge as the opposite vertex, but not right on an edge
                for (int i = 0; i < 3; i++) {
                    // Edge from vertex i to the next vertex, with c the opposite vertex; (rx, ry)
                    // is the edge normal and value is the signed distance of the touch from the
                    // edge.
                    float ax = v[i * 2], ay = v[i * 2 + 1], bx = v[(i * 2 + 2) % 6], by = v[(i * 2 + 3) % 6];
                    float cx = v[(i * 2 + 4) % 6], cy = v[(i * 2 + 5) % 6];
                    float rx = by - ay, ry = ax - bx, length = (float) Math.hypot(rx, ry);
                    float value = ((lx - ax) * rx + (ly - ay) * ry) / length;
                    // Outside if the touch lies on the other side from the opposite vertex, or
                    // within 6 dp of the edge.
                    if (Math.signum(value) != Math.signum(((cx - ax) * rx + (cy - ay) * ry) / length)
                            || Math.abs(value) < tolerance) return NONE;
                }
                return 1;
            }
            case 2: { // Protractor
                float radius = protractorRadius();
                if (isInCircle(lx, ly, radius * 0.22f, -radius * 0.14f, r)) return 3;
                if (isInCircle(lx, ly, -radius * 0.22f, -radius * 0.14f, r)) return 2;
                // The body is the upper half-disc (negative y) plus an 8 dp strip under the
                // baseline, while the drawn shape reaches 14 dp below it.
                boolean inArc = ly <= 0f && lx * lx + ly * ly <= radius * radius;
                boolean inEdge = ly > 0f && ly <= 8f * dp && Math.abs(lx) <= radius;
                return inArc || inEdge ? 1 : NONE;
            }
            default: { // Compass
                // Same geometry as onDraw: the needle at the origin, the pencil tip at (scale, 0),
                // the apex at (scale/2, -legLength) and the knob 26 dp above the apex.
                float legLength = Math.max(90f * dp, item.scale * 0.7f);
                float spread = item.scale / 2f, apexY = -legLength, knobY = apexY - 26f * dp;
                if (isInCircle(lx, ly, spread + 46f * dp, apexY, r)) return 3;
                // Tested in priority order: close, knob (sweep), pencil tip (radius), needle
                // (move), then either leg within 16 dp.
                if (isInCircle(lx, ly, spread, knobY, 26f * dp)) return 5;
                if (isInCircle(lx, ly, item.scale, 0f, 26f * dp)) return 4;
                if (isInCircle(lx, ly, 0f, 0f, 26f * dp)) return 1;
                float bodyDistance = Math.min(distanceToSegment(lx, ly, 0f, 0f, spread, apexY),
                        distanceToSegment(lx, ly, item.scale, 0f, spread, apexY));
                return bodyDistance < 16f * dp ? 1 : NONE;
            }
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // Paints back to front so the last drawOrder entry is on top.
        for (int drawIndex : drawOrder) {
            Marker item = items[drawIndex];
            if (item == null) continue;
            // Save and restore bracket each tool's transform, so the angle bubble below is drawn
            // upright in view coordinates.
            canvas.save();
            canvas.translate(item.x, item.y);
            canvas.rotate(item.rotation);
            switch (item.index) {
                case 0: {
                    float width = rulerWidth(), height = Math.max(64f * density, 16f * pixelsPerMm);
                    RectF bounds = new RectF(-width / 2f, -height / 2f, width / 2f, height / 2f);
                    float radius = 4f * density;
                    canvas.drawRoundRect(bounds, radius, radius, fillPaint);
                    canvas.drawRoundRect(bounds, radius, radius, strokePaint);
                    float startX = -width / 2f + 10f * density, usableLength = width - 20f * density;
                    // One tick per millimetre across the width minus 10 dp margins on each side;
                    // every tenth tick is labelled with its centimetre count.
                    int ticks = (int) (usableLength / pixelsPerMm);
                    for (int i = 0; i <= ticks; i++) {
                        float x = startX + i * pixelsPerMm;
                        // Tick heights are 55%, 38% and 24% of the half height for centimetre,
                        // half-centimetre and millimetre marks.
                        float tickHeight = (i % 10 == 0 ? 0.55f : i % 5 == 0 ? 0.38f : 0.24f) * height / 2f;
                        canvas.drawLine(x, -height / 2f, x, -height / 2f + tickHeight, tickPaint);
                        if (i % 10 == 0) canvas.drawText(String.valueOf(i / 10), x, -height / 2f + tickHeight + textPaint.getTextSize(), textPaint);
                    }
                    drawRotateHandle(canvas, width / 2f - 24f * density, height / 2f - 20f * density,
                            -width / 2f + 24f * density, height / 2f - 20f * density);
                    break;
                }
                case 1: {
                    float[] v = triangleVertices();
                    scratchPath.reset(); scratchPath.moveTo(v[0], v[1]); scratchPath.lineTo(v[2], v[3]);
                    scratchPath.lineTo(v[4], v[5]); scratchPath.close();
                    canvas.drawPath(scratchPath, fillPaint); canvas.drawPath(scratchPath, strokePaint);
                    // Leg length in millimetres, from the right-angle vertex; ticks run along both
                    // legs and stop two millimetres short of the leg end.
                    int ticks = (int) ((v[2] - v[0]) / pixelsPerMm);
                    for (int i = 0; i <= ticks - 2; i++) {
                        float longTick = i % 10 == 0 ? 10f * density : i % 5 == 0 ? 7f * density : 4f * density;
                        canvas.drawLine(v[0] + i * pixelsPerMm, v[1], v[0] + i * pixelsPerMm, v[1] - longTick, tickPaint);
                        // Mirrors the tick on the vertical leg, going up from the right-angle
                        // vertex.
                        canvas.drawLine(v[0], v[1] - i * pixelsPerMm, v[0] + longTick, v[1] - i * pixelsPerMm, tickPaint);
                        if (i % 10 == 0 && i > 0) {
                            String label = String.valueOf(i / 10);
                            canvas.drawText(label, v[0] + i * pixelsPerMm, v[1] - 12f * density, textPaint);
                            canvas.drawText(label, v[0] + 18f * density, v[1] - i * pixelsPerMm + 4f * density, textPaint);
                        }
                    }
                    drawRotateHandle(canvas, v[0] + 28f * density, v[1] - 28f * density,
                            v[2] - 64f * density, v[3] - 18f * density);
                    break;
                }
                case 2: {
                    float radius = protractorRadius();
                    RectF arcBounds = new RectF(-radius, -radius, radius, radius);
                    // An arc starting at 180 degrees and sweeping 180 traces the upper semicircle,
                    // then the path closes through a band 14 dp below the baseline.
                    scratchPath.reset(); scratchPath.arcTo(arcBounds, 180f, 180f);
                    scratchPath.lineTo(radius, 14f * density); scratchPath.lineTo(-radius, 14f * density); scratchPath.close();
                    canvas.drawPath(scratchPath, fillPaint); canvas.drawPath(scratchPath, strokePaint);
                    // One tick per degree. Every tenth degree gets an outer label and a fainter
                    // inner label with its supplement, e.g. 30 and 150. Alpha is reset because
                    // textPaint is shared.
                    for (int degree = 0; degree <= 180; degree++) {
                        double rad = Math.toRadians(degree);
                        float cos = (float) Math.cos(rad), sin = (float) Math.sin(rad);
                        float longTick = degree % 10 == 0 ? 0.10f : degree % 5 == 0 ? 0.065f : 0.035f;
                        canvas.drawLine(cos * radius, -sin * radius, cos * (radius - longTick * radius),
                                -sin * (radius - longTick * radius), tickPaint);
                        if (degree % 10 == 0) {
                            canvas.drawText(String.valueOf(degree), cos * radius * 0.82f, -sin * radius * 0.82f + 4f * density, textPaint);
                            textPaint.setAlpha(150);
                            canvas.drawText(String.valueOf(180 - degree), cos * radius * 0.68f, -sin * radius * 0.68f + 4f * density, textPaint);
                            textPaint.setAlpha(255);
                        }
                    }
                    canvas.drawLine(-radius, 0f, radius, 0f, tickPaint);
                    canvas.drawLine(0f, -10f * density, 0f, 6f * density, strokePaint);
                    drawRotateHandle(canvas, radius * 0.22f, -radius * 0.14f, -radius * 0.22f, -radius * 0.14f);
                    break;
                }
                default: {
                    float legLength = Math.max(90f * density, item.scale * 0.7f), spread = item.scale / 2f;
                    // A fresh paint per frame copies the outline style and widens it for the legs.
                    Paint leg = new Paint(strokePaint);
                    leg.setStrokeWidth(7f * density);
                    leg.setStrokeCap(Paint.Cap.ROUND);
                    leg.setColor(0xCC0B2D4C);
                    canvas.drawLine(0f, 0f, spread, -legLength, leg);
                    leg.setColor(0xCC00AEEF);
                    canvas.drawLine(item.scale, 0f, spread, -legLength, leg);
                    dotPaint.setColor(0xFF0B2D4C);
                    canvas.drawCircle(0f, 0f, 5f * density, dotPaint);
                    // The pencil tip shows the current pen colour, which is also the colour of the
                    // committed stroke.
                    dotPaint.setColor(PenSettings.getInstance().penColor);
                    canvas.drawCircle(item.scale, 0f, 6f * density, dotPaint);
                    dotPaint.setColor(0xFF00AEEF);
                    canvas.drawCircle(spread, -legLength - 26f * density, 18f * density, dotPaint);
                    dotPaint.setColor(0xFF0B2D4C);
                    canvas.drawCircle(spread, -legLength, 8f * density, dotPaint);
                    // Radius in centimetres: 827 px at 16.54 px/mm is 50 mm, shown as "5.0 cm".
                    canvas.drawText(String.format(Locale.US, "%.1f cm", item.scale / pixelsPerMm / 10f), item.scale / 2f, 22f * density, textPaint);
                    drawCloseHandle(canvas, spread + 46f * density, -legLength);
                    break;
                }
            }
            canvas.restore();
            if (rotating && item == selected) {
                // Normalizes to 0..360 for display, so -30 shows as 330.
                String angle = String.format(Locale.US, "%.0f°", ((item.rotation % 360f) + 360f) % 360f);
                Paint bubble = new Paint(Paint.ANTI_ALIAS_FLAG); bubble.setColor(0xE60B2D4C);
                Paint label = new Paint(textPaint); label.setColor(0xFFFFFFFF); label.setTextSize(16f * density);
                float width = 20f * density + label.measureText(angle);
                RectF rect = new RectF(item.x - width / 2f, item.y - 70f * density, item.x + width / 2f, item.y - 42f * density);
                canvas.drawRoundRect(rect, 8f * density, 8f * density, bubble);
                canvas.drawText(angle, item.x, rect.bottom - 8f * density, label);
            }
        }
        // Live preview of the sweep needs at least two points (4 floats). It is drawn in view
        // coordinates, outside any tool transform.
        if (dragMode == 5 && pathSize >= 4) {
            PenSettings settings = PenSettings.getInstance();
            pathPaint.setColor(settings.penColor);
            pathPaint.setStrokeWidth(settings.penWidth * density);
            scratchPath.reset(); scratchPath.moveTo(pathPoints[0], pathPoints[1]);
            for (int i = 2; i < pathSize; i += 2) scratchPath.lineTo(pathPoints[i], pathPoints[i + 1]);
            canvas.drawPath(scratchPath, pathPaint);
        }
    }

    /**
     * The first pair positions the close handle and the second pair the rotate handle, matching
     * the 3 and 2 circles in hitTest.
     */
    public final void drawRotateHandle(Canvas canvas, float x, float y, float centerX, float centerY) {
        drawCloseHandle(canvas, x, y);
        dotPaint.setColor(0xFF00AEEF); canvas.drawCircle(centerX, centerY, 15f * density, dotPaint);
        Paint icon = new Paint(tickPaint); icon.setColor(0xFFFFFFFF); icon.setStyle(Paint.Style.STROKE); icon.setStrokeWidth(2f * density);
        // A 280-degree open arc with a short stroke at its end draws the circular-arrow icon.
        canvas.drawArc(new RectF(centerX - 8f * density, centerY - 8f * density, centerX + 8f * density, centerY + 8f * density), -60f, 280f, false, icon);
        canvas.drawLine(centerX + 4f * density, centerY - 9f * density, centerX + 9f * density, centerY - 5f * density, icon);
    }

    public final void drawCloseHandle(Canvas canvas, float x, float y) {
        dotPaint.setColor(0xFFE53935); canvas.drawCircle(x, y, 15f * density, dotPaint);
        Paint icon = new Paint(tickPaint); icon.setColor(0xFFFFFFFF); icon.setStrokeWidth(2.2f * density);
        canvas.drawLine(x - 6f * density, y - 6f * density, x + 6f * density, y + 6f * density, icon);
        canvas.drawLine(x - 6f * density, y + 6f * density, x + 6f * density, y - 6f * density, icon);
    }

    public final void addArcPoint(float angle) {
        // Doubles capacity when full; pathSize stays even because points are added in pairs.
        if (pathSize + 2 > pathPoints.length) pathPoints = Arrays.copyOf(pathPoints, pathPoints.length * 2);
        double radian = Math.toRadians(angle);
        // The point lies at distance scale from the current centre, at the given angle, matching
        // the pencil tip at local (scale, 0).
        pathPoints[pathSize++] = (float) (selected.x + Math.cos(radian) * selected.scale);
        pathPoints[pathSize++] = (float) (selected.y + Math.sin(radian) * selected.scale);
    }

    public final void endGesture() {
        if (dragMode == 5) {
            // Commit the compass arc to the board in board coordinates
            if (board != null && pathSize >= 6) {
                BoardState viewport = board.currentBoard();
                float[] world = new float[pathSize];
                for (int i = 0; i < pathSize; i += 2) {
                    // Inverts the viewport transform: with offset 100 and zoom 2, screen 300 maps
                    // to world 100.
                    world[i] = (pathPoints[i] - viewport.offsetX) / viewport.zoom;
                    world[i + 1] = (pathPoints[i + 1] - viewport.offsetY) / viewport.zoom;
                }
                PenSettings settings = PenSettings.getInstance();
                // Dividing the width by zoom keeps the committed stroke as wide on screen as the
                // preview.
                InkStroke stroke = new InkStroke(0, settings.penColor, settings.penWidth * density / viewport.zoom);
                for (int i = 0; i + 1 < world.length; i += 2) stroke.addPoint(world[i], world[i + 1]);
                stroke.finish();
                board.addItem(stroke);
                pathSize = 0;
            } else pathSize = 0;
        }
        // Clears all gesture state, so the next touch starts from a fresh hit test.
        selected = null; dragMode = NONE; secondaryPointerId = -1; primaryPointerId = -1; rotating = false;
        invalidate();
    }

    /**
     * 70% of the view width, capped at 300 mm; it reads the current width, so it is 0 before
     * layout.
     */
    public final float rulerWidth() { return Math.min(getWidth() * 0.7f, 300f * pixelsPerMm); }

    public final float protractorRadius() {
        // The smaller of 30% of the width and 42% of the height, capped at 100 mm.
        return Math.min(Math.min(getWidth() * 0.3f, getHeight() * 0.42f), 100f * pixelsPerMm);
    }

    public final float[] triangleVertices() {
        // Side is half the smaller view dimension, capped at 180 mm. The vertices put the right
        // angle at (-s/3, s/3) and the centroid at the origin, so the triangle rotates about its
        // centre.
        float side = Math.min(Math.min(getWidth(), getHeight()) * 0.5f, 180f * pixelsPerMm);
        return new float[]{-side / 3f, side / 3f, 2f * side / 3f, side / 3f, -side / 3f, -2f * side / 3f};
    }

    /** Maps a point in the tool's local frame to view coordinates. */
    public static void localToScreen(Marker item, float localX, float localY, float[] out) {
        // Rotation and then translation; with rotation 90, local (10, 0) maps to (x, y + 10).
        double radian = Math.toRadians(item.rotation);
        out[0] = (float) (item.x + Math.cos(radian) * localX - Math.sin(radian) * localY);
        out[1] = (float) (item.y + Math.sin(radian) * localX + Math.cos(radian) * localY);
    }

    public static boolean isInCircle(float x, float y, float centerX, float centerY, float radius) {
        float dx = x - centerX, dy = y - centerY;
        // Inclusive test, so a point exactly on the circle counts as inside.
        return dx * dx + dy * dy <= radius * radius;
    }

    public static float distanceToSegment(float px, float py, float x1, float y1, float x2, float y2) {
        float dx = x2 - x1, dy = y2 - y1, lengthSquared = dx * dx + dy * dy;
        // A zero-length segment never counts as near.
        if (lengthSquared == 0f) return Float.MAX_VALUE;
        float t = ((px - x1) * dx + (py - y1) * dy) / lengthSquared;
        // Points whose projection falls beyond either end get no distance, so near a leg means
        // perpendicular distance within its span.
        if (t < 0f || t > 1f) return Float.MAX_VALUE;
        return (float) Math.hypot(px - (x1 + t * dx), py - (y1 + t * dy));
    }

    public static float angleOf(Marker item, float x, float y) {
        // Bearing in degrees in -180..180; with y pointing down, positive angles turn clockwise,
        // the same sense as Canvas.rotate.
        return (float) Math.toDegrees(Math.atan2(y - item.y, x - item.x));
    }

    public static float snapAngle(float degrees) {
        // Normalizes to 0..360, then snaps within 2 degrees of a multiple of 15: 358.5 becomes 0,
        // while 47 stays 47.
        float normalized = (degrees % 360f + 360f) % 360f;
        float nearest = Math.round(normalized / 15f) * 15f;
        return Math.abs(normalized - nearest) < 2f ? nearest % 360f : normalized;
    }
}
