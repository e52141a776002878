package com.dalvato.sync.client.engine.engineclient;

import com.dalvato.sync.client.engine.parser.PARSERENUM;
import com.dalvato.sync.client.provider.SyncProvider;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Last synchronization information
 * 
 * This class provides information about the last synchronization
 */
public class BLastSyncInfos extends BPersistentObject {

	/** Identifier of the saved history */
	private long _id;

	/** List of the databases included in the current sync */
	private ArrayList _databases;

	/** List containing the last synchronization results */
	private ArrayList _lastSyncDatabases = new ArrayList();

	/** Date of the last synchronization */
	private long _lastSyncDate;

	/** Duration of the last synchronization */
	private long _lastSyncDuration;

	/** Size of data sent during the synchronization */
	private int _lastSyncSize;

	/** Type of the last synchronization */
	private int _lastSyncType;

	/** Indicate if the syncho was manual or automatic */
	private boolean _lastSyncAuto;

	/** Status of the last synchronization */
	private int _lastSyncError;

	/** Synchronisation has Changed */
	private boolean mHasChanged;

	/** List of db in first sync */
	private HashMap mFirstSync = new HashMap();

	/**
	 * Key under which the base class persists this object; changing it orphans any stored data.
	 */
	private static final String OBJECT_ID = "lastsyncinfos";

	private Object _context;

	private int mSyncLastOperationsListSize;

	public int _lastSyncItemAction;

	public String _lastSyncItemName;

	/**
	 * Constructor
	 */
	public BLastSyncInfos(Object a_Parameter) {
		// The same parameter is kept as the context for SyncProvider calls. An id of -1 marks a
		// history that has not been saved yet.
		super(a_Parameter);

		_context = a_Parameter;
		_id = -1;
	}

	/**
	 * This function permit to clean the synchronization history
	 */
	public void clean() {
		SyncProvider.cleanHistory(_context);
		super.clean();
	}

	/**
	 * This function permit to load the last synchronization history.
	 */
	public void load() {
		super.load();
		// With no stored history, the fields keep their current values.
		final SyncProvider.TVoxSyncHistory history = SyncProvider.loadHistory(_context);
		if (history != null) {
			_lastSyncDate = history.Date;
			_lastSyncDuration = history.Duration;
			_lastSyncType = history.Type;
			_lastSyncAuto = history.SyncAuto;
			_lastSyncError = history.Error;
			_lastSyncSize = history.Size;
			_lastSyncDatabases = history.Databases;
			_lastSyncItemAction = history.ItemAction;
			_lastSyncItemName = history.ItemName;
		}
	}

	/**
	 * This function permits to save the last synchronization history.
	 */
	public void save() {
		super.save();
		SyncProvider.saveHistory(_context, _id, _lastSyncDate, _lastSyncDuration, _lastSyncType,
				_lastSyncAuto, _lastSyncError, _lastSyncSize, _lastSyncDatabases,
				mHasChanged, _lastSyncItemAction, _lastSyncItemName);
	}

	/**
	 * Persists straight away through the base save, and only when the value is new or differs.
	 * This writes the first-sync map but not the SyncProvider history.
	 */
	public void setFirstSync(int a_dbId, boolean a_FirstSync) {
		final Boolean firstSync = (Boolean) mFirstSync.get(a_dbId);
		if (firstSync == null || firstSync.booleanValue() != a_FirstSync) {
			mFirstSync.put(a_dbId, a_FirstSync);
			_hasChanged = true;
			super.save();
		}
	}

	public Boolean getFirstSync(int a_dbId) {
		return (Boolean) mFirstSync.get(a_dbId);
	}

	/**
	 * This method is used to read the data from the InputStream and to fill the
	 * structure of the object
	 * 
	 * @param a_DataInputStream
	 *            Input Stream
	 * @throws IOException
	 */
	public void readInfosFromInputStream(DataInputStream a_DataInputStream)
			throws IOException {
		// Format is a count followed by (int id, boolean) pairs, matching
		// writeInfosToOutputStream. Entries are merged into the map without clearing it first.
		final int nbDbs = a_DataInputStream.readInt();
		int id;
		boolean value;
		for (int i = 0; i < nbDbs; i++) {
			id = a_DataInputStream.readInt();
			value = a_DataInputStream.readBoolean();
			mFirstSync.put(id, value);
		}
	}

	/**
	 * This method is used to write the data into the OutputStream
	 * 
	 * @param a_DataOutputStream
	 *            Output Stream
	 * @throws IOException
	 */
	public void writeInfosToOutputStream(DataOutputStream a_DataOutputStream)
			throws IOException {
		final Iterator l_Iterator = mFirstSync.entrySet().iterator();
		Map.Entry entry;
		// The count is written before the pairs so the reader knows how many to read back.
		a_DataOutputStream.writeInt(mFirstSync.size());
		while (l_Iterator.hasNext()) {
			entry = (Map.Entry) l_Iterator.next();
			a_DataOutputStream.writeInt(((Integer) entry.getKey()).intValue());
			a_DataOutputStream.writeBoolean(((Boolean) entry.getValue())
					.booleanValue());
		}
	}

	/**
	 * There are no default values to set.
	 */
	public void setDefaultValues() {
	}

	public String getObjectId() {
		return OBJECT_ID;
	}

	/*
	 * Getters and setters
	 */

	/**
	 * Get last synchronization size
	 * 
	 * @return The size
	 */
	public int getLastSyncSize() {
		return _lastSyncSize;
	}

	/**
	 * Set last synchronization size
	 * 
	 * @param a_Size
	 *            The size
	 */
	public void setLastSyncSize(int a_Size) {
		if (_lastSyncSize != a_Size) {
			_lastSyncSize = a_Size;
			mHasChanged = true;
		}
	}

	/**
	 * Get last synchronization duration
	 * 
	 * @return The duration
	 */
	public long getLastSyncDuration() {
		return _lastSyncDuration;
	}

	/**
	 * Set last synchronization duration
	 * 
	 * @param a_Duration
	 *            The duration
	 */
	public void setLastSyncDuration(long a_Duration) {
		if (_lastSyncDuration != a_Duration) {
			_lastSyncDuration = a_Duration;
			mHasChanged = true;
		}
	}

	/**
	 * Set last synchronization error
	 * 
	 * @param a_Error
	 *            The error
	 */
	public void setLastSyncError(int a_Error) {
		if (_lastSyncError != a_Error) {
			_lastSyncError = a_Error;
			mHasChanged = true;
		}
	}

	/**
	 * Get last synchronization error
	 * 
	 * @return The error
	 */
	public int getLastSyncError() {
		return _lastSyncError;
	}

	/**
	 * Set last synchronization type
	 * 
	 * @param a_Type
	 *            The type
	 */
	public void setLastSyncType(int a_Type) {
		if (_lastSyncType != a_Type) {
			_lastSyncType = a_Type;
			mHasChanged = true;
		}
	}

	/**
	 * Get last synchronization type
	 * 
	 * @return The type
	 */
	public int getLastSyncType() {
		return _lastSyncType;
	}

	/**
	 * Set whether the last synchronization was automatic
	 * 
	 * @param a_Auto
	 *            : auto or manual
	 */
	public void setLastSyncAuto(boolean a_Auto) {
		_lastSyncAuto = a_Auto;
	}

	/**
	 * Get whether the last synchronization was automatic
	 * 
	 * @return : true if auto, false if manual
	 */
	public boolean isLastSyncAuto() {
		return _lastSyncAuto;
	}

	/**
	 * Set last synchronization date
	 * 
	 * @param a_Date
	 *            The date
	 */
	public void setLastSyncDate(long a_Date) {
		if (_lastSyncDate != a_Date) {
			_lastSyncDate = a_Date;
			mHasChanged = true;
		}
	}

	/**
	 * Get last synchronization date
	 * 
	 * @return The date
	 */
	public long getLastSyncDate() {
		return _lastSyncDate;
	}

	/**
	 * The results table must be 4 rows by 3 columns. An unknown id throws code 7, and a missing or
	 * wrongly shaped table throws code 15.
	 */
	public int[][] getLastSyncResults(int a_DbId) throws SyncException {
		final TDataBaseParameters db = findDatabase(_lastSyncDatabases, a_DbId);
		if (db == null) {
			throw new SyncException(7);
		}

		if (db.ResultsValues == null || db.ResultsValues.length != 4
				|| db.ResultsValues[0].length != 3) {
			throw new SyncException(15);
		}

		return db.ResultsValues;
	}

	/**
	 * 
	 * @param a_DbId
	 * @param dir
	 *            : row of the results table
	 * @param elem
	 *            : column of the results table
	 * @return the counter stored in the results table
	 * @throws SyncException
	 */
	public int getLastSyncResultsType(int a_DbId, int dir, int elem)
			throws SyncException {
		final int[][] results = getLastSyncResults(a_DbId);
		// dir must be 0 to 3 and elem 0 to 2, or this throws ArrayIndexOutOfBoundsException.
		return results[dir][elem];
	}

	/**
	 * getNbDatabase
	 * 
	 * @return long : this table's length
	 */
	public long getLastNbDatabases() {
		long result = 0;
		if (_lastSyncDatabases == null) {
			return result;
		}
		result = _lastSyncDatabases.size();
		return result;

	}

	/**
	 * Get a database of the last synchronization results
	 * 
	 * @return : the database at the given index
	 */
	public TDataBaseParameters getLastDatabase(int a_Index) {
		return (TDataBaseParameters) _lastSyncDatabases.get(a_Index);
	}

	/**
	 * Rebuilds the last-sync results from the current databases and does nothing when none are
	 * set. Rows 0 and 2 hold tallies by item type, and rows 1 and 3 count every item of that type.
	 * For example, type 3 with status 200 adds one to [2][1] and one to [3][1].
	 */
	public void determineSyncResult() {
		int dir = -1;
		int elem = -1;
		if (_databases != null) {
			// fill results value with _databases data
			freeDataBases(_lastSyncDatabases);
			_lastSyncDatabases = new ArrayList();

			TDataBaseParameters db;
			TDataBaseParameters newDb;
			int[] dims = { 4, 3 };
			TSyncResult syncResult;
			int error;
			boolean isSlowSync;
			for (int i = 0; i < _databases.size(); i++) {

				db = (TDataBaseParameters) _databases.get(i);

				newDb = new TDataBaseParameters();

				// copy some datas
				newDb.DbId = db.DbId;
				newDb.nSyncTask = db.nSyncTask;
				newDb.LastError = db.LastError;

				newDb.ResultsValues = (int[][]) Array.newInstance(int.class,
						dims);

				isSlowSync = PARSERENUM.SyncMode.isSlowMode(db.nSyncTask);

				SyncProvider.saveSyncLastOperations(_context, newDb.DbId, this._lastSyncDate,
						db.ItemsStatus, mSyncLastOperationsListSize);

				if (db.ItemsStatus != null && db.ItemsStatus.size() > 0) {
					Iterator values = db.ItemsStatus.values().iterator();
					while (values.hasNext()) {
						syncResult = (TSyncResult) values.next();

						if (syncResult != null) {
							if ((syncResult.Type >= 0)
									&& (syncResult.Type < 6)) {
								// for each item update the column depending on
								// the type and the status
								switch (syncResult.Type) {
								case 0:
									dir = 0;
									elem = 0;
									break;

								case 1:
									dir = 2;
									elem = 0;
									break;

								case 2:
									dir = 0;
									elem = 1;
									break;

								case 3:
									dir = 2;
									elem = 1;
									break;

								case 4:
									dir = 0;
									elem = 2;
									break;

								case 5:
									dir = 2;
									elem = 2;
									break;
								default:
									break;
								}

								switch (syncResult.nError) {
								case 200:
									// additions are not counted in slow sync
									if (elem != 0 || !isSlowSync) {
										newDb.ResultsValues[dir][elem]++;
									}
									break;
								case 201:
									// Status 201 is always tallied in column 0, and the total row
									// below uses that same column.
									elem = 0;
									newDb.ResultsValues[dir][elem]++;
									break;
								case 207:
								case 208:
								case 209:
								case 409:
									elem = 2;
									newDb.ResultsValues[dir][elem]++;
									break;
								case 420:
									// The error code depends on the row; 8222 or 0 may be
									// overwritten, and any other code already set is kept.
									if (dir == 0) {
										error = 8224;
									} else {
										error = 8212;
									}
									if (newDb.LastError == 0
											|| newDb.LastError == 8222) {
										newDb.LastError = error;
									}
									if (_lastSyncError == 0) {
										_lastSyncError = error;
									}
									break;
								case 500:
									if (newDb.LastError == 0
											|| newDb.LastError == 8222) {
										newDb.LastError = 8225;
									}
									break;
								case 610:
									newDb.LastError = 0;
									break;
								default:
									break;
								}

								// Every item of type 0 to 5 is counted here, whatever its status.
								newDb.ResultsValues[dir + 1][elem]++;

								// Items with status 500 or 420 do not become the last reported
								// item.
								if (syncResult.nError != 500
										&& syncResult.nError != 420) {
									_lastSyncItemAction = syncResult.Type;
									_lastSyncItemName = syncResult.DisplayName;
								}
							}
						}
					}
				}

				// Any code replaces 0 or 8222, and a code other than 8222 also replaces 8225.
				// Otherwise the first code set is kept.
				if (newDb.LastError != 0) {
					if (_lastSyncError == 0
							|| _lastSyncError == 8222
							|| (newDb.LastError != 8222 && _lastSyncError == 8225)) {
						_lastSyncError = newDb.LastError;
					}
				}

				_lastSyncDatabases.add(newDb);
			}

			mHasChanged = true;
		}
	}

	public void freeDataBases() {
		freeDataBases(_databases);
	}

	private void freeDataBases(ArrayList a_Databases) {
		if (a_Databases != null) {
			a_Databases.clear();
		}
	}

	/**
	 * Reuses the entry for an id that is already listed, so each id appears at most once. All four
	 * fields are overwritten either way.
	 */
	public TDataBaseParameters addDatabase(int a_DbId, int a_nSyncTask,
			Object a_ConnectorParam, TUids[] a_Uids) {
		TDataBaseParameters db = findDatabase(a_DbId);
		if (db == null) {
			db = new TDataBaseParameters();
			if (_databases == null) {
				_databases = new ArrayList();
			}
			_databases.add(db);
		}
		db.DbId = a_DbId;
		db.nSyncTask = a_nSyncTask;
		db.ConnectorParameters = a_ConnectorParam;
		db.Uids = a_Uids;
		return db;
	}

	/**
	 * Find a database using its Database Id from the databases
	 * 
	 * @param dbId
	 *            : the Data base Id to find
	 * @return the database corresponding to the Database Id
	 */
	public TDataBaseParameters findDatabase(int dbId) {
		return findDatabase(_databases, dbId);
	}

	/**
	 * @param databases
	 * @param dbId
	 * @return the database with the given id, or null
	 */
	private TDataBaseParameters findDatabase(ArrayList databases, int dbId) {
		if (databases != null) {

			for (int i = 0; i < databases.size(); i++) {

				TDataBaseParameters db = (TDataBaseParameters) databases.get(i);
				if (db.DbId == dbId) {
					return db;
				}
			}
		}
		return null;
	}

	public int getSyncMode(int a_DbId) throws SyncException {
		final TDataBaseParameters db = findDatabase(a_DbId);
		if (db == null) {
			throw new SyncException(7);
		}

		return db.nSyncTask;
	}

	/**
	 * getDatabases
	 * 
	 * @return Iterator : an iterator over the databases, or null
	 */
	public Iterator getDatabases() {
		return _databases == null ? null : _databases.iterator();
	}

	/**
	 * getNbDatabases
	 * 
	 * @return int : this table's length
	 */
	public int getNbDatabases() {
		return _databases == null ? 0 : _databases.size();
	}

	/**
	 * Get a database of the current synchronization
	 * 
	 * @return : the database at the given index
	 */
	public TDataBaseParameters getDatabase(int index) {
		// Throws NullPointerException if no databases have been added.
		return (TDataBaseParameters) _databases.get(index);
	}

	/**
	 * Indicate if the last sync type was Backup and the sync mode was automatic
	 * 
	 * @return true if the last sync type was Backup and the sync mode was
	 *         automatic
	 */
	public boolean isRegularBackup() {
		return getLastSyncType() == 0 && isLastSyncAuto();
	}

	/**
	 * Indicate if the last sync type was Backup and the sync mode was manual
	 * 
	 * @return true if the last sync type was Backup and the sync mode was
	 *         manual
	 */
	public boolean isManualBackup() {
		return getLastSyncType() == 0 && isLastSyncAuto() == false;
	}

	/**
	 * Indicate if the last sync type was Restore and the sync mode was manual
	 * 
	 * @return true if the last sync type was Restore and the sync mode was
	 *         manual
	 */
	public boolean isManualRestore() {
		return getLastSyncType() == 1 && isLastSyncAuto() == false;
	}

	/**
	 * Indicate if the last sync type was Restore and the sync mode was
	 * automatic
	 * 
	 * @return true if the last sync type was Restore and the sync mode was
	 *         automatic
	 */
	public boolean isAutoRestore() {
		return getLastSyncType() == 1 && isLastSyncAuto();
	}

	public void setSyncLastOperationsListSize(int a_Size) {
		mSyncLastOperationsListSize = a_Size;
	}

	public boolean isBackup() {
		return getLastSyncType() == 0;
	}

	public boolean isManual() {
		return isLastSyncAuto() == false;
	}

	/**
	 * The list is stored as given, not copied, and determineSyncResult reads it.
	 */
	public void setDatabases(ArrayList a_Databases) {
		_databases = a_Databases;
	}

	public ArrayList getLastDatabases() {
		return _lastSyncDatabases;
	}

}
