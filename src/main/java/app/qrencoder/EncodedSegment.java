package app.qrencoder;

import app.bits.EciCharsetTable;
import app.qrformat.EncodingMode;
import app.session.UpdateClient;
import licensing.LicenseResult;

/** One segment of a QR segment list: mode, start and length in the text, charset index. */
public final class EncodedSegment {
    public final UpdateClient client;
    public final EncodingMode mode;
    public final int start;
    public final int index;
    public final int length;

    public EncodedSegment(UpdateClient client, EncodingMode mode, int start, int index, int length) {
        this.client = client;
        this.mode = mode;
        this.start = start;
        this.index = index;
        this.length = length;
    }

    private String text() {
        return ((String) ((LicenseResult) client.source).text).substring(start, start + length);
    }

    /** The character count field: bytes in byte mode, characters otherwise. */
    public int charCount() {
        if (mode != EncodingMode.BYTE) return length;
        EciCharsetTable table = (EciCharsetTable) ((LicenseResult) client.source).data;
        return text().getBytes(table.entries[index].charset()).length;
    }

    @Override
    public String toString() {
        return mode + "(" + (mode == EncodingMode.ECI ? "" + index : text()) + ")";
    }
}
