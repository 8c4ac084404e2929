package d6;

import android.graphics.Bitmap;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A node of the filter graph. Each frame goes through this node's own work and then to every
 * target. Targets may change while a frame is passing, so the list is copied on write.
 */
public class FilterGroup {
    private final CopyOnWriteArrayList<FilterGroup> targets = new CopyOnWriteArrayList<FilterGroup>();

    public void addTarget(FilterGroup target) {
        targets.addIfAbsent(target);
    }

    public void removeTarget(FilterGroup target) {
        targets.remove(target);
    }

    /**
     * Runs this node's work on the frame and passes the result on.
     */
    public void newFrame(Bitmap frame) {
        Bitmap output = process(frame);
        for (FilterGroup target : targets) {
            target.newFrame(output);
        }
    }

    /**
     * The node's own work; the base node passes the frame through unchanged.
     */
    protected Bitmap process(Bitmap frame) {
        return frame;
    }

    /**
     * Called by the pipeline for a node handed over for disposal.
     */
    public void destroy() {
        targets.clear();
    }
}
