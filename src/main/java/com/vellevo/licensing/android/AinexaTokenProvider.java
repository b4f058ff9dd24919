/*
 * Serves a read-only query returning one row: the license token, the product name and a JSON array
 * of device fingerprints. Rows go only to callers whose package signers match a pinned SHA-256
 * certificate digest. query checks the caller with callerIsOurDistro, then clears the Binder
 * calling identity so LicenseGate, readLicenseFile and DeviceIdentity run as this app, and
 * restores it in finally. A failed signature check or null context throws SecurityException.
 * Inactive licenses, missing data and RuntimeExceptions yield an empty cursor. Insert, delete and
 * update always throw.
 */
package com.vellevo.licensing.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;

import app.activation.DeviceIdentity;
import app.activation.LicenseGate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.List;

/**
 * ContentProvider, отдающий токен лицензии, продукт и отпечатки устройства
 * только пакетам, подписанным закреплённым сертификатом.
 */
public final class AinexaTokenProvider extends ContentProvider {

    /** Колонки результата. */
    private static final String C_TOKEN   = "token";
    /** Продукт текущей лицензии. */
    private static final String C_PRODUCT = "product";
    /** Отпечатки устройства в виде JSON-массива строк. */
    private static final String C_FPC     = "fpc";

    /**
     * No setup is done at creation; all work happens per query.
     */
    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] args, String sort) {
        Context ctx = getContext();
        // The check must precede clearCallingIdentity, since it relies on Binder.getCallingUid,
        // which afterwards would report this process's own uid.
        if (ctx == null || !callerIsOurDistro()) {
            throw new SecurityException("Zentrio only");
        }
        MatrixCursor cur = new MatrixCursor(new String[]{C_TOKEN, C_PRODUCT, C_FPC});
        // The saved token is restored in finally, so every early return and caught exception
        // leaves the Binder identity as it was.
        long ident = Binder.clearCallingIdentity(); // работаем под идентичностью провайдера
        try {
            // Данные отдаются только при активной лицензии, иначе пустая выборка.
            if (LicenseGate.getLicense(ctx).checkOffline().status != 2) {
                return cur;
            }
            String token = readLicenseFile(ctx);
            String product = LicenseGate.productName;
            if (token == null || product == null) {
                return cur;
            }
            List<String> fpc = DeviceIdentity.identities(ctx, product);
            // JSON-массив строк без зависимости от org.json.
            StringBuilder sb = new StringBuilder("[");
            for (int i = 0; i < fpc.size(); i++) {
                if (i > 0) sb.append(',');
                // Each fingerprint is written between quotes exactly as returned, with no
                // escaping. For example, two entries give ["a","b"] and an empty list gives "[]".
                sb.append('"').append(fpc.get(i)).append('"');
            }
            sb.append(']');
            cur.addRow(new Object[]{token, product, sb.toString()});
        } catch (RuntimeException e) {
            // При ошибке отдаём пустую выборку.
        } finally {
            Binder.restoreCallingIdentity(ident);
        }
        return cur;
    }

    /**
     * Проверяет пакеты вызывающего uid: подходит пакет, у которого все подписи
     * имеют закреплённый SHA-256.
     */
    private boolean callerIsOurDistro() {
        Context ctx = getContext();
        if (ctx == null) return false;
        // Several packages may share one uid; a null array means the uid has no packages and is
        // rejected.
        String[] packages = ctx.getPackageManager().getPackagesForUid(Binder.getCallingUid());
        if (packages == null) return false;
        final String PINNED_SIG_SHA256 =
                "83d4bf5e45e789923fdf689b061ac5668a456703e3e06da87ca5b559682f77a2";
        for (String p : packages) {
            try {
                PackageManager pm = ctx.getPackageManager();
                Signature[] sigs;
                // API 28 and later read signers through signingInfo; older releases use the
                // signatures field.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    PackageInfo pi = pm.getPackageInfo(p, PackageManager.GET_SIGNING_CERTIFICATES);
                    sigs = pi.signingInfo == null ? null : pi.signingInfo.getApkContentsSigners();
                } else {
                    sigs = pm.getPackageInfo(p, PackageManager.GET_SIGNATURES).signatures;
                }
                // An unsigned package is skipped, because an empty loop would otherwise leave
                // allMatch true.
                if (sigs == null || sigs.length == 0) continue;
                boolean allMatch = true;
                for (Signature sig : sigs) {
                    byte[] cert = sig.toByteArray();
                    StringBuilder sb = new StringBuilder();
                    // Each signer certificate is hashed with SHA-256 and written as two lowercase
                    // hex digits per byte, the same form as the pinned string.
                    for (byte b : MessageDigest.getInstance("SHA-256").digest(cert)) {
                        sb.append(String.format("%02x", b));
                    }
                    if (!PINNED_SIG_SHA256.equals(sb.toString())) {
                        allMatch = false;
                        break;
                    }
                }
                // The first package whose every signer matches admits the caller.
                if (allMatch) return true;
            } catch (Exception e) {
                // Пакет не удалось проверить — переходим к следующему.
            }
        }
        return false;
    }

    /** Читает filesDir/license.axl (не больше 64 КБ); пустой или нечитаемый файл — null. */
    public static String readLicenseFile(Context ctx) {
        File file = new File(ctx.getFilesDir(), "license.axl");
        // A missing file, or one over 64 KB, is rejected before any read.
        if (!file.exists() || file.length() > 64 * 1024) return null;
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) > 0) buf.write(chunk, 0, n);
            // The bytes are decoded as UTF-8 and trimmed, so a whitespace-only file also gives
            // null.
            String text = new String(buf.toByteArray(), "UTF-8").trim();
            return text.isEmpty() ? null : text;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * No MIME type is declared, and the provider never changes data.
     */
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String sel, String[] a) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { throw new UnsupportedOperationException(); }
}
