/*
 * Chooses file locations for saved photos and videos and publishes them to the device's media
 * store. ensureDirectory sets the shared static directory in which imagePath and videoPath build
 * names; it is recreated on demand when unset or deleted. saveImage and saveVideo take such a path
 * and return a content Uri, with a MediaStore route from Android Q on and a file-based route below
 * it.
 */
package app.filter;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class MediaStorage {
    /**
     * Set by ensureDirectory and read by imagePath and videoPath; null until first use.
     */
    public static File directory = null;

    public static void ensureDirectory(Context inputContext) {
        File parentDir;
        File storagePictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // From Q on the folder sits in the app's own external files area; below Q it is the public
        // Pictures folder.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            parentDir = inputContext.getExternalFilesDir(Environment.DIRECTORY_DCIM);
        } else {
            parentDir = storagePictures;
        }
        directory = new File(parentDir, "filterino");
        if (!directory.exists()) {
            directory.mkdirs();
        }
    }

    public static File createImageFile(Context inputContext) throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // createTempFile inserts unique characters between prefix and suffix, so two calls in the
        // same second still get different files.
        File storageDir = inputContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        return image;
    }

    public static String imagePath(Context inputContext) {
        if ((directory == null) || !directory.exists()) {
            ensureDirectory(inputContext);
        }
        // The name uses the millisecond clock, so two calls in the same millisecond return the
        // same path.
        return new File(directory, "filter"+System.currentTimeMillis()+".jpg").getAbsolutePath();
    }

    public static String videoPath(Context inputContext) {
        if ((directory == null) || !directory.exists()) {
            ensureDirectory(inputContext);
        }
        return new File(directory, "filter"+System.currentTimeMillis() + ".mp4").getAbsolutePath();
    }

    /**
     * From Q on, the bitmap goes into a new media store row under DCIM/filterino, and that row's
     * Uri is returned; the whole path string serves as the display name. Below Q, the bitmap is
     * written to path, with parent folders created as needed, and a FileProvider Uri for the file
     * is returned.
     */
    public static Uri saveImage(String path, Bitmap bitmap, Context context) throws IOException {
        File imageFile = new File(path);
        OutputStream stream;
        Uri returnUri = null;
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, path);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM+"/filterino");

            ContentResolver resolver = context.getContentResolver();
            returnUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            stream = resolver.openOutputStream(returnUri);
        } else {
            File imagesDir = imageFile.getParentFile();
            if (!imagesDir.exists()) {
                imagesDir.mkdirs();
            }
            stream = new FileOutputStream(imageFile);
            returnUri = FileProvider.getUriForFile(context,"welvenor.filter.camera.provider",imageFile);
        }
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        stream.flush();
        stream.close();
        // The scan runs only when a file exists at path; from Q on, this method writes nothing
        // there.
        if (imageFile.exists()) {
            MediaScannerConnection.scanFile(context, new String[] { imageFile.getAbsolutePath() }, null, null);
        }
        return returnUri;
    }

    /**
     * Below Q, the video already at path is registered through its DATA column and scanned. From Q
     * on, a new entry is created under DCIM/filterino and then filled from the file.
     */
    public static Uri saveVideo(String path, Context context) {
        ContentResolver resolver = context.getContentResolver();
        Uri returnUri = null;
        ContentValues values = new ContentValues();
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            values.put(MediaStore.Video.Media.TITLE, path);
            values.put(MediaStore.Video.Media.DISPLAY_NAME, path);
            values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM+"/filterino");
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);

            returnUri = resolver.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        } else {
            File videoFile = new File(path);
            values.put(MediaStore.Video.Media.DATA, videoFile.getAbsolutePath());
            returnUri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            MediaScannerConnection.scanFile(context, new String[] { videoFile.getAbsolutePath() }, null, null);
        }

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.Video.Media.IS_PENDING, 1);

            // Copy the recorded file into the media store entry, then remove the original. A failed
            // copy removes the entry instead and keeps the original.
            try (ParcelFileDescriptor pfd =  resolver.openFileDescriptor(returnUri, "w");
                 FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor());
                 FileInputStream in = new FileInputStream(new File(path))) {
                // read returns -1 at end of file, which ends the loop; up to 8192 bytes are copied
                // per pass.
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
            catch (Exception e) {
                resolver.delete(returnUri, null, null);
                throw new RuntimeException(e);
            }
            // Clearing IS_PENDING publishes the entry; the update sends only this column.
            values.clear();
            values.put(MediaStore.Video.Media.IS_PENDING, 0);
            resolver.update(returnUri, values, null, null);
            // Reached only after a successful copy, because a failed copy throws above.
            new File(path).delete();
        }
        return returnUri;
    }
}
