/*
 * Serves one SQLite file-cache table through content URIs, using the _openHelper supplied by its
 * base database component. A static UriMatcher maps the table path to one code and the table path
 * plus a numeric id to another. Each operation switches on that code and throws
 * IllegalArgumentException for any other URI. Writes go to the writable database and then notify
 * observers, while query registers its cursor on the requested URI so those notifications reach
 * it.
 */
package com.dalvato.service.download;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.impl.BAbstractDatabaseComponent;

/**
 * Download file cache provider.
 */
public class DownloadProvider extends BAbstractDatabaseComponent {

	/**
	 * First path segment after the authority in every URI this provider matches, and the id
	 * returned by getProviderId.
	 */
	public static final String PROVIDER_ID = "download";
	protected final static int PROVIDER_VERSION = 0;
	private static final String TAG = DownloadProvider.class.getSimpleName() + " - ";

	private static final int FILECACHE = 1;
	private static final int FILECACHE_ID = 2;

	private static final UriMatcher URL_MATCHER;

	static {
		URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

		URL_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", PROVIDER_ID + "/" + DownloadTables.FileCache.DATABASE_TABLE, FILECACHE);
		// The # wildcard matches only a numeric segment, so .../download/filecache/42 yields
		// FILECACHE_ID, while .../download/filecache/abc yields NO_MATCH and makes each method
		// throw.
		URL_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", PROVIDER_ID + "/" + DownloadTables.FileCache.DATABASE_TABLE + "/#", FILECACHE_ID);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		if (AppConfig.DEBUG)
			Log.d("VODAFONEBACKUP_SRV", TAG + "Create filecache table");
		// The statement uses IF NOT EXISTS, so running it on a database that already has the table
		// does not fail.
		db.execSQL(DownloadTables.FileCache.DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (AppConfig.DEBUG)
			Log.d("VODAFONEBACKUP_SRV", TAG + "onUpgrade" + " - oldVersion " + oldVersion + " newVersion " + newVersion);
	}

	@Override
	public String getProviderId() {
		return PROVIDER_ID;
	}

	@Override
	public int getProviderVersion() {
		return PROVIDER_VERSION;
	}

	@Override
	public Cursor query(Uri a_Url, String[] a_Projection, String a_Selection,
			String[] a_SelectionArgs, String a_Sort) {

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		// Stays empty when no sort is given, which SQLiteQueryBuilder treats as no ORDER BY
		// clause.
		String orderBy = "";

		// Only the table URI is resolved here; a row URI falls to the default branch and throws.
		switch (URL_MATCHER.match(a_Url)) {
		case FILECACHE:
			qb.setTables(DownloadTables.FileCache.DATABASE_TABLE);
			if (!TextUtils.isEmpty(a_Sort)) {
				orderBy = a_Sort;
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URL " + a_Url);
		}

		SQLiteDatabase db = _openHelper.getReadableDatabase();

		Cursor c = qb.query(db, a_Projection, a_Selection, a_SelectionArgs, null, null, orderBy);

		// Binds the cursor to the requested URI so notifyChange calls for that URI mark it as
		// changed for its observers.
		c.setNotificationUri(getContext().getContentResolver(), a_Url);

		return c;
	}

	@Override
	public String getType(Uri a_Url) {
		String s = null;
		switch (URL_MATCHER.match(a_Url)) {
		case FILECACHE:
			// Table URIs get a dir MIME type and row URIs an item type, both ending in the table
			// name.
			s = "vnd.dalvato.cursor.dir/vnd.download." + DownloadTables.FileCache.DATABASE_TABLE;
			break;
		case FILECACHE_ID:
			s = "vnd.dalvato.cursor.item/vnd.download." + DownloadTables.FileCache.DATABASE_TABLE;
			break;
		default:
			throw new IllegalArgumentException("Unknown URL " + a_Url);
		}
		return s;
	}

	/**
	 * Both match codes map to the same table, so insert accepts a row URI as well as the table
	 * URI.
	 */
	public String getTableName(Uri uri) {
		switch (URL_MATCHER.match(uri)) {
		case FILECACHE:
		case FILECACHE_ID:
			return DownloadTables.FileCache.DATABASE_TABLE;
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
	}

	public Uri getContentUri(Uri uri) {
		switch (URL_MATCHER.match(uri)) {
		case FILECACHE:
		case FILECACHE_ID:
			return DownloadTables.FileCache.CONTENT_URI;
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
	}

	@Override
	public Uri insert(Uri a_Url, ContentValues a_InitialValues) {
		if (AppConfig.DEBUG)
			Log.d("VODAFONEBACKUP_SRV", TAG + "insert " + a_Url.toString());
		Uri uri = null;
		ContentValues values;
		if (a_InitialValues != null) {
			// Copies the caller's values so the insert works on its own instance; null input
			// becomes an empty set.
			values = new ContentValues(a_InitialValues);
		} else {
			values = new ContentValues();
		}

		SQLiteDatabase db = _openHelper.getWritableDatabase();
		long rowID = db.insert(getTableName(a_Url), getTableName(a_Url), values);
		// SQLiteDatabase.insert returns -1 on failure; only a positive row id yields a result URI,
		// otherwise the SQLException below is thrown.
		if (rowID > 0) {
			uri = getContentUri(a_Url);

		}

		if (uri != null) {
			// For row id 7 this gives the table content URI followed by /7.
			uri = Uri.withAppendedPath(uri, Long.toString(rowID));
			sendNotify(a_Url);
			return uri;
		}

		throw new SQLException("Failed to insert row into " + a_Url);
	}

	@Override
	public int delete(Uri a_Url, String where, String[] whereArgs) {
		int count;
		SQLiteDatabase db = _openHelper.getWritableDatabase();
		String segment;
		switch (URL_MATCHER.match(a_Url)) {
		case FILECACHE:
			count = db.delete(DownloadTables.FileCache.DATABASE_TABLE, where, whereArgs);
			break;
		case FILECACHE_ID:
			// The last segment is the id matched by #; any caller condition is ANDed in, so id 7
			// with where status=2 gives _id=7 AND (status=2).
			segment = a_Url.getLastPathSegment();
			count = db.delete(DownloadTables.FileCache.DATABASE_TABLE,
					DownloadTables.FileCache._ID + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URL " + a_Url);
		}

		// Observers of the request URI are notified even when no row was deleted.
		getContext().getContentResolver().notifyChange(a_Url, null);
		return count;
	}

	@Override
	public int update(Uri a_Url, ContentValues a_Values, String a_Where, String[] a_WhereArgs) {
		SQLiteDatabase db = _openHelper.getWritableDatabase();
		int count;
		String segment;
		switch (URL_MATCHER.match(a_Url)) {
		case FILECACHE:
			count = db.update(DownloadTables.FileCache.DATABASE_TABLE, a_Values, a_Where, a_WhereArgs);
			// A table-wide update notifies the request URI, while a single-row update below
			// notifies the table URI instead.
			sendNotify(a_Url);
			break;
		case FILECACHE_ID:
			segment = a_Url.getLastPathSegment();
			count = db.update(DownloadTables.FileCache.DATABASE_TABLE, a_Values,
					DownloadTables.FileCache._ID + "=" + segment + (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ')' : ""), a_WhereArgs);
			sendNotify(DownloadTables.FileCache.CONTENT_URI);
			break;
		default:
			throw new IllegalArgumentException("Unknown URL " + a_Url);
		}
		return count;
	}

}
