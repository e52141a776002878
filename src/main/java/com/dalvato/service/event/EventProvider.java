/*
 * Serves the event table through content URIs: a UriMatcher turns each path into a code, and
 * query, insert, update, delete, getType and the lookup helpers switch on that code. Reads go
 * through dbQuery, which limits rows by _type range (feed up to 6, link 7 to 99, conversation 100
 * and up, message 101 and up), may group by _mergeid, then applies the caller's selection and sort
 * and sets the cursor's notification URI. Writes all target the one event table, stamp _modified
 * through setModifiedValue unless the URI says otherwise, and end with sendNotify. onCreate and
 * onUpgrade build and rebuild the schema.
 */
package com.dalvato.service.event;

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

public class EventProvider extends BAbstractDatabaseComponent {

	/**
	 * Query parameter read by setModifiedValue; only its absence or the exact value true lets a
	 * write stamp _modified, and appendModified is the helper that sets it.
	 */
	public static final String MODIFIED_QUERY_PARAMETER = "modified";
	private static final String TAG = "eventprovider - ";

	/**
	 * Returned by getProviderVersion; the field is public and not final, so other code can change
	 * the value reported.
	 */
	public static int PROVIDER_VERSION = 6;
	public static final String PROVIDER_ID = "events";

	@Override
	public String getProviderId() {
		return PROVIDER_ID;
	}

	@Override
	public int getProviderVersion() {
		return PROVIDER_VERSION;
	}

	/**
	 * Codes returned by URL_MATCHER. Most families pair a collection code with an _ID code for a
	 * trailing numeric row id, and the DISTINCT codes make dbQuery group by _mergeid; the numbers
	 * only need to be unique within this matcher.
	 */
	protected static final int EVENT_FILTER_FEED = 100;
	protected static final int EVENT_FILTER_FEED_ID = 101;
	protected static final int EVENT_FILTER_CONVERSATION = 102;
	protected static final int EVENT_FILTER_CONVERSATION_ID = 103;
	protected static final int EVENT_FILTER_FEED_DISTINCT = 104;
	protected static final int EVENT_FILTER_CONVERSATION_DISTINCT = 105;
	protected static final int EVENT_FILTER_FEED_DISTINCT_ID = 106;
	protected static final int EVENT_FILTER_CONVERSATION_DISTINCT_ID = 107;
	protected static final int EVENT = 108;
	protected static final int EVENT_ID = 109;
	protected static final int EVENT_DISTINCT = 110;
	protected static final int EVENT_DISTINCT_ID = 111;
	protected static final int EVENT_FILTER_LINK = 112;
	protected static final int EVENT_FILTER_LINK_ID = 113;
	protected static final int EVENT_FILTER_LINK_DISTINCT = 114;
	protected static final int EVENT_FILTER_LINK_DISTINCT_ID = 115;
	protected static final int EVENT_GROUP_BY_TYPE = 117;

	protected static final int EVENT_FILTER_FEED_AND_LINK = 126;
	protected static final int EVENT_FILTER_FEED_SYNC = 127;
	protected static final int EVENT_FILTER_FEED_SYNC_ID = 128;

	protected static final int EVENT_FILTER_MESSAGE = 130;
	protected static final int EVENT_FILTER_MESSAGE_ID = 131;
	protected static final int EVENT_FILTER_MESSAGE_DISTINCT = 132;
	protected static final int EVENT_FILTER_MESSAGE_DISTINCT_ID = 133;

	protected static final int EVENT_FILTER_CONVERSATION_AND_FEED = 134;
	protected static final int EVENT_FILTER_CONVERSATION_AND_LINK = 135;
	protected static final int EVENT_FILTER_CONVERSATION_AND_LINK_DISTINCT = 136;

	/**
	 * Maps paths under the provider authority to the codes above; an unmatched URI yields
	 * NO_MATCH, which every switch below sends to its default branch.
	 */
	protected static final UriMatcher URL_MATCHER;
	static {
		URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

		URL_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", PROVIDER_ID + "/event", EVENT);
		// # matches only a numeric segment, so event/feed and the other literal paths are never
		// read as an id, while events/event/42 matches EVENT_ID.
		URL_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", PROVIDER_ID + "/event/#", EVENT_ID);

		URL_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", PROVIDER_ID + "/event/feed", EVENT_FILTER_FEED);
		URL_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", PROVIDER_ID + "/event/feed/#", EVENT_FILTER_FEED_ID);
		URL_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", PROVIDER_ID + "/event/feed_sync", EVENT_FILTER_FEED_SYNC);
		URL_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", PROVIDER_ID + "/event/feed_sync/#", EVENT_FILTER_FEED_SYNC_ID);
		URL_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", PROVIDER_ID + "/event/link", EVENT_FILTER_LINK);
		URL_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", PROVIDER_ID + "/event/link/#", EVENT_FILTER_LINK_ID);
		URL_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", PROVIDER_ID + "/event/feedandlink", EVENT_FILTER_FEED_AND_LINK);
		URL_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", PROVIDER_ID + "/event/conversationandfeed", EVENT_FILTER_CONVERSATION_AND_FEED);
		URL_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", PROVIDER_ID + "/event/conversationandlink", EVENT_FILTER_CONVERSATION_AND_LINK);

		URL_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", PROVIDER_ID + "/event/message", EVENT_FILTER_MESSAGE);
		URL_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", PROVIDER_ID + "/event/message/#", EVENT_FILTER_MESSAGE_ID);
		URL_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", PROVIDER_ID + "/event/conversation", EVENT_FILTER_CONVERSATION);
		URL_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", PROVIDER_ID + "/event/conversation/#", EVENT_FILTER_CONVERSATION_ID);

		URL_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", PROVIDER_ID + "/event/distinct", EVENT_DISTINCT);
		URL_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", PROVIDER_ID + "/event/distinct/#", EVENT_DISTINCT_ID);

		URL_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", PROVIDER_ID + "/event/feed_distinct", EVENT_FILTER_FEED_DISTINCT);
		URL_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", PROVIDER_ID + "/event/feed_distinct/#", EVENT_FILTER_FEED_DISTINCT_ID);

		URL_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", PROVIDER_ID + "/event/link_distinct", EVENT_FILTER_LINK_DISTINCT);
		URL_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", PROVIDER_ID + "/event/link_distinct/#", EVENT_FILTER_LINK_DISTINCT_ID);

		URL_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", PROVIDER_ID + "/event/message_distinct", EVENT_FILTER_MESSAGE_DISTINCT);
		URL_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", PROVIDER_ID + "/event/message_distinct/#", EVENT_FILTER_MESSAGE_DISTINCT_ID);

		URL_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", PROVIDER_ID + "/event/conversation_distinct", EVENT_FILTER_CONVERSATION_DISTINCT);
		URL_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", PROVIDER_ID + "/event/conversation_distinct/#", EVENT_FILTER_CONVERSATION_DISTINCT_ID);

		URL_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", PROVIDER_ID + "/event/conversationandlink_distinct",EVENT_FILTER_CONVERSATION_AND_LINK_DISTINCT);

		// Only dbQuery, getType and getTableName handle this code; update and delete reject it
		// with IllegalArgumentException.
		URL_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", PROVIDER_ID + "/event/group_by_type", EVENT_GROUP_BY_TYPE);

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Any SQLException from these statements is logged and not rethrown, and the statements
		// after the failing one do not run.
		try {
			if (AppConfig.DEBUG)
				Log.d("VODAFONEBACKUP", TAG + "Create event table");
			// _datasizemax is 4000 when an insert omits it, and AUTOINCREMENT keeps ids of deleted
			// rows from being handed out again, so the ids in URIs returned by insert stay
			// distinct.
			db.execSQL("create table IF NOT EXISTS event ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "_mergeid INTEGER, " + "_type INTEGER, "
					+ "_read INTEGER, " + "_status INTEGER, "
					+ "_priority INTEGER, " + "_begin INTEGER, "
					+ "_end INTEGER, " + "_msisdn TEXT, " + "_data TEXT, "
					+ "_datasizemax INTEGER default '4000', " + "_lparam INTEGER, "
					+ "_created INTEGER, " + "_modified INTEGER, "
					+ "_contactid INTEGER, " + "_profileid INTEGER, "
					+ "_exid INTEGER, " + "_service INTEGER, "
					+ "_source INTEGER, " + "_display_name TEXT, "
					+ "_rawcontactid INTEGER, " + "_contactlookupkey TEXT, "
					+ "_xmppid TEXT);");
			// Indexes cover _mergeid for the grouping and the join in dbQuery, _type for its range
			// filters, and _contactid for the syncids join.
			db.execSQL("CREATE INDEX eventIndex ON event ("
					+ "_mergeid" + ");");
			db.execSQL("CREATE INDEX eventIndexType ON event ("
					+ "_type" + ");");
			db.execSQL("CREATE INDEX eventIndexContactId ON event "
					+ "(" + "_contactid" + ");");
		} catch (SQLException e) {
			Log.e("ERROR", e.toString());
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase a_Db, int a_oldVersion, int a_newVersion) {
		if (AppConfig.DEBUG)
			Log.d("VODAFONEBACKUP", TAG + "Upgrading database from version " + a_oldVersion + " to "
					+ a_newVersion + ", which will destroy all old data");

		// Rebuilds only when moving to a higher version: the table is dropped with all its rows
		// and onCreate recreates it empty, so going from 5 to 6 loses every event; a call with old
		// version equal to or above the new one changes nothing.
		if (a_oldVersion < a_newVersion) {
			a_Db.execSQL("DROP TABLE IF EXISTS event");
			// SQLite already removes a table's indexes when the table is dropped, so IF EXISTS
			// keeps these drops from failing.
			a_Db.execSQL("DROP INDEX IF EXISTS eventIndexType");
			a_Db.execSQL("DROP INDEX IF EXISTS eventIndexContactId");
			a_Db.execSQL("DROP INDEX IF EXISTS eventIndex");
			onCreate(a_Db);
		}
	}

	/**
	 * Returns a new URI with a_StrParam=true or a_StrParam=false appended, or null when a_Uri is
	 * null. Appending never replaces an earlier value, so adding the same key twice gives two
	 * entries and getQueryParameter returns the first.
	 */
	protected static Uri appendUriParameter(Uri a_Uri, String a_StrParam, boolean bNotificationEnabled) {
		Uri uri = null;

		if (a_Uri != null) {
			Uri.Builder oBuilder = a_Uri.buildUpon();
			if (bNotificationEnabled) {
				oBuilder.appendQueryParameter(a_StrParam, "true");
			} else {
				oBuilder.appendQueryParameter(a_StrParam, "false");
			}
			uri = oBuilder.build();
		}

		return uri;
	}

	public static Uri appendNotification(Uri a_Uri, boolean bNotificationEnabled) {
		// Adds notify=true or notify=false; a null URI gives null.
		return appendUriParameter(a_Uri, "notify",
				bNotificationEnabled);
	}

	public static Uri appendModified(Uri a_Uri, boolean bModifiedEnabled) {
		// modified=false makes setModifiedValue leave _modified untouched on insert or update;
		// modified=true behaves the same as having no parameter.
		return appendUriParameter(a_Uri, MODIFIED_QUERY_PARAMETER,
				bModifiedEnabled);
	}

	/**
	 * Query the database
	 * 
	 * @param a_Url
	 *            the uri representing the table from which data should be
	 *            retrieved
	 * @param a_Projection
	 *            The list of columns to put into the cursor or null for all
	 *            columns
	 * @param a_Selection
	 *            A selection criteria to apply when filtering rows. If null,
	 *            return all rows
	 * @param a_SelectionArgs
	 *            You may include ?s in selection, they will be replaced by the
	 *            values from selectionArgs, in order that they appear in the
	 *            selection. The values will be bound as Strings.
	 * @param a_Sort
	 *            How to order the rows or null to use the default order.
	 * @return Cursor
	 */
	public Cursor dbQuery(Uri a_Url, String[] a_Projection,
			String a_Selection, String[] a_SelectionArgs, String a_Sort) {

		// groupBy stays null unless a DISTINCT or grouped code sets it; notificationUri is the URI
		// the returned cursor watches for changes.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String groupBy = null;
		SQLiteDatabase db;
		Uri notificationUri;

		db = _openHelper.getReadableDatabase();

		// Each case sets the table expression, appends fixed conditions with appendWhere, and
		// picks grouping and the notification URI. appendWhere adds no separator, so later
		// conditions start with " AND "; SQLiteQueryBuilder wraps the combined text in parentheses
		// and ANDs it with the caller's selection.
		switch (URL_MATCHER.match(a_Url)) {
		case EVENT_FILTER_FEED:
			qb.setTables(getTableName(a_Url));
			// Feed rows have _type up to 6, link rows 7 to 99 and conversation rows 100 and up, so
			// these three ranges never overlap.
			qb.appendWhere("event._type<=6");
			notificationUri = Event.CONTENT_URI;
			break;
		case EVENT_FILTER_FEED_ID:
			qb.setTables(getTableName(a_Url));
			// The id comes from the last path segment: events/event/feed/42 gives _id=42 AND
			// event._type<=6, so an id whose row lies outside the feed range returns no rows.
			qb.appendWhere("_id" + "="
					+ a_Url.getLastPathSegment());
			qb.appendWhere(" AND event._type<=6");
			// Id queries watch their own URI; the collection queries watch Event.CONTENT_URI.
			notificationUri = a_Url;
			break;
		case EVENT_FILTER_CONVERSATION:
			qb.setTables(getTableName(a_Url));
			qb.appendWhere("event._type>=100");
			notificationUri = Event.CONTENT_URI;
			break;
		case EVENT_FILTER_CONVERSATION_ID:
			qb.setTables(getTableName(a_Url));
			qb.appendWhere("_id" + "="
					+ a_Url.getLastPathSegment());
			qb.appendWhere(" AND event._type>=100");
			notificationUri = a_Url;
			break;
		case EVENT_FILTER_FEED_DISTINCT:
			qb.setTables(getTableName(a_Url));
			qb.appendWhere("event._type<=6");
			// One row per _mergeid among the feed rows.
			groupBy = "event._mergeid";
			notificationUri = Event.CONTENT_URI;
			break;
		case EVENT_FILTER_CONVERSATION_DISTINCT:
			qb.setTables(getTableName(a_Url));
			qb.appendWhere("event._type>=100");
			groupBy = "event._mergeid";
			// Unlike the feed and link DISTINCT cases, this one watches the request URI rather
			// than Event.CONTENT_URI.
			notificationUri = a_Url;
			break;
		case EVENT_FILTER_FEED_DISTINCT_ID:
			qb.setTables(getTableName(a_Url));
			qb.appendWhere("_id" + "="
					+ a_Url.getLastPathSegment());
			qb.appendWhere(" AND event._type<=6");
			groupBy = "event._mergeid";
			notificationUri = a_Url;

			break;
		case EVENT_FILTER_CONVERSATION_DISTINCT_ID:
			qb.setTables(getTableName(a_Url));
			qb.appendWhere("_id" + "="
					+ a_Url.getLastPathSegment());
			qb.appendWhere(" AND event._type>=100");
			groupBy = "event._mergeid";
			notificationUri = a_Url;

			break;
		case EVENT_ID:
			qb.setTables(getTableName(a_Url));
			// A path such as events/event/42 has three segments, so the last one is the id.
			if (a_Url.getPathSegments().size() > 2) {
				qb.appendWhere("_id" + "="
						+ a_Url.getLastPathSegment());
			} else {
				qb.appendWhere("_id" + "="
						+ a_Url.getPathSegments().get(1));
			}
			notificationUri = a_Url;
			break;
		case EVENT_DISTINCT:
			qb.setTables(getTableName(a_Url));

			// All event rows regardless of _type, one per _mergeid.
			groupBy = "event._mergeid";
			notificationUri = Event.CONTENT_URI;

			break;
		case EVENT_DISTINCT_ID:
			qb.setTables(getTableName(a_Url));
			qb.appendWhere("_id" + "="
					+ a_Url.getLastPathSegment());
			groupBy = "event._mergeid";
			notificationUri = a_Url;

			break;
		case EVENT_FILTER_LINK:
			qb.setTables(getTableName(a_Url));
			// Link rows: _type from 7 to 99 inclusive.
			qb.appendWhere("event._type>6");
			qb.appendWhere(" AND event._type<100");
			notificationUri = Event.CONTENT_URI;
			break;
		case EVENT_FILTER_LINK_ID:
			qb.setTables(getTableName(a_Url));
			qb.appendWhere("_id" + "="
					+ a_Url.getLastPathSegment());
			qb.appendWhere(" AND event._type>6");
			qb.appendWhere(" AND event._type<100");
			notificationUri = a_Url;
			break;
		case EVENT_FILTER_LINK_DISTINCT:
			qb.setTables(getTableName(a_Url));
			qb.appendWhere("event._type>6");
			qb.appendWhere(" AND event._type<100");
			groupBy = "event._mergeid";
			notificationUri = Event.CONTENT_URI;
			break;
		case EVENT_FILTER_LINK_DISTINCT_ID:
			qb.setTables(getTableName(a_Url));
			qb.appendWhere("_id" + "="
					+ a_Url.getLastPathSegment());
			qb.appendWhere(" AND event._type>6");
			qb.appendWhere(" AND event._type<100");
			groupBy = "event._mergeid";
			notificationUri = a_Url;
			break;

		case EVENT_GROUP_BY_TYPE:
			// The selection is applied to an inner query ordered by _begin,
			// the outer query groups its rows
			SQLiteQueryBuilder subquery_qb = new SQLiteQueryBuilder();
			subquery_qb.setTables("event");
			String[] subquery_pro = { "*" };
			groupBy = null;
			String subquery_sql = subquery_qb.buildQuery(subquery_pro,
					a_Selection, a_SelectionArgs, null, null,
					"_begin", groupBy);
			// The caller's selection has already been built into the inner query. It is cleared so
			// the outer query does not apply it a second time against the subquery's columns. Its
			// arguments are kept so they bind to the placeholders inside the subquery.
			a_Selection = null;
			qb.setTables(" ( " + subquery_sql + " ) ");
			// One result row per combination of _type, _service, _contactid and _mergeid, so two
			// rows sharing all four values collapse into one. The columns are unqualified because
			// the table is now the subquery rather than event.
			groupBy = "_type" + ", "
					+ "_service" + ", "
					+ "_contactid" + ", "
					+ "_mergeid";
			notificationUri = Event.CONTENT_URI;
			break;
			
		case EVENT_FILTER_FEED_AND_LINK:
			qb.setTables(getTableName(a_Url));
			// Feed and link together: every _type below 100.
			qb.appendWhere("event._type<100");
			notificationUri = Event.CONTENT_URI;
			break;
			
		case EVENT_FILTER_FEED_SYNC:
			// Every event row is kept; a row whose _contactid has no matching syncids.itemId gets
			// nulls in the syncids columns, and no _type filter is applied.
			qb.setTables("event" + " LEFT OUTER JOIN "
					+ "syncids" + " ON ("
					+ "event." + "_contactid" + " = "
					+ "syncids." + "itemId" + ")");
			notificationUri = Event.CONTENT_URI;
			break;
		case EVENT_FILTER_FEED_SYNC_ID:
			qb.setTables("event" + " LEFT OUTER JOIN "
					+ "syncids" + " ON ("
					+ "event." + "_contactid" + " = "
					+ "syncids." + "itemId" + ")");
			// _id is qualified with event because the join brings a second table into scope.
			qb.appendWhere("event." + "_id" + "="
					+ a_Url.getLastPathSegment());

			notificationUri = Event.CONTENT_URI;
			break;
		case EVENT_FILTER_MESSAGE:
			qb.setTables(getTableName(a_Url));
			// Messages start at 101, so the conversation range (100 and up) holds every message
			// plus _type 100.
			qb.appendWhere("event._type>=101");
			notificationUri = Event.CONTENT_URI;
			break;
		case EVENT_FILTER_MESSAGE_ID:
			qb.setTables(getTableName(a_Url));
			qb.appendWhere("_id" + "="
					+ a_Url.getLastPathSegment());
			qb.appendWhere(" AND event._type>=101");
			notificationUri = a_Url;
			break;
		// The outer GROUP BY is passed through groupBy rather than the table expression, so a
		// caller's selection is placed before it.
		case EVENT_FILTER_MESSAGE_DISTINCT:
			// Latest message of each merge id
			qb.setTables("event" + " JOIN "
					+ "(SELECT " + "event" + "."
					+ "_mergeid" + " as mergeid, "
					+ "MAX(" + "event" + "."
					+ "_begin" + ") as maxdate "
					+ " FROM " + "event"
					+ " WHERE " + "event" + "."
					+ "_type"
					+ ">=101"
					+ " GROUP BY " + "event" + "."
					+ "_mergeid" + " ) "
					+ "groupevent" + " ON (" + "event"
					+ "." + "_mergeid" + " = "
					+ "groupevent" + "." + "mergeid" + " AND "
					+ "event" + "."
					+ "_begin" + " = "
					+ "groupevent" + "." + "maxdate" + ")");
			// The derived table groupevent holds each message _mergeid with its largest _begin,
			// and joining on both columns keeps only rows at that time; merge id 7 with messages
			// at _begin 100 and 250 keeps the row at 250. Grouping by _mergeid then leaves one row
			// when two rows share that time.
			groupBy = "event._mergeid";
			notificationUri = a_Url;
			break;
		case EVENT_FILTER_MESSAGE_DISTINCT_ID:
			qb.setTables(getTableName(a_Url));
			qb.appendWhere("_id" + "="
					+ a_Url.getLastPathSegment());
			// The id form uses a plain type filter rather than the join used by the collection
			// code.
			qb.appendWhere(" AND event._type>=101");
			groupBy = "event._mergeid";
			notificationUri = a_Url;
			break;
			
		case EVENT_FILTER_CONVERSATION_AND_FEED:
			qb.setTables(getTableName(a_Url));
			// Conversation or feed rows, leaving out link rows; the builder's parentheses keep
			// this OR from mixing with the caller's selection.
			qb.appendWhere("event._type>=100" 
							+ " OR " + 
							"event._type<=6");
			notificationUri = Event.CONTENT_URI;
			break;
		case EVENT_FILTER_CONVERSATION_AND_LINK:
			qb.setTables(getTableName(a_Url));
			// Conversation and link together: every _type from 7 up.
			qb.appendWhere("event._type>=7");
					
			notificationUri = Event.CONTENT_URI;
			break;
			
		case EVENT_FILTER_CONVERSATION_AND_LINK_DISTINCT:
			qb.setTables(getTableName(a_Url));
			qb.appendWhere("event._type>=7");
			groupBy = "event._mergeid";
			notificationUri = a_Url;
			break;
			
		default:
			// Covers EVENT and any unmatched URI; for an unmatched URI getTableName throws
			// IllegalArgumentException before any SQL runs.
			qb.setTables(getTableName(a_Url));
			notificationUri = a_Url;
			break;
		}

		String sortOrder = null;
		// A null or empty a_Sort falls back to getDefaultSortOrder.
		if (TextUtils.isEmpty(a_Sort)) {
			sortOrder = getDefaultSortOrder(a_Url);
		} else {
			sortOrder = a_Sort;
		}

		Cursor c = qb.query(db, a_Projection, a_Selection, a_SelectionArgs,
				groupBy, null, sortOrder);

		if (c != null && notificationUri != null) {
			// Tell the cursor what uri to watch, so it knows when its source
			// data changes
			c.setNotificationUri(getContext().getContentResolver(),
					notificationUri);
		} else {
			// Reached when the cursor or the notification URI is null; the cursor is returned
			// either way.
			Log.e("ERROR", "InfoProvider dbQuery cursor NULL");
		}

		return c;
	}

	/**
	 * Delete an entry
	 */
	@Override
	public int delete(Uri a_Url, String where, String[] whereArgs) {
		SQLiteDatabase db = _openHelper.getWritableDatabase();
		int count;
		Uri notificationUri;
		String finalWhere;

		if (AppConfig.VERBOSE)
			Log.v("VODAFONEBACKUP", TAG + "delete " + a_Url.toString());

		// Every case deletes from the whole event table. The collection codes pass the caller's
		// where unchanged, without the _type range dbQuery uses, so events/event/feed with a null
		// where removes rows of every type.
		switch (URL_MATCHER.match(a_Url)) {
		case EVENT:
			notificationUri = a_Url;
			count = db
					.delete(getTableName(a_Url), where, whereArgs);
			break;
		case EVENT_FILTER_FEED:
			notificationUri = a_Url;
			count = db.delete(getTableName(a_Url), where, whereArgs);
			break;
		case EVENT_FILTER_FEED_ID:
			notificationUri = a_Url;
			String entryID = a_Url.getLastPathSegment();
			// The caller's where is ANDed in parentheses, so a=1 OR b=2 on id 42 becomes _id=42
			// AND (a=1 OR b=2) and cannot reach other rows.
			finalWhere = "_id" + "=" + entryID
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
			count = db.delete(getTableName(a_Url),
					finalWhere, whereArgs);
			break;
		case EVENT_FILTER_CONVERSATION:
			notificationUri = a_Url;
			count = db.delete(getTableName(a_Url), where, whereArgs);
			break;

		case EVENT_FILTER_CONVERSATION_ID:
			notificationUri = a_Url;
			entryID = a_Url.getLastPathSegment();
			finalWhere = "_id" + "=" + entryID
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
			count = db.delete(getTableName(a_Url),
					finalWhere, whereArgs);
			break;
		case EVENT_FILTER_FEED_DISTINCT:
			notificationUri = a_Url;
			count = db.delete(getTableName(a_Url), where, whereArgs);
			break;
		case EVENT_FILTER_FEED_DISTINCT_ID:
			notificationUri = a_Url;
			entryID = a_Url.getLastPathSegment();
			finalWhere = "_id" + "=" + entryID
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
			count = db.delete(getTableName(a_Url),
					finalWhere, whereArgs);
			break;
		case EVENT_FILTER_CONVERSATION_DISTINCT:
			notificationUri = a_Url;
			count = db.delete(getTableName(a_Url), where, whereArgs);
			break;

		case EVENT_FILTER_CONVERSATION_DISTINCT_ID:
			notificationUri = a_Url;
			entryID = a_Url.getLastPathSegment();
			finalWhere = "_id" + "=" + entryID
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
			count = db.delete(getTableName(a_Url),
					finalWhere, whereArgs);
			break;
		case EVENT_ID:
			entryID = a_Url.getLastPathSegment();
			// A single-row delete on EVENT_ID notifies Event.CONTENT_URI instead of the row URI,
			// so observers of the whole collection hear about it.
			notificationUri = Event.CONTENT_URI;
			finalWhere = "_id" + "=" + entryID
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
			count = db.delete(getTableName(a_Url),
					finalWhere, whereArgs);
			break;
		case EVENT_DISTINCT:
			notificationUri = a_Url;
			count = db.delete(getTableName(a_Url), where, whereArgs);
			break;

		case EVENT_DISTINCT_ID:
			notificationUri = a_Url;
			entryID = a_Url.getLastPathSegment();
			finalWhere = "_id" + "=" + entryID
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
			count = db.delete(getTableName(a_Url),
					finalWhere, whereArgs);
			break;
		case EVENT_FILTER_LINK:
			notificationUri = a_Url;
			count = db.delete(getTableName(a_Url), where, whereArgs);
			break;
		case EVENT_FILTER_LINK_ID:
			notificationUri = a_Url;
			entryID = a_Url.getLastPathSegment();
			finalWhere = "_id" + "=" + entryID
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
			count = db.delete(getTableName(a_Url),
					finalWhere, whereArgs);
			break;
		case EVENT_FILTER_LINK_DISTINCT:
			notificationUri = a_Url;
			count = db.delete(getTableName(a_Url), where, whereArgs);
			break;
		case EVENT_FILTER_LINK_DISTINCT_ID:
			notificationUri = a_Url;
			entryID = a_Url.getLastPathSegment();
			finalWhere = "_id" + "=" + entryID
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
			count = db.delete(getTableName(a_Url),
					finalWhere, whereArgs);
			break;
		case EVENT_FILTER_FEED_AND_LINK:
			notificationUri = a_Url;
			count = db.delete(getTableName(a_Url), where, whereArgs);
			break;
		case EVENT_FILTER_FEED_SYNC:
			notificationUri = a_Url;
			count = db.delete(getTableName(a_Url), where, whereArgs);
			break;
		case EVENT_FILTER_FEED_SYNC_ID:
			notificationUri = a_Url;
			entryID = a_Url.getLastPathSegment();
			finalWhere = "_id" + "=" + entryID
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
			count = db.delete(getTableName(a_Url),
					finalWhere, whereArgs);
			break;
		case EVENT_FILTER_MESSAGE:
			notificationUri = a_Url;
			count = db.delete(getTableName(a_Url), where, whereArgs);
			break;
		case EVENT_FILTER_MESSAGE_ID:
			notificationUri = a_Url;
			entryID = a_Url.getLastPathSegment();
			finalWhere = "_id" + "=" + entryID
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
			count = db.delete(getTableName(a_Url),
					finalWhere, whereArgs);
			break;
		case EVENT_FILTER_MESSAGE_DISTINCT_ID:
			notificationUri = a_Url;
			entryID = a_Url.getLastPathSegment();
			finalWhere = "_id" + "=" + entryID
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
			count = db.delete(getTableName(a_Url),
					finalWhere, whereArgs);
			break;
		case EVENT_FILTER_CONVERSATION_AND_FEED:
			notificationUri = a_Url;
			count = db.delete(getTableName(a_Url), where, whereArgs);
			break;
		case EVENT_FILTER_CONVERSATION_AND_LINK:
			notificationUri = a_Url;
			count = db.delete(getTableName(a_Url), where, whereArgs);
			break;
		case EVENT_FILTER_CONVERSATION_AND_LINK_DISTINCT:
			notificationUri = a_Url;
			count = db.delete(getTableName(a_Url), where, whereArgs);
			break;
		default:
			// EVENT_FILTER_MESSAGE_DISTINCT, EVENT_GROUP_BY_TYPE and unmatched URIs land here and
			// throw before anything is deleted.
			throw new IllegalArgumentException("Unknown URL " + a_Url);
		}

		// Runs after every handled delete, even when count is 0.
		sendNotify(notificationUri);
		return count;
	}

	@Override
	public String getType(Uri url) {
		String mimeType = null;

		// Every matched code except EVENT and EVENT_ID shares one directory type; those two and
		// unmatched URIs return null.
		switch (URL_MATCHER.match(url)) {
		case EVENT_FILTER_FEED:
		case EVENT_FILTER_FEED_ID:
		case EVENT_FILTER_CONVERSATION:
		case EVENT_FILTER_CONVERSATION_ID:
		case EVENT_FILTER_FEED_DISTINCT:
		case EVENT_FILTER_CONVERSATION_DISTINCT:
		case EVENT_FILTER_FEED_DISTINCT_ID:
		case EVENT_FILTER_CONVERSATION_DISTINCT_ID:
		case EVENT_GROUP_BY_TYPE:
		case EVENT_DISTINCT:
		case EVENT_DISTINCT_ID:
		case EVENT_FILTER_LINK:
		case EVENT_FILTER_LINK_ID:
		case EVENT_FILTER_LINK_DISTINCT:
		case EVENT_FILTER_LINK_DISTINCT_ID:
		case EVENT_FILTER_FEED_AND_LINK:
		case EVENT_FILTER_FEED_SYNC:
		case EVENT_FILTER_FEED_SYNC_ID:
		case EVENT_FILTER_MESSAGE:
		case EVENT_FILTER_MESSAGE_ID:
		case EVENT_FILTER_MESSAGE_DISTINCT:
		case EVENT_FILTER_MESSAGE_DISTINCT_ID:
		case EVENT_FILTER_CONVERSATION_AND_FEED:
		case EVENT_FILTER_CONVERSATION_AND_LINK:
		case EVENT_FILTER_CONVERSATION_AND_LINK_DISTINCT:
			mimeType = "vnd.info.cursor.dir/vnd.EVENT";
			break;

		default:
			// Pas de type MIME
			break;
		}

		return mimeType;
	}

	/**
	 * Puts the current time in milliseconds into _modified of a_Values, which is the caller's
	 * object, unless the URI carries modified with any value other than true; modified=false or
	 * modified=1 both skip it. EVENT_FILTER_FEED_SYNC, its _ID form and EVENT_GROUP_BY_TYPE fall
	 * to the default, so writes through them get no stamp.
	 */
	protected void setModifiedValue(Uri a_Url, ContentValues a_Values) {

		String notifyModified = a_Url.getQueryParameter(MODIFIED_QUERY_PARAMETER);

		// Skip the modified timestamp only if "modified" parameter is set to something other than true
		if (notifyModified == null || "true".equals(notifyModified)) {
			// Set modified field

			if (AppConfig.VERBOSE)
				Log.v("VODAFONEBACKUP", TAG + "setModifiedValue true" + a_Url.toString());

			switch (URL_MATCHER.match(a_Url)) {

			case EVENT:
			case EVENT_FILTER_FEED:
			case EVENT_FILTER_FEED_ID:
			case EVENT_FILTER_FEED_DISTINCT:
			case EVENT_FILTER_FEED_DISTINCT_ID:
			case EVENT_FILTER_CONVERSATION:
			case EVENT_FILTER_CONVERSATION_ID:
			case EVENT_FILTER_CONVERSATION_DISTINCT:
			case EVENT_FILTER_CONVERSATION_DISTINCT_ID:
			case EVENT_ID:
			case EVENT_DISTINCT:
			case EVENT_DISTINCT_ID:
			case EVENT_FILTER_LINK:
			case EVENT_FILTER_LINK_ID:
			case EVENT_FILTER_LINK_DISTINCT:
			case EVENT_FILTER_LINK_DISTINCT_ID:
			case EVENT_FILTER_FEED_AND_LINK:
			case EVENT_FILTER_MESSAGE:
			case EVENT_FILTER_MESSAGE_ID:
			case EVENT_FILTER_MESSAGE_DISTINCT:
			case EVENT_FILTER_MESSAGE_DISTINCT_ID:
			case EVENT_FILTER_CONVERSATION_AND_FEED:
			case EVENT_FILTER_CONVERSATION_AND_LINK:
			case EVENT_FILTER_CONVERSATION_AND_LINK_DISTINCT:
				a_Values.put("_modified", System.currentTimeMillis());
				break;

			default:
			}
		} else {
			if (AppConfig.VERBOSE)
				Log.v("VODAFONEBACKUP", TAG + "setModifiedValue false " + a_Url.toString());
		}
	}

	/**
	 * Perform a query on the event provider.
	 * 
	 * @param a_Url
	 *            The URL to query
	 * @param a_Projection
	 *            The list of columns to put into the cursor or null for all
	 *            columns
	 * @param a_Selection
	 *            A selection criteria to apply when filtering rows. If null,
	 *            then return all rows
	 * @param a_SelectionArgs
	 *            You may include ?s in where clause, they will get replaced by
	 *            the values from selectionArgs in order that they appear in the
	 *            selection. The values will be bound as Strings.
	 * @param a_Sort
	 *            How to order the rows, formatted as an SQL ORDER BY clause or
	 *            null to use the default sort order
	 * @return Cursor query response
	 */
	@Override
	public Cursor query(Uri a_Url, String[] a_Projection,
			String a_Selection, String[] a_SelectionArgs, String a_Sort) {

		// Every read goes through dbQuery, so its URI handling applies to all queries.
		return dbQuery(a_Url, a_Projection, a_Selection, a_SelectionArgs, a_Sort);
	}

	/**
	 * Update an existing entry
	 * 
	 * @param a_Url
	 *            The URL to query
	 * @param a_Values
	 *            Values to set on rows, may be null
	 * @param a_Where
	 *            which rows to update
	 * @param a_WhereArgs
	 *            selection args
	 * @return int updated count
	 */
	@Override
	public int update(Uri a_Url, ContentValues a_Values,
			String a_Where, String[] a_WhereArgs) {
		SQLiteDatabase db;
		// count stays 0 when db.update throws, because each case logs the exception and still goes
		// on to notify.
		int count = 0;
		String entryID;

		db = _openHelper.getWritableDatabase();

		if (AppConfig.VERBOSE)
			Log.v("VODAFONEBACKUP", TAG + "update" + a_Url.toString());

		// Each case stamps _modified before the update, so the timestamp is written along with the
		// caller's values.
		switch (URL_MATCHER.match(a_Url)) {

		case EVENT:
			setModifiedValue(a_Url, a_Values);
			try {
				count = db.update(getTableName(a_Url), a_Values, a_Where,
						a_WhereArgs);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
			sendNotify(a_Url);
			break;
		case EVENT_ID:
			setModifiedValue(a_Url, a_Values);

			// events/event/42 with where a=1 updates _id=42 AND (a=1), binding the caller's
			// whereArgs.
			entryID = a_Url.getLastPathSegment();
			try {
				count = db.update(
						getTableName(a_Url),
						a_Values,
						"_id"
								+ "="
								+ entryID
								+ (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where
										+ ')' : ""), a_WhereArgs);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
			
			sendNotify(a_Url);
			break;
		// These codes update across the whole table with only the caller's where; the _type range
		// and syncids join that dbQuery uses are not applied.
		case EVENT_FILTER_FEED:
		case EVENT_FILTER_CONVERSATION:
		case EVENT_FILTER_FEED_DISTINCT:
		case EVENT_FILTER_CONVERSATION_DISTINCT:
		case EVENT_DISTINCT:
		case EVENT_FILTER_LINK:
		case EVENT_FILTER_LINK_DISTINCT:
		case EVENT_FILTER_FEED_AND_LINK:
		case EVENT_FILTER_FEED_SYNC:
		case EVENT_FILTER_CONVERSATION_AND_FEED:
		case EVENT_FILTER_CONVERSATION_AND_LINK:
		case EVENT_FILTER_CONVERSATION_AND_LINK_DISTINCT:
			setModifiedValue(a_Url, a_Values);
			try {
				count = db.update(getTableName(a_Url), a_Values, a_Where,
						a_WhereArgs);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
			sendNotify(a_Url);
			break;

		case EVENT_FILTER_FEED_ID:
		case EVENT_FILTER_CONVERSATION_ID:
		case EVENT_FILTER_FEED_DISTINCT_ID:
		case EVENT_FILTER_CONVERSATION_DISTINCT_ID:
		case EVENT_DISTINCT_ID:
		case EVENT_FILTER_LINK_ID:
		case EVENT_FILTER_LINK_DISTINCT_ID:
		case EVENT_FILTER_FEED_SYNC_ID:

			setModifiedValue(a_Url, a_Values);

			entryID = a_Url.getLastPathSegment();
			try {
				count = db.update(
						getTableName(a_Url),
						a_Values,
						"_id"
								+ "="
								+ entryID
								+ (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where
										+ ')' : ""), a_WhereArgs);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
			
			sendNotify(a_Url);
			break;
		// All four message codes, EVENT_GROUP_BY_TYPE and unmatched URIs throw here without
		// writing.
		default:
			throw new IllegalArgumentException("Unknown URL " + a_Url);
		}

		return count;
	}
	
	/**
	 * Every matched code names the single event table; the codes differ only in the conditions
	 * dbQuery adds. An unmatched URI throws IllegalArgumentException, which stops dbQuery and
	 * insert before any SQL runs.
	 */
	public String getTableName(Uri uri) {
		String name;
		
		switch (URL_MATCHER.match(uri)) {
		case EVENT_FILTER_FEED:
		case EVENT_FILTER_FEED_ID:
		case EVENT_FILTER_CONVERSATION:
		case EVENT_FILTER_CONVERSATION_ID:
		case EVENT_FILTER_FEED_DISTINCT:
		case EVENT_FILTER_CONVERSATION_DISTINCT:
		case EVENT_FILTER_FEED_DISTINCT_ID:
		case EVENT_FILTER_CONVERSATION_DISTINCT_ID:
		case EVENT:
		case EVENT_ID:
		case EVENT_DISTINCT:
		case EVENT_DISTINCT_ID:
		case EVENT_FILTER_LINK:
		case EVENT_FILTER_LINK_ID:
		case EVENT_FILTER_LINK_DISTINCT:
		case EVENT_FILTER_LINK_DISTINCT_ID:
		case EVENT_GROUP_BY_TYPE:

		case EVENT_FILTER_FEED_AND_LINK:
		case EVENT_FILTER_FEED_SYNC:
		case EVENT_FILTER_FEED_SYNC_ID:

		case EVENT_FILTER_MESSAGE:
		case EVENT_FILTER_MESSAGE_ID:
		case EVENT_FILTER_MESSAGE_DISTINCT:
		case EVENT_FILTER_MESSAGE_DISTINCT_ID:

		case EVENT_FILTER_CONVERSATION_AND_FEED:
		case EVENT_FILTER_CONVERSATION_AND_LINK:
		case EVENT_FILTER_CONVERSATION_AND_LINK_DISTINCT:
			name = "event";
			break;
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
		
		return name;
	}
	/**
	 * Known codes get an empty string, which SQLiteQueryBuilder treats as no ORDER BY;
	 * EVENT_GROUP_BY_TYPE and unmatched URIs get null, with the same effect, so rows arrive in the
	 * order SQLite produces them.
	 */
	public String getDefaultSortOrder(Uri uri) {
		String defaultSort;
		switch (URL_MATCHER.match(uri)) {
			case EVENT_FILTER_FEED:
			case EVENT_FILTER_FEED_ID:
			case EVENT_FILTER_CONVERSATION:
			case EVENT_FILTER_CONVERSATION_ID:
			case EVENT_FILTER_FEED_DISTINCT:
			case EVENT_FILTER_CONVERSATION_DISTINCT:
			case EVENT_FILTER_FEED_DISTINCT_ID:
			case EVENT_FILTER_CONVERSATION_DISTINCT_ID:
			case EVENT:
			case EVENT_ID:
			case EVENT_DISTINCT:
			case EVENT_DISTINCT_ID:
			case EVENT_FILTER_LINK:
			case EVENT_FILTER_LINK_ID:
			case EVENT_FILTER_LINK_DISTINCT:
			case EVENT_FILTER_LINK_DISTINCT_ID:
			case EVENT_FILTER_FEED_AND_LINK:
			case EVENT_FILTER_FEED_SYNC:
			case EVENT_FILTER_FEED_SYNC_ID:
			case EVENT_FILTER_MESSAGE:
			case EVENT_FILTER_MESSAGE_ID:
			case EVENT_FILTER_MESSAGE_DISTINCT:
			case EVENT_FILTER_MESSAGE_DISTINCT_ID:
			case EVENT_FILTER_CONVERSATION_AND_FEED:
			case EVENT_FILTER_CONVERSATION_AND_LINK:
			case EVENT_FILTER_CONVERSATION_AND_LINK_DISTINCT:
		
			defaultSort = ""; // default
			break;

		default:
			defaultSort = null;
			break;
		}

		return defaultSort;
	}

	/**
	 * Gives the Event collection URI that insert appends the new row id to. A collection code and
	 * its _ID form share one URI, so inserting through events/event/feed/5 returns a URI for the
	 * new row, not for 5; EVENT_GROUP_BY_TYPE and unmatched URIs throw.
	 */
	public Uri getContentUri(Uri uri) {
		
		switch (URL_MATCHER.match(uri)) {
		
		case EVENT_FILTER_FEED:
		case EVENT_FILTER_FEED_ID:
			return Event.CONTENT_FILTER_FEED_URI;
		case EVENT_FILTER_CONVERSATION:
		case EVENT_FILTER_CONVERSATION_ID:
			return Event.CONTENT_FILTER_CONVERSATION_URI;
		case EVENT_FILTER_FEED_DISTINCT:
		case EVENT_FILTER_FEED_DISTINCT_ID:
			return Event.CONTENT_FILTER_FEED_DISTINCT_URI;
		case EVENT_FILTER_CONVERSATION_DISTINCT:
		case EVENT_FILTER_CONVERSATION_DISTINCT_ID:
			return Event.CONTENT_FILTER_CONVERSATION_DISTINCT_URI;
		case EVENT:
		case EVENT_ID:
			return Event.CONTENT_URI;
		case EVENT_DISTINCT:
		case EVENT_DISTINCT_ID:
			return Event.CONTENT_DISTINCT_URI;
		case EVENT_FILTER_LINK:
		case EVENT_FILTER_LINK_ID:
			return Event.CONTENT_FILTER_LINK_URI;
		case EVENT_FILTER_LINK_DISTINCT:
		case EVENT_FILTER_LINK_DISTINCT_ID:
			return Event.CONTENT_FILTER_LINK_DISTINCT_URI;
		case EVENT_FILTER_FEED_AND_LINK:
			return Event.CONTENT_FILTER_FEED_AND_LINK_URI;
		case EVENT_FILTER_FEED_SYNC:
		case EVENT_FILTER_FEED_SYNC_ID:
			return Event.CONTENT_SYNC_URI;
		case EVENT_FILTER_MESSAGE:
		case EVENT_FILTER_MESSAGE_ID:
			return Event.CONTENT_FILTER_MESSAGE_URI;
		case EVENT_FILTER_MESSAGE_DISTINCT:
		case EVENT_FILTER_MESSAGE_DISTINCT_ID:
			return Event.CONTENT_FILTER_MESSAGE_DISTINCT_URI;
		case EVENT_FILTER_CONVERSATION_AND_FEED:
			return Event.CONTENT_FILTER_CONVERSATON_AND_FEED_URI;
		case EVENT_FILTER_CONVERSATION_AND_LINK:
			return Event.CONTENT_FILTER_CONVERSATION_AND_LINK_URI;
		case EVENT_FILTER_CONVERSATION_AND_LINK_DISTINCT:
			return Event.CONTENT_FILTER_CONVERSATION_AND_LINK_DISTINCT_URI;
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
	}
	/**
	 * Insert a new entry
	 * 
	 * @param a_Url
	 *            uri
	 * @param a_InitialValues
	 *            values
	 * @return Uri new inserted entry
	 */
	@Override
	public Uri insert(Uri a_Url, ContentValues a_InitialValues) {
		Uri uri = null;

		if (AppConfig.VERBOSE)
			Log.v("VODAFONEBACKUP", TAG + "insert " + a_Url.toString());

		ContentValues values;
		// A null a_InitialValues becomes an empty ContentValues so the row can still get
		// _modified; otherwise the caller's object is written to directly.
		if (a_InitialValues != null) {
			values = a_InitialValues;
		} else {
			values = new ContentValues();
		}

		SQLiteDatabase db = _openHelper.getWritableDatabase();

		setModifiedValue(a_Url, values);

		// The table name is also passed as the null-column hack argument. db.insert returns -1 on
		// failure, which leaves uri null and raises the SQLException below.
		long rowID = db.insert(getTableName(a_Url),
				getTableName(a_Url), values);
		if (rowID > 0) {
			uri = getContentUri(a_Url);
		}

		if (uri == null) {
			throw new SQLException("Failed to insert row into " + a_Url);
		}

		// A row 42 inserted through events/event/feed yields Event.CONTENT_FILTER_FEED_URI with
		// /42 appended.
		uri = Uri.withAppendedPath(uri, Long.toString(rowID));

		// Observers are told about the request URI, not the returned row URI.
		sendNotify(a_Url);
		return uri;
	}

}
