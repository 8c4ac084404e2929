/*
 * Captures one frame from the filter chain as a photo on request. takePicture stores a pending
 * rotation. The next frame passing through process is rotated and sent to the activity's
 * saveBitmap on the UI thread, and the pending value is cleared. Every frame still continues
 * unchanged to the targets.
 */
package d5;

import android.graphics.Bitmap;

import d6.FilterGroup;

import welvenor.filter.camera.CameraActivity;

/**
 * Takes the next filtered frame as a photo, turned by the requested rotation, and gives it to the
 * camera screen on its UI thread.
 */
public class EffectListener extends FilterGroup {
    private final CameraActivity activity;
    private volatile int pendingRotation = -1;

    public EffectListener(CameraActivity activity) {
        this.activity = activity;
    }

    public void takePicture(int rotation) {
        // floorMod keeps the value in 0..359, so -90 becomes 270 and -1 can only mean that no
        // photo is requested.
        pendingRotation = Math.floorMod(rotation, 360);
    }

    @Override
    protected Bitmap process(Bitmap frame) {
        int rotation = pendingRotation;
        if (rotation >= 0) {
            pendingRotation = -1;
            final Bitmap photo = rotate(frame, rotation);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.saveBitmap(photo);
                }
            });
        }
        return frame;
    }

    /**
     * Turns the frame clockwise by the nearest quarter turn to degrees (0 to 359).
     */
    public static Bitmap rotate(Bitmap frame, int degrees) {
        // Rounds to the nearest quarter turn: 100 gives 1, while 315 rounds 3.5 up to 4 and wraps
        // to 0.
        int turns = Math.round(degrees / 90f) % 4;
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] in = new int[width * height];
        frame.getPixels(in, 0, width, 0, 0, width, height);
        int outWidth = turns % 2 == 0 ? width : height;
        int outHeight = turns % 2 == 0 ? height : width;
        int[] out = new int[in.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int tx = x, ty = y;
                if (turns == 1) {
                    // A quarter turn clockwise sends column x to row x and row y to column
                    // height-1-y.
                    tx = height - 1 - y;
                    ty = x;
                } else if (turns == 2) {
                    tx = width - 1 - x;
                    ty = height - 1 - y;
                } else if (turns == 3) {
                    tx = y;
                    ty = width - 1 - x;
                }
                out[ty * outWidth + tx] = in[y * width + x];
            }
        }
        return Bitmap.createBitmap(out, outWidth, outHeight, Bitmap.Config.ARGB_8888);
    }
}
