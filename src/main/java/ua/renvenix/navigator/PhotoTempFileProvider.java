/*
 * Exposes one camera capture file, kept under the no-backup files directory, through a single
 * content URI so a caller holding that URI can write a photo into it and the app can read it back.
 * cameraUri builds the only URI that isAllowed accepts, and cameraFile gives the matching private
 * path on disk; getType, openFile and query all reject any other URI. Write modes create the
 * parent folder if needed and truncate the file. Read mode requires the file to already exist, so
 * a capture must be written before it can be read.
 */
package ua.renvenix.navigator;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Private file-descriptor bridge for camera capture.
 *
 * <p>This provider streams only a fixed capture file from {@code noBackupFilesDir}; no external
 * paths or file placeholders exist.</p>
 */
public final class PhotoTempFileProvider extends ContentProvider {
    /**
     * Appended to the package name to form the authority that cameraUri builds and isAllowed
     * checks, so both sides stay in step only through this constant.
     */
    static final String AUTHORITY_SUFFIX = ".photo-temp";
    /**
     * Public path segment and display name; the file on disk uses PRIVATE_FILE_NAME instead, so
     * the stored name never appears in the URI.
     */
    static final String URI_FILE_NAME = "capture.jpg";
    private static final String PRIVATE_FILE_NAME = "pending-camera.jpg";

    @Override
    public boolean onCreate() {
        return true;
    }

    static File cameraFile(Context context) {
        return new File(new File(context.getNoBackupFilesDir(), "photo-location/camera"), PRIVATE_FILE_NAME);
    }

    static Uri cameraUri(Context context) {
        return new Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT)
            .authority(context.getPackageName() + AUTHORITY_SUFFIX)
            .appendPath(URI_FILE_NAME)
            .build();
    }

    @Override
    public String getType(Uri uri) {
        return isAllowed(uri) ? "image/jpeg" : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!isAllowed(uri)) throw new FileNotFoundException("Not found");
        Context context = getContext();
        if (context == null) throw new FileNotFoundException("Provider is unavailable");

        // The folder is created on every open if it is absent, so a read can still fail below on
        // the missing file even after the folder now exists.
        File directory = cameraFile(context).getParentFile();
        if (directory == null || (!directory.isDirectory() && !directory.mkdirs())) {
            throw new FileNotFoundException("Camera directory is unavailable");
        }

        // Only the exact string "r" takes the read path; "rw" and "rwt" fall through to the write
        // branch.
        if ("r".equals(mode)) {
            File file = new File(directory, PRIVATE_FILE_NAME);
            if (!file.isFile()) throw new FileNotFoundException("Capture is not ready");
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        // Any accepted write mode creates the capture file and truncates previous content.
        if (!"w".equals(mode) && !"wt".equals(mode) && !"rw".equals(mode) && !"rwt".equals(mode)) {
            throw new FileNotFoundException("Unsupported mode");
        }
        // Example: "rwt" and "rw" start with "rw" and get read-write access; "w" and "wt" get
        // write-only. Truncation is added for every accepted write mode, including the
        // non-truncating "w" and "rw".
        final int access = mode.startsWith("rw") ? ParcelFileDescriptor.MODE_READ_WRITE : ParcelFileDescriptor.MODE_WRITE_ONLY;
        final int modeFlags = access | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE;
        File file = new File(directory, PRIVATE_FILE_NAME);
        return ParcelFileDescriptor.open(file, modeFlags);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!isAllowed(uri)) return null;
        Context context = getContext();
        if (context == null) return null;
        File file = cameraFile(context);
        // A null projection defaults to display name and size, the two columns callers of
        // OpenableColumns usually ask for.
        String[] columns = projection == null ? new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : projection;
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : columns) {
            // Size reports 0 while no capture exists yet; any column other than the two known ones
            // is filled with null so the row width matches the projection.
            if (OpenableColumns.DISPLAY_NAME.equals(column)) row.add(URI_FILE_NAME);
            else if (OpenableColumns.SIZE.equals(column)) row.add(file.isFile() ? file.length() : 0L);
            else row.add(null);
        }
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("Insert is not supported"); }
    /**
     * Delete and update report zero rows and leave the capture file untouched.
     */
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }

    /**
     * Requires an exact match: a content scheme, this package's authority, path "/capture.jpg",
     * and no query or fragment. Example: the same URI with "?x=1" appended is rejected. A null
     * context also rejects, so nothing resolves before the provider is attached.
     */
    private boolean isAllowed(Uri uri) {
        Context context = getContext();
        return context != null
            && uri != null
            && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
            && (context.getPackageName() + AUTHORITY_SUFFIX).equals(uri.getAuthority())
            && ("/" + URI_FILE_NAME).equals(uri.getPath())
            && uri.getQuery() == null
            && uri.getFragment() == null;
    }
}
