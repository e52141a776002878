package com.dalvato.service.impl;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.tools.PreferencesManager;

import java.util.Iterator;
import java.util.Map;

/*
 * Implementation of IDatabaseComponent.
 */

public abstract class BAbstractDatabaseComponent implements IDatabaseComponent {
	private static final String TAG = "BAbstractDatabaseComponent - ";

	/**
	 * Modify parameters in the URI,if true, the database notification are
	 * disabled
	 */
	public static final String PARAMETER_NOTIFY = "notify";

	/**
	 * Set the modified dates
	 */
	public static final String PARAMETER_MODIFIED = "modified";

	/** The provider authorities */
	public static final String PROVIDER_AUTHORITIES = "com.dalvato.vodafoneaddressbookbackup.provider";

	/** The context */
	protected Context _context;

	/** Sized to two entries per table */
	protected int[] _databaseId;

	/** The open helper */
	protected SQLiteOpenHelper _openHelper;

	/** The URL matched */
	protected UriMatcher _urlMatcher;

	/**
	 * UnknownType
	 */
	private static final int TYPE_UNKNOWN = 0;

	/**
	 * NULL
	 */
	private static final int TYPE_NULL = 1;

	/**
	 * INT
	 */
	private static final int TYPE_INTEGER = 2;

	/**
	 * String
	 */
	private static final int TYPE_STRING = 3;

	/**
	 * Long
	 */
	private static final int TYPE_LONG = 4;

	/**
	 * Get the uri of the database provider
	 * 
	 * @param a_ProviderId
	 * @param a_TableName
	 * @return the correct uri for the table
	 */
	public static Uri getContentUri(String a_ProviderId, String a_TableName) {
		Uri oUri = Uri.parse("content://" + PROVIDER_AUTHORITIES + "/"
				+ a_ProviderId + "/" + a_TableName);
		return oUri;
	}

	/**
	 * 
	 * Get the table names : by default, none.
	 * 
	 * @return : the table names
	 */
	protected String[] getTables() {
		return null;
	}

	/**
	 * Get the order of the table. By default, no order
	 * 
	 * @param a_Table
	 *            : the name of the table
	 * @return : the String of the order
	 */
	protected String getDefautOrder(String a_Table) {
		return "";
	}

	/**
	 * {@inheritDoc}
	 * 
	 * In this open function, the Context have to be set before calling the
	 * IDatabasesComponent
	 */
	public void open(final Context a_Context,
			final SQLiteOpenHelper a_SqliteOpenHelper) {
		_openHelper = a_SqliteOpenHelper;
		_context = a_Context;

		// Take care about the matching all urls will not match...
		_urlMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		initUrlMatcher();
	}

	/**
	 * Initialise the URL matcher
	 */
	protected void initUrlMatcher() {
		String[] aTables = getTables();
		int pos = 0;
		if (aTables != null) {
			_databaseId = new int[aTables.length * 2];
			for (int i = 0; i < aTables.length; i++) {
				_urlMatcher.addURI(PROVIDER_AUTHORITIES,
						getProviderId() + "/" + aTables[i], pos);
				_urlMatcher.addURI(PROVIDER_AUTHORITIES, getProviderId() + "/"
						+ aTables[i] + "/#", pos + 1);
				pos += 2;
			}
		}
	}

	/**
	 * Get the table name from the match.
	 * 
	 * @param a_Match
	 *            : the match of the URI
	 * @return : The table name.
	 */
	protected String getTable(int a_Match) {
		String[] table = getTables();
		int pos = a_Match / 2;
		if (table == null) {
			throw new IllegalArgumentException(
					"You must implement getTable in your Database provider : "
							+ getClass().getName());
		}
		if (a_Match < 0 || pos >= table.length) {
			return null;
		} else {
			return table[pos];
		}
	}

	/**
	 * Tells is the match is linked to an ID or entire table
	 * 
	 * @param a_Match
	 *            the match of the URI
	 * @return true if the match is an ID
	 */
	protected boolean isId(int a_Match) {
		return (a_Match / 2) * 2 != a_Match;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.dalvato.service.IDatabaseComponent#getType(android.net.Uri)
	 */
	public String getType(Uri a_Uri) {
		int nMatch = _urlMatcher.match(a_Uri);
		String table = getTable(nMatch);

		if (table == null) {
			throw new IllegalArgumentException("Unknown URL " + a_Uri);
		} else if (isId(nMatch)) {
			return "vnd.vodafoneaddressbookbackup.cursor.item/vnd.vodafoneaddressbookbackup."
					+ table;
		} else {
			return "vnd.vodafoneaddressbookbackup.cursor.dir/vnd.vodafoneaddressbookbackup."
					+ table;
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.dalvato.service.IDatabaseComponent#delete(android.net.Uri,
	 *      java.lang.String, java.lang.String[])
	 */
	public int delete(Uri a_Uri, String a_Where, String[] a_WhereArgs) {
		int nMatch = _urlMatcher.match(a_Uri);
		String table = getTable(nMatch);
		Uri uri = a_Uri;

		if (table == null) {
			throw new IllegalArgumentException("Unknown URL " + a_Uri);
		}

		SQLiteDatabase db = _openHelper.getWritableDatabase();
		int nCount = 0;
		if (isId(nMatch)) {
			String rowId = a_Uri.getLastPathSegment();
			nCount = db.delete(table, "_id=?"
					+ (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ")"
							: ""), DatabaseUtils.appendSelectionArgs(
					new String[] { rowId }, a_WhereArgs));
			uri = getContentUri(getProviderId(), table);
		} else {
			nCount = db.delete(table, a_Where, a_WhereArgs);
		}

		sendNotify(uri);

		return nCount;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.dalvato.service.IDatabaseComponent#insert(android.net.Uri,
	 *      android.content.ContentValues)
	 */
	public Uri insert(Uri a_Uri, ContentValues a_InitialValues) {
		Uri uri = null;
		int nMatch = _urlMatcher.match(a_Uri);
		String table = getTable(nMatch);

		// Validate the requested uri
		if (table == null || isId(nMatch)) {
			throw new IllegalArgumentException("Unknown URL " + a_Uri);
		}

		ContentValues values;
		if (a_InitialValues != null) {
			values = new ContentValues(a_InitialValues);
		} else {
			values = new ContentValues();
		}

		SQLiteDatabase db = _openHelper.getWritableDatabase();
		long rowId = db.insert(table, table, values);
		if (rowId > 0) {

			uri = getContentUri(getProviderId(), table);
		}

		if (rowId <= 0 || uri == null) {
			throw new SQLException("Failed to insert row into " + a_Uri);
		}

		sendNotify(uri);

		return Uri.withAppendedPath(uri, Long.toString(rowId));
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.dalvato.service.IDatabaseComponent#query(android.net.Uri,
	 *      java.lang.String[], java.lang.String, java.lang.String[],
	 *      java.lang.String)
	 */
	public Cursor query(Uri a_Uri, String[] a_Projection, String a_Selection,
			String[] a_SelectionArgs, String a_Sort) {

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		// Mutable String for sort order and projection keys
		String order = null;
		String table = null;
		String group = null;
		String id;
		int nMatch = _urlMatcher.match(a_Uri);

		if (0 > nMatch) {
			if (AppConfig.DEBUG)
				Log
						.d(
								"VODAFONEBACKUP",
								BAbstractDatabaseComponent.TAG
										+ "query, bad matching, match = "
										+ nMatch);

			throw new IllegalArgumentException("Unknown URL " + a_Uri);
		}

		table = getTable(nMatch);

		if (table == null) {
			throw new IllegalArgumentException("Unknown URL " + a_Uri);

		} else if (AppConfig.DEBUG)
			Log.d("VODAFONEBACKUP", TAG + "query, table = " + table
					+ ", match = " + nMatch);

		// We accept querys by IDs, but not inserts
		if (isId(nMatch)) {
			qb.setTables(table);
			id = a_Uri.getLastPathSegment();
			qb.appendWhere("_id=?");
			a_SelectionArgs = DatabaseUtils.appendSelectionArgs(
					new String[] { id }, a_SelectionArgs);
		} else {
			qb.setTables(table);
		}

		// If no sort order is specified use the default
		if (TextUtils.isEmpty(a_Sort)) {
			order = getDefautOrder(table);
		} else {
			order = a_Sort;
		}

		SQLiteDatabase db = _openHelper.getReadableDatabase();

		Cursor c = qb.query(db, a_Projection, a_Selection, a_SelectionArgs,
				group, null, order);

		if (c != null) {
			// Tell the cursor what uri to watch, so it knows when its source
			// data changes
			c.setNotificationUri(getContext().getContentResolver(), a_Uri);
		}

		return c;
	}

	/**
	 * 
	 * {@inheritDoc}
	 * 
	 * @see com.dalvato.service.IDatabaseComponent#update(android.net.Uri,
	 *      android.content.ContentValues, java.lang.String, java.lang.String[])
	 * 
	 * 
	 */
	public int update(Uri a_Uri, ContentValues a_Values, String a_Where,
			String[] a_WhereArgs) {
		int nMatch = _urlMatcher.match(a_Uri);
		String table = getTable(nMatch);

		if (table == null) {
			throw new IllegalArgumentException("Unknown URL " + a_Uri);
		}

		SQLiteDatabase db = _openHelper.getWritableDatabase();
		int nCount = 0;
		if (isId(nMatch)) {
			String rowId = a_Uri.getLastPathSegment();
			nCount = db.update(table, a_Values, "_id=?"
					+ (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ")"
							: ""), DatabaseUtils.appendSelectionArgs(
					new String[] { rowId }, a_WhereArgs));
		} else {
			nCount = db.update(table, a_Values, a_Where, a_WhereArgs);
			getContext().getContentResolver().notifyChange(a_Uri, null);
		}
		sendNotify(a_Uri);

		return nCount;
	}

	public void onTableUpgrade(final SQLiteDatabase a_Db, int a_OldVersion,
			int a_NewVersion) {
	}

	/**
	 * Get the content
	 * 
	 * @return The content
	 */
	protected Context getContext() {
		return _context;
	}

	/**
	 * Allow this provider to send a notification to application See the
	 * "notify" attribute in queryUrl
	 * 
	 * @param a_Uri
	 */
	protected void sendNotify(final Uri a_Uri) {
		String query = a_Uri.getQueryParameter(PARAMETER_NOTIFY);
		if ((query == null) || "true".equals(query)) {
			_context.getContentResolver().notifyChange(a_Uri, null);
		}
	}

	/**
	 * Append a Uri parameter that enable or disable notification to application
	 * after a db transaction
	 * 
	 * @param a_Uri
	 *            the uri
	 * @param bNotificationEnabled
	 *            if true, notification are enabled, else disabled
	 * @return the built uri
	 */
	public static Uri appendNotification(final Uri a_Uri,
			boolean bNotificationEnabled) {
		return appendUriParameter(a_Uri, PARAMETER_NOTIFY,
				bNotificationEnabled);
	}

	/**
	 * 
	 * Append a Uri parameter that enable or disable modifided fields to
	 * application after a db transaction
	 * 
	 * @param a_Uri
	 *            the uri
	 * @param bModifiedEnabled
	 *            if true, modifications are enabled, else disabled
	 * @return the built uri
	 */
	public static Uri appendModified(final Uri a_Uri,
			boolean bModifiedEnabled) {
		return appendUriParameter(a_Uri, PARAMETER_MODIFIED, bModifiedEnabled);
	}

	/**
	 * Append a uri parameter.
	 * 
	 * @param a_Uri
	 *            : the URI.
	 * @param a_StrParam
	 *            : the parameter who will be append to the URI
	 * @param bNotificationEnabled
	 *            : the value of the parameter to be append
	 * @return the built uri
	 */
	protected static Uri appendUriParameter(final Uri a_Uri,
			String a_StrParam, boolean bNotificationEnabled) {
		Uri uri = null;

		if (a_Uri != null) {
			Uri.Builder oBuilder = a_Uri.buildUpon();

			if (bNotificationEnabled == true) {
				oBuilder.appendQueryParameter(a_StrParam, "true");
			} else {
				oBuilder.appendQueryParameter(a_StrParam, "false");
			}

			uri = oBuilder.build();
		}

		return uri;
	}

	/**
	 * Bulk Insert method.
	 * 
	 * Gets set of generated ContentValues as arg, writes them to DB.
	 * 
	 * @param a_strTable
	 *            : table name.
	 * @param a_Url
	 *            : the URl.
	 * @param a_InitialValues
	 *            : the CV.
	 * 
	 * @return number of items inserted.
	 */
	public int bulkInsert(Uri a_Url, ContentValues[] a_InitialValues,
			String a_strTable) {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "bulkInsert " + a_Url.toString());
		}

		DatabaseUtils.InsertHelper dbInsert = new DatabaseUtils.InsertHelper(
				_openHelper.getWritableDatabase(), a_strTable);

		// Get the real declare type the first time
		int nbKeys = a_InitialValues[0].size();
		int[] mIntegerHandle = new int[nbKeys];
		int[] mFormats = new int[nbKeys];
		String[] mKeys = new String[nbKeys];
		Iterator<Map.Entry<String, Object>> iter = a_InitialValues[0].valueSet()
				.iterator();

		int i = 0;
		while (iter.hasNext()) {
			Map.Entry<String, Object> value = iter.next();
			mIntegerHandle[i] = dbInsert.getColumnIndex(value.getKey());
			mKeys[i] = value.getKey();
			Object obj = value.getValue();
			if (obj != null) {
				Class< ? > formatClass = obj.getClass();
				if (formatClass == String.class) {
					mFormats[i] = TYPE_STRING;
				} else if (formatClass == Integer.class) {
					mFormats[i] = TYPE_INTEGER;
				} else if (formatClass == Long.class) {
					mFormats[i] = TYPE_LONG;
				}
			} else {
				mFormats[i] = TYPE_UNKNOWN;
			}
			i++;
		}

		for (i = 0; i < a_InitialValues.length; i++) {
			dbInsert.prepareForInsert();
			for (int j = 0; j < mKeys.length; j++) {
				Object object = a_InitialValues[i].get(mKeys[j]);
				if (object == null) {
					dbInsert.bindNull(mIntegerHandle[j]);
				} else {
					if (mFormats[j] == TYPE_UNKNOWN) {
						Class< ? > formatClass = object.getClass();
						if (formatClass == String.class) {
							mFormats[j] = TYPE_STRING;
						} else if (formatClass == Integer.class) {
							mFormats[j] = TYPE_INTEGER;
						} else if (formatClass == Long.class) {
							mFormats[j] = TYPE_LONG;
						}
					}

					switch (mFormats[j]) {
					case TYPE_STRING:
						dbInsert.bind(mIntegerHandle[j], (String) object);
						break;
					case TYPE_INTEGER:
						dbInsert.bind(mIntegerHandle[j], ((Integer) object)
								.intValue());
						break;
					case TYPE_LONG:
						dbInsert
								.bind(mIntegerHandle[j], ((Long) object)
										.longValue());
						break;
					}
				}
			}
			dbInsert.execute();
		}

		dbInsert.close();

		return a_InitialValues.length;
	}

	/**
	 * Check if database version is old than factory one, add factory entries if
	 * necessary :
	 * 
	 * @param a_Db
	 *            the database
	 * @param a_dbversion
	 *            the version
	 * @param a_resetVersion
	 *            reset the database version
	 */
	public void onOpen(final SQLiteDatabase a_Db,
			ServiceParserConfig.TDatabaseComponentClass a_dbversion,
			boolean a_resetVersion) {
		int nLastVersion;
		final int nNewVersion = getProviderVersion();

		if (a_dbversion != null) {
			String confname;
			if (a_dbversion._alias != null) {
				confname = a_dbversion._alias;
			} else {
				confname = a_dbversion._class;
			}

			if (a_resetVersion) {
				nLastVersion = -1;
			} else {
				nLastVersion = PreferencesManager.getInt(_context,
						"coredb", confname,
						-1);
			}

			if (AppConfig.DEBUG)
				Log.d("VODAFONEBACKUP", TAG + "onCreate, providerId = "
						+ getProviderId() + ", last version = " + nLastVersion
						+ ", new version = " + nNewVersion);

			if (nNewVersion > nLastVersion) {
				if (nLastVersion <= 0) {
					onCreate(a_Db);
				} else {
					onUpgrade(a_Db, nLastVersion, nNewVersion);
				}

				PreferencesManager
						.setInt(_context,
								"coredb",
								confname, nNewVersion);
			} else {
				Log.i("VODAFONEBACKUP", "Same version for the providerid : "
						+ getProviderId());
			}

		} else {
			Log.e("VODAFONEBACKUP", "No version for the providerid : "
					+ getProviderId());
		}
	}

}
