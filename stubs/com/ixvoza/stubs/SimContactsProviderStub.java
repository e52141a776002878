/*
 * Stand-in for the phone's SIM phonebook provider (content://icc/adn), which Robolectric does not
 * have. Keeps the SIM's contacts in a SQLite table with the provider's columns (_id, name, number,
 * emails); an insert takes the provider's keys (tag, number, emails). register() installs it (tests
 * call it).
 */
package com.ixvoza.stubs;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SimContactsProviderStub extends ContentProvider {

    private static final String AUTHORITY = "icc";

    private SQLiteDatabase mDb;

    /** Installs the stand-in for the icc authority once in the running Robolectric application. */
    public static SimContactsProviderStub register() {
        ContentProviderClient client = RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient(AUTHORITY);
        if (client != null) {
            ContentProvider provider = client.getLocalContentProvider();
            client.close();
            if (provider instanceof SimContactsProviderStub) {
                return (SimContactsProviderStub) provider;
            }
        }
        return Robolectric.setupContentProvider(SimContactsProviderStub.class, AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE adn (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, number TEXT, emails TEXT)");
        return true;
    }

    private static void checkAdn(Uri uri) {
        if (!"adn".equals(uri.getLastPathSegment())) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        checkAdn(uri);
        return mDb.query("adn", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        checkAdn(uri);
        ContentValues row = new ContentValues();
        row.put("name", values.getAsString("tag"));
        row.put("number", values.getAsString("number"));
        row.put("emails", values.getAsString("emails"));
        Uri added = ContentUris.withAppendedId(uri, mDb.insert("adn", null, row));
        getContext().getContentResolver().notifyChange(uri, null);
        return added;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
