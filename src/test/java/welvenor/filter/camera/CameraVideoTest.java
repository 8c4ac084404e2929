/*
 * Tests video recording end to end with pass-through codecs and a RecordingMuxer shadow that keeps
 * every video sample with its timestamp. addCodecs installs the codecs, resets the muxer's shared
 * static lists and counter, and sets a microphone that fills each buffer with 0x5a and delays its
 * first read, so it must run before an activity starts recording. The camera test drives a
 * filtered, sideways take, waits in awaitSound, then stops and inspects the frames.
 * VideoActivityTest reuses the shadow and these helpers, and the last test checks that a video
 * stays on disk when the media store cannot take it.
 */
package welvenor.filter.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.filter.MediaStorage;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraVideoTest.RecordingMuxer.class)
public class CameraVideoTest {
    /** The host's muxer, keeping each video sample (the microphone's bytes are 0x5a) with its time. */
    @Implements(android.media.MediaMuxer.class)
    public static class RecordingMuxer extends ShadowMediaMuxer {
        /**
         * Static and shared across tests; only addCodecs clears frames, times and sounds.
         */
        static final List<byte[]> frames = new ArrayList<>();
        static final List<Long> times = new ArrayList<>();
        /**
         * Volatile so the polling loop in awaitSound sees increments made on another thread.
         */
        static volatile int sounds;
        /**
         * Holds the last orientation hint passed to the muxer, staying 0 if none is set.
         */
        static int hint;

        @Implementation
        protected static void nativeWriteSampleData(long muxer, int track, ByteBuffer data, int offset, int size, long timeUs, int flags) {
            // Samples are told apart by their first byte: microphone buffers are all 0x5a, so any
            // other first byte counts as video.
            if (data.get(offset) != 0x5a) {
                byte[] frame = new byte[size];
                ((ByteBuffer) data.duplicate().position(offset)).get(frame);
                frames.add(frame);
                times.add(timeUs);
            } else {
                sounds++;
            }
            // The stock shadow still receives the sample so the file on disk gets written.
            ShadowMediaMuxer.nativeWriteSampleData(muxer, track, data, offset, size, timeUs, flags);
        }

        @Implementation
        protected static void nativeSetOrientationHint(long muxer, int degrees) {
            hint = degrees;
        }

        /** Waits for the late microphone's first sound: only then can the file start. */
        static void awaitSound() throws InterruptedException {
            // Polls every 10 ms with no timeout, returning once any sound sample has reached the
            // muxer.
            while (sounds == 0) {
                Thread.sleep(10);
            }
        }
    }

    /** Codecs that pass their input through, so the file holds exactly what they were given. */
    static void addCodecs() {
        // Each codec copies its input buffer straight into its output, so encoded bytes equal raw
        // bytes.
        ShadowMediaCodec.CodecConfig.Codec copy = (ByteBuffer in, ByteBuffer out) -> out.put(in);
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, copy));
        // The audio codec uses 4096-byte buffers, the video codec 1 << 20, which is 1048576 bytes.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, copy));
        // Resetting here keeps samples from an earlier test out of this test's counts.
        RecordingMuxer.frames.clear();
        RecordingMuxer.times.clear();
        RecordingMuxer.sounds = 0;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Only the first read is slow: 300 ms, then 5 ms for each read after it.
            private boolean late = true;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // 0x5a marks microphone bytes, which is how the muxer and the file counts
                // recognise sound.
                Arrays.fill(data, offset, offset + size, (byte) 0x5a);
                try {
                    // the microphone's first sound comes after the first frames
                    Thread.sleep(late ? 300 : 5);
                    late = false;
                } catch (InterruptedException e) {
                    // Restores the interrupt flag the sleep cleared, so the reading thread can
                    // still see it.
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    @Test
    public void recordsTheFilteredPreviewWithSound() throws Exception {
        CameraActivityTest.addCameras();
        addCodecs();
        TestMediaStore media = Robolectric.setupContentProvider(TestMediaStore.class, "media");
        CameraActivity activity = Robolectric.setupActivity(CameraActivity.class);
        // Idling lets the effects menu fill before a filter is picked from it.
        shadowOf(Looper.getMainLooper()).idle();
        // invert.acv turns the grey 130 into 125, which is Y 123 with neutral chroma
        ((ViewGroup) activity.findViewById(R.id.effects_menu)).getChildAt(3).findViewById(R.id.menuImage).performClick();
        // the device held sideways
        Object sensor = ReflectionHelpers.getField(activity.getApplication(), "orientationListener");
        // Calls the listener the application holds directly with 90 degrees, as the sensor would.
        ReflectionHelpers.callInstanceMethod(sensor, "onOrientationChanged", ReflectionHelpers.ClassParameter.from(int.class, 90));
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.video).performClick();
        // Starting a take plays the open sound and swaps the button icon to the recording
        // drawable.
        assertTrue(activity.recording);
        assertEquals(R.raw.open, shadowOf(activity.mediaPlayer).getSourceResId());
        assertEquals(R.drawable.rec, shadowOf(((ImageView) activity.findViewById(R.id.video)).getDrawable()).getCreatedFromResId());
        // Three grey frames, each followed by 100 ms of looper time, so consecutive muxer stamps
        // differ by exactly 100000 us.
        for (int i = 0; i < 3; i++) {
            CameraActivityTest.feedFrame(activity);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // a sensor frame bright in its top half: upright in portrait, that half is on the right
        Camera.Size size = CameraActivityTest.camera(activity).getParameters().getPreviewSize();
        // NV21 is a full luma plane followed by interleaved chroma at half its size; a 4x2 frame,
        // for example, needs 8 + 4 = 12 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        // Only the first half of the luma plane, the top rows of the sensor image, becomes 235;
        // chroma stays neutral at 128.
        Arrays.fill(nv21, 0, size.width * size.height / 2, (byte) 235);
        shadowOf(CameraActivityTest.camera(activity)).invokePreviewCallback(nv21);
        shadowOf(Looper.getMainLooper()).idle();
        // Back during a take leaves the activity open.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        RecordingMuxer.awaitSound();
        activity.findViewById(R.id.video).performClick();
        assertFalse(activity.recording);
        // Stopping plays the success sound.
        assertEquals(R.raw.success, shadowOf(activity.mediaPlayer).getSourceResId());
        // an encoder failing as the take ends asks for a stop once more
        activity.onRecordingFinished(null);
        shadowOf(Looper.getMainLooper()).idle();

        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        Uri video = result.getParcelableExtra("path");
        byte[] file = Files.readAllBytes(media.file(video).toPath());
        // Three full grey frames give at least 3 * width * height luma bytes of 123.
        assertTrue(count(file, 123) >= 3 * size.width * size.height);
        assertTrue(count(file, 0x5a) > 0);
        // every frame, stamped when it came; the last turned a quarter into the sideways size,
        // its bright half (dark through the filter) at the bottom, with no orientation hint
        List<Long> times = RecordingMuxer.times;
        // Four samples: three grey frames and the bright one.
        assertEquals(4, times.size());
        for (int i = 1; i < 4; i++) {
            assertEquals(100000L, times.get(i) - times.get(i - 1));
        }
        byte[] turned = RecordingMuxer.frames.get(3);
        // Index width - 1 falls in the grey part, filtered to 123; the last luma byte falls in the
        // bright half, which the filter takes to about 16, with a tolerance of 2.
        assertEquals(123, turned[size.width - 1] & 0xff);
        assertEquals(16, turned[size.width * size.height - 1] & 0xff, 2);
        // The turn is made in the pixels, so the orientation hint stays 0.
        assertEquals(0, RecordingMuxer.hint);
    }

    @Test
    public void aVideoTheGalleryCannotTakeIsKept() throws Exception {
        TestMediaStore media = Robolectric.setupContentProvider(TestMediaStore.class, "media");
        Context context = RuntimeEnvironment.getApplication();
        // the first entry cannot be written
        assertTrue(media.file(Uri.parse("content://media/1")).mkdir());
        File video = new File(MediaStorage.videoPath(context));
        Files.write(video.toPath(), new byte[16]);
        // The failure surfaces as a RuntimeException, yet the source file must still exist
        // afterwards.
        assertThrows(RuntimeException.class, () -> MediaStorage.saveVideo(video.getPath(), context));
        assertTrue(video.exists());
    }

    /**
     * Counts bytes equal to value, each read unsigned, so 123 or 235 match; a value outside 0 to
     * 255 never matches.
     */
    static int count(byte[] data, int value) {
        int count = 0;
        for (byte b : data) {
            // Masking with 0xff turns a signed byte such as -21 back into 235.
            if ((b & 0xff) == value) {
                count++;
            }
        }
        return count;
    }
}
