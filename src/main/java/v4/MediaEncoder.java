package v4;

import android.media.MediaCodec;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * An encoder writing one track of a MediaMuxer.
 */
public abstract class MediaEncoder {
    public interface Listener {
        void onEncoderPrepared(MediaEncoder encoder);

        void onEncoderStopped(MediaEncoder encoder);

        /**
         * The encoder failed while writing; the recording has to end.
         */
        void onRecordingFinished(MediaEncoder encoder);
    }

    private static final long TIMEOUT_US = 10000;
    /**
     * How many empty waits a drain at the end of the stream takes before it gives up.
     */
    private static final int END_WAITS = 100;

    protected final MediaMuxer muxer;
    protected final Listener listener;
    protected MediaCodec codec;
    protected volatile boolean writing = false;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private int track = -1;
    private long lastTime = 0;

    protected MediaEncoder(MediaMuxer muxer, Listener listener) {
        this.muxer = muxer;
        this.listener = listener;
        muxer.addEncoder(this);
    }

    /**
     * A configured codec for this track.
     */
    protected abstract MediaCodec createCodec() throws IOException;

    void prepare() throws IOException {
        codec = createCodec();
        codec.start();
        listener.onEncoderPrepared(this);
    }

    void startWriting() {
        writing = true;
    }

    void stop() {
        writing = false;
        encode(new byte[0], 0, lastTime, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        codec.stop();
        codec.release();
        listener.onEncoderStopped(this);
    }

    /**
     * Queues one input buffer and writes what the codec has ready.
     */
    protected void encode(byte[] data, int length, long timeUs, int flags) {
        try {
            int index = codec.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                ByteBuffer input = codec.getInputBuffer(index);
                input.clear();
                length = Math.min(length, input.remaining());
                input.put(data, 0, length);
                codec.queueInputBuffer(index, 0, length, timeUs, flags);
                lastTime = timeUs;
            }
            drain(flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        } catch (IllegalStateException e) {
            writing = false;
            listener.onRecordingFinished(this);
        }
    }

    /**
     * Once this track is added, its output waits in the codec until the file has started.
     */
    private void drain(boolean endOfStream) {
        int waits = 0;
        while (track < 0 || muxer.isStarted()) {
            int index = codec.dequeueOutputBuffer(info, endOfStream ? TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                track = muxer.addTrack(codec.getOutputFormat());
            } else if (index >= 0) {
                ByteBuffer output = codec.getOutputBuffer(index);
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && track >= 0) {
                    output.position(info.offset);
                    output.limit(info.offset + info.size);
                    muxer.writeSample(track, output, info);
                }
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            } else if (!endOfStream || ++waits > END_WAITS) {
                return;
            }
        }
    }
}
