/*
 * Checks the three export actions of the File menu on MainActivity: Save as PDF, Save as PNG and
 * Print. Saves are caught by registering an output stream for the MediaStore row that each insert
 * will get, so the bytes the app writes can be inspected. The PDF is checked down to its
 * cross-reference table, and the PNG is checked by decoding it. A latch in the stream supplier
 * holds the PDF writer back so that cancel can be pressed first. Print goes through the Prints
 * shadow, which keeps the job name and adapter so the test can run layout and write itself.
 */
package com.vellevo.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Saving the open PDF with its writing as a PDF or a PNG, and printing it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
public class BoardExportTest extends BoardHarness {
    @Test
    public void savesAsPdfAndPngAndCancelStopsThePdf() throws Exception {
        MainActivity a = start();
        // With no PDF open, saving only shows the toast; the first saved row is still expected to
        // be 1 later on.
        menu(a, R.id.btn_file, "Save as PDF");
        assertEquals("Open a PDF first", ShadowToast.getTextOfLatestToast());

        open(a, "Lesson.pdf", 2);
        touch(a.board, PEN, 100, 100, 150, 150, 200, 200);
        a.findViewById(R.id.btn_more).performClick();
        Uri files = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        // The stream is registered before the click, because the writer asks for the stream of row
        // 1 when it inserts the file.
        ByteArrayOutputStream pdfOut = saved(a, Uri.withAppendedPath(files, "1"), null);
        menu(a, R.id.btn_file, "Save as PDF");
        // The export finishes off the main thread, so the test waits for the toast instead of
        // reading it right after the click.
        await(() -> ShadowToast.getTextOfLatestToast().startsWith("Saved to"));
        assertTrue(ShadowToast.getTextOfLatestToast().matches("Saved to Documents/VellevoPDF/Lesson_\\d{8}_\\d{6}\\.pdf"));
        String pdf = pdfOut.toString("ISO-8859-1");
        assertTrue(pdf.startsWith("%PDF-") && pdf.contains("/Count 2"));
        // startxref is followed by the byte offset of the xref table; skipping the nine-letter
        // keyword and its line break (10 characters) and taking the first token gives that offset.
        int xref = Integer.parseInt(pdf.substring(pdf.lastIndexOf("startxref") + 10).trim().split("\\s")[0]);
        assertTrue(pdf.startsWith("xref", xref));
        String[] rows = pdf.substring(xref).split("\n");
        // Catalog, page tree, then a page, its image and its contents for each of the two pages.
        assertEquals("0 9", rows[1]);
        for (int obj = 1; obj <= 8; obj++) {
            // Each entry row starts with a ten-digit byte offset, and the named object must begin
            // exactly there; rows[3] holds object 1's entry, because rows[2] is object 0's.
            assertTrue(pdf.startsWith(obj + " 0 obj", Integer.parseInt(rows[2 + obj].substring(0, 10))));
        }

        // Cancel is pressed before the export writes anything: it stops, no "Saved to" follows
        // and the unfinished file is taken out of Documents again.
        CountDownLatch cancelled = new CountDownLatch(1);
        Uri cancelledRow = Uri.withAppendedPath(files, "2");
        // Row 2 is what the second insert gets; its supplier waits on the latch, so the writer
        // blocks while the test presses cancel.
        saved(a, cancelledRow, cancelled);
        // The toast count is kept so the test can show that cancelling adds no toast.
        int toasts = ShadowToast.shownToastCount();
        menu(a, R.id.btn_file, "Save as PDF");
        ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(progress.isShowing());
        // The negative button of the progress dialog is its cancel.
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The writer is let go only after cancelling, so it finds the export already cancelled.
        cancelled.countDown();
        // Waits for the thread named pdf-export to end, so the toast count and the deletion are
        // checked after all of its work.
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("pdf-export")));
        idle();
        assertEquals(toasts, ShadowToast.shownToastCount());
        // The row inserted for the cancelled file is the only one deleted.
        assertEquals(Arrays.asList(cancelledRow), shadowOf(a.getContentResolver()).getDeletedUris());

        // The PNG insert is the third one, so its row is 3, this time in the images collection.
        ByteArrayOutputStream pngOut = saved(a,
                Uri.withAppendedPath(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), "3"), null);
        menu(a, R.id.btn_file, "Save as PNG");
        await(() -> ShadowToast.getTextOfLatestToast().startsWith("Saved to Pictures"));
        assertTrue(ShadowToast.getTextOfLatestToast().matches("Saved to Pictures/VellevoPDF/Lesson_\\d{8}_\\d{6}\\.png"));
        byte[] png = pngOut.toByteArray();
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertNotNull(image);
        // The picture has the board view's size, so the point 150,150 in the picture is where the
        // stroke crosses 150,150 on the board.
        assertEquals(a.board.getWidth(), image.getWidth());
        assertEquals(a.board.getHeight(), image.getHeight());
        // The stroke is in the picture, dark on the page.
        assertTrue(Color.red(image.getPixel(150, 150)) < 128);
    }

    @Test
    @Config(shadows = Prints.class)
    public void printHandsTheOpenPdfToThePrintManagerThatHasItWrittenAsAPdf() throws Exception {
        MainActivity a = start();
        menu(a, R.id.btn_file, "Print");
        assertEquals("Open a PDF first", ShadowToast.getTextOfLatestToast());

        open(a, "Lesson.pdf", 2);
        a.findViewById(R.id.btn_more).performClick();
        menu(a, R.id.btn_file, "Print");
        assertEquals("SamplePDF", Prints.name);
        PrintDocumentAdapter adapter = Prints.adapter;

        // The print dialog lays the document out, then has it written into a file.
        PrintDocumentInfo[] info = new PrintDocumentInfo[1];
        // onLayout gets null old attributes and null extras; the callback only records the info it
        // is given.
        adapter.onLayout(null, new PrintAttributes.Builder().build(), new CancellationSignal(),
                new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override
                    public void onLayoutFinished(PrintDocumentInfo i, boolean changed) {
                        info[0] = i;
                    }
                }, null);
        // The page count given to the print dialog is that of the open two-page PDF.
        assertEquals(2, info[0].getPageCount());
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "print.pdf");
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(file,
                ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);
        PageRange[][] written = new PageRange[1][];
        // All pages are asked for, and the reply is expected to name that same range.
        adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, fd, new CancellationSignal(),
                new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        written[0] = pages;
                    }
                });
        // Writing finishes asynchronously, so the test waits for the callback before closing the
        // descriptor and reading the file.
        await(() -> written[0] != null);
        fd.close();
        assertEquals(PageRange.ALL_PAGES, written[0][0]);
        String pdf = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        // The file must be a complete PDF that ends with the end-of-file marker and a newline.
        assertTrue(pdf.startsWith("%PDF-") && pdf.contains("/Count 2") && pdf.endsWith("%%EOF\n"));
    }

    /** Keeps what the app hands to the print manager. */
    @Implements(PrintManager.class)
    public static class Prints {
        /**
         * Static, so the test can read what the shadow saw without a handle on the shadow
         * instance.
         */
        static String name;
        static PrintDocumentAdapter adapter;

        @Implementation
        protected PrintJob print(String jobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            name = jobName;
            adapter = documentAdapter;
            // The app is handed null for the job.
            return null;
        }
    }

    /** Opens a toolbar menu and clicks its button of the given name. */
    private static void menu(MainActivity a, int toolbarButton, String name) {
        a.findViewById(toolbarButton).performClick();
        button(a.optionsPanel, name).performClick();
        idle();
    }

    /**
     * Catches the file saved into the given MediaStore row (Robolectric numbers the rows that an
     * activity inserts 1, 2, 3…); a latch, if given, holds the writer back until it is counted down.
     */
    private static ByteArrayOutputStream saved(MainActivity a, Uri row, CountDownLatch hold) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The supplier runs when the app opens the row for writing, so waiting on the latch holds
        // back the writer, not the test.
        shadowOf(a.getContentResolver()).registerOutputStreamSupplier(row, () -> {
            try {
                if (hold != null) hold.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return out;
        });
        // The same stream is given to the app, so the test can read the bytes once the save has
        // finished.
        return out;
    }
}
