package welvenor.filter.output;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;

import project.android.imageprocessing.FastImageProcessingView;

import v4.VideoEncoder;

/**
 * The preview: shows the frames that reach the end of the chain, and hands the recorded ones to
 * the encoder attached to it.
 */
public class ImageProcessingView extends FastImageProcessingView {
    private volatile Bitmap frame;
    private volatile VideoEncoder encoder;

    public ImageProcessingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The encoder that this view's output is recorded into; textureId -1 is the view's own output.
     */
    public void attachEncoder(VideoEncoder encoder, int textureId) {
        this.encoder = encoder;
    }

    /**
     * Shows a frame. While recording into the attached encoder, the frame is encoded too.
     */
    public void showFrame(Bitmap frame, VideoEncoder recording) {
        this.frame = frame;
        postInvalidate();
        if (recording != null && recording == encoder) {
            recording.encodeFrame(frame);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap current = frame;
        if (current != null) {
            canvas.drawBitmap(current, null, new Rect(0, 0, getWidth(), getHeight()), null);
        }
    }
}
