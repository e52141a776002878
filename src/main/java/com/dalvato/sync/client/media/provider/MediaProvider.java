/*
 * Serves four SQLite tables (files, albums, thumbnails and browsing) through content URIs under
 * the "media" path, running query, insert, update and delete with the database helper it inherits
 * from its base component. A static UriMatcher turns each URI into an integer code, and every
 * method switches on that code to pick the table. For the "/#" item forms it also restricts the
 * statement to the row whose _id is the last path segment. Two extra URIs, handled only by query,
 * left-join albums or browsing to a filecache table on the transaction id. onCreate builds the
 * schema in its current shape, while onUpgrade carries a stored version forward one step at a time
 * to PROVIDER_VERSION.
 */
package com.dalvato.sync.client.media.provider;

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
import com.dalvato.sync.client.media.provider.MediaTables.Albums;
import com.dalvato.sync.client.media.provider.MediaTables.Browsing;
import com.dalvato.sync.client.media.provider.MediaTables.Files;
import com.dalvato.sync.client.media.provider.MediaTables.Thumbnails;

/**
 * Content provider to store media files configuration.
 */
public class MediaProvider extends BAbstractDatabaseComponent {

	/**
	 * First path segment of every URI the matcher accepts and of each CONTENT_URI in MediaTables,
	 * so changing it moves all of them together.
	 */
	public static final String PROVIDER_ID = "media";

	/**
	 * Reported through getProviderVersion; onUpgrade ends with the step from 6 to 7, so raising
	 * this value needs a new step there that brings older databases up to the same shape.
	 */
	protected static final int PROVIDER_VERSION = 7;

	private static final String TAG = "MediaProvider - ";

	/**
	 * Built once in the static block; unregistered URIs give UriMatcher.NO_MATCH (-1), which every
	 * switch below sends to its default branch and an IllegalArgumentException.
	 */
	private static final UriMatcher URL_MATCHER;
	private static final int FILES = 1;
	private static final int FILES_ID = 2;
	private static final int ALBUMS = 3;
	private static final int ALBUMS_ID = 4;
	private static final int THUMBNAILS = 5;
	private static final int THUMBNAILS_ID = 6;
	private static final int TRACKS = 7;
	private static final int TRACKS_ID = 8;
	private static final int BROWSING = 9;
	private static final int BROWSING_ID = 10;
	/**
	 * These two codes are handled only by query; getType, getTableName, delete and update have no
	 * case for them and throw.
	 */
	private static final int BROWSING_FILECACHE = 11;
	private static final int ALBUMS_FILECACHE = 12;

	static {
		URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

		// The "#" wildcard matches a single numeric segment, so ".../media/files/12" gives
		// FILES_ID while ".../media/files/abc" gives no match.
		URL_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", PROVIDER_ID + "/files", FILES);
		URL_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", PROVIDER_ID + "/files/#", FILES_ID);
		URL_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", PROVIDER_ID + "/albums", ALBUMS);
		URL_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", PROVIDER_ID + "/albums/#", ALBUMS_ID);
		URL_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", PROVIDER_ID + "/albums_filecache", ALBUMS_FILECACHE);
		URL_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", PROVIDER_ID + "/thumbnails", THUMBNAILS);
		URL_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", PROVIDER_ID + "/thumbnails/#", THUMBNAILS_ID);
		URL_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", PROVIDER_ID + "/browsing", BROWSING);
		URL_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", PROVIDER_ID + "/browsing/#", BROWSING_ID);
		URL_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", PROVIDER_ID + "/browsing_filecache", BROWSING_FILECACHE);

	}

	public MediaProvider() {
		super();
	}

	/**
	 * Creates the media tables.
	 * @see BAbstractDatabaseComponent#onCreate(SQLiteDatabase)
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP_SRV", TAG + "Create files table");
		}

		// Every create statement uses IF NOT EXISTS, so a table already present keeps its rows and
		// its old columns.
		db.execSQL(Files.DATABASE_CREATE);

		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP_SRV", TAG + "Create albums table");
		}

		db.execSQL(Albums.DATABASE_CREATE);

		// Albums.DATABASE_CREATE already declares TYPE, so this ALTER only succeeds on an older
		// albums table that IF NOT EXISTS left in place; on a freshly created table it fails as a
		// duplicate column and the catch lets creation go on to thumbnails and browsing.
		try {
			db.execSQL("ALTER TABLE " + MediaTables.Albums.DATABASE_TABLE + " ADD COLUMN " + MediaTables.Albums.TYPE
					   + " INTEGER");
		}
		catch (SQLException error) {
			if (AppConfig.DEBUG) {
				Log.d("VODAFONEBACKUP_SRV", TAG + "onCreate " + error.toString());
			}
		}


		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP_SRV", TAG + "Create thumbnails table");
		}

		db.execSQL(Thumbnails.DATABASE_CREATE);

		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP_SRV", TAG + "Create browsing table");
		}

		db.execSQL(Browsing.DATABASE_CREATE);
	}

	/**
	 * Each block tests currentVersion for one value and then increments it, so the blocks run in
	 * order starting at a_OldVersion; an old version of 4, for example, runs steps 4, 5 and 6 and
	 * ends at 7. a_NewVersion is only logged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase a_Db, int a_OldVersion, int a_NewVersion) {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP_SRV", TAG + "onUpgrade - oldVersion " + a_OldVersion + " newVersion " + a_NewVersion);
		}

		int currentVersion = a_OldVersion;
		// Step 1 gives thumbnails its TYPE column.
		if (currentVersion == 1) {
			a_Db.execSQL("ALTER TABLE " + MediaTables.Thumbnails.DATABASE_TABLE + " ADD COLUMN " + MediaTables.Thumbnails.TYPE
						 + " INTEGER");
			currentVersion++;
		}

		if (currentVersion == 2) {
			// IF EXISTS keeps this from failing when the tracks table is already absent.
			a_Db.execSQL("DROP TABLE IF EXISTS tracks");
			currentVersion++;
		}

		if (currentVersion == 3) {
			// Same guard as in onCreate: a duplicate TYPE column is logged and the upgrade carries
			// on.
			try {
				a_Db.execSQL("ALTER TABLE " + MediaTables.Albums.DATABASE_TABLE + " ADD COLUMN " + MediaTables.Albums.TYPE
							 + " INTEGER");
			}
			catch (SQLException error) {
				if (AppConfig.DEBUG) {
					Log.d("VODAFONEBACKUP_SRV", TAG + "onUpgrade " + error.toString());
				}
			}
			currentVersion++;
		}

		if (currentVersion == 4) {
			// This uses the full current definition, which already holds the columns step 5 adds
			// to browsing. Since IF NOT EXISTS leaves an existing table alone, step 5 ignores a
			// duplicate-column error on browsing when the table was created here.
			a_Db.execSQL(Browsing.DATABASE_CREATE);
			currentVersion++;
		}
		if (currentVersion == 5) {
			// Unlike step 3, the albums ALTERs are not guarded, so a column that already exists
			// throws and stops the upgrade.
			a_Db.execSQL("ALTER TABLE " + MediaTables.Albums.DATABASE_TABLE + " ADD COLUMN " + MediaTables.Albums.URL_THUMBNAIL
						 + " TEXT");
			a_Db.execSQL("ALTER TABLE " + MediaTables.Albums.DATABASE_TABLE + " ADD COLUMN " + MediaTables.Albums.UID_THUMBNAIL
						 + " TEXT");
			a_Db.execSQL("ALTER TABLE " + MediaTables.Albums.DATABASE_TABLE + " ADD COLUMN " + MediaTables.Albums.CREATION_DATE
						 + " INTEGER");
			a_Db.execSQL("ALTER TABLE " + MediaTables.Albums.DATABASE_TABLE + " ADD COLUMN "
						 + MediaTables.Albums.MODIFICATION_DATE + " INTEGER");
			a_Db.execSQL("ALTER TABLE " + MediaTables.Albums.DATABASE_TABLE + " ADD COLUMN " + MediaTables.Albums.ROLE
						 + " INTEGER");
			a_Db.execSQL("ALTER TABLE " + MediaTables.Albums.DATABASE_TABLE + " ADD COLUMN " + MediaTables.Albums.ACCESS_TYPE
						 + " INTEGER");
			a_Db.execSQL("ALTER TABLE " + MediaTables.Albums.DATABASE_TABLE + " ADD COLUMN " + MediaTables.Albums.DESCRIPTION
						 + " TEXT");
			a_Db.execSQL("ALTER TABLE " + MediaTables.Albums.DATABASE_TABLE + " ADD COLUMN " + MediaTables.Albums.TRANSAC_ID
						 + " INTEGER");
			// The four browsing ALTERs share one try, so the first SQLException skips the rest of
			// them; a browsing table made in step 4 already has all four, so skipping loses
			// nothing there.
			try {
				a_Db.execSQL("ALTER TABLE " + MediaTables.Browsing.DATABASE_TABLE + " ADD COLUMN " + MediaTables.Browsing.ALBUM_GUID
							 + " TEXT");
				a_Db.execSQL("ALTER TABLE " + MediaTables.Browsing.DATABASE_TABLE + " ADD COLUMN " + MediaTables.Browsing.URL_PREVIEW
							 + " TEXT");
				a_Db.execSQL("ALTER TABLE " + MediaTables.Browsing.DATABASE_TABLE + " ADD COLUMN " + MediaTables.Browsing.URL_PRIVATE
							 + " TEXT");
				a_Db.execSQL("ALTER TABLE " + MediaTables.Browsing.DATABASE_TABLE + " ADD COLUMN " + MediaTables.Browsing.URL_PUBLIC
							 + " TEXT");
			}
			catch (SQLException error) {
				if (AppConfig.DEBUG) {
					Log.d("VODAFONEBACKUP_SRV", TAG + "onUpgrade " + error.toString());
				}
			}
			currentVersion++;
		}
		if (currentVersion == 6) {
			// Step 6 adds the UPDATED flag to albums, bringing the database to version 7.
			a_Db.execSQL("ALTER TABLE " + MediaTables.Albums.DATABASE_TABLE + " ADD COLUMN "
						 + MediaTables.Albums.UPDATED + " INTEGER");
			currentVersion++;
		}
	}

	@Override
	public String getProviderId() {
		return PROVIDER_ID;
	}

	@Override
	public int getProviderVersion() {
		return PROVIDER_VERSION;
	}

	/**
	 * Builds the table source from the URI code, adds an _id filter for item URIs, then runs the
	 * query with the caller's projection, selection and arguments; the caller's sort replaces the
	 * table default only when it is non-empty.
	 */
	@Override
	public Cursor query(Uri a_Url, String[] a_Projection, String a_Selection, String[] a_SelectionArgs, String a_Sort) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String orderBy;

		switch (URL_MATCHER.match(a_Url)) {
		case FILES:
			qb.setTables(Files.DATABASE_TABLE);

			orderBy = Files.DEFAULT_SORT_ORDER;
			break;

		case FILES_ID:
			qb.setTables(Files.DATABASE_TABLE);
			// appendWhere text is ANDed with a_Selection by SQLiteQueryBuilder, so ".../files/12"
			// queried with "_type=1" filters on both "_id=12" and "_type=1".
			qb.appendWhere(Files._ID + "=" + a_Url.getLastPathSegment());
			orderBy = Files.DEFAULT_SORT_ORDER;
			break;

		case ALBUMS:
			qb.setTables(Albums.DATABASE_TABLE);

			orderBy = Albums.DEFAULT_SORT_ORDER;
			break;

		case ALBUMS_FILECACHE:
			// A LEFT OUTER JOIN keeps album rows that have no matching filecache row; their
			// filecache columns come back null.
			qb.setTables(Albums.DATABASE_TABLE + " LEFT OUTER JOIN filecache"
						 + " ON " + Albums.DATABASE_TABLE + "." + Albums.TRANSAC_ID
						 + "=filecache._id");
			orderBy = Albums.DEFAULT_SORT_ORDER;
			break;

		case ALBUMS_ID:
			qb.setTables(Albums.DATABASE_TABLE);
			qb.appendWhere(Albums._ID + "=" + a_Url.getLastPathSegment());
			orderBy = Albums.DEFAULT_SORT_ORDER;
			break;

		case THUMBNAILS:
			qb.setTables(Thumbnails.DATABASE_TABLE);

			orderBy = Thumbnails.DEFAULT_SORT_ORDER;
			break;

		case THUMBNAILS_ID:
			qb.setTables(Thumbnails.DATABASE_TABLE);
			qb.appendWhere(Thumbnails._ID + "=" + a_Url.getLastPathSegment());
			orderBy = Thumbnails.DEFAULT_SORT_ORDER;
			break;

		case BROWSING:
			qb.setTables(Browsing.DATABASE_TABLE);

			orderBy = Browsing.DEFAULT_SORT_ORDER;
			break;

		case BROWSING_ID:
			qb.setTables(Browsing.DATABASE_TABLE);
			qb.appendWhere(Browsing._ID + "=" + a_Url.getLastPathSegment());
			orderBy = Browsing.DEFAULT_SORT_ORDER;
			break;

		case BROWSING_FILECACHE:
			qb.setTables(Browsing.DATABASE_TABLE + " LEFT OUTER JOIN filecache"
						 + " ON " + Browsing.DATABASE_TABLE + "." + Browsing.TRANSAC_ID
						 + "=filecache._id");
			orderBy = Browsing.DEFAULT_SORT_ORDER;
			break;

		default:
			throw new IllegalArgumentException("Unknown URL " + a_Url);
		}

		// If no sort order is specified use the default
		if (!TextUtils.isEmpty(a_Sort)) {
			orderBy = a_Sort;
		}

		// Get the database and run the query
		SQLiteDatabase db = _openHelper.getReadableDatabase();
		// The two nulls are groupBy and having; a_Projection of null returns every column of the
		// table source.
		Cursor c = qb.query(db, a_Projection, a_Selection, a_SelectionArgs, null, null, orderBy);

		// Tell the cursor what uri to watch, so it knows when its source data changes
		c.setNotificationUri(getContext().getContentResolver(), a_Url);
		return c;
	}

	/**
	 * Collection URIs map to a "cursor.dir" type and item URIs to a "cursor.item" type; the
	 * filecache URIs reach the default and throw.
	 */
	@Override
	public String getType(Uri a_Url) {
		String s;

		switch (URL_MATCHER.match(a_Url)) {
		case FILES:
			s = "vnd.dalvato.cursor.dir/vnd.media.files";
			break;

		case FILES_ID:
			s = "vnd.dalvato.cursor.item/vnd.media.files";
			break;

		case ALBUMS:
			s = "vnd.dalvato.cursor.dir/vnd.media.albums";
			break;

		case ALBUMS_ID:
			s = "vnd.dalvato.cursor.item/vnd.media.albums";
			break;

		case THUMBNAILS:
			s = "vnd.dalvato.cursor.dir/vnd.media.thumbnails";
			break;

		case THUMBNAILS_ID:
			s = "vnd.dalvato.cursor.item/vnd.media.thumbnails";
			break;

		case TRACKS:
			s = "vnd.dalvato.cursor.dir/vnd.media.tracks";
			break;

		case TRACKS_ID:
			s = "vnd.dalvato.cursor.item/vnd.media.tracks";
			break;

		case BROWSING:
			s = "vnd.dalvato.cursor.dir/vnd.media.browsing";
			break;

		case BROWSING_ID:
			s = "vnd.dalvato.cursor.item/vnd.media.browsing";
			break;

		default:
			throw new IllegalArgumentException("Unknown URL " + a_Url);
		}

		return s;
	}

	/**
	 * Collection and item URIs of a kind share one table; insert calls this to choose where the
	 * row goes.
	 */
	public String getTableName(Uri uri) {
		String tableName = null;
		switch (URL_MATCHER.match(uri)) {
			case FILES:
			case FILES_ID:
				tableName = Files.DATABASE_TABLE;
				break;
	
			case ALBUMS:
			case ALBUMS_ID:
				tableName = Albums.DATABASE_TABLE;
				break;
	
			case THUMBNAILS:
			case THUMBNAILS_ID:
				tableName = Thumbnails.DATABASE_TABLE;
				break;
	
			case BROWSING:
			case BROWSING_ID:
				tableName = Browsing.DATABASE_TABLE;
				break;
	
			default:
				throw new IllegalArgumentException("Unknown URL " + uri);
		}
		
		return tableName;
	}

	/**
	 * Item and collection URIs both map to the collection CONTENT_URI, which insert then extends
	 * with the new row id.
	 */
	public Uri getContentUri(Uri uri) {
		Uri uriContent = null;
		switch (URL_MATCHER.match(uri)) {
			case FILES:
			case FILES_ID:
				uriContent = Files.CONTENT_URI;
				break;
	
			case ALBUMS:
			case ALBUMS_ID:
				uriContent = Albums.CONTENT_URI;
				break;
	
			case THUMBNAILS:
			case THUMBNAILS_ID:
				uriContent = Thumbnails.CONTENT_URI;
				break;
	
			case BROWSING:
			case BROWSING_ID:
				uriContent = Browsing.CONTENT_URI;
				break;
	
			default:
				throw new IllegalArgumentException("Unknown URL " + uri);
		}
		
		return uriContent;
	}

	
	@Override
	public Uri insert(Uri a_Url, ContentValues a_InitialValues) {
		ContentValues values;
		long rowID;
		Uri uri = null;

		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP_SRV", TAG + "insert " + a_Url.toString());
		}

		// The copy leaves the caller's ContentValues untouched, and null input becomes an empty
		// set of values.
		if (a_InitialValues != null) {
			values = new ContentValues(a_InitialValues);
		}
		else {
			values = new ContentValues();
		}
		
		// get the table where to insert the new data 
		// & the content URI of the new row 
		String tableName = getTableName(a_Url);
		Uri uriContent = getContentUri(a_Url);

		SQLiteDatabase db = _openHelper.getWritableDatabase();

		// Perform the insert and return the ID of the new row
		rowID = db.insert(tableName, tableName, values);
		if (rowID > 0) {
			uri = uriContent;
		}

		if (uri == null) {
			throw new SQLException("Failed to insert row into " + a_Url);
		}

		// The id goes onto the collection URI, not a_Url, so inserting through ".../albums" or
		// ".../albums/5" with new row 42 both return ".../media/albums/42".
		uri = Uri.withAppendedPath(uri, Long.toString(rowID));

		sendNotify(a_Url);

		return uri;
	}

	/**
	 * Collection URIs pass the caller's where clause through as is; item URIs put the _id test
	 * first and wrap the caller's clause, so ".../albums/7" with "_name=?" deletes where "_id=7
	 * AND (_name=?)".
	 */
	@Override
	public int delete(Uri a_Url, String a_Where, String[] a_WhereArgs) {
		SQLiteDatabase db = _openHelper.getWritableDatabase();
		int count;
		String userWhere;

		switch (URL_MATCHER.match(a_Url)) {
		case FILES:
			count = db.delete(Files.DATABASE_TABLE, a_Where, a_WhereArgs);
			break;

		case FILES_ID:
			String guidFile = a_Url.getLastPathSegment();
			userWhere = !TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ")" : "";
			count = db.delete(Files.DATABASE_TABLE, Files._ID + "=" + guidFile + userWhere, a_WhereArgs);
			break;

		case ALBUMS:
			count = db.delete(Albums.DATABASE_TABLE, a_Where, a_WhereArgs);
			break;

		case ALBUMS_ID:
			String guidAlbum = a_Url.getLastPathSegment();
			userWhere = !TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ")" : "";
			count = db.delete(Albums.DATABASE_TABLE, Albums._ID + "=" + guidAlbum + userWhere, a_WhereArgs);
			break;

		case THUMBNAILS:
			count = db.delete(Thumbnails.DATABASE_TABLE, a_Where, a_WhereArgs);
			break;

		case THUMBNAILS_ID:
			String guidThumbnail = a_Url.getLastPathSegment();
			userWhere = !TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ")" : "";
			count = db.delete(Thumbnails.DATABASE_TABLE, Thumbnails._ID + "=" + guidThumbnail + userWhere, a_WhereArgs);
			break;

		case BROWSING:
			count = db.delete(Browsing.DATABASE_TABLE, a_Where, a_WhereArgs);
			break;

		case BROWSING_ID:
			String guidBrowsing = a_Url.getLastPathSegment();
			userWhere = !TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ")" : "";
			count = db.delete(Browsing.DATABASE_TABLE, Browsing._ID + "=" + guidBrowsing + userWhere, a_WhereArgs);
			break;

		default:
			throw new IllegalArgumentException("Unknown URL " + a_Url);
		}

		// Listeners on a_Url are told about every matched delete, even when count is 0.
		getContext().getContentResolver().notifyChange(a_Url, null);

		return count;
	}

	/**
	 * Filters are built the same way as in delete; collection updates notify a_Url, while item
	 * updates notify the table's collection CONTENT_URI, so observers of the whole table hear
	 * about single-row changes.
	 */
	@Override
	public int update(Uri a_Url, ContentValues a_Values, String a_Where, String[] a_WhereArgs) {
		SQLiteDatabase db = _openHelper.getWritableDatabase();
		int count;
		String userWhere;

		switch (URL_MATCHER.match(a_Url)) {
		case FILES:
			// full list
			count = db.update(Files.DATABASE_TABLE, a_Values, a_Where, a_WhereArgs);
			sendNotify(a_Url);
			break;

		case FILES_ID:
			String guidFile = a_Url.getLastPathSegment();
			userWhere = !TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ")" : "";
			count = db.update(Files.DATABASE_TABLE, a_Values, Files._ID + "=" + guidFile + userWhere, a_WhereArgs);
			sendNotify(Files.CONTENT_URI);
			break;

		case ALBUMS:
			// full list
			count = db.update(Albums.DATABASE_TABLE, a_Values, a_Where, a_WhereArgs);
			sendNotify(a_Url);
			break;

		case ALBUMS_ID:
			String guidAlbum = a_Url.getLastPathSegment();
			userWhere = !TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ")" : "";
			count = db.update(Albums.DATABASE_TABLE, a_Values, Albums._ID + "=" + guidAlbum + userWhere, a_WhereArgs);
			sendNotify(Albums.CONTENT_URI);
			break;

		case THUMBNAILS:
			// full list
			count = db.update(Thumbnails.DATABASE_TABLE, a_Values, a_Where, a_WhereArgs);
			sendNotify(a_Url);
			break;

		case THUMBNAILS_ID:
			String guidThumbnail = a_Url.getLastPathSegment();
			userWhere = !TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ")" : "";
			count = db
					.update(Thumbnails.DATABASE_TABLE, a_Values, Thumbnails._ID + "=" + guidThumbnail + userWhere, a_WhereArgs);
			sendNotify(Thumbnails.CONTENT_URI);
			break;

		case BROWSING:
			// full list
			count = db.update(Browsing.DATABASE_TABLE, a_Values, a_Where, a_WhereArgs);
			sendNotify(a_Url);
			break;

		case BROWSING_ID:
			String guidBrowsing = a_Url.getLastPathSegment();
			userWhere = !TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ")" : "";
			count = db.update(Browsing.DATABASE_TABLE, a_Values, Browsing._ID + "=" + guidBrowsing + userWhere, a_WhereArgs);
			sendNotify(Browsing.CONTENT_URI);
			break;

		default:
			throw new IllegalArgumentException("Unknown URL " + a_Url);
		}

		return count;
	}

}
