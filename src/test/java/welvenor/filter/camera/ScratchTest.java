package welvenor.filter.camera;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    @Test
    public void run() throws Exception {
        CameraActivityTest.addCameras();
        CameraActivity activity = Robolectric.setupActivity(CameraActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("last " + ShadowCamera.getLastOpenedCameraId() + " " + CameraActivityTest.camera(activity));
        activity.findViewById(R.id.turn).performClick();
        System.out.println("last " + ShadowCamera.getLastOpenedCameraId() + " " + CameraActivityTest.camera(activity) + " front " + ReflectionHelpers.getField(activity, "frontFacing"));
    }
}
