/*
 * Checks that VideoEncoder.toYuv420 and CameraController.nv21ToBitmap undo each other to within 3
 * per colour channel. A 12x2 frame made of six 2x2 colour blocks gives one chroma sample per
 * block. The planar U and V planes are woven into NV21's V-then-U pairs by hand before the frame
 * is decoded.
 */
package c5;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import v4.VideoEncoder;

@RunWith(RobolectricTestRunner.class)
public class ColourConversionTest {
    private static final int[] COLORS = {0xffffffff, 0xff000000, 0xffff0000, 0xff00ff00, 0xff0000ff, 0xff808080};

    @Test
    public void yuv420ForTheEncoderAndNv21FromTheCameraAreInverse() {
        // 6 colours give a width of 12, so the planar output is 12*2*3/2 = 36 bytes, which is
        // width*3.
        int width = 2 * COLORS.length;
        Bitmap frame = Bitmap.createBitmap(width, 2, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            frame.setPixel(x, 0, COLORS[x / 2]);
            frame.setPixel(x, 1, COLORS[x / 2]);
        }
        byte[] planar = VideoEncoder.toYuv420(frame);
        assertEquals(width * 3, planar.length);
        // White gives Y = ((220*255+128)>>8)+16 = 219+16 = 235; black at x=2 gives 0+16 = 16.
        assertEquals(235, planar[0] & 0xff);
        assertEquals(16, planar[2] & 0xff);
        // planar U and V become NV21's interleaved V and U
        byte[] nv21 = new byte[planar.length];
        System.arraycopy(planar, 0, nv21, 0, width * 2);
        for (int i = 0; i < COLORS.length; i++) {
            // The V of block i sits after the six U samples, at width*2 + 6 + i, and NV21 puts it
            // first in each pair.
            nv21[width * 2 + 2 * i] = planar[width * 2 + COLORS.length + i];
            nv21[width * 2 + 2 * i + 1] = planar[width * 2 + i];
        }
        Bitmap back = CameraController.nv21ToBitmap(nv21, width, 2);
        for (int x = 0; x < width; x++) {
            int expected = frame.getPixel(x, 1);
            int actual = back.getPixel(x, 1);
            // Blue, green and red are each compared within 3; alpha is not checked.
            for (int shift = 0; shift < 24; shift += 8) {
                assertEquals(((expected >> shift) & 0xff), ((actual >> shift) & 0xff), 3);
            }
        }
    }
}
