/*
 * Serves a ContentProvider from an in-memory SQLite database with two identical tables, images and
 * video. Every call maps its uri to a table through table(). A uri ending in an id adds an _id
 * condition through where() and args(). Writes notify the resolver on the uri. openFile opens the
 * file a row's _data column names.
 */
package com.torterex.smarty.testing;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * The phone's MediaStore, which Robolectric lacks: the images and video tables of external
 * storage (content://media/external/{images,video}/media[/id]) with the columns the media scanner
 * fills, kept in memory, and the files their rows name.
 */
public class MediaStoreStandIn extends ContentProvider {
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        // A null path makes the database in-memory, so it lives only as long as this provider.
        mDb = SQLiteDatabase.create(null);
        for (String table : new String[] {"images", "video"})
            mDb.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                    + " _display_name TEXT, title TEXT, _size INTEGER, mime_type TEXT, date_added INTEGER,"
                    + " date_modified INTEGER, bucket_id INTEGER, bucket_display_name TEXT, width INTEGER,"
                    + " height INTEGER, description TEXT, duration INTEGER)");
        return true;
    }

    private static String table(Uri uri) {
        List<String> seg = uri.getPathSegments();
        if (seg.size() < 3 || !seg.get(0).equals("external") || !seg.get(2).equals("media")
                || !(seg.get(1).equals("images") || seg.get(1).equals("video")))
            throw new IllegalArgumentException("Unknown URI " + uri);
        return seg.get(1);
    }

    /** The row id of a single-item uri, or -1 for a table uri. */
    private static long id(Uri uri) {
        // external/images/media/5 has four segments, giving 5.
        return uri.getPathSegments().size() > 3 ? ContentUris.parseId(uri) : -1;
    }

    private static String where(Uri uri, String selection) {
        // The id condition is ANDed onto the caller's selection, or stands alone when the
        // selection is null.
        return id(uri) < 0 ? selection : DatabaseUtils.concatenateWhere(selection, "_id=?");
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        // The id is appended after the caller's arguments, matching "_id=?" at the end of the
        // where clause.
        return id(uri) < 0 ? selectionArgs
                : DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {Long.toString(id(uri))});
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor c = mDb.query(table(uri), projection, where(uri, selection), args(uri, selectionArgs), null, null,
                sortOrder);
        // Cursors watch the queried uri, so they hear of the change notices sent by the writes
        // below.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /** Images and videos share one id sequence, as in the phone's files table. */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        // The caller's values are copied before _id is added to them.
        values = new ContentValues(values);
        // The next id is one past the highest in either table: with images at 4 and video at 7,
        // the new row gets 8. Any _id the caller passed is replaced.
        values.put("_id", 1 + DatabaseUtils.longForQuery(mDb,
                "SELECT MAX(m) FROM (SELECT MAX(_id) AS m FROM images UNION ALL SELECT MAX(_id) FROM video)", null));
        long id = mDb.insertOrThrow(table(uri), null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int n = mDb.update(table(uri), values, where(uri, selection), args(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    /** Like the phone's, deleting a row deletes its file. */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        // The files are deleted first, because their paths are read from the rows that the next
        // step removes.
        try (Cursor c = query(uri, new String[] {"_data"}, selection, selectionArgs, null)) {
            while (c.moveToNext())
                new File(c.getString(0)).delete();
        }
        int n = mDb.delete(table(uri), where(uri, selection), args(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public String getType(Uri uri) {
        // A table uri gets a directory type, and a single-row uri gets the row's stored mime_type,
        // or null when there is no such row.
        if (id(uri) < 0)
            return "vnd.android.cursor.dir/" + table(uri);
        try (Cursor c = query(uri, new String[] {"mime_type"}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // openFileHelper opens the file named in the row's _data column.
        return openFileHelper(uri, mode);
    }
}
