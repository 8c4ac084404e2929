/*
 * Zoomable image view that shows bitmaps handed over by the renderer, counter-rotated by the
 * target degree. setDegree turns the currently shown bitmap by the shortest difference to a new
 * degree, while setDegreeInstant only records the new degree and redraws. setImageBitmap picks a
 * scale type from how the image's shape compares with the display's.
 */
package welvenor.filter.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;

import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;

import h6.Renderer;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

public class ImageViewTarget extends ImageViewTouch implements Renderer.RenderListener {
    Activity activity;
    private int lastDegree = 0;
    private int previousDegree = 0;
    private int targetDegree = 0;
    private boolean clockwise = false;
    private long animationStart = 0;
    private long animationEnd = 0;

    @Override
    public void onBitmapCreated(Bitmap bitmap) {
        // A target of 0 skips the rotated copy; otherwise the rendered bitmap is turned by the
        // negative target degree.
        if (targetDegree != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(-targetDegree);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0,
                    bitmap.getWidth(), bitmap.getHeight(),
                    matrix, true);
        }
        final Bitmap finalBitmap = bitmap;
        // The image is set on the UI thread because Android views may only be changed there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageViewTarget.this.setDisplayType(DisplayType.FIT_TO_SCREEN);
                ImageViewTarget.this.setAdjustViewBounds(true);
                ImageViewTarget.this.setImageBitmap(finalBitmap);
            }
        });
    }

    public ImageViewTarget(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context must be an Activity, or this cast throws.
        activity = (Activity) context;
    }

    public void setDegree(int degree) {
        // Degrees are normalised into the positive range: -90 gives (-90 % 360) + 360 = 270.
        if (degree >= 0) {
            degree = degree % 360;
        } else {
            degree = (degree % 360) + 360;
        }
        targetDegree = degree;


        previousDegree = lastDegree;
        animationStart = AnimationUtils.currentAnimationTimeMillis();
        // The difference is folded to the shortest turn: from 270 to 0 gives -270, plus 360 is 90;
        // from 0 to 270 gives 270, minus 360 is -90. A 90-degree turn gives 90 * 1000 / 540 = 166
        // ms.
        int diff = targetDegree - lastDegree;
        if (diff < 0) diff += 360;
        if (diff > 180) diff -= 360;
        clockwise = (diff >= 0);
        animationEnd = animationStart
                + Math.abs(diff) * 1000 / 540;

        // The current drawable must be a FastBitmapDrawable; only the difference is applied,
        // because the shown bitmap already carries the previous rotation.
        Bitmap image = ((FastBitmapDrawable) this.getDrawable()).getBitmap();

        Matrix matrix = new Matrix();
        matrix.postRotate(-diff);

        setImageBitmap(Bitmap.createBitmap(image, 0, 0,
                image.getWidth(), image.getHeight(),
                matrix, true));

        lastDegree = degree;
    }

    public void setDegreeInstant(int degree) {
        if (degree >= 0) {
            degree = degree % 360;
        } else {
            degree = (degree % 360) + 360;
        }
        // Returns early when the degree is unchanged; unlike setDegree, the bitmap is not rotated,
        // only the degree is recorded and the view redrawn.
        if (degree == targetDegree) return;
        targetDegree = degree;
        previousDegree = lastDegree;
        animationStart = AnimationUtils.currentAnimationTimeMillis();

        int diff = targetDegree - lastDegree;
        if (diff < 0) diff += 360;
        if (diff > 180) diff -= 360;
        clockwise = (diff >= 0);
        animationEnd = animationStart;

        invalidate();
        lastDegree = degree;
    }

    @Override
    public void setImageBitmap(Bitmap image) {
        super.setImageBitmap(image, null, ZOOM_INVALID, ZOOM_INVALID);
        Display display = ((WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        Point size = new Point();

        display.getSize(size);

        // With a 1080 by 1920 display the screen ratio is 1.78; a 1000 by 1500 image has ratio
        // 1.5, so it is pinned to the top with FIT_START, while landscape images or ones taller
        // than the screen are centred.
        float screenRatio = (float) size.y / (float) size.x;
        float imageRatio = (float) image.getHeight() / (float) image.getWidth();
        if (imageRatio > 1 && imageRatio < screenRatio) {
            setScaleType(ScaleType.FIT_START);
        } else {
            setScaleType(ScaleType.FIT_CENTER);
        }
    }
}
