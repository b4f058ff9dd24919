/*
 * Exercises zooming, undo and removal, and calibration on a MainActivity started by the shared
 * harness. Results are read from the current board's zoom and offsets, the document's element list
 * and the pixels of the board's writing layer. Pinches are built as raw two-finger touchscreen
 * events by pinch and send, while single strokes and taps come from the harness's touch helper.
 * Clear and delete are checked as layers: they add an element after the stroke instead of removing
 * it, and undo drops that element. The calibration test starts the activity a second time and
 * expects the settings to be there again.
 */
package com.vellevo.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import app.drawing.BoardState;
import app.drawing.EmptyShape;
import app.drawing.GroupShape;
import app.drawing.InkStroke;
import app.drawing.PenSettings;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Zooming the board, undoing and removing writing, and calibrating the touch sizes, as a user does them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
public class BoardEditTest extends BoardHarness {
    @Test
    public void pinchZoomsUnlessLockedAndResetViewShowsFullSize() {
        MainActivity a = start();
        open(a, "Lesson.pdf", 2);
        BoardView board = a.board;
        // The pages first fit the board's width.
        float fit = board.currentBoard().zoom;
        float x = board.getWidth() / 2f, y = board.getHeight() / 2f;
        // Fingers 100 px apart spread to 200 px: twice the zoom.
        pinch(board, x, y, 100, 200);
        assertEquals(2 * fit, board.currentBoard().zoom, 1e-3f);
        // The sharper render made for the new zoom is shown at that zoom and offset.
        await(() -> board.previewBitmap != null);
        assertEquals(board.currentBoard().zoom, board.previewScale, 1e-3f);
        assertEquals(board.currentBoard().offsetX, board.previewOffsetX, 1e-3f);

        a.findViewById(R.id.btn_lock).performClick();
        assertEquals("Zoom locked", ShadowToast.getTextOfLatestToast());
        assertTrue(a.findViewById(R.id.btn_lock).isSelected());
        // The same pinch as before is sent with the lock on; the zoom staying at 2 × fit shows
        // that the gesture was ignored and not applied a second time.
        pinch(board, x, y, 100, 200);
        assertEquals(2 * fit, board.currentBoard().zoom, 1e-3f);
        a.findViewById(R.id.btn_lock).performClick();
        assertEquals("Zoom unlocked", ShadowToast.getTextOfLatestToast());
        // Pinching back to half stops at the least zoom, 0.5.
        pinch(board, x, y, 200, 100);
        assertEquals(0.5f, board.currentBoard().zoom, 0f);

        a.findViewById(R.id.btn_more).performClick();
        a.findViewById(R.id.btn_options).performClick();
        // Reset view goes to full size (zoom 1), not back to the fitted width.
        button(a.optionsPanel, "Reset view").performClick();
        idle();
        assertEquals(1f, board.currentBoard().zoom, 0f);
        assertEquals(0f, board.currentBoard().offsetY, 0f);
    }

    @Test
    public void undoRedoClearAndDeleteSelectionTakeWritingOffAndBack() {
        MainActivity a = start();
        open(a, "Lesson.pdf", 2);
        BoardView board = a.board;
        BoardState doc = MainActivity.currentDocument();
        // This stroke is the only element, so it sits at index 0 and any later layer goes at index
        // 1.
        touch(board, PEN, 100, 100, 150, 150, 200, 200);
        assertEquals(1, doc.elements.size());
        InkStroke stroke = (InkStroke) doc.elements.get(0);
        assertTrue(inked(board, 150, 150));

        a.findViewById(R.id.btn_undo).performClick();
        assertTrue(doc.elements.isEmpty());
        assertFalse(inked(board, 150, 150));
        a.findViewById(R.id.btn_redo).performClick();
        assertEquals(stroke, doc.elements.get(0));
        assertTrue(inked(board, 150, 150));

        // Clearing puts a blank layer over the writing, which undo takes off again.
        a.findViewById(R.id.btn_more).performClick();
        a.findViewById(R.id.btn_clear).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Clear writing", shadowOf(confirm).getMessage().toString());
        // The positive button confirms the clear; idle then lets the click's posted work run
        // before the list is checked.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The stroke stays at index 0 and an EmptyShape follows it; undo takes off only that
        // layer, which brings the size back to 1.
        assertTrue(doc.elements.get(1) instanceof EmptyShape);
        assertFalse(inked(board, 150, 150));
        a.findViewById(R.id.btn_undo).performClick();
        assertEquals(1, doc.elements.size());
        assertTrue(inked(board, 150, 150));

        // A tap with the select tool picks the stroke; Delete in the selection bar hides it.
        a.findViewById(R.id.btn_select).performClick();
        // A tap is a down and an up at the same point, here over the stroke's middle point,
        // 150,150.
        touch(board, PEN, 150, 150, 150, 150);
        assertEquals(View.VISIBLE, a.selectionBar.getVisibility());
        button(a.selectionBar, "Delete").performClick();
        idle();
        assertEquals(View.GONE, a.selectionBar.getVisibility());
        // Delete also keeps the stroke in the list and adds a GroupShape after it at index 1, and
        // the ink at the point is gone.
        assertTrue(doc.elements.get(1) instanceof GroupShape);
        assertFalse(inked(board, 150, 150));
    }

    @Test
    public void calibrationWaitsForATouchAndSizesAndTogglesOutliveARestart() {
        MainActivity a = start();
        a.findViewById(R.id.btn_settings).performClick();
        // These are the values shown before any calibration; the thick and palm numbers must stay
        // the same through the thin-tip measurement.
        assertEquals("Thin 80 · Thick 411 · Palm 2409", a.calibrationLabel.getText().toString());
        button(a.optionsPanel, "Thin tip").performClick();
        assertEquals("Touch the screen now", a.calibrationLabel.getText().toString());
        // A contact of size 0.04 measures 40; it is only measured, not drawn.
        touch(a.board, 0.04f, 50, 50, 60, 60);
        assertEquals(40f, PenSettings.getInstance().thinRef, 0.01f);
        assertEquals("Thin 40 · Thick 411 · Palm 2409", a.calibrationLabel.getText().toString());
        assertTrue(MainActivity.currentDocument().elements.isEmpty());
        button(a.optionsPanel, "OK").performClick();

        a.findViewById(R.id.btn_pen).performClick();
        // Each of these three clicks switches a setting off, as the checks after the second start
        // expect.
        button(a.optionsPanel, "Dual pen").performClick();
        button(a.optionsPanel, "Finger gestures").performClick();
        button(a.optionsPanel, "Palm erase").performClick();

        // A second start of the activity; the calibrated reference and the three switched-off
        // toggles are expected in PenSettings again, and in the label.
        MainActivity again = start();
        PenSettings s = PenSettings.getInstance();
        assertEquals(40f, s.thinRef, 0.01f);
        assertFalse(s.dualPen);
        assertFalse(s.fingerGestures);
        assertFalse(s.palmErase);
        again.findViewById(R.id.btn_settings).performClick();
        assertEquals("Thin 40 · Thick 411 · Palm 2409", again.calibrationLabel.getText().toString());
    }

    /** Whether the board's writing layer has ink at the given point. */
    private static boolean inked(BoardView board, int x, int y) {
        // Any non-zero alpha counts as ink, so a fully transparent pixel means nothing is drawn
        // there or a later layer hides it.
        return Color.alpha(board.pageBitmap.getPixel(x, y)) > 0;
    }

    /** Two fingers put down `from` px apart around (x, y), moved `to` px apart and lifted. */
    private static void pinch(BoardView board, float x, float y, float from, float to) {
        long down = SystemClock.uptimeMillis();
        // Pointer-down and pointer-up actions carry the index of the changing pointer in their
        // upper bits; 1 shifted by ACTION_POINTER_INDEX_SHIFT names index 1, the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // The first finger goes down alone; with one pointer, send builds only index 0, placed at
        // x − from/2.
        send(board, down, 0, MotionEvent.ACTION_DOWN, 1, x, y, from);
        send(board, down, 10, MotionEvent.ACTION_POINTER_DOWN | second, 2, x, y, from);
        // A midway move lets the board see the span change in steps, for example 100, then 150,
        // then 200 px.
        send(board, down, 20, MotionEvent.ACTION_MOVE, 2, x, y, (from + to) / 2);
        send(board, down, 30, MotionEvent.ACTION_MOVE, 2, x, y, to);
        send(board, down, 40, MotionEvent.ACTION_POINTER_UP | second, 2, x, y, to);
        // The first finger lifts last, after the second, so the gesture ends with a single-pointer
        // ACTION_UP.
        send(board, down, 50, MotionEvent.ACTION_UP, 1, x, y, to);
        idle();
    }

    // Builds one touchscreen event of the given action with the given number of finger pointers
    // around (x, y), dispatches it to the board and then recycles it.
    private static void send(BoardView board, long down, long after, int action, int pointers, float x, float y, float span) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Pointer 0 sits span/2 left of x and pointer 1 sits span/2 right of it, so they are
            // span apart; for x = 500 and span 100 they are at 450 and 550.
            coords[i].x = x + (i == 0 ? -span : span) / 2;
            coords[i].y = y;
            // Each contact gets the harness's FINGER size, the same value that touch is given for
            // a fingertip.
            coords[i].size = FINGER;
            coords[i].pressure = 1f;
        }
        // The down time stays fixed for the whole gesture while the event time moves on by after
        // ms, as MotionEvent expects within one stream of events.
        MotionEvent e = MotionEvent.obtain(down, down + after, action, pointers, properties, coords, 0, 0, 1f, 1f, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
        board.dispatchTouchEvent(e);
        e.recycle();
    }
}
