/*
 * Keeps synchronisation bookkeeping in a local SQLite database and serves it through content URLs.
 * onCreate and onUpgrade build and migrate ten tables, while query, insert, update, delete and
 * getType map each URL to one table, or to one row of it when the path ends in a numeric id.
 * Static helpers sit on top of this and go through a ContentResolver rather than the database
 * handle: they rotate the run history, store per-database counters for each run, and keep a
 * trimmed list of recent per-item results split into successful and failed return codes. Nested
 * record classes (run history, last operation, settings service info) read and write single rows
 * of their tables in the same way. Only changes to the account table, and on update also the
 * autologin and cridforsmapi tables, notify observers.
 */
package com.dalvato.sync.client.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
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
import com.dalvato.sync.client.engine.engineclient.TDataBaseParameters;
import com.dalvato.sync.client.engine.engineclient.TSyncResult;
import com.dalvato.tools.encryption.BlowFishTool;
import com.dalvato.util.PlatformLib;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Provides the database features of the sync data.
 */
public class SyncProvider extends BAbstractDatabaseComponent {

	// ===========================================================
	// Constants
	// ===========================================================

	/**
	 * Provider identifier.
	 */
	
	public static final String PROVIDER_ID = "sync";
	
	/**
	 * Provider current version.
	 */
	public static final int PROVIDER_VERSION = 18;
	
	
	// ===========================================================
	// Fields
	// ===========================================================

	private static final int ACCOUNT = 1;
	/**
	 * Codes come in pairs: each odd value stands for a whole table path and the next even value
	 * for the same path followed by a numeric row id. query, getType, update and delete switch on
	 * both kinds, while insert accepts only the odd ones.
	 */
	private static final int ACCOUNT_ID = 2;
	private static final int HISTORY = 3;
	private static final int HISTORY_ID = 4;
	private static final int HISTORY_DATABASE = 5;
	private static final int HISTORY_DATABASE_ID = 6;
	private static final int SYNC_INF = 7;
	private static final int SYNC_INF_ID = 8;
	private static final int SYNC_IDS = 9;
	private static final int SYNC_IDS_ID = 10;
	private static final int SETTINGSSERVICEINFO_IDS = 11;
	private static final int SETTINGSSERVICEINFO_IDS_ID = 12;
	private static final int CONTACT_REVISION = 13;
	private static final int CONTACT_REVISION_ID = 14;
	private static final int SYNC_LAST_OPERATION = 15;
	private static final int SYNC_LAST_OPERATION_ID = 16;
	private static final int AUTO_LOGIN = 17;
	private static final int AUTO_LOGIN_ID = 18;
	private static final int SMAPI_CRID = 19;
	private static final int SMAPI_CRID_ID = 20;
	
	private static final String TAG = "VoxSyncProvider";

	/**
	 * Filled once in the static block below. A URL that fits no pattern yields NO_MATCH, and each
	 * dispatch method sends that to an IllegalArgumentException.
	 */
	private static final UriMatcher URL_MATCHER = new UriMatcher(
			UriMatcher.NO_MATCH);

	/**
	 * Inclusive bounds of the return codes counted as successful. A code from 200 to 299 is OK;
	 * anything else, such as 199 or 300, counts as failed for the last-operation quotas and for
	 * the cleanup.
	 */
	private static final int MIN_OK_RET_CMD_CODE = 200;
	private static final int MAX_OK_RET_CMD_CODE = 299;

	static {
		// Every pattern shares one authority under the "sync" path prefix. The "#" wildcard
		// matches only a numeric segment, so sync/history/12 gives HISTORY_ID while
		// sync/history/abc gives no match.
		URL_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", "sync/account", ACCOUNT);
		URL_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", "sync/account/#", ACCOUNT_ID);
		URL_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", "sync/history", HISTORY);
		URL_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", "sync/history/#", HISTORY_ID);
		URL_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", "sync/databasehistory",
				HISTORY_DATABASE);
		URL_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", "sync/databasehistory/#",
				HISTORY_DATABASE_ID);
		URL_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", "sync/syncinf", SYNC_INF);
		URL_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", "sync/syncinf/#", SYNC_INF_ID);
		URL_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", "sync/syncids", SYNC_IDS);
		URL_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", "sync/syncids/#", SYNC_IDS_ID);
		URL_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", "sync/settingsserviceinfo",
				SETTINGSSERVICEINFO_IDS);
		URL_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", "sync/settingsserviceinfo/#",
				SETTINGSSERVICEINFO_IDS_ID);
		URL_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", "sync/contactrevision",
				CONTACT_REVISION);
		URL_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", "sync/contactrevision/#",
				CONTACT_REVISION_ID);
		URL_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", "sync/synclastoperation",
				SYNC_LAST_OPERATION);
		URL_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", "sync/synclastoperation/#",
				SYNC_LAST_OPERATION_ID);
		URL_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", "sync/autologin", AUTO_LOGIN);
		URL_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", "sync/autologin/#", AUTO_LOGIN_ID);
		URL_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", "sync/cridforsmapi", SMAPI_CRID);
		URL_MATCHER.addURI("com.dalvato.vodafoneaddressbookbackup.provider", "sync/cridforsmapi/#", SMAPI_CRID_ID);
	}

	// ===========================================================
	// Methods/Implementation
	// ===========================================================

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(SQLiteDatabase a_Db) {
		// Every statement uses IF NOT EXISTS, so onUpgrade can call onCreate on a database that
		// already holds some of these tables, and only the missing ones get created.
		a_Db.execSQL("CREATE TABLE IF NOT EXISTS account (" + " _id INTEGER PRIMARY KEY," + " label TEXT," + " username TEXT," + " password TEXT," + " server TEXT,"
				+ " serverWifi TEXT," + " database TEXT," + " msisdn TEXT," + " icon INTEGER," + " type INTEGER," + " iparam INTEGER," + " selected INTEGER," + " roaming INTEGER," + " wifi INTEGER,"
				+ " autosync INTEGER," + " syncing INTEGER" + ");");

		// Holds one row per run. loadHistory and saveHistory link it to databasehistory through
		// that table's syncId column, which stores this table's _id.
		a_Db
				.execSQL("CREATE TABLE IF NOT EXISTS history ("
						+ " _id INTEGER PRIMARY KEY," + " dbId INTEGER," + " status INTEGER,"
						+ " date INTEGER," + " duration INTEGER,"
						+ " size INTEGER," + " type INTEGER,"
						+ " itemaction INTEGER," + " itemname TEXT,"
						+ " auto INTEGER" + ");");

		// "first" defaults to 1 when an insert leaves it out. The twelve counter columns are read
		// back by loadHistory into a 4 by 3 matrix and written from the same matrix by
		// addDatabasesHistory.
		a_Db.execSQL("CREATE TABLE IF NOT EXISTS databasehistory ("
				+ " _id INTEGER PRIMARY KEY," + " syncId INTEGER,"
				+ " database TEXT," + " databaseId INTEGER,"
				+ " syncMode INTEGER," + " status INTEGER,"
				+ " first INTEGER default '1'," + " clientAdded INTEGER,"
				+ " clientUpdated INTEGER," + " clientDeleted INTEGER,"
				+ " serverAdded INTEGER," + " serverUpdated INTEGER,"
				+ " serverDeleted INTEGER," + " clientAddedTotal INTEGER,"
				+ " clientUpdatedTotal INTEGER," + " clientDeletedTotal INTEGER,"
				+ " serverAddedTotal INTEGER," + " serverUpdatedTotal INTEGER,"
				+ " serverDeletedTotal INTEGER" + ");");

		a_Db.execSQL("CREATE TABLE IF NOT EXISTS syncinf ("
				+ " _id INTEGER PRIMARY KEY," + " dbId INTEGER,"
				+ " lastStartSync INTEGER," + " lastEndSync INTEGER" + ");");

		// A row's status is 0 unless the inserting code sets it, both here and after the version 7
		// upgrade step.
		a_Db.execSQL("CREATE TABLE IF NOT EXISTS syncids ("
				+ " _id INTEGER PRIMARY KEY," + " dbId INTEGER,"
				+ " syncId TEXT," + " itemId TEXT," + " hashcode INTEGER,"
				+ " status INTEGER default '0'," + " extraLParam INTEGER,"
				+ " extraSParam TEXT," + " syncDate INTEGER"
				+ ");");

		// Rows here are read and written by TSettingsServiceInfo: appstatus, appstatuswifi and
		// data1 map to its three string fields.
		a_Db.execSQL("CREATE TABLE IF NOT EXISTS settingsserviceinfo ("
			+ " _id INTEGER PRIMARY KEY," + " appstatus TEXT" + ", appstatuswifi TEXT" + ", data1 TEXT"
			+ ");");
		
		a_Db.execSQL("CREATE TABLE IF NOT EXISTS contactrevision ("
				+ " _id INTEGER PRIMARY KEY," + " rawcontactid INTEGER,"
				+ " rawcontactversion INTEGER" + ", revision INTEGER" + ");");
		
		// Holds one row per stored item result. cleanSyncLastOperations uses retCmdCode to split
		// the rows into a successful group and a failed group.
		a_Db
				.execSQL("CREATE TABLE IF NOT EXISTS synclastoperation ("
						+ " _id INTEGER PRIMARY KEY"
						+ ", dbId INTEGER"
						+ ", cmd INTEGER"
						+ ", info TEXT"
						+ ", localID TEXT"
						+ ", operatorType INTEGER"
						+ ", remoteID TEXT"
						+ ", retCmdCode INTEGER"
						+ ", storageDate INTEGER"
						+ ", syncDate INTEGER"
						+ ");");
		
		a_Db.execSQL("CREATE TABLE IF NOT EXISTS autologin ("
			+ " _id INTEGER PRIMARY KEY," + " msisdn TEXT" + ", sso_token TEXT" + ", email TEXT" + ", sim_id TEXT" + ", pin TEXT"
			+ ");");
		
		a_Db.execSQL("CREATE TABLE IF NOT EXISTS cridforsmapi ("
		    + " _id INTEGER PRIMARY KEY," + " cr_id TEXT"
			+ ");");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onUpgrade(SQLiteDatabase a_Db, int a_oldVersion, int a_newVersion) {
		if (AppConfig.DEBUG) {
			Log.w("VODAFONEBACKUP_SRV", "VoxSyncProviderUpgrading database from version "
					+ a_oldVersion + " to " + a_newVersion);
		}
		// The steps below are a chain of separate ifs on this working copy. Each step moves the
		// schema one version forward and bumps the counter, so the next if takes over where the
		// last one stopped, and an old database passes through every later step in order.
		int version = a_oldVersion;

		// Version 1 jumps straight to 7 and skips steps 2 to 6, so it next receives the version 7
		// column additions.
		if (version == 1) {
			version = 7;
		}

		// Versions 2 to 4 need no schema change and only advance the counter; for example, a
		// version 2 database reaches 5 after three increments.
		if (version == 2) {
			version++;
		}

		if (version == 3) {
			version++;
		}

		if (version == 4) {
			version++;
		}

		// From version 5, the five original tables are dropped with their data and rebuilt by
		// onCreate. Tables outside those five keep their rows, because onCreate only creates what
		// is absent. Setting the counter to PROVIDER_VERSION makes every later if fail, since
		// onCreate has already produced the current schema.
		if (version == 5) {
			if (AppConfig.DEBUG) {
				Log.w("VODAFONEBACKUP_SRV", "VoxSyncProviderUpgrading database from version "
								+ a_oldVersion
								+ " to "
								+ 6
								+ " which will destroy all old data");
			}

			a_Db.execSQL("DROP TABLE IF EXISTS account");
			a_Db.execSQL("DROP TABLE IF EXISTS history");
			a_Db.execSQL("DROP TABLE IF EXISTS databasehistory");
			a_Db.execSQL("DROP TABLE IF EXISTS syncinf");
			a_Db.execSQL("DROP TABLE IF EXISTS syncids");
			onCreate(a_Db);
			version = PROVIDER_VERSION;
		}

		if (version == 6) {
			version++;
		}

		// Adds the three syncids columns that onCreate declares for a fresh database, then moves
		// the counter to 8.
		if (version == 7) {
			a_Db.execSQL("ALTER TABLE syncids ADD COLUMN status INTEGER default '0'");
			a_Db.execSQL("ALTER TABLE syncids ADD COLUMN extraLParam INTEGER");
			a_Db.execSQL("ALTER TABLE syncids ADD COLUMN extraSParam TEXT");
			version++;
		}

		// Written as less-than rather than equality. For a database coming from version 7, the
		// counter is 8 here, so this step adds serverWifi and moves the counter to 9.
		if (version < 9) {
			a_Db.execSQL("ALTER TABLE account ADD COLUMN serverWifi TEXT");
			version++;
		}

		// Creates settingsserviceinfo without data1. Step 12 adds that column, so a database
		// upgraded from 9 ends with the same columns as the one onCreate builds.
		if (version == 9) {
			a_Db
					.execSQL("CREATE TABLE IF NOT EXISTS settingsserviceinfo ("
							+ " _id INTEGER PRIMARY KEY"
							+ ", appstatus TEXT"
							+ ", appstatuswifi TEXT"
							+ ");");
			version++;
		}

		// Steps 10 to 14 each add exactly the columns or table that onCreate already declares,
		// which keeps upgraded and fresh schemas alike.
		if (version == 10) {
			a_Db.execSQL("ALTER TABLE syncids ADD COLUMN syncDate INTEGER");
			version++;
		}

		if (version == 11) {
			a_Db.execSQL("ALTER TABLE account ADD COLUMN msisdn TEXT");
			version++;
		}

		if (version == 12) {
			a_Db.execSQL("ALTER TABLE settingsserviceinfo ADD COLUMN data1 TEXT");
			version++;
		}

		if (version == 13) {
			a_Db.execSQL("CREATE TABLE IF NOT EXISTS contactrevision ("
							+ " _id INTEGER PRIMARY KEY,"
							+ " rawcontactid INTEGER,"
							+ " rawcontactversion INTEGER, revision INTEGER"
							+ ");");
			version++;
		}
		
		if (version == 14) {
			a_Db.execSQL("ALTER TABLE history ADD COLUMN itemaction INTEGER");
			a_Db.execSQL("ALTER TABLE history ADD COLUMN itemname TEXT");
			version++;
		}

		// Rewrites the stored account credentials in encrypted form. When the configured key is
		// empty, the rows are left as they are, but the counter still moves on to 16.
		if (version == 15) {
			if (!TextUtils.isEmpty(AppConfig.BLOWFISH_PRIVATE_KEY)) {
				if (AppConfig.DEBUG) {
					Log.w("VODAFONEBACKUP_SRV", "VoxSyncProviderUpgrading database from version "
									+ a_oldVersion + " to " + version
									+ " which will encode few data");
				}
				String iUsername = null;
				String iPassword = null;
				String iMsisdn = null;

				// encode username, password, msisdn in account table
				Cursor cursor = a_Db.query("account",
						null, null, null, null, null, null);
				// Each account row is read and then written back by its _id. Username, password
				// and msisdn are encrypted one by one, and an empty or null field is written back
				// unchanged.
				if (cursor != null) {
					while (cursor.moveToNext()) {
						// get account identifier
						int iId = cursor.getInt(cursor.getColumnIndex("_id"));

						// get useful fields
						iUsername = cursor.getString(cursor
								.getColumnIndex("username"));
						iPassword = cursor.getString(cursor
								.getColumnIndex("password"));
						iMsisdn = cursor.getString(cursor
								.getColumnIndex("msisdn"));

						// encode
						if (!TextUtils.isEmpty(iUsername)) {
							// BlowFishTool.encrypt takes the plain value and the configured key.
							// Its result replaces the local variable, which the update below
							// stores.
							iUsername = BlowFishTool.encrypt(iUsername, AppConfig.BLOWFISH_PRIVATE_KEY);
						}
						if (!TextUtils.isEmpty(iPassword)) {
							iPassword = BlowFishTool.encrypt(iPassword, AppConfig.BLOWFISH_PRIVATE_KEY);
						}
						if (!TextUtils.isEmpty(iMsisdn)) {
							iMsisdn = BlowFishTool.encrypt(iMsisdn, AppConfig.BLOWFISH_PRIVATE_KEY);
						}

						// get the values
						ContentValues values = new ContentValues();
						// All three columns are put even when a field was not encrypted, so a null
						// read from the cursor is written back as null.
						values.put("username", iUsername);
						values.put("password", iPassword);
						values.put("msisdn", iMsisdn);

						// update the table
						int iResult = a_Db.update("account", values,
								"_id=?", new String[] { String.valueOf(iId) });
						if (AppConfig.DEBUG) {
							Log.w("VODAFONEBACKUP_SRV", "VoxSyncProviderDatabase updating : Encryption of " + iResult + " row(s).");
						}
					}
					cursor.close();
				}
			}

			version++;
		}

		// Versions 16 and 17 create the newest tables with the same definitions as onCreate. After
		// the version 17 block, the counter reaches 18, equal to PROVIDER_VERSION.
		if (version == 16) {
			a_Db.execSQL("CREATE TABLE IF NOT EXISTS synclastoperation ("
					+ " _id INTEGER PRIMARY KEY"
					+ ", dbId INTEGER"
					+ ", cmd INTEGER"
					+ ", info TEXT"
					+ ", localID TEXT"
					+ ", operatorType INTEGER"
					+ ", remoteID TEXT"
					+ ", retCmdCode INTEGER"
					+ ", storageDate INTEGER"
					+ ", syncDate INTEGER"
					+ ");");
			version++;
		}
		
		if (version == 17) {
			a_Db.execSQL("CREATE TABLE IF NOT EXISTS autologin ("
					+ " _id INTEGER PRIMARY KEY," + " msisdn TEXT" + ", sso_token TEXT" + ", email TEXT" + ", sim_id TEXT" + ", pin TEXT"
					+ ");");
			
			a_Db.execSQL("CREATE TABLE IF NOT EXISTS cridforsmapi ("
				    + " _id INTEGER PRIMARY KEY," + " cr_id TEXT"
					+ ");");
			version++;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getProviderId() {
		return PROVIDER_ID;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getProviderVersion() {
		// The onUpgrade chain ends at 18, the value returned here. A higher version needs a new
		// step after the version 17 block to bring existing databases along.
		return PROVIDER_VERSION;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Cursor query(Uri a_Url, String[] a_Projection, String a_Selection,
			String[] a_SelectionArgs, String a_Sort) {
		// The builder collects the table and any fixed row filter. The caller's selection,
		// arguments and sort are applied on top of these in qb.query.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		// An empty string adds no ORDER BY clause, so without a caller sort the rows come back in
		// no guaranteed order. The autologin cases set null instead.
		String orderBy = "";

		// Only the account cases set this flag, so only account cursors are told to watch their
		// URL.
		boolean register = false;
		int match = URL_MATCHER.match(a_Url);
		switch (match) {
		case ACCOUNT:
			qb.setTables("account");
			register = true;
			break;
		// For an id path, the last segment (numeric by the matcher pattern) becomes an "_id="
		// filter that is combined with any caller selection. For example, sync/account/3 with
		// selection "selected=1" reads only row 3, and only if selected is 1.
		case ACCOUNT_ID:
			qb.setTables("account");
			qb.appendWhere("_id="
					+ a_Url.getLastPathSegment());
			register = true;
			break;
		case HISTORY:
			qb.setTables("history");
			break;
		case HISTORY_ID:
			qb.setTables("history");
			qb.appendWhere("_id="
					+ a_Url.getLastPathSegment());
			break;
		case HISTORY_DATABASE:
			qb.setTables("databasehistory");
			break;
		case HISTORY_DATABASE_ID:
			qb.setTables("databasehistory");
			qb.appendWhere("_id="
					+ a_Url.getLastPathSegment());
			break;
		case SYNC_INF:
			qb.setTables("syncinf");
			break;
		case SYNC_INF_ID:
			qb.setTables("syncinf");
			qb.appendWhere("_id="
					+ a_Url.getLastPathSegment());
			break;
		case SYNC_IDS:
			qb.setTables("syncids");
			break;
		case SYNC_IDS_ID:
			qb.setTables("syncids");
			qb.appendWhere("_id=" + a_Url.getLastPathSegment());
			break;
		case SETTINGSSERVICEINFO_IDS:
			qb.setTables("settingsserviceinfo");
			break;
		case SETTINGSSERVICEINFO_IDS_ID:
			qb.setTables("settingsserviceinfo");
			qb.appendWhere("_id="
							+ a_Url.getLastPathSegment());
			break;
		case CONTACT_REVISION:
			qb.setTables("contactrevision");
			break;

		case CONTACT_REVISION_ID:
			qb.setTables("contactrevision");
			qb.appendWhere("_id="
					+ a_Url.getLastPathSegment());
			break;
			
		case SYNC_LAST_OPERATION:
			qb.setTables("synclastoperation");
			break;
		case SYNC_LAST_OPERATION_ID:
			qb.setTables("synclastoperation");
			qb.appendWhere("_id=" + a_Url.getLastPathSegment());
			break;
		case AUTO_LOGIN:
			qb.setTables("autologin");
			orderBy = null;
			break;
		case AUTO_LOGIN_ID:
			qb.setTables("autologin");
			qb.appendWhere("_id=" + a_Url.getLastPathSegment());
			orderBy = null;
			break;
		case SMAPI_CRID:
			qb.setTables("cridforsmapi");
			break;
		case SMAPI_CRID_ID:
			qb.setTables("cridforsmapi");
			qb.appendWhere("_id=" + a_Url.getLastPathSegment());
			break;
		default:
			throw new IllegalArgumentException("Unknown URL " + a_Url);
		}

		// Use the requested sort order if one is given.
		if (!TextUtils.isEmpty(a_Sort)) {
			// A non-empty caller sort replaces the default. loadHistory passes "_id DESC" here,
			// and cleanSyncLastOperations does the same.
			orderBy = a_Sort;
		}

		// Get the database and run the query.
		SQLiteDatabase db = _openHelper.getReadableDatabase();
		// Group-by and having are not offered to callers and are always passed as null.
		Cursor c = qb.query(db, a_Projection, a_Selection, a_SelectionArgs,
				null, null, orderBy);

		// setNotificationUri ties the cursor to this exact URL, so a later notifyChange for it
		// lets the cursor's observers reload.
		if (register) {
			// Tell the cursor what uri to watch, so it knows
			// when its source data changes.
			c.setNotificationUri(getContext().getContentResolver(), a_Url);
		}

		return c;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getType(Uri a_Url) {
		// Choose the MIME type based on the incoming URI pattern.
		String type;
		// Directory types name whole tables and item types name one row. A URL matching no pattern
		// throws instead of returning null.
		switch (URL_MATCHER.match(a_Url)) {
		case ACCOUNT:
			type = "vnd.dalvato.cursor.dir/vnd.voxsync.account";
			break;

		case ACCOUNT_ID:
			type = "vnd.dalvato.cursor.item/vnd.voxsync.account";
			break;

		case HISTORY:
			type = "vnd.dalvato.cursor.dir/vnd.voxsync.history";
			break;

		case HISTORY_ID:
			type = "vnd.dalvato.cursor.item/vnd.voxsync.history";
			break;

		case HISTORY_DATABASE:
			type = "vnd.dalvato.cursor.dir/vnd.voxsync.databasehistory";
			break;

		case HISTORY_DATABASE_ID:
			type = "vnd.dalvato.cursor.item/vnd.voxsync.databasehistory";
			break;

		case SYNC_INF:
			type = "vnd.dalvato.cursor.dir/vnd.voxsync.syncinf";
			break;

		case SYNC_INF_ID:
			type = "vnd.dalvato.cursor.item/vnd.voxsync.syncinf";
			break;

		case SYNC_IDS:
			type = "vnd.dalvato.cursor.dir/vnd.voxsync.syncids";
			break;

		case SYNC_IDS_ID:
			type = "vnd.dalvato.cursor.item/vnd.voxsync.syncids";
			break;

		case SETTINGSSERVICEINFO_IDS:
			type = "vnd.dalvato.cursor.dir/vnd.voxsync.settingsserviceinfo";
			break;

		case SETTINGSSERVICEINFO_IDS_ID:
			type = "vnd.dalvato.cursor.item/vnd.voxsync.settingsserviceinfo";
			break;

		case CONTACT_REVISION:
			type = "vnd.dalvato.cursor.dir/vnd.voxsync.contactrevision";
			break;

		case CONTACT_REVISION_ID:
			type = "vnd.dalvato.cursor.item/vnd.voxsync.contactrevision";
			break;
			
		case SYNC_LAST_OPERATION:
			type = "vnd.dalvato.cursor.dir/vnd.voxsync.synclastoperation";
			break;
		case SYNC_LAST_OPERATION_ID:
			type = "vnd.dalvato.cursor.dir/vnd.voxsync.synclastoperation";
			break;
		case AUTO_LOGIN:
			type = "vnd.dalvato.cursor.dir/vnd.voxsync.autologin";
			break;
		case AUTO_LOGIN_ID:
			type = "vnd.dalvato.cursor.dir/vnd.voxsync.autologin";
			break;
		case SMAPI_CRID:
			type = "vnd.dalvato.cursor.dir/vnd.voxsync.cridforsmapi";
			break;
		case SMAPI_CRID_ID:
			type = "vnd.dalvato.cursor.dir/vnd.voxsync.cridforsmapi";
			break;
		default:
			throw new IllegalArgumentException("Unknown URL " + a_Url);
		}

		return type;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Uri insert(Uri a_Url, ContentValues a_InitialValues) {

		// The caller's values are copied into a new ContentValues so the insert works on its own
		// set. A null argument becomes an empty set.
		ContentValues values;
		if (a_InitialValues != null) {
			values = new ContentValues(a_InitialValues);
		} else {
			values = new ContentValues();
		}

		long rowId;
		Uri insertUrl;
		boolean register = false;
		// Validate the requested uri
		if (URL_MATCHER.match(a_Url) == ACCOUNT) {
			// Only whole-table paths are accepted for insert. A path with a row id falls through
			// to the final else and throws.
			rowId = _openHelper.getWritableDatabase().insert(
					"account", "account",
					values);
			// insertUrl is the table's public base URL from Sync, used to build the returned row
			// URL. Only account inserts set register and so notify observers.
			insertUrl = Sync.Account.CONTENT_URI;
			register = true;
		} else if (URL_MATCHER.match(a_Url) == HISTORY) {
			rowId = _openHelper.getWritableDatabase().insert(
					"history",
					"history", values);
			insertUrl = Sync.History.CONTENT_URI;
		} else if (URL_MATCHER.match(a_Url) == HISTORY_DATABASE) {
			rowId = _openHelper.getWritableDatabase().insert(
					"databasehistory",
					"databasehistory", values);
			insertUrl = Sync.DatabaseHistory.CONTENT_URI;
		} else if (URL_MATCHER.match(a_Url) == SYNC_INF) {
			rowId = _openHelper.getWritableDatabase().insert(
					"syncinf",
					"syncinf", values);
			insertUrl = Sync.LastSyncInf.CONTENT_URI;
		} else if (URL_MATCHER.match(a_Url) == SYNC_IDS) {
			rowId = _openHelper.getWritableDatabase().insert(
					"syncids", "syncids",
					values);
			insertUrl = Sync.Ids.CONTENT_URI;
		} else if (URL_MATCHER.match(a_Url) == SETTINGSSERVICEINFO_IDS) {
			rowId = _openHelper.getWritableDatabase().insert(
					"settingsserviceinfo",
					"settingsserviceinfo", values);
			insertUrl = Sync.SettingsServiceInfo.CONTENT_URI;
		} else if (URL_MATCHER.match(a_Url) == CONTACT_REVISION) {
			rowId = _openHelper.getWritableDatabase().insert(
					"contactrevision",
					"contactrevision", values);
			insertUrl = Sync.ContactRevision.CONTENT_URI;
			
		} else if (URL_MATCHER.match(a_Url) == SYNC_LAST_OPERATION) {
			rowId = _openHelper.getWritableDatabase().insert(
					"synclastoperation",
					"synclastoperation", values);
			insertUrl = Sync.SyncLastOperation.CONTENT_URI;
		} else if (URL_MATCHER.match(a_Url) == AUTO_LOGIN) {
			rowId = _openHelper.getWritableDatabase().insert(
					"autologin",
					"autologin", values);
			insertUrl = Sync.Autologin.CONTENT_URI;
		} else if (URL_MATCHER.match(a_Url) == SMAPI_CRID) {
			rowId = _openHelper.getWritableDatabase().insert(
					"cridforsmapi",
					"cridforsmapi", values);
			insertUrl = Sync.CridForSmapi.CONTENT_URI;
		} else {
			throw new IllegalArgumentException("Unknown URL " + a_Url);
		}

		// SQLiteDatabase.insert returns -1 on failure, so a non-positive row id ends in the
		// SQLException below instead of a URL. For example, rowId 42 on the history table returns
		// the history CONTENT_URI with "/42" appended.
		if (rowId > 0) {
			Uri itemUrl = Uri.withAppendedPath(insertUrl, Long.toString(rowId));
			if (register) {
				getContext().getContentResolver().notifyChange(itemUrl, null);
			}
			return itemUrl;
		}
		throw new SQLException("Failed to insert row into " + a_Url);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int delete(Uri a_Url, String a_Where, String[] a_WhereArgs) {

		int count;
		boolean register = false;
		// One writable handle serves every case, including the ones that delete nothing.
		SQLiteDatabase db = _openHelper.getWritableDatabase();

		switch (URL_MATCHER.match(a_Url)) {
		// Whole-table paths pass the caller's where clause and arguments straight through. A null
		// where clause deletes every row of the table, which cleanHistory relies on.
		case ACCOUNT:
			count = db.delete("account", a_Where,
					a_WhereArgs);
			register = true;
			getContext().getContentResolver().notifyChange(a_Url, null);
			break;
		case ACCOUNT_ID:
			String accountId = a_Url.getLastPathSegment();
			// For example, deleting sync/account/7 with where "type=?" runs "_id=7 AND (type=?)".
			// The parentheses keep an OR inside the caller's clause from escaping the id filter.
			// With an empty where clause, only "_id=7" remains.
			String where = "_id=" + accountId
					+ (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ')'
							: "");
			count = db.delete("account", where,
					a_WhereArgs);
			register = true;
			getContext().getContentResolver().notifyChange(a_Url, null);
			break;
		case HISTORY:
			count = db.delete("history", a_Where,
					a_WhereArgs);
			break;
		case HISTORY_ID:
			String historyId = a_Url.getLastPathSegment();
			String wherehistory = "_id=" + historyId
					+ (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ')'
							: "");
			count = db.delete("history", wherehistory,
					a_WhereArgs);
			break;
		case HISTORY_DATABASE:
			count = db.delete("databasehistory",
					a_Where, a_WhereArgs);
			break;
		case HISTORY_DATABASE_ID:
			String historydatabaseId = a_Url
					.getLastPathSegment();
			String wherehistorydata = "_id="
					+ historydatabaseId
					+ (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ')'
							: "");
			count = db.delete("databasehistory",
					wherehistorydata, a_WhereArgs);
			break;
		case SYNC_INF:
			count = db.delete("syncinf", a_Where,
					a_WhereArgs);
			break;
		case SYNC_INF_ID:
			String syncinfId = a_Url.getLastPathSegment();
			String wheresyncinf = "_id=" + syncinfId
					+ (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ')'
							: "");
			count = db.delete("syncinf", wheresyncinf,
					a_WhereArgs);
			break;
		case SYNC_IDS:
			count = db.delete("syncids", a_Where, a_WhereArgs);
			break;
		case SYNC_IDS_ID:
			String syncidsId = a_Url.getLastPathSegment();
			String wheresyncids = "_id=" + syncidsId
					+ (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ')'
							: "");
			count = db.delete("syncids", wheresyncids,
					a_WhereArgs);
			break;
		case SETTINGSSERVICEINFO_IDS:
			count = db.delete("settingsserviceinfo",
					a_Where, a_WhereArgs);
			break;
		case SETTINGSSERVICEINFO_IDS_ID:
			String settingsserviceinfo_idsId = a_Url
					.getLastPathSegment();
			String wheresettingsserviceinfo_ids = "_id="
					+ settingsserviceinfo_idsId
					+ (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ')'
							: "");
			count = db.delete("settingsserviceinfo",
					wheresettingsserviceinfo_ids, a_WhereArgs);
			break;
		case CONTACT_REVISION:
			count = db.delete("contactrevision",
					a_Where, a_WhereArgs);
			break;
		case CONTACT_REVISION_ID:
			String contactrevisionId = a_Url.getLastPathSegment();
			String wherecontactrevision = "_id="
					+ contactrevisionId
					+ (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ')'
							: "");
			count = db.delete("contactrevision",
					wherecontactrevision, a_WhereArgs);
			break;
			
		case SYNC_LAST_OPERATION:
			count = db.delete("synclastoperation",
			                        a_Where, a_WhereArgs);
			                break;
			                
		case SYNC_LAST_OPERATION_ID:
			String syncLastOperationId = a_Url.getLastPathSegment();
			String wherelastOperation = "_id="
					+ syncLastOperationId
					+ (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ')'
							: "");
			count = db.delete("synclastoperation",
					wherelastOperation, a_WhereArgs);
			break;
			
		case AUTO_LOGIN:
			count = db.delete("autologin",
					a_Where, a_WhereArgs);
			break;

		case AUTO_LOGIN_ID:
			String autologinId = a_Url.getLastPathSegment();
			String whereautologin = "_id="
					+ autologinId
					+ (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ')'
							: "");
			count = db.delete("autologin",
					whereautologin, a_WhereArgs);
			break;
			
		case SMAPI_CRID:
			count = db.delete("cridforsmapi",
					a_Where, a_WhereArgs);
			break;

		case SMAPI_CRID_ID:
			String smapicridId = a_Url.getLastPathSegment();
			String wheresmapicrid = "_id="
					+ smapicridId
					+ (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ')'
							: "");
			count = db.delete("cridforsmapi",
					wheresmapicrid, a_WhereArgs);
			break;
			
		default:
			throw new IllegalArgumentException("Unknown URL " + a_Url);
		}

		// Account deletions notify observers of the exact URL that was used.
		if (register) {
			getContext().getContentResolver().notifyChange(a_Url, null);
		}

		// The count is the number of rows the database removed, and 0 when nothing matched.
		return count;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int update(Uri a_Url, ContentValues a_Values, String a_Where,
			String[] a_WhereArgs) {
		int count;
		boolean register = false;
		// The cases mirror delete: the id paths put "_id=<segment>" in front of the caller's where
		// clause in the same way, and a_Values is passed through unchanged.
		SQLiteDatabase db = _openHelper.getWritableDatabase();

		switch (URL_MATCHER.match(a_Url)) {
		// Account updates notify cursors watching this URL, such as the ones query registers for
		// account URLs.
		case ACCOUNT:
			count = db.update("account", a_Values, a_Where,
					a_WhereArgs);
			register = true;
			getContext().getContentResolver().notifyChange(a_Url, null);
			break;
		case ACCOUNT_ID:
			String accountId = a_Url.getLastPathSegment();
			String where = "_id=" + accountId
					+ (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ')'
							: "");
			count = db.update("account", a_Values, where,
					a_WhereArgs);
			register = true;
			getContext().getContentResolver().notifyChange(a_Url, null);
			break;
		case HISTORY:
			count = db.update("history", a_Values, a_Where,
					a_WhereArgs);
			break;
		case HISTORY_ID:
			String historyId = a_Url.getLastPathSegment();
			String wherehistory = "_id=" + historyId
					+ (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ')'
							: "");
			count = db.update("history", a_Values,
					wherehistory, a_WhereArgs);
			break;
		case HISTORY_DATABASE:
			count = db.update("databasehistory",
					a_Values, a_Where, a_WhereArgs);
			break;
		case HISTORY_DATABASE_ID:
			String historydatabaseId = a_Url
					.getLastPathSegment();
			String wherehistorydata = "_id="
					+ historydatabaseId
					+ (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ')'
							: "");
			count = db.update("databasehistory",
					a_Values, wherehistorydata, a_WhereArgs);
			break;
		case SYNC_INF:
			count = db.update("syncinf", a_Values,
					a_Where, a_WhereArgs);
			break;
		case SYNC_INF_ID:
			String syncinfId = a_Url.getLastPathSegment();
			String wheresyncinf = "_id=" + syncinfId
					+ (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ')'
							: "");
			count = db.update("syncinf", a_Values,
					wheresyncinf, a_WhereArgs);
			break;
		case SYNC_IDS:
			count = db.update("syncids", a_Values, a_Where,
					a_WhereArgs);
			break;
		case SYNC_IDS_ID:
			String syncidsId = a_Url.getLastPathSegment();
			String wheresyncids = "_id=" + syncidsId
					+ (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ')'
							: "");
			count = db.update("syncids", a_Values, wheresyncids,
					a_WhereArgs);
			break;
		case SETTINGSSERVICEINFO_IDS:
			count = db.update("settingsserviceinfo",
					a_Values, a_Where, a_WhereArgs);
			break;
		case SETTINGSSERVICEINFO_IDS_ID:
			String settingsserviceinfo_idsId = a_Url
					.getLastPathSegment();
			String wheresettingsserviceinfo_ids = "_id="
					+ settingsserviceinfo_idsId
					+ (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ')'
							: "");
			count = db.update("settingsserviceinfo",
					a_Values, wheresettingsserviceinfo_ids, a_WhereArgs);
			break;
		case CONTACT_REVISION:
			count = db.update("contactrevision",
					a_Values, a_Where, a_WhereArgs);
			break;
		case CONTACT_REVISION_ID:
			String contactrevisionId = a_Url.getLastPathSegment();
			String wherecontactrevision = "_id="
					+ contactrevisionId
					+ (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ')'
							: "");
			count = db.update("contactrevision",
					a_Values, wherecontactrevision, a_WhereArgs);
			break;
			
		case SYNC_LAST_OPERATION:
			count = db.update("synclastoperation", a_Values, a_Where,
			                        a_WhereArgs);
			break;

		case SYNC_LAST_OPERATION_ID:
			String lastlastOperationlId = a_Url.getLastPathSegment();
			String wherelastlastOperation = "_id=" + lastlastOperationlId
					+ (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ')'
							: "");
			count = db.update("synclastoperation", a_Values, wherelastlastOperation,
					a_WhereArgs);
			break;
			
		// Autologin and cridforsmapi updates also notify observers of the URL, unlike the other
		// non-account tables.
		case AUTO_LOGIN:
			count = db.update("autologin", a_Values, a_Where, a_WhereArgs);
			register = true;
			getContext().getContentResolver().notifyChange(a_Url, null);
			break;
		case AUTO_LOGIN_ID:
			String autologinId = a_Url.getLastPathSegment();
			String whereautologin = "_id=" + autologinId
					+ (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ')'
							: "");
			count = db.update("autologin", a_Values, whereautologin, a_WhereArgs);
			getContext().getContentResolver().notifyChange(a_Url, null);
			break;
			
		case SMAPI_CRID:
			count = db.update("cridforsmapi", a_Values, a_Where, a_WhereArgs);
			register = true;
			getContext().getContentResolver().notifyChange(a_Url, null);
			break;
		case SMAPI_CRID_ID:
			String smapicridId = a_Url.getLastPathSegment();
			String wheresmapicrid = "_id=" + smapicridId
					+ (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ')'
							: "");
			count = db.update("cridforsmapi", a_Values, wheresmapicrid, a_WhereArgs);
			register = true;
			getContext().getContentResolver().notifyChange(a_Url, null);
			break;
			
		default:
			throw new IllegalArgumentException("Unknown URL " + a_Url);
		}
		if (register) {
			getContext().getContentResolver().notifyChange(a_Url, null);
		}
		// Returns the number of rows the database reports as updated, 0 when the filter matched
		// nothing.
		return count;
	}

	/**
	 * Loads the last (default) synchronization activity stored.
	 * 
	 * @param a_context
	 *            current context.
	 * @return synchronization information.
	 */
	public static TVoxSyncHistory loadHistory(Object a_context) {
		// -1 is not positive, so the overload below reads the newest history row rather than a
		// specific one.
		return loadHistory(a_context, -1);
	}

	/**
	 * Loads the last synchronization activity stored.
	 * 
	 * @param a_context
	 *            current context.
	 * @param a_Id
	 *            synchronization identifier to load. -1 means default
	 *            (last).
	 * @return synchronization information.
	 */
	public static TVoxSyncHistory loadHistory(Object a_context, long a_Id) {

		// With no selection, every history row is read in descending _id order and only the first
		// (the highest id) is used. An a_Id of 7 limits the read to row 7.
		String selection = null;
		// load default history ?
		if (a_Id > 0) {
			selection = "_id=" + a_Id;
		}

		// The context arrives as Object and is cast to Context; an object of any other type makes
		// the cast throw ClassCastException.
		ContentResolver lResolver = ((Context) a_context)
				.getContentResolver();
		Cursor managedCursor = lResolver.query(
				Sync.History.CONTENT_URI, null, selection, null,
				"_id DESC");
		int iTemp;
		// A null or empty cursor means no matching history row exists; the method then closes what
		// it got and returns null.
		if ((managedCursor != null) && managedCursor.moveToFirst()) {
			TVoxSyncHistory ret = new TVoxSyncHistory();
			ContentResolver syncResolver;
			Cursor syncCursor;

			ret.Id = managedCursor.getLong(managedCursor
					.getColumnIndexOrThrow("_id"));
			ret.Date = managedCursor.getLong(managedCursor
					.getColumnIndexOrThrow("date"));
			ret.Duration = managedCursor.getLong(managedCursor
					.getColumnIndexOrThrow("duration"));
			ret.Type = managedCursor.getInt(managedCursor
					.getColumnIndexOrThrow("type"));
			
			ret.ItemAction = managedCursor.getInt(managedCursor
					.getColumnIndexOrThrow("itemaction"));
			ret.ItemName = managedCursor
					.getString(managedCursor.getColumnIndexOrThrow("itemname"));
			
			// addHistory stores this as 0 or 1, and any non-zero value reads back as automatic.
			iTemp = managedCursor.getInt(managedCursor
					.getColumnIndexOrThrow("auto"));
			if (iTemp != 0) {
				ret.SyncAuto = true;
			} else {
				ret.SyncAuto = false;
			}
			ret.Error = managedCursor.getInt(managedCursor
					.getColumnIndexOrThrow("status"));
			ret.Size = managedCursor.getInt(managedCursor
					.getColumnIndexOrThrow("size"));
			// The history cursor is closed before the second query, so only one cursor is open at
			// a time.
			managedCursor.close();
			syncResolver = lResolver;

			// Detail rows are linked by syncId, which equals the history _id just read. If there
			// are none, the returned history keeps Databases as null.
			syncCursor = syncResolver.query(
					Sync.DatabaseHistory.CONTENT_URI, null,
					"syncId=?",
					new String[] { Long.toString(ret.Id) }, null);

			if ((syncCursor != null) && syncCursor.moveToFirst()) {
				// The capacity is the detail row count. The raw list holds TDataBaseParameters
				// items.
				ret.Databases = new ArrayList(syncCursor
						.getCount());

				do {
					TDataBaseParameters tmp = new TDataBaseParameters();

					tmp.DbId = syncCursor.getInt(syncCursor
							.getColumnIndexOrThrow("databaseId"));
					tmp.nSyncTask = syncCursor.getInt(syncCursor
							.getColumnIndexOrThrow("syncMode"));
					tmp.LastError = syncCursor.getInt(syncCursor
							.getColumnIndexOrThrow("status"));
					tmp.FirstSync = syncCursor.getInt(syncCursor
							.getColumnIndexOrThrow("first"));
					// The matrix rows are, in order, server per run, server totals, client per run
					// and client totals; the columns are added, deleted and updated.
					// addDatabasesHistory writes the same layout, so both methods must change
					// together.
					tmp.ResultsValues = new int[4][3];

					tmp.ResultsValues[0][0] = syncCursor
							.getInt(syncCursor
									.getColumnIndexOrThrow("serverAdded"));
					tmp.ResultsValues[0][1] = syncCursor
							.getInt(syncCursor
									.getColumnIndexOrThrow("serverDeleted"));
					tmp.ResultsValues[0][2] = syncCursor
							.getInt(syncCursor
									.getColumnIndexOrThrow("serverUpdated"));

					tmp.ResultsValues[1][0] = syncCursor
							.getInt(syncCursor
									.getColumnIndexOrThrow("serverAddedTotal"));
					tmp.ResultsValues[1][1] = syncCursor
							.getInt(syncCursor
									.getColumnIndexOrThrow("serverDeletedTotal"));
					tmp.ResultsValues[1][2] = syncCursor
							.getInt(syncCursor
									.getColumnIndexOrThrow("serverUpdatedTotal"));

					tmp.ResultsValues[2][0] = syncCursor
							.getInt(syncCursor
									.getColumnIndexOrThrow("clientAdded"));
					tmp.ResultsValues[2][1] = syncCursor
							.getInt(syncCursor
									.getColumnIndexOrThrow("clientDeleted"));
					tmp.ResultsValues[2][2] = syncCursor
							.getInt(syncCursor
									.getColumnIndexOrThrow("clientUpdated"));

					tmp.ResultsValues[3][0] = syncCursor
							.getInt(syncCursor
									.getColumnIndexOrThrow("clientAddedTotal"));
					tmp.ResultsValues[3][1] = syncCursor
							.getInt(syncCursor
									.getColumnIndexOrThrow("clientDeletedTotal"));
					tmp.ResultsValues[3][2] = syncCursor
							.getInt(syncCursor
									.getColumnIndexOrThrow("clientUpdatedTotal"));

					ret.Databases.add(tmp);
				} while (syncCursor.moveToNext());

				syncCursor.close();
			} else {
				if (syncCursor != null) {
					syncCursor.close();
				}
			}

			// The returned object holds no open cursor, because both cursors were closed above.
			return ret;
		} else {
			if (managedCursor != null) {
				managedCursor.close();
			}
			return null;
		}
	}

	/**
	 * Add lSyncInformation to the history tables. It just adds an entry but
	 * does not check for history size.
	 * 
	 * @param a_context
	 *            current context.
	 * @param a_id
	 *            id to affect to the synchronization history.
	 * @param a_lastSyncDate
	 *            the last synchronization date.
	 * @param a_lastSyncDuration
	 *            the last synchronization duration.
	 * @param a_lastSyncType
	 *            the last synchronization type.
	 * @param a_lastSyncAuto
	 *            if the last synchronization is automatic.
	 * @param a_lastSyncError
	 *            the error code.
	 * @param a_lastSyncSize
	 *            the syncrhonization size.
	 * @param a_LastSyncAction
	 *            the last item action (add, update or delete)
	 * @param a_LastSyncItemName
	 *            the last item target for the last action
	 */
	private static long addHistory(Context a_context, long a_id,
			long a_lastSyncDate, long a_lastSyncDuration,
			int a_lastSyncType, boolean a_lastSyncAuto,
			int a_lastSyncError, int a_lastSyncSize, int a_LastSyncAction,
			String a_LastSyncItemName) {

		// Hop in the history
		ContentValues values = new ContentValues();

		values.put("date", a_lastSyncDate);
		values.put("duration", a_lastSyncDuration);
		values.put("type", a_lastSyncType);
		values.put("status", a_lastSyncError);
		values.put("size", a_lastSyncSize);
		
		values.put("itemaction", a_LastSyncAction);
		values.put("itemname", a_LastSyncItemName);
		
		// auto is stored as 1 or 0. loadHistory and getDefault read it back as true for any
		// non-zero value.
		if (a_lastSyncAuto) {
			values.put("auto", 1L);
		} else {
			values.put("auto", 0L);
		}

		// Insert into database
		Uri uri = a_context.getContentResolver().insert(
				Sync.History.CONTENT_URI, values);

		// The new row id is taken from the last segment of the returned URL, for example 42 from a
		// URL ending in "/42". saveHistory passes it on as the syncId of the detail rows.
		return java.lang.Long.parseLong(uri.getLastPathSegment());
	}

	/**
	 * Add lSyncInformation to the history tables. It just adds an entry but
	 * does not check for history size.
	 * 
	 * @param a_context
	 *            current context.
	 * @param a_id
	 *            id to affect to the synchronization history.
	 * @param a_lastSyncDatabases
	 *            synchronization information for databases.
	 */
	private static void addDatabasesHistory(Context a_context, long a_id,
			ArrayList a_lastSyncDatabases) {

		// A null list stores no detail rows, and an empty list inserts nothing either.
		if (a_lastSyncDatabases != null) {
			// Now each database...
			ContentValues values = new ContentValues();
			// One ContentValues is reused for every item. Each pass puts the same keys again, so
			// no value carries over from the previous item.
			Iterator iter = a_lastSyncDatabases.iterator();
			TDataBaseParameters param;
			while (iter.hasNext()) {
				param = (TDataBaseParameters) iter.next();

				// syncId links the detail row to its history entry, which loadHistory later finds
				// with "syncId=?".
				values.put("syncId", a_id);
				values.put("databaseId", param.DbId);
				values.put("database", "");
				values.put("syncMode", param.nSyncTask);
				values.put("status", param.LastError);
				values.put("first", param.FirstSync);

				// Index [x][0] is added, [x][2] is updated and [x][1] is deleted, the same mapping
				// loadHistory reads back, so the order of the puts here does not matter.
				values.put(
						"serverAdded",
						param.ResultsValues[0][0]);
				values.put(
						"serverUpdated",
						param.ResultsValues[0][2]);
				values
						.put(
								"serverDeleted",
								param.ResultsValues[0][1]);

				values.put(
						"serverAddedTotal",
						param.ResultsValues[1][0]);
				values.put(
						"serverUpdatedTotal",
						param.ResultsValues[1][2]);
				values
						.put(
								"serverDeletedTotal",
								param.ResultsValues[1][1]);

				values.put(
						"clientAdded",
						param.ResultsValues[2][0]);
				values.put(
						"clientUpdated",
						param.ResultsValues[2][2]);
				values
						.put(
								"clientDeleted",
								param.ResultsValues[2][1]);

				values.put(
						"clientAddedTotal",
						param.ResultsValues[3][0]);
				values.put(
						"clientUpdatedTotal",
						param.ResultsValues[3][2]);
				values
						.put(
								"clientDeletedTotal",
								param.ResultsValues[3][1]);

				// Insert into database
				a_context.getContentResolver().insert(
						Sync.DatabaseHistory.CONTENT_URI, values);
			}
		}
	}

	/**
	 * Add a_lastSyncInformation to the history tables if the data has changed
	 * and the synchronization was not cancelled.
	 * 
	 * @param a_context
	 *            current context.
	 * @param a_id
	 *            id to affect to the synchronization history.
	 * @param a_lastSyncDate
	 *            the last synchronization date.
	 * @param a_lastSyncDuration
	 *            the last synchronization duration.
	 * @param a_lastSyncType
	 *            the last synchronization type.
	 * @param a_lastSyncAuto
	 *            if the last synchronization is automatic.
	 * @param a_lastSyncError
	 *            the error code.
	 * @param a_lastSyncSize
	 *            the synrhonization size.
	 * @param a_lastSyncDatabases
	 *            synchronization information for databases.
	 * @param a_hasChanged
	 *            if the database have changed.
	 * @param a_LastSyncAction
	 *            the last item action (add, update or delete)
	 * @param a_LastSyncItemName
	 *            the last item target for the last action
	 */
	public static void saveHistory(Object a_context, long a_id,
			long a_lastSyncDate, long a_lastSyncDuration,
			int a_lastSyncType, boolean a_lastSyncAuto,
			int a_lastSyncError, int a_lastSyncSize,
			ArrayList a_lastSyncDatabases, boolean a_hasChanged,
			int a_LastSyncAction, String a_LastSyncItemName) {

		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP_SRV", "VoxSyncProvider"
					+ " save History...");
		}

		// Nothing is stored unless the data changed and the error code differs from 8228.
		// Otherwise every table is left untouched.
		if (a_hasChanged) {
			// if status is not cancel
			if (a_lastSyncError != 8228) {
				long syncId;
				ContentResolver resolver;
				Cursor cur;

				resolver = ((Context) a_context).getContentResolver();

				// Only ids are read, oldest first by ascending _id, so the first row is the entry
				// to drop. For example, with five rows of ids 3 to 7, row 3 and its
				// databasehistory rows are deleted and one new entry is added, so the count stays
				// at five. With four rows, nothing is deleted.
				cur = resolver.query(Sync.History.CONTENT_URI,
						new String[] { "_id" }, null,
						null, "_id ASC");

				// if there are 5 entries or more delete the first entry
				if ((cur != null) && cur.moveToFirst() && (cur.getCount() >= 5)) {

					// Get the history ID to delete
					syncId = cur.getLong(0);

					cur.close();

					// Call delete on the ContentResolver
					resolver.delete(ContentUris.withAppendedId(
							Sync.History.CONTENT_URI, syncId), null,
							null);

					// Delete related entries on databases
					resolver.delete(
							Sync.DatabaseHistory.CONTENT_URI,
							"syncId=?",
							new String[] { Long.toString(syncId) });
				} else {
					if (cur != null) {
						cur.close();
					}
				}

				// Then add the latest history
				syncId = addHistory((Context) a_context, a_id,
						a_lastSyncDate, a_lastSyncDuration,
						a_lastSyncType, a_lastSyncAuto, a_lastSyncError,
						a_lastSyncSize, a_LastSyncAction,
						a_LastSyncItemName);
				// The detail rows are keyed by the id returned from addHistory, not by a_id.
				addDatabasesHistory((Context) a_context, syncId,
						a_lastSyncDatabases);
			}
		}
	}

	/**
	 * Remove all synchronization lastSyncInformation.
	 * 
	 * @param a_context
	 *            current context.
	 */
	public static void cleanHistory(Object a_context) {
		ContentResolver resolver;

		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP_SRV", "VoxSyncProvider" + "clean Histroy...");
		}
		
		// Deletes every row of the history, per-database history and last-operation tables.
		// syncinf, syncids and the other tables keep their rows.
		resolver = ((Context) a_context).getContentResolver();
		resolver.delete(Sync.History.CONTENT_URI, null, null);
		resolver
				.delete(Sync.DatabaseHistory.CONTENT_URI, null, null);
		resolver.delete(Sync.SyncLastOperation.CONTENT_URI, null, null);
	}
	
	/**
	 * Stores the most recent item results of one run for one database, then trims the table to the
	 * newest a_LimitItem entries of each kind, successful and failed. Results are read from the
	 * end of the map backwards, so keys inserted later win. A null or empty map changes nothing,
	 * and the cleanup is skipped too.
	 */
	public static void saveSyncLastOperations(Object a_Context, long a_Dbid, long a_Date, LinkedHashMap a_SyncResult, int a_LimitItem) {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", "VoxSyncProvider" + "saveLastOperations with limit " + a_LimitItem);
		}
		
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", "VoxSyncProvider" + "a_SyncResult : " + a_SyncResult);
		}
		
		if (a_SyncResult != null && AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", "VoxSyncProvider" + "a_SyncResult size = " + a_SyncResult.size());
		}

		// Filled newest first; insertSyncLastOperations later walks it in reverse.
		ArrayList tmpLastOperations = new ArrayList<Object>();
		int okCount = 0;
		int nokCount = 0;
		
		if (a_SyncResult != null && a_SyncResult.isEmpty() == false) {
			// toArray returns the keys in the map's insertion order, so the highest index holds
			// the last result added.
			Object[] tmpKeys = a_SyncResult.keySet().toArray();
			
			// The loop ends when every key has been seen or both quotas are full. For example,
			// with a limit of 2 and codes 200, 500, 201, 404, 202 in insertion order, it takes 202
			// (OK), 404 (failed), 201 (OK) and 500 (failed), then stops before the first 200.
			for (int i = tmpKeys.length - 1; (i > -1) && (okCount < a_LimitItem || nokCount < a_LimitItem); i--) {
				TSyncResult tmpResult = (TSyncResult) a_SyncResult.get(tmpKeys[i]);
				
				if (AppConfig.DEBUG) {
					Log.d("VODAFONEBACKUP", "VoxSyncProvider" + "sync" +
							"Result " + tmpResult.DisplayName + " " + tmpResult.Id + " " + tmpResult.nError + " " + tmpResult.Type);
				}
				
				// A code outside the inclusive 200 to 299 range counts as failed. A result whose
				// group is already full is skipped, but the loop keeps looking for the other
				// group.
				if (tmpResult.nError < MIN_OK_RET_CMD_CODE || tmpResult.nError > MAX_OK_RET_CMD_CODE) {
					if (nokCount < a_LimitItem) {
						if (AppConfig.DEBUG) {
							Log.d("VODAFONEBACKUP", "VoxSyncProvider" + "sync" + "Result added to NOK");
						}
						
						tmpLastOperations.add(retieveSyncLastOperation(tmpResult, a_Dbid, a_Date));
						nokCount++;
					}
				}
				else if (okCount < a_LimitItem) {
					if (AppConfig.DEBUG) {
						Log.d("VODAFONEBACKUP", "VoxSyncProvider" + "sync" + "Result added to OK");
					}
					
					tmpLastOperations.add(retieveSyncLastOperation(tmpResult, a_Dbid, a_Date));
					okCount++;
				}
			}
			
			// insert the new ones
			if (tmpLastOperations.size() > 0) {
				// Each collected item becomes one row of synclastoperation, stamped with the time
				// of its insertion.
				insertSyncLastOperations(a_Context, tmpLastOperations);
			}
			
			// remove deprecated
			cleanSyncLastOperations(a_Context, a_LimitItem, true);
			// Each kind is trimmed separately, so many failures never push out successful rows,
			// and the reverse.
			cleanSyncLastOperations(a_Context, a_LimitItem, false);
		}
		else {
			if (AppConfig.DEBUG) {
				Log.d("VODAFONEBACKUP", "VoxSyncProvider" + "saveLastOperations" + ": Nothing to save");
			}
		}
	}

	/**
	 * Builds an unsaved row from one result: the display name goes to Info, the result Id to
	 * LocalId, Type to OperatorType, the error code to RetCmdCode, and a_Date to SyncDate. Id, Cmd
	 * and StorageDate start at 0 and RemoteId at null.
	 */
	private static TSyncLastOperation retieveSyncLastOperation(TSyncResult a_SyncResult, long a_Dbid, long a_Date) {
		return new TSyncLastOperation(0, a_Dbid, 0, a_SyncResult.DisplayName, a_SyncResult.Id, a_SyncResult.Type, null, a_SyncResult.nError, 0, a_Date);
	}
	
	/**
	 * Inserts the operations from the end of the list to the start. Since the list was built
	 * newest first, the newest result is inserted last, which matches the cleanup's newest-first
	 * order by _id.
	 */
	private static int insertSyncLastOperations(Object a_Context, ArrayList a_Operations) {
		if (a_Operations != null && a_Operations.size() > 0) {
			for (int i = a_Operations.size() - 1; i > -1; i--) {
				TSyncLastOperation tmpLastOperation = (TSyncLastOperation) a_Operations.get(i);
				// StorageDate is the insertion time, set for each row, while SyncDate keeps the
				// run date passed in.
				tmpLastOperation.StorageDate = System.currentTimeMillis();
				tmpLastOperation.create((Context) a_Context);
			}
		}
		
		// The return value is always 0 and carries no count.
		return 0;
	}
	
	/**
	 * Keeps the a_maxEntry highest ids among the rows of one kind and deletes the rest of that
	 * kind. a_okResult chooses the kind.
	 */
	private static int cleanSyncLastOperations(Object a_Context, int a_maxEntry, boolean a_okResult) {
		Cursor cursor;
		String selection;
		
		// Both selections take the same two arguments, 200 and 299: the first matches codes inside
		// the range and the second matches codes outside it.
		if (a_okResult) {
			selection = "(? <=retCmdCode AND retCmdCode <= ?)"; 
		}
		else {
			selection = "(? > retCmdCode OR  retCmdCode > ?)";
		}
		
		// Only ids are fetched, newest first by descending _id.
		cursor = ((Context) a_Context).getContentResolver().query(Sync.SyncLastOperation.CONTENT_URI, 
				new String[] {"_id"}, 
				selection, 
				new String[] {Integer.toString(MIN_OK_RET_CMD_CODE),  Integer.toString(MAX_OK_RET_CMD_CODE)}, 
				"_id DESC");

		// If too much entries, just remove the ones required
		if (cursor != null) {
			// Starting from the position before the first row, move(a_maxEntry) lands on the
			// a_maxEntry-th row, the last one to keep. For example, ids 10, 9, 8, 7, 6 with a
			// limit of 3 land on 8, and the delete then removes 7 and 6.
			if (cursor.getCount() > a_maxEntry && cursor.move(a_maxEntry)) {
				// in theory should not be -1 :)
				int idRow = cursor.getInt(cursor.getColumnIndex("_id"));
				
				// Add more filter
				selection += " AND ? > _id";
				// The third argument fills "? > _id", so only rows below the kept boundary and of
				// the same kind are deleted.
				String[] selectionArgs = new String[] {Integer.toString(MIN_OK_RET_CMD_CODE),  Integer.toString(MAX_OK_RET_CMD_CODE) , Integer.toString(idRow)};
				
				if (AppConfig.DEBUG) {
					StringBuilder sb = new StringBuilder();
				
					sb.append("{");
					for (int i = 0; i < selectionArgs.length; i++) {
						sb.append(selectionArgs[i]).append(' ');
					}
					sb.append("}");
					Log.d("VODAFONEBACKUP", "VoxSyncProvider" + "cleanSyncLastOperations " + 
							"selection:" + selection + " | " + sb.toString());
				}

				// Call delete
				int numDeleted = ((Context) a_Context).getContentResolver().delete(Sync.SyncLastOperation.CONTENT_URI, 
						selection, selectionArgs);
				
				if (AppConfig.DEBUG) {
					Log.d("VODAFONEBACKUP", "VoxSyncProvider" + "cleanSyncLastOperations " + numDeleted + " entries");
				}
			} 
			else if (AppConfig.DEBUG) {
				Log.d("VODAFONEBACKUP", "VoxSyncProvider" + "cleanSyncLastOperations nothing to remove");
			}
			
			cursor.close();
		}
		else if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", "VoxSyncProvider" + "cleanSyncLastOperations cursor null");
		}

		return 0;
	}
	
	/**
	 * Writes named boolean entries as key and value rows through a ContentResolver at CONTENT_URI.
	 */
	public static final class Settings implements BaseColumns, SettingsColumns {

		/**
		 * The content:// style URL for this table
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://sync/settings");

		/**
		 * Specify if a sync provider must be synced automatically.
		 */
		public static final String SETTING_SYNC_PROVIDER_PREFIX = "sync_provider_";

		/**
		 * The boolean is stored as text through PlatformLib.Boolean.toString under the columns
		 * named by SettingsColumns. Each call performs an insert, not an update of an existing
		 * row.
		 */
		private static void putBoolean(ContentResolver contentResolver, String name, boolean val) {
			ContentValues values = new ContentValues();
			values.put(Settings.KEY, name);
			values.put(Settings.VALUE, PlatformLib.Boolean.toString(val));
			contentResolver.insert(Settings.CONTENT_URI, values);
		}
		
		/**
		 * Convenience function for updating a partial setting in the settings provider.
		 */
		public static void setSyncProviderAutomatically(ContentResolver contentResolver, String a_providerName, boolean a_sync) {
			// The key is the prefix plus the provider name, for example "sync_provider_contacts"
			// for a provider named "contacts".
			putBoolean(contentResolver, SETTING_SYNC_PROVIDER_PREFIX + a_providerName, a_sync);
		}
	}

	/**
	 * Common settings interface
	 */
	public interface SettingsColumns {

		/**
		 * The name of the Setting.
		 * <P>
		 * Type: TEXT
		 * </P>
		 */
		public static final String KEY = "name";

		/**
		 * The value of the Setting.
		 * <P>
		 * Type: TEXT
		 * </P>
		 */
		public static final String VALUE = "value";
	}

	/**
	 * Account history information.
	 */
	public static class TVoxSyncHistory {

		/**
		 * Synchronization identifier.
		 */
		public long Id;

		/**
		 * Synchronization date
		 */
		public long Date;

		/**
		 * Synchronization duration
		 */
		public long Duration;

		/**
		 * Synchronization type
		 */
		public int Type;
		
		/**
		 * Transfer data info, on the result of the transfer history
		 */
		public int ItemAction;
		
		/**
		 * Transfer data info, on the result of the transfer history
		 */
		public String ItemName;

		/**
		 * Synchronization isAutomatic : set if the synchronizatio nis
		 * automatically run by the system or by the user.
		 */
		public boolean SyncAuto;

		/**
		 * Type of synchronzation issue or process result
		 */
		public int Error;

		/**
		 * Synchronization Size
		 */
		public int Size;

		/**
		 * Databases history.
		 */
		public ArrayList Databases;

		/**
		 * Inserts a bare history row holding only the status and the current time; every other
		 * column is left out of the insert.
		 */
		private static void create(Context a_context, int a_NewStatus) {
			ContentValues values = new ContentValues();

			values.put("status", a_NewStatus);
			values.put("date",
					System.currentTimeMillis());

			a_context.getContentResolver().insert(
					Sync.History.CONTENT_URI, values);
		}

		/**
		 * Loads the last (default) synchronization activity stored.
		 * 
		 * @param a_context
		 *            current context.
		 * @return synchronization information.
		 */
		public static TVoxSyncHistory getDefault(Context a_context) {

			ContentResolver lResolver = a_context
					.getContentResolver();
			// Unlike loadHistory, the newest entry is chosen by date rather than by _id.
			// databasehistory is not read, so Databases stays null.
			Cursor managedCursor = lResolver.query(Sync.History.CONTENT_URI, null,
					null, null, "date DESC");
			int iTemp;
			if (managedCursor != null && managedCursor.moveToFirst()) {
				TVoxSyncHistory ret = new TVoxSyncHistory();

				ret.Id = managedCursor.getLong(managedCursor
						.getColumnIndexOrThrow("_id"));
				ret.Date = managedCursor.getLong(managedCursor
						.getColumnIndexOrThrow("date"));
				ret.Duration = managedCursor.getLong(managedCursor
						.getColumnIndexOrThrow("duration"));
				ret.Type = managedCursor.getInt(managedCursor
						.getColumnIndexOrThrow("type"));
				ret.ItemAction = managedCursor.getInt(managedCursor
						.getColumnIndexOrThrow("itemaction"));
				ret.ItemName = managedCursor
						.getString(managedCursor.getColumnIndexOrThrow("itemname"));
				iTemp = managedCursor.getInt(managedCursor
						.getColumnIndexOrThrow("auto"));
				if (iTemp != 0) {
					ret.SyncAuto = true;
				} else {
					ret.SyncAuto = false;
				}
				ret.Error = managedCursor.getInt(managedCursor
						.getColumnIndexOrThrow("status"));
				ret.Size = managedCursor.getInt(managedCursor
						.getColumnIndexOrThrow("size"));
				managedCursor.close();

				return ret;
			} else {
				if (managedCursor != null) {
					managedCursor.close();
				}

				return null;
			}
		}

		/**
		 * Updates the default Sync history depending of the number of history
		 * stored.
		 * 
		 * @param a_context
		 *            the current context.
		 * @param a_NewStatus
		 *            the new status for the last Sync.
		 */
		public static void updateDefaultStatus(Context a_context,
				int a_NewStatus) {

			// Rows come oldest first by date, so the first id read is the oldest entry.
			Cursor cur = a_context.getContentResolver().query(Sync.History.CONTENT_URI,
					new String[] { "_id" }, null, null, "date ASC");
			if ((cur != null) && cur.moveToFirst()) {
				int entryCount = cur.getCount();
				long syncId = cur.getLong(0);
				cur.close();
				// With five or more entries, the oldest one is overwritten with the new status and
				// the current time instead of adding a row; its other columns and its detail rows
				// keep their old values. For example, with six entries the oldest is updated and
				// the count stays six, while with four entries a fifth row is created.
				if (entryCount >= 5) { // if there are 5 sync then replace
											// the oldest synchro
					ContentValues values = new ContentValues(2);

					// Simply update the status
					values.put("status", a_NewStatus);
					// Update date
					values.put("date", System
							.currentTimeMillis());

					a_context.getContentResolver().update(
							Sync.History.CONTENT_URI, values,
							"_id=?",
							new String[] { Long.toString(syncId) });
				} else {
					create(a_context, a_NewStatus);
				}
			} else { // first cancellation or error should create an entry
				if (cur != null) {
					cur.close();
				}

				// An empty table or a null cursor also leads to a fresh entry.
				create(a_context, a_NewStatus);
			}
		}
	}

	/**
	 * LastSyncOperations
	 */
	public static class TSyncLastOperation {
		private static final String TAG = "TSyncLastOperation - ";

		/**
		 * Synchronization identifier.
		 */
		public long Id;

		/**
		 * Database identifier for the SyncLastOperation
		 */
		public long DbId;

		/**
		 * Command related to the SyncLastOperation
		 */
		public long Cmd;

		/**
		 * additional information related to the SyncLastOperation
		 */
		public String Info;

		/**
		 * local identifier from the device
		 */
		public String LocalId;

		/**
		 * type of the operator providing the remote id
		 */
		public long OperatorType;

		/**
		 * remote identifier from the server
		 */
		public String RemoteId;

		/**
		 * Error code of the related SyncLastOperation
		 */
		public long RetCmdCode;

		/**
		 * Date on which the SyncLastOperation was stored
		 */
		public long StorageDate;

		/**
		 * Synchronisation date
		 */
		public long SyncDate;

		/**
		 * Constructor
		 */
		public TSyncLastOperation() {
		}

		/**
		 * Constructor
		 */
		public TSyncLastOperation(long a_Id, long a_DbId, long a_Cmd, String a_Info, String a_LocalId, long a_OperatorType, String a_RemoteId, long a_RetCmdCode, long a_StorageDate, long a_SyncDate) {
			this.Id = a_Id;
			this.DbId = a_DbId;
			this.Cmd = a_Cmd;
			this.Info = a_Info;
			this.LocalId = a_LocalId;
			this.OperatorType = a_OperatorType;
			this.RemoteId = a_RemoteId;
			this.RetCmdCode = a_RetCmdCode;
			this.StorageDate = a_StorageDate;
			this.SyncDate = a_SyncDate;
		}
			
		/**
		 * Adds in the Sync database a Database Last SyncLastOperation synchronisation informations
		 * 
		 * @param a_Context
		 *            The context to access Sync database
		 */
		public boolean create(Context a_Context) {
			
			if(AppConfig.DEBUG) {
				Log.d("VODAFONEBACKUP_SRV", TAG + "create");
			}
			
			ContentValues values = new ContentValues();
		
			// Id is not written; the database assigns the row id, which is read back below.
			values.put("dbId", DbId);
			values.put("cmd", Cmd);
			values.put("info", Info);
			values.put("localID", LocalId);
			values.put("operatorType", OperatorType);
			values.put("remoteID", RemoteId);	
			values.put("retCmdCode", RetCmdCode);
			values.put("storageDate", StorageDate);
			values.put("syncDate", SyncDate);

			Uri uri = a_Context.getContentResolver().insert(Sync.SyncLastOperation.CONTENT_URI, values);
			if (uri == null) {
				return false;
			}

			// Id becomes the new row id taken from the returned URL, so later code can address
			// this row. A null URL leaves Id as it was and returns false.
			Id = java.lang.Long.parseLong(uri.getLastPathSegment());
			return true;
		}
		
	}


	/**
	 * Settings service information.
	 */
	public static class TSettingsServiceInfo {
		private static final String TAG = "TSettingsServiceInfo - ";

		/**
		 * Synchronization identifier.
		 */
		public long Id;

		/**
		 * Settings url, used to associated synchronization status and properties for all connections types.
		 */
		public String SyncAppStatusServerUrl;

		/**
		 * Settings url, used to associated synchronization status and properties for WIFI connections.
		 */
		public String SyncAppStatusServerUrlWifi;
		
		/**
		 * Settings namespace, used to retrieve the settings and associated informations.
		 */
		public String SyncData1;
		
		/**
		 * An empty instance, used by getDefault, which fills the fields from a cursor.
		 */
		public TSettingsServiceInfo() {}
		
		/**
		 * Constructor
		 * @param a_SyncAppStatusServerUrl
		 * @param a_syncAppStatusServerUrlWifi
		 * @param a_SyncNamespace
		 */
		public TSettingsServiceInfo(String a_SyncAppStatusServerUrl, String a_syncAppStatusServerUrlWifi, String a_SyncNamespace) {
			// Passes both URLs to the two-argument constructor, then sets SyncData1; Id stays 0
			// until create fills it.
			this(a_SyncAppStatusServerUrl, a_syncAppStatusServerUrlWifi);
			SyncData1 = a_SyncNamespace;
		}

		/**
		 * Constructor
		 * @param a_SyncAppStatusServerUrl
		 * @param a_syncAppStatusServerUrlWifi
		 */
		public TSettingsServiceInfo(String a_SyncAppStatusServerUrl, String a_syncAppStatusServerUrlWifi) {
			SyncAppStatusServerUrl = a_SyncAppStatusServerUrl;
			SyncAppStatusServerUrlWifi = a_syncAppStatusServerUrlWifi;
			
		}

		/**
		 * Deletes all settings service information.
		 * 
		 * @param a_Context
		 *            current context.
		 */
		public static void deleteAll(Context a_Context) {
			// Targets the default table URL. The overload lets callers pass another table URL.
			deleteAll(a_Context, Sync.SettingsServiceInfo.CONTENT_URI);
		}
		
		/**
		 * Deletes all settings service information at the given uri.
		 * 
		 * @param a_Context
		 *            current context.
		 * @param a_Uri
		 *            content uri of the table.
		 */
		public static void deleteAll(Context a_Context, Uri a_Uri) {
			if(AppConfig.DEBUG) {
				Log.d("VODAFONEBACKUP_SRV", TAG + "deleteAll");
			}
			
			// Call delete on the ContentResolver
			a_Context.getContentResolver().delete(
					a_Uri, null,
					null);
		}

		/**
		 * Loads the last (default) SettingsServiceInfo synchronization informations stored.
		 * 
		 * @param a_context
		 *            current context.
		 * @return Settings service info
		 */
		public static TSettingsServiceInfo getDefault(Object a_context) {
			return getDefault(a_context, Sync.SettingsServiceInfo.CONTENT_URI);
		}
		
		/**
		 * Loads the last (default) SettingsServiceInfo synchronization informations stored.
		 * 
		 * @param a_context
		 *            current context.
		 * @return Settings service info
		 */
		public static TSettingsServiceInfo getDefault(Object a_context, Uri a_Uri) {

			// No selection or sort is given, so the first row the query returns is used. With
			// several rows, this call does not decide which one comes first.
			ContentResolver lResolver = ((Context) a_context).getContentResolver();
			Cursor managedCursor = lResolver.query(a_Uri, null, null,
					null, null);

			// Returns null when the table is empty or no cursor is returned.
			if (managedCursor != null && managedCursor.moveToFirst()) {
				TSettingsServiceInfo ret = new TSettingsServiceInfo();

				ret.Id = managedCursor.getLong(managedCursor
						.getColumnIndexOrThrow("_id"));
				ret.SyncAppStatusServerUrl = managedCursor.getString(managedCursor
						.getColumnIndexOrThrow("appstatus"));
				ret.SyncAppStatusServerUrlWifi = managedCursor.getString(managedCursor
						.getColumnIndexOrThrow("appstatuswifi"));
				ret.SyncData1 = managedCursor.getString(managedCursor
						.getColumnIndexOrThrow("data1"));
				managedCursor.close();

				return ret;
			} else {
				if (managedCursor != null) {
					managedCursor.close();
				}

				return null;
			}
		}
		

		/**
		 * Saves the settings service information to the SettingsServiceInfo table.
		 * 
		 * @param a_Context
		 *            The activity current context to access database
		 *            informations.
		 * @return false if SettingServiceInfo contains no id (Sync Id) or not
		 *         found
		 */
		public boolean save(Context a_Context) {
			return save(a_Context, Sync.SettingsServiceInfo.CONTENT_URI);
		}
		

		/**
		 * Saves the settings service information to the given uri.
		 * 
		 * @param a_Context
		 *            The activity current context to access database
		 *            informations.
		 * @return false if SettingServiceInfo contains no id (Sync Id) or not
		 *         found
		 */
		public boolean save(Context a_Context, Uri a_Uri) {

			if (AppConfig.DEBUG) {
				Log.d("VODAFONEBACKUP_SRV", TAG + "save");
			}
			
			// update an existing SettingServiceInfo (if the identifier is valid)
			// Append the Id to get the Uri of the entry
			Uri uri = Uri.withAppendedPath(a_Uri, java.lang.Long.toString(Id));

			Cursor cur;
			// The row URL is built by appending Id to a_Uri, for example a_Uri plus "/3" for Id 3.
			// The lookup only checks that the row exists, so an object never created, whose Id is
			// still 0, returns false unless a row 0 exists.
			cur = a_Context.getContentResolver().query(uri, null, null, null, null);
			// The select return no Id, return false
			if ((cur == null) || !cur.moveToFirst()) {
				if(cur != null) {
					cur.close();
				}

				return false;
			}
			// All three columns are overwritten, including with null values that the fields hold.
			cur.close();

			ContentValues values = new ContentValues(3);

			values.put("appstatus", SyncAppStatusServerUrl);
			values.put("appstatuswifi", SyncAppStatusServerUrlWifi);
			values.put("data1", SyncData1);
			
			// Call update on the ContentResolver
			a_Context.getContentResolver().update(uri, values, null, null);
			return true;
		}
		
		/**
		 * Adds in the Sync database a Database SettingServiceInfo synchronisation informations
		 * 
		 * @param a_Context
		 *            The context to access Sync database
		 */
		public boolean create(Context a_Context) {
		    return create(a_Context, Sync.SettingsServiceInfo.CONTENT_URI);
		}

		/**
		 * Adds in the Sync database a Database SettingServiceInfo synchronisation informations
		 * 
		 * @param a_Context
		 *            The context to access Sync database
		 */
		public boolean create(Context a_Context, Uri a_Uri) {

			if(AppConfig.DEBUG) {
				Log.d("VODAFONEBACKUP_SRV", TAG + "create");
			}
			
			ContentValues values = new ContentValues();
		
			// Id is not put. After the insert, it takes the new row id from the returned URL, so a
			// later save updates that same row.
			values.put("appstatus", SyncAppStatusServerUrl);
			values.put("appstatuswifi", SyncAppStatusServerUrlWifi);
			values.put("data1", SyncData1);

			Uri uri = a_Context.getContentResolver().insert(a_Uri, values);
			if (uri == null) {
				return false;
			}

			Id = java.lang.Long.parseLong(uri.getLastPathSegment());
			return true;
		}
	}
}
