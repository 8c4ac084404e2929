package g6;

import android.graphics.Bitmap;

import d6.FilterGroup;

/**
 * A root of the filter graph: holds the current frame and sends it down on each render pass.
 */
public abstract class BaseImageSource extends FilterGroup {
    protected volatile Bitmap frame;

    public int getWidth() {
        return frame == null ? 0 : frame.getWidth();
    }

    public int getHeight() {
        return frame == null ? 0 : frame.getHeight();
    }

    public void render() {
        Bitmap current = frame;
        if (current != null) {
            newFrame(current);
        }
    }
}
