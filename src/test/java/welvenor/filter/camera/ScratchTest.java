package welvenor.filter.camera;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    @Test
    public void run() throws Exception {
        Uri uri = Uri.parse("content://media/external/images/media/3");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageviewActivityTest.photo().compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        System.out.println(java.util.Arrays.toString(RuntimeEnvironment.getApplication().getAssets().list("")));
        Intent start = new Intent().setClassName("welvenor.filter.camera", ImageviewActivity.class.getName()).putExtra("uri", uri);
        ImageviewActivity editor = Robolectric.buildActivity(ImageviewActivity.class, start).setup().get();
        System.out.println("source " + editor.sourceBitmap + " finishing " + editor.isFinishing());
        Object c = editor.effectsMenuAdapter;
        System.out.println("filters " + ReflectionHelpers.getField(c, "filters"));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("children " + editor.effectsMenu.getChildCount());
    }
}
