/*
 * Wraps a drawable and reports the width and height given at construction as its intrinsic size.
 * overlaySized uses it below API 23 so the top layer reports the size it chose.
 */
package app.drawable;

import android.graphics.drawable.Drawable;

import androidx.appcompat.graphics.drawable.DrawableWrapperCompat;

public class FixedSizeDrawable extends DrawableWrapperCompat {
    private final int width;
    private final int height;

    public FixedSizeDrawable(Drawable drawable, int width, int height) {
        super(drawable);
        this.width = width;
        this.height = height;
    }

    @Override
    public int getIntrinsicHeight() {
        return this.height;
    }

    @Override
    public int getIntrinsicWidth() {
        return this.width;
    }
}
