/*
 * Defines the event table: column name constants, the numeric codes stored in the type and source
 * columns, the content URIs for the table and its filtered views, and the CREATE TABLE statement.
 * Each content URI is built by BAbstractDatabaseComponent.getContentUri from "events" and an
 * "event/..." path. Each matching string constant holds the same path suffix that follows "event".
 * The sync connector reads rows through CONTENT_URI, filtering TYPE against TYPE_CALL and SOURCE
 * against SRC_XMPP.
 */
package com.dalvato.service.event;

import android.net.Uri;
import android.provider.BaseColumns;

import com.dalvato.service.impl.BAbstractDatabaseComponent;

/**
 * Implementing BaseColumns brings in _ID, which DATABASE_CREATE makes the autoincrement primary
 * key.
 */
public class Event implements BaseColumns
{
	/**
	 * System event : type constant
	 */
	public static final int TYPE_SYSTEM = 1;

	/**
	 * Place : type constant
	 */
	public static final int TYPE_PLACE = 2;

	/**
	 * Activity : type constant
	 */
	public static final int TYPE_ACTIVITY = 3;

	/**
	 * Reminder : type constant
	 */
	public static final int TYPE_REMINDER = 4;

	/**
	 * Introduce : type constant
	 */
	public static final int TYPE_INTRODUCE = 5;

	/**
	 * Comment : type constant
	 */
	public static final int TYPE_COMMENT = 6;

	/**
	 * Discover : type constant
	 */
	public static final int TYPE_DISCOVER = 7;

	/**
	 * Invitation : type constant
	 */
	public static final int TYPE_INVITATION = 8;

	/**
	 * SN Status : type constant
	 */
	public static final int TYPE_SN_STATUS = 9;

	/**
	 * Birthday : type constant
	 */
	public static final int TYPE_BIRTHDAY = 10;

	/**
	 * Contact me : type constant
	 */
	public static final int TYPE_CONTACT_ME = 11;

	/**
	 * Call : type constant
	 */
	public static final int TYPE_CALL = 100;

	/**
	 * SMS : type constant
	 */
	public static final int TYPE_SMS = 101;

	/**
	 * Message from application : type constant
	 */
	public static final int TYPE_MESSAGE_APP = 102;

	/**
	 * IM : type constant
	 */
	public static final int TYPE_IM = 103;

	/** Voice Mail : type constant */
	public static final int TYPE_VOICE_MAIL = 104;

	/**
	 * Codes sit in two bands, 1 to 11 and 100 to 105. A single TYPE > TYPE_CALL test therefore
	 * selects SMS, app message, IM, voice mail and chat room, and leaves out calls and codes 1 to
	 * 11.
	 */
	public static final int TYPE_CHAT_ROOM = 105;

	/**
	 * Values for the SOURCE column; rows with SRC_XMPP are left out of the connector's sync.
	 */
	public static final int SRC_SYNC = 0;

	public static final int SRC_XMPP = 1;

	/**
	 * Each filter URI pairs with the string constant of the same name below. For example, this one
	 * ends in event/message, and CONTENT_FILTER_MESSAGE holds "/message".
	 */
	public static final Uri CONTENT_FILTER_MESSAGE_URI = BAbstractDatabaseComponent.getContentUri("events",
			"event/message");

	public static final Uri CONTENT_FILTER_MESSAGE_DISTINCT_URI = BAbstractDatabaseComponent.getContentUri("events",
			"event/message_distinct");

	public static final Uri CONTENT_FILTER_CONVERSATION_URI = BAbstractDatabaseComponent.getContentUri("events",
			"event/conversation");

	public static final Uri CONTENT_FILTER_CONVERSATION_DISTINCT_URI = BAbstractDatabaseComponent.getContentUri("events",
			"event/conversation_distinct");

	public static final Uri CONTENT_FILTER_FEED_URI = BAbstractDatabaseComponent.getContentUri("events",
			"event/feed");

	public static final Uri CONTENT_FILTER_FEED_DISTINCT_URI = BAbstractDatabaseComponent.getContentUri("events",
			"event/feed_distinct");

	public static final Uri CONTENT_FILTER_LINK_URI = BAbstractDatabaseComponent.getContentUri("events",
			"event/link");

	public static final Uri CONTENT_FILTER_LINK_DISTINCT_URI = BAbstractDatabaseComponent.getContentUri("events",
			"event/link_distinct");

	public static final Uri CONTENT_FILTER_FEED_AND_LINK_URI = BAbstractDatabaseComponent.getContentUri("events",
			"event/feedandlink");

	public static final Uri CONTENT_FILTER_CONVERSATON_AND_FEED_URI = BAbstractDatabaseComponent.getContentUri("events",
			"event/conversationandfeed");

	public static final Uri CONTENT_FILTER_CONVERSATION_AND_LINK_URI = BAbstractDatabaseComponent.getContentUri("events",
			"event/conversationandlink");

	public static final Uri CONTENT_FILTER_CONVERSATION_AND_LINK_DISTINCT_URI = BAbstractDatabaseComponent.getContentUri("events",
			"event/conversationandlink_distinct");

	public static final Uri CONTENT_DISTINCT_URI = BAbstractDatabaseComponent.getContentUri("events",
			"event/distinct");

	public static final Uri CONTENT_GROUP_BY_TYPE_URI = BAbstractDatabaseComponent.getContentUri("events",
			"event/group_by_type");

	public static final Uri CONTENT_SYNC_URI = BAbstractDatabaseComponent.getContentUri("events",
			"event/feed_sync");

	/**
	 * Also the base for single rows: the connector appends a row _ID to it for update and delete.
	 */
	public static final Uri CONTENT_URI = BAbstractDatabaseComponent.getContentUri("events", "event");

	/**
	 * Suffixes as they appear after "event" in the matching URIs above.
	 */
	public static final String CONTENT_FILTER_MESSAGE = "/message";

	public static final String CONTENT_FILTER_MESSAGE_DISTINCT = "/message_distinct";

	public static final String CONTENT_FILTER_CONVERSATION = "/conversation";

	public static final String CONTENT_FILTER_CONVERSATION_DISTINCT = "/conversation_distinct";

	public static final String CONTENT_FILTER_FEED = "/feed";

	public static final String CONTENT_FILTER_FEED_DISTINCT = "/feed_distinct";

	public static final String CONTENT_FILTER_LINK = "/link";

	public static final String CONTENT_FILTER_LINK_DISTINCT = "/link_distinct";

	public static final String CONTENT_FILTER_FEED_AND_LINK = "/feedandlink";

	public static final String CONTENT_FILTER_CONVERSATON_AND_FEED = "/conversationandfeed";

	public static final String CONTENT_FILTER_CONVERSATION_AND_LINK = "/conversationandlink";

	public static final String CONTENT_FILTER_CONVERSATION_AND_LINK_DISTINCT = "/conversationandlink_distinct";

	public static final String CONTENT_DISTINCT = "/distinct";

	public static final String CONTENT_GROUP_BY_TYPE = "/group_by_type";

	public static final String CONTENT_SYNC = "/feed_sync";

	/**
	 * Builds the URI of one row by appending "/" and the id. For example, 42 gives CONTENT_URI
	 * followed by "/42".
	 */
	public static Uri getContentUri(final long a_Id)
	{
		return Uri.parse(Event.CONTENT_URI + "/" + a_Id);
	}

	public static final String DEFAULT_SORT_ORDER = ""; //$NON-NLS-1$

	/**
	 * Table name used in DATABASE_CREATE.
	 */
	public static final String DATABASE_TABLE = "event";

	// Columns
	public static final String MERGE_ID = "_mergeid";

	/**
	 * Stores the TYPE_ codes above and is compared numerically with TYPE_CALL in the connector's
	 * filter.
	 */
	public static final String TYPE = "_type";

	public static final String READ = "_read";

	public static final String STATUS = "_status";

	public static final String PRIORITY = "_priority";

	public static final String BEGIN = "_begin";

	public static final String END = "_end";

	public static final String MSISDN = "_msisdn";

	public static final String DATA = "_data";

	public static final String DATA_SIZE_MAX = "_datasizemax";

	public static final String LPARAM = "_lparam";

	public static final String CREATED = "_created";

	/**
	 * Read by the connector as the second column for each listed id and stored in the TSyncId
	 * beside the _ID.
	 */
	public static final String MODIFIED = "_modified";

	public static final String CONTACT_ID = "_contactid";

	public static final String PROFILE_ID = "_profileid";

	public static final String EX_ID = "_exid";

	public static final String SERVICE = "_service";

	/**
	 * Compared against SRC_XMPP in the connector's row filter.
	 */
	public static final String SOURCE = "_source";

	public static final String DISPLAY_NAME = "_display_name";

	public static final String RAWCONTACT_ID = "_rawcontactid";

	public static final String CONTACT_LOOKUPKEY = "_contactlookupkey";

	public static final String XMPP_ID = "_xmppid";

	/**
	 * Because of IF NOT EXISTS, this statement on its own changes nothing in a table that already
	 * exists. AUTOINCREMENT keeps SQLite from reusing the _ID values of deleted rows, and
	 * _datasizemax defaults to 4000 when an insert leaves it out.
	 */
	public static final String DATABASE_CREATE = "create table IF NOT EXISTS "
			+ DATABASE_TABLE + " (" + Event._ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + MERGE_ID + " INTEGER, "
			+ TYPE + " INTEGER, " + READ + " INTEGER, " + STATUS
			+ " INTEGER, " + PRIORITY + " INTEGER, " + BEGIN + " INTEGER, "
			+ END + " INTEGER, " + MSISDN + " TEXT, " + DATA + " TEXT, "
			+ DATA_SIZE_MAX + " INTEGER default '4000', " + LPARAM
			+ " INTEGER, " + CREATED + " INTEGER, " + MODIFIED + " INTEGER, "
			+ CONTACT_ID + " INTEGER, " + PROFILE_ID + " INTEGER, " + EX_ID
			+ " INTEGER, " + SERVICE + " INTEGER, " + SOURCE + " INTEGER, "
			+ DISPLAY_NAME + " TEXT, " + RAWCONTACT_ID + " INTEGER, "
			+ CONTACT_LOOKUPKEY + " TEXT, " + XMPP_ID + " TEXT);";
}
