/*
 * Tests the start screen: its application class, leaving with back, the photo and video pickers
 * with their request codes and the editors they lead to, and the permission check in front of the
 * camera. JUnit makes a new instance for each test method, so each test gets a fresh activity and
 * shadow from the field initialisers.
 */
package welvenor.filter.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final MainActivity main = Robolectric.setupActivity(MainActivity.class);
    private final ShadowActivity shadow = shadowOf(main);

    @Test
    public void startsAndBackLeaves() {
        assertTrue(main.getApplication() instanceof CameraApplication);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void photosAndVideosOpenThePickerThenTheEditor() {
        Uri photo = Uri.parse("content://media/external/images/media/1");
        main.findViewById(R.id.photos).performClick();
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Photos are picked with request code 7, videos with 8; receiveResult below answers them
        // by the intent they were started with.
        assertEquals(7, pick.requestCode);
        // Returning a uri from the picker opens the editor with that uri in its "uri" extra.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        Intent editor = shadow.getNextStartedActivity();
        assertEquals(ImageviewActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(photo, editor.getParcelableExtra("uri"));

        main.findViewById(R.id.videos).performClick();
        pick = shadow.getNextStartedActivityForResult();
        assertEquals(8, pick.requestCode);
        assertEquals("video/mp4", pick.intent.getType());
        // The same uri is reused, since only the editor class is checked for videos.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(VideoActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cameraOpensOnlyWhenEveryPermissionIsGranted() {
        main.findViewById(R.id.camera).performClick();
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(111, request.requestCode);
        // Drains whatever the click started, so the assertNull below sees only what the permission
        // results start.
        shadow.getNextStartedActivity();
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
                Arrays.asList(request.requestedPermissions));
        int granted = PackageManager.PERMISSION_GRANTED;
        // One denied permission out of the two is enough to keep the camera closed.
        main.onRequestPermissionsResult(111, request.requestedPermissions, new int[]{granted, PackageManager.PERMISSION_DENIED});
        assertNull(shadow.getNextStartedActivity());
        main.onRequestPermissionsResult(111, request.requestedPermissions, new int[]{granted, granted});
        assertEquals(CameraActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }
}
