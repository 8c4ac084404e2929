package g6;

import android.graphics.Bitmap;

import project.android.imageprocessing.FastImageProcessingView;

/**
 * A still image as the root of a graph rendered in the given view.
 */
public class ImageSource extends BaseImageSource {
    public ImageSource(FastImageProcessingView view, Bitmap bitmap) {
        frame = bitmap;
    }
}
