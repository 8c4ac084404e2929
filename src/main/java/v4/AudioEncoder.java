/*
 * Supplies the microphone track of a recording. createCodec configures an AAC-LC mono 44.1 kHz
 * encoder at 64 kbps and builds the AudioRecord, so prepare must come before startWriting.
 * startWriting starts recording and a reader thread whose loop feeds PCM to encode until writing
 * turns false. stop joins that thread before the base class's end-of-stream step.
 */
package v4;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import java.io.IOException;

/**
 * Records the microphone (AudioRecord, mono 16-bit) on its own thread and encodes it as
 * "audio/mp4a-latm".
 */
public class AudioEncoder extends MediaEncoder implements Runnable {
    static final String MIME = "audio/mp4a-latm";
    static final int SAMPLE_RATE = 44100;
    private AudioRecord record;
    private Thread thread;

    public AudioEncoder(MediaMuxer muxer, Listener listener) {
        super(muxer, listener);
    }

    @Override
    protected MediaCodec createCodec() throws IOException {
        MediaFormat format = MediaFormat.createAudioFormat(MIME, SAMPLE_RATE, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
        MediaCodec codec = MediaCodec.createEncoderByType(MIME);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // The record buffer is the reported minimum or 4096 bytes, whichever is larger.
        record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 4096));
        return codec;
    }

    @Override
    void startWriting() {
        super.startWriting();
        record.startRecording();
        thread = new Thread(this, "AudioEncoder");
        thread.start();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[2048];
        long samples = 0;
        while (writing) {
            int read = record.read(buffer, 0, buffer.length);
            if (read > 0) {
                // Timestamps come from the number of samples read, not from the clock: after 1024
                // samples the next is 1024 * 1000000 / 44100 = 23219 µs.
                encode(buffer, read, samples * 1000000L / SAMPLE_RATE, 0);
                // Two bytes make one 16-bit mono sample.
                samples += read / 2;
            }
        }
    }

    @Override
    void stop() {
        writing = false;
        if (thread != null) {
            try {
                // Joining first keeps the reader from calling encode while the base stop sends end
                // of stream.
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            record.stop();
        }
        record.release();
        super.stop();
    }
}
