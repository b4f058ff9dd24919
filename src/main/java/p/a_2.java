/*
 * QR reader for licence images: method a finds and decodes the QR symbol in the image that
 * LicenseStorage binarizes, handing detection and decoding to ZXing, and returns the decoded
 * text in the result's text slot.
 */
package p;

import app.bits.BitmapCanvas;
import app.calc.LicenseStorage;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.Decoder;
import com.google.zxing.qrcode.detector.Detector;
import java.util.Map;
import licensing.LicenseResult;

public final class a_2 {
    public LicenseResult a(LicenseStorage image, Map<DecodeHintType, ?> hints) throws ReaderException {
        BitmapCanvas canvas = image.binarize();
        BitMatrix bits = new BitMatrix(canvas.width, canvas.height);
        for (int y = 0; y < canvas.height; y++)
            for (int x = 0; x < canvas.width; x++)
                if (canvas.get(x, y)) bits.set(x, y);
        String text = new Decoder().decode(new Detector(bits).detect(hints).getBits(), hints).getText();
        return new LicenseResult(true, text, null, null);
    }
}
