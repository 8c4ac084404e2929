package v4;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * One MP4 file and the encoders writing into it. The encoders join in their constructors; start
 * prepares them, startWriting lets them write, and stop ends them and closes the file. The file's
 * tracks start once every encoder has given its format.
 */
public class MediaMuxer {
    private final android.media.MediaMuxer muxer;
    private final ArrayList<MediaEncoder> encoders = new ArrayList<MediaEncoder>();
    private int tracks = 0;
    private volatile boolean started = false;
    private volatile boolean running = false;

    public MediaMuxer(String path) throws IOException {
        muxer = new android.media.MediaMuxer(path, android.media.MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    void addEncoder(MediaEncoder encoder) {
        encoders.add(encoder);
    }

    /**
     * Prepares every encoder; each reports through its listener's onEncoderPrepared.
     */
    public void start() throws IOException {
        running = true;
        for (MediaEncoder encoder : new ArrayList<MediaEncoder>(encoders)) {
            encoder.prepare();
        }
    }

    public void startWriting() {
        for (MediaEncoder encoder : encoders) {
            encoder.startWriting();
        }
    }

    /**
     * Ends and drains every encoder and closes the file, on the calling thread.
     */
    public void stop() {
        for (MediaEncoder encoder : encoders) {
            encoder.stop();
        }
        synchronized (this) {
            if (started) {
                muxer.stop();
            }
            muxer.release();
        }
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    boolean isStarted() {
        return started;
    }

    synchronized int addTrack(MediaFormat format) {
        int track = muxer.addTrack(format);
        if (++tracks == encoders.size()) {
            muxer.start();
            started = true;
        }
        return track;
    }

    synchronized void writeSample(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        muxer.writeSampleData(track, data, info);
    }
}
