package com.vellevo.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import app.drawing.BitmapShape;
import app.drawing.InkStroke;
import app.drawing.PenSettings;
import app.drawing.Shape;
import app.drawing.ShapeElement;
import app.drawing.TextBox;
import app.drawing.TextLabel;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Drawing on an open PDF with the board's tools, picked from the toolbar and the tool menus as a
 * user does: pen, highlighter, erasers, laser and fading ink, shapes, text, notes and images, the
 * geometry guides, and the colours and sizes the menus set. A stroke's last point is given twice,
 * since the board takes the points of a stroke from its down and move events, not from the lift.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
public class BoardDrawTest extends BoardHarness {
    @Test
    public void penHighlighterErasersLaserAndFadingInk() {
        MainActivity a = start();
        open(a, "Lesson.pdf", 2);
        BoardView board = a.board;
        PenSettings s = PenSettings.getInstance();
        ArrayList<Shape> elements = MainActivity.currentDocument().elements;

        touch(board, PEN, 40, 60, 100, 60, 160, 60, 160, 60);
        InkStroke pen = last(a);
        assertEquals(s.penColor, pen.color);
        assertEquals(s.penColor, board.pageBitmap.getPixel(100, 60));
        // Finger gestures off (pen menu): a fingertip draws with the thick tip of the dual pen.
        a.findViewById(R.id.btn_pen).performClick();
        buttons(a.optionsPanel, "Finger gestures").get(0).performClick();
        touch(board, FINGER, 40, 110, 100, 110, 160, 110, 160, 110);
        assertEquals(s.thickColor, ((InkStroke) last(a)).color);
        assertEquals(s.thickColor, board.pageBitmap.getPixel(100, 110));

        a.findViewById(R.id.btn_highlighter).performClick();
        touch(board, PEN, 40, 160, 100, 160, 160, 160, 160, 160);
        InkStroke highlight = last(a);
        assertEquals(1, highlight.mode);
        assertEquals(s.highlightColor, highlight.color);

        // The eraser cuts the pen stroke where it crosses it and leaves the rest.
        a.findViewById(R.id.btn_eraser).performClick();
        touch(board, PEN, 100, 40, 100, 60, 100, 80, 100, 80);
        assertEquals(2, ((InkStroke) last(a)).mode);
        assertEquals(0, board.pageBitmap.getPixel(100, 60));
        assertEquals(s.penColor, board.pageBitmap.getPixel(50, 60));
        // A palm erases under any drawing tool while palm erase is on.
        a.findViewById(R.id.btn_pen).performClick();
        touch(board, PALM, 100, 100, 100, 110, 100, 120, 100, 120);
        assertEquals(2, ((InkStroke) last(a)).mode);
        assertEquals(0, board.pageBitmap.getPixel(100, 110));
        assertEquals(s.thickColor, board.pageBitmap.getPixel(50, 110));

        // Laser and fading ink fade away without joining the board: the laser within 1 s, the
        // fading ink within 3.5 s.
        int kept = elements.size();
        a.findViewById(R.id.btn_pen).performClick();
        buttons(a.optionsPanel, "Laser").get(0).performClick();
        touch(board, PEN, 40, 200, 100, 200, 160, 200, 160, 200);
        a.findViewById(R.id.btn_tool_options).performClick();
        buttons(a.optionsPanel, "Fading").get(0).performClick();
        touch(board, PEN, 40, 240, 100, 240, 160, 240, 160, 240);
        assertEquals(kept, elements.size());
        // The laser's core colour.
        assertEquals(0xFFFF8A80, frame(board).getPixel(100, 200));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Bitmap frame = frame(board);
        assertNotEquals(0xFFFF8A80, frame.getPixel(100, 200));
        assertEquals(s.penColor, frame.getPixel(100, 240));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertNotEquals(s.penColor, frame(board).getPixel(100, 240));
        assertTrue(board.fadingStrokes.isEmpty());
    }

    @Test
    public void shapesTextNotesAndImages() throws Exception {
        MainActivity a = start();
        open(a, "Lesson.pdf", 2);
        BoardView board = a.board;
        ArrayList<Shape> elements = MainActivity.currentDocument().elements;

        a.findViewById(R.id.btn_options).performClick();
        assertEquals(12, buttons(a.optionsPanel, "Shape").size());
        for (int kind = 0; kind < 12; kind++) {
            if (kind > 0) a.findViewById(R.id.btn_options).performClick();
            buttons(a.optionsPanel, "Shape").get(kind).performClick();
            touch(board, PEN, 40, 20 + 25 * kind, 120, 40 + 25 * kind);
            assertEquals(kind, ((ShapeElement) last(a)).shape);
        }

        a.findViewById(R.id.btn_text).performClick();
        type(a, board, "Hello", 100, 320);
        assertEquals("Hello", ((TextLabel) last(a)).text);
        a.findViewById(R.id.btn_note).performClick();
        type(a, board, "Remember", 100, 360);
        assertEquals("Remember", ((TextBox) last(a)).text);
        int count = elements.size();
        type(a, board, "  ", 100, 380);
        assertEquals(count, elements.size());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        a.findViewById(R.id.btn_file).performClick();
        buttons(a.optionsPanel, "Insert image").get(0).performClick();
        pick(a, offer("dot.png", png.toByteArray()));
        assertEquals(6, ((BitmapShape) last(a)).bitmap.getHeight());
        buttons(a.optionsPanel, "Insert image").get(0).performClick();
        pick(a, offer("list.png", "not an image".getBytes(StandardCharsets.US_ASCII)));
        assertEquals(count + 1, elements.size());
        assertEquals("Could not open the image", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void geometryGuidesToggleAndTheRulerStraightensAStroke() {
        MainActivity a = start();
        open(a, "Lesson.pdf", 2);
        GeometryView geometry = a.geometry;
        a.findViewById(R.id.btn_options).performClick();
        String[] guides = {"Ruler", "Set square", "Protractor", "Compass"};
        for (int i = 0; i < 4; i++) {
            buttons(a.optionsPanel, guides[i]).get(0).performClick();
            assertNotNull(geometry.items[i]);
            buttons(a.optionsPanel, guides[i]).get(0).performClick();
            assertNull(geometry.items[i]);
        }
        buttons(a.optionsPanel, "Ruler").get(0).performClick();

        // A wavy stroke started within 30 dp of the ruler's top edge runs along that edge; the
        // ruler is 16 mm (at least 64 dp) wide.
        float edge = geometry.items[0].y - Math.max(64 * a.density, 16 * geometry.pixelsPerMm) / 2;
        touch(a.board, PEN, 80, edge - 10, 120, edge - 15, 160, edge - 6, 200, edge - 12, 200, edge - 12);
        InkStroke stroke = last(a);
        float zoom = MainActivity.currentDocument().zoom, offsetY = MainActivity.currentDocument().offsetY;
        assertTrue(stroke.pointCount / 2 >= 3);
        for (int i = 1; i < stroke.pointCount; i += 2) {
            assertEquals(edge, stroke.points[i] * zoom + offsetY, 0.01f);
        }
    }

    @Test
    public void menuColoursAndSizesApplyToTheNextStroke() {
        MainActivity a = start();
        open(a, "Lesson.pdf", 2);
        BoardView board = a.board;
        float zoom = MainActivity.currentDocument().zoom;

        // The pen menu: a thin tip colour, then the width slider dragged to the right.
        a.findViewById(R.id.btn_pen).performClick();
        // With the dual pen on, the first row of colours is the thin tip's.
        buttons(a.optionsPanel, "Color").get(2).performClick();
        SeekBar slider = find(a.optionsPanel, SeekBar.class);
        drag(slider, 10, 170);
        assertTrue(slider.getProgress() > 6);
        touch(board, PEN, 40, 60, 100, 60, 160, 60, 160, 60);
        InkStroke pen = last(a);
        assertEquals(MainActivity.COLORS[2], pen.color);
        assertEquals((slider.getProgress() / 2f + 1f) * a.density / zoom, pen.width, 1e-3f);

        a.findViewById(R.id.btn_highlighter).performClick();
        a.findViewById(R.id.btn_highlighter).performClick();
        buttons(a.optionsPanel, "Color").get(2).performClick();
        buttons(a.optionsPanel, "Size").get(3).performClick();
        touch(board, PEN, 40, 160, 100, 160, 160, 160, 160, 160);
        InkStroke highlight = last(a);
        assertEquals(MainActivity.brushColors[2], highlight.color);
        assertEquals(MainActivity.brushSizes[3] * a.density / zoom, highlight.width, 1e-3f);
    }

    /** The newest element of the open document. */
    @SuppressWarnings("unchecked")
    private static <T extends Shape> T last(MainActivity a) {
        ArrayList<Shape> elements = MainActivity.currentDocument().elements;
        return (T) elements.get(elements.size() - 1);
    }

    /** The board as the screen shows it now. */
    private static Bitmap frame(BoardView board) {
        Bitmap frame = Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888);
        board.draw(new Canvas(frame));
        return frame;
    }

    /** Taps the board with the text or note tool and answers its dialog with text. */
    private static void type(MainActivity a, BoardView board, String text, float x, float y) {
        touch(board, PEN, x, y, x, y);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The first view of the given type in the tree under root, or null. */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Drags a finger along a view from x0 to x1 at half its height. */
    private static void drag(View v, float x0, float x1) {
        long down = SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, x1, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(down, down + 30, MotionEvent.ACTION_UP, x1, y, 0));
        idle();
    }
}
