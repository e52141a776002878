/*
 * Caches server-side conversation summaries and single SMS in two local SQLite tables and serves
 * them through content-provider insert, update, delete, query and getType calls, all routed by one
 * UriMatcher. Each call matches the incoming URI to a code and picks a table from it. For item
 * URIs, the call limits the work to the _id taken from the last path segment. Writes that change
 * rows notify the content resolver on the caller's URI, and query cursors register on their query
 * URI, so open cursors hear of changes. A merged conversation URI is accepted only by query, which
 * groups conversation rows by merge_id for an aggregated listing read with PROJECTION_MERGED. The
 * nested column classes hold the table names, column names, projections and index constants that
 * callers use to build requests and read cursors by position.
 */
package com.dalvato.service.sync.conversationsmsbrowsing;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.impl.BAbstractDatabaseComponent;

/**
 * Content provider caching conversations and SMS for browsing
 */
public class ConversationSmsBrowsingContentProvider extends BAbstractDatabaseComponent {
    /** TAG */
    private static final String  TAG                              = ConversationSmsBrowsingContentProvider.class
                                                                          .getName()
                                                                          + " - ";
    
    /**
     * The constant of version
     */
    protected static final int   PROVIDER_VERSION                 = 1;
    
    /**
     * The constant of provider id
     */
    public static final String   PROVIDER_ID                      =
                                                                          "smssynccache";
    
    /**
     * Codes returned by URI_MATCHER for the registered paths; every public method switches on
     * them, and any unregistered URI ends in that switch's default branch.
     */
    private static final int     URI_CODE_CONVERSATION_CACHE      = 1;
    private static final int     URI_CODE_CONVERSATION_CACHE_ID   = 2;
    private static final int     URI_CODE_SMS_CACHE               = 3;
    private static final int     URI_CODE_SMS_CACHE_ID            = 4;
    /**
     * Only query handles this code; insert, update and delete send it to their default branch and
     * throw IllegalArgumentException, and getType returns null for it.
     */
    private static final int     URI_CODE_CONVERSATION_CACHE_MERGED = 5;
    
    /**
     * Starts with NO_MATCH as the result for the root, so match returns -1 for any URI not added
     * in the static block below.
     */
    private static final UriMatcher URI_MATCHER                   = new UriMatcher(
            UriMatcher.NO_MATCH);
    static {
        // Each path is PROVIDER_ID plus a table name, for example
        // "smssynccache/conversation_browsing". The "#" variants match exactly one extra numeric
        // segment, the row _id, which update, delete and query read back with getLastPathSegment.
        URI_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", PROVIDER_ID
                + "/conversation_browsing", URI_CODE_CONVERSATION_CACHE);
        URI_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", PROVIDER_ID
                + "/conversation_browsing/#", URI_CODE_CONVERSATION_CACHE_ID);
        // The path text equals ConversationBrowsingColumns.TABLE_MERGED, but onCreate creates no
        // table of that name; query maps this code to a grouped subquery over
        // conversation_browsing instead.
        URI_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", PROVIDER_ID
                + "/conversation_browsing_merged",
                URI_CODE_CONVERSATION_CACHE_MERGED);
        URI_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", PROVIDER_ID + "/sms_browsing",
                URI_CODE_SMS_CACHE);
        URI_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", PROVIDER_ID
                + "/sms_browsing/#", URI_CODE_SMS_CACHE_ID);
    }
    
    /**
     * Get version database
     * @return Version database
     */
    @Override
    public int getProviderVersion() {
        // Constant 1; onUpgrade has an empty body, so the tables in this class are only ever
        // created by onCreate.
        return PROVIDER_VERSION;
    }
    
    /**
     * On create data base
     * @param db database
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Logged only when AppConfig.DEBUG is set, so release builds skip the call entirely.
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "onCreate");
        }
        // IF NOT EXISTS lets this statement run again on a database that already holds the table
        // without raising an error. Column order follows ConversationBrowsingColumns.PROJECTION,
        // and MERGE_ID is TEXT because it is the grouping key of the merged query.
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + ConversationBrowsingColumns.TABLE + " (" + BaseColumns._ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + ConversationBrowsingColumns.SERVER_ID + " INTEGER,"
                + ConversationBrowsingColumns.MSISDN + " TEXT,"
                + ConversationBrowsingColumns.SENT_DATE + " INTEGER,"
                + ConversationBrowsingColumns.BODY + " TEXT,"
                + ConversationBrowsingColumns.ITEM_COUNT + " INTEGER,"
                + ConversationBrowsingColumns.IS_FAVORITE + " INTEGER,"
                + ConversationBrowsingColumns.PAGE + " INTEGER,"
                + ConversationBrowsingColumns.FAVORITE_FILTER + " INTEGER,"
                + ConversationBrowsingColumns.IS_DELETED + " INTEGER,"
                + ConversationBrowsingColumns.MERGE_ID + " TEXT" + ");");
        
        // Column order here follows SmsBrowsingColumns.PROJECTION, so its INDEX_ constants also
        // describe the stored layout; CONVERSATION_IDS is kept as TEXT.
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + SmsBrowsingColumns.TABLE + " (" + BaseColumns._ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + SmsBrowsingColumns.MSISDN + " TEXT,"
                + SmsBrowsingColumns.SENT_DATE + " INTEGER,"
                + SmsBrowsingColumns.BODY + " TEXT,"
                + SmsBrowsingColumns.IS_SENT + " INTEGER,"
                + SmsBrowsingColumns.IS_FAVORITE + " INTEGER,"
                + SmsBrowsingColumns.PAGE + " INTEGER,"
                + SmsBrowsingColumns.CONVERSATION_IDS + " TEXT,"
                + SmsBrowsingColumns.IS_DELETED + " INTEGER,"
                + SmsBrowsingColumns.SERVER_ID + " INTEGER" + ");");
    }
    
    /**
     * Update the database when version change
     * @param a_Db IN The db to be updated
     * @param a_OldVersion IN The old version
     * @param a_NewVersion IN The new version
     */
    @Override
    public void onUpgrade(SQLiteDatabase a_Db, int a_OldVersion,
            int a_NewVersion) {
    }
    
    /**
     * Get provider id
     * @return Current provider id
     */
    @Override
    public String getProviderId() {
        // The same value forms the first segment of every matcher path and is passed to
        // getContentUri for each CONTENT_URI constant.
        return PROVIDER_ID;
    }
    
    /**
     * {@inheritDoc}Get the table type
     */
    @Override
    public String getType(final Uri uri) {
        // Directory URIs yield "vnd.android.cursor.dir/" plus the table name and ID URIs
        // "vnd.android.cursor.item/" plus it; for example, a URI ending in sms_browsing/5 gives
        // "vnd.android.cursor.item/sms_browsing". Merged and unknown URIs leave type null.
        String type = null;
        switch (URI_MATCHER.match(uri)) {
        case URI_CODE_CONVERSATION_CACHE: {
            type =
                    "vnd.android.cursor.dir/"
                            + ConversationBrowsingColumns.TABLE;
            break;
        }
        case URI_CODE_CONVERSATION_CACHE_ID: {
            type =
                    "vnd.android.cursor.item/"
                            + ConversationBrowsingColumns.TABLE;
            break;
        }
        case URI_CODE_SMS_CACHE: {
            type =
                    "vnd.android.cursor.dir/"
                            + SmsBrowsingColumns.TABLE;
            break;
        }
        case URI_CODE_SMS_CACHE_ID: {
            type =
                    "vnd.android.cursor.item/"
                            + SmsBrowsingColumns.TABLE;
            break;
        }
        default:
            break;
        }
        return type;
    }
    
    /**
     * {@inheritDoc}
     * @param uri URI source
     * @param initialValues ContentValues a map that from column names to
     *            column values.
     * @return contentUri Uri
     * @throws SQLException if failed table column
     */
    @Override
    public Uri insert(final Uri uri, final ContentValues initialValues) {
        // Only the two directory URIs accept inserts; an ID URI, the merged URI or an unknown one
        // reaches default and throws before anything is written.
        SQLiteDatabase db = _openHelper.getWritableDatabase();
        // -1 is what SQLiteDatabase.insert returns on failure, so it also serves as the "nothing
        // inserted" starting value.
        long rowId = -1;
        switch (URI_MATCHER.match(uri)) {
        case URI_CODE_CONVERSATION_CACHE:
            rowId = db.insert(ConversationBrowsingColumns.TABLE, null,
                    initialValues);
            break;
        case URI_CODE_SMS_CACHE:
            rowId = db.insert(SmsBrowsingColumns.TABLE, null, initialValues);
            break;
        default:
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        // Example: an insert on the sms_browsing URI that gets row 42 produces that URI with "/42"
        // appended; observers are notified of it and the caller receives it as the new row's URI.
        if (rowId != -1) {
            Uri contentUri = Uri.withAppendedPath(uri, Long.toString(rowId));
            getContext().getContentResolver().notifyChange(contentUri, null);
            return contentUri;
        }
        // Reached only when insert returned -1, so a failed insert surfaces as an exception rather
        // than a null result.
        throw new SQLException("Failed to insert row into " + uri);
    }
    
    /**
     * {@inheritDoc}Updates values in rows specified by a where clause.
     * @param uri The URI to be queried
     * @param values The update values
     * @param where Where clause
     * @param whereArgs Arguments for pre-compiled where clause
     * @return The number of rows affected
     * @throws IllegalArgumentException if the uri is unknown
     */
    @Override
    public int update(final Uri uri, final ContentValues values,
            final String where, final String[] whereArgs) {
        SQLiteDatabase db = _openHelper.getWritableDatabase();
        int count = 0;
        // Read for every URI but used only by the ID cases; for a directory URI this is the table
        // segment, and updateWhere is built and then ignored.
        String rowId = uri.getLastPathSegment();
        String updateWhere;
        // Example: id 7 with an empty where gives "_id=7"; with where "page = ?" it gives "_id=7
        // AND (page = ? )", so the caller's clause can only narrow that single row. whereArgs bind
        // only to placeholders in the caller's clause, since the id is written in directly.
        if (TextUtils.isEmpty(where)) {
            updateWhere = BaseColumns._ID + "=" + rowId;
        } else {
            updateWhere =
                    BaseColumns._ID + "=" + rowId + " AND (" + where + " )";
        }
        switch (URI_MATCHER.match(uri)) {
        // Directory URIs pass the caller's where straight through; with a null where,
        // SQLiteDatabase.update changes every row of the table.
        case URI_CODE_CONVERSATION_CACHE:
            count = db.update(ConversationBrowsingColumns.TABLE, values, where,
                    whereArgs);
            break;
        case URI_CODE_CONVERSATION_CACHE_ID:
            count = db.update(ConversationBrowsingColumns.TABLE, values,
                    updateWhere, whereArgs);
            break;
        case URI_CODE_SMS_CACHE:
            count = db.update(SmsBrowsingColumns.TABLE, values, where, whereArgs);
            break;
        case URI_CODE_SMS_CACHE_ID:
            count = db.update(SmsBrowsingColumns.TABLE, values, updateWhere,
                    whereArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        // A notification goes out only when at least one row changed, and it uses the URI the
        // caller passed, whether item or directory.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }
    
    /**
     * {@inheritDoc}Delete rows specified by a where clause.
     * @param uri The URI to be queried
     * @param where Where clause
     * @param whereArgs Arguments for pre-compiled where clause
     * @return The number of rows affected
     * @throws IllegalArgumentException if the uri is unknown
     */
    @Override
    public int delete(final Uri uri, final String where, final String[] whereArgs) {
        // Follows the same URI routing and where-building as update, but removes the matched rows
        // instead of changing them.
        int count = 0;
        SQLiteDatabase db = _openHelper.getWritableDatabase();
        String rowId = uri.getLastPathSegment();
        String deleteWhere;
        // Example: a URI ending in sms_browsing/3 with where "is_deleted = 1" gives "_id=3 AND
        // (is_deleted = 1 )", so nothing is removed unless row 3 also meets the caller's
        // condition.
        if (TextUtils.isEmpty(where)) {
            deleteWhere = BaseColumns._ID + "=" + rowId;
        } else {
            deleteWhere =
                    BaseColumns._ID + "=" + rowId + " AND (" + where + " )";
        }
        
        switch (URI_MATCHER.match(uri)) {
        // With a null where, SQLiteDatabase.delete removes every row of the table and returns how
        // many it removed.
        case URI_CODE_CONVERSATION_CACHE:
            count = db.delete(ConversationBrowsingColumns.TABLE, where,
                    whereArgs);
            break;
        case URI_CODE_CONVERSATION_CACHE_ID:
            count = db.delete(ConversationBrowsingColumns.TABLE, deleteWhere,
                    whereArgs);
            break;
        case URI_CODE_SMS_CACHE:
            count = db.delete(SmsBrowsingColumns.TABLE, where, whereArgs);
            break;
        case URI_CODE_SMS_CACHE_ID:
            count = db.delete(SmsBrowsingColumns.TABLE, deleteWhere, whereArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        // An unchanged table sends no notification, so cursors watching this URI are not told to
        // reload after a delete that matched nothing.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }
    
    /**
     * Return the cursor of specified uri.
     * @param uri The URI to be queried
     * @param where Where clause
     * @param whereArgs Arguments for pre-compiled where clause
     * @return Cursor
     */
    @Override
    public Cursor query(final Uri uri, final String[] projection,
            final String where, final String[] whereArgs, final String sortOrder) {
        // The builder collects the source table, an optional id restriction, a grouping and a
        // default order; SQLiteQueryBuilder joins any appendWhere text to the caller's where with
        // AND.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String groupBy = null;
        String orderBy = null;
        switch (URI_MATCHER.match(uri)) {
        case URI_CODE_CONVERSATION_CACHE:
            qb.setTables(ConversationBrowsingColumns.TABLE);
            // Newest first, but only as a fallback; it applies only when the caller passes a null
            // sortOrder.
            orderBy = ConversationBrowsingColumns.DEFAULT_SORT_ORDER;
            break;
        case URI_CODE_CONVERSATION_CACHE_ID:
            qb.setTables(ConversationBrowsingColumns.TABLE);
            // ID URIs set no default order, since the filter on _id selects at most one row.
            qb.appendWhere(BaseColumns._ID + " = " + uri.getLastPathSegment());
            break;
        // The inner subquery sorts every conversation row by sent_date ascending. The outer query
        // then groups on merge_id, so each merge_id gives one result row. With PROJECTION_MERGED,
        // server ids are joined by group_concat, sent_date and is_favorite take max, and
        // item_count is summed; for example, three rows sharing a merge_id with item counts 2, 3
        // and 1 give one row with 6.
        case URI_CODE_CONVERSATION_CACHE_MERGED:
            qb.setTables("( select * from "
                    + ConversationBrowsingColumns.TABLE + " order by "
                    + ConversationBrowsingColumns.SENT_DATE + " )");
            groupBy = ConversationBrowsingColumns.MERGE_ID;
            orderBy = ConversationBrowsingColumns.DEFAULT_SORT_ORDER;
            break;
        case URI_CODE_SMS_CACHE:
            qb.setTables(SmsBrowsingColumns.TABLE);
            orderBy = SmsBrowsingColumns.DEFAULT_SORT_ORDER;
            break;
        case URI_CODE_SMS_CACHE_ID:
            qb.setTables(SmsBrowsingColumns.TABLE);
            qb.appendWhere(BaseColumns._ID + " = " + uri.getLastPathSegment());
            break;
        default:
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        // If no sort order is specified use the default
        String orderBySql;
        // A non-null sortOrder replaces the default entirely. On ID URIs with a null sortOrder,
        // orderBySql stays null and no ORDER BY clause is added.
        if (sortOrder == null) {
            orderBySql = orderBy;
        } else {
            orderBySql = sortOrder;
        }
        // Runs on the writable database like the write methods. HAVING is always null, and groupBy
        // is non-null only for the merged URI.
        Cursor c =
                qb.query(_openHelper.getWritableDatabase(), projection, where,
                        whereArgs, groupBy, null, orderBySql);
        // Tell the cursor what uri to watch, so it knows when its source data
        // changes.
        if (c != null) {
            // Registers the cursor on the query URI, so notifyChange from insert, update or delete
            // on that URI marks it as changed.
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return c;
    }
    
    /**
     * ConversationBrowsingColumns
     */
    public static final class ConversationBrowsingColumns
                implements BaseColumns {
            
        /**
         * The table with name conversation_browsing is used to store the list
         * conversations
         */
        public static final String TABLE        =
                                                        "conversation_browsing";
            
        /**
         * onCreate creates no table with this name; the string only builds CONTENT_URI_MERGED and
         * matches the merged path that query turns into a grouped read.
         */
        public static final String TABLE_MERGED =
                                                        "conversation_browsing_merged";
            
        /**
         * Content uri of the conversation table
         */
        public static final Uri   CONTENT_URI   = BAbstractDatabaseComponent
                                                        .getContentUri(
                                                                PROVIDER_ID,
                                                                TABLE);
        /**
         * Built by getContentUri from PROVIDER_ID and TABLE_MERGED, the same pair used for
         * CONTENT_URI with TABLE.
         */
        public static final Uri   CONTENT_URI_MERGED = BAbstractDatabaseComponent
                                                        .getContentUri(
                                                                PROVIDER_ID,
                                                                TABLE_MERGED);

        /**
         * Server id
         */
        public static final String SERVER_ID    = "server_id";
        
        /**
         * Number phone
         */
        public static final String MSISDN       = "msisdn";
        
        /**
         * Stored as INTEGER. It is the key of DEFAULT_SORT_ORDER, the sort key of the merged
         * subquery, and is reduced with max in merged rows.
         */
        public static final String SENT_DATE    = "sent_date";
        
        /**
         * Content of a conversation
         */
        public static final String BODY         = "body";
        
        /**
         * Item count
         */
        public static final String ITEM_COUNT   = "item_count";
        
        /**
         * Favorite
         */
        public static final String IS_FAVORITE  = "is_favorite";
        
        /**
         * Page
         */
        public static final String PAGE         = "page";
        
        /**
         * favorite filter
         */
        public static final String FAVORITE_FILTER = "favorite_filter";

        /**
         * An INTEGER flag column; no provider method reads or sets it itself, it passes only
         * through ContentValues, projections and where clauses.
         */
        public static final String IS_DELETED = "is_deleted";
        
        /**
         * The grouping key of the merged query; rows that share a merge_id value collapse into a
         * single result row.
         */
        public static final String MERGE_ID = "merge_id";

        /**
         * Not a stored column: it is only the alias given to the group_concat of server ids in
         * PROJECTION_MERGED.
         */
        public static final String SERVER_IDS = "server_ids";
        
        /**
         * DEFAULT_SORT_ORDER
         */
        public static final String DEFAULT_SORT_ORDER = SENT_DATE + " desc";
        
        /**
         * The projection names for a conversation
         */
        public static final String[] PROJECTION = new String[] { _ID, // 0
                    SERVER_ID, // 1
                    MSISDN, // 2
                    SENT_DATE,// 3
                    BODY, // 4
                    ITEM_COUNT, // 5
                    IS_FAVORITE, // 6
                    PAGE, // 7
                    FAVORITE_FILTER, // 8,
                    IS_DELETED , // 9
                    MERGE_ID , // 10
        };

        /**
         * Its aggregates would reduce an ungrouped query to one row; only the merged URI adds
         * GROUP BY merge_id. Positions match PROJECTION, except that slot 1 holds a comma-joined
         * list of server ids, for example "11,12". That is why INDEX_SERVER_IDS and
         * INDEX_SERVER_ID are both 1. _ID, MSISDN, BODY, PAGE, FAVORITE_FILTER, IS_DELETED and
         * MERGE_ID are left unaggregated.
         */
        public static final String[] PROJECTION_MERGED = new String[] {
                _ID, // 0
                "group_concat(" + SERVER_ID + ") as " + SERVER_IDS, // 1
                MSISDN, // 2
                "max(" + SENT_DATE +") as " + SENT_DATE, // 3
                BODY, // 4
                "sum(" + ITEM_COUNT +") as " + ITEM_COUNT, // 5
                "max(" + IS_FAVORITE +") as " + IS_FAVORITE, // 6
                PAGE, // 7
                FAVORITE_FILTER, // 8
                IS_DELETED, // 9
                MERGE_ID, // 10

        };
        
        /**
         * The index name ID
         */
        public static final int INDEX_ID           = 0;
        
        /**
         * The index name SERVER IDS
         */
        public static final int INDEX_SERVER_IDS    = 1;
        
        /**
         * The index name SERVER ID
         */
        public static final int INDEX_SERVER_ID    = 1;
        
        /**
         * The index name MSISDN
         */
        public static final int INDEX_MSISDN       = 2;
        
        /**
         * The index name SENT DATE
         */
        public static final int INDEX_SENT_DATE    = 3;
        
        /**
         * The index name BODY
         */
        public static final int INDEX_BODY         = 4;
        
        /**
         * The index name ITEM COUNT
         */
        public static final int INDEX_ITEM_COUNT   = 5;
        
        /**
         * The index name IS FAVORITE
         */
        public static final int INDEX_IS_FAVORITE  = 6;
        
        /**
         * The index name PAGE
         */
        public static final int INDEX_PAGE         = 7;
        
        /**
         * The index name FAVORITE_FILTER
         */
        public static final int INDEX_FAVORITE_FILTER    = 8;
        
        /**
         * Position 9 holds IS_DELETED in both PROJECTION and PROJECTION_MERGED, so this index
         * reads either cursor.
         */
        public static final int INDEX_IS_DELETED    = 9;
        
        /**
         * Position 10 in both projections; for merged cursors it identifies which group the row
         * stands for.
         */
        public static final int INDEX_MERGE_ID    = 10;
    }
    
    /**
     * Table, URI and column constants for the SMS cache. The INDEX_ values are positions in
     * PROJECTION and hold only for cursors queried with that array, whose order also matches the
     * table layout made in onCreate.
     */
    public static final class SmsBrowsingColumns implements BaseColumns {
        /**
         * Default sort order
         */
        public static final String  DEFAULT_SORT_ORDER                  =
                                                                                SmsBrowsingColumns.SENT_DATE
                                                                                        + " desc";
            
        /**
         * The table with sms_browsing is used to store the conversation's
         * detail
         */
        public static final String  TABLE                               =
                                                                                "sms_browsing";

        /**
         * Built by the base component from PROVIDER_ID and TABLE, the same pair that forms the
         * matcher's sms_browsing path.
         */
        public static final Uri CONTENT_URI   = BAbstractDatabaseComponent
                .getContentUri(
                        PROVIDER_ID,
                        TABLE);
        
        /**
         * Message body
         */
        public static final String  BODY                                =
                                                                                "body";
            
        /**
         * Number phone
         */
        public static final String  MSISDN                              =
                                                                                "msisdn";
            
        /**
         * Sent date
         */
        public static final String  SENT_DATE                           =
                                                                                "sent_date";
            
        /**
         * Sent or Received
         */
        public static final String  IS_SENT                             =
                                                                                "is_sent";
            
        /**
         * Favorite
         */
        public static final String  IS_FAVORITE                         =
                                                                                "is_favorite";
            
        /**
         * Page
         */
        public static final String  PAGE                                =
                                                                                "page";
            
        /**
         * Conversation ids
         */
        public static final String  CONVERSATION_IDS                    =
                                                                                "conversation_ids";
            
        /**
         * Status deleted
         */
        public static final String  IS_DELETED                          =
                                                                                "is_deleted";
            
        /**
         * SMS server id
         */
        public static final String  SERVER_ID                           =
                                                                                "server_id";
            
        /**
         * The projection names for a sms
         */
        public static final String[] PROJECTION                         =
                                                                                new String[] {
                _ID, // 0
                MSISDN, // 1
                SENT_DATE, // 2
                BODY, // 3
                IS_SENT, // 4
                IS_FAVORITE, // 5
                PAGE, // 6
                CONVERSATION_IDS,// 7
                IS_DELETED, // 8
                SERVER_ID, // 9
                };
            
        /**
         * INDEX_ID
         */
        public static final int      INDEX_ID                              = 0;
            
        /**
         * INDEX_MSISDN
         */
        public static final int      INDEX_MSISDN                          = 1;
            
        /**
         * INDEX_SENT_DATE
         */
        public static final int      INDEX_SENT_DATE                       = 2;
            
        /**
         * INDEX_BODY
         */
        public static final int      INDEX_BODY                            = 3;
            
        /**
         * INDEX_IS_SENT
         */
        public static final int      INDEX_IS_SENT                         = 4;
            
        /**
         * INDEX_IS_FAVORITE
         */
        public static final int      INDEX_IS_FAVORITE                     = 5;
            
        /**
         * INDEX_PAGE
         */
        public static final int      INDEX_PAGE                            = 6;
            
        /**
         * INDEX_CONVERSATION_ID
         */
        public static final int      INDEX_CONVERSATION_ID                 = 7;
            
        /**
         * INDEX_IS_DELETED
         */
        public static final int      INDEX_IS_DELETED                      = 8;
            
        /**
         * INDEX_SERVER_ID
         */
        public static final int      INDEX_SERVER_ID                       = 9;
    }
}
