/*
 * Checks DrawableUtils case by case: colour filters and tints read back as drawn pixels, overlays
 * scaled into a base drawable's size, outline paths, ripple radius, badge attributes read from an
 * XML resource, and how state_checked is added to or removed from a state array. Each test builds
 * small drawables or arrays and asserts exact results, so the expected numbers also document each
 * helper's rules.
 */
package app.drawable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import welvenor.filter.camera.R;

@RunWith(RobolectricTestRunner.class)
public class DrawableUtilsTest {
    private static final int CHECKED = android.R.attr.state_checked;

    /**
     * Draws into a 4x4 bitmap with matching bounds and samples an inner pixel, so the colour read
     * back is the fill after any filter or tint.
     */
    private static int drawn(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 4, 4);
        drawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(1, 1);
    }

    /**
     * Builds a GradientDrawable whose intrinsic width and height are the values given; -1 leaves
     * that side with no intrinsic size.
     */
    private static GradientDrawable sized(int width, int height) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(width, height);
        return drawable;
    }

    @Test
    public void tintsAndFilters() {
        Drawable white = new ColorDrawable(Color.WHITE);
        DrawableUtils.applyColorFilter(white, Color.RED);
        assertEquals(Color.RED, drawn(white));
        // A colour of 0 is expected to clear the filter, so the plain white shows again.
        DrawableUtils.applyColorFilter(white, 0);
        assertEquals(Color.WHITE, drawn(white));

        ColorStateList blue = ColorStateList.valueOf(Color.BLUE);
        // Without a blend mode no filter is built, even when a tint list is given.
        assertNull(DrawableUtils.createColorFilter(white, blue, null));
        assertNotNull(DrawableUtils.createColorFilter(white, blue, PorterDuff.Mode.SRC_IN));
        assertNull(DrawableUtils.tint(null, blue, PorterDuff.Mode.SRC_IN));
        // With no tint list, both tint and tintLegacy hand back the same drawable.
        assertSame(white, DrawableUtils.tint(white, null, null));
        assertSame(white, DrawableUtils.tintLegacy(white, null, null));
        // MULTIPLY of white by blue gives blue, which shows the tint reaches the drawn pixels.
        assertEquals(Color.BLUE, drawn(DrawableUtils.tint(white, blue, PorterDuff.Mode.MULTIPLY)));
    }

    @Test
    public void overlayShrinksToFitAndKeepsItsShape() {
        Drawable base = sized(100, 100);
        assertSame(base, DrawableUtils.overlay(base, null));
        // A 200x100 overlay on a 100x100 base is halved to 100x50, so it fits the base's width and
        // keeps its 2:1 ratio.
        LayerDrawable layers = (LayerDrawable) DrawableUtils.overlay(base, sized(200, 100));
        assertEquals(100, layers.getLayerWidth(1));
        assertEquals(50, layers.getLayerHeight(1));
        // The overlay has no intrinsic size, so the requested width of 40 is kept and the height
        // of -1 falls back to the base's 100.
        layers = (LayerDrawable) DrawableUtils.overlaySized(base, sized(-1, -1), 40, -1);
        assertEquals(40, layers.getLayerWidth(1));
        assertEquals(100, layers.getLayerHeight(1));
        FixedSizeDrawable fixed = new FixedSizeDrawable(sized(10, 10), 30, 20);
        assertEquals(30, fixed.getIntrinsicWidth());
        assertEquals(20, fixed.getIntrinsicHeight());
    }

    @Test
    public void outlineRippleAndBadge() {
        Outline outline = new Outline();
        Path path = new Path();
        path.addRect(0, 0, 10, 10, Path.Direction.CW);
        DrawableUtils.setOutlinePath(outline, path);
        assertTrue(!outline.isEmpty());
        RippleDrawable ripple = new RippleDrawable(ColorStateList.valueOf(Color.GRAY), null, null);
        DrawableUtils.setRippleDrawableRadius(ripple, 12);
        assertEquals(12, ripple.getRadius());

        Context context = RuntimeEnvironment.getApplication();
        // Asking for a tag that the preferences XML contains returns attributes; asking for
        // "badge" fails.
        assertNotNull(DrawableUtils.getBadgeAttributes(context, R.xml.preferences, "PreferenceScreen"));
        try {
            DrawableUtils.getBadgeAttributes(context, R.xml.preferences, "badge");
            fail();
        } catch (Resources.NotFoundException e) {
            // The error gives the resource id in hex and carries a cause that names the missing
            // start tag.
            assertEquals("Can't load badge resource ID #0x" + Integer.toHexString(R.xml.preferences), e.getMessage());
            assertEquals("Must have a <badge> start tag", e.getCause().getMessage());
        }
    }

    @Test
    public void checkedStateArrays() {
        int[] checked = {1, CHECKED};
        // An array that already holds state_checked is returned as it is, not copied.
        assertSame(checked, DrawableUtils.withCheckedState(checked));
        int[] free = {1, 0, 0};
        // state_checked goes into the first 0 slot of a new array, and the input array keeps its
        // values.
        assertArrayEquals(new int[]{1, CHECKED, 0}, DrawableUtils.withCheckedState(free));
        assertArrayEquals(new int[]{1, 0, 0}, free);
        // With no 0 slot, the array grows by one to make room.
        assertArrayEquals(new int[]{1, CHECKED}, DrawableUtils.withCheckedState(new int[]{1}));
        // Removing the state shifts the later entries left and pads the end with 0, so the length
        // stays the same.
        assertArrayEquals(new int[]{1, 2, 0}, DrawableUtils.withoutCheckedState(new int[]{1, CHECKED, 2}));
    }
}
