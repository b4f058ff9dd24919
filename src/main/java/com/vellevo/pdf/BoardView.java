/*
 * Shows a board of pages and drawn items, and turns touch, stylus and mouse-wheel input into
 * drawing, erasing, shapes, selection edits and viewport moves. Committed items are painted into a
 * view-sized cache bitmap that refresh rebuilds for the current offset and scale. Between
 * rebuilds, onDraw stretches that cache and paints pages, live strokes, the selection frame and
 * the eraser ring around it. Page images come from one lazily created single-thread executor,
 * tracked through bitmapCache, queuedPages and renderingPages; refresh can also start a
 * full-viewport render when cached pages are too coarse. onTouchEvent moves each gesture into
 * navigating (pan or pinch), transforming or selecting, or stroking. Board changes are reported to
 * the listener, which must be a MainActivity because every call casts it.
 */
package com.vellevo.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.OverScroller;

import app.drawing.BoardListener;
import app.drawing.BoardState;
import app.drawing.BoardAction;
import app.drawing.GroupShape;
import app.drawing.InkStroke;
import app.drawing.Interactive;
import app.drawing.Marker;
import app.drawing.PageSlot;
import app.drawing.PenSettings;
import app.drawing.ScaleAction;
import app.drawing.SelectionActionListener;
import app.drawing.ShapeElement;
import app.drawing.Shape;
import app.drawing.ScrollAnchor;
import app.drawing.ThumbnailRenderTask;
import app.drawing.TileRenderTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class BoardView extends View {
    /**
     * Scratch rectangle shared by every instance; drawItems refills it for each item, so it holds
     * meaningful data only inside that loop.
     */
    public static final RectF scratchRect;

    /**
     * Axis that a pan over pages is locked to. It stays NONE until the finger passes the touch
     * slop, then becomes X or Y for the rest of that pan.
     */
    private static final int SCROLL_AXIS_NONE = 0;
    private static final int SCROLL_AXIS_X = 1;
    private static final int SCROLL_AXIS_Y = 2;

    /**
     * Largest contact size seen in the current gesture while measureOnly is set; it is reset on
     * ACTION_DOWN and handed to the activity on ACTION_UP.
     */
    public float maxTouchSize;
    /**
     * Eraser ring in screen pixels. addStrokePoint sets it while an eraser stroke gains points,
     * and it is cleared when the last active stroke finishes or the gesture is cancelled.
     */
    public boolean hoverActive;
    public ShapeElement activeShape;
    public float hoverX;
    public float hoverY;
    /**
     * 0 for nothing pending, 1 for a text prompt, 2 for a note prompt. Tools 4 and 9 set it on
     * pointer down, and onPointerUp consumes it at the point where the finger lifts.
     */
    public int pendingInput;
    public float hoverRadius;
    /**
     * Time of ACTION_DOWN. A second finger within 250 ms of it is read as a pinch rather than a
     * second stroke.
     */
    public long downTime;
    /**
     * True for the whole of a pan or pinch. panning is true only for the one-finger pan, so
     * navigating without panning means a pinch.
     */
    public boolean navigating;
    public boolean panning;
    /**
     * Set when a navigating finger lifts, so the finger still down draws nothing until the next
     * ACTION_DOWN clears it.
     */
    public boolean ignoreTouches;
    /**
     * Pinch start values. The focus is kept in board units so the same board point stays under the
     * two-finger midpoint while the scale changes.
     */
    public float pinchStartSpan;
    public float pinchStartScale;
    public float pinchFocusX;
    public BoardListener listener;
    public float pinchFocusY;
    public Interactive snapper;
    /**
     * When set, this board is shown instead of the first board of PenSettings; see currentBoard.
     */
    public BoardState fixedPage;
    /**
     * A pan is measured from these start values, so each move sets offset = startOffset + total
     * movement instead of adding up per-event deltas.
     */
    public int panPointerId;
    public float startX;
    public int lastSelectionCount;
    public float startY;
    public float startOffsetX;
    public float startOffsetY;
    public VelocityTracker velocityTracker;
    public boolean flinging;
    /**
     * Board the running fling was started for; computeScroll stops the fling as soon as
     * currentBoard returns a different one.
     */
    public BoardState flingViewport;
    /**
     * Cache of committed items for the whole view, drawn through the board matrix that refresh
     * sets; cacheOffsetX, cacheOffsetY and cacheScale record the viewport it was drawn for.
     */
    public Bitmap pageBitmap;
    public Canvas pageCanvas;
    /**
     * Layer for live pen strokes, cleared only inside dirtyRect each frame instead of erasing the
     * whole bitmap.
     */
    public Bitmap overlayBitmap;
    public int scrollAxis;
    public Canvas overlayCanvas;
    /**
     * True while the selection is moved or resized. dragOffsetX/Y hold the uncommitted shift in
     * board units and dragScale the scale about scaleFocusX/Y; endTransform turns them into one
     * ScaleAction.
     */
    public boolean transforming;
    public float cacheOffsetX;
    /**
     * True while a rubber band is dragged; selectionRect runs from selectStartX/Y to the finger in
     * board units.
     */
    public boolean selecting;
    public float cacheOffsetY;
    public int dragPointerId;
    public float dragStartX;
    public float dragStartY;
    /**
     * Full-viewport render drawn over the pages, but only while renderViewport is the current
     * board; it is scaled from previewScale and previewOffsetX/Y the same way onDraw stretches the
     * item cache.
     */
    public Bitmap previewBitmap;
    public float dragOffsetX;
    public float previewOffsetX;
    public float dragOffsetY;
    public float previewOffsetY;
    public float scaleFocusX;
    public BoardState renderViewport;
    public float scaleFocusY;
    /**
     * Counter handed to each TileRenderTask. refresh bumps it once per settled rebuild and
     * clearPreview bumps it when the preview is thrown away.
     */
    public int renderGeneration;
    /**
     * At most one view-sized bitmap kept for reuse, guarded by bitmapLock together with
     * offerReusableBitmap and clearPreview.
     */
    public Bitmap pendingBitmap;
    public boolean scaling;
    /**
     * refresh starts no viewport render while this is true.
     */
    public boolean rendering;
    public float selectStartX;
    public float selectStartY;
    public ExecutorService renderExecutor;
    /**
     * When set, touches only measure contact size and never draw or navigate.
     */
    public boolean measureOnly;
    public final RectF dirtyRect = new RectF();
    public final RectF tempRect = new RectF();
    public final Paint clearPaint = new Paint();
    public float cacheScale;
    /**
     * Page images keyed by slot. updateVisiblePages keeps an entry only for pages in visiblePages
     * and recycles the rest.
     */
    public final HashMap<PageSlot, Bitmap> bitmapCache;
    public float previewScale;
    public final Object bitmapLock;
    /**
     * requestPageRender skips a page found in either set, so one page never has two renders at a
     * time.
     */
    public final HashSet<PageSlot> queuedPages;
    public final HashSet<PageSlot> renderingPages;
    public final HashSet<PageSlot> visiblePages;
    public final Paint pageBackgroundPaint;
    public final RectF visibleRect;
    /**
     * In-progress strokes keyed by pointer id, so several fingers or a pen and a palm can draw at
     * once.
     */
    public final SparseArray<InkStroke> activeStrokes;
    /**
     * Finished laser and fading strokes that onDraw keeps painting with falling alpha until they
     * vanish; they never join the board.
     */
    public final ArrayList<InkStroke> fadingStrokes;
    /**
     * Pointer drawing activeShape, or -1 when no shape is in progress.
     */
    public int shapePointerId;
    /**
     * minX, maxX, minY, maxY for the board offset, filled by computeScrollBounds.
     */
    public final float[] scrollBounds;
    public final ArrayList<Shape> selectedItems;
    public final RectF selectionBounds;
    public float dragScale;
    /**
     * Width plus height of the selection at the start of a resize; ACTION_MOVE divides by it to
     * get dragScale.
     */
    public float scaleBase;
    public final RectF selectionRect;
    public final RectF itemRect;
    public final RectF screenRect;
    public final Paint selectionPaint;
    public final Paint handlePaint;
    public final Paint hoverRingPaint;
    public final Paint hoverFillPaint;
    public final Paint bitmapPaint;
    /**
     * Reused by boardMatrix, so every call overwrites the matrix returned by the one before.
     */
    public final Matrix drawMatrix;
    public final float density;
    public final float pixelsPerMm;
    public final OverScroller scroller;
    public final float minFlingVelocity;
    public final float maxFlingVelocity;
    public final float touchSlop;

    static {
        scratchRect = new RectF();
    }

    public BoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // CLEAR mode turns every pixel it covers transparent, which lets onDraw wipe just the
        // overlay's dirty area.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        cacheScale = 1.0F;
        bitmapCache = new HashMap<>();
        previewScale = 1.0F;
        bitmapLock = new Object();
        queuedPages = new HashSet<>();
        renderingPages = new HashSet<>();
        visiblePages = new HashSet<>();
        pageBackgroundPaint = new Paint();
        visibleRect = new RectF();
        activeStrokes = new SparseArray<>();
        fadingStrokes = new ArrayList<>();
        shapePointerId = -1;
        scrollBounds = new float[4];
        selectedItems = new ArrayList<>();
        selectionBounds = new RectF();
        dragScale = 1.0F;
        scaleBase = 1.0F;
        selectionRect = new RectF();
        itemRect = new RectF();
        screenRect = new RectF();
        selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        hoverRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        hoverFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        drawMatrix = new Matrix();
        density = getResources().getDisplayMetrics().density;
        // Dividing dots per inch by 25.4 gives pixels per millimetre, for example 12.6 at 320 dpi.
        // The floor of 1 keeps the millimetre-based touch thresholds from collapsing on a bad
        // reading.
        pixelsPerMm = Math.max(1.0F, getResources().getDisplayMetrics().xdpi / 25.4F);
        Paint.Style style = Paint.Style.STROKE;
        hoverRingPaint.setStyle(style);
        hoverFillPaint.setColor(570470127);
        selectionPaint.setStyle(style);
        selectionPaint.setStrokeWidth(density * 2.0F);
        selectionPaint.setColor(-16732433);
        // Dashes of 8 dp with 6 dp gaps, so the pattern keeps its size on any screen density.
        selectionPaint.setPathEffect(new DashPathEffect(new float[]{8.0F * density, density * 6.0F}, 0.0F));
        scroller = new OverScroller(context);
        scroller.setFriction(0.01F);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        // Doubling the system minimum means slow releases stop in place instead of gliding.
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 2.0F;
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        touchSlop = configuration.getScaledTouchSlop();
    }

    /**
     * Draws every item from board.indexAfterLastClear() onward that is neither deleted nor hidden. With a
     * clip, an item is culled only when it reports ink bounds and those bounds, after its own
     * offset and scale, miss the clip; an item that reports no bounds is always drawn. Hidden
     * items are left out so that a selection being moved stays out of the cache and onDraw can
     * paint it live.
     */
    public static void drawItems(BoardState board, Canvas canvas, RectF clip) {
        board.applyTransforms();
        ArrayList items = board.elements;
        for (int index = board.indexAfterLastClear(); index < items.size(); index++) {
            Shape item = (Shape) items.get(index);
            if (item.deleted || item.pressed) {
                continue;
            }
            if (clip != null) {
                RectF bounds = scratchRect;
                if (item.fillBounds(bounds)) {
                    item.transform(bounds);
                    if (!RectF.intersects(clip, bounds)) {
                        continue;
                    }
                }
            }
            drawTransformed(canvas, item, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        }
    }

    /**
     * Maps a board rectangle to screen pixels, normalising the corners first so a rubber band
     * dragged up or left still gives left <= right. Example: (50,40)-(10,20) at scale 2 with
     * offset (100,0) becomes (120,40)-(200,80).
     */
    public static void toScreenRect(RectF rect, BoardState board, RectF out) {
        out.set(Math.min(rect.left, rect.right) * board.zoom + board.offsetX,
                Math.min(rect.top, rect.bottom) * board.zoom + board.offsetY,
                Math.max(rect.left, rect.right) * board.zoom + board.offsetX,
                Math.max(rect.top, rect.bottom) * board.zoom + board.offsetY);
    }

    /**
     * Draws an item with its own offset and scale, then scales it by scale about (pivotX, pivotY)
     * and shifts it by (dx, dy), all in board units. Example: offset (10,20), item scale 1, scale
     * 2 about (0,0) and dx 5 give a translation of (25,40) and a scale of 2. When the result is
     * the identity, the item is drawn without a save and restore pair.
     */
    public static void drawTransformed(Canvas canvas, Shape item, float scale, float pivotX, float pivotY,
            float dx, float dy) {
        float itemScale = item.scale * scale;
        float x = (item.offsetX - pivotX) * scale + pivotX + dx;
        float y = (item.offsetY - pivotY) * scale + pivotY + dy;
        if (x == 0.0F && y == 0.0F && itemScale == 1.0F) {
            item.draw(canvas);
            return;
        }
        canvas.save();
        canvas.translate(x, y);
        if (itemScale != 1.0F) {
            canvas.scale(itemScale, itemScale);
        }
        item.draw(canvas);
        canvas.restore();
    }

    /**
     * Draws a laser or fading stroke with its opacity multiplied by alpha, which runs from 0 to 1.
     * Mode 1 paints twice: a glow 3.5 times the width at 30 percent of alpha, then the core at
     * full width on top. Any other mode uses the stroke's own colour and width.
     */
    public static void drawFadingStroke(Canvas canvas, InkStroke stroke, float alpha) {
        int mode = stroke.tag;
        float width = stroke.width;
        if (mode == 1) {
            // laser pointer: wide glow under a thin core
            stroke.drawInColor(canvas, Shape.withAlpha(-59580, 0.3F * alpha), 3.5F * width);
            stroke.drawInColor(canvas, Shape.withAlpha(-30080, alpha), width);
            return;
        }
        stroke.drawInColor(canvas, Shape.withAlpha(stroke.color, alpha), width);
    }

    /**
     * Contact size in pixels. When the device reports no touch major, the normalised getSize
     * value, 0 to 1, is multiplied by 1000 to reach a comparable range, so 0.03 becomes 30.
     */
    public static float touchSize(MotionEvent event, int pointerIndex) {
        float touchMajor = event.getTouchMajor(pointerIndex);
        if (touchMajor <= 0.0F) {
            return event.getSize(pointerIndex) * 1000.0F;
        }
        return touchMajor;
    }

    /**
     * Rebuilds the item cache for the current viewport and schedules page images. In order: refit
     * the scale if the view width changed, redraw items into pageBitmap within a 100 dp margin,
     * record that viewport, prune the selection, update the frame and bar, and update the page
     * bitmap range. Unless a pan, pinch or fling is running, it then starts a full-viewport render
     * when an on-screen page is shown more than 5 percent wider than its bitmap. Nothing happens
     * until the cache bitmap exists.
     */
    public final void refresh() {
        if (pageBitmap == null) {
            return;
        }
        BoardState board = currentBoard();
        boolean hasPages = board.hasPages();
        ArrayList pages = board.pages;
        if (hasPages && getWidth() > 0 && board.fitWidth != getWidth()) {
            int size = pages.size();
            float maxRight = 0.0F;
            for (int index = 0; index < size; index++) {
                maxRight = Math.max(maxRight, ((PageSlot) pages.get(index)).bounds.right);
            }
            if (!(maxRight <= 0.0F)) {
                float contentWidth = board.zoom * maxRight;
                float fitWidth = board.fitWidth;
                // keep fitting the width while the content was fitted before or is wider than the view
                if (Math.abs(contentWidth - (!(fitWidth > 0.0F) ? contentWidth : fitWidth)) < 2.0F
                        || contentWidth > getWidth()) {
                    // Example: pages reaching x = 600 were fitted to a 1080 px view at scale 1.8.
                    // The view narrows to 720; the content width 1080 still matches fitWidth, so
                    // the scale becomes 720 / 600 = 1.2 and offsetY is multiplied by 1.2 / 1.8 to
                    // keep the same board row at the top. A zoom that leaves the content narrower
                    // than the view and away from the old fit keeps its scale.
                    float newScale = getWidth() / maxRight;
                    board.offsetY = board.offsetY * newScale / board.zoom;
                    board.zoom = newScale;
                }
                // Storing the width means the refit runs once per width change, not on every
                // refresh.
                board.fitWidth = getWidth();
                clampOffset(board);
            }
        }
        // Cleared to transparent so the pages drawn by drawPages show through around the items.
        pageBitmap.eraseColor(Color.TRANSPARENT);
        pageCanvas.setMatrix(boardMatrix(board));
        RectF visible = visibleRect;
        getVisibleRect(board, visible);
        // The negative inset grows the clip by 100 dp on each side, in board units, so items just
        // off screen are already cached when a pan stretches the bitmap.
        float margin = -(100.0F * density / board.zoom);
        visible.inset(margin, margin);
        drawItems(board, pageCanvas, visible);
        cacheOffsetX = board.offsetX;
        cacheOffsetY = board.offsetY;
        cacheScale = board.zoom;
        int start = board.indexAfterLastClear();
        ArrayList<Shape> selection = selectedItems;
        // Walking backwards lets remove(index) drop entries without skipping the next one. Deleted
        // items and those before startIndex leave the selection.
        for (int index = selection.size() - 1; index >= 0; index--) {
            Shape item = selection.get(index);
            if (item.deleted || board.elements.indexOf(item) < start) {
                selection.remove(index);
            }
        }
        updateSelectionBounds();
        updateSelectionBar();
        updateVisiblePages(board);
        if (!navigating && !flinging) {
            int generation = ++renderGeneration;
            if (!rendering && board.hasPages() && getWidth() != 0 && getHeight() != 0) {
                int width = getWidth();
                int height = getHeight();
                boolean needsDetail = false;
                ArrayList<PageSlot> shownPages = new ArrayList<>();
                ArrayList<RectF> shownRects = new ArrayList<>();
                // updateVisiblePages left visibleRect stretched by a screen above and below, so
                // the true visible area is recomputed before choosing pages.
                getVisibleRect(board, visible);
                int size = pages.size();
                for (int index = 0; index < size; index++) {
                    PageSlot page = (PageSlot) pages.get(index);
                    if (!RectF.intersects(visible, page.bounds)) {
                        continue;
                    }
                    RectF bounds = page.bounds;
                    float scale = board.zoom;
                    float offsetX = board.offsetX;
                    float offsetY = board.offsetY;
                    RectF screen = new RectF(bounds.left * scale + offsetX, bounds.top * scale + offsetY,
                            bounds.right * scale + offsetX, bounds.bottom * scale + offsetY);
                    shownPages.add(page);
                    shownRects.add(screen);
                    Bitmap bitmap = bitmapCache.get(page);
                    // A page without a bitmap is compared with the width it would be rendered at.
                    // Example: a bitmap 1080 wide shown 1200 wide exceeds 1134, so a detailed
                    // render is needed.
                    int bitmapWidth = bitmap != null ? bitmap.getWidth() : pageBitmapWidth(board, page);
                    if (screen.width() > bitmapWidth * 1.05F) {
                        needsDetail = true;
                    }
                }
                if (!needsDetail) {
                    // When every page is sharp enough, a preview of this board is dropped from
                    // drawing by clearing renderViewport.
                    if (renderViewport == board) {
                        renderViewport = null;
                    }
                } else {
                    float offsetX = board.offsetX;
                    float offsetY = board.offsetY;
                    float scale = board.zoom;
                    // Created lazily and shared with page renders; with one thread, tasks run one
                    // at a time in the order they were submitted.
                    if (renderExecutor == null) {
                        renderExecutor = Executors.newSingleThreadExecutor();
                    }
                    try {
                        renderExecutor.execute(new TileRenderTask(this, generation, width, height, shownPages,
                                shownRects, offsetX, offsetY, scale, board));
                    } catch (RejectedExecutionException e) {
                        // executor already shut down
                    }
                }
            }
        }
        invalidate();
    }

    /**
     * Discards the full-viewport preview and any bitmap kept for reuse. renderGeneration is bumped
     * first, so it no longer equals the count any running TileRenderTask was given.
     * pendingBitmap is swapped under bitmapLock because offerReusableBitmap takes the same lock.
     */
    public final void clearPreview() {
        renderGeneration++;
        Bitmap preview = previewBitmap;
        if (preview != null) {
            preview.recycle();
            previewBitmap = null;
        }
        renderViewport = null;
        synchronized (bitmapLock) {
            Bitmap pending = pendingBitmap;
            if (pending != null) {
                pending.recycle();
                pendingBitmap = null;
            }
        }
    }

    /**
     * Queues a background render of one page unless it is already queued or rendering. A cached
     * bitmap is kept while its width is within an eighth of the target, so small zoom changes
     * cause no new render: for a target of 1080, integer division gives 135 and widths 945 to 1215
     * are kept. The height follows the page's aspect ratio and is at least 1. A rejected task
     * takes the page back out of queuedPages so a later call can retry.
     */
    public final void requestPageRender(PageSlot page) {
        HashSet<PageSlot> queued = queuedPages;
        if (!queued.contains(page) && !renderingPages.contains(page)) {
            int width = pageBitmapWidth(currentBoard(), page);
            RectF bounds = page.bounds;
            Bitmap bitmap = bitmapCache.get(page);
            if (bitmap == null || Math.abs(bitmap.getWidth() - width) > width / 8) {
                float widthF = width;
                int height = Math.max(1, Math.round(bounds.height() * widthF / bounds.width()));
                queued.add(page);
                if (renderExecutor == null) {
                    renderExecutor = Executors.newSingleThreadExecutor();
                }
                try {
                    renderExecutor.execute(new ThumbnailRenderTask(this, page, width, height));
                } catch (RejectedExecutionException e) {
                    queued.remove(page);
                }
            }
        }
    }

    /**
     * Scales the selection about the centre of its bounds as one ScaleAction with no shift;
     * refresh then redraws the cache and recomputes the bounds. Nothing happens with an empty
     * selection.
     */
    public final void scaleSelection(float factor) {
        ArrayList<Shape> selection = selectedItems;
        if (!selection.isEmpty()) {
            RectF bounds = selectionBounds;
            currentBoard().addElement(new ScaleAction(selection.toArray(new Shape[0]), 0.0F, 0.0F, factor,
                    bounds.centerX(), bounds.centerY()));
            refresh();
            BoardListener boardListener = listener;
            if (boardListener != null) {
                ((MainActivity) boardListener).onBoardChanged();
            }
        }
    }

    /**
     * Places the page's top 8 dp below the view's top and centres it across the view, stopping any
     * fling. Example: view 1080, page from x 0 to 600 at scale 1.5 gives offsetX (1080 - 900) / 2
     * = 90. Out-of-range indexes are ignored.
     */
    public final void scrollToPage(int pageIndex) {
        BoardState board = currentBoard();
        if (pageIndex >= 0 && pageIndex < board.pages.size()) {
            RectF bounds = board.pages.get(pageIndex).bounds;
            scroller.forceFinished(true);
            flinging = false;
            board.offsetY = 8.0F * density - bounds.top * board.zoom;
            float viewWidth = getWidth();
            float width = bounds.width();
            float scale = board.zoom;
            board.offsetX = (viewWidth - width * scale) / 2.0F - bounds.left * scale;
            refresh();
        }
    }

    /**
     * A new contact pans instead of drawing only when finger drawing is off, the board has pages,
     * the tool is not 2, 5 or 6 (the eraser, select and pan tools in onPointerDown), and the
     * contact is at least fingerThreshold() wide.
     */
    public final boolean isPanTouch(PenSettings state, BoardState board, float size) {
        if (state.fingerGestures && board.hasPages()) {
            int tool = state.tool;
            if (tool != 5 && tool != 6 && tool != 2 && size >= fingerThreshold()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts moving the selection from a point in board units, with the drag reset to no change.
     * Hiding the items and calling refresh takes them out of the cache so onDraw can draw them
     * live with the drag applied; endTransform shows them again.
     */
    public final void startTransform(int pointerId, float x, float y) {
        transforming = true;
        dragPointerId = pointerId;
        dragStartX = x;
        dragStartY = y;
        dragOffsetY = 0.0F;
        dragOffsetX = 0.0F;
        dragScale = 1.0F;
        scaling = false;
        // moved items are drawn live instead of from the cache
        for (Shape item : selectedItems) {
            item.pressed = true;
        }
        refresh();
    }

    /**
     * Switches to pinch zoom using the first two pointers. In-progress strokes are dropped without
     * being committed, and if one was an eraser, refresh rebuilds the cache because erasing had
     * already painted into it. A running transform is cancelled. The start span is at least 1
     * pixel so the ratio in ACTION_MOVE never divides by zero.
     */
    public final void startPinch(MotionEvent event) {
        SparseArray<InkStroke> strokes = activeStrokes;
        boolean erasing = false;
        for (int index = 0; index < strokes.size(); index++) {
            if (strokes.valueAt(index).mode == 2) {
                erasing = true;
            }
        }
        strokes.clear();
        activeShape = null;
        shapePointerId = -1;
        pendingInput = 0;
        hoverActive = false;
        selecting = false;
        if (transforming) {
            endTransform(false);
        } else if (erasing) {
            refresh();
        }
        BoardState board = currentBoard();
        navigating = true;
        panning = false;
        float focusX = (event.getX(0) + event.getX(1)) / 2.0F;
        float focusY = (event.getY(0) + event.getY(1)) / 2.0F;
        pinchStartSpan = Math.max(1.0F,
                (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1)));
        float scale = board.zoom;
        pinchStartScale = scale;
        pinchFocusX = (focusX - board.offsetX) / scale;
        pinchFocusY = (focusY - board.offsetY) / scale;
    }

    /**
     * Begins a one-finger pan. The offsets are saved so each move is measured from here, and
     * scrollAxis is reset so the first clear movement chooses the axis.
     */
    public final void startPan(int pointerId, float x, float y) {
        BoardState board = currentBoard();
        navigating = true;
        panning = true;
        scrollAxis = SCROLL_AXIS_NONE;
        panPointerId = pointerId;
        startX = x;
        startY = y;
        startOffsetX = board.offsetX;
        startOffsetY = board.offsetY;
    }

    /** Touch size from which a contact counts as a finger rather than a pen. */
    public final float fingerThreshold() {
        PenSettings state = PenSettings.getInstance();
        float penSize = state.thinRef;
        // With calibrated sizes and the finger larger than the pen, the threshold is their
        // midpoint: pen 20 and finger 60 give 40. Otherwise it is 6 mm of screen, 60 px at 10 px
        // per mm.
        if (penSize > 0.0F) {
            float fingerSize = state.thickRef;
            if (fingerSize > penSize) {
                return (penSize + fingerSize) / 2.0F;
            }
        }
        return pixelsPerMm * 6.0F;
    }

    /**
     * Converts a screen rectangle to board units in place: the inverse of toScreenRect, but the
     * corners are not normalised.
     */
    public final void screenToBoard(RectF rect) {
        BoardState board = currentBoard();
        float left = rect.left;
        float offsetX = board.offsetX;
        float scale = board.zoom;
        float top = rect.top;
        float offsetY = board.offsetY;
        rect.set((left - offsetX) / scale, (top - offsetY) / scale, (rect.right - offsetX) / scale,
                (rect.bottom - offsetY) / scale);
    }

    /**
     * Chooses which pages keep a cached bitmap: those meeting the visible area stretched by one
     * view height above and below. Bitmaps of all other pages are recycled and removed. Render
     * requests go first to the pages on screen, then to the rest of the range; the second loop
     * meets the on-screen pages again, but requestPageRender skips pages already queued. Without
     * pages or before layout the range is empty and every cached bitmap is freed.
     */
    public final void updateVisiblePages(BoardState board) {
        HashSet<PageSlot> visible = visiblePages;
        visible.clear();
        boolean hasPages = board.hasPages();
        ArrayList pages = board.pages;
        RectF rect = visibleRect;
        if (hasPages && getHeight() > 0) {
            getVisibleRect(board, rect);
            // also keep one screen above and below
            float height = rect.height();
            rect.top -= height;
            rect.bottom += height;
            int size = pages.size();
            for (int index = 0; index < size; index++) {
                PageSlot page = (PageSlot) pages.get(index);
                if (RectF.intersects(rect, page.bounds)) {
                    visible.add(page);
                }
            }
        }
        Iterator<Map.Entry<PageSlot, Bitmap>> iterator = bitmapCache.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<PageSlot, Bitmap> entry = iterator.next();
            if (!visible.contains(entry.getKey())) {
                entry.getValue().recycle();
                iterator.remove();
            }
        }
        if (!visible.isEmpty()) {
            // pages on screen first, then the rest of the range
            getVisibleRect(board, rect);
            int size = pages.size();
            for (int index = 0; index < size; index++) {
                PageSlot page = (PageSlot) pages.get(index);
                if (visible.contains(page) && RectF.intersects(rect, page.bounds)) {
                    requestPageRender(page);
                }
            }
            for (PageSlot page : visible) {
                requestPageRender(page);
            }
        }
    }

    /**
     * Visible area in board units, the view bounds run back through the board matrix. Example:
     * offset (-200,-400), scale 2, view 1080x1920 gives (100,200)-(640,1160).
     */
    public final void getVisibleRect(BoardState board, RectF rect) {
        float left = -board.offsetX;
        float scale = board.zoom;
        rect.set(left / scale, -board.offsetY / scale, (getWidth() - board.offsetX) / board.zoom,
                (getHeight() - board.offsetY) / board.zoom);
    }

    /**
     * Adds a screen point to a stroke in board units. With a guide, the point is first projected
     * onto the guide's line in screen pixels: guide (0,0)-(10,0) and point (3,4) give t = 0.3 and
     * the point (3,0). t is not limited to 0..1, so the stroke can run past the segment's ends.
     * When an eraser stroke accepts a point, its newest segment is painted straight into the cache
     * and the hover ring follows with half the eraser width in pixels.
     */
    public final void addStrokePoint(InkStroke stroke, float x, float y) {
        BoardState board = currentBoard();
        float[] guide = stroke.savedPoints;
        if (guide != null) {
            // project the point onto the snapped guide line
            float startX = guide[0];
            float startY = guide[1];
            float dx = guide[2] - startX;
            float dy = guide[3] - startY;
            float t = ((y - startY) * dy + (x - startX) * dx) / (dy * dy + dx * dx);
            x = dx * t + startX;
            y = t * dy + startY;
        }
        float scale = board.zoom;
        if (stroke.addPoint((x - board.offsetX) / scale, (y - board.offsetY) / scale) && stroke.mode == 2) {
            // erasing is applied straight onto the cached bitmap
            Canvas canvas = pageCanvas;
            if (canvas != null) {
                Paint paint = stroke.createPaint();
                int count = stroke.pointCount;
                // coordCount counts floats, two per point, so 4 or more means a segment to the
                // previous point and exactly 2 means a single dot.
                if (count >= 4) {
                    float[] coords = stroke.points;
                    canvas.drawLine(coords[count - 4], coords[count - 3], coords[count - 2], coords[count - 1], paint);
                } else if (count == 2) {
                    float[] coords = stroke.points;
                    canvas.drawPoint(coords[0], coords[1], paint);
                }
            }
            hoverActive = true;
            hoverX = x;
            hoverY = y;
            hoverRadius = stroke.width * board.zoom / 2.0F;
        }
    }

    /**
     * Bitmap width a page needs when all pages fit the view width, between 1 and 2048 pixels.
     * Example: pages reaching x = 600 in a 1080 view give fitScale 1.8, so a 600-wide page gets
     * 1080; in a 2400 view the same page would get 2400, capped to 2048. Before layout fitScale is
     * 1.
     */
    public final int pageBitmapWidth(BoardState board, PageSlot page) {
        ArrayList pages = board.pages;
        int size = pages.size();
        float maxRight = 0.0F;
        for (int index = 0; index < size; index++) {
            maxRight = Math.max(maxRight, ((PageSlot) pages.get(index)).bounds.right);
        }
        float fitScale = maxRight > 0.0F && getWidth() > 0 ? getWidth() / maxRight : 1.0F;
        return Math.max(1, Math.round(Math.min(page.bounds.width() * fitScale, 2048.0F)));
    }

    /**
     * Keeps the offset inside computeScrollBounds; boards without pages are free to move anywhere.
     */
    public final void clampOffset(BoardState board) {
        if (!board.hasPages()) {
            return;
        }
        float[] bounds = scrollBounds;
        computeScrollBounds(board, bounds);
        board.offsetX = Math.max(bounds[0], Math.min(bounds[1], board.offsetX));
        board.offsetY = Math.max(bounds[2], Math.min(bounds[3], board.offsetY));
    }

    @Override
    public final void computeScroll() {
        if (flinging) {
            BoardState board = currentBoard();
            BoardState target = flingViewport;
            OverScroller overScroller = scroller;
            if (board != target) {
                overScroller.forceFinished(true);
                flinging = false;
                return;
            }
            if (overScroller.computeScrollOffset()) {
                board.offsetX = overScroller.getCurrX();
                board.offsetY = overScroller.getCurrY();
                onViewportMoved(board);
                postInvalidateOnAnimation();
                return;
            }
            flinging = false;
            refresh();
            BoardListener boardListener = listener;
            if (boardListener != null) {
                ((MainActivity) boardListener).onBoardChanged();
            }
        }
    }

    /**
     * Empties the selection and updates the bar. The cache is not rebuilt, because the selection
     * only changes the frame onDraw paints over it.
     */
    public final void clearSelection() {
        ArrayList<Shape> selection = selectedItems;
        if (selection.isEmpty()) {
            return;
        }
        selection.clear();
        invalidate();
        updateSelectionBar();
    }

    /**
     * Commits an item and paints it straight into the cache instead of calling refresh. The cache
     * canvas still holds the board matrix of the last refresh, which matches how onDraw places the
     * cache, so the item lines up even if the viewport has moved since.
     */
    public final void addItem(Shape item) {
        currentBoard().addElement(item);
        Canvas canvas = pageCanvas;
        if (canvas != null) {
            item.draw(canvas);
        }
        invalidate();
        BoardListener boardListener = listener;
        if (boardListener != null) {
            ((MainActivity) boardListener).onBoardChanged();
        }
    }

    /** Fills bounds with minX, maxX, minY, maxY for the board offset. */
    public final void computeScrollBounds(BoardState board, float[] bounds) {
        boolean hasPages = board.hasPages();
        ArrayList pages = board.pages;
        if (hasPages && getHeight() != 0) {
            float width = getWidth();
            float height = getHeight();
            float scale = board.zoom;
            int size = pages.size();
            float maxRight = 0.0F;
            for (int index = 0; index < size; index++) {
                maxRight = Math.max(maxRight, ((PageSlot) pages.get(index)).bounds.right);
            }
            float contentWidth = maxRight * scale;
            // Content no wider than the view, within 1 px, is centred with min equal to max, which
            // locks horizontal panning: view 1080 and content 720 give 180 for both. Wider content
            // may move from width - contentWidth, its right edge at the view's right, to 0.
            if (contentWidth <= 1.0F + width) {
                bounds[0] = bounds[1] = (width - contentWidth) / 2.0F;
            } else {
                bounds[0] = width - contentWidth;
                bounds[1] = 0.0F;
            }
            // Vertically the board's top may come down to mid-view and the last page's bottom may
            // rise to mid-view: view height 2000 and last bottom 3000 at scale 1 give -2000 to
            // 1000.
            float halfHeight = height * 0.5F;
            bounds[2] = halfHeight
                    - (!pages.isEmpty() ? ((PageSlot) pages.get(pages.size() - 1)).bounds.bottom : 0.0F) * scale;
            bounds[3] = halfHeight;
            return;
        }
        // Without pages or before layout the bounds are too wide ever to apply.
        bounds[2] = -1E09F;
        bounds[0] = -1E09F;
        bounds[3] = 1E09F;
        bounds[1] = 1E09F;
    }

    /**
     * Joins the transformed bounds of the selected items, in board units. Items that report no
     * bounds are skipped, and an empty selection leaves the rectangle empty.
     */
    public final void updateSelectionBounds() {
        RectF bounds = selectionBounds;
        bounds.setEmpty();
        for (Shape item : selectedItems) {
            RectF rect = itemRect;
            if (!item.checkBounds(rect)) {
                continue;
            }
            item.transform(rect);
            bounds.union(rect);
        }
    }

    /**
     * If the allocation runs out of memory, the overlay stays null and onDraw draws live strokes
     * straight on the view canvas instead.
     */
    public final void createOverlay(int width, int height) {
        try {
            overlayBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            overlayCanvas = new Canvas(overlayBitmap);
        } catch (OutOfMemoryError e) {
            overlayBitmap = null;
            overlayCanvas = null;
        }
        dirtyRect.setEmpty();
    }

    /**
     * Page at the view's vertical middle: the last page in list order whose top is at or above
     * that board y. Returns -1 without pages and 0 when the middle lies above the first page.
     */
    public final int currentPage() {
        BoardState board = currentBoard();
        boolean hasPages = board.hasPages();
        ArrayList pages = board.pages;
        if (!hasPages) {
            return -1;
        }
        float centerY = (getHeight() / 2.0F - board.offsetY) / board.zoom;
        int current = 0;
        for (int index = 0; index < pages.size(); index++) {
            if (((PageSlot) pages.get(index)).bounds.top <= centerY) {
                current = index;
            }
        }
        return current;
    }

    /**
     * Removes the selection as one GroupShape on the board, then clears it and rebuilds the
     * cache so the items disappear from the bitmap.
     */
    public final void deleteSelection() {
        ArrayList<Shape> selection = selectedItems;
        if (!selection.isEmpty()) {
            currentBoard().addElement(new GroupShape(selection.toArray(new Shape[0])));
            selection.clear();
            refresh();
            updateSelectionBar();
            BoardListener boardListener = listener;
            if (boardListener != null) {
                ((MainActivity) boardListener).onBoardChanged();
            }
        }
    }

    /**
     * Paints pages beneath the item cache. Only pages meeting the visible area are drawn, each
     * over a shadow rectangle 2 dp wider on every side, converted to board units so it stays 2 dp
     * on screen. A cached bitmap is stretched to the page bounds; without one, the page is filled
     * with a solid colour. A full-viewport preview of this board is then laid over in screen
     * space, scaled from previewScale as onDraw stretches the item cache.
     */
    public final void drawPages(Canvas canvas, BoardState board) {
        if (board.hasPages()) {
            RectF visible = visibleRect;
            getVisibleRect(board, visible);
            canvas.save();
            canvas.concat(boardMatrix(board));
            float border = density * 2.0F / board.zoom;
            ArrayList pages = board.pages;
            int size = pages.size();
            Paint paint = bitmapPaint;
            for (int index = 0; index < size; index++) {
                PageSlot page = (PageSlot) pages.get(index);
                RectF bounds = page.bounds;
                if (RectF.intersects(visible, bounds)) {
                    Paint backgroundPaint = pageBackgroundPaint;
                    // page shadow
                    backgroundPaint.setColor(855638016);
                    canvas.drawRect(bounds.left - border, bounds.top - border, bounds.right + border,
                            bounds.bottom + border, backgroundPaint);
                    Bitmap bitmap = bitmapCache.get(page);
                    if (bitmap != null) {
                        canvas.drawBitmap(bitmap, null, bounds, paint);
                    } else {
                        backgroundPaint.setColor(Color.WHITE);
                        canvas.drawRect(bounds, backgroundPaint);
                    }
                }
            }
            canvas.restore();
            if (previewBitmap != null && renderViewport == board) {
                float ratio = board.zoom / previewScale;
                canvas.save();
                canvas.translate(board.offsetX - previewOffsetX * ratio, board.offsetY - previewOffsetY * ratio);
                canvas.scale(ratio, ratio);
                canvas.drawBitmap(previewBitmap, 0.0F, 0.0F, ratio == 1.0F ? null : paint);
                canvas.restore();
            }
        }
    }

    /**
     * Ends a move or resize. The items are shown again first so refresh draws them back into the
     * cache. Only a commit with a real change records a ScaleAction: more than half a board unit
     * of total shift, or more than 1 percent of scale. Example: a shift of (0.3, 0.1) with scale
     * 1.005 counts as no change, so a tap on the selection adds no action. The listener hears only
     * about committed changes.
     */
    public final void endTransform(boolean commit) {
        transforming = false;
        ArrayList<Shape> selection = selectedItems;
        for (Shape item : selection) {
            item.pressed = false;
        }
        boolean changed = Math.abs(dragOffsetY) + Math.abs(dragOffsetX) > 0.5F || Math.abs(dragScale - 1.0F) > 0.01F;
        if (commit && changed) {
            currentBoard().addElement(new ScaleAction(selection.toArray(new Shape[0]), dragOffsetX, dragOffsetY,
                    dragScale, scaleFocusX, scaleFocusY));
        }
        dragOffsetY = 0.0F;
        dragOffsetX = 0.0F;
        dragScale = 1.0F;
        scaling = false;
        refresh();
        if (commit && changed) {
            BoardListener boardListener = listener;
            if (boardListener != null) {
                ((MainActivity) boardListener).onBoardChanged();
            }
        }
    }

    /**
     * Ends a pan or pinch and may start a fling. Velocity is in pixels per second, capped at
     * maxFlingVelocity, for the lifted pointer. A fling follows only a pan, or a pinch that left
     * the scale unchanged. In a page pan, a vertical lock keeps only Y velocity and any other lock
     * keeps only X. Faster than minFlingVelocity, OverScroller flings inside the scroll bounds and
     * computeScroll takes over; otherwise, or with a null event from ACTION_CANCEL, refresh runs
     * now and the listener is told.
     */
    public final void endNavigation(MotionEvent event, int pointerId) {
        boolean wasPanning = panning;
        navigating = false;
        panning = false;
        BoardState board = currentBoard();
        if (event != null) {
            VelocityTracker tracker = velocityTracker;
            if (tracker != null && (wasPanning || board.zoom == pinchStartScale)) {
                tracker.computeCurrentVelocity(1000, maxFlingVelocity);
                float velocityX = velocityTracker.getXVelocity(pointerId);
                float velocityY = velocityTracker.getYVelocity(pointerId);
                if (wasPanning && board.hasPages()) {
                    if (scrollAxis == SCROLL_AXIS_Y) {
                        velocityX = 0.0F;
                    } else {
                        velocityY = 0.0F;
                    }
                }
                if (Math.hypot(velocityX, velocityY) > minFlingVelocity) {
                    BoardState flingBoard = currentBoard();
                    float[] bounds = scrollBounds;
                    computeScrollBounds(flingBoard, bounds);
                    int startX = Math.round(flingBoard.offsetX);
                    int startY = Math.round(flingBoard.offsetY);
                    int flingX = Math.round(velocityX);
                    int flingY = Math.round(velocityY);
                    int minX = Math.round(bounds[0]);
                    int maxX = Math.round(bounds[1]);
                    int minY = Math.round(bounds[2]);
                    int maxY = Math.round(bounds[3]);
                    scroller.fling(startX, startY, flingX, flingY, minX, maxX, minY, maxY);
                    flinging = true;
                    flingViewport = flingBoard;
                    postInvalidateOnAnimation();
                    return;
                }
            }
        }
        refresh();
        BoardListener boardListener = listener;
        if (boardListener != null) {
            ((MainActivity) boardListener).onBoardChanged();
        }
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (pageBitmap == null && getWidth() > 0 && getHeight() > 0) {
            pageBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            pageCanvas = new Canvas(pageBitmap);
            createOverlay(getWidth(), getHeight());
            refresh();
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Bitmap cache = pageBitmap;
        if (cache != null) {
            cache.recycle();
            pageBitmap = null;
            pageCanvas = null;
        }
        Bitmap overlay = overlayBitmap;
        if (overlay != null) {
            overlay.recycle();
            overlayBitmap = null;
            overlayCanvas = null;
        }
        VelocityTracker tracker = velocityTracker;
        if (tracker != null) {
            tracker.recycle();
            velocityTracker = null;
        }
        ExecutorService executor = renderExecutor;
        if (executor != null) {
            executor.shutdownNow();
            renderExecutor = null;
        }
        HashMap<PageSlot, Bitmap> cached = bitmapCache;
        for (Bitmap bitmap : cached.values()) {
            bitmap.recycle();
        }
        cached.clear();
        queuedPages.clear();
        renderingPages.clear();
        clearPreview();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        BoardState board = currentBoard();
        canvas.drawColor(Color.WHITE);
        drawPages(canvas, board);
        Bitmap cache = pageBitmap;
        if (cache != null) {
            float scale = board.zoom;
            float cachedScale = cacheScale;
            if (scale == cachedScale && board.offsetX == cacheOffsetX && board.offsetY == cacheOffsetY) {
                canvas.drawBitmap(cache, 0.0F, 0.0F, null);
            } else {
                // stretch the cached bitmap until it is redrawn for the new viewport
                float ratio = scale / cachedScale;
                canvas.save();
                canvas.translate(board.offsetX - cacheOffsetX * ratio, board.offsetY - cacheOffsetY * ratio);
                canvas.scale(ratio, ratio);
                canvas.drawBitmap(pageBitmap, 0.0F, 0.0F, bitmapPaint);
                canvas.restore();
            }
        }
        Bitmap overlay = overlayBitmap;
        SparseArray<InkStroke> strokes = activeStrokes;
        float dp = density;
        boolean overlayUsed;
        if (overlay == null) {
            overlayUsed = false;
        } else {
            // Each frame first wipes last frame's stroke area, then redraws every live pen stroke
            // whole. The new dirty area is each stroke's screen bounds grown by 4 dp plus its
            // width in pixels. Eraser strokes are skipped because they paint into the cache, and
            // laser and fading strokes are drawn later on the view canvas.
            RectF dirty = dirtyRect;
            if (!dirty.isEmpty()) {
                // Reset to identity because dirtyRect is in screen pixels, while strokes are drawn
                // through the board matrix.
                overlayCanvas.setMatrix(null);
                overlayCanvas.drawRect(dirty, clearPaint);
                dirty.setEmpty();
            }
            Matrix matrix = boardMatrix(board);
            boolean drawn = false;
            for (int index = 0; index < strokes.size(); index++) {
                InkStroke stroke = strokes.valueAt(index);
                if (stroke.tag == 0 && stroke.mode != 2) {
                    RectF bounds = tempRect;
                    if (stroke.fillBounds(bounds)) {
                        overlayCanvas.setMatrix(matrix);
                        stroke.draw(overlayCanvas);
                        matrix.mapRect(bounds);
                        float margin = -(4.0F * dp + stroke.width * board.zoom);
                        bounds.inset(margin, margin);
                        dirty.union(bounds);
                        drawn = true;
                    }
                }
            }
            if (drawn) {
                // Limiting the dirty area to the bitmap keeps next frame's clear inside it.
                dirty.intersect(0.0F, 0.0F, overlayBitmap.getWidth(), overlayBitmap.getHeight());
                canvas.drawBitmap(overlayBitmap, 0.0F, 0.0F, null);
            }
            // Set even when nothing was drawn, so live strokes are never also drawn on the view
            // canvas below.
            overlayUsed = true;
        }
        canvas.save();
        canvas.concat(boardMatrix(board));
        boolean isTransforming = transforming;
        ArrayList<Shape> selection = selectedItems;
        // The moved items are hidden from the cache, so this is the only place they appear during
        // a move.
        if (isTransforming) {
            int size = selection.size();
            for (int index = 0; index < size; index++) {
                drawTransformed(canvas, selection.get(index), dragScale, scaleFocusX, scaleFocusY, dragOffsetX,
                        dragOffsetY);
            }
        }
        for (int index = 0; index < strokes.size(); index++) {
            InkStroke stroke = strokes.valueAt(index);
            if (stroke.tag != 0) {
                drawFadingStroke(canvas, stroke, 1.0F);
            } else if (stroke.mode != 2 && !overlayUsed) {
                stroke.draw(canvas);
            }
        }
        ShapeElement shape = activeShape;
        if (shape != null) {
            shape.draw(canvas);
        }
        ArrayList<InkStroke> fading = fadingStrokes;
        if (!fading.isEmpty()) {
            long now = SystemClock.uptimeMillis();
            for (int index = fading.size() - 1; index >= 0; index--) {
                InkStroke stroke = fading.get(index);
                int mode = stroke.tag;
                long fadeDuration = 500L;
                // Laser strokes stay for 500 ms and fade over 500 ms; others stay 2500 ms and fade
                // over 1000 ms. Example: a mode 2 stroke finished 3000 ms ago has alpha 1 - 500 /
                // 1000 = 0.5.
                long holdDuration = mode == 1 ? 500L : 2500L;
                if (mode != 1) {
                    fadeDuration = 1000L;
                }
                float alpha = 1.0F - (float) Math.max(0L, now - stroke.timestamp - holdDuration) / fadeDuration;
                if (alpha <= 0.0F) {
                    fading.remove(index);
                } else {
                    drawFadingStroke(canvas, stroke, alpha);
                }
            }
            if (!fading.isEmpty()) {
                // Another frame is requested only while some stroke is still fading.
                postInvalidateOnAnimation();
            }
        }
        canvas.restore();
        boolean isSelecting = selecting;
        Paint outlinePaint = selectionPaint;
        RectF screen = screenRect;
        if (isSelecting) {
            toScreenRect(selectionRect, board, screen);
            canvas.drawRect(screen, outlinePaint);
        }
        // The frame runs the selection bounds through the same drag formula as drawTransformed,
        // maps them to the screen and grows them by 6 dp. The delete handle at the top right is
        // drawn only when not moving; the resize handle at the bottom right is always drawn.
        // selectAt accepts taps within 26 and 28 dp, wider than the 18 and 16 dp circles drawn.
        if (!selection.isEmpty()) {
            RectF bounds = selectionBounds;
            float left = bounds.left;
            float pivotX = scaleFocusX;
            float scale = dragScale;
            float offsetX = dragOffsetX;
            float top = bounds.top;
            float pivotY = scaleFocusY;
            float offsetY = dragOffsetY;
            float right = (bounds.right - pivotX) * scale + pivotX + offsetX;
            float bottom = (bounds.bottom - pivotY) * scale + pivotY + offsetY;
            RectF rect = itemRect;
            rect.set((left - pivotX) * scale + pivotX + offsetX, (top - pivotY) * scale + pivotY + offsetY, right,
                    bottom);
            toScreenRect(rect, board, screen);
            float margin = -(6.0F * dp);
            screen.inset(margin, margin);
            canvas.drawRect(screen, outlinePaint);
            boolean moving = transforming;
            Paint paint = handlePaint;
            if (!moving) {
                // delete handle at the top right corner
                float centerX = screen.right;
                float centerY = screen.top;
                float radius = 18.0F * dp;
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(-1754827);
                canvas.drawCircle(centerX, centerY, radius, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3.0F * dp);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setColor(Color.WHITE);
                float arm = radius * 0.42F;
                float x1 = centerX - arm;
                float y1 = centerY - arm;
                float y2 = arm + centerY;
                float x2 = centerX + arm;
                canvas.drawLine(x1, y1, x2, y2, paint);
                canvas.drawLine(x1, y2, x2, y1, paint);
            }
            // resize handle at the bottom right corner
            float centerX = screen.right;
            float centerY = screen.bottom;
            float radius = 16.0F * dp;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(-16732433);
            canvas.drawCircle(centerX, centerY, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.5F * dp);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(Color.WHITE);
            float arm = radius * 0.45F;
            float x1 = centerX - arm;
            float y1 = centerY - arm;
            float x2 = centerX + arm;
            float y2 = centerY + arm;
            canvas.drawLine(x1, y1, x2, y2, paint);
            // Short strokes at each end of the diagonal make arrowheads pointing outward along
            // both axes.
            float tip = arm * 0.1F;
            canvas.drawLine(x2, y2, centerX + tip, y2, paint);
            canvas.drawLine(x2, y2, x2, centerY + tip, paint);
            canvas.drawLine(x1, y1, centerX - tip, y1, paint);
            canvas.drawLine(x1, y1, x1, centerY - tip, paint);
        }
        // A soft fill with two rings, a wide one under a narrower one in another colour, keeps the
        // ring readable over varied content.
        if (hoverActive) {
            canvas.drawCircle(hoverX, hoverY, hoverRadius, hoverFillPaint);
            Paint paint = hoverRingPaint;
            paint.setColor(-855638017);
            paint.setStrokeWidth(5.0F * dp);
            canvas.drawCircle(hoverX, hoverY, hoverRadius, paint);
            paint.setColor(-16044724);
            paint.setStrokeWidth(dp * 2.0F);
            canvas.drawCircle(hoverX, hoverY, hoverRadius, paint);
        }
    }

    @Override
    public final boolean onGenericMotionEvent(MotionEvent event) {
        if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0
                && event.getActionMasked() == MotionEvent.ACTION_SCROLL) {
            BoardState board = currentBoard();
            float offsetY = board.offsetY;
            float vertical = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
            float dp = density;
            board.offsetY = 120.0F * dp * vertical + offsetY;
            board.offsetX -= 120.0F * dp * event.getAxisValue(MotionEvent.AXIS_HSCROLL);
            clampOffset(board);
            refresh();
            BoardListener boardListener = listener;
            if (boardListener != null) {
                ((MainActivity) boardListener).onBoardChanged();
            }
            return true;
        }
        return super.onGenericMotionEvent(event);
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (width > 0 && height > 0) {
            Bitmap cache = pageBitmap;
            if (cache != null) {
                cache.recycle();
                pageBitmap = null;
                pageCanvas = null;
            }
            Bitmap overlay = overlayBitmap;
            if (overlay != null) {
                overlay.recycle();
                overlayBitmap = null;
                overlayCanvas = null;
            }
            clearPreview();
            pageBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            pageCanvas = new Canvas(pageBitmap);
            createOverlay(width, height);
            refresh();
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (measureOnly) {
            // touch-size calibration: report the largest contact of the gesture
            if (action == MotionEvent.ACTION_DOWN) {
                maxTouchSize = 0.0F;
            }
            for (int index = 0; index < event.getPointerCount(); index++) {
                maxTouchSize = Math.max(maxTouchSize, touchSize(event, index));
            }
            if (action == MotionEvent.ACTION_UP) {
                BoardListener boardListener = listener;
                if (boardListener != null) {
                    float size = maxTouchSize;
                    MainActivity activity = (MainActivity) boardListener;
                    activity.measuredTouchSize = size;
                    activity.onTouchMeasured();
                }
            }
            return true;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        if (action == MotionEvent.ACTION_DOWN) {
            // Clearing on each new gesture stops old movement from feeding the next fling.
            velocityTracker.clear();
            // A touch during a fling stops it in place, and refresh does the rebuild the fling put
            // off.
            if (flinging) {
                scroller.forceFinished(true);
                flinging = false;
                refresh();
            }
        }
        velocityTracker.addMovement(event);
        SparseArray<InkStroke> strokes = activeStrokes;
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                BoardListener boardListener = listener;
                if (boardListener != null) {
                    ((MainActivity) boardListener).onBoardTouched();
                }
                navigating = false;
                ignoreTouches = false;
                downTime = event.getEventTime();
                // Asks for move events as they arrive instead of batched per frame, which keeps
                // ink close to the finger.
                requestUnbufferedDispatch(event);
                onPointerDown(event, event.getActionIndex());
                break;
            }
            case MotionEvent.ACTION_UP:
                if (navigating) {
                    // Navigation ends with the velocity of pointer 0, the last one left.
                    endNavigation(event, event.getPointerId(0));
                } else if (!ignoreTouches) {
                    onPointerUp(event.getPointerId(0), event.getX(0), event.getY(0));
                }
                ignoreTouches = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (navigating) {
                    BoardState board = currentBoard();
                    if (panning) {
                        int pointerIndex = event.findPointerIndex(panPointerId);
                        if (pointerIndex >= 0) {
                            float dx = event.getX(pointerIndex) - startX;
                            float dy = event.getY(pointerIndex) - startY;
                            float moveX = 0.0F;
                            if (board.hasPages()) {
                                // lock the pan to the axis of the first clear movement
                                if (scrollAxis == SCROLL_AXIS_NONE) {
                                    if (Math.hypot(dx, dy) < touchSlop) {
                                        invalidate();
                                        return true;
                                    }
                                    // Example: dx 10 and dy 30 lock to Y; equal movement also
                                    // locks to Y.
                                    scrollAxis = Math.abs(dy) >= Math.abs(dx) ? SCROLL_AXIS_Y : SCROLL_AXIS_X;
                                }
                                // Over pages, a vertical lock ignores dx and any other lock
                                // ignores dy; on a board without pages the pan is free on both
                                // axes.
                                if (scrollAxis != SCROLL_AXIS_Y) {
                                    moveX = dx;
                                    dy = 0.0F;
                                }
                            } else {
                                moveX = dx;
                            }
                            board.offsetX = startOffsetX + moveX;
                            board.offsetY = startOffsetY + dy;
                            clampOffset(board);
                            onViewportMoved(board);
                        }
                    } else if (event.getPointerCount() >= 2) {
                        float focusX = (event.getX(0) + event.getX(1)) / 2.0F;
                        float focusY = (event.getY(0) + event.getY(1)) / 2.0F;
                        float span = (float) Math.hypot(event.getX(0) - event.getX(1),
                                event.getY(0) - event.getY(1));
                        // Example: start scale 1 with the span growing from 200 to 300 gives 1.5;
                        // anything from 0.96 to 1.04 snaps to 1, and the result stays within 0.5
                        // to 5. With lockZoom the scale stays put, so the pinch only pans. Setting
                        // offset = focus - pinchFocus * scale keeps the board point first under
                        // the midpoint beneath it.
                        float scale = Math.max(0.5F, Math.min(5.0F, pinchStartScale * span / pinchStartSpan));
                        // snap to 100 %
                        if (Math.abs(scale - 1.0F) < 0.04F) {
                            scale = 1.0F;
                        }
                        if (PenSettings.getInstance().zoomLocked) {
                            scale = pinchStartScale;
                        }
                        board.zoom = scale;
                        board.offsetX = focusX - pinchFocusX * scale;
                        board.offsetY = focusY - pinchFocusY * scale;
                        clampOffset(board);
                        onViewportMoved(board);
                    }
                } else if (!ignoreTouches) {
                    // Every pointer is handled on each move; the drag pointer feeds the move,
                    // resize or rubber band, and other pointers feed their own stroke or the
                    // shape.
                    for (int index = 0; index < event.getPointerCount(); index++) {
                        PenSettings state = PenSettings.getInstance();
                        int pointerId = event.getPointerId(index);
                        BoardState board = currentBoard();
                        float boardX = (event.getX(index) - board.offsetX) / board.zoom;
                        float boardY = (event.getY(index) - board.offsetY) / board.zoom;
                        if (transforming && pointerId == dragPointerId) {
                            if (scaling) {
                                float dx = boardX - scaleFocusX;
                                // dragScale is the focus-to-finger distance along x plus along y,
                                // over the start width plus height, kept within 0.1 to 10.
                                // Example: 100x50 bounds give a base of 150; a finger 130 right of
                                // and 80 below the focus gives 210 / 150 = 1.4.
                                dragScale = Math.max(0.1F, Math.min(10.0F, (boardY - scaleFocusY + dx) / scaleBase));
                            } else {
                                dragOffsetX = boardX - dragStartX;
                                dragOffsetY = boardY - dragStartY;
                            }
                        } else if (selecting && pointerId == dragPointerId) {
                            RectF rect = selectionRect;
                            rect.right = boardX;
                            rect.bottom = boardY;
                        } else {
                            float size = touchSize(event, index);
                            InkStroke stroke = strokes.get(pointerId);
                            if (isPalmTouch(size) && (stroke == null || stroke.mode != 2)) {
                                // a palm turns the contact into an eraser
                                if (pointerId == shapePointerId) {
                                    activeShape = null;
                                    shapePointerId = -1;
                                }
                                pendingInput = 0;
                                stroke = createPalmEraser(event, index);
                                strokes.put(pointerId, stroke);
                            } else {
                                // A stroke that is alone and under 8 points, whose contact has
                                // grown to finger size, turns into a pan; the short stroke is
                                // discarded and this pointer gets no point.
                                if (stroke != null && stroke.mode != 2 && strokes.size() == 1
                                        && stroke.pointCount / 2 < 8 && isPanTouch(state, board, size)) {
                                    // the contact grew into a finger: pan instead of drawing
                                    strokes.remove(pointerId);
                                    startPan(pointerId, event.getX(index), event.getY(index));
                                    continue;
                                }
                                if (stroke != null) {
                                    int type = stroke.mode;
                                    // Early in a pen stroke, a contact that reaches finger size
                                    // takes the finger colour, so a finger that first touched
                                    // lightly still draws in its own colour.
                                    if (type != 2 && type != 1 && stroke.tag == 0 && state.dualPen
                                            && state.tool == 0 && stroke.pointCount / 2 < 8
                                            && size >= fingerThreshold()) {
                                        stroke.color = state.thickColor;
                                    }
                                }
                            }
                            if (stroke != null) {
                                // Batched samples are added oldest first before the current one,
                                // so fast strokes keep every point reported between frames.
                                int historySize = event.getHistorySize();
                                for (int historyIndex = 0; historyIndex < historySize; historyIndex++) {
                                    addStrokePoint(stroke, event.getHistoricalX(index, historyIndex),
                                            event.getHistoricalY(index, historyIndex));
                                }
                                addStrokePoint(stroke, event.getX(index), event.getY(index));
                            } else if (pointerId == shapePointerId) {
                                ShapeElement shape = activeShape;
                                if (shape != null) {
                                    shape.endX = boardX;
                                    shape.endY = boardY;
                                }
                            }
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture still commits its in-progress strokes, while a move or
                // resize is dropped without being recorded.
                if (navigating) {
                    endNavigation(null, -1);
                }
                while (strokes.size() > 0) {
                    // finishStroke removes the key each time, so the loop always shrinks the array
                    // and ends.
                    finishStroke(strokes.keyAt(0));
                }
                if (transforming) {
                    endTransform(false);
                }
                selecting = false;
                activeShape = null;
                shapePointerId = -1;
                pendingInput = 0;
                hoverActive = false;
                ignoreTouches = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (!ignoreTouches) {
                    // With finger drawing on, a second finger is not a pinch by default, so palms,
                    // erasers and the time since the first touch decide.
                    if (!PenSettings.getInstance().fingerGestures) {
                        int actionIndex = event.getActionIndex();
                        if (PenSettings.getInstance().tool != 2) {
                            // While an eraser is running under a tool other than the eraser, a
                            // further palm gets its own eraser and any other new contact is
                            // ignored.
                            for (int index = 0; index < strokes.size(); index++) {
                                if (strokes.valueAt(index).mode == 2) {
                                    if (isPalmTouch(touchSize(event, actionIndex))) {
                                        onPointerDown(event, actionIndex);
                                    }
                                    invalidate();
                                    return true;
                                }
                            }
                        }
                        // A palm drops every in-progress stroke uncommitted, cancels shape, rubber
                        // band and move, and starts its own eraser; refresh restores what an
                        // eraser had already painted into the cache.
                        if (isPalmTouch(touchSize(event, actionIndex)) && !navigating) {
                            boolean erasing = false;
                            for (int index = 0; index < strokes.size(); index++) {
                                erasing |= strokes.valueAt(index).mode == 2;
                            }
                            strokes.clear();
                            activeShape = null;
                            shapePointerId = -1;
                            pendingInput = 0;
                            selecting = false;
                            if (transforming) {
                                endTransform(false);
                            } else if (erasing) {
                                refresh();
                            }
                            onPointerDown(event, actionIndex);
                        } else if (event.getPointerCount() < 3) {
                            if (navigating) {
                                if (panning) {
                                    startPinch(event);
                                }
                            } else {
                                // Strokes that ran over 250 ms before the second finger are
                                // committed; quicker ones are dropped by startPinch as an
                                // accidental start of the pinch.
                                if (event.getEventTime() - downTime > 250L) {
                                    while (strokes.size() > 0) {
                                        finishStroke(strokes.keyAt(0));
                                    }
                                }
                                startPinch(event);
                            }
                        }
                    } else if (navigating) {
                        if (panning) {
                            startPinch(event);
                        }
                    } else if (event.getPointerCount() == 2 && event.getEventTime() - downTime <= 250L
                            && !isPalmTouch(touchSize(event, 0)) && !isPalmTouch(touchSize(event, 1))) {
                        // two fingers down almost together start a pinch
                        InkStroke single = null;
                        if (strokes.size() == 1) {
                            single = strokes.valueAt(0);
                        }
                        if (single == null || single.mode != 2 || PenSettings.getInstance().tool == 2) {
                            startPinch(event);
                        } else {
                            onPointerDown(event, event.getActionIndex());
                        }
                    } else {
                        onPointerDown(event, event.getActionIndex());
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting one finger ends a pan or pinch outright, and the other finger is then
                // ignored until all are lifted.
                if (navigating) {
                    endNavigation(event, event.getPointerId(event.getActionIndex()));
                    ignoreTouches = true;
                } else if (!ignoreTouches) {
                    int actionIndex = event.getActionIndex();
                    onPointerUp(event.getPointerId(actionIndex), event.getX(actionIndex), event.getY(actionIndex));
                }
                break;
        }
        invalidate();
        return true;
    }

    /**
     * Removes and finishes the pointer's stroke; callers pass only ids present in activeStrokes.
     * Laser and fading strokes get a finish time and go to fadingStrokes without joining the
     * board. Other strokes are committed; pen strokes are painted into the cache, while erasers
     * have already painted their effect there point by point.
     */
    public final void finishStroke(int pointerId) {
        SparseArray<InkStroke> strokes = activeStrokes;
        InkStroke stroke = strokes.get(pointerId);
        strokes.remove(pointerId);
        stroke.finish();
        if (strokes.size() == 0) {
            hoverActive = false;
        }
        if (stroke.tag != 0) {
            stroke.timestamp = SystemClock.uptimeMillis();
            fadingStrokes.add(stroke);
            return;
        }
        currentBoard().addElement(stroke);
        if (stroke.mode != 2) {
            Canvas canvas = pageCanvas;
            if (canvas != null) {
                stroke.draw(canvas);
            }
        }
        BoardListener boardListener = listener;
        if (boardListener != null) {
            ((MainActivity) boardListener).onBoardChanged();
        }
    }

    /**
     * At the same scale, the stretched cache stays acceptable until the viewport has moved more
     * than a third of the view; then refresh redraws it. Example: on a 1920 px tall view, a
     * vertical shift above 640 px. While the scale differs from the cache, only the page range is
     * updated and the cache keeps stretching.
     */
    public final void onViewportMoved(BoardState board) {
        if (board.zoom == cacheScale && (Math.abs(board.offsetY - cacheOffsetY) > getHeight() / 3.0F
                || Math.abs(board.offsetX - cacheOffsetX) > getWidth() / 3.0F)) {
            refresh();
            return;
        }
        updateVisiblePages(board);
    }

    /**
     * A palm needs the palm eraser on and a tool other than select or pan. With a calibrated palm
     * size the threshold is its midpoint with the larger of pen and finger, for example 60 and 200
     * give 130; if that larger size is not smaller than the palm's, or is missing, it is 70
     * percent of the palm. Without calibration it is 30 mm of screen.
     */
    public final boolean isPalmTouch(float size) {
        PenSettings state = PenSettings.getInstance();
        if (state.palmErase) {
            int tool = state.tool;
            if (tool != 5 && tool != 6) {
                PenSettings current = PenSettings.getInstance();
                float threshold;
                if (current.palmRef > 0.0F) {
                    float max = Math.max(current.thinRef, current.thickRef);
                    if (max > 0.0F) {
                        float palm = current.palmRef;
                        if (max < palm) {
                            threshold = (max + palm) / 2.0F;
                        } else {
                            threshold = 0.7F * current.palmRef;
                        }
                    } else {
                        threshold = 0.7F * current.palmRef;
                    }
                } else {
                    threshold = pixelsPerMm * 30.0F;
                }
                if (size >= threshold) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Keeps a bitmap for reuse only when none is held and it matches the view size; otherwise it
     * is recycled, outside the lock.
     */
    public final void offerReusableBitmap(Bitmap bitmap) {
        synchronized (bitmapLock) {
            if (pendingBitmap == null && bitmap.getWidth() == getWidth() && bitmap.getHeight() == getHeight()) {
                pendingBitmap = bitmap;
                return;
            }
        }
        bitmap.recycle();
    }

    /**
     * The selection is cleared because its items belong to the board shown before.
     */
    public void setFixedPage(BoardState board) {
        fixedPage = board;
        selectedItems.clear();
        refresh();
    }

    public void setListener(BoardListener boardListener) {
        listener = boardListener;
    }

    public void setMeasureOnly(boolean measureOnly) {
        this.measureOnly = measureOnly;
    }

    public void setSnapper(Interactive snapper) {
        this.snapper = snapper;
    }

    /**
     * Board-to-screen mapping: screen = board * scale + offset. It returns the shared drawMatrix,
     * so callers use it before the next call.
     */
    public final Matrix boardMatrix(BoardState board) {
        float scale = board.zoom;
        Matrix matrix = drawMatrix;
        matrix.setScale(scale, scale);
        matrix.postTranslate(board.offsetX, board.offsetY);
        return matrix;
    }

    /**
     * Eraser width is 60 percent of the touch major, kept within 24 to 56 dp, then turned into
     * board units. Example: at density 2.75, a 100 px contact gives 60 px, raised to 66 px, which
     * is 33 board units at scale 2.
     */
    public final InkStroke createPalmEraser(MotionEvent event, int pointerIndex) {
        float dp = density;
        float width = Math.max(24.0F * dp, Math.min(56.0F * dp, event.getTouchMajor(pointerIndex) * 0.6F));
        return new InkStroke(2, 0, width / currentBoard().zoom);
    }

    /**
     * Rebuilds the selection bar only when the selection count has changed since the last call, so
     * repeated refreshes keep the existing buttons. It offers smaller and bigger buttons, swatches
     * for the first ten colours of MainActivity.COLORS, and delete, laid out in a horizontal row
     * centred vertically. An empty selection hides the bar with GONE.
     */
    public final void updateSelectionBar() {
        BoardListener boardListener = listener;
        ArrayList<Shape> selection = selectedItems;
        if (boardListener != null && selection.size() != lastSelectionCount) {
            BoardListener current = listener;
            MainActivity activity = (MainActivity) current;
            BoardView board = activity.board;
            activity.selectionBar.removeAllViews();
            if (board.selectedItems.isEmpty()) {
                activity.selectionBar.setVisibility(View.GONE);
            } else {
                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.HORIZONTAL);
                layout.setGravity(Gravity.CENTER_VERTICAL);
                activity.selectionBar.addView(layout);
                activity.addToolButton(layout, activity.loadIcon(R.drawable.ic_zoom_out), R.string.smaller, false,
                        new BoardAction(board, 1));
                activity.addToolButton(layout, activity.loadIcon(R.drawable.ic_zoom_in), R.string.bigger, false,
                        new BoardAction(board, 2));
                activity.addDivider(layout);
                int[] colors = MainActivity.COLORS;
                for (int index = 0; index < 10; index++) {
                    int color = colors[index];
                    View view = new View(activity);
                    ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(activity.dp(30.0F),
                            activity.dp(30.0F));
                    params.setMargins(activity.dp(3.0F), activity.dp(3.0F), activity.dp(3.0F), activity.dp(3.0F));
                    view.setLayoutParams(params);
                    view.setBackground(activity.createSwatch(color, activity.dp(30.0F), false));
                    view.setContentDescription(activity.getString(R.string.color));
                    view.setOnClickListener(new SelectionActionListener(board, color));
                    layout.addView(view);
                }
                activity.addDivider(layout);
                activity.addToolButton(layout, activity.loadIcon(R.drawable.ic_delete), R.string.delete, false,
                        new BoardAction(board, 3));
                activity.selectionBar.setVisibility(View.VISIBLE);
            }
        }
        lastSelectionCount = selection.size();
    }

    /**
     * A fixed page wins; otherwise the first board of PenSettings is shown, which must exist.
     */
    public final BoardState currentBoard() {
        BoardState board = fixedPage;
        if (board != null) {
            return board;
        }
        return PenSettings.getInstance().layers.get(0);
    }

    /**
     * Decides what a new contact starts, in this order: palm eraser, finger pan, then the current
     * tool, which is a shape, a text or note prompt, selection, pan, or a stroke. Widths are
     * divided by the board scale so lines look the chosen dp thickness at the zoom where they were
     * drawn. A new pen stroke may be snapped to the nearest edge of a geometry guide within 30 dp.
     */
    public final void onPointerDown(MotionEvent event, int pointerIndex) {
        PenSettings state = PenSettings.getInstance();
        int pointerId = event.getPointerId(pointerIndex);
        float x = event.getX(pointerIndex);
        float y = event.getY(pointerIndex);
        float size = touchSize(event, pointerIndex);
        BoardState board = currentBoard();
        float dx = x - board.offsetX;
        float scale = board.zoom;
        float boardX = dx / scale;
        float boardY = (y - board.offsetY) / scale;
        boolean palm = isPalmTouch(size);
        SparseArray<InkStroke> strokes = activeStrokes;
        if (palm) {
            InkStroke eraser = createPalmEraser(event, pointerIndex);
            strokes.put(pointerId, eraser);
            addStrokePoint(eraser, x, y);
            return;
        }
        // A finger pans only when nothing else is being drawn, so a finger landing beside a
        // running stroke draws instead.
        if (isPanTouch(state, board, size) && !navigating && strokes.size() == 0 && activeShape == null) {
            startPan(pointerId, x, y);
            return;
        }
        int tool = state.tool;
        float dp = density;
        if (tool == 3) {
            // Only one shape is drawn at a time; other pointers are ignored while it is in
            // progress.
            if (activeShape == null) {
                activeShape = new ShapeElement(state.penStyle, state.penColor, state.penWidth * dp / board.zoom,
                        state.autoSave, boardX, boardY);
                shapePointerId = pointerId;
            }
            return;
        }
        if (tool == 4) {
            pendingInput = 1;
            return;
        }
        if (tool == 5) {
            if (!transforming && !selecting) {
                selectAt(pointerId, x, y);
            }
            return;
        }
        if (tool == 6) {
            if (!navigating) {
                startPan(pointerId, x, y);
            }
            return;
        }
        if (tool == 9) {
            pendingInput = 2;
            return;
        }
        InkStroke stroke;
        if (tool == 2) {
            stroke = new InkStroke(2, 0, state.eraserWidth * dp / board.zoom);
        } else if (tool == 1) {
            stroke = new InkStroke(1, state.highlightColor, state.highlightWidth * dp / board.zoom);
        } else if (tool == 7) {
            stroke = new InkStroke(0, -59580, 4.0F * dp / board.zoom);
            stroke.tag = 1;
        } else if (tool == 8) {
            stroke = new InkStroke(0, state.penColor, state.penWidth * dp / board.zoom);
            stroke.tag = 2;
        } else {
            // A finger-sized contact draws in the finger colour when that option is on.
            int color = state.dualPen && size >= fingerThreshold() ? state.thickColor : state.penColor;
            stroke = new InkStroke(state.penKind, color, state.penWidth * dp / board.zoom);
        }
        int type = stroke.mode;
        // Erasers are not smoothed.
        stroke.smoothing = type != 2;
        strokes.put(pointerId, stroke);
        Interactive snap = snapper;
        if (snap != null && type != 2) {
            // snap the stroke to the nearest edge of a geometry tool
            GeometryView geometry = (GeometryView) snap;
            float geometryDensity = geometry.density;
            float bestDistance = 30.0F * geometryDensity;
            int[] order = geometry.drawOrder;
            float[] guideLine = null;
            // Guides are checked from the end of order to its start, and a later edge wins only
            // when strictly closer, so on a tie the first one checked keeps the snap.
            for (int index = order.length - 1; index >= 0; index--) {
                Marker guide = geometry.items[order[index]];
                if (guide != null) {
                    int kind = guide.index;
                    float[][] edges;
                    if (kind == 0) {
                        // Ruler edges are its two long sides, at half its width above and below
                        // its centre line, the width being 64 dp or 16 mm, whichever is larger.
                        float halfLength = geometry.rulerWidth() / 2.0F;
                        float halfWidth = Math.max(64.0F * geometryDensity, geometry.pixelsPerMm * 16.0F) / 2.0F;
                        float left = -halfLength;
                        float top = -halfWidth;
                        edges = new float[][]{{left, top, halfLength, top}, {left, halfWidth, halfLength, halfWidth}};
                    } else if (kind == 1) {
                        float[] corners = geometry.triangleVertices();
                        float x1 = corners[0];
                        float y1 = corners[1];
                        float x2 = corners[2];
                        float y2 = corners[3];
                        float[] first = {x1, y1, x2, y2};
                        float x3 = corners[4];
                        float y3 = corners[5];
                        edges = new float[][]{first, {x1, y1, x3, y3}, {x2, y2, x3, y3}};
                    } else if (kind == 2) {
                        float radius = geometry.protractorRadius();
                        float edgeY = 14.0F * geometryDensity;
                        edges = new float[][]{{-radius, edgeY, radius, edgeY}};
                    } else {
                        edges = new float[0][];
                    }
                    for (float[] edge : edges) {
                        float[] start = new float[2];
                        float[] end = new float[2];
                        GeometryView.localToScreen(guide, edge[0], edge[1], start);
                        GeometryView.localToScreen(guide, edge[2], edge[3], end);
                        float distance = GeometryView.distanceToSegment(x, y, start[0], start[1], end[0], end[1]);
                        if (distance < bestDistance) {
                            guideLine = new float[]{start[0], start[1], end[0], end[1]};
                            bestDistance = distance;
                        }
                    }
                }
            }
            // Left null when no edge is within 30 dp, so the stroke is free; the guide is in
            // screen pixels because addStrokePoint projects before converting.
            stroke.savedPoints = guideLine;
        }
        addStrokePoint(stroke, x, y);
    }

    /**
     * Handles a select-tool touch. With a selection, the delete handle deletes, the resize handle
     * starts scaling from the top-left corner, and a touch within 12 dp of the bounds starts a
     * move. Otherwise the topmost item hit is selected and moved at once. A touch on empty space
     * clears the selection and starts a rubber band.
     */
    private void selectAt(int pointerId, float x, float y) {
        BoardState board = currentBoard();
        float offsetX = board.offsetX;
        ArrayList items = board.elements;
        float scale = board.zoom;
        float dp = density;
        float pointX = (x - offsetX) / scale;
        float pointY = (y - board.offsetY) / scale;
        float tolerance = 12.0F * dp / scale;
        ArrayList<Shape> selection = selectedItems;
        boolean empty = selection.isEmpty();
        RectF rect = itemRect;
        if (!empty) {
            RectF bounds = selectionBounds;
            RectF screen = screenRect;
            toScreenRect(bounds, board, screen);
            float margin = -(6.0F * dp);
            screen.inset(margin, margin);
            if (Math.hypot(x - screen.right, y - screen.top) <= 26.0F * dp) {
                deleteSelection();
                return;
            }
            if (Math.hypot(x - screen.right, y - screen.bottom) <= 28.0F * dp) {
                startTransform(pointerId, pointX, pointY);
                scaling = true;
                float left = scaleFocusX = bounds.left;
                float top = scaleFocusY = bounds.top;
                float width = bounds.right - left;
                // Width plus height at the start is the divisor for dragScale, at least 1 so a
                // zero-size selection cannot divide by zero.
                scaleBase = Math.max(1.0F, bounds.bottom - top + width);
                return;
            }
            rect.set(bounds);
            float grow = -tolerance;
            rect.inset(grow, grow);
            if (rect.contains(pointX, pointY)) {
                startTransform(pointerId, pointX, pointY);
                return;
            }
        }
        Shape hit = null;
        // Items are tested from last to first so the one drawn on top wins.
        for (int index = items.size() - 1; index >= board.indexAfterLastClear(); index--) {
            Shape item = (Shape) items.get(index);
            if (!item.deleted) {
                float localX = pointX - item.offsetX;
                float itemScale = item.scale;
                if (item.hitTest(localX / itemScale, (pointY - item.offsetY) / itemScale, tolerance / itemScale, rect)) {
                    hit = item;
                    break;
                }
            }
        }
        selection.clear();
        if (hit != null) {
            selection.add(hit);
            updateSelectionBounds();
            updateSelectionBar();
            startTransform(pointerId, pointX, pointY);
            return;
        }
        updateSelectionBar();
        selecting = true;
        dragPointerId = pointerId;
        selectStartX = pointX;
        selectStartY = pointY;
        selectionRect.set(pointX, pointY, pointX, pointY);
    }

    /**
     * Ends whatever this pointer began, checked in order: stroke, move or resize, rubber band,
     * shape, then a pending text or note prompt at the lifted point.
     */
    public final void onPointerUp(int pointerId, float x, float y) {
        BoardState board = currentBoard();
        float dx = x - board.offsetX;
        float scale = board.zoom;
        float boardX = dx / scale;
        float boardY = (y - board.offsetY) / scale;
        if (activeStrokes.get(pointerId) != null) {
            finishStroke(pointerId);
            return;
        }
        if (transforming && pointerId == dragPointerId) {
            endTransform(true);
            return;
        }
        if (selecting && pointerId == dragPointerId) {
            RectF rect = selectionRect;
            rect.right = boardX;
            rect.bottom = boardY;
            selecting = false;
            BoardState current = currentBoard();
            RectF area = new RectF(Math.min(selectStartX, rect.right), Math.min(selectStartY, rect.bottom),
                    Math.max(selectStartX, rect.right), Math.max(selectStartY, rect.bottom));
            ArrayList<Shape> selection = selectedItems;
            selection.clear();
            float width = area.width();
            float extent = area.height() + width;
            // Example: width plus height must exceed 8 dp in board units, which is 4 units at
            // scale 2. Items whose bounds merely touch the band are selected; they need not lie
            // fully inside it.
            float minExtent = 8.0F * density;
            float currentScale = current.zoom;
            ArrayList items = current.elements;
            // ignore a selection rectangle that is only a tap
            if (extent > minExtent / currentScale) {
                for (int index = current.indexAfterLastClear(); index < items.size(); index++) {
                    Shape item = (Shape) items.get(index);
                    if (!item.deleted) {
                        RectF bounds = itemRect;
                        if (item.checkBounds(bounds)) {
                            item.transform(bounds);
                            if (RectF.intersects(area, bounds)) {
                                selection.add(item);
                            }
                        }
                    }
                }
            }
            updateSelectionBounds();
            updateSelectionBar();
            return;
        }
        if (pointerId == shapePointerId) {
            ShapeElement shape = activeShape;
            if (shape != null) {
                shape.endX = boardX;
                shape.endY = boardY;
                activeShape = null;
                shapePointerId = -1;
                float width = Math.abs(boardX - shape.startX);
                // Shapes smaller than 8 board units of width plus height, whatever the zoom, are
                // dropped as taps.
                if (Math.abs(shape.endY - shape.startY) + width > 8.0F) {
                    addItem(shape);
                    return;
                }
                return;
            }
        }
        // The prompt is anchored at the lift point in board units; without a listener the request
        // is cleared and nothing happens.
        int input = pendingInput;
        if (input != 0) {
            pendingInput = 0;
            BoardListener boardListener = listener;
            if (boardListener != null) {
                if (input == 1) {
                    MainActivity activity = (MainActivity) boardListener;
                    activity.promptText(R.string.text, new ScrollAnchor(activity, boardX, boardY, 1));
                    return;
                }
                MainActivity activity = (MainActivity) boardListener;
                activity.promptText(R.string.note, new ScrollAnchor(activity, boardX, boardY, 0));
            }
        }
    }
}
