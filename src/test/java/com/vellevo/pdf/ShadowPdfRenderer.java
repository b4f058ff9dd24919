/*
 * A Robolectric shadow replaces PdfRenderer. The constructor reads every byte behind the
 * descriptor and records one width and height per page dictionary, in file order. getPageCount
 * reports how many were found, and openPage builds a real Page object whose own shadow receives
 * that page's size. The page's render then paints a band over the top eighth of the page box into
 * the caller's bitmap.
 */
package com.vellevo.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Test-side stand-in for PdfRenderer, whose native library Robolectric lacks on SDK 35: it reads
 * the page count and the page sizes (each page's MediaBox) from the file, and paints each page
 * plainly, a light band across its top.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    /**
     * The real renderer, passed as the owner when openPage builds a Page.
     */
    @RealObject PdfRenderer self;
    /**
     * Entry i is page i's size as {width, height} in PDF units, taken from the third and fourth
     * MediaBox numbers.
     */
    final ArrayList<float[]> sizes = new ArrayList<>();

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        byte[] bytes = new FileInputStream(input.getFileDescriptor()).readAllBytes();
        // The word boundary keeps "/Pages" from matching, and [^>]*? keeps the MediaBox inside the
        // same dictionary. For "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] >>" the
        // groups are 612 and 792.
        Matcher m = Pattern.compile("/Type\\s*/Page\\b[^>]*?/MediaBox\\s*\\[\\s*\\S+\\s+\\S+\\s+(\\S+)\\s+(\\S+)\\s*\\]")
                .matcher(new String(bytes, StandardCharsets.ISO_8859_1));
        while (m.find()) sizes.add(new float[]{Float.parseFloat(m.group(1)), Float.parseFloat(m.group(2))});
        // A file with no matching page is rejected with IOException, so callers see a failed open.
        if (sizes.isEmpty()) throw new IOException("not a PDF");
    }

    @Implementation
    protected int getPageCount() {
        return sizes.size();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // Calls the (PdfRenderer, int) constructor, which ShadowPage intercepts as a no-op. An
        // index past the last page throws IndexOutOfBoundsException at sizes.get.
        PdfRenderer.Page page = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, self), ClassParameter.from(int.class, index));
        ShadowPage shadow = Shadow.extract(page);
        shadow.width = sizes.get(index)[0];
        shadow.height = sizes.get(index)[1];
        return page;
    }

    @Implementation
    protected void close() {
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        float width, height;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
        }

        @Implementation
        protected int getWidth() {
            // Truncates toward zero, so a width of 612.9 reports 612.
            return (int) width;
        }

        @Implementation
        protected int getHeight() {
            return (int) height;
        }

        @Implementation
        protected void render(Bitmap destination, Rect clip, Matrix transform, int renderMode) {
            Canvas canvas = new Canvas(destination);
            // The clip is applied before the transform, so it is in bitmap pixels.
            if (clip != null) canvas.clipRect(clip);
            if (transform != null) canvas.concat(transform);
            else canvas.scale(destination.getWidth() / width, destination.getHeight() / height);
            Paint band = new Paint();
            band.setColor(0xFFCFD8DC);
            canvas.drawRect(0f, 0f, width, height / 8f, band);
        }

        @Implementation
        protected void close() {
        }
    }
}
