/*
 * Decides whether the app's licence holds, either by asking a server through
 * apiClient.post("check", ...) or, with no network, by verifying the stored token locally with
 * StorageUtil.verifyLicense. The local check uses the public keys, the allowed clock skew and the
 * list from deviceFingerprint.loadFonts(). Both paths read and write two store entries: the token,
 * and a last-seen time in epoch seconds. checkLicense sends the token and, on an active reply,
 * passes that reply to handleActivation, which verifies and stores the returned token; other
 * replies map through fromReply or message. checkOffline reports one of four LicenseInfo codes,
 * and failure and message turn a reason string into a LicenseResult with Arabic and English text.
 */
package licensing;

import app.calc.ApiClient;
import app.calc.JsonCodec;
import app.calc.LicenseStorage;
import app.calc.ops.BitmapHolder;
import app.drawing.StorageUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Checks the stored licence token online and offline, and turns server replies into results. */
public final class LicenseManager {

    /**
     * Store key of the current licence token; FileOrImageTask writes the same key as a literal, so
     * the two must change together.
     */
    private static final String KEY_TOKEN = "vellevo.license.token";

    /**
     * Store key of the last-seen time, kept as a decimal string of epoch seconds and handed to
     * verifyToken by checkOffline.
     */
    private static final String KEY_LAST_SEEN = "vellevo.license.lastSeen";

    /**
     * Feature names sent, as a list, in every check request body.
     */
    public static final String[] FEATURES = {"subscription"};

    public final ApiClient apiClient;

    public final LicenseStorage store;

    public final BitmapHolder deviceFingerprint;

    /**
     * publicKeys, publicKey and clockSkewSeconds are passed unchanged to every verifyToken call,
     * here and in FileOrImageTask.
     */
    public final HashMap publicKeys;

    public final String publicKey;
    public final long clockSkewSeconds;
    public final String appVersion;

    public final String offlineCode;

    /**
     * Builds a failed result whose two texts are message(reason, true) and message(reason, false).
     * For example, failure("network") carries the reason "network" with both texts of that case.
     */
    public static LicenseResult failure(String reason) {
        return new LicenseResult(false, reason, message(reason, true), message(reason, false));
    }

    /**
     * Maps a reason to user text: Arabic when arabic is true, English otherwise. Any reason not
     * listed, such as "bad_reply", gets the general activation-failed text. A null reason throws a
     * NullPointerException, because a switch on a String calls hashCode on it.
     */
    public static String message(String reason, boolean arabic) {
        switch (reason) {
            case "not_bound":
                return arabic ? "البرنامج مش متفعّل على الجهاز ده."
                        : "The app is not activated on this device.";
            case "invalid_code":
                return arabic ? "كود التفعيل غير صحيح. راجعه وجرّب تاني."
                        : "This activation code is not valid. Please check it and try again.";
            case "subscription_expired":
                return arabic ? "الاشتراك خلص. جدّده، والبرنامج هيرجع يشتغل أول ما يتصل بالإنترنت."
                        : "The subscription has ended. Renew it, and the app works again as soon as it is online.";
            case "revoked":
                return arabic ? "الترخيص ده اتلغى. كلّم خدمة عملاء Lumora."
                        : "This licence was revoked. Please contact Lumora customer service.";
            case "unbound":
                return arabic ? "الترخيص اتنقل من الجهاز ده. فعّل البرنامج من جديد."
                        : "The licence was moved off this device. Please activate again.";
            case "invalid_token":
                return arabic ? "ملف الترخيص ده مش لهذا الجهاز أو مش سليم."
                        : "This licence file is not for this device or is not valid.";
            case "expired":
                return arabic ? "مدة التجربة خلصت. اطلب ترخيص كامل من Lumora."
                        : "The trial has ended. Please get a full licence from Lumora.";
            case "rate_limited":
                return arabic ? "محاولات كتير ورا بعض. استنى دقيقة وجرّب تاني."
                        : "Too many attempts. Please wait a minute and try again.";
            case "update_required":
                return arabic ? "محتاج آخر نسخة من البرنامج. حدّثه وجرّب تاني."
                        : "This needs the latest version of the app. Please update it and try again.";
            case "network":
                return arabic ? "مش قادر أوصل لسيرفر Lumora. اتأكد من الإنترنت، أو استخدم التفعيل بدون إنترنت."
                        : "Can't reach the Lumora server. Check the internet connection, or use offline activation.";
            default:
                return arabic ? "حصلت مشكلة في التفعيل. جرّب تاني أو كلّم خدمة عملاء Lumora."
                        : "Activation failed. Please try again or contact Lumora customer service.";
        }
    }

    public LicenseManager(ApiClient apiClient, LicenseStorage store,
                          BitmapHolder deviceFingerprint, HashMap publicKeys,
                          String publicKey, long clockSkewSeconds,
                          String appVersion, String offlineCode) {
        this.apiClient = apiClient;
        this.store = store;
        this.deviceFingerprint = deviceFingerprint;
        this.publicKeys = publicKeys;
        this.publicKey = publicKey;
        this.clockSkewSeconds = clockSkewSeconds;
        this.appVersion = appVersion;
        this.offlineCode = offlineCode;
    }

    /**
     * Reads r.pos as the status and r.text as a map whose "token" entry must be a String. Anything
     * other than status 200 with such a token goes to fromReply. Otherwise the token is verified
     * locally at the current time with -1 as last-seen, and only a valid token is stored and its
     * issue time recorded. A 200 reply whose token fails verification yields the reason
     * "bad_reply".
     */
    public final LicenseResult handleActivation(JsonCodec r) {
        Object t = ((Map<String, Object>) r.text).get("token");
        String token = (t instanceof String) ? (String) t : null;
        if (r.pos != 200 || token == null) {
            return fromReply(r);
        }
        List fp = deviceFingerprint.loadFonts();
        // Seconds since the epoch, the same unit as the stored last-seen time.
        long now = System.currentTimeMillis() / 1000L;
        LicenseStatus issued = StorageUtil.verifyLicense(token, publicKeys, publicKey, clockSkewSeconds, fp, now, -1L);
        if (!issued.valid) return failure("bad_reply");
        // The token is stored first, then the last-seen time is taken from the claims of this same
        // verification.
        store.putValue(KEY_TOKEN, token);
        recordLastSeen(issued);
        return new LicenseResult(true, null, null, null);
    }

    /**
     * Online check. With no stored token it returns "not_bound" without a network call. Otherwise
     * it posts the token, fingerprint list, app version and features to "check". A 200 reply with
     * status "active" hands the same reply to handleActivation, so that reply must also carry a
     * token. A 200 reply with any other status string becomes a failure with that string as its
     * reason, and other codes go to fromReply.
     */
    public final LicenseResult checkLicense() {
        String token = store.getValue(KEY_TOKEN);
        if (token == null) return failure("not_bound");
        // LinkedHashMap keeps the request fields in insertion order.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("token", token);
        body.put("fingerprint", deviceFingerprint.loadFonts());
        body.put("app_version", appVersion);
        body.put("features", Arrays.asList(FEATURES));
        JsonCodec r = apiClient.post("check", body);
        int status = r.pos;
        Object s = ((Map<String, Object>) r.text).get("status");
        String value = (s instanceof String) ? (String) s : null;
        if (status == 200 && "active".equals(value)) {
            return handleActivation(r);
        }
        // A revoked, unbound or rejected token is removed from the store.
        if (status == 200 && ("revoked".equals(value) || "unbound".equals(value))) {
            store.remove2(KEY_TOKEN);
        }
        // A 401 drops the token whatever the body says, so the next check returns "not_bound".
        if (status == 401) {
            store.remove2(KEY_TOKEN);
        }
        // For example, a 200 reply with status "expired" gives reason "expired" and the
        // trial-ended texts; a 200 reply without a status string falls through to fromReply.
        if (status == 200 && value != null) {
            return new LicenseResult(false, value, message(value, true), message(value, false));
        }
        return fromReply(r);
    }

    /**
     * Stores the token's "iat" claim as the last-seen time when that claim is a Long; a missing
     * claim or any other type uses the current time in seconds. The value is overwritten even when
     * it is lower than the stored one. ok.claims must be non-null, so only results of a valid
     * verification are passed in.
     */
    public final void recordLastSeen(LicenseStatus ok) {
        Object iat = ok.claims.get("iat");
        long issued = iat instanceof Long ? ((Long) iat).longValue() : System.currentTimeMillis() / 1000L;
        store.putValue(KEY_LAST_SEEN, String.valueOf(issued));
    }

    /**
     * Offline check. It returns code 1 with no status when there is no token or the token fails
     * for a reason other than expiry or clock rollback, and in that second case the token is
     * deleted. It returns 2 with the status when the token is valid, 3 with re-read claims when it
     * has expired, and 4 when verifyToken reports "clock_rollback", which keeps the token.
     */
    public final LicenseInfo checkOffline() {
        String token = store.getValue(KEY_TOKEN);
        if (token == null) return new LicenseInfo(1, null);

        long now = System.currentTimeMillis() / 1000L;
        // -1 means never seen, both when the key is absent and when its value does not parse.
        long lastSeen = -1;
        try {
            String v = store.getValue(KEY_LAST_SEEN);
            lastSeen = v != null ? Long.parseLong(v) : -1;
        } catch (NumberFormatException ignored) {
            // unreadable value: treat as never seen
        }
        LicenseStatus ok = StorageUtil.verifyLicense(token, publicKeys, publicKey, clockSkewSeconds,
                deviceFingerprint.loadFonts(), now, lastSeen);
        boolean valid = ok.valid;
        String reason = ok.reason;

        // The highest time seen is stored also when the token has expired, so that a later
        // clock rollback is measured against it.
        if (valid || "expired".equals(reason)) {
            // The stored value is read again, and it only moves forward. For example, a stored
            // 1000 with now 1200 writes 1200, while now 900 leaves 1000.
            long high = -1;
            try {
                String v = store.getValue(KEY_LAST_SEEN);
                high = v != null ? Long.parseLong(v) : -1;
            } catch (NumberFormatException ignored) {
                // unreadable value: treat as never seen
            }
            if (now > high) {
                store.putValue(KEY_LAST_SEEN, String.valueOf(now));
            }
        }

        if (valid) return new LicenseInfo(2, ok);
        if ("clock_rollback".equals(reason)) return new LicenseInfo(4, null);
        if ("expired".equals(reason)) {
            // Verified again at time 0 so that the claims of the expired token can still be read.
            LicenseStatus seen = StorageUtil.verifyLicense(token, publicKeys, publicKey, clockSkewSeconds,
                    deviceFingerprint.loadFonts(), 0L, -1);
            return new LicenseInfo(3, seen);
        }
        // Every other failure reason deletes the token, so the next call returns code 1 straight
        // away.
        store.remove2(KEY_TOKEN);
        return new LicenseInfo(1, null);
    }

    /**
     * Maps a non-success reply to a result, and treats status 0 as a network failure. If the body
     * has a String "error" and a map "message", that error becomes the reason and the map's "ar"
     * and "en" entries become the texts; String.valueOf turns a missing entry into "null".
     * Otherwise status 429 gives "rate_limited" and every other status gives "bad_reply".
     */
    public static LicenseResult fromReply(JsonCodec r) {
        Map<String, Object> body = (Map<String, Object>) r.text;
        int status = r.pos;
        if (status == 0) return failure("network");
        Object err = body.get("error");
        String error = (err instanceof String) ? (String) err : null;
        Object msg = body.get("message");
        if (error != null && msg instanceof Map) {
            Map<String, Object> m = (Map<String, Object>) msg;
            return new LicenseResult(false, error, String.valueOf(m.get("ar")), String.valueOf(m.get("en")));
        }
        return failure(status == 429 ? "rate_limited" : "bad_reply");
    }
}
