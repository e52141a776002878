/*
 * Defines a database component that is opened with a Context and SQLiteOpenHelper, reports a
 * provider id and version, has SQLiteOpenHelper-style onCreate, onUpgrade and onOpen hooks, and
 * serves Uri-addressed query, type, insert, delete and update calls like a ContentProvider.
 */
package com.dalvato.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public interface IDatabaseComponent {

    void open(Context context, SQLiteOpenHelper dbHelper);

    String getProviderId();

    int getProviderVersion();

    public void onCreate(SQLiteDatabase db);

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /**
     * Also receives the configured class, alias and version entry, and whether the database was
     * just created.
     */
    public void onOpen(SQLiteDatabase db, ServiceParserConfig.TDatabaseComponentClass databaseComponent,
            boolean created);

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder);

    public String getType(Uri uri);

    public Uri insert(Uri uri, ContentValues values);

    public int delete(Uri uri, String selection, String[] selectionArgs);

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs);
}
