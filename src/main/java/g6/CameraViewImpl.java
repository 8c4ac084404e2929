package g6;

import android.hardware.Camera;
import android.view.MotionEvent;

/**
 * Opens and releases the camera facing the chosen way, and focuses on a touch.
 */
public abstract class CameraViewImpl extends CameraView {
    protected boolean frontFacing = false;

    /**
     * Opens the camera facing the chosen way and starts its preview.
     */
    protected abstract void openCamera();

    /**
     * Reopens the camera facing the other way.
     */
    public void setFrontFacing(boolean frontFacing) {
        this.frontFacing = frontFacing;
        pause();
        resume();
    }

    public void handleTouch(MotionEvent event) {
        if (camera != null && event.getAction() == MotionEvent.ACTION_DOWN) {
            camera.autoFocus(null);
        }
    }

    public void pause() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void resume() {
        if (camera == null) {
            openCamera();
        }
    }

    /**
     * The id of the first camera facing the chosen way; opening fails when there is none.
     */
    protected int cameraId() {
        int wanted = frontFacing ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == wanted) {
                return id;
            }
        }
        throw new RuntimeException("No camera facing " + (frontFacing ? "front" : "back"));
    }
}
