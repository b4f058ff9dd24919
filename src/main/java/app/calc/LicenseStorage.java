/*
 * Serves several unrelated roles, chosen by the constructor, which fixes kind and decides what
 * holder and store contain. The instance built from a Context acts as a ValueStore: the license
 * token key is kept in a file in the app's files directory, and every other key is kept in private
 * SharedPreferences. The instance built from a LuminanceWrapper turns the wrapper's luminance
 * image into a black-and-white BitmapCanvas in binarize, caching the result in both the wrapper
 * and store. The other kinds only hold their constructor arguments, and putField lazily fills
 * holder with an EnumMap of decode hints.
 */
package app.calc;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.vellevo.pdf.MainActivity;

import app.calc.controls.ToggleListener;
import app.calc.controls.ValueStore;

import app.bits.BitmapCanvas;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import imaging.LuminanceWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

// Shared holder for several small objects; kind tells which one this instance is.
public final class LicenseStorage implements ValueStore, ToggleListener {
    /**
     * Set once per constructor: 0 list, 1 map and text, 2 file storage, 3 activity and view, 4
     * image wrapper, 5 text; toString switches on it.
     */
    public final int kind;
    /**
     * Holds the role's main object: a list, map, license File, View, LuminanceWrapper, or a lazily
     * created EnumMap.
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
        // Mode 0 opens the preferences as private to the app.
        this.store = context.getSharedPreferences("vellevo_license", 0);
    }

    public LicenseStorage(LuminanceWrapper wrapper) {
        this.kind = 4;
        this.holder = wrapper;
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
            case 4:
                try {
                    return binarize().toString();
                } catch (NotFoundException e) {
                    return "";
                }
            case 5:
                return (String) this.store;
            default:
                return super.toString();
        }
    }

    /**
     * Only valid on the kind 4 instance. Returns the canvas already in store, else the wrapper's
     * cached canvas, else builds one. Images at least 40 pixels in each direction get a threshold
     * per 8x8 block; smaller ones get a single threshold from a luminance histogram. Set pixels
     * mark dark luminance.
     */
    public BitmapCanvas binarize() throws NotFoundException {
        if (this.store == null) {
            LuminanceWrapper wrapper = (LuminanceWrapper) this.holder;
            BitmapCanvas canvas = wrapper.canvas;
            if (canvas == null) {
                RGBLuminanceSource src = wrapper.source;
                int width = src.getWidth();
                int height = src.getHeight();
                if (width >= 40 && height >= 40) {
                    byte[] buffer = src.getMatrix();
                    // Block counts round up, so width 100 gives 12 full blocks plus one, 13 in
                    // all.
                    int subWidth = width >> 3;
                    if ((width & 7) != 0) {
                        subWidth++;
                    }
                    int subHeight = height >> 3;
                    if ((height & 7) != 0) {
                        subHeight++;
                    }
                    // Blocks past the edge are moved back to start at width - 8 or height - 8, so
                    // the last block overlaps its neighbour instead of reading outside the buffer;
                    // for width 100 the thirteenth block starts at 92, not 96.
                    int maxY = height - 8;
                    int maxX = width - 8;
                    int[][] sums = (int[][]) Array.newInstance(Integer.TYPE, subHeight, subWidth);
                    for (int y = 0; y < subHeight; y++) {
                        int dy = y << 3;
                        if (dy > maxY) {
                            dy = maxY;
                        }
                        for (int x = 0; x < subWidth; x++) {
                            int dx = x << 3;
                            if (dx > maxX) {
                                dx = maxX;
                            }
                            int offset = (width * dy) + dx;
                            // Starting values of 255 and 0 make the first pixel set both min and
                            // max.
                            int localSum = 0;
                            int localMin = 255;
                            int localMax = 0;
                            int ly = 0;
                            loop4:
                            while (true) {
                                if (ly >= 8) {
                                    break;
                                }
                                for (int i = 0; i < 8; i++) {
                                    int pixel = buffer[offset + i] & 255;
                                    localSum += pixel;
                                    if (pixel < localMin) {
                                        localMin = pixel;
                                    }
                                    if (pixel > localMax) {
                                        localMax = pixel;
                                    }
                                }
                                // A range above 24 marks the block as having contrast.
                                if (localMax - localMin > 24) {
                                    // Enough contrast found; only the sum is needed for the remaining rows.
                                    ly++;
                                    offset += width;
                                    while (true) {
                                        if (ly >= 8) {
                                            break loop4;
                                        }
                                        for (int i2 = 0; i2 < 8; i2++) {
                                            localSum += buffer[offset + i2] & 255;
                                        }
                                        ly++;
                                        offset += width;
                                    }
                                } else {
                                    ly++;
                                    offset += width;
                                }
                            }
                            // Shifting by 6 divides by the 64 pixels of a block.
                            int localAvg = localSum >> 6;
                            // A flat block gets half its minimum, raised to the weighted average
                            // of the blocks above, left (counted twice) and above-left when its
                            // minimum lies below that average. This reads earlier entries, so it
                            // runs only when x and y are positive and relies on row-major order.
                            if (localMax - localMin <= 24) {
                                int thresh = localMin / 2;
                                if (y > 0 && x > 0) {
                                    int averageNeighborLuminance = (sums[y - 1][x] + (sums[y][x - 1] * 2) + sums[y - 1][x - 1]) / 4;
                                    if (localMin < averageNeighborLuminance) {
                                        thresh = averageNeighborLuminance;
                                    }
                                }
                                // sums holds per-block thresholds, not pixel sums, and later
                                // blocks read these entries.
                                sums[y][x] = thresh;
                            } else {
                                sums[y][x] = localAvg;
                            }
                        }
                    }
                    BitmapCanvas matrix = new BitmapCanvas(width, height);
                    // The 5x5 window of blocks around each block is clamped so its centre stays
                    // between 2 and count - 3. Sizes of at least 40 give at least 5 blocks, so the
                    // window always fits; with exactly 5 blocks, every block uses centre 2.
                    int maxSubY = subHeight - 3;
                    int maxSubX = subWidth - 3;
                    for (int y2 = 0; y2 < subHeight; y2++) {
                        int dy2 = y2 << 3;
                        if (dy2 > maxY) {
                            dy2 = maxY;
                        }
                        int my = y2 < 2 ? 2 : Math.min(y2, maxSubY);
                        for (int x2 = 0; x2 < subWidth; x2++) {
                            int dx2 = x2 << 3;
                            if (dx2 > maxX) {
                                dx2 = maxX;
                            }
                            int mx = x2 < 2 ? 2 : Math.min(x2, maxSubX);
                            int scratch = 0;
                            for (int i3 = -2; i3 <= 2; i3++) {
                                int[] row = sums[my + i3];
                                scratch += row[mx - 2] + row[mx - 1] + row[mx] + row[mx + 1] + row[mx + 2];
                            }
                            // The threshold is the mean of the 25 block values.
                            int threshold = scratch / 25;
                            int offset2 = (width * dy2) + dx2;
                            for (int ly2 = 0; ly2 < 8; ly2++) {
                                for (int lx = 0; lx < 8; lx++) {
                                    // Pixels at or below the threshold are set; overlapping edge
                                    // blocks can set a pixel twice, which is harmless since
                                    // nothing is cleared.
                                    if ((buffer[offset2 + lx] & 255) <= threshold) {
                                        matrix.set(dx2 + lx, dy2 + ly2);
                                    }
                                }
                                offset2 += width;
                            }
                        }
                    }
                    wrapper.canvas = matrix;
                } else {
                    // histogram is reused on the wrapper, so its 32 buckets are cleared first;
                    // each bucket covers 8 luminance levels.
                    int[] buckets = wrapper.histogram;
                    BitmapCanvas matrix2 = new BitmapCanvas(width, height);
                    // Grows the shared row buffer so getRow can fill a full row.
                    if (wrapper.buffer.length < width) {
                        wrapper.buffer = new byte[width];
                    }
                    for (int i4 = 0; i4 < 32; i4++) {
                        buckets[i4] = 0;
                    }
                    // Samples four rows, at 1/5 to 4/5 of the height, and only the middle three
                    // fifths of each row.
                    for (int i5 = 1; i5 < 5; i5++) {
                        byte[] row2 = src.getRow((height * i5) / 5, wrapper.buffer);
                        int right = (width * 4) / 5;
                        for (int j = width / 5; j < right; j++) {
                            buckets[(row2[j] & 255) >> 3] = buckets[(row2[j] & 255) >> 3] + 1;
                        }
                    }
                    int length = buckets.length;
                    int peak = 0;
                    int peakIdx = 0;
                    int max = 0;
                    // peak becomes the first tallest bucket, and peakIdx ends up holding that
                    // tallest count.
                    for (int tmp = 0; tmp < length; tmp++) {
                        int count = buckets[tmp];
                        if (count > max) {
                            peak = tmp;
                            max = count;
                        }
                        if (count > peakIdx) {
                            peakIdx = count;
                        }
                    }
                    int second = 0;
                    int secondScore = 0;
                    // The second peak maximises count times squared distance from the first,
                    // favouring a strong bucket far away over a near neighbour.
                    for (int tmp2 = 0; tmp2 < length; tmp2++) {
                        int dist = tmp2 - peak;
                        int score = buckets[tmp2] * dist * dist;
                        if (score > secondScore) {
                            second = tmp2;
                            secondScore = score;
                        }
                    }
                    if (peak > second) {
                        int tmp3 = peak;
                        peak = second;
                        second = tmp3;
                    }
                    // Peaks two or fewer buckets apart (length / 16 = 2) leave too little contrast
                    // and raise DecodeException.
                    if (second - peak <= length / 16) {
                        throw NotFoundException.getNotFoundInstance();
                    }
                    int threshold2 = second - 1;
                    int bestThreshold = threshold2;
                    int bestScore = -1;
                    int tmp4 = threshold2;
                    // Scans the buckets strictly between the peaks for the one maximising (tallest
                    // count - count) × (distance to second) × (distance to first)²; ties keep the
                    // higher bucket.
                    while (tmp4 > peak) {
                        int link = (peakIdx - buckets[tmp4]) * ((second - tmp4) * ((tmp4 - peak) * (tmp4 - peak)));
                        if (link > bestScore) {
                            bestThreshold = tmp4;
                            bestScore = link;
                        }
                        tmp4--;
                    }
                    // Converts the bucket index back to luminance, so bucket 12 gives 96.
                    int threshold3 = bestThreshold << 3;
                    byte[] buffer2 = src.getMatrix();
                    for (int y3 = 0; y3 < height; y3++) {
                        int offset3 = y3 * width;
                        for (int x3 = 0; x3 < width; x3++) {
                            // In this path, pixels strictly below the threshold are set.
                            if ((buffer2[offset3 + x3] & 255) < threshold3) {
                                matrix2.set(x3, y3);
                            }
                        }
                    }
                    wrapper.canvas = matrix2;
                }
                canvas = wrapper.canvas;
            }
            // Caching the canvas in store makes later calls return it directly.
            this.store = canvas;
        }
        return (BitmapCanvas) this.store;
    }
}
