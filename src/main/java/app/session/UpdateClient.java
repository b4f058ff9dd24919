/*
 * Talks to an update server, and also holds QR encoding segments; which role an instance plays
 * depends on the kind field set by its constructor. In the update role (kind 0), checkForUpdate
 * builds a JSON request from a PendingSession and sends it through postJson. It then checks the
 * signed answer against a key map like the one parseKeys builds, and returns a LicenseResult.
 * downloadTo fetches the release into a resumable .part file and accepts it only when
 * matchesChecksum agrees on size and SHA-256, while reportEvent posts outcome events to the same
 * base URL. In the QR role (kind 1), the constructor groups raw runs into segments,
 * computeBitLength sums their bits, and the smallest fitting version within the starting version's
 * band is stored in value.
 */
package app.session;

import app.calc.JsonCodec;
import app.calc.TokenCodes;
import app.pdf.AppHelper;
import app.pdf.DownloadProgressUpdate;
import app.pdf.UpdateProgressListener;
import com.vellevo.update.android.UpdateActivity;
import licensing.LicenseResult;
import licensing.SignatureVerifier;
import app.qrencoder.EncodedSegment;
import app.qrencoder.QrEncoderUtil;
import app.qrencoder.RawSegment;
import app.qrformat.EncodingMode;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import app.qrformat.QrVersion;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The meaning of source, data and value depends on kind: 0 keeps the trusted key map, base URL and
 * product line; 1 keeps the header result, segment list and chosen QrVersion.
 */
public final class UpdateClient {

    /**
     * One trailing slash is removed so postJson can append "/" + endpoint without doubling it; for
     * example "base/" becomes "base", while "base//" keeps one slash.
     */
    public UpdateClient(String baseUrl, LinkedHashMap<String, byte[]> trustedKeys, String line) {
        this.kind = 0;
        this.data = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.source = trustedKeys;
        this.value = line;
    }

    /**
     * A non-200 status gives a failure coded from the reply, and a reply that fails any signature
     * or claim check gives a failure named by that check. A valid reply gives success with the
     * parsed cookie, plus the download URL only when a newer release is described.
     */
    public LicenseResult checkForUpdate(PendingSession session) {
        // A fresh nonce for each call; the signed answer must echo it in claim n, so an answer
        // issued for an earlier request fails with wrong_nonce.
        String nonce = randomToken(16);
        String line = (String) value;
        LinkedHashMap<String, Object> request = new LinkedHashMap<String, Object>();
        request.put("line", line);
        request.put("version_code", session.versionCode);
        request.put("install_id", session.installId);
        request.put("nonce", nonce);
        // A null value in this session field is sent as channel "stable".
        request.put("channel", session.channel == null ? "stable" : session.channel);
        if (session.osLevel != null) {
            request.put("os_level", (long) session.osLevel.intValue());
        }
        if (session.model != null) {
            // The model string is capped at 100 characters.
            request.put("model", session.model.length() > 100
                    ? session.model.substring(0, 100)
                    : session.model);
        }
        // License token and fpc are sent together only when both are present and fingerprints
        // is non-empty; otherwise neither is sent.
        if (session.licenseToken != null && session.fingerprints != null && !session.fingerprints.isEmpty()) {
            request.put("license_token", session.licenseToken);
            request.put("fpc", session.fingerprints);
        }

        // postJson does not throw on network failure; it reports status 0 with an empty map, so
        // body is never null here.
        Object[] response = postJson("check", request);
        int status = ((Integer) response[0]).intValue();
        @SuppressWarnings("unchecked")
        Map<String, Object> body = (Map<String, Object>) response[1];
        if (status != 200) {
            Object error = body.get("error");
            // Status 0 maps to network; otherwise the server's error string is used, falling back
            // to a code like http_503. A list under fields has its string form appended after a
            // colon.
            String code = status == 0 ? "network"
                    : (error instanceof String ? (String) error : "http_" + status);
            if (body.get("fields") instanceof List) {
                code = code + ":" + body.get("fields");
            }
            return new LicenseResult(false, code, null, null);
        }
        String answer = body.get("answer") instanceof String ? (String) body.get("answer") : null;
        @SuppressWarnings("unchecked")
        LinkedHashMap<String, byte[]> trustedKeys = (LinkedHashMap<String, byte[]>) source;
        String installId = session.installId;
        long versionCode = session.versionCode;
        // The answer is "<claims>.<signature>", both base64url encoded
        SessionCookie cookie;
        if (answer == null) {
            cookie = SessionCookie.failed("malformed");
        } else {
            // Splitting with limit -1 keeps empty trailing parts, so "a.b." gives three parts and
            // is rejected instead of being treated as two.
            String[] parts = answer.trim().split("\\.", -1);
            if (parts.length != 2) {
                cookie = SessionCookie.failed("malformed");
            } else {
                // Base64url characters are mapped to the standard alphabet before decoding; a null
                // decode result leads to malformed below.
                byte[] claimsBytes = AppHelper.decodeBase64(parts[0].replace('-', '+').replace('_', '/'));
                byte[] signature = AppHelper.decodeBase64(parts[1].replace('-', '+').replace('_', '/'));
                Object parsed = null;
                if (claimsBytes != null) {
                    try {
                        parsed = JsonCodec.fromJson(new String(claimsBytes, SessionCookie.utf8Charset));
                    } catch (IllegalArgumentException e) {
                        parsed = null;
                    }
                }
                // The claims must decode to a JSON object and the signature must be exactly 64
                // bytes.
                if (parsed instanceof Map && signature != null && signature.length == 64) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> claims = (Map<String, Object>) parsed;
                    if (!(claims.get("kid") instanceof String)) {
                        cookie = SessionCookie.failed("malformed");
                    } else {
                        // The kid claim selects the verification key from the map passed to the
                        // constructor.
                        byte[] key = trustedKeys.get(claims.get("kid"));
                        if (key == null) {
                            cookie = SessionCookie.failed("unknown_kid");
                        } else if (!SignatureVerifier.verify(
                                key, parts[0].getBytes(SessionCookie.tokenCharset), signature)) {
                            // The signature is checked over the still-encoded claims text
                            // parts[0], not over the decoded JSON.
                            cookie = SessionCookie.failed("bad_signature");
                        } else if (!Long.valueOf(1L).equals(claims.get("v"))) {
                            cookie = SessionCookie.failed("unsupported_version");
                        } else if (!"update".equals(claims.get("typ"))) {
                            cookie = SessionCookie.failed("wrong_type");
                        } else if (!line.equals(claims.get("line"))) {
                            cookie = SessionCookie.failed("wrong_line");
                        } else if (!installId.equals(claims.get("install"))) {
                            cookie = SessionCookie.failed("wrong_install");
                        } else {
                            Object answerNonce = claims.get("n");
                            // Uses equals, so a missing echoed nonce or one of another type fails.
                            if (nonce == null ? answerNonce != null : !nonce.equals(answerNonce)) {
                                cookie = SessionCookie.failed("wrong_nonce");
                            } else {
                                Object releaseStatus = claims.get("status");
                                // Only none, available and required are accepted as status values.
                                if (!"none".equals(releaseStatus) && !"available".equals(releaseStatus)
                                        && !"required".equals(releaseStatus)) {
                                    cookie = SessionCookie.failed("bad_status");
                                } else {
                                    // next defaults to 0 when absent or not a Long.
                                    long next = claims.get("next") instanceof Long
                                            ? ((Long) claims.get("next")).longValue() : 0L;
                                    if ("none".equals(releaseStatus)) {
                                        String reason = claims.get("reason") instanceof String
                                                ? (String) claims.get("reason") : null;
                                        // A none status carries no release; its reason is
                                        // optional.
                                        cookie = new SessionCookie(null, "none", reason, next, null);
                                    } else {
                                        Object releaseValue = claims.get("release");
                                        if (!(releaseValue instanceof Map)) {
                                            cookie = SessionCookie.failed("not_newer");
                                        } else {
                                            Map<?, ?> release = (Map<?, ?>) releaseValue;
                                            // The release code must be a Long greater than the
                                            // installed version code; for example, installed 41
                                            // with release code 41 gives not_newer, while 42
                                            // continues.
                                            if (release.get("code") instanceof Long
                                                    && (Long) release.get("code") > versionCode) {
                                                // size and sha256 are required for the later
                                                // download check; name falls back to the code's
                                                // text, so code 42 becomes "42".
                                                if (release.get("size") instanceof Long
                                                        && release.get("sha256") instanceof String) {
                                                    long code = (Long) release.get("code");
                                                    String name = release.get("name") instanceof String
                                                            ? (String) release.get("name")
                                                            : String.valueOf(release.get("code"));
                                                    long size = (Long) release.get("size");
                                                    // Lowercased with Locale.ROOT so the result does not
                                                    // depend on the device locale.
                                                    String sha256 = ((String) release.get("sha256"))
                                                            .toLowerCase(Locale.ROOT);
                                                    Boolean.TRUE.equals(release.get("mandatory"));
                                                    String notes = release.get("notes") instanceof String
                                                            ? (String) release.get("notes") : null;
                                                    StoredSession stored =
                                                            new StoredSession(code, name, size, sha256, notes);
                                                    cookie = new SessionCookie(
                                                            null, (String) releaseStatus, null, next, stored);
                                                } else {
                                                    cookie = SessionCookie.failed("malformed");
                                                }
                                            } else {
                                                cookie = SessionCookie.failed("not_newer");
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    cookie = SessionCookie.failed("malformed");
                }
            }
        }
        // A cookie that carries a failure code from any check above fails the result, and that
        // code becomes the error code.
        if (!cookie.passed) {
            return new LicenseResult(false, cookie.failure, cookie, null);
        }
        String downloadUrl = body.get("download_url") instanceof String
                ? (String) body.get("download_url") : null;
        // The server's download_url is dropped when no release was parsed, so a none status never
        // yields a URL.
        if (cookie.release == null) {
            downloadUrl = null;
        }
        return new LicenseResult(true, null, cookie, downloadUrl);
    }

    /**
     * The postJson result is ignored, so network and HTTP errors during reporting are not surfaced
     * to the caller.
     */
    public void reportEvent(String installId, long versionCode, String event, String error) {
        LinkedHashMap<String, Object> request = new LinkedHashMap<String, Object>();
        request.put("line", value);
        request.put("install_id", installId);
        request.put("release_code", versionCode);
        request.put("event", event);
        if (error != null) {
            // Characters other than letters, digits, _ . : and - become underscores, then the text
            // is cut to 60 characters; replaceAll keeps the length, so the original length is a
            // valid bound. For example, "io error/x" becomes "io_error_x".
            request.put("error", error.replaceAll("[^A-Za-z0-9_.:-]", "_")
                    .substring(0, Math.min(60, error.length())));
        }
        postJson("report", request);
    }

    /**
     * Returns null on success or a short error code. Data goes into target plus .part so an
     * interrupted transfer can resume with a Range request, and it moves onto target only after
     * size and hash match.
     */
    public static String downloadTo(
            String downloadUrl,
            File target,
            StoredSession release,
            UpdateProgressListener progress) {
        File part = new File(target.getPath() + ".part");
        // An already complete, matching target needs no network call.
        if (target.exists() && matchesChecksum(target, release)) {
            return null;
        }
        // A target that exists but fails the check is removed before downloading.
        target.delete();
        // A part file longer than the expected size cannot be resumed, so it is discarded.
        if (part.length() > release.size) {
            part.delete();
        }
        HttpURLConnection connection = null;
        try {
            long resumeFrom = part.length();
            // A part file that already has the full size is only verified
            if (resumeFrom < release.size) {
                connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                // For example, 1000000 bytes already on disk sends "Range: bytes=1000000-".
                if (resumeFrom > 0) {
                    connection.setRequestProperty("Range", "bytes=" + resumeFrom + "-");
                }
                int status = connection.getResponseCode();
                if (status == 403) {
                    return "link_expired";
                }
                if (status == 410 || status == 404) {
                    return "not_available";
                }
                // 200 means the whole file is being sent, so writing restarts at byte 0; 206 keeps
                // the resume offset.
                if (status == 200) {
                    resumeFrom = 0;
                } else if (status != 206) {
                    return "http_" + status;
                }

                try (InputStream in = connection.getInputStream();
                     RandomAccessFile out = new RandomAccessFile(part, "rw")) {
                    // setLength truncates to the offset, dropping stale bytes beyond it when a 200
                    // forces a restart at 0.
                    out.setLength(resumeFrom);
                    out.seek(resumeFrom);
                    byte[] buffer = new byte[65536];
                    int read;
                    long received = resumeFrom;
                    while ((read = in.read(buffer)) > 0) {
                        received += read;
                        // Aborts once the running total exceeds the expected size, before the
                        // excess bytes are written.
                        if (received > release.size) {
                            part.delete();
                            return "bad_file";
                        }
                        out.write(buffer, 0, read);
                        boolean keepGoing;
                        // Listener kind 0 also posts a DownloadProgressUpdate to the activity's UI
                        // thread. Both branches stop on the activity's cancelled flag, which
                        // leaves the part file in place for a later resume.
                        switch (progress.kind) {
                            case 0: {
                                UpdateActivity activity = progress.activity;
                                activity.runOnUiThread(
                                        new DownloadProgressUpdate(activity, received, release.size));
                                keepGoing = !activity.cancelled;
                                break;
                            }
                            default:
                                keepGoing = !progress.activity.cancelled;
                                break;
                        }
                        if (!keepGoing) {
                            return "cancelled";
                        }
                    }
                }
            }
            // Also runs when no request was made because the part file already had full size; a
            // mismatch deletes it so the next attempt starts from zero.
            if (!matchesChecksum(part, release)) {
                part.delete();
                return "bad_file";
            }
            // The target was deleted earlier, so a failed rename leaves only the verified part
            // file.
            if (!part.renameTo(target)) {
                return "io";
            }
            return null;
        } catch (IOException e) {
            return "network";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Returns a two-element array holding the Integer HTTP status (0 on IOException) and the
     * parsed reply as a Map. The map is replaced by an empty one when the body is missing, is not
     * JSON, or is not an object.
     */
    public Object[] postJson(String endpoint, LinkedHashMap<String, Object> request) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL((String) data + "/" + endpoint).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(JsonCodec.toJson(request).getBytes(SessionCookie.utf8Charset));
            }
            int status = connection.getResponseCode();
            // Statuses of 400 and above are read from the error stream, which may be null.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            Object parsed = null;
            if (in != null) {
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    response.write(buffer, 0, read);
                }
                in.close();
                // A body that fails to parse is ignored here and becomes an empty map below.
                try {
                    parsed = JsonCodec.fromJson(
                            new String(response.toByteArray(), SessionCookie.utf8Charset));
                } catch (IllegalArgumentException ignored) {
                }
            }
            if (!(parsed instanceof Map<?, ?>)) {
                parsed = new LinkedHashMap<String, Object>();
            }
            return new Object[]{status, parsed};
        } catch (IOException e) {
            return new Object[]{0, new LinkedHashMap<String, Object>()};
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // Sums the encoded bit length of all segments for the given version.
    public int computeBitLength(QrVersion version) {
        // Each segment adds 4 mode bits plus a character-count field whose width depends on the
        // version, then mode-specific data bits.
        int bits = 0;
        for (EncodedSegment segment : (ArrayList<EncodedSegment>) data) {
            int count = segment.length;
            EncodingMode mode = segment.mode;

            bits += 4 + mode.characterCountBits(version);
            switch (mode) {
                case NUMERIC:
                    // For example, count 7 adds 2*10 + 4 = 24 data bits.
                    bits += (count / 3) * 10
                            + (new int[] {0, 4, 7}[count % 3]);
                    break;
                case ALPHANUMERIC:
                    // For example, count 5 adds 2*11 + 6 = 28 data bits.
                    bits += (count / 2) * 11 + (count % 2 == 1 ? 6 : 0);
                    break;
                case BYTE:
                    // This case uses the segment's data length in bytes, not its count.
                    bits += 8 * segment.charCount();
                    break;
                case ECI:
                    bits += 8;
                    break;
                case KANJI:
                    bits += 13 * count;
                    break;
                // Other modes add only the header bits counted above.
                default:
                    break;
            }
        }
        return bits;
    }

    @Override
    public String toString() {
        switch (kind) {
            case 1: {
                StringBuilder builder = new StringBuilder();
                EncodedSegment previous = null;
                for (EncodedSegment segment : (ArrayList<EncodedSegment>) data) {
                    if (previous != null) {
                        builder.append(",");
                    }
                    builder.append(segment.toString());
                    previous = segment;
                }
                return builder.toString();
            }
            default:
                return super.toString();
        }
    }

    /**
     * Builds the segment list from a linked chain of RawSegment, then chooses the version stored
     * in value.
     */
    public UpdateClient(LicenseResult header, QrVersion version, RawSegment lastRun) {
        this.kind = 1;
        this.source = header;
        ArrayList<EncodedSegment> segments = new ArrayList<EncodedSegment>();
        data = segments;
        // split runs into per-mode segments and measure their lengths
        int charsetIndex = 0;
        int length = 0;
        boolean useEci = false;
        RawSegment segment = lastRun;
        // Walks the chain front to back but inserts each finished segment at index 0, so the list
        // ends in reverse chain order.
        while (segment != null) {
            charsetIndex = segment.charsetIndex;
            length += segment.length;
            RawSegment next = segment.next;

            // needsEci is set for a byte-mode final run in a charset other than the first, or when
            // a run's charset index differs from the next run's. Such a break ends the current segment even when the mode stays
            // the same.
            boolean needsEci = (segment.mode == EncodingMode.BYTE && next == null && charsetIndex != 0)
                    || (next != null && charsetIndex != next.charsetIndex);
            useEci |= needsEci;
            // Lengths accumulate across consecutive same-mode runs and reset when a segment is
            // emitted; for example, two same-mode runs of 10 and 12 characters with no break give
            // one 22-character segment.
            if (next == null || next.mode != segment.mode || needsEci) {
                segments.add(0, new EncodedSegment(this, segment.mode, segment.start, charsetIndex, length));
                length = 0;
            }
            // Inserted at index 0 after its segment, so in list order the ECI comes right before
            // that segment.
            if (needsEci) {
                segments.add(0, new EncodedSegment(this, EncodingMode.ECI, segment.start, segment.charsetIndex, 0));
            }
            segment = next;
        }
        // When header.kind is true, a leading ECI is added if any break needed one and the list
        // does not already start with ECI. FNC1_FIRST_POSITION is then placed first, or second
        // after that ECI.
        boolean gs1 = header.kind;
        ErrorCorrectionLevel level = (ErrorCorrectionLevel) header.payload;
        if (gs1) {
            if (segments.get(0) != null && segments.get(0).mode != EncodingMode.ECI && useEci) {
                segments.add(0, new EncodedSegment(this, EncodingMode.ECI, 0, 0, 0));
            }
            segments.add(segments.get(0).mode == EncodingMode.ECI ? 1 : 0,
                    new EncodedSegment(this, EncodingMode.FNC1_FIRST_POSITION, 0, 0, 0));
        }

        int minVersionNumber;
        int maxVersionNumber;
        // Chooses the band 1–9, 10–26 or 27–40 from codeIndex of 1, 2 or 3, picked by the starting
        // version's number.
        switch (TokenCodes.codeIndex(version.versionNumber <= 9 ? 1 : (version.versionNumber <= 26 ? 2 : 3))) {
            case 0:
              minVersionNumber = 1;
              maxVersionNumber = 9;
              break;
            case 1:
              minVersionNumber = 10;
              maxVersionNumber = 26;
              break;
            default:
              minVersionNumber = 27;
              maxVersionNumber = 40;
              break;
        }
        int bitLength = computeBitLength(version);
        int versionNumber = version.versionNumber;
        // First grows the version until the bits fit or the band's top is reached, then shrinks
        // while the next smaller version still fits, never below the band's bottom. For example,
        // starting at 5 with a first fit at 7, growth stops at 7 and 6 is then tested.
        while (versionNumber < maxVersionNumber && !QrEncoderUtil.fitsInVersion(bitLength, QrVersion.getVersionForNumber(versionNumber), level)) {
            versionNumber++;
        }
        while (versionNumber > minVersionNumber && QrEncoderUtil.fitsInVersion(bitLength, QrVersion.getVersionForNumber(versionNumber - 1), level)) {
            versionNumber--;
        }

        this.value = QrVersion.getVersionForNumber(versionNumber);
    }

    /**
     * Size is compared first, so files of the wrong length are never hashed.
     */
    public static boolean matchesChecksum(File file, StoredSession release) {
        if (file.length() != release.size) {
            return false;
        }
        return release.sha256.equalsIgnoreCase(sha256Hex(file));
    }

    private static String sha256Hex(File file) {
        try (InputStream in = new FileInputStream(file)) {
            java.security.MessageDigest digest =
                    java.security.MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] hash = digest.digest();
            // Each byte becomes two lowercase hex digits, so 0x3A gives "3a"; & 0xF keeps sign
            // extension of negative bytes out.
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                hex.append(Character.forDigit((b >> 4) & 0xF, 16));
                hex.append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Parses comma-separated id:base64 entries into a map of 32-byte keys, in input order. Entries
     * without a colon or starting with one are skipped, as are undecodable values and keys of
     * other lengths. A repeated id replaces the key but keeps its first position.
     */
    public static LinkedHashMap<String, byte[]> parseKeys(String keysCsv) {
        LinkedHashMap<String, byte[]> keys = new LinkedHashMap<String, byte[]>();
        if (keysCsv == null) {
            return keys;
        }
        for (String item : keysCsv.split(",")) {
            int colon = item.indexOf(':');
            if (colon <= 0) {
                continue;
            }
            String encoded = item.substring(colon + 1).trim();
            int end = encoded.length();
            // Trailing = padding is stripped before decoding.
            while (end > 0 && encoded.charAt(end - 1) == '=') {
                end--;
            }
            byte[] key = AppHelper.decodeBase64(encoded.substring(0, end));
            if (key != null && key.length == 32) {
                keys.put(item.substring(0, colon).trim(), key);
            }
        }
        return keys;
    }

    /**
     * Each random byte picks one of 64 characters by its low 6 bits, so 16 bytes give a
     * 16-character token.
     */
    public static String randomToken(int bytesCount) {
        byte[] bytes = new byte[bytesCount];
        new SecureRandom().nextBytes(bytes);
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
        StringBuilder token = new StringBuilder();
        for (int b : bytes) {
            token.append(alphabet.charAt(b & 0x3F));
        }
        return token.toString();
    }

    /**
     * 0 for the update client, 1 for the QR segment holder; toString switches on it.
     */
    public final int kind;
    /**
     * Trusted key map for kind 0, the header LicenseResult for kind 1.
     */
    public final Object source;
    /**
     * Trimmed base URL for kind 0, the segment ArrayList for kind 1, which computeBitLength and
     * toString cast back to a list.
     */
    public final Serializable data;
    /**
     * Product line string for kind 0, chosen QrVersion for kind 1.
     */
    public final Object value;
}
