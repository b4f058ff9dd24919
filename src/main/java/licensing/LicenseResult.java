/*
 * Outcome holder whose slots depend on the constructor. For a licence check: success, the reason
 * code, then the Arabic and English messages. For an update check: success, the error code, the
 * SessionCookie and the download URL.
 */
package licensing;

import app.bits.EciCharsetTable;
import app.qrencoder.QrEncoderUtil;
import app.qrencoder.RawSegment;
import app.qrformat.EncodingMode;
import app.qrformat.QrVersion;
import app.session.SessionCookie;
import app.session.UpdateClient;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import java.nio.charset.Charset;

public final class LicenseResult {

    /** Success for a licence or update check. */
    public final boolean kind;
    /** Reason or error code; null on success. */
    public final Object text;
    /** Arabic message for a licence check, the SessionCookie for an update check. */
    public final Object data;
    /** English message for a licence check, the download URL for an update check. */
    public final Object payload;

    public LicenseResult(boolean kind, Object text, Object data, Object payload) {
        this.kind = kind;
        this.text = text;
        this.data = data;
        this.payload = payload;
    }

    /** An update check that found an available or required release. */
    public boolean hasUpdate() {
        return kind && data instanceof SessionCookie && ((SessionCookie) data).release != null;
    }

    public boolean isRequired() {
        return hasUpdate() && "required".equals(((SessionCookie) data).status);
    }

    /** QR segment builder: gs1 flag, the text, its ECI charset table and the EC level. */
    public LicenseResult(String content, Charset encoding, boolean gs1, ErrorCorrectionLevel ecLevel) {
        this(gs1, content, new EciCharsetTable(content, encoding), ecLevel);
    }

    /** Largest version of band 1, 2 or 3 (versions 1-9, 10-26, 27-40). */
    public static QrVersion versionFor(int band) {
        return QrVersion.getVersionForNumber(band == 1 ? 9 : band == 2 ? 26 : 40);
    }

    /** Segments the text per character (numeric, alphanumeric or byte in the first charset that fits). */
    public UpdateClient buildFor(QrVersion version) {
        String s = (String) text;
        EciCharsetTable table = (EciCharsetTable) data;
        RawSegment run = null;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int cs = run == null ? 0 : run.charsetIndex;
            EncodingMode mode = c >= '0' && c <= '9' ? EncodingMode.NUMERIC
                    : c < '`' && QrEncoderUtil.ALPHANUMERIC_TABLE[c] >= 0 ? EncodingMode.ALPHANUMERIC : EncodingMode.BYTE;
            if (mode == EncodingMode.BYTE && !table.entries[cs].canEncode(c))
                for (cs = 0; cs < table.entries.length - 1 && !table.entries[cs].canEncode(c); cs++) ;
            run = new RawSegment(mode, i, cs, 1, run);
        }
        return new UpdateClient(this, version, run);
    }
}
