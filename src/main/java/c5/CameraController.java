/*
 * Drives an android.hardware.Camera as the source of a filter graph. Opening the camera reports
 * the preview size, registers this object for preview callbacks, attaches the SurfaceTexture and
 * starts the preview. Each NV21 callback is converted to an ARGB bitmap and rotated when the
 * portrait orientation is set. It is then stored as the current frame, followed by a render
 * request on the preview view. The constructor opens the camera at once, so frames can start
 * arriving as soon as the object is built.
 */
package c5;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import java.io.IOException;
import java.util.List;

import d5.EffectListener;

import g6.CameraViewImpl;

import welvenor.filter.output.ImageProcessingView;

/**
 * The camera's NV21 preview frames become the frames of the graph; each new one renders.
 */
public class CameraController extends CameraViewImpl implements Camera.PreviewCallback {
    public interface SizeListener {
        void onPreviewSizeChanged(float width, float height);
    }

    private final ImageProcessingView preview;
    private final SizeListener sizeListener;
    /**
     * The camera delivers preview frames only once it has a surface to draw them on.
     */
    private final SurfaceTexture texture = new SurfaceTexture(0);

    public CameraController(ImageProcessingView preview, SizeListener sizeListener) {
        this.preview = preview;
        this.sizeListener = sizeListener;
        openCamera();
    }

    @Override
    protected void openCamera() {
        camera = Camera.open(cameraId());
        Camera.Size size = camera.getParameters().getPreviewSize();
        previewWidth = size.width;
        previewHeight = size.height;
        // The listener hears the unrotated preview size, before any frame arrives.
        sizeListener.onPreviewSizeChanged(previewWidth, previewHeight);
        camera.setPreviewCallback(this);
        try {
            camera.setPreviewTexture(texture);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        camera.startPreview();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Bitmap picture = nv21ToBitmap(data, previewWidth, previewHeight);
        // Orientation 1 turns landscape frames upright, by 90 degrees for the back camera and 270
        // for the front.
        if (orientation == 1) {
            picture = EffectListener.rotate(picture, frontFacing ? 270 : 90);
        }
        frame = picture;
        preview.requestRender();
    }

    /**
     * Switches the torch on or off, on a camera that has one.
     */
    public void toggleFlash() {
        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedFlashModes();
        if (modes == null || !modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            return;
        }
        // Only torch and off are toggled, so any other current mode turns the torch on.
        boolean on = Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode());
        parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(parameters);
    }

    /**
     * NV21: the Y plane, then V and U interleaved at half size. BT.601 to ARGB.
     */
    public static Bitmap nv21ToBitmap(byte[] data, int width, int height) {
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Each chroma row serves two luma rows; for 640x480, row y=3 reads its chroma from
            // offset 307200 + 640.
            int chroma = width * height + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                int c = (data[y * width + x] & 0xff) - 16;
                // x & ~1 makes each pair of columns share one V,U pair, so x=5 reads V at column
                // offset 4 and U at 5.
                int v = (data[chroma + (x & ~1)] & 0xff) - 128;
                int u = (data[chroma + (x & ~1) + 1] & 0xff) - 128;
                // Fixed point scaled by 256, with +128 to round: Y=235 with neutral chroma gives
                // (298*219+128)>>8 = 255.
                int r = clamp((298 * c + 409 * v + 128) >> 8);
                int g = clamp((298 * c - 100 * u - 208 * v + 128) >> 8);
                int b = clamp((298 * c + 516 * u + 128) >> 8);
                pixels[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
