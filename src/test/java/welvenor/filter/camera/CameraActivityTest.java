/*
 * Drives CameraActivity on Robolectric with a camera shadow that records whether the preview had a
 * texture when it started. The first test picks a filter, feeds flat grey NV21 frames through the
 * preview callback, and saves photos to registered MediaStore streams. It then works flash, focus,
 * camera switch, rotation, a failed video start and back navigation. The second test opens the
 * activity with no camera and expects the error dialog to finish it. Each test registers two
 * cameras and an instant media player first.
 */
package welvenor.filter.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import app.filter.MediaStorage;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraActivityTest.TexturedCamera.class)
public class CameraActivityTest {
    /** The host's camera, noting whether it had a preview texture when its preview started. */
    @Implements(Camera.class)
    public static class TexturedCamera extends ShadowCamera {
        /**
         * This is static so the test can read it without the shadow instance; only the latest
         * startPreview is kept.
         */
        static boolean texturedAtStart;
        private SurfaceTexture texture;

        @Implementation
        protected void setPreviewTexture(SurfaceTexture texture) {
            this.texture = texture;
        }

        @Implementation
        protected void startPreview() {
            // The flag is taken at the moment the preview starts, so a texture set later still
            // counts as missing.
            texturedAtStart = texture != null;
            super.startPreview();
        }
    }

    static void addCameras() {
        // Facing 0 is the back camera and 1 the front, each added under an id equal to its facing,
        // so id 1 is the front camera.
        for (int facing = 0; facing < 2; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        // Every media source reports a 100 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    static Camera camera(CameraActivity activity) {
        // The activity's field camera holds a wrapper, which holds the Camera itself in a field of
        // the same name.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "camera"), "camera");
    }

    /** A frame of one grey: Y 128 and neutral chroma, which is 130 in each of R, G and B. */
    static void feedFrame(CameraActivity activity) {
        Camera.Size size = camera(activity).getParameters().getPreviewSize();
        // NV21 takes 1.5 bytes per pixel: the full Y plane, then V and U pairs at a quarter size.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        shadowOf(camera(activity)).invokePreviewCallback(nv21);
        // Idling the main looper lets the work posted from the callback finish before the test
        // checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() {
        addCameras();
    }

    @Test
    public void takesFilteredPhotosAndWorksTheControls() throws Exception {
        CameraActivity activity = Robolectric.setupActivity(CameraActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TexturedCamera.texturedAtStart);
        LinearLayout strip = activity.findViewById(R.id.effects_menu);
        // The effects strip shows five entries; clicking the fourth entry's image picks its
        // filter.
        assertEquals(5, strip.getChildCount());
        strip.getChildAt(3).findViewById(R.id.menuImage).performClick();
        feedFrame(activity);

        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), photo);
        activity.findViewById(R.id.snap).performClick();
        assertEquals(R.raw.shutter, shadowOf(activity.mediaPlayer).getSourceResId());
        // The photo is written only once a frame arrives after the snap click.
        feedFrame(activity);
        Bitmap saved = BitmapFactory.decodeByteArray(photo.toByteArray(), 0, photo.size());
        Camera.Size size = camera(activity).getParameters().getPreviewSize();
        // Width and height come out swapped, so the saved photo is a quarter turn from the preview
        // frame.
        assertEquals(size.height, saved.getWidth());
        assertEquals(size.width, saved.getHeight());
        // The grey of 130 comes out with blue near 125, within 2, after the chosen filter.
        assertEquals(125, saved.getPixel(1, 1) & 0xff, 2);
        assertTrue(activity.savedImageUri.toString().endsWith("/1"));

        shadowOf(activity.getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "2"), new ByteArrayOutputStream());
        // Volume up takes a photo as well, saved under the next media id.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null);
        feedFrame(activity);
        assertTrue(activity.savedImageUri.toString().endsWith("/2"));

        // the host's camera lists no torch: Flash changes nothing until it does
        String flash = camera(activity).getParameters().getFlashMode();
        activity.findViewById(R.id.flash).performClick();
        assertEquals(flash, camera(activity).getParameters().getFlashMode());
        // Once the parameters list torch as a flash mode, Flash switches it on.
        shadowOf(camera(activity).getParameters()).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_TORCH);
        activity.findViewById(R.id.flash).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(activity).getParameters().getFlashMode());
        // A touch-down on the preview asks the camera to autofocus.
        activity.findViewById(R.id.preview).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(shadowOf(camera(activity)).hasRequestedAutoFocus());
        activity.findViewById(R.id.turn).performClick();
        // Turn opens camera id 1, the front camera added in setUp.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        Object sensor = ReflectionHelpers.getField(activity.getApplication(), "orientationListener");
        // The application's orientation listener gets 185 degrees; after a second of main-looper
        // time the snap button must show -180.
        ReflectionHelpers.callInstanceMethod(sensor, "onOrientationChanged", ReflectionHelpers.ClassParameter.from(int.class, 185));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(-180f, activity.findViewById(R.id.snap).getRotation(), 0f);

        // a folder that takes no file: no recording starts
        MediaStorage.directory = File.createTempFile("full", null);
        activity.findViewById(R.id.video).performClick();
        assertFalse(activity.recording);
        // The directory is cleared again so that later code sees it unset.
        MediaStorage.directory = null;

        activity.findViewById(R.id.adjustments).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.effect_settings).getVisibility());
        // The first back press closes the open settings panel and keeps the activity; the second
        // one finishes it.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.effect_settings).getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aCameraThatCannotBeOpenedShowsTheDialog() {
        // With no camera info registered, the camera cannot be opened when the activity starts.
        ShadowCamera.clearCameraInfo();
        CameraActivity activity = Robolectric.setupActivity(CameraActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Could not connect to the camera", shadowOf(dialog).getTitle());
        // Confirming the dialog finishes the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
