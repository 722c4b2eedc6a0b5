/*
 * Stand-in for Android's media provider as the app's devices have it (the host's part, which
 * Robolectric's own fake does not play: it refuses the _data path, as scoped storage does). It keeps
 * the image rows that are inserted, _data included, answers a query for one row or for all, and
 * answers the scan of a file (which a camera intent's file Uri asks for) with a new row's Uri.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import java.util.ArrayList;
import java.util.List;

public class LegacyMediaStore extends ContentProvider {
    private final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        rows.add(new ContentValues(values));
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA});
        String last = uri.getLastPathSegment();
        for (int id = 1; id <= rows.size(); id++) {
            if (!last.matches("\\d+") || Integer.parseInt(last) == id) {
                cursor.addRow(new Object[] {id, rows.get(id - 1).getAsString(MediaStore.Images.Media.DATA)});
            }
        }
        return cursor;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, arg);
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row));
        return out;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
