/*
 * Wraps a single object and casts it to whatever type the interface being called expects. That is
 * a bitmap for write, a rational divisor or a wrapped decimal operation for the exact apply, a
 * decimal divisor for the decimal apply, a cancellation signal for onProgress, and a context for
 * loadFonts. Calling a method whose expected type differs from the stored value fails with a
 * ClassCastException.
 */
package app.calc.ops;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.CancellationSignal;


import algebra.Rational;
import algebra.SurdSum;
import app.activation.DeviceIdentity;
import app.activation.LicenseGate;
import app.calc.CalcEngine;
import app.calc.math.BigDecimalMath;
import app.calc.math.CalcException;
import app.drawing.ItemMatcher;
import app.drawing.StreamWriter;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.List;

/**
 * A small multi-purpose callback holding a single {@link #value} whose meaning depends on the interface
 * being called: a bitmap to write, a divisor, a wrapped decimal operation, a cancellation signal or a
 * context.
 *
 * <p>{@link #kind}==1 — exact division by {@link #value} (a rational).</p>
 */
public final class BitmapHolder implements DecimalUnaryOp, IntervalUnaryOp, StreamWriter, ItemMatcher {
    public final int kind;
    public final Object value;

    public BitmapHolder(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public void write(OutputStream outputStream) {
        Bitmap bitmap = (Bitmap) this.value;
        // Writes the bitmap as PNG; PNG is lossless, so Android ignores the quality argument of
        // 100.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
    }

    @Override
    public final SurdSum apply(SurdSum surdSum, CalcEngine calcEngine) throws CalcException {
        switch (this.kind) {
            case 1:
                // Kind 1 divides exactly by the stored rational.
                return SurdSum.divide(surdSum, SurdSum.ofRational((Rational) this.value));
            default: // a wrapped decimal operation
                // Any other kind runs the stored decimal operation on the decimal value of the
                // input and converts the result back into exact form through the parser.
                return Parser.toExactNumber(((DecimalUnaryOp) this.value).apply(surdSum.toDecimal(), calcEngine));
        }
    }

    @Override
    public final BigDecimal apply(BigDecimal bigDecimal, CalcEngine calcEngine) throws CalcException {
        // The decimal form ignores kind and always divides by the stored value, so that value must
        // be a BigDecimal whenever this method is called.
        return BigDecimalMath.divide(bigDecimal, (BigDecimal) this.value);
    }

    @Override
    public boolean onProgress(int element) {
        // Ignores the element and matches everything until the stored signal has been cancelled.
        return !((CancellationSignal) this.value).isCanceled();
    }

    public List loadFonts() {
        // The stored value must be a Context here; it is passed with the license gate's product
        // name to look up device identities.
        return DeviceIdentity.identities((Context) this.value, LicenseGate.productName);
    }
}
