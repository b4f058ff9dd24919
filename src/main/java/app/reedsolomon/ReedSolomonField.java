/*
 * Builds the exponent and logarithm tables of GF(256) once per field, so multiply and inverse
 * become table lookups. Monomials and the constant polynomial one are created against this field.
 */
package app.reedsolomon;

/** GF(256) with primitive polynomial 0x11D and generator base 0, as QR codes use. */
public final class ReedSolomonField {
    public static final ReedSolomonField QR_CODE_FIELD = new ReedSolomonField(0x11D, 0);

    public final int[] expTable = new int[256];
    private final int[] logTable = new int[256];
    public final int generatorBase;
    public final ReedSolomonPoly one;

    private ReedSolomonField(int primitive, int generatorBase) {
        this.generatorBase = generatorBase;
        for (int i = 0, x = 1; i < 256; i++) {
            expTable[i] = x;
            x <<= 1;
            // Reducing by the primitive polynomial keeps x below 256.
            if (x >= 256) x ^= primitive;
        }
        // Only 255 exponents are distinct, so the log table is filled from the first 255 entries;
        // log of 0 is never looked up by multiply or inverse.
        for (int i = 0; i < 255; i++) logTable[expTable[i]] = i;
        one = new ReedSolomonPoly(this, new int[]{1});
    }

    public int multiply(int a, int b) {
        // Logs add modulo 255; for example, 2 * 2 = exp[1 + 1] = 4.
        return a == 0 || b == 0 ? 0 : expTable[(logTable[a] + logTable[b]) % 255];
    }

    public int inverse(int a) {
        if (a == 0) throw new ArithmeticException();
        return expTable[255 - logTable[a]];
    }

    public ReedSolomonPoly buildMonomial(int degree, int coefficient) {
        int[] c = new int[degree + 1];
        c[0] = coefficient;
        return new ReedSolomonPoly(this, c);
    }
}
