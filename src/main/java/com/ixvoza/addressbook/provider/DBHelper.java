/*
 * Opens the link_app_contacts.db SQLite database and creates its single opco table from the column
 * names in Tables. Any version change drops and recreates the table, discarding stored rows.
 */
package com.ixvoza.addressbook.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class DBHelper extends SQLiteOpenHelper {

	public static final String LOGTAG = DBHelper.class.getName();

	private static final String DATABASE_NAME = "link_app_contacts.db";
	/**
	 * Raising this makes existing installs run onUpgrade, which wipes the opco table.
	 */
	public static final int DATABASE_VERSION = 1;
	
    /**
     * SQLite uses the INTEGER PRIMARY KEY column as the rowid, while every other column, the
     * timestamp included, is stored as TEXT.
     */
    private static final String CREATE_OPCO_TABLE = "CREATE TABLE "+Tables.OPCO_TABLE+" ("+
                    BaseColumns._ID + " INTEGER PRIMARY KEY, " +
                    Tables.Opco.NAME + " TEXT," +
                    Tables.Opco.MCC + " TEXT," +
                    Tables.Opco.COUNTRY + " TEXT," +
                    Tables.Opco.MNC + " TEXT," +
                    Tables.Opco.TIMESTAMP + " TEXT);";

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_OPCO_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS "+Tables.OPCO_TABLE);
		onCreate(db);
	}
	
}
