/*
 * Tests the screen shown after a recording. It takes a media uri in "path" and a thumbnail bitmap
 * in "thumb", shows the thumbnail on the play button, then plays, shares and deletes the entry.
 * Deleting goes through TestMediaStore, which removes the backing file, so the test creates that
 * file first.
 */
package welvenor.filter.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {
    @Test
    public void showsPlaysSharesAndDeletesTheVideo() throws Exception {
        Uri video = Uri.parse("content://media/external/video/media/5");
        File entry = Robolectric.setupContentProvider(TestMediaStore.class, "media").file(video);
        // The entry's file must exist for the delete below to succeed and show its toast.
        assertTrue(entry.createNewFile());
        Bitmap thumb = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        Intent start = new Intent(Intent.ACTION_MAIN).setClassName("welvenor.filter.camera", ResultActivity.class.getName())
                .putExtra("path", video).putExtra("thumb", thumb);
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, start).setup().get();
        ImageView play = result.findViewById(R.id.play);
        // The very bitmap passed in is shown, not a copy.
        assertSame(thumb, ((BitmapDrawable) play.getDrawable()).getBitmap());
        // seen even when no thumbnail could be made
        assertNotNull(play.getBackground());

        play.performClick();
        Intent viewer = shadowOf(result).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        // The viewer intent names the generic video type together with the entry's uri.
        assertEquals("video/*", viewer.getType());
        assertEquals(video, viewer.getData());

        result.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(result).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a send intent whose stream is the entry's uri.
        assertEquals(video, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));

        result.findViewById(R.id.delete).performClick();
        // Delete removes the backing file and confirms with a toast.
        assertFalse(entry.exists());
        assertEquals("file deleted", ShadowToast.getTextOfLatestToast());

        result.onBackPressed();
        assertTrue(result.isFinishing());
    }
}
