/*
 * Implements the content provider for the application table whose columns and create statement are
 * defined in Application. Each entry point matches the URI against URL_MATCHER first: the
 * whole-table route and the single-row route share one table, and an unmatched URI ends in an
 * IllegalArgumentException from getTableName (query, insert), from the switch (update, delete), or
 * in a null type (getType). Writes copy the caller's values, derive the favorite flag from the
 * package name, stamp the modification date unless the modified query parameter turns it off, then
 * call the inherited sendNotify so cursors registered in dbQuery can refresh.
 */
package com.dalvato.service.application;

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

public class ApplicationProvider extends BAbstractDatabaseComponent {

    private static final String TAG = "applicationprovider - ";

    /**
     * The provider id
     */
    public static String PROVIDER_ID = "applications"; //$NON-NLS-1$

    /**
     * The provider version
     */
    public static int PROVIDER_VERSION = 1;

    /**
     * <p>
     * Querry parameter associated with modified data
     * </p>
     */
    public static final String MODIFIED_QUERY_PARAMETER = "modified"; //$NON-NLS-1$

    /**
     * <p>
     * URI ID for route: /{@value com.dalvato.service.application.Application#DATABASE_TABLE}
     * </p>
     */
    protected static final int APPLICATION = 100;

    /**
     * <p>
     * URI ID for route: /{@value com.dalvato.service.application.Application#DATABASE_TABLE}/#
     * </p>
     */
    protected static final int APPLICATION_ID = 101;

    /*
     * Information about URLs
     */
    /**
     * <p>
     * The incoming URI matcher.
     * </p>
     */
    protected static final UriMatcher URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    /*
     * Allocate the UriMatcher object, where a URI ending in 'application' will
     * correspond to a request for all infos, and 'application/#' (where # is a
     * number) will represent a single application row.
     */
    static {
        // Application table
        URL_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", PROVIDER_ID + "/" + Application.DATABASE_TABLE, APPLICATION); //$NON-NLS-1$
        // The "#" wildcard matches only a numeric segment, so a URI ending in the table name plus
        // a row number is routed to APPLICATION_ID.
        URL_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", PROVIDER_ID + "/" + Application.DATABASE_TABLE + "/#", //$NON-NLS-1$
                APPLICATION_ID);
    }

    @Override
    public void onCreate(final SQLiteDatabase a_Db) {
        try {
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP", TAG+"Create " + Application.DATABASE_TABLE + " table");
            }
            // A failed create is only logged, so the table is missing and the error shows up on
            // the first query or write instead of here.
            a_Db.execSQL(Application.DATABASE_CREATE);
        } catch (final SQLException e) {
            Log.e("ERROR", e.toString());
        }

    }

    @Override
    public void onUpgrade(final SQLiteDatabase a_Db, final int a_oldVersion,
            final int a_newVersion) {
        // Only an upward version change acts; it drops the table and recreates it, so every stored
        // row is lost, while an equal or lower version leaves the table untouched.
        if (a_oldVersion < a_newVersion) {
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP", TAG+
                        "Upgrading database from version " + a_oldVersion + " to " + a_newVersion
                                + ", which will destroy all old data");
            }
            a_Db.execSQL("DROP TABLE IF EXISTS " + Application.DATABASE_TABLE);
            onCreate(a_Db);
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
     * Get the favorite value according to application package name
     * @param a_PackageName
     * @return favorite value
     */
    private int getFavoriteValue(final String a_PackageName) {
        int favorite = Application.FAVORITE_NONE;
        // A null package name yields FAVORITE_NONE without asking BApplicationManager.
        if (null != a_PackageName) {
            if (BApplicationManager.isFavoriteApp(a_PackageName)) {
                favorite = Application.FAVORITE_SET;
            }
        }
        return favorite;
    }

    public Cursor dbQuery(final Uri a_Url, final String[] a_Projection, final String a_Selection,
            final String[] a_SelectionArgs, final String a_Sort) {

        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String sOrderBy = null;
        Uri oNotifUri = null;

        final SQLiteDatabase db = _openHelper.getReadableDatabase();

        switch (URL_MATCHER.match(a_Url)) {
		case APPLICATION_ID:
			qb.setTables(getTableName(a_Url));
            // Adds the ID to the where clause
            if (a_Url.getPathSegments().size() > 2) {
                qb.appendWhere(Application._ID + "=" + a_Url.getLastPathSegment());  //$NON-NLS-1$
            } else {
                qb.appendWhere(Application._ID + "=" + a_Url.getPathSegments().get(1)); //$NON-NLS-1$
            }
            oNotifUri = a_Url;
        	break;
		case APPLICATION:
		// Unknown URIs also fall through here, and getTableName then throws
		// IllegalArgumentException for them.
		default:
			qb.setTables(getTableName(a_Url));
            oNotifUri = a_Url;
        	break;
		}
		
        // If no sort order is specified use the default
        if (TextUtils.isEmpty(a_Sort)) {
        	// Both null and empty sort strings fall back to the table default, which lists higher
        	// status values first and then orders by name with localized collation.
        	sOrderBy = getDefaultSortOrder(a_Url);
        } else {
            // otherwise, use the given sort order
            sOrderBy = a_Sort;
        }

        // Get the database and run the query
        final Cursor c = qb.query(db, a_Projection, a_Selection, a_SelectionArgs, null, null,
                sOrderBy);

        // Registering the requested URI lets observers of it be told of later changes signalled
        // through sendNotify.
        if ((c != null) && (oNotifUri != null)) {
            // Tells the cursor what URI to watch, so it knows when its source
            // data changes
            c.setNotificationUri(getContext().getContentResolver(), oNotifUri);
        } else {
            Log.e("ERROR", "InfoProvider dbQuery cursor NULL");
        }

        return c;
    }

    @Override
    public int delete(final Uri a_Url, final String where, final String[] whereArgs) {

        final SQLiteDatabase db = _openHelper.getWritableDatabase();
        int count = 0;
        
        if (AppConfig.VERBOSE) {
            Log.v("VODAFONEBACKUP", TAG+"delete " + a_Url.toString()); //$NON-NLS-1$
        }
        
        // notified for change
        Uri oNotifUri = null;

        switch (URL_MATCHER.match(a_Url)) {
            case APPLICATION:
                oNotifUri = a_Url;
                count = db.delete(getTableName(a_Url), where, whereArgs);
                break;
            case APPLICATION_ID:
                final String segment = a_Url.getLastPathSegment();
                // Changes URI notified, not the id URI
                oNotifUri = Application.CONTENT_URI;
                // The caller's clause is wrapped in parentheses so an OR inside it cannot widen
                // the match; for example, id 5 with "a=1 OR b=2" becomes "_id=5 AND (a=1 OR b=2)".
                count = db.delete(getTableName(a_Url),
                        Application._ID + "=" + segment
                                + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), //$NON-NLS-1$
                        whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + a_Url);
        }

        sendNotify(oNotifUri);

        return count;
    }

    @Override
    public String getType(final Uri a_Url) {
        String sRet = null;
        switch (URL_MATCHER.match(a_Url)) {
            case APPLICATION:
            case APPLICATION_ID:
                // Both the table route and the row route report the same directory type string.
                sRet = "vnd.info.cursor.dir/vnd.APPLICATION"; //$NON-NLS-1$
                break;
            default:
                break;
        }
        return sRet;
    }

    /**
     * <p>Set the modification date if the MODIFIED_QUERY_PARAMETER parameter
     * is absent or equal to <code>"true"</code>
     * 
     * @param a_Url The URI requested
     * @param a_Values The value to be modifier
     */
    protected void setModifiedValue(final Uri a_Url, final ContentValues a_Values) {
        final String sNotifyModified = a_Url.getQueryParameter(MODIFIED_QUERY_PARAMETER);

        // A missing parameter counts as true, so the date is stamped by default; any value other
        // than the exact text "true", such as "false" or "TRUE", skips it.
        if ((sNotifyModified == null) || "true".equals(sNotifyModified)) { //$NON-NLS-1$
        		if (AppConfig.VERBOSE) {
                    Log.v("VODAFONEBACKUP", TAG+"setModifiedValue true" + a_Url.toString()); //$NON-NLS-1$
                }
            switch (URL_MATCHER.match(a_Url)) {
                case APPLICATION:
                case APPLICATION_ID:
                    // The stored value is epoch milliseconds from System.currentTimeMillis and
                    // overwrites any modification date the caller supplied.
                    a_Values.put(Application.MODIFICATION_DATE, Long.valueOf(System.currentTimeMillis()));
                    break;
                default:
                    break;
            }
        }       
    	else {
			if (AppConfig.VERBOSE) {
				Log.v("VODAFONEBACKUP", TAG+"setModifiedValue false "
						+ a_Url.toString()); //$NON-NLS-1$
			}
		}
    }
    
    /**
     * <p>Set the favorite parameter according to app package name
     * 
     * @param a_Values The value to be modifier
     */
    protected void setFavoriteValue(final ContentValues a_Values) {
    	// The favorite flag is recomputed from the package name whenever one is present, replacing
    	// any favorite value passed by the caller; without a package name the column is left as
    	// given.
    	if (a_Values.containsKey(Application.PACKAGE_NAME)) {
    		a_Values.put(Application.FAVORITE, getFavoriteValue(a_Values.getAsString(Application.PACKAGE_NAME)));
    	}
    }

    @Override
    public Cursor query(Uri a_Url, String[] a_Projection, String a_Selection, String[] a_SelectionArgs, String a_Sort) {
        return dbQuery(a_Url, a_Projection, a_Selection, a_SelectionArgs, a_Sort);
    }
    
    @Override
    public int update(final Uri a_Url, final ContentValues a_Values, final String a_Where,
            final String[] a_WhereArgs) {

        final SQLiteDatabase db = _openHelper.getWritableDatabase();
        int count = 0;

        if (AppConfig.VERBOSE) {
            Log.v("VODAFONEBACKUP", TAG+"update" + a_Url.toString()); //$NON-NLS-1$
        }

        // modify the row
        ContentValues values;
        if (a_Values != null) {
            // Copying the values keeps the favorite and modification-date additions out of the
            // caller's ContentValues object.
            values = new ContentValues(a_Values);
            setFavoriteValue(values);
        } else {
            values = new ContentValues();
        }

        switch (URL_MATCHER.match(a_Url)) {

            case APPLICATION:
                setModifiedValue(a_Url, values);

                try {
                    // A database error is logged and swallowed, so the method returns 0 and still
                    // sends the change notification.
                    count = db.update(getTableName(a_Url), values, a_Where, a_WhereArgs);
                } catch(final Exception oException) {
                    Log.e(TAG, oException.getMessage());
                }

                // notified for change
                sendNotify(a_Url);
                break;
            case APPLICATION_ID:
                setModifiedValue(a_Url, values);

                final String sSegment = a_Url.getLastPathSegment();
                try {
                    // The same parenthesised combination as in delete keeps the caller's clause
                    // limited to the addressed row.
                    count = db.update(getTableName(a_Url), values,
                            Application._ID + "=" + sSegment
                                    + (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ')' : ""),
                            a_WhereArgs);
                } catch(final Exception oException) {
                    Log.e(TAG, oException.getMessage());
                }
                // notified for change
                sendNotify(a_Url);
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + a_Url);
        }

        return count;
    }
    
    public String getTableName(Uri uri) {
        switch (URL_MATCHER.match(uri)) {
        case APPLICATION:
        case APPLICATION_ID:
            return Application.DATABASE_TABLE;
        default:
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    public String getDefaultSortOrder(Uri uri) {
        switch (URL_MATCHER.match(uri)) {
        case APPLICATION:
        case APPLICATION_ID:
            return Application.DEFAULT_SORT_ORDER;
        default:
            // Returning null here lets dbQuery pass no ORDER BY for unknown URIs, although
            // getTableName has already thrown for them by then.
            return null;
        }
    }

    public Uri getContentUri(Uri uri) {
        switch (URL_MATCHER.match(uri)) {
        case APPLICATION:
        case APPLICATION_ID:
            // The table URI is returned for row URIs as well, so insert appends the new row id to
            // the table URI and not to the requested one.
            return Application.CONTENT_URI;
        default:
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

	@Override
	public Uri insert(Uri a_Url, ContentValues a_InitialValues) {
		 Uri uri = null;
		 
		 if (AppConfig.VERBOSE) {
            Log.v("VODAFONEBACKUP", TAG+"insert " + a_Url.toString()); //$NON-NLS-1$
         }
		 
		 ContentValues values;
			if (a_InitialValues != null) {
				values = new ContentValues(a_InitialValues);
				setFavoriteValue(values);
			} else {
				values = new ContentValues();
			}
		 final SQLiteDatabase db = _openHelper.getWritableDatabase();
		 //1 - modifier le dernier modification date du provider
		 setModifiedValue(a_Url, values);
		 // SQLiteDatabase.insert returns -1 when the row cannot be written, which leaves uri null
		 // and leads to the SQLException below.
		 final long rowID = db.insert(getTableName(a_Url), getTableName(a_Url), values);
		 if (rowID > 0) {
			// Return a URI to the newly inserted row on success.
	            uri = getContentUri(a_Url);
		 }
		 if (uri == null) {
			 throw new SQLException("Failed to insert row into " + a_Url); //$NON-NLS-1$
		 } 
			 // A new row with id 7 yields the table URI followed by "/7".
			 uri = Uri.withAppendedPath(uri, Long.toString(rowID));
	            sendNotify(a_Url); //notifier le changement
		 return uri;
	}
}
