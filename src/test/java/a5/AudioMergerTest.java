/*
 * Checks that mergeAudio writes the recording's video samples and then the source's audio samples
 * into the output file. It also checks that a source with no audio track makes mergeAudio throw.
 * The extractor shadow is given fake tracks for each file path, so no real media is read, and each
 * track's samples are the byte arrays listed here.
 */
package a5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioMergerTest {
    @Test
    public void takesTheRecordingsPictureAndTheSourcesSound() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        String source = new File(dir, "source.mp4").getPath();
        String recording = new File(dir, "recording.mp4").getPath();
        String silent = new File(dir, "silent.mp4").getPath();
        String out = new File(dir, "out.mp4").getPath();
        // These formats are shared by every fake file; the 8x8 size and the 44.1 kHz rate are not
        // checked, only which kind of track each sample comes from.
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 8, 8);
        MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(source), video, new byte[]{9, 9});
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(source), audio, new byte[]{5, 6});
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(recording), video, new byte[]{1, 2, 3});
        // The silent file holds video only, for the failure case below.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(silent), video, new byte[]{7});

        AudioMerger.mergeAudio(source, recording, out);
        // The expected output is the recording's video {1, 2, 3} and then the source's audio {5,
        // 6}; the source's own video {9, 9} must not appear.
        assertArrayEquals(new byte[]{1, 2, 3, 5, 6}, Files.readAllBytes(new File(out).toPath()));
        try {
            // Using the same recording with a source that has no audio track must throw
            // IOException, with a message naming the missing "audio/" kind.
            AudioMerger.mergeAudio(silent, recording, out);
            fail();
        } catch (IOException e) {
            assertEquals("No audio/ track", e.getMessage());
        }
    }
}
