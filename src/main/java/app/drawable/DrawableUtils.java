/*
 * Static helpers for drawables: tinting them, stacking one centered over another, reading a badge
 * XML tag, setting outline paths and ripple radii across API levels, and adding or removing the
 * checked state in a state array. overlay and overlaySized share the width and height fallbacks.
 * tint and tintLegacy share applyTint and differ only in when a drawable with no tint list is
 * mutated.
 */
package app.drawable;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.Gravity;

import androidx.core.graphics.drawable.DrawableCompat;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class DrawableUtils {
    /**
     * Color 0 clears the filter instead of tinting. Only API 21 uses a plain SRC_IN color filter;
     * other versions go through the DrawableCompat helpers.
     */
    public static void applyColorFilter(Drawable drawable, int color) {
        if (Build.VERSION.SDK_INT == 21) {
            if (color != 0) {
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            } else {
                drawable.setColorFilter(null);
            }
        } else if (color != 0) {
            DrawableCompat.setTint(drawable, color);
        } else {
            DrawableCompat.setTintList(drawable, null);
        }
    }

    /**
     * Returns null for null input. With a tint list, the drawable is wrapped and mutated so the
     * tint does not reach other drawables sharing its constant state. The wrapper, not the input,
     * is returned, so callers must use the return value. A null mode keeps the default tint mode.
     * Without a tint list the input itself is returned, mutated in place only when alwaysMutate is
     * set.
     */
    private static Drawable applyTint(Drawable drawable, ColorStateList colorStateList, PorterDuff.Mode mode, boolean alwaysMutate) {
        if (drawable == null) {
            return null;
        }
        if (colorStateList != null) {
            Drawable mutate = DrawableCompat.wrap(drawable).mutate();
            DrawableCompat.setTintList(mutate, colorStateList);
            if (mode != null) {
                DrawableCompat.setTintMode(mutate, mode);
            }
            return mutate;
        }
        if (alwaysMutate) {
            drawable.mutate();
        }
        return drawable;
    }

    /**
     * Returns null unless both a tint list and a mode are given. The color is read once for the
     * drawable's current state, with 0 when nothing matches, so the filter does not follow later
     * state changes.
     */
    public static PorterDuffColorFilter createColorFilter(Drawable drawable, ColorStateList colorStateList, PorterDuff.Mode mode) {
        if (colorStateList == null || mode == null) {
            return null;
        }
        return new PorterDuffColorFilter(colorStateList.getColorForState(drawable.getState(), 0), mode);
    }

    /**
     * Returns the attributes of the first start tag when it is named tagName. Any parse or IO
     * failure becomes Resources.NotFoundException carrying the id in hex.
     */
    public static AttributeSet getBadgeAttributes(Context context, int resId, CharSequence tagName) {
        try {
            try {
                XmlPullParser xml = context.getResources().getXml(resId);
                int next;
                do {
                    // Skip ahead to the first start tag, or stop at the end of the document.
                    next = xml.next();
                    if (next == XmlPullParser.START_TAG) {
                        break;
                    }
                } while (next != XmlPullParser.END_DOCUMENT);
                // Reached only when the document ended without any start tag; the catch below
                // turns this into NotFoundException.
                if (next != XmlPullParser.START_TAG) {
                    throw new XmlPullParserException("No start tag found");
                }
                if (TextUtils.equals(xml.getName(), tagName)) {
                    return Xml.asAttributeSet(xml);
                }
                StringBuilder sb = new StringBuilder();
                sb.append("Must have a <");
                sb.append(tagName);
                sb.append("> start tag");
                throw new XmlPullParserException(sb.toString());
            } catch (XmlPullParserException | IOException e) {
                Resources.NotFoundException notFoundException = new Resources.NotFoundException("Can't load badge resource ID #0x" + Integer.toHexString(resId));
                notFoundException.initCause(e);
                throw notFoundException;
            }
        } catch (Throwable t) {
            throw t;
        }
    }

    /**
     * The top drawable's intrinsic height, or the bottom drawable's when the top reports -1 (no
     * intrinsic size).
     */
    private static int heightOrFallback(Drawable drawable, Drawable drawable2) {
        int intrinsicHeight = drawable2.getIntrinsicHeight();
        if (intrinsicHeight == -1) {
            intrinsicHeight = drawable.getIntrinsicHeight();
        }
        return intrinsicHeight;
    }

    public static Drawable overlay(Drawable drawable, Drawable drawable2) {
        return overlaySized(drawable, drawable2, -1, -1);
    }

    /**
     * Returns the other argument unchanged when either one is null. A width or height of -1
     * selects the fallback size for that dimension. The top layer is shrunk, keeping its aspect
     * ratio, to fit the bottom drawable's intrinsic bounds, and is then centered.
     */
    public static Drawable overlaySized(Drawable drawable, Drawable drawable2, int width, int height) {
        LayerDrawable layerDrawable;
        if (drawable == null) {
            return drawable2;
        }
        if (drawable2 == null) {
            return drawable;
        }
        if (width == -1) {
            width = widthOrFallback(drawable, drawable2);
        }
        if (height == -1) {
            height = heightOrFallback(drawable, drawable2);
        }
        // Example: with a 100x100 bottom and a 200x100 top, the ratio is 2.0, which is at least
        // 1.0, so width becomes 100 and height becomes 100 / 2.0 = 50. A 100x200 top gives a ratio
        // of 0.5, so height becomes 100 and width becomes 50.
        if (width > drawable.getIntrinsicWidth() || height > drawable.getIntrinsicHeight()) {
            float ratio = (float) width / height;
            if (ratio >= (float) drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight()) {
                width = drawable.getIntrinsicWidth();
                height = (int) (width / ratio);
            } else {
                height = drawable.getIntrinsicHeight();
                width = (int) (height * ratio);
            }
        }
        // API 23+ sizes the layer and centers it directly. Older versions
        // wrap it in FixedSizeDrawable and center it with equal insets.
        if (Build.VERSION.SDK_INT >= 23) {
            layerDrawable = new LayerDrawable(new Drawable[]{drawable, drawable2});
            layerDrawable.setLayerSize(1, width, height);
            layerDrawable.setLayerGravity(1, Gravity.CENTER);
        } else {
            Drawable sized = new FixedSizeDrawable(drawable2, width, height).getDrawable();
            layerDrawable = new LayerDrawable(new Drawable[]{drawable, sized});
            // Equal insets center the layer. A 100x100 bottom and a 100x50 top give 0 left and
            // right and 25 top and bottom; negative gaps clamp to 0.
            int max = Math.max((drawable.getIntrinsicWidth() - width) / 2, 0);
            int max2 = Math.max((drawable.getIntrinsicHeight() - height) / 2, 0);
            layerDrawable.setLayerInset(1, max, max2, max, max2);
        }
        return layerDrawable;
    }

    /**
     * API 30 and up accept any path. On API 29, setConvexPath throws for a non-convex path, and
     * the exception is caught. Below 29, the convexity check avoids that call. In both cases a
     * non-convex path leaves the outline unchanged.
     */
    public static void setOutlinePath(Outline outline, Path path) {
        if (Build.VERSION.SDK_INT >= 30) {
            outline.setPath(path);
        } else if (Build.VERSION.SDK_INT >= 29) {
            try {
                outline.setConvexPath(path);
            } catch (IllegalArgumentException ignored) {
            }
        } else if (path.isConvex()) {
            outline.setConvexPath(path);
        }
    }

    /**
     * Below API 23, the setMaxRadius method is called by reflection. Any lookup or call failure is
     * rethrown as IllegalStateException with the cause attached.
     */
    public static void setRippleDrawableRadius(RippleDrawable rippleDrawable, int radius) {
        if (Build.VERSION.SDK_INT >= 23) {
            rippleDrawable.setRadius(radius);
            return;
        }
        try {
            RippleDrawable.class.getDeclaredMethod("setMaxRadius", Integer.TYPE).invoke(rippleDrawable, radius);
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            throw new IllegalStateException("Couldn't set RippleDrawable radius", e);
        }
    }

    public static Drawable tint(Drawable drawable, ColorStateList colorStateList, PorterDuff.Mode mode) {
        return applyTint(drawable, colorStateList, mode, false);
    }

    /**
     * Below API 23 the drawable is mutated even with no tint list; from 23 on this acts like tint.
     */
    public static Drawable tintLegacy(Drawable drawable, ColorStateList colorStateList, PorterDuff.Mode mode) {
        return applyTint(drawable, colorStateList, mode, Build.VERSION.SDK_INT < 23);
    }

    private static int widthOrFallback(Drawable drawable, Drawable drawable2) {
        int intrinsicWidth = drawable2.getIntrinsicWidth();
        if (intrinsicWidth == -1) {
            intrinsicWidth = drawable.getIntrinsicWidth();
        }
        return intrinsicWidth;
    }

    /**
     * Returns the input itself when it already holds state_checked. Otherwise the first 0 slot
     * counts as free and is filled in a copy; with no 0 slot, the copy grows by one. Example: {a,
     * 0, 0} becomes {a, checked, 0}, and {a, b} becomes {a, b, checked}.
     */
    public static int[] withCheckedState(int[] states) {
        for (int index = 0; index < states.length; index++) {
            int state = states[index];
            if (state == android.R.attr.state_checked) {
                return states;
            }
            if (state == 0) {
                int[] copy = states.clone();
                copy[index] = android.R.attr.state_checked;
                return copy;
            }
        }
        int[] copyOf = Arrays.copyOf(states, states.length + 1);
        copyOf[states.length] = android.R.attr.state_checked;
        return copyOf;
    }

    /**
     * Copies every state except state_checked into a new array of the same length. Dropped entries
     * leave 0 slots at the end, which withCheckedState can refill. Example: {a, checked, b}
     * becomes {a, b, 0}.
     */
    public static int[] withoutCheckedState(int[] states) {
        int[] result = new int[states.length];
        int count = 0;
        for (int state : states) {
            if (state != android.R.attr.state_checked) {
                result[count] = state;
                count++;
            }
        }
        return result;
    }
}
