/*
 * Tests the video editor: a picked clip, described only to Robolectric's metadata retriever, is
 * filtered, played into the recorder and merged with the sound of a copy of the source before
 * reaching the media store. Recording uses CameraVideoTest's pass-through codecs and
 * RecordingMuxer. Async tasks are collected in a list instead of run, so the test can describe the
 * files the merge will read before it runs it. Further checks size the preview for a clip stored
 * turned a quarter and close the editor on a file that is not a video.
 */
package welvenor.filter.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.filter.MediaStorage;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraVideoTest.RecordingMuxer.class)
public class VideoActivityTest {
    /**
     * Sixty-four bytes, filled with 0x33 before the merge so the saved sound can be counted.
     */
    private static final byte[] SOUND = new byte[64];

    /** A 16x8 grey video of 200 ms: its metadata and a frame at each millisecond. */
    static Uri describeVideo(Context context) throws Exception {
        File file = new File(context.getCacheDir(), "picked.mp4");
        // big enough that copying it takes more than a millisecond
        Files.write(file.toPath(), new byte[1 << 22]);
        Uri uri = Uri.fromFile(file);
        DataSource source = DataSource.toDataSource(context, uri);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "16");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "8");
        Bitmap grey = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
        grey.eraseColor(Color.rgb(130, 130, 130));
        for (long ms = 0; ms <= 1000; ms++) {
            // Frame times are in microseconds, so the frame for 120 ms is stored at 120000.
            ShadowMediaMetadataRetriever.addFrame(source, ms * 1000, grey);
        }
        return uri;
    }

    private VideoActivity open(Uri uri) {
        Intent start = new Intent().setClassName("welvenor.filter.camera", VideoActivity.class.getName()).putExtra("uri", uri);
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class, start).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void recordsTheFilteredVideoWithTheOriginalSound() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Uri uri = describeVideo(context);
        // The player reports the clip as 200 ms long.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(200, 0));
        CameraVideoTest.addCodecs();
        List<Runnable> background = new ArrayList<>();
        // Background tasks queue in this list and run only when the test runs them.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        TestMediaStore media = Robolectric.setupContentProvider(TestMediaStore.class, "media");
        VideoActivity activity = open(uri);

        ViewGroup strip = activity.findViewById(R.id.effects_menu);
        assertEquals(5, strip.getChildCount());
        // invert.acv, the fourth filter.
        strip.getChildAt(3).findViewById(R.id.menuImage).performClick();
        activity.findViewById(R.id.adjustments).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.effect_settings).getVisibility());
        // Back with the panel open hides it and shows the filter strip again instead of leaving.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.effects_scroll).getVisibility());
        Object sensor = ReflectionHelpers.getField(activity.getApplication(), "orientationListener");
        ReflectionHelpers.callInstanceMethod(sensor, "onOrientationChanged", ReflectionHelpers.ClassParameter.from(int.class, 100));
        // 100 degrees rounds to a quarter turn; a second of idle time lets the buttons reach 90.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(90f, activity.findViewById(R.id.adjustments).getRotation(), 0f);

        activity.findViewById(R.id.video).performClick();
        assertTrue(activity.recording);
        // The take's duration is described at the recording's path, and the looper then runs for
        // those 120 ms.
        ShadowMediaMetadataRetriever.addMetadata(activity.videoPath, MediaMetadataRetriever.METADATA_KEY_DURATION, "120");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        CameraVideoTest.RecordingMuxer.awaitSound();
        // Taken just before the stop so the time-stamped name of the source copy falls within the
        // 20 s searched below.
        long before = System.currentTimeMillis();
        activity.findViewById(R.id.video).performClick();
        assertFalse(activity.recording);
        // an encoder failing as the take ends asks for a stop once more
        activity.onRecordingFinished(null);
        shadowOf(Looper.getMainLooper()).idle();
        // frames stamped when they came, over the 120 ms of playback
        List<Long> times = CameraVideoTest.RecordingMuxer.times;
        assertEquals(120000L, times.get(times.size() - 1) - times.get(0));

        // the host's extractor reads tracks described to it: the recording as written, and the
        // copy of the source, whose name has the time of its copy, with its sound
        byte[] recorded = Files.readAllBytes(new File(activity.videoPath).toPath());
        assertTrue(CameraVideoTest.count(recorded, 123) >= 8 * 16);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(activity.videoPath),
                MediaFormat.createVideoFormat("video/avc", 8, 16), recorded);
        Arrays.fill(SOUND, (byte) 0x33);
        // The exact millisecond of the copy is unknown, so every name from before to 20000 ms
        // later is described with one sound track.
        for (long ms = before; ms < before + 20000; ms++) {
            String copy = new File(MediaStorage.directory, "filter" + ms + ".mp4").getAbsolutePath();
            ShadowMediaMetadataRetriever.addMetadata(copy, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(copy), MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), SOUND);
        }
        // Runs the queued merge on this thread.
        background.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();

        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        byte[] saved = Files.readAllBytes(media.file(result.getParcelableExtra("path")).toPath());
        // With pass-through tracks the saved file is the recorded bytes plus the 64 sound bytes.
        assertEquals(recorded.length + SOUND.length, saved.length);
        assertEquals(CameraVideoTest.count(recorded, 123), CameraVideoTest.count(saved, 123));
        assertEquals(SOUND.length, CameraVideoTest.count(saved, 0x33));
        // The intermediate recording is removed once merged.
        assertFalse(new File(activity.videoPath).exists());

        // a video stored turned a quarter takes the screen's width and its shape as shown
        Uri turned = Uri.parse("content://media/external/video/media/9");
        DataSource source = DataSource.toDataSource(context, turned);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "16");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "8");
        activity.applyVideoAspect(turned);
        View preview = activity.findViewById(R.id.preview);
        // A 16x8 clip turned 90 degrees shows as 8 wide by 16 tall, so the preview is twice as
        // tall as wide.
        assertEquals(2 * preview.getLayoutParams().width, preview.getLayoutParams().height);

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFileThatIsNoVideoShowsTheMessageAndCloses() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        Files.write(file.toPath(), new byte[16]);
        VideoActivity activity = open(Uri.fromFile(file));
        assertTrue(activity.isFinishing());
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The message bar is the last child of the decor view, with "Problem" as its first text.
        assertEquals("Problem", ((TextView) ((ViewGroup) decor.getChildAt(decor.getChildCount() - 1)).getChildAt(0)).getText());
    }
}
