package app.qrencoder;

/** One Reed-Solomon block: its data codewords and their EC codewords. */
public final class BlockData {
    public final byte[] data;
    public final byte[] ecBytes;

    public BlockData(byte[] data, byte[] ecBytes) {
        this.data = data;
        this.ecBytes = ecBytes;
    }
}
