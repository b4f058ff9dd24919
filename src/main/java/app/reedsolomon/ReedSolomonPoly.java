/*
 * Represents polynomials whose leading zeros are stripped on construction, so degree and isZero
 * read directly off the first coefficient, and zero is stored as {0}. Addition is XOR and products
 * use field multiplication, and every operation returns a new polynomial.
 */
package app.reedsolomon;

/** Polynomial over a ReedSolomonField, coefficients from the highest degree down. */
public final class ReedSolomonPoly {
    public final ReedSolomonField field;
    public final int[] coefficients;

    public ReedSolomonPoly(ReedSolomonField field, int[] coefficients) {
        this.field = field;
        int first = 0;
        while (first < coefficients.length - 1 && coefficients[first] == 0) first++;
        // All-zero input stops one short of the end, so it keeps a single 0 rather than an empty
        // array.
        this.coefficients = java.util.Arrays.copyOfRange(coefficients, first, coefficients.length);
    }

    public int degree() { return coefficients.length - 1; }

    public boolean isZero() { return coefficients[0] == 0; }

    /**
     * Degree counts from the end of the array, so getCoefficient(0) is the constant term.
     */
    public int getCoefficient(int degree) { return coefficients[coefficients.length - 1 - degree]; }

    public ReedSolomonPoly addOrSubtract(ReedSolomonPoly other) {
        int[] big = coefficients.length >= other.coefficients.length ? coefficients : other.coefficients;
        int[] small = big == coefficients ? other.coefficients : coefficients;
        int[] sum = big.clone();
        // The shorter array is aligned to the low-degree end, so terms of equal degree are XORed
        // together.
        for (int i = 0, d = big.length - small.length; i < small.length; i++) sum[d + i] ^= small[i];
        return new ReedSolomonPoly(field, sum);
    }

    public ReedSolomonPoly multiply(ReedSolomonPoly other) {
        int[] p = new int[coefficients.length + other.coefficients.length - 1];
        for (int i = 0; i < coefficients.length; i++)
            for (int j = 0; j < other.coefficients.length; j++)
                p[i + j] ^= field.multiply(coefficients[i], other.coefficients[j]);
        return new ReedSolomonPoly(field, p);
    }

    public ReedSolomonPoly multiplyByMonomial(int degree, int coefficient) {
        int[] p = new int[coefficients.length + degree];
        // Multiplying by x^degree leaves degree zeros at the low end; a zero coefficient collapses
        // to {0} through the constructor.
        for (int i = 0; i < coefficients.length; i++) p[i] = field.multiply(coefficients[i], coefficient);
        return new ReedSolomonPoly(field, p);
    }
}
