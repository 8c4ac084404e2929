/*
 * Tests the photo editor: a 32x16 photo of four colour stripes is saved as PNG, opened, filtered
 * with invert.acv, saved, shared, adjusted and turned. A second test opens a missing photo and
 * checks that the editor closes with an error. open passes the uri in the "uri" extra and idles
 * the main looper so loading finishes before any assertion. The colour checks rely on the invert
 * filter mapping each channel c to 255 - c.
 */
package welvenor.filter.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ImageviewActivityTest {
    /**
     * Four opaque ARGB colours, one per 8-pixel stripe; the last is mid grey.
     */
    private static final int[] COLORS = {0xffc83214, 0xff1e8c50, 0xff2850b4, 0xff808080};

    static Bitmap photo() {
        Bitmap photo = Bitmap.createBitmap(32, 16, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 16; y++) {
                // x / 8 picks the stripe, so columns 0 to 7 get COLORS[0] and columns 24 to 31 get
                // COLORS[3].
                photo.setPixel(x, y, COLORS[x / 8]);
            }
        }
        return photo;
    }

    private ImageviewActivity open(Uri uri) {
        Intent start = new Intent().setClassName("welvenor.filter.camera", ImageviewActivity.class.getName()).putExtra("uri", uri);
        ImageviewActivity editor = Robolectric.buildActivity(ImageviewActivity.class, start).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    @Test
    public void filtersSavesAndSharesAPhoto() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        FileOutputStream png = new FileOutputStream(file);
        photo().compress(Bitmap.CompressFormat.PNG, 100, png);
        png.close();
        ImageviewActivity editor = open(Uri.fromFile(file));

        LinearLayout strip = editor.findViewById(R.id.effects_menu);
        // The strip holds five filters, the first labelled CONTRAST.
        assertEquals(5, strip.getChildCount());
        assertEquals("CONTRAST", ((TextView) strip.getChildAt(0).findViewById(R.id.textfilter)).getText());
        editor.findViewById(R.id.adjustments).performClick();
        // With no filter chosen yet, the adjustments button leaves the settings panel hidden.
        assertEquals(View.GONE, editor.findViewById(R.id.effect_settings).getVisibility());

        // invert.acv, the fourth of the sorted assets
        View invert = strip.getChildAt(3).findViewById(R.id.menuImage);
        invert.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Inverting 0xc83214 channel by channel gives ff - c8 = 37, ff - 32 = cd, ff - 14 = eb,
        // that is 0xff37cdeb.
        assertEquals(0xff37cdeb, editor.currentBitmap.getPixel(0, 0));

        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Save writes into the first image entry, captured here in memory.
        shadowOf(editor.getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), saved);
        editor.findViewById(R.id.save).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Saved to media Gallery"));
        Bitmap jpeg = BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size());
        for (int i = 0; i < 4; i++) {
            // The expected colour is white minus the stripe colour, the same per-channel
            // inversion.
            int expected = 0xffffff - (COLORS[i] & 0xffffff);
            // Samples the centre of each stripe, column i * 8 + 4 on row 8, away from edges where
            // JPEG blurs colours.
            int actual = jpeg.getPixel(i * 8 + 4, 8);
            for (int shift = 0; shift < 24; shift += 8) {
                // Each of the three channels may differ by under 8, allowing for JPEG loss.
                assertTrue(Math.abs(((expected >> shift) & 0xff) - ((actual >> shift) & 0xff)) < 8);
            }
        }

        editor.findViewById(R.id.share).performClick();
        // Share starts a chooser whose wrapped intent carries a content uri from the app's own
        // provider authority.
        Intent share = shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("welvenor.filter.camera.provider", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        editor.findViewById(R.id.adjustments).performClick();
        LinearLayout panel = editor.findViewById(R.id.effect_settings);
        assertEquals(View.VISIBLE, panel.getVisibility());
        ((SeekBar) panel.getChildAt(0)).setProgress(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(COLORS[0], editor.currentBitmap.getPixel(0, 0));

        Object sensor = ReflectionHelpers.getField(editor.getApplication(), "orientationListener");
        // 80 degrees rounds to a quarter turn; the second of idle time lets the buttons finish
        // turning to -90.
        ReflectionHelpers.callInstanceMethod(sensor, "onOrientationChanged", ReflectionHelpers.ClassParameter.from(int.class, 80));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(-90f, editor.findViewById(R.id.share).getRotation(), 0f);

        // Back first closes the open settings panel instead of leaving.
        editor.onBackPressed();
        assertEquals(View.GONE, panel.getVisibility());
        invert.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(COLORS[0], editor.currentBitmap.getPixel(0, 0));
        editor.onBackPressed();
        // A second back with nothing open finishes the editor.
        assertTrue(editor.isFinishing());
    }

    @Test
    public void aPhotoThatFailsToLoadShowsAnErrorAndCloses() {
        // No provider backs this uri, so loading fails.
        ImageviewActivity editor = open(Uri.parse("content://media/external/images/media/404"));
        assertTrue(editor.isFinishing());
        ViewGroup decor = (ViewGroup) editor.getWindow().getDecorView();
        // The error bar is the last child of the decor view, holding a title and a message.
        ViewGroup bar = (ViewGroup) decor.getChildAt(decor.getChildCount() - 1);
        assertEquals("error", ((TextView) bar.getChildAt(0)).getText());
        assertEquals("loading photo", ((TextView) bar.getChildAt(1)).getText());
    }
}
