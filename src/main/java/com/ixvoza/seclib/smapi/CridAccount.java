package com.ixvoza.seclib.smapi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.provider.Sync;

/**
 * The cr_id of the user, sent as the SecLib user; stored as the single row of the
 * Sync.CridForSmapi table.
 */
public class CridAccount {

	private static final String TAG = "CridAccount - ";

	public String crid;

	/** Row id, set by create and retrieveCrid */
	public long Id;

	public CridAccount(String a_Crid) {
		crid = a_Crid;
	}

	/**
	 * Stores this account as the only row: earlier rows are deleted first.
	 */
	public boolean create(Context a_Context) {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP_SRV", TAG + "create");
		}
		ContentValues values = new ContentValues();
		values.put(Sync.CridForSmapi.CR_ID, crid);
		a_Context.getContentResolver().delete(Sync.CridForSmapi.CONTENT_URI, null, null);
		Uri newEntry = a_Context.getContentResolver().insert(Sync.CridForSmapi.CONTENT_URI, values);
		if (newEntry != null) {
			Id = Long.parseLong(newEntry.getLastPathSegment());
			return true;
		}
		return false;
	}

	/** The table has no update: the row is written anew */
	public boolean save(Context a_Context) {
		return create(a_Context);
	}

	public boolean containsCrid() {
		return !TextUtils.isEmpty(crid);
	}

	public static void deleteAll(Context a_Context) {
		a_Context.getContentResolver().delete(Sync.CridForSmapi.CONTENT_URI, null, null);
	}

	/** The stored account, or null when there is none */
	public static CridAccount retrieveCrid(Context a_Context) {
		CridAccount account = null;
		Cursor cursor = a_Context.getContentResolver().query(Sync.CridForSmapi.CONTENT_URI,
				new String[] { Sync.CridForSmapi._ID, Sync.CridForSmapi.CR_ID }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				account = new CridAccount(cursor.getString(1));
				account.Id = cursor.getLong(0);
			}
			cursor.close();
		}
		return account;
	}
}
