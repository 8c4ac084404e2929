/*
 * Backs the "media" authority in tests with plain files in the cache directory. insert hands out
 * numbered uris, openFile and delete map a uri to the file named after its last path segment, and
 * file lets tests reach what the app wrote.
 */
package welvenor.filter.camera;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The media store for tests: each inserted entry is a file that the app writes into.
 */
public class TestMediaStore extends ContentProvider {
    /**
     * Counts from 1 per provider instance, so the first insert returns an id of 1.
     */
    private int nextId = 1;

    public File file(Uri uri) {
        return new File(getContext().getCacheDir(), "media-" + uri.getLastPathSegment());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return Uri.withAppendedPath(uri, String.valueOf(nextId++));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode string, such as "w" or "rw", is parsed into open flags for the mapped file.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Reports one row updated without changing anything.
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Returns 1 only when a file was actually removed.
        return file(uri).delete() ? 1 : 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
