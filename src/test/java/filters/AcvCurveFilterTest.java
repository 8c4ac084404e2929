/*
 * Checks AcvCurveFilter's lookup tables. table() builds 256 entries that run straight between
 * control points and stay level beyond them. The bundled warm.acv asset and a hand-built curve
 * stream fill one table per channel. apply, with its strength slider, blends the result back
 * toward the original pixel.
 */
package filters;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class AcvCurveFilterTest {
    @Test
    public void curveTableRunsStraightBetweenPointsAndLevelBeyondThem() {
        // Points (64, 40) and (192, 215): the midpoint 128 lies at 40 + 64*175/128 = 127.5, which
        // is expected as 128; below 64 the table stays at 40, above 192 at 215.
        int[] table = AcvCurveFilter.table(new int[]{64, 192}, new int[]{40, 215});
        assertEquals(40, table[0]);
        assertEquals(40, table[64]);
        assertEquals(128, table[128]);
        assertEquals(215, table[192]);
        assertEquals(215, table[255]);
    }

    @Test
    public void channelCurvesFollowTheCompositeAndStrengthBlends() throws Exception {
        AcvCurveFilter filter = new AcvCurveFilter(RuntimeEnvironment.getApplication(), "warm.acv");
        assertEquals("warm.acv", filter.getName());
        // warm.acv maps mid-grey 128 to 160, 128 and 100 in the first three tables, which apply
        // turns into red, green and blue.
        assertEquals(160, filter.tables[0][128]);
        assertEquals(128, filter.tables[1][128]);
        assertEquals(100, filter.tables[2][128]);

        // version, two curves: an inverting composite, then red from 0 to 100; green and blue
        // follow the composite alone
        ByteBuffer file = ByteBuffer.allocate(24);
        file.putShort((short) 1).putShort((short) 2);
        // Each point is written output first, then input, so (255 at 0, 0 at 255) inverts and the
        // red curve takes 255 to 100.
        file.putShort((short) 2).putShort((short) 255).putShort((short) 0).putShort((short) 0).putShort((short) 255);
        file.putShort((short) 2).putShort((short) 0).putShort((short) 0).putShort((short) 100).putShort((short) 255);
        filter.readCurves(new ByteArrayInputStream(file.array()));
        // Red at 0 is inverted to 255 by the composite, then the red curve takes it to 100, so
        // each channel curve runs after the composite.
        assertEquals(100, filter.tables[0][0]);
        assertEquals(255, filter.tables[1][0]);
        assertEquals(0, filter.tables[2][255]);

        Bitmap black = Bitmap.createBitmap(new int[]{0xff000000}, 1, 1, Bitmap.Config.ARGB_8888);
        // Black comes out as red 100 with green and blue at 255, which is 0xff64ffff.
        assertEquals(0xff64ffff, filter.apply(black).getPixel(0, 0));
        Activity activity = Robolectric.setupActivity(Activity.class);
        LinearLayout panel = new LinearLayout(activity);
        filter.showSettings(panel, activity);
        ((SeekBar) panel.getChildAt(0)).setProgress(50);
        assertEquals(0xff328080, filter.apply(black).getPixel(0, 0));
        // The input bitmap keeps its pixel, so apply returns a new bitmap.
        assertEquals(0xff000000, black.getPixel(0, 0));
    }
}
