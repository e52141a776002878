/*
 * Defines the schema of the table holding per-account sync preferences: its column names, the
 * create statement and the content URIs through which rows are reached. SyncAccountProvider runs
 * DATABASE_CREATE, and SyncAccountTool reads and writes rows through CONTENT_URI.
 */
package com.dalvato.service.sync.account;

import android.net.Uri;
import android.provider.BaseColumns;

import com.dalvato.service.impl.BAbstractDatabaseComponent;

/**
 * This table contains the preferences regarding what accounts to support
 */
public class SyncAccount implements BaseColumns {

  static final public String DATABASE_TABLE = "syncaccount";

  static final public String TYPE = "_type";
  
  static final public String NAME = "_name";
  
  static final public String MANUFACTURER = "_manufacturer";
  
  static final public String DISPLAY_NAME = "_displayname";
  
  static final public String READ_ONLY = "_readonly";
  
  static final public String EXCLUDED = "_excluded";
  
  static final public String HIDDEN = "_hidden";

  static final public String NAME_VISIBLE = "_namevisible";
  
  /**
   * The default sort order for this table
   */
  static final public String DEFAULT_SORT_ORDER = "";
 	
  /**
   * IF NOT EXISTS lets this statement run against a database that already has the table without
   * failing; the flag columns are stored as INTEGER.
   */
  static final public String DATABASE_CREATE = "create table IF NOT EXISTS " + DATABASE_TABLE + " (" +
     _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
     SyncAccount.TYPE + " TEXT, " +
     SyncAccount.NAME + " TEXT, " +
     SyncAccount.MANUFACTURER + " TEXT, " +
     SyncAccount.DISPLAY_NAME + " TEXT, " +
     SyncAccount.READ_ONLY + " INTEGER, " +
     SyncAccount.EXCLUDED + " INTEGER, " +
     SyncAccount.HIDDEN + " INTEGER, " +
     SyncAccount.NAME_VISIBLE + " INTEGER" +
     ");";

  static final public Uri CONTENT_URI =
    BAbstractDatabaseComponent.getContentUri(SyncAccountProvider.PROVIDER_ID, DATABASE_TABLE);

  /**
   * Addresses a single row by appending its _ID, so an id of 7 yields CONTENT_URI followed by /7;
   * deleteAccount uses this to target one account.
   */
  static public Uri getContentUri(long a_SyncId) {
    return Uri.parse(CONTENT_URI + "/" + a_SyncId);
  }
}
