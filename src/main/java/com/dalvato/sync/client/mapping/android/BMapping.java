package com.dalvato.sync.client.mapping.android;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.config.AndroidDBLogger;
import com.dalvato.sync.client.engine.engineclient.BMappingBase;
import com.dalvato.sync.client.engine.engineclient.IMapping;
import com.dalvato.sync.client.engine.engineclient.TMappingEntry;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.provider.Sync;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Mapping table implementation for Android
 */
public class BMapping extends BMappingBase implements IMapping {

	private Context _context;
	
	/**
	 * Constructor
	 * @param a_Context the context
	 * @param a_DbId the database id
	 * @param a_ModeServer if true then we are in server mode (server mode) else client mode
	 */
	public BMapping(Object a_Context, int a_DbId, boolean a_ModeServer) {
		super(a_Context, a_DbId, a_ModeServer);
		
		// The base class takes a plain Object, so a non-Context argument fails here with a
		// ClassCastException.
		_context = (Context)a_Context;
	}
	
	@Override
	public void load() {
		//Restore last sync date
		Cursor c = _context.getContentResolver().query(	
				Sync.LastSyncInf.CONTENT_URI, 
				new String[] {"lastStartSync", "lastEndSync"}, 
				"dbId=?", 
				new String[] {mDbId}, 
				null);
		
		// Item records are read only when a last-sync row exists for this DB, so ids without a
		// date row are never loaded.
		if (c != null && c.moveToFirst() == true) {
			_lastStartSyncDate = c.getLong(0);
			_lastEndSyncDate = c.getLong(1);
			
			c.close();
			
			// Then restore all record
			String[] projection = PROJECTION;
			// Server mode also reads syncId; in client mode syncId stays null for every entry.
			if (mModeServer == true) {
				projection = PROJECTION_SERVER;
			}
			
			c = _context.getContentResolver().query(	
					Sync.Ids.CONTENT_URI, 
					projection, 
					"dbId=?", 
					new String[] {mDbId}, 
					null
				);
			String id;
			String syncId = null;
			int hash;
			if (c != null && c.moveToFirst() == true) {				
				if (c.getCount() != 0) {
					// There are records
					_empty = false;
					// The map is replaced, not merged, so earlier in-memory entries are dropped;
					// with no rows the old map and _empty are left as they were.
					_syncIdsMap = new HashMap<String, TSyncId>(c.getCount());
					do { 
						id = c.getString(0);
						// The hashcode is read as int although add() and update() write it as
						// long, so larger values are cut to 32 bits.
						hash = c.getInt(1);
						if (mModeServer == true) {
							syncId = c.getString(2);
							if (AppConfig.DEBUG) {
								AndroidDBLogger.debug("loadSyncInf() - Read Id = " + id + " syncId = " + syncId + " Hash code = " + hash);
							}
						} else {
							if (AppConfig.DEBUG) {
								AndroidDBLogger.debug("loadSyncInf() - Read Id = " + id + " Hash code = " + hash);
							}
						}
						
						_syncIdsMap.put(id, new TSyncId(id, syncId, hash, false, true));
					} while (c.moveToNext() == true);
					c.close();
				}
				else {
					c.close();
				}
			} else if (c != null) {
				c.close();
			}
		} else { // Mapping table is empty
			if (c != null) {
				c.close();
			}
		}
	}

	@Override
	public void save() {
		// Save last sync date inf (Insert or Update)
		Cursor c = _context.getContentResolver().query(
				Sync.LastSyncInf.CONTENT_URI, 
				null, 
				"dbId=?", 
				new String[] {mDbId}, 
				null);
		
		// One row per dbId is assumed; only the first row found is updated.
		if (c != null && c.moveToFirst() == true) {
			//Field value is present, update it.
			setLong(_context, Sync.LastSyncInf.CONTENT_URI, c, "lastStartSync", _lastStartSyncDate);
			// Each column goes out as its own update on the row's _id URI, so the two dates are
			// not written atomically.
			setLong(_context, Sync.LastSyncInf.CONTENT_URI, c, "lastEndSync", _lastEndSyncDate);
			
			c.close();
		} else {
			//Field value is not present, create it.
			if (c != null) {
				c.close();
			}	
			// Insert path when no date row exists yet; a null cursor also ends up here.
			create();
		}
	}

	/**
	 * Insert the last sync date row for this DB
	 */
	private void create() {
		ContentValues cv = new ContentValues();
		cv.put("dbId", mDbId);
		cv.put("lastStartSync", Long.valueOf(_lastStartSyncDate));
		cv.put("lastEndSync", Long.valueOf(_lastEndSyncDate));
		_context.getContentResolver().insert(Sync.LastSyncInf.CONTENT_URI, cv);
	}

	@Override
	public void removeAll() {
		// Delete last sync date inf for this DB
		_context.getContentResolver().delete(
				Sync.LastSyncInf.CONTENT_URI, 
				"dbId=?", 
				new String[] {mDbId});
		
		// Delete all records for this DB
		_context.getContentResolver().delete(
				Sync.Ids.CONTENT_URI, 
				"dbId=?", 
				new String[] {mDbId});
		
		// Set sync date to 0
		_lastStartSyncDate = 0L;
		_lastEndSyncDate = 0L;
		
		// Only the persisted rows and dates are cleared; _syncIdsMap and pending _syncIds keep
		// their contents.
		_empty = true;
		if (AppConfig.DEBUG) {
			AndroidDBLogger.debug("BMapping, removeAll()");
		}
	}
	
	/**
	 * Delete all informations about all db
	 * @param a_Context the context to use to delete mapping entries
	 */
	public static void removeAll(Context a_Context) {
		// A null selection deletes rows of every database, not just one dbId.
		a_Context.getContentResolver().delete(
				Sync.LastSyncInf.CONTENT_URI, 
				null, 
				null);
		a_Context.getContentResolver().delete(
				Sync.Ids.CONTENT_URI, 
				null, 
				null);
		if (AppConfig.DEBUG) {
			AndroidDBLogger.debug("BMapping, removeAll()");
		}
	}

	@Override
	public void add(TSyncId a_SyncId) {
		ContentValues cv = new ContentValues();
		
		cv.put("dbId", mDbId);
		cv.put("itemId", a_SyncId.getId());
		cv.put("hashcode", Long.valueOf(a_SyncId.getHashcode()));
		cv.put("status", Integer.valueOf(a_SyncId.getStatus()));
		// syncId is written in server mode or when the entry asks for its server id; otherwise the
		// column is left out.
		if (mModeServer == true || a_SyncId.mUseServerId) {
			// Add item
			cv.put("syncId", a_SyncId.mSyncId);
		}
		// A sync date of 0 or less means local only, so the column is left unset.
		if (a_SyncId.getSyncDate() > 0L) {
			// If sync date is define (not local only)
			cv.put("syncDate", Long.valueOf(a_SyncId.getSyncDate()));
		}
		
		_context.getContentResolver().insert(
			Sync.Ids.CONTENT_URI, 
			cv
		);

		if (AppConfig.DEBUG) {
			AndroidDBLogger.debug("addSyncInf() - Add Id = " + a_SyncId.getId() + " Hash code = " + a_SyncId.getHashcode());
		}
	}
	
	/**
	 * Retrieved the itemID with the item syncID. Return null if syncId don't exist, itemId else
	 * @param a_SyncId the sync id of the item
	 */
	@Override
	public String getItemIdWithSyncId(String a_SyncId) {
		String syncId = null;

		Cursor c = _context.getContentResolver().query(
				Sync.Ids.CONTENT_URI, 
				new String[] {"itemId"}, 
				"syncId=? and dbId=?", 
				new String[] {a_SyncId, mDbId},
				null);
		// Only the first matching row is returned when several items share a syncId.
		syncId = null;
		if (c != null && c.moveToFirst() == true) {
			syncId = c.getString(0);
			c.close();
					
			if (AppConfig.DEBUG) {
				AndroidDBLogger.debug("getItemIdWithSyncId() - Id = " + a_SyncId + " syncId = " + syncId);
			}
		} else {
			if (c != null) {
				c.close();
			}

			if (AppConfig.DEBUG) {
				AndroidDBLogger.debug("getItemIdWithSyncId() - Id = " + a_SyncId + " not exist");
			}
			
			syncId = null;
		}
				
		return syncId;
	}
	
	@Override
	public void delete(TSyncId a_SyncId) {
		_context.getContentResolver().delete(
			Sync.Ids.CONTENT_URI, 
			"itemId=? and dbId=?", 
			new String[] {a_SyncId.getId(), mDbId}
		);
		//Notify that a contact revision should be deleted
		Intent i = new Intent("com.dalvato.sync.client.vodafoneaddressbookbackup.deleterevision");
		i.putExtra("rawcontactid", a_SyncId.getId());
		_context.sendBroadcast(i);	
	}
	
	@Override
	public void update(String a_Id, String a_SyncId, long a_HashCode, int a_Status, long a_SyncDate) {
		ContentValues cv = new ContentValues();
		
		cv.put("hashcode", Long.valueOf(a_HashCode));
		cv.put("status", Integer.valueOf(a_Status));
		
		// Unlike add(), mUseServerId is not checked here, so in client mode an existing syncId
		// stays untouched.
		if (mModeServer == true) {
			cv.put("syncId", a_SyncId);
		}
		
		// A date of 0 or less keeps the stored syncDate.
		if (a_SyncDate > 0L) {
			cv.put("syncDate", Long.valueOf(a_SyncDate));
		}

		_context.getContentResolver().update(	
			Sync.Ids.CONTENT_URI, 
			cv, 
			"itemId=? and dbId=?", 
			new String[] {a_Id, mDbId}
		);
	}

	/**
	 * Mapping table table update
	 * @param a_Context the context
	 * @param a_DbId the database id
	 * @param a_Id the client id
	 * @param a_ServerId the server id
	 */
	public static void update(Object a_Context, int a_DbId, String a_Id, String a_ServerId) {
		ContentValues cv = new ContentValues();
		// A null a_ServerId clears the stored server id.
		cv.put("syncId", a_ServerId);

		((Context)a_Context).getContentResolver().update(	
			Sync.Ids.CONTENT_URI, 
			cv, 
			"itemId=? and dbId=?", 
			new String[] {a_Id, Integer.toString(a_DbId)}
		);
	}

	/**
	 * Retrieve server id from synchronisation in mapping table
	 * @param a_Context the context
	 * @param a_DbId the id of database
	 * @param a_Id the item id
	 */
	public static String getServerId(Context a_Context, int a_DbId, String a_Id) {
		Cursor c = a_Context.getContentResolver().query(	
				Sync.Ids.CONTENT_URI, 
				new String[] {"syncId"}, 
				"itemId=? and dbId=?", 
				new String[] {a_Id, String.valueOf(a_DbId)}, 
				null
			);
			
		String serverId = null;
		if (c != null && c.moveToFirst() == true) {
			serverId = c.getString(0);
			c.close();
		} else if (c != null) {
			c.close();
		}

		if (AppConfig.DEBUG) {
			AndroidDBLogger.debug("getServerId() - Id = " + a_Id + ", serverId = " + serverId);
		}

		return serverId;
	}

	/**
	 * Retrieve local item id from mapping table
	 * @param a_Context the context
	 * @param a_DbId the id of database
	 * @param a_ServerId the server id
	 */
	public static String getItemId(Context a_Context, int a_DbId, String a_ServerId) {
		Cursor c = a_Context.getContentResolver().query(	
				Sync.Ids.CONTENT_URI, 
				new String[] {"itemId"}, 
				"syncId=? and dbId=?", 
				new String[] {a_ServerId, String.valueOf(a_DbId)}, 
				null
			);
			
		String itemId = null;
		if (c != null && c.moveToFirst() == true) {
			itemId = c.getString(0);
			c.close();
		} else if (c != null) {
			c.close();
		}

		if (AppConfig.DEBUG) {
			AndroidDBLogger.debug("getServerId() - ServerId = " + a_ServerId + ", itemId = " + itemId);
		}

		return itemId;
	}

	/**
	 * Retrieved the mapping entry for the item with the given database id
	 * @param a_Context the context
	 * @param a_DbId The id of database
	 * @param a_Id the item id
	 * @return the mapping entry, or null if there is none
	 */
	public static TMappingEntry getMappingEntry(Context a_Context, int a_DbId, String a_Id) {
		// Rows come newest first, so with duplicate itemIds the latest syncDate wins.
		Cursor c = a_Context.getContentResolver().query(	
				Sync.Ids.CONTENT_URI, 
				new String[] {"syncId", "syncDate"}, 
				"itemId=? and dbId=?", 
				new String[] {a_Id, String.valueOf(a_DbId)}, 
				"syncDate DESC"
			);

		TMappingEntry mapping = new TMappingEntry();			
		if (c != null && c.moveToFirst() == true) {
			mapping.ServerId = c.getString(0);
			mapping.SyncDate = c.getLong(1);
			c.close();

			if (AppConfig.DEBUG) {
				AndroidDBLogger.debug("getMappingEntry() - Id = " + a_Id + ", serverId = " + mapping.ServerId + ", syncDate = " + mapping.SyncDate);
			}
		} else {
			if (c != null) {
				c.close();
			}
			if (AppConfig.DEBUG) {
				AndroidDBLogger.debug("getMappingEntry() - Id = " + a_Id + ", no mapping entry");
			}
			// Callers get null, not an empty entry, when no row matches.
			mapping = null;
		}

		return mapping;
	}

	/**
	 * Retrieve the number of elements on server
	 * @param a_Context The content resolver to use to access mapping table
	 * @param a_DbId the database id
	 */
	public static int getOnServerCount(Context a_Context, int a_DbId) {
		int number = 0;
		Cursor c = a_Context.getContentResolver().query(
				Sync.Ids.CONTENT_URI, 
				new String[] {"_id"}, 
				"dbId=? AND status=?", 
				new String[] {String.valueOf(a_DbId), String.valueOf(0)}, 
				null);
		if (c != null) {
			number = c.getCount();
			c.close();
		}
		
		return number;
	}

	/**
	 * Retrieve a map with all sync date from database sorting by descending date
	 * @param a_Context the context to use to retrieve the map
	 * @param a_DbId the database id to use to retrieved map content
	 */
	public static Map<String, Long> getSyncDateMap(Context a_Context, int a_DbId) {
		Map<String, Long> map = null;
		
		Cursor c = a_Context.getContentResolver().query(	
				Sync.Ids.CONTENT_URI, 
				new String[] {"itemId", "syncDate"}, 
				"dbId=?", 
				new String[] {String.valueOf(a_DbId)}, 
				"syncDate DESC"
			);

		if (c != null) {
			// HashMap drops the descending order, and for a repeated itemId the last row read, the
			// oldest date, is kept. Returns null only when the query gives no cursor.
			map = new HashMap<String, Long>();
		
			for (boolean go = c.moveToFirst(); go == true; go = c.moveToNext()) {
				map.put(c.getString(0), c.getLong(1));
			}
			
			c.close();
		}
		
		return map;
	}
	
	@Override
	public boolean exist(String a_Id) {
		boolean you = false;

		Cursor c = _context.getContentResolver().query(
				Sync.Ids.CONTENT_URI, 
				new String[0], 
				"itemId=? and dbId=?", 
				new String[] {a_Id, mDbId},
				null);
		if (c != null && c.moveToFirst() == true) {
			you = true;
			c.close();
					
			if (AppConfig.DEBUG) {
				AndroidDBLogger.debug("existSyncInf() - Id = " + a_Id + " exist");
			}
		} else {
			if (c != null) {
				c.close();
			}

			if (AppConfig.DEBUG) {
				AndroidDBLogger.debug("existSyncInf() - Id = " + a_Id + " not exist");
			}
			
			you = false;
		}

		return you;
	}

	@Override
	public void removeWithValue(String a_Id) {
		_context.getContentResolver().delete(
				Sync.Ids.CONTENT_URI, 
				"itemId=? and dbId=?", 
				new String[] {a_Id, mDbId});
	}

	@Override
	public void setUnchanged(TSyncId a_SyncId) {
		// Nothing to do
	}
	
	/**
	 * Set Column value to given long
	 * @param a_Context the context to use to update the DB
	 * @param a_Uri The uri to use for DB update
	 * @param c The cursor to use for update the DB
	 * @param a_Column The column value to set on DB
	 * @param a_Value The value to set on DB
	 */
	 private static void setLong(Context a_Context, Uri a_Uri, Cursor c, String a_Column, long a_Value) {
		ContentValues cv = new ContentValues(1);
		cv.put(a_Column, Long.valueOf(a_Value));
		updateRow(a_Context, a_Uri, c, cv);
	}
	 
	private static void updateRow(Context a_Context, Uri a_Uri, Cursor c, ContentValues cv) {
		Uri uri = a_Uri;
		// With a cursor the update is aimed at that row's _id; with null it applies to the whole
		// URI with no selection.
		if (c != null) {
			uri = ContentUris.withAppendedId(a_Uri, c.getLong(c.getColumnIndexOrThrow("_id")));
		}
		a_Context.getContentResolver().update(uri, cv, null, null);
	}
	 
	 private final static String[] PROJECTION = new String[] {
		"itemId",	//0
		"hashcode",	//1
	 };

	 private final static String[] PROJECTION_SERVER = new String[] {
		"itemId",	//0
		"hashcode",	//1
		"syncId"	//2
	 };

	@Override
	public void dump() {
		//Restore last sync date
		Cursor c = _context.getContentResolver().query(	
				Sync.LastSyncInf.CONTENT_URI, 
				new String[] {"lastStartSync", "lastEndSync"}, 
				"dbId=?", 
				new String[] {mDbId}, 
				null);
		
		if (c != null && c.moveToFirst() == true) {
			long lastStartSyncDate = c.getLong(0);
			long lastEndSyncDate = c.getLong(1);

			if (AppConfig.DEBUG) {
				AndroidDBLogger.debug("MAPPING - DUMP - ****************************");
				AndroidDBLogger.debug("MAPPING - DUMP - lastStartSyncDate = " + lastStartSyncDate + ", (" + lastStartSyncDate + ")");
				// The parenthesised value prints lastStartSyncDate, not lastEndSyncDate.
				AndroidDBLogger.debug("MAPPING - DUMP - lastEndSyncDate = " + lastEndSyncDate + ", (" + lastStartSyncDate + ")");
			}
			
			c.close();
			
			// Then restore all record
			String[] projection = PROJECTION;
			if (mModeServer == true) {
				projection = PROJECTION_SERVER;
			}
			
			c = _context.getContentResolver().query(	
					Sync.Ids.CONTENT_URI, 
					projection, 
					"dbId=?", 
					new String[] {mDbId}, 
					null
				);
			String id;
			String syncId = null;
			int hash;
			if (c != null && c.moveToFirst() == true) {				
				if (c.getCount() != 0) {
					do { 
						id = c.getString(0);
						hash = c.getInt(1);
						if (mModeServer == true) {
							syncId = c.getString(2);
							if (AppConfig.DEBUG) {
								AndroidDBLogger.debug("MAPPING - DUMP - Id = " + id + " syncId = " + syncId + " Hash code = " + hash);
							}
						} else {
							if (AppConfig.DEBUG) {
								AndroidDBLogger.debug("MAPPING - DUMP - Id = " + id + " hash code = " + hash);
							}
						}
					} while (c.moveToNext() == true);
					c.close();
					if (AppConfig.DEBUG) {
						AndroidDBLogger.debug("MAPPING - DUMP - ****************************");
					}
				}
				else {
					c.close();
				}
			} else if (c != null) {
				c.close();
			}
		} else { // Mapping table is empty
			if (c != null) {
				c.close();
			}
		}
	}

	@Override
	public void commit() {
		Iterator<TSyncId> it = _syncIds.values().iterator();
		while (it.hasNext()) {
			TSyncId syncId = it.next();
			
			// Every pending entry gets a fresh current-time date right before it is written, so
			// add and update always store syncDate.
			long syncDate = System.currentTimeMillis();
			syncId.setSyncDate(syncDate);
			
			// 1 = add, 2 = update, 3 = delete
			switch (syncId._state) {
			case 1:
				add(syncId);
				break;
				
			case 2:
				update(syncId);
				break;
				
			case 3:
				delete(syncId);
				break;
				
			default:
				// Nothing to do
			}
		}
		
		// Pending changes are cleared even for entries whose state matched no case.
		_syncIds.clear();
	}
}
