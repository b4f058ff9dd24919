/*
 * Runnable with three behaviours chosen by mode. Mode 0 toggles the geometry marker whose index is
 * the value argument: it removes an existing one, or creates one and moves it to the end of the
 * draw order. It then redraws, runs the view's removal listener and may reset the pen's tool.
 * Modes 1 and above select tool 3, store the argument as penStyle and reapply the board
 * transforms.
 */
package app.drawing;

import com.vellevo.pdf.GeometryView;
import com.vellevo.pdf.MainActivity;

public final class MarkerToggleTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final int value;
    public final PenSettings state;

    public MarkerToggleTask(MainActivity activity, int value, PenSettings state) {
        // The three-argument constructor always builds mode 0, the toggle.
        this.mode = 0;
        this.activity = activity;
        this.value = value;
        this.state = state;
    }

    public MarkerToggleTask(MainActivity activity, PenSettings state, int value, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.state = state;
        this.value = value;
    }

    @Override
    public void run() {
        int mode = this.mode;
        PenSettings target = this.state;
        MainActivity activity = this.activity;
        switch (mode) {
            case 0: {
                GeometryView board = activity.geometry;
                Marker[] markers = board.items;
                if (markers[value] != null) {
                    markers[value] = null;
                } else {
                    Marker marker = new Marker(value);
                    marker.x = board.getWidth() / 2.0f;
                    // Index 2 sits at 62% of the view height and every other index at 45%; on a
                    // 1000 px tall view that is 620 versus 450.
                    marker.y = board.getHeight() * (value == 2 ? 0.62f : 0.45f);
                    // Scale is 50 times the view's pixelsPerMm value; index 3 is then moved left
                    // by half of it.
                    marker.scale = board.pixelsPerMm * 50.0f;
                    if (value == 3) {
                        marker.x -= marker.scale / 2.0f;
                    }
                    markers[value] = marker;
                    // Move this marker to the end of the draw order.
                    int[] order = board.drawOrder;
                    // Compacts every other id toward the front in its existing order, then writes
                    // value into the last slot. For example, {0,2,1,3} with value 2 becomes
                    // {0,1,3,2}.
                    int count = 0;
                    for (int id : order) {
                        if (id != value) {
                            order[count++] = id;
                        }
                    }
                    order[order.length - 1] = value;
                }
                board.invalidate();
                // The listener runs after every toggle, whether the marker was added or removed.
                Runnable removeListener = board.onRemoveListener;
                if (removeListener != null) {
                    removeListener.run();
                }
                // Only after an add, a tool other than 0, 1, 7 or 8 is reset to 0.
                if (activity.geometry.items[value] != null) {
                    int tool = target.tool;
                    if (tool != 0 && tool != 7 && tool != 8 && tool != 1) {
                        target.tool = 0;
                    }
                }
                return;
            }
            // Mode 1 and the default branch perform the same three steps.
            case 1: {
                target.tool = 3;
                target.penStyle = value;
                activity.board.refresh();
                return;
            }
            default: {
                target.tool = 3;
                target.penStyle = value;
                activity.board.refresh();
            }
        }
    }
}
