/*
 * Checks three app rules under Robolectric: how a sensor angle snaps to a quarter turn, when the
 * rate dialog appears and what its buttons start, and whether a take recorded with sound off still
 * yields a file. The recording test borrows the camera and frame helpers of CameraActivityTest and
 * the byte counter of CameraVideoTest. It reads the saved file through TestMediaStore, registered
 * under the "media" authority.
 */
package welvenor.filter.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.nio.file.Files;

import app.filter.RateAppHelper;

@RunWith(RobolectricTestRunner.class)
public class CameraRulesTest {
    @Test
    public void orientationRoundsToTheNearestQuarterTurn() {
        // 44 and 46 sit either side of the 45 degree boundary, so 44 rounds down to 0 and 46
        // rounds up to 90.
        assertEquals(0, CameraActivity.roundOrientation(44));
        assertEquals(90, CameraActivity.roundOrientation(46));
        // 314 is just short of the 315 boundary, so it still rounds to 270.
        assertEquals(270, CameraActivity.roundOrientation(314));
        // 350 is nearer a full turn than 270, and the full turn comes back as 0, not 360.
        assertEquals(0, CameraActivity.roundOrientation(350));
    }

    @Test
    public void rateDialogComesOnceAfterTwoLaunchesADayApart() {
        Context context = Robolectric.setupActivity(android.app.Activity.class);
        // These are the preferences the assertions below read launch_count from and backdate
        // date_firstlaunch in.
        SharedPreferences prefs = context.getSharedPreferences("", 0);
        // The first two calls count launches but show nothing, because the first launch is not yet
        // a day old.
        RateAppHelper.maybeShowRateDialog(context);
        assertNull(ShadowDialog.getLatestDialog());
        RateAppHelper.maybeShowRateDialog(context);
        assertNull(ShadowDialog.getLatestDialog());
        // 86400001 ms is one millisecond more than a day, so the first launch now counts as old
        // enough and the third call shows the dialog.
        prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 86400001).commit();
        RateAppHelper.maybeShowRateDialog(context);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(3, prefs.getLong("launch_count", 0));
        // After three calls the count is 3, and the fourth call leaves it at 3 while the dialog is
        // already up.
        RateAppHelper.maybeShowRateDialog(context);
        assertEquals(3, prefs.getLong("launch_count", 0));

        // The dialog's content holds one LinearLayout of buttons; children 1, 2 and 3 are clicked
        // below, child 0 is not.
        LinearLayout buttons = (LinearLayout) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        buttons.getChildAt(1).performClick();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=welvenor.filter.camera"), store.getData());
        // The store button also dismisses the dialog.
        assertFalse(dialog.isShowing());
        buttons.getChildAt(2).performClick();
        assertEquals(Intent.ACTION_SEND, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        buttons.getChildAt(3).performClick();
        // The last button starts no activity at all.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void withoutSoundTheVideoAloneStartsTheRecording() throws Exception {
        // A pass-through AVC encoder is registered but no audio encoder, since the take below runs
        // with recordAudio off.
        CameraActivityTest.addCameras();
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20,
                (ByteBuffer in, ByteBuffer out) -> out.put(in)));
        TestMediaStore media = Robolectric.setupContentProvider(TestMediaStore.class, "media");
        CameraActivity activity = Robolectric.setupActivity(CameraActivity.class);
        // This must be set before the first click so the take starts with the video track alone.
        activity.recordAudio = false;
        activity.findViewById(R.id.video).performClick();
        CameraActivityTest.feedFrame(activity);
        activity.findViewById(R.id.video).performClick();
        // Idling lets the finished recording post the start of the result screen.
        shadowOf(Looper.getMainLooper()).idle();
        Uri video = shadowOf(activity).getNextStartedActivity().getParcelableExtra("path");
        // the grey frame is Y, U and V 128 throughout
        Camera.Size size = CameraActivityTest.camera(activity).getParameters().getPreviewSize();
        // The encoder copies each frame unchanged, so one grey preview frame leaves at least width
        // * height bytes of 128 in the file.
        assertTrue(CameraVideoTest.count(Files.readAllBytes(media.file(video).toPath()), 128) >= size.width * size.height);
    }
}
