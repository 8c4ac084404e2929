package g6;

import android.hardware.Camera;

/**
 * A camera as the root of a filter graph: its preview frames are the frames.
 */
public abstract class CameraView extends BaseImageSource {
    protected Camera camera;
    protected int previewWidth;
    protected int previewHeight;
    /**
     * 1 turns the landscape sensor's frames upright for a portrait screen.
     */
    protected int orientation = 0;

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }
}
