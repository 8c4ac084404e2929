package welvenor.filter.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CameraVideoTest {
    /** Codecs that pass their input through, so the file holds exactly what they were given. */
    static void addCodecs() {
        ShadowMediaCodec.CodecConfig.Codec copy = (ByteBuffer in, ByteBuffer out) -> out.put(in);
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, copy));
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, copy));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, (byte) 0x5a);
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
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
        shadowOf(Looper.getMainLooper()).idle();
        // invert.acv turns the grey 130 into 125, which is Y 123 with neutral chroma
        ((ViewGroup) activity.findViewById(R.id.effects_menu)).getChildAt(3).findViewById(R.id.menuImage).performClick();
        activity.findViewById(R.id.video).performClick();
        assertTrue(activity.recording);
        assertEquals(R.raw.open, shadowOf(activity.mediaPlayer).getSourceResId());
        assertEquals(R.drawable.rec, shadowOf(((ImageView) activity.findViewById(R.id.video)).getDrawable()).getCreatedFromResId());
        Thread.sleep(50);
        for (int i = 0; i < 3; i++) {
            CameraActivityTest.feedFrame(activity);
        }
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        Thread.sleep(50);
        activity.findViewById(R.id.video).performClick();
        assertFalse(activity.recording);
        assertEquals(R.raw.success, shadowOf(activity.mediaPlayer).getSourceResId());

        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        Uri video = result.getParcelableExtra("path");
        byte[] file = Files.readAllBytes(media.file(video).toPath());
        Camera.Size size = CameraActivityTest.camera(activity).getParameters().getPreviewSize();
        assertTrue(count(file, 123) >= 3 * size.width * size.height);
        assertTrue(count(file, 0x5a) > 0);
    }

    static int count(byte[] data, int value) {
        int count = 0;
        for (byte b : data) {
            if ((b & 0xff) == value) {
                count++;
            }
        }
        return count;
    }
}
