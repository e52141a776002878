package com.ixvoza.addressbook.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Content provider over the opco table of DBHelper.
 */
public class ContactsProvider extends ContentProvider {

    public static final String AUTHORITY = "com.ixvoza.addressbook.provider";

    public static final Uri OPCO_URI = Uri.parse("content://" + AUTHORITY + "/" + Tables.OPCO_TABLE);

    private static final int OPCO = 1;

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, Tables.OPCO_TABLE, OPCO);
    }

    private DBHelper mDbHelper;

    @Override
    public boolean onCreate() {
        mDbHelper = new DBHelper(getContext());
        return true;
    }

    private static String table(Uri uri) {
        if (URI_MATCHER.match(uri) != OPCO) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return Tables.OPCO_TABLE;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = mDbHelper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + table(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mDbHelper.getWritableDatabase().insert(table(uri), null, values);
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int count = db.delete(table(uri), selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int count = db.update(table(uri), values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
