package app.qrformat;

/** A group of Reed-Solomon blocks in a version's table. */
public final class EcBlockGroup {
    public final int count;

    public EcBlockGroup(int count) { this.count = count; }
}
