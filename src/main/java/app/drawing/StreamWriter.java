/*
 * Callback that writes content to a given stream and may throw IOException.
 */
package app.drawing;

import java.io.IOException;
import java.io.OutputStream;

public interface StreamWriter {
    void write(OutputStream dst) throws IOException;
}
