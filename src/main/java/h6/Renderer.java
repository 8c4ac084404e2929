package h6;

import android.graphics.Bitmap;

import d6.FilterGroup;

/**
 * The end of a chain: hands each frame to its listener as a copy the listener may keep.
 */
public class Renderer extends FilterGroup {
    public interface RenderListener {
        void onBitmapCreated(Bitmap bitmap);
    }

    private final RenderListener listener;

    public Renderer(RenderListener listener) {
        this.listener = listener;
    }

    @Override
    protected Bitmap process(Bitmap frame) {
        listener.onBitmapCreated(frame.copy(Bitmap.Config.ARGB_8888, false));
        return frame;
    }
}
