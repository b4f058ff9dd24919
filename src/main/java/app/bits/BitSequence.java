/*
 * Stores bits in a boolean array that at least doubles whenever it runs out of room; appendBits
 * writes the lowest numBits of a value, highest bit first.
 */
package app.bits;

/** Growable bit array, filled most significant bit first. */
public final class BitSequence {
    public int size;
    private boolean[] bits = new boolean[64];

    public void ensureCapacity(int n) {
        if (n > bits.length) bits = java.util.Arrays.copyOf(bits, Math.max(n, bits.length * 2));
    }

    public void appendBit(boolean bit) { ensureCapacity(size + 1); bits[size++] = bit; }

    public void appendBits(int value, int numBits) {
        for (int i = numBits - 1; i >= 0; i--) appendBit(((value >> i) & 1) == 1);
    }

    public boolean getBit(int i) { return bits[i]; }

    /**
     * Rounds up to whole bytes, so 9 bits give (9 + 7) / 8 = 2.
     */
    public int sizeInBytes() { return (size + 7) / 8; }
}
