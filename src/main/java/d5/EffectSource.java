package d5;

import android.graphics.Bitmap;

import c6.ImagePipeline;
import d6.FilterGroup;

import v4.VideoEncoder;

import welvenor.filter.output.ImageProcessingView;

/**
 * The screen end of a chain: shows each frame in the pipeline's view and, between startRecording
 * and stopRecording, records it.
 */
public class EffectSource extends FilterGroup {
    private final ImagePipeline pipeline;
    private volatile VideoEncoder encoder;

    public EffectSource(ImagePipeline pipeline) {
        this.pipeline = pipeline;
    }

    public void startRecording(VideoEncoder encoder) {
        this.encoder = encoder;
    }

    public void stopRecording() {
        encoder = null;
    }

    @Override
    protected Bitmap process(Bitmap frame) {
        ((ImageProcessingView) pipeline.getView()).showFrame(frame, encoder);
        return frame;
    }
}
