/*
 * Static helpers for several jobs: saving and loading board marks as a gzip-compressed binary
 * stream, exporting a board to a PDF of JPEG images, checking license keys offline, and the
 * bookkeeping for app self-updates. Marks flow from buildRenderData(), which snapshots a board
 * into a StrokeData with parallel position arrays, into saveNotes(); readNotes() parses the same
 * record layout back into shapes. exportPdf() draws each PDF page slot with its marks into
 * reusable bitmaps and streams them through a byte-counting stream, so it can record object
 * offsets for the cross-reference table. The update helpers share one SharedPreferences file,
 * which holds the install ID and the pending and required version codes, plus one lazily built
 * UpdateClient.
 */
package app.pdf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;

import com.vellevo.pdf.BoardView;
import com.vellevo.pdf.MainActivity;
import com.vellevo.update.android.UpdateActivity;

import app.activation.DeviceIdentity;
import app.drawing.BitmapShape;
import app.drawing.BoardState;
import app.drawing.CountingOutputStream;
import app.drawing.EmptyShape;
import app.drawing.GroupShape;
import app.drawing.InkStroke;
import app.drawing.ItemMatcher;
import app.drawing.PageSlot;
import app.drawing.ScaleAction;
import app.drawing.Shape;
import app.drawing.ShapeElement;
import app.drawing.StrokeData;
import app.drawing.TextBox;
import app.drawing.TextLabel;
import app.session.PendingSession;
import app.session.UpdateClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

// Static helpers for notes import/export, PDF export, activation and auto-update.
public abstract class AppHelper {

    // ==================================================================
    // Notes import / export
    // ==================================================================

    private static final int NOTES_MAGIC = 0x41504E54;   // "APNT"
    /**
     * Files whose version is at or below this value are accepted by readNotes(), so older formats
     * still load.
     */
    private static final int NOTES_VERSION = 1;

    // File I/O only; callers run these off the UI thread.
    public static void saveNotes(StrokeData render, FileOutputStream out) throws IOException {
        // Layout: magic, version and count, then one record per mark: a type byte (1 to 5), the
        // base x and y, type-specific fields, and finally the zoom float and the flags int.
        DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)));
        dos.writeInt(NOTES_MAGIC);
        dos.writeInt(NOTES_VERSION);
        // texts and pointWidths/pointIndices are parallel arrays filled by buildRenderData(): mark
        // i has x, y and zoom at pointWidths[3i..3i+2] and its flags at pointIndices[i].
        java.util.ArrayList<Shape> marks = render.texts;
        dos.writeInt(marks.size());
        for (int i = 0; i < marks.size(); i++) {
            Shape m = marks.get(i);
            float x = render.pointWidths[i * 3], y = render.pointWidths[i * 3 + 1];
            if (m instanceof InkStroke) {
                InkStroke s = (InkStroke) m;
                dos.writeByte(1); dos.writeFloat(x); dos.writeFloat(y);
                dos.writeInt(s.mode); dos.writeInt(s.color); dos.writeFloat(s.width);
                // The points array may be larger than the stroke, so only the first pointCount
                // floats are written, prefixed by that count.
                float[] pts = java.util.Arrays.copyOf(s.points, s.pointCount);
                dos.writeInt(pts.length);
                for (float v : pts) dos.writeFloat(v);
            } else if (m instanceof ShapeElement) {
                ShapeElement g = (ShapeElement) m;
                dos.writeByte(2); dos.writeFloat(x); dos.writeFloat(y);
                dos.writeInt(g.shape); dos.writeInt(g.color); dos.writeFloat(g.strokeWidth); dos.writeBoolean(g.filled);
                dos.writeFloat(g.startX); dos.writeFloat(g.startY); dos.writeFloat(g.endX); dos.writeFloat(g.endY);
            } else if (m instanceof TextLabel) {
                TextLabel t = (TextLabel) m;
                dos.writeByte(3); dos.writeFloat(x); dos.writeFloat(y);
                dos.writeUTF(t.text); dos.writeFloat(t.textSize); dos.writeFloat(t.x); dos.writeFloat(t.y); dos.writeInt(t.color);
            } else if (m instanceof BitmapShape) {
                BitmapShape b = (BitmapShape) m;
                dos.writeByte(4); dos.writeFloat(x); dos.writeFloat(y);
                RectF br = b.bounds;
                dos.writeFloat(br.left); dos.writeFloat(br.top); dos.writeFloat(br.right); dos.writeFloat(br.bottom);
                java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
                // The image is stored as lossless PNG with a length prefix, and readBytes() reads
                // it back by that length.
                b.bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
                dos.writeInt(png.size());
                png.writeTo(dos);
            } else if (m instanceof TextBox) {
                TextBox t = (TextBox) m;
                dos.writeByte(5); dos.writeFloat(x); dos.writeFloat(y);
                RectF b = t.bounds;
                dos.writeFloat(b.left); dos.writeFloat(b.top); dos.writeFloat(b.right); dos.writeFloat(b.bottom);
                dos.writeUTF(t.text); dos.writeInt(t.color); dos.writeFloat(t.textSize);
            }
            // Third tuple value (zoom) and the mark's flags.
            dos.writeFloat(render.pointWidths[i * 3 + 2]);
            dos.writeInt(render.pointIndices[i]);
        }
        // Closing finishes the GZIP trailer, and it also closes the FileOutputStream passed in by
        // the caller.
        dos.close();
    }

    // File I/O only; callers run these off the UI thread.
    public static java.util.ArrayList<Shape> readNotes(FileInputStream in) throws IOException {
        DataInputStream dis = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)));
        // Reads the magic, then the version; a mismatched magic throws before the version is read.
        if (dis.readInt() != NOTES_MAGIC || dis.readInt() > NOTES_VERSION) {
            throw new IOException("not Quillpad notes");
        }
        int cnt = dis.readInt();
        if (cnt < 0) throw new IOException("bad object count " + cnt);
        java.util.ArrayList<Shape> out = new java.util.ArrayList<>();
        for (int i = 0; i < cnt; i++) {
            // Each branch must read exactly the fields saveNotes() wrote for that type, in the
            // same order, or every later record is misparsed.
            int type = dis.readByte();
            float x = dis.readFloat(), y = dis.readFloat();
            Shape m;
            if (type == 1) {
                int t = dis.readInt(), p = dis.readInt();
                float n = dis.readFloat();
                int np = dis.readInt();
                if (np < 0) throw new IOException("bad point count " + np);
                InkStroke s = new InkStroke(t, p, n);
                // Points are read as x,y pairs; for example np = 6 gives three addPoint calls.
                for (int j = 0; j + 1 < np; j += 2) s.addPoint(dis.readFloat(), dis.readFloat());
                // An odd count leaves one float unread by the loop, so it is read and dropped to
                // keep the stream aligned.
                if (np % 2 != 0) dis.readFloat();
                s.finish();
                m = s;
            } else if (type == 2) {
                int t = dis.readInt(), p = dis.readInt();
                float n = dis.readFloat();
                boolean fill = dis.readBoolean();
                float px = dis.readFloat(), py = dis.readFloat(), tx = dis.readFloat(), ty = dis.readFloat();
                ShapeElement g = new ShapeElement(t, p, n, fill, px, py);
                g.endX = tx;
                g.endY = ty;
                m = g;
            } else if (type == 3) {
                String text = dis.readUTF();
                float n = dis.readFloat();
                float x2 = dis.readFloat(), y2 = dis.readFloat();
                int c = dis.readInt();
                m = new TextLabel(text, x2, y2, n, c);
            } else if (type == 4) {
                float l = dis.readFloat(), t = dis.readFloat(), r = dis.readFloat(), bm = dis.readFloat();
                byte[] png = readBytes(dis, dis.readInt());
                Bitmap bmp = BitmapFactory.decodeByteArray(png, 0, png.length);
                // An undecodable PNG still consumes its whole record, but yields no shape, so it
                // is left out of the result.
                m = bmp == null ? null : new BitmapShape(bmp, new RectF(l, t, r, bm));
            } else if (type == 5) {
                float l = dis.readFloat(), t = dis.readFloat(), r = dis.readFloat(), bm = dis.readFloat();
                String text = dis.readUTF();
                int c = dis.readInt();
                float tw = dis.readFloat();
                m = new TextBox(new RectF(l, t, r, bm), text, c, tw);
            } else throw new IOException("unknown object " + type);
            // Base position is only applied when a shape was built; the trailing zoom and flags
            // below are read either way to stay aligned.
            if (m != null) {
                m.x = x;
                m.y = y;
            }
            float n = dis.readFloat();
            int f = dis.readInt();
            if (m != null) {
                m.zoom = n;
                m.flags = f;
                out.add(m);
            }
        }
        return out;
    }

    // Reads len bytes, growing the buffer as data actually arrives.
    private static byte[] readBytes(DataInputStream dis, int len) throws IOException {
        if (len < 0) throw new IOException("bad length " + len);
        // Initial capacity is capped at 64 KiB, so a huge declared length costs memory only as
        // bytes really arrive; a stream ending early throws EOFException.
        java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream(Math.min(len, 65536));
        byte[] chunk = new byte[8192];
        while (len > 0) {
            // read() may return fewer bytes than asked for, so the loop subtracts what arrived
            // until len reaches 0.
            int r = dis.read(chunk, 0, Math.min(chunk.length, len));
            if (r < 0) throw new java.io.EOFException();
            buf.write(chunk, 0, r);
            len -= r;
        }
        return buf.toByteArray();
    }

    // ==================================================================
    // Export to PDF
    // ==================================================================

    public static void writeAscii(CountingOutputStream out, String s) throws IOException {
        // ISO-8859-1 maps each char to exactly one byte, which keeps byte counts equal to string
        // lengths for the PDF /Length values and offsets.
        out.write(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * Built once from manifest meta-data, with a missing key read as an empty string; synchronized
     * so concurrent first calls share one instance.
     */
    public static synchronized UpdateClient getUpdateConfig(Context c) {
        if (updateConfig != null) return updateConfig;
        Bundle md = getMetaData(c);
        return updateConfig = new UpdateClient(
                md.getString("com.vellevo.update.URL", ""),
                UpdateClient.parseKeys(md.getString("com.vellevo.update.KEYS", "")),
                md.getString("com.vellevo.update.LINE", ""));
    }
    public static UpdateClient updateConfig;
    public static volatile boolean busy;

    public static SharedPreferences getUpdatePrefs(Context c) {
        return c.getSharedPreferences("vellevo_update", Context.MODE_PRIVATE);
    }

    // Per-install ID kept in the update prefs; generated once.
    public static synchronized String getInstallId(Context c) {
        // synchronized keeps two threads from each generating and storing a different ID on first
        // use.
        SharedPreferences p = getUpdatePrefs(c);
        String id = p.getString("install_id", null);
        if (id == null) {
            id = UpdateClient.randomToken(24);
            // apply() writes to disk in the background, but the in-memory prefs return the new
            // value to the next call right away.
            p.edit().putString("install_id", id).apply();
        }
        return id;
    }

    public static long getVersionCode(Context c) {
        try {
            PackageInfo pi = c.getPackageManager()
                    .getPackageInfo(c.getPackageName(), 0);
            // getLongVersionCode() exists from API 28; older releases only have the int
            // versionCode field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return pi.getLongVersionCode();
            return pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static Bundle getMetaData(Context c) {
        try {
            Bundle b = c.getPackageManager().getApplicationInfo(c.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            // metaData is null when the manifest declares none; an empty Bundle lets callers read
            // keys without null checks.
            return b != null ? b : new Bundle();
        } catch (PackageManager.NameNotFoundException e) {
            return new Bundle();
        }
    }

    public static boolean isArabic(Context c) {
        Bundle md = getMetaData(c);
        String f = md.getString("com.vellevo.licensing.LANG");
        // Precedence: a fixed LANG meta-data value wins, then the "lang" entry in the prefs file
        // named by LANG_PREFS, then the system locale's language.
        if (f != null) return "ar".equals(f);
        String prefs = md.getString("com.vellevo.licensing.LANG_PREFS");
        String lang = prefs != null ? c.getSharedPreferences(prefs, Context.MODE_PRIVATE).getString("lang", null) : null;
        if (lang == null) lang = Locale.getDefault().getLanguage();
        return "ar".equals(lang);
    }

    // Opens UpdateActivity with the "required" flag; from a finishing or destroyed
    // activity it is started through the application context in a new task.
    public static void launchUpdate(MainActivity a, boolean required) {
        Intent intent = new Intent(a, UpdateActivity.class).putExtra("com.vellevo.update.REQUIRED", required);
        try {
            // A finishing or destroyed activity is not used to start the new activity; the
            // application context is used instead.
            if (!a.isFinishing() && !a.isDestroyed()) {
                a.startActivity(intent);
                return;
            }
            // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK;
            // any RuntimeException from either start is swallowed.
            a.getApplicationContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (RuntimeException ignored) { }
    }

    // Once the pending version code (or a newer one) is installed, clear the
    // pending state, drop the staged files and report the install.
    // No-op while nothing is pending (pending_code == 0).
    public static void finishPendingUpdate(Context c, long current) {
        long pending;
        // The read and the clearing happen under the class lock, and commit() writes
        // synchronously, so a second caller sees pending_code 0 and returns; the install is
        // reported at most once per stored pending code.
        synchronized (AppHelper.class) {
            SharedPreferences p = getUpdatePrefs(c);
            pending = p.getLong("pending_code", 0);
            // Example: pending 42 with current 41 returns here; current 42 or 43 goes on to clear
            // the pending state.
            if (pending == 0 || current < pending) return;

            SharedPreferences.Editor e = p.edit().remove("pending_code");
            // required_code is reset only when the installed build meets it, so a higher
            // requirement stays in force.
            if (p.getLong("required_code", 0) <= current) e.putLong("required_code", 0);
            e.commit();
        }
        int status = UpdateActivity.status;

        // Drop the previous build's staged copy so storage doesn't accumulate
        File cache = new File(c.getCacheDir(), "vellevo-update");
        File[] files = cache.listFiles();
        // Only direct entries are deleted; a non-empty subdirectory is not removed by
        // File.delete().
        if (files != null) { for (File f : files) f.delete(); }

        // The report goes out after the lock is released, carrying the pending code that was just
        // cleared.
        getUpdateConfig(c).reportEvent(getInstallId(c), pending, "installed", null);
    }

    // Builds the update-check request, including the on-disk license code and device components.
    public static PendingSession buildUpdateRequest(Context c) {
        PendingSession req = new PendingSession();
        req.channel   = "stable";
        req.installId        = getInstallId(c);
        req.versionCode      = getVersionCode(c);
        // A stored channel overrides the "stable" set above.
        req.channel   = getUpdatePrefs(c).getString("channel", "stable");
        req.osLevel           = Build.VERSION.SDK_INT;
        req.model            = Build.MANUFACTURER + " " + Build.MODEL;

        // On-disk license code, if any.
        String code = null;
        File lf = new File(c.getFilesDir(), "license.axl");
        // Files over 64 KiB are ignored, so the buffer size fits an int and stays small.
        if (lf.exists() && lf.length() <= 65536) {
            try (FileInputStream fin = new FileInputStream(lf)) {
                byte[] buf = new byte[(int) lf.length()];
                int n = 0;
                while (n < buf.length) {
                    int r = fin.read(buf, n, buf.length - n);
                    // Stops at end of stream, so n can be smaller than the file length if the file
                    // shrank.
                    if (r <= 0) break;
                    n += r;
                }
                String s = new String(buf, 0, n, "UTF-8").trim();
                if (!s.isEmpty()) code = s;
            } catch (IOException ignored) { }
        }
        // PRODUCT id from the manifest meta-data.
        String product = getMetaData(c).getString("com.vellevo.licensing.PRODUCT");
        // License code and device components are sent only when both a non-empty license file and
        // a PRODUCT meta-data value exist.
        if (code != null && product != null) {
            try {
                Charset charset = DeviceIdentity.UTF8;
                @SuppressWarnings("unchecked")
                java.util.List<String> comps = (java.util.List<String>)
                        DeviceIdentity.class.getMethod("identities", Context.class, String.class)
                                .invoke(null, c, product);
                // Both fields are set only after the reflective call succeeds; any exception
                // leaves both unset.
                req.licenseToken = code;
                req.fingerprints = comps;
            } catch (Exception ignored) { }
        }
        return req;
    }

    // Base64 decode without padding; null for empty, malformed or padded input.
    public static byte[] decodeBase64(String s) {
        // A length of 4k+1 leaves a lone character with only 6 bits, too few for a byte, so it is
        // rejected.
        if (s.isEmpty() || s.length() % 4 == 1) return null;
        // Upper bound on output size; for example, "QQ" gives 2*3/4 = 1 byte.
        int size = s.length() * 3 / 4;
        byte[] out = new byte[size];
        int n = 0, acc = 0, bits = 0;
        for (int i = 0; i < s.length(); i++) {
            int v = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".indexOf(s.charAt(i));
            if (v < 0) return null;
            // acc keeps shifting left and overflows, but each output byte only uses the low bits
            // just above the current bit count, so the overflow does no harm.
            acc = acc << 6 | v;
            // Once 8 or more bits are buffered, one byte is emitted and 8 are consumed, so the
            // count goes to bits+6-8. Trace "QQ" (16, 16): bits go to 6, then 4, and the byte is
            // acc >> 4.
            if (bits + 6 >= 8) {
                bits -= 2;
                out[n++] = (byte) (acc >> bits);
            } else {
                bits += 6;
            }
        }
        // Unpadded lengths of 4k+2 or 4k+3 produce fewer bytes than the estimate, so the array is
        // trimmed.
        return n == size ? out : Arrays.copyOf(out, n);
    }

    // Uppercases, maps Arabic-Indic digits to ASCII digits and keeps only 0-9 and A-Z.
    public static String normalizeAlnum(String s) {
        StringBuilder sb = new StringBuilder();
        // Trimmed and uppercased with Locale.ROOT, so the result does not depend on the device
        // locale; letters outside A-Z are dropped.
        for (char c : s.trim().toUpperCase(Locale.ROOT).toCharArray()) {
            // Arabic-Indic digits U+0660 to U+0669 map to '0' to '9' by offset.
            if (c >= '\u0660' && c <= '\u0669') c = (char) (c - '\u0660' + '0');
            if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z')) sb.append(c);
        }
        return sb.toString();
    }

    private static final String KEY_ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";

    // Strict offline check, case-insensitive. Returns the canonical "AXH-XXXX-XXXX" form, or null.
    public static String validateLicenseKey(String code) {
        String s = normalizeAlnum(code);
        // The AXH prefix is removed only when it leaves exactly 8 characters; an 8-character key
        // is used as is.
        if (s.length() == 11 && s.startsWith("AXH")) {
            s = s.substring(3);
        }
        s = s.replace('O', '0').replace('I', '1').replace('L', '1');
        if (s.length() != 8) return null;
        // Excluded letters such as U are rejected here.
        for (int i = 0; i < 8; i++) if (KEY_ALPHABET.indexOf(s.charAt(i)) < 0) return null;
        // Luhn mod 32 over the first seven characters gives the check character.
        String payload = s.substring(0, 7);
        int sum = 0, factor = 2;
        for (int i = payload.length() - 1; i >= 0; i--) {
            // Starting from the rightmost payload character, factors alternate 2, 1, 2 and so on.
            int cp = KEY_ALPHABET.indexOf(payload.charAt(i)) * factor;
            factor = (factor == 2) ? 1 : 2;
            // Folds a doubled value back into base 32; for example, 'Z' (index 31) times 2 is 62,
            // which adds 1 + 30 = 31.
            sum += (cp / 32) + (cp % 32);
        }
        // Example: payload "0000001" sums to 2 and gives index 30, which is 'Y', so "0000001Y"
        // validates as "AXH-0000-001Y"; an all-'0' payload needs check '0'.
        char check = KEY_ALPHABET.charAt((32 - (sum % 32)) % 32);
        if (check != s.charAt(7)) return null;
        return "AXH-" + s.substring(0, 4) + "-" + s.substring(4);
    }

    // Snapshot of a board's PDF pages and its marks, as written by saveNotes().
    public static StrokeData buildRenderData(BoardState state) {
        // The loop is written over a list, but always gets one board, so the result is the single
        // StrokeData at index 0.
        List<BoardState> tabs = Collections.singletonList(state);
        ArrayList<StrokeData> r = new ArrayList<>();
        java.util.ArrayList<Object> docMap = new java.util.ArrayList<>();
        for (BoardState p : tabs) {
            StrokeData pg = new StrokeData();
            java.util.ArrayList<Shape> layers = p.elements;
            java.util.ArrayList<PageSlot> marks = p.pages;
            int nm = marks.size();
            for (int i = 0; i < nm; i++) {
                PageSlot s = marks.get(i);
                // Documents are numbered in order of first appearance, compared with equals(), so
                // slots on the same document share one index.
                int t = docMap.indexOf(s.document);
                if (t < 0) { t = docMap.size(); docMap.add(s.document); }
                pg.strokes.add(new int[]{t, s.pageIndex});
                pg.shapes.add(new RectF(s.bounds));
            }
            // Transforms are applied before marks are collected, so the x, y and zoom captured
            // below reflect them.
            p.applyTransforms();
            // Marks after the last clear, skipping hidden ones and scale/group/empty entries
            for (int i = p.indexAfterLastClear(); i < layers.size(); i++) {
                Shape m = layers.get(i);
                // Only entries whose deleted flag is false are taken, matching the filter
                // exportPdf() applies to its items.
                if (!m.deleted && !(m instanceof ScaleAction)
                        && !(m instanceof GroupShape) && !(m instanceof EmptyShape)) pg.texts.add(m);
            }
            // Fills the three-floats-per-mark and one-int-per-mark arrays that saveNotes() indexes
            // by mark position.
            pg.pointWidths = new float[pg.texts.size() * 3];
            pg.pointIndices = new int[pg.texts.size()];
            for (int i = 0; i < pg.texts.size(); i++) {
                Shape m = (Shape) pg.texts.get(i);
                pg.pointWidths[i * 3] = m.x;
                pg.pointWidths[i * 3 + 1] = m.y;
                pg.pointWidths[i * 3 + 2] = m.zoom;
                pg.pointIndices[i] = m.flags;
            }
            r.add(pg);
        }
        return r.get(0);
    }

    // PDF export core: writes each page as a JPEG image on its own PDF page.
    // `lock` is called after every page with the number of pages written;
    // returning false aborts the export.
    public static boolean exportPdf(BoardState state, List<Shape> items, OutputStream out,
                          ItemMatcher lock) throws IOException {
        // The slots are copied, so changes to state.pages during the export do not change the
        // page count or the order.
        java.util.ArrayList<PageSlot> pages = new java.util.ArrayList<>(state.pages);
        final int n = pages.size();

        CountingOutputStream cout = new CountingOutputStream(
                new BufferedOutputStream(out, 262144));
        // Object numbers reach 3n+2; index 0 is the free xref entry and is never filled.
        long[] offset = new long[3 * n + 3]; // obj numbers: 1=Catalog 2=Pages 3+3i=Page 4+3i=Image 5+3i=Content

        // The header is written through ISO-8859-1, so each of the four characters in the second
        // comment line becomes one byte.
        writeAscii(cout, "%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");

        Paint picPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        java.io.ByteArrayOutputStream jpegBuf = new java.io.ByteArrayOutputStream(512 * 1024);
        Bitmap base = null, pageBmp = null; // reused across pages, recycled on exit
        try {
            for (int i = 0; i < n; i++) {
                PageSlot slot = pages.get(i);
                int pid = slot.pageIndex;
                float[] dim;

                try {
                    dim = slot.document.getPageSize(pid);
                } catch (IOException e) {
                    // Unknown page size: 595 pt wide, height from the slot's aspect ratio
                    dim = new float[]{595.0f, slot.bounds.height() * 595.0f / slot.bounds.width()};
                }
                // With the fallback, slot bounds of 400x600 give a page of 595 by 892.5 points.
                final float pdfW = dim[0], pdfH = dim[1];
                // draw scale
                float s = Math.min(25.0f / 12.0f, 2000.0f / Math.max(pdfW, pdfH));

                // s caps resolution at 25/12 px per point and the longer side at 2000 px. A
                // 595x842 page renders at 1240x1754; a 1200x1800 page uses 2000/1800 and renders
                // at 1333x2000.
                int pxW = Math.max(1, Math.round(pdfW * s)), pxH = Math.max(1, Math.round(pdfH * s)); // output px

                // Both bitmaps are reallocated only when the pixel size changes, so consecutive
                // same-sized pages reuse them.
                if (base == null || base.getWidth() != pxW || base.getHeight() != pxH) {
                    if (base != null) base.recycle();
                    if (pageBmp != null) pageBmp.recycle();
                    base = Bitmap.createBitmap(pxW, pxH, Bitmap.Config.ARGB_8888);
                    pageBmp = Bitmap.createBitmap(pxW, pxH, Bitmap.Config.ARGB_8888);
                }

                // PDF page on white
                base.eraseColor(Color.WHITE);
                // A page that fails to render stays white, and the export goes on.
                try { slot.document.renderPageInto(pid, base); } catch (IOException | RuntimeException ignored) {}

                // Marks on a transparent layer
                pageBmp.eraseColor(Color.TRANSPARENT);
                Canvas pc = new Canvas(pageBmp);
                // Slot bounds -> pixels, with the bounds' top-left at the origin.
                final float pscale = pxW / slot.bounds.width();
                // Scaling by width alone also fits the height only when the slot has the same
                // aspect ratio as the page.
                pc.scale(pscale, pscale);
                pc.translate(-slot.bounds.left, -slot.bounds.top);

                final RectF pdfBounds = slot.bounds;
                final RectF pageSize = BoardView.scratchRect;
                final RectF bbox = new RectF();

                for (Shape m : items) {
                    // Items whose deleted flag is true are skipped.
                    if (m.deleted) continue;
                    boolean hasBounds = m.checkBounds(bbox);
                    if (hasBounds) m.transform(bbox);
                    // Items without bounds are always drawn; the rest only when their transformed
                    // box overlaps the slot.
                    if (!hasBounds || RectF.intersects(pdfBounds, bbox)) {
                        BoardView.drawTransformed(pc, m, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f);
                    }
                }

                // The marks layer is blended onto the rendered page, since the JPEG format has no
                // transparency.
                new Canvas(base).drawBitmap(pageBmp, 0, 0, picPaint);
                jpegBuf.reset();
                // jpegBuf is reset and refilled for each page; its size must be read before
                // writing so the /Length is exact.
                base.compress(Bitmap.CompressFormat.JPEG, 88, jpegBuf);

                // Each page uses three consecutive objects: page 0 uses 3, 4 and 5, and page 1
                // uses 6, 7 and 8.
                int pageObj = 3 + 3 * i, imgObj = pageObj + 1, conObj = pageObj + 2;
                // Emit objects in order, record offsets.
                offset[pageObj] = cout.bytesWritten;
                writeAscii(cout, pageObj + " 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 "
                        + String.format(Locale.US, "%.2f", pdfW) + " " + String.format(Locale.US, "%.2f", pdfH)
                        + "] /Resources << /XObject << /Im0 " + imgObj + " 0 R >> >> /Contents " + conObj
                        + " 0 R >>\nendobj\n");

                offset[imgObj] = cout.bytesWritten;
                writeAscii(cout, imgObj + " 0 obj\n<< /Type /XObject /Subtype /Image /Width " + pxW + " /Height " + pxH
                        + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length "
                        + jpegBuf.size() + " >>\nstream\n");
                jpegBuf.writeTo(cout); // stream JPEG straight to out
                writeAscii(cout, "\nendstream\nendobj\n");

                // The cm matrix stretches the unit-square image over the whole MediaBox in points.
                String cs = "q " + String.format(Locale.US, "%.2f", pdfW) + " 0 0 " + String.format(Locale.US, "%.2f", pdfH) + " 0 0 cm /Im0 Do Q";
                offset[conObj] = cout.bytesWritten;
                // cs is pure ASCII, so its char length equals its byte length.
                writeAscii(cout, conObj + " 0 obj\n<< /Length " + cs.length() + " >>\nstream\n" + cs + "\nendstream\nendobj\n");
                // When the callback refuses, the method returns without writing the catalog, the
                // page tree or the xref, and it does not flush; the bitmaps are still recycled by
                // the finally block.
                if (!lock.onProgress(i + 1)) return false;
            }
        } finally {
            if (base != null) base.recycle();
            if (pageBmp != null) pageBmp.recycle();
        }

        // Catalog + Pages
        StringBuilder kids = new StringBuilder();
        // Kids lists the page objects in slot order; with n = 0 the array is empty and Count is 0.
        for (int i = 0; i < n; i++) kids.append(3 + 3 * i).append(" 0 R ");
        // The catalog and page tree are written after the pages, which is allowed because the xref
        // gives every object's offset.
        offset[1] = cout.bytesWritten;
        writeAscii(cout, "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
        offset[2] = cout.bytesWritten;
        writeAscii(cout, "2 0 obj\n<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>\nendobj\n");

        // xref + trailer
        long xref = cout.bytesWritten;
        StringBuilder xr = new StringBuilder(
                "xref\n0 " + (3 + 3 * n) + "\n0000000000 65535 f \n");
        // Each entry is a 10-digit offset plus a fixed suffix, which makes 20 bytes per line
        // including the space before the newline.
        for (int i = 1; i < 3 + 3 * n; i++)
            xr.append(String.format(Locale.US, "%010d 00000 n \n", offset[i]));
        writeAscii(cout, xr.append("trailer\n<< /Size ").append(3 + 3 * n)
                .append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n").toString());
        // Flushing pushes the buffered bytes to the caller's stream without closing it; the caller
        // still owns it.
        cout.flush(); // push buffered bytes to out
        return true;
    }

}
