/*
 * Builds three identity strings for the device from ANDROID_ID, a maker|model|board string, and a
 * random install id kept in private SharedPreferences. identities adds a fixed prefix with the
 * package name and a bar to each value, encodes each with Base64Codec, and caches the list for the
 * process. loadInstallIdentity creates the install id on first use. On API 23 and later it stores
 * that id AES-GCM encrypted under a key in the Android keystore, which getOrCreateKey creates once
 * and then reuses.
 */
package app.activation;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import licensing.Base64Codec;

/** The device identity: {@code ANDROID_ID}, maker/model/board and an install id. */
public abstract class DeviceIdentity {

    private static final String PREFS_NAME = "vellevo_license_device";
    private static final String KEY_INSTALL_ID = "installId";
    private static final String PREFIX_KEYSTORE = "k:";
    static final String KEYSTORE_ALIAS = "vellevo_license_install";


    /** Length of the GCM authentication tag, in bits. */
    private static final int GCM_TAG_LENGTH = 128;

    public static final Charset UTF8 = Charset.forName("UTF-8");

    /** Cached for the life of the process. */
    public static List cache;

    /** The three device identities, each encoded together with the given name as prefix. */
    public static synchronized List identities(Context ctx, String packageName) {
        // Because the method is synchronized, concurrent first callers build the list only once.
        if (cache == null) {
            String prefix = "lumora-" + packageName + "|";
            ArrayList out = new ArrayList();
            String[] fields = loadInstallIdentity(ctx);
            // Order is ANDROID_ID, model, install id, matching the array from loadInstallIdentity;
            // trim drops surrounding whitespace before encoding.
            for (int i = 0; i < 3; i++) {
                out.add(Base64Codec.encode(prefix + fields[i].trim()));
            }
            cache = Collections.unmodifiableList(out);
        }
        return cache;
    }

    /**
     * Returns ANDROID_ID, the model string and the install id, in that order. An absent or blank
     * ANDROID_ID is replaced by a fixed placeholder, so that slot is never null.
     */
    public static String[] loadInstallIdentity(Context ctx) {
        String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null || androidId.trim().isEmpty()) androidId = "missing:android_id";
        String model = Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.BOARD;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String installId = prefs.getString(KEY_INSTALL_ID, null);
        if (installId != null) {
            // A value with the "k:" prefix is decrypted only on API 23 and later; on older levels
            // it is returned as the stored text. If decryption fails, installId becomes null and a
            // new id replaces the old one, which changes the third identity.
            if (Build.VERSION.SDK_INT >= 23 && installId.startsWith(PREFIX_KEYSTORE)) {
                String recovered = null;
                try {
                    // Stored as IV (12 bytes) followed by the GCM ciphertext.
                    byte[] all = Base64.decode(installId.substring(PREFIX_KEYSTORE.length()), Base64.NO_WRAP);
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    // The IV is the first 12 bytes and GCM checks the tag over the rest, so
                    // altered data or a different key makes doFinal throw.
                    cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(),
                            new GCMParameterSpec(GCM_TAG_LENGTH, all, 0, 12));
                    recovered = new String(cipher.doFinal(all, 12, all.length - 12), UTF8);
                } catch (Exception tampered) {
                    // Unreadable: a new install id is made below.
                }
                installId = recovered;
            }
            if (installId != null) {
                return new String[] {androidId, model, installId};
            }
        }
        // New install id, written back with apply(), which saves in the background.
        installId = UUID.randomUUID().toString();
        String sealed = null;
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // The cipher makes its own IV, which is stored in front of the ciphertext, as the
                // read path above expects.
                cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
                byte[] iv = cipher.getIV();
                byte[] ct = cipher.doFinal(installId.getBytes(UTF8));
                byte[] all = new byte[iv.length + ct.length];
                System.arraycopy(iv, 0, all, 0, iv.length);
                System.arraycopy(ct, 0, all, iv.length, ct.length);
                sealed = PREFIX_KEYSTORE + Base64.encodeToString(all, Base64.NO_WRAP);
            } catch (Exception declined) {
                // No usable keystore: the plain id is stored instead.
            }
        }
        // Stores the sealed form when encryption worked, otherwise the plain UUID; the read path
        // accepts both, since a plain id has no "k:" prefix.
        prefs.edit().putString(KEY_INSTALL_ID, sealed != null ? sealed : installId).apply();
        return new String[] {androidId, model, installId};
    }

    /**
     * Returns the AES key under KEYSTORE_ALIAS from the Android keystore or, if it is absent,
     * generates one for GCM with no padding; later calls get the same key.
     */
    public static SecretKey getOrCreateKey()
            throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
                   NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException,
                   CertificateException {
        KeyStore keystore = KeyStore.getInstance("AndroidKeyStore");
        keystore.load(null);
        if (keystore.containsAlias(KEYSTORE_ALIAS)) {
            return ((KeyStore.SecretKeyEntry) keystore.getEntry(KEYSTORE_ALIAS, null)).getSecretKey();
        }
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(AndroidUtils.newKeyBuilder()
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }
}
