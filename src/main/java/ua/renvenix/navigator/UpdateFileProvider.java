/*
 * Serves one downloaded APK, stored under the app's files directory, read-only through a single
 * fixed URI. isAllowed checks the authority and path; openFile also requires mode "r" and an
 * existing file, and query reports a fixed display name with the file's size. Insert throws, while
 * delete and update change nothing.
 */
package ua.renvenix.navigator;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Private read-only provider for the in-app APK update. */
public final class UpdateFileProvider extends ContentProvider {
    /**
     * Name used in the URI path; FILE_NAME below is the name on disk, and the two are never mixed.
     */
    static final String URI_FILE_NAME = "update.apk";
    static final String FILE_NAME = "renvenix-update.apk";
    @Override public boolean onCreate() { return true; }

    static File updateFile(Context context) {
        return new File(new File(context.getFilesDir(), "updates"), FILE_NAME);
    }

    @Override
    public String getType(Uri uri) {
        return isAllowed(uri) ? "application/vnd.android.package-archive" : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r" gets the same "Not found" as a wrong URI, so writes are
        // refused before the file is touched.
        if (!isAllowed(uri) || !"r".equals(mode)) throw new FileNotFoundException("Not found");
        Context context = getContext();
        if (context == null) throw new FileNotFoundException("Provider is unavailable");
        File file = updateFile(context);
        if (!file.isFile()) throw new FileNotFoundException("Update is not ready");
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!isAllowed(uri)) return null;
        Context context = getContext();
        if (context == null) return null;
        File file = updateFile(context);
        String[] columns = projection == null ? new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE } : projection;
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        MatrixCursor.RowBuilder row = cursor.newRow();
        // The display name is a fixed string independent of both file names; size comes from
        // File.length, which reports 0 when the file is absent. Unknown columns get null.
        for (String column : columns) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) row.add("RENVENIX-Route-update.apk");
            else if (OpenableColumns.SIZE.equals(column)) row.add(file.length());
            else row.add(null);
        }
        return cursor;
    }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("Read only"); }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }

    /**
     * Checks only authority and path, with the authority as a fixed string rather than derived
     * from the package name; scheme, query and fragment are not examined.
     */
    private boolean isAllowed(Uri uri) {
        return uri != null
            && "ua.renvenix.navigator.updates".equals(uri.getAuthority())
            && ("/" + URI_FILE_NAME).equals(uri.getPath());
    }
}
