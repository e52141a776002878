package com.dalvato.sync.client.config;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

public class TDbUtils {
	/**
	 * With a cursor, only the row at its current _ID is updated; with a null cursor, the update
	 * runs on the bare uri with no selection and can touch every row it covers.
	 */
	private static void updateRow(ContentResolver resolver, Uri uri, Cursor c, ContentValues values) {
		if (c != null) {
			uri = ContentUris.withAppendedId(uri, c.getLong(c.getColumnIndexOrThrow(BaseColumns._ID)));
		}
		resolver.update(uri, values, null, null);
	}

	public static void setLong(ContentResolver resolver, Uri uri, Cursor c, String column, long value) {
		ContentValues values = new ContentValues(1);
		values.put(column, value);
		updateRow(resolver, uri, c, values);
	}

	public static void setInt(ContentResolver resolver, Uri uri, Cursor c, String column, int value) {
		ContentValues values = new ContentValues(1);
		values.put(column, value);
		updateRow(resolver, uri, c, values);
	}

	/**
	 * Returns true if the string is null or empty, otherwise false.
	 */
	public static boolean setString(ContentResolver resolver, Uri uri, Cursor c, String column, String value) {
		ContentValues values = new ContentValues(1);
		values.put(column, value);
		updateRow(resolver, uri, c, values);

		// The value is written even when null or empty; the return only reports that it was empty.
		return TextUtils.isEmpty(value);
	}
	
	/**
	 * Reads a long value from the current cursor row
	 * @param c2 the cursor
	 * @param columnName the column to read
	 * @return the column value, -1 if the column index is negative
	 */
	public static long getLong(Cursor c2, String columnName) {
		// getColumnIndexOrThrow throws on an unknown column, so the -1 fallback can only come from
		// a cursor that returns a negative index.
		int columnindex = c2.getColumnIndexOrThrow(columnName);
		long timestamp = -1;
		if (columnindex >= 0)
			timestamp = c2.getLong(columnindex);
		return timestamp;
	}
}
