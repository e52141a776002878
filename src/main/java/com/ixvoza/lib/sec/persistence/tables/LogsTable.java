package com.ixvoza.lib.sec.persistence.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixvoza.lib.sec.interfaces.SystemTime;
import com.ixvoza.lib.sec.persistence.datatypes.PersistedEvent;
import com.ixvoza.lib.sec.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The table of events waiting to be uploaded: their time, JSON payload and the user they were
 * logged for (null while no user is known).
 */
public final class LogsTable {

	public static final String TABLE_NAME = "logs";

	private static final String COLUMN_ID = "_id";
	private static final String COLUMN_TIMESTAMP = "timestamp";
	private static final String COLUMN_PAYLOAD = "payload";
	private static final String COLUMN_USER = "user";

	private static final String[] COLUMNS = { COLUMN_ID, COLUMN_TIMESTAMP, COLUMN_PAYLOAD };

	private LogsTable() {
	}

	public static void create(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ COLUMN_TIMESTAMP + " INTEGER, " + COLUMN_PAYLOAD + " TEXT, " + COLUMN_USER + " TEXT)");
	}

	/** Version 1 kept no user with the events */
	public static void upgrade1to2(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_USER + " TEXT");
	}

	public static void insert(SQLiteDatabase db, long timestamp, String payload) {
		final ContentValues values = new ContentValues();
		values.put(COLUMN_TIMESTAMP, timestamp);
		values.put(COLUMN_PAYLOAD, payload);
		db.insert(TABLE_NAME, null, values);
	}

	public static void setUser(SQLiteDatabase db, String user) {
		final ContentValues values = new ContentValues();
		values.put(COLUMN_USER, user);
		db.update(TABLE_NAME, values, COLUMN_USER + " IS NULL", null);
	}

	public static String[] getUsers(SQLiteDatabase db) {
		final List<String> users = new ArrayList<String>();
		final Cursor cursor = db.query(true, TABLE_NAME, new String[] { COLUMN_USER }, COLUMN_USER + " IS NOT NULL",
				null, null, null, null, null);
		try {
			while (cursor.moveToNext()) {
				users.add(cursor.getString(0));
			}
		} finally {
			cursor.close();
		}
		return users.toArray(new String[users.size()]);
	}

	public static PersistedEvent[] getLogs(SQLiteDatabase db, String user, int numberOfEvents) {
		if (user == null) {
			return read(db, COLUMN_USER + " IS NULL", null, numberOfEvents);
		}
		return read(db, COLUMN_USER + " = ?", new String[] { user }, numberOfEvents);
	}

	public static PersistedEvent[] getOldLogs(SQLiteDatabase db, long timeSpan, int numberOfEvents) {
		final long before = SystemTime.currentTimeMillis() - timeSpan;
		return read(db, COLUMN_USER + " IS NULL AND " + COLUMN_TIMESTAMP + " < ?", new String[] { String.valueOf(before) },
				numberOfEvents);
	}

	public static void deletePersistedEvents(SQLiteDatabase db, PersistedEvent[] events) {
		if (events != null) {
			for (PersistedEvent event : events) {
				db.delete(TABLE_NAME, COLUMN_ID + " = ?", new String[] { String.valueOf(event.id) });
			}
		}
	}

	public static void deleteAll(SQLiteDatabase db) {
		db.delete(TABLE_NAME, null, null);
	}

	public static void deleteOlderThan(SQLiteDatabase db, long timestamp) {
		db.delete(TABLE_NAME, COLUMN_TIMESTAMP + " < ?", new String[] { String.valueOf(timestamp) });
	}

	/** Keeps only the newest maxEvents events */
	public static void deleteOldest(SQLiteDatabase db, long maxEvents) {
		db.delete(TABLE_NAME, COLUMN_ID + " NOT IN (SELECT " + COLUMN_ID + " FROM " + TABLE_NAME + " ORDER BY "
				+ COLUMN_TIMESTAMP + " DESC, " + COLUMN_ID + " DESC LIMIT ?)", new String[] { String.valueOf(maxEvents) });
	}

	private static PersistedEvent[] read(SQLiteDatabase db, String where, String[] args, int limit) {
		final List<PersistedEvent> events = new ArrayList<PersistedEvent>();
		final Cursor cursor = db.query(TABLE_NAME, COLUMNS, where, args, null, null, COLUMN_ID, String.valueOf(limit));
		try {
			while (cursor.moveToNext()) {
				events.add(new PersistedEvent(cursor.getLong(0), cursor.getLong(1), toMap(cursor.getString(2))));
			}
		} finally {
			cursor.close();
		}
		return events.isEmpty() ? null : events.toArray(new PersistedEvent[events.size()]);
	}

	private static Map<String, String> toMap(String json) {
		final Map<String, String> map = new HashMap<String, String>();
		if (json != null) {
			try {
				final JSONObject object = new JSONObject(json);
				final Iterator<String> keys = object.keys();
				while (keys.hasNext()) {
					final String key = keys.next();
					map.put(key, object.getString(key));
				}
			} catch (JSONException e) {
				LogUtils.e("Unreadable stored event", e);
			}
		}
		return map;
	}
}
