package app.drawing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.RectF;

import app.activation.TaskRunnable;
import app.pdf.AppHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The board's notes and recent files. The board itself opens only behind the licence check, which
 * the tests do not pass, so these run the parts that MainActivity hands its work to.
 */
@RunWith(RobolectricTestRunner.class)
public class BoardTest {
    @Test
    public void notesAreKeptAcrossSaveAndReopen() throws Exception {
        BoardState board = new BoardState();
        InkStroke stroke = new InkStroke(0, 0xFF1A1A1A, 4f);
        stroke.addPoint(10f, 20f);
        stroke.addPoint(30f, 45f);
        board.addElement(stroke);
        board.addElement(new ShapeElement(1, 0xFFE53935, 3f, true, 5f, 6f));
        board.addElement(new TextBox(new RectF(40f, 40f, 140f, 80f), "note", 0xFFFFEB3B, 18f));
        File notes = StorageUtil.thumbFile(RuntimeEnvironment.getApplication(), "doc1");
        new TaskRunnable(AppHelper.buildRenderData(board), notes, 2).run();

        ArrayList<Shape> read;
        try (FileInputStream in = new FileInputStream(notes)) {
            read = AppHelper.readNotes(in);
        }
        assertEquals(3, read.size());
        InkStroke back = (InkStroke) read.get(0);
        assertEquals(Arrays.toString(Arrays.copyOf(stroke.points, stroke.pointCount)),
                Arrays.toString(Arrays.copyOf(back.points, back.pointCount)));
        assertTrue(((ShapeElement) read.get(1)).filled);
        assertEquals("note", ((TextBox) read.get(2)).text);

        // A page with nothing on it leaves no notes file behind.
        new TaskRunnable(AppHelper.buildRenderData(new BoardState()), notes, 2).run();
        assertFalse(notes.exists());
    }

    @Test
    public void exportWritesAPdfWhoseCrossReferencesHoldAndCanBeCancelled() throws Exception {
        BoardState board = new BoardState();
        // No such file: the page size falls back to the slot's shape and the page stays white.
        PdfDocumentHandle missing = new PdfDocumentHandle(new File("missing.pdf"));
        board.pending.add(new PageSlot(missing, 0, new RectF(0f, 0f, 400f, 600f)));
        board.pending.add(new PageSlot(missing, 1, new RectF(0f, 620f, 400f, 1220f)));
        InkStroke stroke = new InkStroke(0, 0xFF1A1A1A, 4f);
        stroke.addPoint(50f, 50f);
        stroke.addPoint(300f, 900f);
        board.addElement(stroke);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(AppHelper.exportPdf(board, board.elements, out, pages -> true));

        String pdf = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF-1.4") && pdf.contains("/Count 2"));
        int xref = Integer.parseInt(pdf.substring(pdf.lastIndexOf("startxref") + 10).trim().split("\\s")[0]);
        assertTrue(pdf.startsWith("xref", xref));
        String[] rows = pdf.substring(xref).split("\n");
        for (int obj = 1; obj <= 8; obj++) {
            assertTrue(pdf.startsWith(obj + " 0 obj", Integer.parseInt(rows[2 + obj].substring(0, 10))));
        }
        assertFalse(AppHelper.exportPdf(board, board.elements, new ByteArrayOutputStream(), pages -> false));
    }

    @Test
    public void recentListKeepsOnlyDocumentsStillOnDisk() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        File kept = StorageUtil.docFile(c, "kept");
        kept.getParentFile().mkdirs();
        assertTrue(kept.createNewFile());
        ArrayList<SavedItem> list = new ArrayList<>();
        list.add(new SavedItem("kept", "Kept.pdf", 3, 1L));
        list.add(new SavedItem("gone", "Gone.pdf", 1, 2L));
        StorageUtil.saveRecentDocs(c, list);
        ArrayList<SavedItem> back = StorageUtil.loadRecentDocs(c);
        assertEquals(1, back.size());
        assertEquals("Kept.pdf", back.get(0).name);
        assertEquals(3, back.get(0).pages);
    }
}
