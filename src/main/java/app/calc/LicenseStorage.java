/*
 * Serves several unrelated roles, chosen by the constructor, which fixes kind and decides what
 * holder and store contain. The instance built from a Context acts as a ValueStore: the license
 * token key is kept in a file in the app's files directory, and every other key is kept in private
 * SharedPreferences. The other kinds only hold their constructor arguments, and putField lazily
 * fills holder with an EnumMap of decode hints.
 */
package app.calc;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.vellevo.pdf.MainActivity;

import app.calc.controls.ToggleListener;
import app.calc.controls.ValueStore;

import com.google.zxing.DecodeHintType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

// Shared holder for several small objects; kind tells which one this instance is.
public final class LicenseStorage implements ValueStore, ToggleListener {
    /**
     * Set once per constructor: 0 list, 1 map and text, 2 file storage, 3 activity and view, 5
     * text; toString switches on it.
     */
    public final int kind;
    /**
     * Holds the role's main object: a list, map, license File, View, or a lazily created EnumMap.
     */
    public Object holder;
    public Object store;

    /**
     * The value-store methods cast holder to File and store to SharedPreferences, so they work
     * only on an instance made by this constructor.
     */
    public LicenseStorage(Context context) {
        this.kind = 2;
        this.holder = new File(context.getFilesDir(), "license.axl");
        this.store = context.getSharedPreferences("vellevo_license", Context.MODE_PRIVATE);
    }

    /**
     * toString returns this text for this kind.
     */
    public LicenseStorage(String text) {
        this.kind = 5;
        System.currentTimeMillis();
        this.store = text;
        this.holder = null;
    }

    public LicenseStorage() {
        this.kind = 0;
        this.holder = new ArrayList<>();
    }

    public LicenseStorage(Map map, String text) {
        this.kind = 1;
        this.holder = map;
        this.store = text;
    }

    public LicenseStorage(MainActivity activity, View view) {
        this.kind = 3;
        this.store = activity;
        this.holder = view;
    }

    @Override // app.calc.controls.ValueStore
    public synchronized String getValue(String key) {
        if (!"vellevo.license.token".equals(key)) {
            return ((SharedPreferences) this.store).getString(key, null);
        }
        File file = (File) this.holder;
        if (!file.exists()) {
            return null;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            // Reads at most 64 KiB, so a longer file is truncated; the loop repeats because read
            // may return fewer bytes than requested.
            int len = (int) Math.min(file.length(), 65536L);
            byte[] buf = new byte[len];
            int off = 0;
            while (off < len) {
                int n = in.read(buf, off, len - off);
                if (n <= 0) {
                    break;
                }
                off += n;
            }
            // Decodes only the bytes actually read, so a stream that ends early yields a shorter
            // string.
            return new String(buf, 0, off, "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    @Override // app.calc.controls.ValueStore
    public synchronized void putValue(String key, String value) {
        // Non-token keys are saved with apply, which updates preferences in memory at once and
        // persists them asynchronously.
        if (!"vellevo.license.token".equals(key)) {
            ((SharedPreferences) this.store).edit().putString(key, value).apply();
            return;
        }
        File file = (File) this.holder;
        File tmp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(value.getBytes("UTF-8"));
        } catch (IOException e) {
            // On a write failure the method returns before renaming, leaving the old file
            // untouched.
            return;
        }
        // When the rename fails, the existing file is deleted and the rename is tried once more.
        if (!tmp.renameTo(file)) {
            file.delete();
            tmp.renameTo(file);
        }
    }

    @SuppressWarnings("unchecked")
    public void putField(DecodeHintType hint, Object value) {
        if (this.holder == null) {
            this.holder = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        }
        ((EnumMap<DecodeHintType, Object>) this.holder).put(hint, value);
    }

    @Override // app.calc.controls.ValueStore
    public synchronized void remove2(String key) {
        if ("vellevo.license.token".equals(key)) {
            ((File) this.holder).delete();
        } else {
            ((SharedPreferences) this.store).edit().remove(key).apply();
        }
    }

    @Override
    public String toString() {
        switch (this.kind) {
            case 5:
                return (String) this.store;
            default:
                return super.toString();
        }
    }
}
