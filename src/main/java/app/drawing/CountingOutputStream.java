/*
 * Passes writes through to another stream while counting bytes in bytesWritten.
 */
package app.drawing;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Wraps an OutputStream and tallies how many bytes are written through it. */
public final class CountingOutputStream extends FilterOutputStream {
    public long bytesWritten;

    public CountingOutputStream(OutputStream out) { super(out); }

    @Override public final void write(int b) throws IOException { out.write(b); bytesWritten++; }
    /**
     * Forwards the whole block in one call instead of FilterOutputStream's byte-by-byte default,
     * and counts len bytes.
     */
    @Override public final void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len); bytesWritten += len;
    }
}
