package com.vellevo.pdf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.activation.LicenseGate;
import app.drawing.PenSettings;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts MainActivity behind the licence check, as the tests may (the gate is read, then
 * freeAsSystemApp set in test code alone), hands it a hand-written PDF and touches its board.
 * Each start is a fresh process as far as the board's state goes.
 */
public abstract class BoardHarness {
    /** A pen tip, a fingertip and a palm, as MotionEvent sizes (touch size = size × 1000). */
    public static final float PEN = 0.05f, FINGER = 0.3f, PALM = 2f;

    @After
    public void closeGate() {
        LicenseGate.freeAsSystemApp = false;
        PenSettings.instance = null;
    }

    public static MainActivity start(Intent intent) {
        LicenseGate.getLicense(RuntimeEnvironment.getApplication());
        LicenseGate.freeAsSystemApp = true;
        PenSettings.instance = null;
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return a;
    }

    public static MainActivity start() {
        return start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** A PDF of the given number of 612 × 792 pages, written by hand with a valid cross-reference table. */
    public static byte[] pdf(int pages) {
        ArrayList<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages; i++) kids.append(3 + i).append(" 0 R ");
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
        for (int i = 0; i < pages; i++) objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] >>");
        StringBuilder b = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.size(); i++) {
            xref.append(String.format("%010d 00000 n \n", b.length()));
            b.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int start = b.length();
        b.append(xref).append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(start).append("\n%%EOF\n");
        return b.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** A content Uri that another app hands over, serving the given bytes. */
    public static Uri offer(String name, byte[] bytes) {
        Uri uri = Uri.parse("content://com.example.files/shared/" + name);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        return uri;
    }

    /** Answers the picker that the activity started last with the given Uri. */
    public static void pick(Activity a, Uri uri) {
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Opens a PDF of the given pages through the Open button and its picker (request 13). */
    public static void open(MainActivity a, String name, int pages) {
        String before = a.documentKey;
        a.findViewById(R.id.btn_open).performClick();
        pick(a, offer(name, pdf(pages)));
        await(() -> a.documentKey != null && !a.documentKey.equals(before));
    }

    /** The buttons of the given name (content description) among the rows of a panel, in the order shown. */
    public static ArrayList<View> buttons(ViewGroup panel, String name) {
        ArrayList<View> found = new ArrayList<>();
        panel.findViewsWithText(found, name, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found;
    }

    /** The one button of the given name among the rows of a panel. */
    public static View button(ViewGroup panel, String name) {
        ArrayList<View> found = buttons(panel, name);
        assertEquals(name, 1, found.size());
        return found.get(0);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void await(BooleanSupplier done) {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** One contact of the given size along the points (x, y, x, y …), from down to up. */
    public static void touch(BoardView board, float size, float... xy) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(down, down + i * 8L, action, xy[i], xy[i + 1], 1f, size, 0, 1f, 1f, 0, 0);
            board.dispatchTouchEvent(e);
            e.recycle();
        }
        idle();
    }
}
