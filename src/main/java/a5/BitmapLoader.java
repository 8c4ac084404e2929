/*
 * Decodes bitmaps either from a resource with a chosen pixel config or from a content Uri with a
 * size limit. The Uri path reads the image twice, first for its bounds and then for its pixels. It
 * picks a power-of-two subsample and scales down whatever size is left over.
 */
package a5;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes the app's drawables and picked images.
 */
public abstract class BitmapLoader {
    public static Bitmap load(Context context, int resId, Bitmap.Config config) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = config;
        return BitmapFactory.decodeResource(context.getResources(), resId, options);
    }

    /**
     * Decodes the image with its longer side at most maxSize; null when it is no image.
     */
    public static Bitmap load(Context context, Uri uri, float maxSize) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, the first decode only fills outWidth and outHeight, and the
        // stream is reopened for the second pass.
        options.inJustDecodeBounds = true;
        decode(context, uri, options);
        int longer = Math.max(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Doubles the sample size while the halved side still reaches maxSize: a long side of 4000
        // with maxSize 1000 gives 2, then 4, and stops before 8 (500).
        while (longer / (options.inSampleSize * 2) >= maxSize) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = decode(context, uri, options);
        if (bitmap == null || Math.max(bitmap.getWidth(), bitmap.getHeight()) <= maxSize) {
            return bitmap;
        }
        // A 3000-pixel long side decoded at sample size 2 comes out at 1500, which against maxSize
        // 1000 scales by 0.667 down to 1000.
        float scale = maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
    }

    private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }
}
