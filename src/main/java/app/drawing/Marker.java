/*
 * Mutable position, rotation (degrees) and scale of one geometry marker, identified by a fixed index.
 */
package app.drawing;

public final class Marker {
    public float x;
    public float y;
    public float rotation;
    public float scale;
    public final int index;

    public Marker(int index) {
        this.index = index;
    }
}
