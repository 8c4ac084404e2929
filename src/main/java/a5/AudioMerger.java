/*
 * Builds a new MP4 from two existing files without re-encoding, copying the first video track of
 * the recording and the first audio track of the source sample by sample into a MediaMuxer. Both
 * tracks are added before the muxer starts, then all video samples are written, then all audio
 * samples, and the muxer is stopped. The finally block releases the muxer and both extractors
 * whether or not the copy succeeds.
 */
package a5;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Joins the video track of a recording and the audio track of its source into a new MP4.
 */
public abstract class AudioMerger {
    public static void mergeAudio(String sourceWithAudio, String recording, String out) throws IOException {
        MediaExtractor video = new MediaExtractor();
        video.setDataSource(recording);
        MediaExtractor audio = new MediaExtractor();
        audio.setDataSource(sourceWithAudio);
        MediaMuxer muxer = new MediaMuxer(out, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        try {
            // Tracks must all be added before muxer.start(), and a missing track throws here
            // before anything is written.
            int videoTrack = selectTrack(video, "video/", muxer);
            int audioTrack = selectTrack(audio, "audio/", muxer);
            muxer.start();
            copySamples(video, videoTrack, muxer);
            copySamples(audio, audioTrack, muxer);
            muxer.stop();
        } finally {
            muxer.release();
            video.release();
            audio.release();
        }
    }

    /**
     * Selects the extractor's first track of the kind and adds it to the muxer.
     */
    private static int selectTrack(MediaExtractor extractor, String kind, MediaMuxer muxer) throws IOException {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            if (format.getString(MediaFormat.KEY_MIME).startsWith(kind)) {
                // Selecting the track makes readSampleData return samples of this track only.
                extractor.selectTrack(i);
                return muxer.addTrack(format);
            }
        }
        throw new IOException("No " + kind + " track");
    }

    private static void copySamples(MediaExtractor extractor, int track, MediaMuxer muxer) {
        // One 1 MiB (1,048,576-byte) buffer is reused for every sample, since each sample is
        // written before the next read.
        ByteBuffer buffer = ByteBuffer.allocate(1 << 20);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            int size = extractor.readSampleData(buffer, 0);
            if (size < 0) {
                return;
            }
            info.set(0, size, extractor.getSampleTime(), extractor.getSampleFlags());
            muxer.writeSampleData(track, buffer, info);
            extractor.advance();
        }
    }
}
