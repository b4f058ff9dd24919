/*
 * Binarizer state for one luminance image: its source, the black-and-white canvas once made, and
 * the histogram buckets and row buffer that LicenseStorage.binarize reuses.
 */
package imaging;

import app.bits.BitmapCanvas;
import com.google.zxing.RGBLuminanceSource;

public final class LuminanceWrapper {
    public final RGBLuminanceSource source;
    public BitmapCanvas canvas;
    public final int[] histogram = new int[32];
    public byte[] buffer = new byte[0];

    public LuminanceWrapper(RGBLuminanceSource source) {
        this.source = source;
    }
}
