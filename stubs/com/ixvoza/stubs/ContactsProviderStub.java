/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * does not have. A plain SQLite ContentProvider with the raw_contacts, data, contacts, groups,
 * settings and agg_exceptions tables and the ContactsContract URIs the app uses (contacts, lookup,
 * filter, group members and photo; raw contacts and their data; data with the phones / emails /
 * postals shortcuts; phone_lookup; groups; settings; aggregation exceptions). Projections,
 * selections, arguments and sort orders go to SQLite as given. Each raw contact gets its own
 * aggregate contact unless an aggregation exception joins them. As on a phone: caller_is_syncadapter
 * deletes raw contacts and groups outright, other callers only mark them deleted (raw contacts
 * without an account are removed at once); every change to a raw contact or its data raises its
 * version and, for other callers than a sync adapter, sets dirty. Observers are notified once per
 * call or batch. register() installs it (tests and the start command call it).
 */
package com.ixvoza.stubs;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.Settings;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContactsProviderStub extends ContentProvider {

    private static final String AUTHORITY = ContactsContract.AUTHORITY;

    private static final int CONTACTS = 1, CONTACTS_ID = 2, CONTACTS_FILTER = 3, CONTACTS_GROUP = 4,
            CONTACTS_LOOKUP = 5, CONTACTS_LOOKUP_ID = 6, CONTACTS_PHOTO = 7, CONTACTS_DATA = 8;
    private static final int RAW_CONTACTS = 10, RAW_CONTACTS_ID = 11, RAW_CONTACTS_DATA = 12;
    private static final int DATA = 20, DATA_ID = 21, PHONES = 22, PHONES_ID = 23, PHONES_FILTER = 24,
            EMAILS = 25, EMAILS_ID = 26, EMAILS_FILTER = 27, EMAILS_LOOKUP = 28, POSTALS = 29, POSTALS_ID = 30;
    private static final int PHONE_LOOKUP = 40, GROUPS = 50, GROUPS_ID = 51, SETTINGS = 60, AGG_EXCEPTIONS = 70;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(AUTHORITY, "contacts/#", CONTACTS_ID);
        MATCHER.addURI(AUTHORITY, "contacts/#/data", CONTACTS_DATA);
        MATCHER.addURI(AUTHORITY, "contacts/#/photo", CONTACTS_PHOTO);
        MATCHER.addURI(AUTHORITY, "contacts/filter", CONTACTS_FILTER);
        MATCHER.addURI(AUTHORITY, "contacts/filter/*", CONTACTS_FILTER);
        MATCHER.addURI(AUTHORITY, "contacts/group/*", CONTACTS_GROUP);
        MATCHER.addURI(AUTHORITY, "contacts/lookup/*", CONTACTS_LOOKUP);
        MATCHER.addURI(AUTHORITY, "contacts/lookup/*/#", CONTACTS_LOOKUP_ID);
        MATCHER.addURI(AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(AUTHORITY, "raw_contacts/#", RAW_CONTACTS_ID);
        MATCHER.addURI(AUTHORITY, "raw_contacts/#/data", RAW_CONTACTS_DATA);
        MATCHER.addURI(AUTHORITY, "data", DATA);
        MATCHER.addURI(AUTHORITY, "data/#", DATA_ID);
        MATCHER.addURI(AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(AUTHORITY, "data/phones/#", PHONES_ID);
        MATCHER.addURI(AUTHORITY, "data/phones/filter", PHONES_FILTER);
        MATCHER.addURI(AUTHORITY, "data/phones/filter/*", PHONES_FILTER);
        MATCHER.addURI(AUTHORITY, "data/emails", EMAILS);
        MATCHER.addURI(AUTHORITY, "data/emails/#", EMAILS_ID);
        MATCHER.addURI(AUTHORITY, "data/emails/filter", EMAILS_FILTER);
        MATCHER.addURI(AUTHORITY, "data/emails/filter/*", EMAILS_FILTER);
        MATCHER.addURI(AUTHORITY, "data/emails/lookup/*", EMAILS_LOOKUP);
        MATCHER.addURI(AUTHORITY, "data/postals", POSTALS);
        MATCHER.addURI(AUTHORITY, "data/postals/#", POSTALS_ID);
        MATCHER.addURI(AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
        MATCHER.addURI(AUTHORITY, "groups", GROUPS);
        MATCHER.addURI(AUTHORITY, "groups/#", GROUPS_ID);
        MATCHER.addURI(AUTHORITY, "settings", SETTINGS);
        MATCHER.addURI(AUTHORITY, "aggregation_exceptions", AGG_EXCEPTIONS);
    }

    private static final String[] CONTACT_COLUMNS = { "lookup", "display_name", "display_name_alt",
        "display_name_source", "phonetic_name", "sort_key", "sort_key_alt", "photo_id", "photo_uri",
        "photo_thumb_uri", "starred", "times_contacted", "last_time_contacted", "custom_ringtone",
        "send_to_voicemail", "in_visible_group", "has_phone_number", "contact_last_updated_timestamp" };

    /** Data rows with the columns of their raw contact and of their contact, as Data.CONTENT_URI shows them. */
    private static final String VIEW_DATA;
    static {
        StringBuilder sb = new StringBuilder("SELECT d._id AS _id, d.raw_contact_id AS raw_contact_id");
        for (String c : new String[] { "mimetype", "is_primary", "is_super_primary", "data_version", "is_read_only",
                "data1", "data2", "data3", "data4", "data5", "data6", "data7", "data8", "data9", "data10", "data11",
                "data12", "data13", "data14", "data15", "data_sync1", "data_sync2", "data_sync3", "data_sync4" }) {
            sb.append(", d.").append(c).append(" AS ").append(c);
        }
        for (String c : new String[] { "contact_id", "account_name", "account_type", "data_set", "sourceid",
                "version", "dirty", "deleted", "aggregation_mode", "sync1", "sync2", "sync3", "sync4" }) {
            sb.append(", r.").append(c).append(" AS ").append(c);
        }
        for (String c : CONTACT_COLUMNS) {
            sb.append(", c.").append(c).append(" AS ").append(c);
        }
        sb.append(" FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id"
                + " LEFT JOIN contacts c ON r.contact_id = c._id");
        VIEW_DATA = sb.toString();
    }

    private DbHelper mHelper;

    /** Nesting depth of the calls in progress (applyBatch runs inserts, updates and deletes inside). */
    private int mDepth;
    /** Raw contacts changed in the running call, with whether they become dirty. */
    private final Map<Long, Boolean> mTouched = new LinkedHashMap<Long, Boolean>();
    /** Contacts whose raw contacts changed in the running call. */
    private final Set<Long> mTouchedContacts = new LinkedHashSet<Long>();
    private final Set<Uri> mNotify = new LinkedHashSet<Uri>();
    private boolean mSyncToNetwork;

    /** Installs the stand-in for com.android.contacts once in the running Robolectric application. */
    public static ContactsProviderStub register() {
        ContentProviderClient client = RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient(AUTHORITY);
        if (client != null) {
            ContentProvider provider = client.getLocalContentProvider();
            client.close();
            if (provider instanceof ContactsProviderStub) {
                return (ContactsProviderStub) provider;
            }
        }
        return Robolectric.setupContentProvider(ContactsProviderStub.class, AUTHORITY);
    }

    private static class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context) {
            super(context, "contacts2.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                    + " account_name TEXT, account_type TEXT, data_set TEXT, sourceid TEXT,"
                    + " version INTEGER NOT NULL DEFAULT 0, dirty INTEGER NOT NULL DEFAULT 0,"
                    + " deleted INTEGER NOT NULL DEFAULT 0, aggregation_mode INTEGER NOT NULL DEFAULT 0,"
                    + " starred INTEGER NOT NULL DEFAULT 0, pinned INTEGER NOT NULL DEFAULT 0,"
                    + " times_contacted INTEGER NOT NULL DEFAULT 0, last_time_contacted INTEGER,"
                    + " custom_ringtone TEXT, send_to_voicemail INTEGER NOT NULL DEFAULT 0,"
                    + " display_name TEXT, display_name_alt TEXT, display_name_source INTEGER NOT NULL DEFAULT 0,"
                    + " phonetic_name TEXT, sort_key TEXT, sort_key_alt TEXT,"
                    + " sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)");
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                    + " mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0,"
                    + " is_super_primary INTEGER NOT NULL DEFAULT 0, data_version INTEGER NOT NULL DEFAULT 0,"
                    + " is_read_only INTEGER NOT NULL DEFAULT 0, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT,"
                    + " data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT, data11 TEXT,"
                    + " data12 TEXT, data13 TEXT, data14 TEXT, data15 TEXT,"
                    + " data_sync1 TEXT, data_sync2 TEXT, data_sync3 TEXT, data_sync4 TEXT)");
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, name_raw_contact_id INTEGER,"
                    + " lookup TEXT, display_name TEXT, display_name_alt TEXT,"
                    + " display_name_source INTEGER NOT NULL DEFAULT 0, phonetic_name TEXT, sort_key TEXT,"
                    + " sort_key_alt TEXT, photo_id INTEGER, photo_uri TEXT, photo_thumb_uri TEXT,"
                    + " starred INTEGER NOT NULL DEFAULT 0, times_contacted INTEGER NOT NULL DEFAULT 0,"
                    + " last_time_contacted INTEGER, custom_ringtone TEXT,"
                    + " send_to_voicemail INTEGER NOT NULL DEFAULT 0, in_visible_group INTEGER NOT NULL DEFAULT 1,"
                    + " has_phone_number INTEGER NOT NULL DEFAULT 0, contact_last_updated_timestamp INTEGER)");
            db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                    + " account_type TEXT, data_set TEXT, sourceid TEXT, version INTEGER NOT NULL DEFAULT 1,"
                    + " dirty INTEGER NOT NULL DEFAULT 0, title TEXT, title_res INTEGER, res_package TEXT, notes TEXT,"
                    + " system_id TEXT, deleted INTEGER NOT NULL DEFAULT 0,"
                    + " group_visible INTEGER NOT NULL DEFAULT 0, should_sync INTEGER NOT NULL DEFAULT 1,"
                    + " auto_add INTEGER NOT NULL DEFAULT 0, favorites INTEGER NOT NULL DEFAULT 0,"
                    + " group_is_read_only INTEGER NOT NULL DEFAULT 0,"
                    + " sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)");
            db.execSQL("CREATE TABLE settings (account_name TEXT, account_type TEXT, data_set TEXT,"
                    + " ungrouped_visible INTEGER NOT NULL DEFAULT 0, should_sync INTEGER NOT NULL DEFAULT 1)");
            db.execSQL("CREATE TABLE agg_exceptions (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " type INTEGER NOT NULL, raw_contact_id1 INTEGER, raw_contact_id2 INTEGER,"
                    + " UNIQUE(raw_contact_id1, raw_contact_id2))");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        mHelper = new DbHelper(getContext());
        return true;
    }

    private static boolean isSyncAdapter(Uri uri) {
        return Boolean.parseBoolean(uri.getQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER));
    }

    private static int match(Uri uri) {
        int code = MATCHER.match(uri);
        if (code == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return code;
    }

    // ---------------------------------------------------------------- calls and batches

    private synchronized SQLiteDatabase begin(Uri uri) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        if (mDepth++ == 0) {
            mSyncToNetwork = false;
        }
        mSyncToNetwork |= !isSyncAdapter(uri);
        db.beginTransaction();
        return db;
    }

    private synchronized void end(SQLiteDatabase db, boolean success) {
        try {
            if (success) {
                if (mDepth == 1) {
                    finishChanges(db);
                }
                db.setTransactionSuccessful();
            }
        } finally {
            db.endTransaction();
            if (--mDepth == 0) {
                List<Uri> notify = new ArrayList<Uri>(mNotify);
                mTouched.clear();
                mTouchedContacts.clear();
                mNotify.clear();
                for (Uri u : notify) {
                    getContext().getContentResolver().notifyChange(u, null, mSyncToNetwork);
                }
            }
        }
    }

    @Override
    public synchronized ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = begin(ContactsContract.AUTHORITY_URI.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build());
        boolean ok = false;
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            ok = true;
            return results;
        } finally {
            end(db, ok);
        }
    }

    private void touchRaw(long rawId, boolean dirty) {
        Boolean was = mTouched.get(rawId);
        mTouched.put(rawId, (was != null && was) || dirty);
        mNotify.add(RawContacts.CONTENT_URI);
        mNotify.add(Data.CONTENT_URI);
        mNotify.add(Contacts.CONTENT_URI);
    }

    /** Raises versions, sets dirty flags and rebuilds the contacts of the raw contacts changed in the call. */
    private void finishChanges(SQLiteDatabase db) {
        for (Map.Entry<Long, Boolean> e : mTouched.entrySet()) {
            String[] id = { String.valueOf(e.getKey()) };
            db.execSQL("UPDATE raw_contacts SET version = version + 1" + (e.getValue() ? ", dirty = 1" : "")
                    + " WHERE _id = ?", id);
            updateRawDisplayName(db, e.getKey());
            Long contactId = longOrNull(db, "SELECT contact_id FROM raw_contacts WHERE _id = ?", id);
            Long deleted = longOrNull(db, "SELECT deleted FROM raw_contacts WHERE _id = ?", id);
            if (deleted != null && deleted == 0 && contactId == null) {
                contactId = newContact(db, e.getKey());
            }
            if (contactId != null) {
                mTouchedContacts.add(contactId);
            }
        }
        for (long contactId : mTouchedContacts) {
            updateContact(db, contactId);
        }
        db.execSQL("DELETE FROM contacts WHERE _id NOT IN"
                + " (SELECT contact_id FROM raw_contacts WHERE contact_id IS NOT NULL AND deleted = 0)");
    }

    private long newContact(SQLiteDatabase db, long rawId) {
        ContentValues cv = new ContentValues();
        cv.put("name_raw_contact_id", rawId);
        long contactId = db.insert("contacts", null, cv);
        ContentValues rv = new ContentValues();
        rv.put("contact_id", contactId);
        db.update("raw_contacts", rv, "_id = ?", new String[] { String.valueOf(rawId) });
        return contactId;
    }

    // ---------------------------------------------------------------- aggregation

    /** Display name of one raw contact, from its best data row (name, nickname, company, phone, email). */
    private void updateRawDisplayName(SQLiteDatabase db, long rawId) {
        String name = null, alt = null, phonetic = null;
        int source = 0;
        Cursor c = db.rawQuery("SELECT mimetype, data1, data2, data3, data5, data7, data8, data9 FROM data"
                + " WHERE raw_contact_id = ? ORDER BY _id", new String[] { String.valueOf(rawId) });
        try {
            while (c.moveToNext()) {
                String mime = c.getString(0), data1 = c.getString(1);
                int rank = 0;
                if (StructuredName.CONTENT_ITEM_TYPE.equals(mime)) {
                    rank = 40;
                    phonetic = join(" ", c.getString(5), c.getString(6), c.getString(7));
                } else if (Nickname.CONTENT_ITEM_TYPE.equals(mime)) {
                    rank = 35;
                } else if (Organization.CONTENT_ITEM_TYPE.equals(mime)) {
                    rank = 30;
                } else if (Phone.CONTENT_ITEM_TYPE.equals(mime)) {
                    rank = 20;
                } else if (Email.CONTENT_ITEM_TYPE.equals(mime)) {
                    rank = 10;
                }
                if (rank > source && !TextUtils.isEmpty(data1)) {
                    source = rank;
                    name = data1;
                    alt = rank == 40 ? join(", ", c.getString(3), join(" ", c.getString(2), c.getString(4))) : data1;
                    if (TextUtils.isEmpty(alt)) {
                        alt = data1;
                    }
                }
            }
        } finally {
            c.close();
        }
        ContentValues cv = new ContentValues();
        cv.put("display_name", name);
        cv.put("display_name_alt", alt);
        cv.put("display_name_source", source);
        cv.put("phonetic_name", phonetic);
        cv.put("sort_key", name);
        cv.put("sort_key_alt", alt);
        db.update("raw_contacts", cv, "_id = ?", new String[] { String.valueOf(rawId) });
    }

    /** Rebuilds a contact row from its raw contacts that are not deleted. */
    private void updateContact(SQLiteDatabase db, long contactId) {
        String[] id = { String.valueOf(contactId) };
        Cursor c = db.rawQuery("SELECT _id, display_name, display_name_alt, display_name_source, phonetic_name,"
                + " starred, times_contacted, last_time_contacted, custom_ringtone, send_to_voicemail"
                + " FROM raw_contacts WHERE contact_id = ? AND deleted = 0 ORDER BY _id", id);
        ContentValues cv = new ContentValues();
        StringBuilder lookup = new StringBuilder();
        int bestSource = -1, starred = 0, times = 0, voicemail = 1;
        Long last = null;
        String ringtone = null;
        try {
            if (!c.moveToFirst()) {
                return;
            }
            do {
                lookup.append(lookup.length() > 0 ? "." : "").append('r').append(c.getLong(0));
                if (c.getInt(3) > bestSource) {
                    bestSource = c.getInt(3);
                    cv.put("name_raw_contact_id", c.getLong(0));
                    cv.put("display_name", c.getString(1));
                    cv.put("display_name_alt", c.getString(2));
                    cv.put("display_name_source", c.getInt(3));
                    cv.put("phonetic_name", c.getString(4));
                    cv.put("sort_key", c.getString(1));
                    cv.put("sort_key_alt", c.getString(2));
                }
                starred = Math.max(starred, c.getInt(5));
                times = Math.max(times, c.getInt(6));
                if (!c.isNull(7) && (last == null || c.getLong(7) > last)) {
                    last = c.getLong(7);
                }
                if (ringtone == null) {
                    ringtone = c.getString(8);
                }
                voicemail = Math.min(voicemail, c.getInt(9));
            } while (c.moveToNext());
        } finally {
            c.close();
        }
        cv.put("lookup", lookup.toString());
        cv.put("starred", starred);
        cv.put("times_contacted", times);
        cv.put("last_time_contacted", last);
        cv.put("custom_ringtone", ringtone);
        cv.put("send_to_voicemail", voicemail);
        cv.put("photo_id", longOrNull(db, "SELECT d._id FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id"
                + " WHERE r.contact_id = ? AND r.deleted = 0 AND d.mimetype = ? AND d.data15 IS NOT NULL"
                + " ORDER BY d.is_super_primary DESC, d._id LIMIT 1", id[0], Photo.CONTENT_ITEM_TYPE));
        cv.put("has_phone_number", longOrNull(db, "SELECT COUNT(*) FROM data d JOIN raw_contacts r"
                + " ON d.raw_contact_id = r._id WHERE r.contact_id = ? AND r.deleted = 0 AND d.mimetype = ?",
                id[0], Phone.CONTENT_ITEM_TYPE) > 0 ? 1 : 0);
        cv.put("contact_last_updated_timestamp", System.currentTimeMillis());
        db.update("contacts", cv, "_id = ?", id);
    }

    private static Long longOrNull(SQLiteDatabase db, String sql, String... args) {
        Cursor c = db.rawQuery(sql, args);
        try {
            return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : null;
        } finally {
            c.close();
        }
    }

    private static String join(String sep, String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (!TextUtils.isEmpty(p)) {
                sb.append(sb.length() > 0 ? sep : "").append(p);
            }
        }
        return sb.length() > 0 ? sb.toString() : null;
    }

    // ---------------------------------------------------------------- query

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        int code = match(uri);
        String table;
        List<String> tableArgs = new ArrayList<String>();
        String where = null;
        List<String> whereArgs = new ArrayList<String>();
        String groupBy = null;
        switch (code) {
        case CONTACTS:
        case CONTACTS_ID:
            table = "contacts";
            if (code == CONTACTS_ID) {
                where = "_id = ?";
                whereArgs.add(String.valueOf(ContentUris.parseId(uri)));
            }
            break;
        case CONTACTS_LOOKUP:
        case CONTACTS_LOOKUP_ID:
            table = "contacts";
            where = "lookup = ?";
            whereArgs.add(uri.getPathSegments().get(2));
            if (code == CONTACTS_LOOKUP_ID) {
                where += " AND _id = ?";
                whereArgs.add(uri.getLastPathSegment());
            }
            break;
        case CONTACTS_FILTER: {
            table = "contacts";
            String filter = uri.getPathSegments().size() > 2 ? uri.getLastPathSegment() : "";
            if (!TextUtils.isEmpty(filter)) {
                where = "display_name LIKE ? OR display_name LIKE ? OR _id IN (SELECT r.contact_id FROM data d"
                        + " JOIN raw_contacts r ON d.raw_contact_id = r._id WHERE r.deleted = 0 AND"
                        + " ((d.mimetype IN (?, ?, ?) AND d.data1 LIKE ?) OR (d.mimetype = ? AND d.data1 LIKE ?)))";
                whereArgs.addAll(Arrays.asList(filter + "%", "% " + filter + "%", Email.CONTENT_ITEM_TYPE,
                        Nickname.CONTENT_ITEM_TYPE, StructuredName.CONTENT_ITEM_TYPE, filter + "%",
                        Phone.CONTENT_ITEM_TYPE, "%" + filter + "%"));
            }
            break;
        }
        case CONTACTS_GROUP:
            table = "contacts";
            where = "_id IN (SELECT r.contact_id FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id"
                    + " WHERE r.deleted = 0 AND d.mimetype = ? AND d.data1 IN"
                    + " (SELECT _id FROM groups WHERE deleted = 0 AND title = ?))";
            whereArgs.add(GroupMembership.CONTENT_ITEM_TYPE);
            whereArgs.add(uri.getLastPathSegment());
            break;
        case CONTACTS_PHOTO:
            table = "(" + VIEW_DATA + ")";
            where = "_id = (SELECT photo_id FROM contacts WHERE _id = ?)";
            whereArgs.add(uri.getPathSegments().get(1));
            break;
        case CONTACTS_DATA:
            table = "(" + VIEW_DATA + ")";
            where = "contact_id = ?";
            whereArgs.add(uri.getPathSegments().get(1));
            break;
        case RAW_CONTACTS:
        case RAW_CONTACTS_ID:
            table = "raw_contacts";
            if (code == RAW_CONTACTS_ID) {
                where = "_id = ?";
                whereArgs.add(String.valueOf(ContentUris.parseId(uri)));
            }
            where = addAccount(uri, where, whereArgs);
            break;
        case PHONE_LOOKUP: {
            List<String> ids = matchingPhones(db, uri.getLastPathSegment());
            table = "(SELECT c._id AS _id, d._id AS data_id, d.data1 AS number, d.data2 AS type, d.data3 AS label,"
                    + " d.data4 AS normalized_number";
            for (String col : CONTACT_COLUMNS) {
                table += ", c." + col + " AS " + col;
            }
            table += " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id JOIN contacts c"
                    + " ON r.contact_id = c._id WHERE d._id IN (" + placeholders(ids.size()) + "))";
            tableArgs.addAll(ids);
            break;
        }
        case GROUPS:
        case GROUPS_ID:
            table = "groups";
            if (code == GROUPS_ID) {
                where = "_id = ?";
                whereArgs.add(String.valueOf(ContentUris.parseId(uri)));
            }
            where = addAccount(uri, where, whereArgs);
            break;
        case SETTINGS:
            table = "settings";
            where = addAccount(uri, where, whereArgs);
            break;
        case AGG_EXCEPTIONS:
            table = "agg_exceptions";
            break;
        default:
            table = "(" + VIEW_DATA + ")";
            where = dataWhere(uri, code, whereArgs);
            break;
        }
        if (!TextUtils.isEmpty(selection)) {
            where = where == null ? selection : "(" + selection + ") AND (" + where + ")";
        }
        List<String> args = new ArrayList<String>(tableArgs);
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        args.addAll(whereArgs);
        String sql = "SELECT " + (projection == null || projection.length == 0 ? "*" : TextUtils.join(", ", projection))
                + " FROM " + table + (where != null ? " WHERE " + where : "")
                + (groupBy != null ? " GROUP BY " + groupBy : "")
                + (!TextUtils.isEmpty(sortOrder) ? " ORDER BY " + sortOrder : "");
        Cursor cursor = db.rawQuery(sql, args.toArray(new String[args.size()]));
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    private static String placeholders(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(i > 0 ? ", ?" : "?");
        }
        return sb.toString();
    }

    /** Ids of the phone rows of visible contacts whose number matches a_Number. */
    private static List<String> matchingPhones(SQLiteDatabase db, String a_Number) {
        List<String> ids = new ArrayList<String>();
        Cursor c = db.rawQuery("SELECT d._id, d.data1 FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id"
                + " WHERE d.mimetype = ? AND r.deleted = 0 AND r.contact_id IS NOT NULL",
                new String[] { Phone.CONTENT_ITEM_TYPE });
        try {
            while (c.moveToNext()) {
                if (a_Number != null && c.getString(1) != null && PhoneNumberUtils.compare(a_Number, c.getString(1))) {
                    ids.add(c.getString(0));
                }
            }
        } finally {
            c.close();
        }
        return ids;
    }

    /** The account given as account_name / account_type URI parameters limits the rows. */
    private static String addAccount(Uri uri, String where, List<String> whereArgs) {
        String name = uri.getQueryParameter(RawContacts.ACCOUNT_NAME);
        String type = uri.getQueryParameter(RawContacts.ACCOUNT_TYPE);
        if (name == null && type == null) {
            return where;
        }
        whereArgs.add(name);
        whereArgs.add(type);
        String account = "account_name = ? AND account_type = ?";
        return where == null ? account : where + " AND " + account;
    }

    /** Conditions of the data URIs on the data view (mimetype shortcuts, ids, filters). */
    private static String dataWhere(Uri uri, int code, List<String> args) {
        String where = null;
        switch (code) {
        case DATA_ID:
        case PHONES_ID:
        case EMAILS_ID:
        case POSTALS_ID:
            where = "_id = ?";
            args.add(String.valueOf(ContentUris.parseId(uri)));
            break;
        case RAW_CONTACTS_DATA:
            where = "raw_contact_id = ?";
            args.add(uri.getPathSegments().get(1));
            break;
        case PHONES_FILTER:
        case EMAILS_FILTER:
            String filter = uri.getPathSegments().size() > 3 ? uri.getLastPathSegment() : "";
            where = "(data1 LIKE ? OR display_name LIKE ?)";
            args.add((code == PHONES_FILTER ? "%" : "") + filter + "%");
            args.add(filter + "%");
            break;
        case EMAILS_LOOKUP:
            where = "data1 = ?";
            args.add(uri.getLastPathSegment());
            break;
        }
        String mime = null;
        switch (code) {
        case PHONES: case PHONES_ID: case PHONES_FILTER:
            mime = Phone.CONTENT_ITEM_TYPE;
            break;
        case EMAILS: case EMAILS_ID: case EMAILS_FILTER: case EMAILS_LOOKUP:
            mime = Email.CONTENT_ITEM_TYPE;
            break;
        case POSTALS: case POSTALS_ID:
            mime = StructuredPostal.CONTENT_ITEM_TYPE;
            break;
        }
        if (mime != null) {
            where = where == null ? "mimetype = ?" : where + " AND mimetype = ?";
            args.add(mime);
        }
        return where;
    }

    // ---------------------------------------------------------------- insert

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        int code = match(uri);
        boolean sync = isSyncAdapter(uri);
        ContentValues cv = values == null ? new ContentValues() : new ContentValues(values);
        SQLiteDatabase db = begin(uri);
        boolean ok = false;
        try {
            Uri result;
            long id;
            switch (code) {
            case RAW_CONTACTS:
                putAccount(uri, cv);
                cv.remove(RawContacts._ID);
                cv.remove(RawContacts.CONTACT_ID);
                cv.put(RawContacts.VERSION, 0);
                id = db.insertOrThrow("raw_contacts", null, cv);
                touchRaw(id, !sync);
                result = ContentUris.withAppendedId(RawContacts.CONTENT_URI, id);
                break;
            case DATA:
            case RAW_CONTACTS_DATA:
            case PHONES:
            case EMAILS:
            case POSTALS:
                if (code == RAW_CONTACTS_DATA) {
                    cv.put(Data.RAW_CONTACT_ID, Long.parseLong(uri.getPathSegments().get(1)));
                } else if (code != DATA) {
                    cv.put(Data.MIMETYPE, code == PHONES ? Phone.CONTENT_ITEM_TYPE
                            : code == EMAILS ? Email.CONTENT_ITEM_TYPE : StructuredPostal.CONTENT_ITEM_TYPE);
                }
                if (cv.getAsLong(Data.RAW_CONTACT_ID) == null || cv.getAsString(Data.MIMETYPE) == null) {
                    throw new IllegalArgumentException("raw_contact_id and mimetype are required");
                }
                cv.remove(Data._ID);
                id = db.insertOrThrow("data", null, cv);
                afterDataWrite(db, id, cv);
                touchRaw(cv.getAsLong(Data.RAW_CONTACT_ID), !sync);
                result = ContentUris.withAppendedId(Data.CONTENT_URI, id);
                break;
            case GROUPS:
                putAccount(uri, cv);
                if (!sync) {
                    cv.put(Groups.DIRTY, 1);
                }
                id = db.insertOrThrow("groups", null, cv);
                mNotify.add(Groups.CONTENT_URI);
                result = ContentUris.withAppendedId(Groups.CONTENT_URI, id);
                break;
            case SETTINGS:
                putAccount(uri, cv);
                db.delete("settings", "account_name IS ? AND account_type IS ? AND data_set IS ?", new String[] {
                    cv.getAsString(Settings.ACCOUNT_NAME), cv.getAsString(Settings.ACCOUNT_TYPE),
                    cv.getAsString(Settings.DATA_SET) });
                id = db.insertOrThrow("settings", null, cv);
                mNotify.add(Settings.CONTENT_URI);
                result = Settings.CONTENT_URI;
                break;
            default:
                throw new UnsupportedOperationException("Cannot insert into " + uri);
            }
            ok = true;
            return result;
        } finally {
            end(db, ok);
        }
    }

    private static void putAccount(Uri uri, ContentValues cv) {
        String name = uri.getQueryParameter(RawContacts.ACCOUNT_NAME);
        String type = uri.getQueryParameter(RawContacts.ACCOUNT_TYPE);
        if (name != null && !cv.containsKey(RawContacts.ACCOUNT_NAME)) {
            cv.put(RawContacts.ACCOUNT_NAME, name);
        }
        if (type != null && !cv.containsKey(RawContacts.ACCOUNT_TYPE)) {
            cv.put(RawContacts.ACCOUNT_TYPE, type);
        }
    }

    /**
     * What the platform does after a data row is written: the structured name's display name and its
     * parts are filled from each other, and a primary flag clears the one of the other rows of the
     * same kind.
     */
    private static void afterDataWrite(SQLiteDatabase db, long dataId, ContentValues written) {
        String[] id = { String.valueOf(dataId) };
        Cursor c = db.rawQuery("SELECT raw_contact_id, mimetype, data1, data2, data3, data4, data5, data6"
                + " FROM data WHERE _id = ?", id);
        try {
            if (!c.moveToFirst()) {
                return;
            }
            long rawId = c.getLong(0);
            String mime = c.getString(1);
            if (StructuredName.CONTENT_ITEM_TYPE.equals(mime)) {
                ContentValues cv = new ContentValues();
                boolean parts = false;
                for (String key : new String[] { "data2", "data3", "data4", "data5", "data6" }) {
                    parts |= written.containsKey(key);
                }
                if (parts && !written.containsKey(StructuredName.DISPLAY_NAME)) {
                    // prefix, given, middle, family, suffix
                    cv.put(StructuredName.DISPLAY_NAME, join(" ", c.getString(5), c.getString(3), c.getString(6),
                            c.getString(4), c.getString(7)));
                } else if (!parts && !TextUtils.isEmpty(c.getString(2))) {
                    String[] words = c.getString(2).trim().split("\\s+");
                    cv.put(StructuredName.GIVEN_NAME, words[0]);
                    if (words.length > 1) {
                        cv.put(StructuredName.FAMILY_NAME, words[words.length - 1]);
                    }
                    if (words.length > 2) {
                        cv.put(StructuredName.MIDDLE_NAME,
                                TextUtils.join(" ", Arrays.copyOfRange(words, 1, words.length - 1)));
                    }
                }
                if (cv.size() > 0) {
                    db.update("data", cv, "_id = ?", id);
                }
            }
            Integer superPrimary = written.getAsInteger(Data.IS_SUPER_PRIMARY);
            Integer primary = written.getAsInteger(Data.IS_PRIMARY);
            if (superPrimary != null && superPrimary != 0) {
                db.execSQL("UPDATE data SET is_super_primary = 0 WHERE _id <> ? AND mimetype = ? AND raw_contact_id IN"
                        + " (SELECT _id FROM raw_contacts WHERE contact_id ="
                        + " (SELECT contact_id FROM raw_contacts WHERE _id = ?))",
                        new Object[] { dataId, mime, rawId });
                db.execSQL("UPDATE data SET is_primary = 1 WHERE _id = ?", new Object[] { dataId });
                primary = 1;
            }
            if (primary != null && primary != 0) {
                db.execSQL("UPDATE data SET is_primary = 0, is_super_primary = 0 WHERE _id <> ? AND mimetype = ?"
                        + " AND raw_contact_id = ?", new Object[] { dataId, mime, rawId });
            } else if (primary != null) {
                db.execSQL("UPDATE data SET is_super_primary = 0 WHERE _id = ?", new Object[] { dataId });
            }
        } finally {
            c.close();
        }
    }

    // ---------------------------------------------------------------- update

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = match(uri);
        boolean sync = isSyncAdapter(uri);
        SQLiteDatabase db = begin(uri);
        boolean ok = false;
        try {
            int count = 0;
            ContentValues cv = values == null ? new ContentValues() : new ContentValues(values);
            switch (code) {
            case RAW_CONTACTS:
            case RAW_CONTACTS_ID:
                for (long rawId : ids(uri, projectionId(), selection, selectionArgs)) {
                    cv.remove(RawContacts._ID);
                    count += db.update("raw_contacts", cv, "_id = ?", new String[] { String.valueOf(rawId) });
                    touchRaw(rawId, !sync && !cv.containsKey(RawContacts.DIRTY));
                    if (cv.containsKey(RawContacts.DELETED) && cv.getAsInteger(RawContacts.DELETED) == 0) {
                        // undeleted raw contact: it gets its own contact again
                        db.execSQL("UPDATE raw_contacts SET contact_id = NULL WHERE _id = ?", new Object[] { rawId });
                    }
                }
                break;
            case CONTACTS:
            case CONTACTS_ID:
            case CONTACTS_LOOKUP:
            case CONTACTS_LOOKUP_ID:
                // options of a contact are those of its raw contacts
                ContentValues options = new ContentValues();
                for (String key : new String[] { "starred", "pinned", "times_contacted", "last_time_contacted",
                        "custom_ringtone", "send_to_voicemail" }) {
                    if (cv.containsKey(key)) {
                        options.putObject(key, cv.get(key));
                    }
                }
                for (long contactId : ids(uri, projectionId(), selection, selectionArgs)) {
                    List<Long> raws = rawIdsOfContact(db, contactId);
                    for (long rawId : raws) {
                        if (options.size() > 0) {
                            db.update("raw_contacts", options, "_id = ?", new String[] { String.valueOf(rawId) });
                        }
                        touchRaw(rawId, !sync);
                    }
                    count++;
                }
                break;
            case GROUPS:
            case GROUPS_ID:
                if (!sync && !cv.containsKey(Groups.DIRTY)) {
                    cv.put(Groups.DIRTY, 1);
                }
                for (long groupId : ids(uri, projectionId(), selection, selectionArgs)) {
                    count += db.update("groups", cv, "_id = ?", new String[] { String.valueOf(groupId) });
                    db.execSQL("UPDATE groups SET version = version + 1 WHERE _id = ?", new Object[] { groupId });
                }
                mNotify.add(Groups.CONTENT_URI);
                break;
            case SETTINGS: {
                List<String> args = new ArrayList<String>();
                String where = addAccount(uri, null, args);
                if (!TextUtils.isEmpty(selection)) {
                    where = where == null ? selection : "(" + selection + ") AND " + where;
                    if (selectionArgs != null) {
                        args.addAll(0, Arrays.asList(selectionArgs));
                    }
                }
                count = db.update("settings", cv, where, args.toArray(new String[args.size()]));
                mNotify.add(Settings.CONTENT_URI);
                break;
            }
            case AGG_EXCEPTIONS:
                count = updateAggregationException(db, cv);
                break;
            default:
                // data rows, found through the data view
                for (long dataId : ids(uri, projectionId(), selection, selectionArgs)) {
                    cv.remove(Data._ID);
                    String[] id = { String.valueOf(dataId) };
                    Long rawId = longOrNull(db, "SELECT raw_contact_id FROM data WHERE _id = ?", id);
                    count += db.update("data", cv, "_id = ?", id);
                    db.execSQL("UPDATE data SET data_version = data_version + 1 WHERE _id = ?", new Object[] { dataId });
                    afterDataWrite(db, dataId, cv);
                    touchRaw(rawId, !sync);
                    Long newRawId = cv.getAsLong(Data.RAW_CONTACT_ID);
                    if (newRawId != null && !newRawId.equals(rawId)) {
                        touchRaw(newRawId, !sync);
                    }
                }
                break;
            }
            ok = true;
            return count;
        } finally {
            end(db, ok);
        }
    }

    private static String[] projectionId() {
        return new String[] { "_id" };
    }

    /** Ids of the rows a URI and selection name, read through query so that both see the same rows. */
    private List<Long> ids(Uri uri, String[] projection, String selection, String[] selectionArgs) {
        List<Long> ids = new ArrayList<Long>();
        Cursor c = query(uri, projection, selection, selectionArgs, null);
        try {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        } finally {
            c.close();
        }
        return ids;
    }

    private static List<Long> rawIdsOfContact(SQLiteDatabase db, long contactId) {
        List<Long> ids = new ArrayList<Long>();
        Cursor c = db.rawQuery("SELECT _id FROM raw_contacts WHERE contact_id = ?",
                new String[] { String.valueOf(contactId) });
        try {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        } finally {
            c.close();
        }
        return ids;
    }

    /**
     * Keeps the exception and applies it: "keep together" moves the second raw contact's contact into
     * the first one's, "keep separate" gives the second raw contact a contact of its own.
     */
    private int updateAggregationException(SQLiteDatabase db, ContentValues cv) {
        Integer type = cv.getAsInteger(AggregationExceptions.TYPE);
        Long raw1 = cv.getAsLong(AggregationExceptions.RAW_CONTACT_ID1);
        Long raw2 = cv.getAsLong(AggregationExceptions.RAW_CONTACT_ID2);
        if (type == null || raw1 == null || raw2 == null) {
            throw new IllegalArgumentException("type, raw_contact_id1 and raw_contact_id2 are required");
        }
        db.delete("agg_exceptions", "(raw_contact_id1 = ? AND raw_contact_id2 = ?) OR (raw_contact_id1 = ? AND"
                + " raw_contact_id2 = ?)", new String[] { raw1.toString(), raw2.toString(), raw2.toString(),
                    raw1.toString() });
        if (type != AggregationExceptions.TYPE_AUTOMATIC) {
            ContentValues row = new ContentValues(cv);
            db.insertOrThrow("agg_exceptions", null, row);
        }
        Long contact1 = longOrNull(db, "SELECT contact_id FROM raw_contacts WHERE _id = ?", raw1.toString());
        Long contact2 = longOrNull(db, "SELECT contact_id FROM raw_contacts WHERE _id = ?", raw2.toString());
        if (type == AggregationExceptions.TYPE_KEEP_TOGETHER && contact1 != null && contact2 != null
                && !contact1.equals(contact2)) {
            db.execSQL("UPDATE raw_contacts SET contact_id = ? WHERE contact_id = ?", new Object[] { contact1, contact2 });
            mTouchedContacts.add(contact1);
        } else if (type == AggregationExceptions.TYPE_KEEP_SEPARATE && contact1 != null
                && contact1.equals(contact2)) {
            mTouchedContacts.add(contact1);
            mTouchedContacts.add(newContact(db, raw2));
        }
        touchRaw(raw1, false);
        touchRaw(raw2, false);
        return 1;
    }

    // ---------------------------------------------------------------- delete

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = match(uri);
        boolean sync = isSyncAdapter(uri);
        SQLiteDatabase db = begin(uri);
        boolean ok = false;
        try {
            int count = 0;
            switch (code) {
            case RAW_CONTACTS_ID:
                // as the phone's provider: the raw contact of the id, whatever account the URI names
                if (longOrNull(db, "SELECT 1 FROM raw_contacts WHERE _id = ?", String.valueOf(ContentUris.parseId(uri))) != null) {
                    count = deleteRawContact(db, ContentUris.parseId(uri), sync);
                }
                break;
            case RAW_CONTACTS:
                for (long rawId : ids(uri, projectionId(), selection, selectionArgs)) {
                    count += deleteRawContact(db, rawId, sync);
                }
                break;
            case CONTACTS:
            case CONTACTS_ID:
            case CONTACTS_LOOKUP:
            case CONTACTS_LOOKUP_ID:
                for (long contactId : ids(uri, projectionId(), selection, selectionArgs)) {
                    for (long rawId : rawIdsOfContact(db, contactId)) {
                        deleteRawContact(db, rawId, sync);
                    }
                    count++;
                }
                break;
            case GROUPS:
            case GROUPS_ID:
                for (long groupId : ids(uri, projectionId(), selection, selectionArgs)) {
                    String[] id = { String.valueOf(groupId) };
                    if (sync) {
                        count += db.delete("groups", "_id = ?", id);
                    } else {
                        db.execSQL("UPDATE groups SET deleted = 1, dirty = 1, version = version + 1 WHERE _id = ?", id);
                        count++;
                    }
                    Cursor c = db.rawQuery("SELECT raw_contact_id FROM data WHERE mimetype = ? AND data1 = ?",
                            new String[] { GroupMembership.CONTENT_ITEM_TYPE, id[0] });
                    try {
                        while (c.moveToNext()) {
                            touchRaw(c.getLong(0), !sync);
                        }
                    } finally {
                        c.close();
                    }
                    db.delete("data", "mimetype = ? AND data1 = ?", new String[] { GroupMembership.CONTENT_ITEM_TYPE, id[0] });
                }
                mNotify.add(Groups.CONTENT_URI);
                break;
            case SETTINGS: {
                List<String> args = new ArrayList<String>();
                String where = addAccount(uri, null, args);
                if (!TextUtils.isEmpty(selection)) {
                    where = where == null ? selection : "(" + selection + ") AND " + where;
                    if (selectionArgs != null) {
                        args.addAll(0, Arrays.asList(selectionArgs));
                    }
                }
                count = db.delete("settings", where, args.toArray(new String[args.size()]));
                mNotify.add(Settings.CONTENT_URI);
                break;
            }
            case AGG_EXCEPTIONS:
            case PHONE_LOOKUP:
            case CONTACTS_FILTER:
            case CONTACTS_GROUP:
            case CONTACTS_PHOTO:
                throw new UnsupportedOperationException("Cannot delete " + uri);
            default:
                for (long dataId : ids(uri, projectionId(), selection, selectionArgs)) {
                    String[] id = { String.valueOf(dataId) };
                    Long rawId = longOrNull(db, "SELECT raw_contact_id FROM data WHERE _id = ?", id);
                    count += db.delete("data", "_id = ?", id);
                    touchRaw(rawId, !sync);
                }
                break;
            }
            ok = true;
            return count;
        } finally {
            end(db, ok);
        }
    }

    /**
     * A sync adapter removes the raw contact and its data; so does any caller for a raw contact that
     * has no account (no adapter would ever remove it). Otherwise it is only marked deleted and dirty,
     * leaves its contact, and stays for the account's sync adapter.
     */
    private int deleteRawContact(SQLiteDatabase db, long rawId, boolean sync) {
        String[] id = { String.valueOf(rawId) };
        Long contactId = longOrNull(db, "SELECT contact_id FROM raw_contacts WHERE _id = ?", id);
        boolean local = longOrNull(db, "SELECT 1 FROM raw_contacts WHERE _id = ? AND account_name IS NULL"
                + " AND account_type IS NULL", id) != null;
        int count;
        if (sync || local) {
            db.delete("data", "raw_contact_id = ?", id);
            db.delete("agg_exceptions", "raw_contact_id1 = ? OR raw_contact_id2 = ?", new String[] { id[0], id[0] });
            count = db.delete("raw_contacts", "_id = ?", id);
            mTouched.remove(rawId);
            mNotify.add(RawContacts.CONTENT_URI);
            mNotify.add(Data.CONTENT_URI);
            mNotify.add(Contacts.CONTENT_URI);
        } else {
            db.execSQL("UPDATE raw_contacts SET deleted = 1, contact_id = NULL, aggregation_mode = ? WHERE _id = ?",
                    new Object[] { RawContacts.AGGREGATION_MODE_DISABLED, rawId });
            touchRaw(rawId, true);
            count = 1;
        }
        if (contactId != null) {
            mTouchedContacts.add(contactId);
        }
        return count;
    }

    // ---------------------------------------------------------------- types

    @Override
    public String getType(Uri uri) {
        switch (match(uri)) {
        case CONTACTS:
        case CONTACTS_FILTER:
        case CONTACTS_GROUP:
            return Contacts.CONTENT_TYPE;
        case CONTACTS_ID:
        case CONTACTS_LOOKUP:
        case CONTACTS_LOOKUP_ID:
            return Contacts.CONTENT_ITEM_TYPE;
        case RAW_CONTACTS:
            return RawContacts.CONTENT_TYPE;
        case RAW_CONTACTS_ID:
            return RawContacts.CONTENT_ITEM_TYPE;
        case PHONES:
        case PHONES_FILTER:
            return Phone.CONTENT_TYPE;
        case PHONES_ID:
            return Phone.CONTENT_ITEM_TYPE;
        case EMAILS:
        case EMAILS_FILTER:
        case EMAILS_LOOKUP:
            return Email.CONTENT_TYPE;
        case EMAILS_ID:
            return Email.CONTENT_ITEM_TYPE;
        case POSTALS:
            return StructuredPostal.CONTENT_TYPE;
        case POSTALS_ID:
            return StructuredPostal.CONTENT_ITEM_TYPE;
        case PHONE_LOOKUP:
            return ContactsContract.PhoneLookup.CONTENT_TYPE;
        case GROUPS:
            return Groups.CONTENT_TYPE;
        case GROUPS_ID:
            return Groups.CONTENT_ITEM_TYPE;
        case SETTINGS:
            return Settings.CONTENT_TYPE;
        case DATA_ID:
            Cursor c = query(uri, new String[] { Data.MIMETYPE }, null, null, null);
            try {
                return c.moveToFirst() ? c.getString(0) : null;
            } finally {
                c.close();
            }
        default:
            return Data.CONTENT_TYPE;
        }
    }
}
