package com.dalvato.sync.client.engine.engineclient;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.parser.PARSERENUM;
import com.dalvato.sync.client.engine.parser.TDataStore;
import com.dalvato.sync.client.engine.parser.TProperty;
import com.dalvato.sync.client.mapping.BMappingFactory;
import com.dalvato.utils.BSyncDBLogger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * AB Class : Manage all datas to synchronize
 */
public class BDataManager {
    /** Identify code debug for this class */
    private final static String TAG = "BDatamanager - ";

    /** Close all folders */
    public static final int CLEAR = 1;
    /** Save last sync date for all folders */
    public static final int SAVE = 0;
    /** Nothing action on close folders */
    public static final int NOTHING = 2;

    /** Unknown operation */
    public static final int UNKNOWN = -1;

    /** Id of the db to synchronize */
    private int _dbId;
    
    /** true = only partial datas are sent */
    private boolean _partial;
    /** date of previous sync */
    private long _lastSyncDate;
    /** date of current sync */
    private long _newSyncDate;
    /** true = Resfresh items, first sync */
    private boolean _refresh;
    /** true = Items forced refresh by user */
    private boolean _refreshForced;
    /** true = If server recv 0 items then create them */
    private boolean _refreshIfEmpty;
    /** true = if resume needed */
    private boolean _resume;
    /** true = if suspend needed */
    private boolean _suspend;
    /** Type of sync */
    private int _syncMode;

    /** List of deleted items */
    private Iterator _deletedItems;
    /** Nb of deleted items */
    private int _itemsDeletedCount;
    /** List of replaced items */
    private Iterator _replacedItems;

    /** Handle to the connector interface */
    private IDataConnector _connector;

    /** Mapping between ServerId and ClientId */
    private IMapping _syncIdsMapping;

    /** Listener interface for events */
    private ISyncEvent _syncEvent;

    /** Number of items modified */
    private int _itemsChanges;
    private TConnectorCapabilities _coCapabilities;

    /**
     * Constructor
     * @param a_ConnectorFactory class that create connector
     * @param a_SyncEvent listener to send event
     * @param a_ModeServer if MODE_SERVER then mapping instance will reopen the parser 
     * @param a_Parameters Parameters
     * @param a_DbId Id of the db to synchronize
     * @param a_DataInput the stored persistant data
     * @param a_ClientId clientId of the mapping
     * @param a_Context system context
     * @exception IOException: Error with connector
     */
    public BDataManager(IConnectorFactory a_ConnectorFactory, ISyncEvent a_SyncEvent, boolean a_ModeServer, int a_DbId, HashMap a_Parameters, DataInputStream a_DataInput, String a_ClientId, Object a_Context)
            throws IOException {
        _dbId = a_DbId;
        _syncEvent = a_SyncEvent;
        _connector = a_ConnectorFactory.newConnector(a_DbId, a_Context);
        if (_connector != null) {
            // Init connector
            try {
                // The partial flag is read before the connector reads its own state, in the same
                // order close() writes them: first the flag, then the connector data.
                if (a_DataInput != null) {
                    // restore partial state
                    _partial = a_DataInput.readBoolean();
                }
                _connector.init(a_Parameters, a_DataInput);
            } catch (SyncException e) {
                // set unsuported database
                _connector = null;
            } catch (Exception e) {
                // set error database
                _connector = null;
                if (AppConfig.DEBUG) BSyncDBLogger.error(e);
            }
        }
        if (_connector == null) {
            BSyncDBLogger.error("BDataManager: failed to initialise connector for db " + a_DbId);
            throw new SyncException(22);
        }
        // Check if db support mapping
        _syncIdsMapping = BMappingFactory.createInstance(a_Context, a_DbId, a_ModeServer);
        _itemsChanges = 0;
        _coCapabilities = _connector.getCapabilities();
    }

    /**
     * Remove all entries in the mapping between client and server ids table
     * @param a_Context android context
     * @param a_DbId folder id
     */
    public static void removeMapping(Object a_Context, int a_DbId) {
        // Check if db support mapping
        IMapping mapping = BMappingFactory.createInstance(a_Context, a_DbId, false);
        mapping.removeAll();
    }

    /**
     * Prepare items to sync
     * @param a_SyncTask SYNC_MODE_
     * @param a_Resume if this is a resume operation
     * @exception IOException Error on database
     * @exception SyncException if a open error occur
     */
    public void open(int a_SyncTask, boolean a_Resume) throws SyncException, IOException {
        _resume = a_Resume;
        _syncMode = a_SyncTask;
        // add items in important items list for sync
        if (AppConfig.DEBUG) BSyncDBLogger.debug(TAG + "open() begin");
        if (_connector == null) {
            throw new SyncException(5);
        } else {
            // Only a fresh slow-mode sync forces a refresh; a resumed slow sync keeps the existing
            // mapping.
            if ((!_resume) && (PARSERENUM.SyncMode.isSlowMode(a_SyncTask))) {
                _refresh = true;
            } else {
                _refresh = false;
            }
            if (_syncIdsMapping == null) {
                // Db without handle mapping, just open connector
                // If resume then sync mode is unknown
                // may be handled by the connector
                if (_resume) {
                    _connector.open(225);
                } else {
                    _connector.open(a_SyncTask);
                }
            } else {
                // Save the new sync date
                _newSyncDate = System.currentTimeMillis();
                // The start date is cleared before loading. If a sync is interrupted, the stored
                // start date stays at 0 and the next open() falls into the refresh branch below.
                _syncIdsMapping.setLastStartSyncDate(0);
                if (!_refresh) {
                    if (AppConfig.DEBUG) BSyncDBLogger.debug("Mapping load");
                    // if not a refresh, read previous last sync date
                    _syncIdsMapping.load();
                    if (AppConfig.DEBUG) BSyncDBLogger.debug("Mapping /load");
                    // A stored start date of 0 means the previous sync never reached close(SAVE),
                    // so the mapping is discarded and a full refresh is forced.
                    if (_syncIdsMapping.getLastStartSyncDate() == 0) {
                        _refresh = true;
                        _syncIdsMapping.removeAll();
                    } else {
                        _lastSyncDate = _syncIdsMapping.getLastEndSyncDate();
                    }
                }
                // Open connector, it will parse the database
                int nSyncTask;
                if (_refresh) {
                    nSyncTask = PARSERENUM.SyncMode.toSlowSync(a_SyncTask);
                } else if (_resume) {
                    // If resume then sync mode is unknown
                    // may be handled by the connector                	
                    nSyncTask = 225;
                } else {
                    nSyncTask = a_SyncTask;
                }
                boolean refreshIfEmptyChanges = false;
                try {
                    // The connector's return value asks for a refresh. It is ignored when a
                    // refresh was already decided, so _refreshIfEmpty below is then always true.
                    refreshIfEmptyChanges = _connector.open(nSyncTask);
                    if (!_refresh) _refresh = refreshIfEmptyChanges;
                    else refreshIfEmptyChanges = false;
                } catch (Exception e) {
                    BSyncDBLogger.error("Error opening database " + _connector.getLocalName(), e);
                    throw new SyncException(5);
                }
                if (_refresh) {
                    // for slow or refresh sync on PIM database the client only send a partial datas
                    if ((a_SyncTask == PARSERENUM.SyncMode.ONE_WAY_FROM_SERVER) || (a_SyncTask == PARSERENUM.SyncMode.REFRESH_FROM_SERVER)) {
                        _partial = true; 
                    }
                    if (refreshIfEmptyChanges) {
                        // connector request a refresh only if there is data in the mapping
                        _refreshIfEmpty = !_syncIdsMapping.isEmpty();
                    } else {
                        _refreshIfEmpty = true; 
                    }
                    // Refresh or slow sync, first remove all entries
                    if(_coCapabilities.ClearMappingIfNeeded) {
                        _syncIdsMapping.removeAll();
                    }
                }
            }
        }
    }

    /**
     * count of deleted items recorded from last sync
     * @return count of deleted items recorded from last sync
     */
    public int getItemsDeletedCount() {
        return _itemsDeletedCount;
    }

    /**
     * count of modified items recorded from last sync
     * @return count of modified items recorded from last sync
     */
    public int getItemsChanges() {
        return _itemsChanges;
    }

    /**
     * count of modified folders recorded from last sync
     * @return always 0
     */
    public int getFoldersChanges() {
        return 0;
    }


    /**
     * @return true = If server recv 0 items then create them 
     */
    public boolean refreshIfEmptyChanges() {
        return _refreshIfEmpty;
    }

    /**
     * Check all modications localy in the database
     * @param a_ReturnOnFirstChange if true the method can stop on the fist found change.
     * This optimize the case when some devices wants to know only if there is at least one change
     * @exception SyncException Thow during Check Modifications if an SyncException occur.
     */
    public void checkModifications(boolean a_ReturnOnFirstChange) throws SyncException {
        if (_coCapabilities.UseMapping) {
            checkModificationsWithMapping(a_ReturnOnFirstChange);
        } else {
            checkModificationsWithConnector();
        }
    }

    /**
     * Check all modications localy in the database
     * @exception SyncException Thow during Check Modifications if an SyncException occur.
     */
    public void checkModificationsWithConnector() throws SyncException {
        if ((_syncIdsMapping != null) && (!_refresh)) {
            ArrayList itemsDeleted = new ArrayList();
            ArrayList itemsReplaced = new ArrayList();
            // Load items that need to be stored
            prepareItems();
            TSyncInf syncInf = new TSyncInf();
            syncInf.ItemCount = _connector.getCount();
            // begin of changes check
            if (_syncEvent != null) _syncEvent.event(19, _dbId, syncInf);
            TSyncId item;
            // In this path the connector reports each item's state itself. State 0 only refreshes
            // the mapping, states 1 and 2 are sent as replaced items, and state 3 is sent as a
            // delete.
            while (_connector.hasNextId()) {
                item = _connector.nextSyncId(false);
                if (syncInf != null) {
                    syncInf.SendedItem++;
                    // A progress event goes out every 5 items, and a final one after the loop
                    // reports the exact total.
                    if ((syncInf.SendedItem % 5 == 0) && (_syncEvent != null)) {
                        _syncEvent.event(20, _dbId, syncInf);
                    }
                }
                // A null id ends the scan early, and the items counted so far are kept.
                if (item == null) break;
                if (item.isInFilter()) {
                    // dispatch the item according to its state
                    switch (item.getState()) {
                        case 0:
                            _syncIdsMapping.add(item, true);
                            break;
                        case 1:
                        case 2:
                            itemsReplaced.add(item);
                            // add to mapping
                            _syncIdsMapping.add(item, true);
                            _itemsChanges++;
                            break;
                        case 3:
                            itemsDeleted.add(item);
                            _itemsChanges++;
                            break;
                        default: break;
                    }
                }
            }
            // parse replaced items 
            if ((itemsReplaced != null) && (itemsReplaced.size() > 0)) {
                _replacedItems = itemsReplaced.iterator();
            } else {
                _replacedItems = null;
            }
            
            if ((syncInf != null) && (_syncEvent != null)) {
                // force send of complete count of items sended
                _syncEvent.event(20, _dbId, syncInf);
            }
            _itemsDeletedCount = itemsDeleted.size();
            if (itemsDeleted.size() > 0) {
                _deletedItems = itemsDeleted.iterator();
            } else {
                _deletedItems = null;
            }

        } else {
            // new or update db can't work with connector
            if (_syncIdsMapping != null) {
                _itemsChanges = _connector.getCount(); 
            }
            if (AppConfig.DEBUG) BSyncDBLogger.debug("checkModificationsWithMapping, Refresh");
        }
    }

    /**
     * Check all changes recorded from last sync
     * @param a_ReturnOnFirstChange if true the method can stop on the fist found change.
     * This optimize the case when some devices wants to know only if there is at least one change
     * @exception SyncException Thow during Check Modifications if an SyncException occur.
     */
    private void checkModificationsWithMapping(boolean a_ReturnOnFirstChange) throws SyncException {
        long mark = 0;
        if (AppConfig.DEBUG) {
            mark = System.currentTimeMillis();
            BSyncDBLogger.debug("checkModificationsWithMapping, Start at : " + mark);
        }
        // Change detection runs only when a mapping exists and this is not a refresh; otherwise
        // every local item counts as a change and the connector's count is used as-is.
        if ( (_syncIdsMapping != null) && (!_refresh)) {
            ArrayList items = new ArrayList();
            ArrayList itemsReplaced = new ArrayList();
            // Load items that need to be stored
            prepareItems();
            
            // parse replaced items
            if (AppConfig.DEBUG) BSyncDBLogger.debug("checkModificationsWithMapping, Last modification date = " + _lastSyncDate);
            TSyncId item;
            TSyncInf syncInf = new TSyncInf();
            syncInf.ItemCount = _connector.getCount();
            // begin of changes check
            if (_syncEvent != null) _syncEvent.event(19, _dbId, syncInf);
            // The loop also stops once stop() has set _suspend. Items not yet visited are then
            // absent from the id list, so the deleted-item pass below is skipped to avoid
            // reporting them as deletions.
            while (_connector.hasNextId() && !_suspend) {
                item = _connector.nextSyncId(false);
                if (syncInf != null) {
                    syncInf.SendedItem++;
                    if ((syncInf.SendedItem % 5 == 0) && (_syncEvent != null)) {
                        _syncEvent.event(20, _dbId, syncInf);
                    }
                }
                if (item == null) break;
                // Every visited id is recorded, whether or not it is in the filter, so the
                // deletion pass can tell which mapping entries no longer exist locally.
                items.add(item.getId());
                boolean bResult = false;
                if (!_syncIdsMapping.isEmpty()) {
                    // check if item already in phone and not modified
                    TSyncId tmpItem = _syncIdsMapping.getAndRemove(item.getId());
                    if (tmpItem != null) {
                        // The server id is carried over from the stored entry so a replaced item
                        // is sent with the id the server already knows.
                        item.mSyncId = tmpItem.mSyncId;
                        if (_coCapabilities.UseHashCode) {
                              if (AppConfig.DEBUG) BSyncDBLogger.debug("getNextReplaced() - Id = " + item.getId() + " Old hash code = " + tmpItem.getHashcode() + " New hash code = " + item.getHashcode());
                        }
                    } else {
                        if (_coCapabilities.UseHashCode) {
                               if (AppConfig.DEBUG) BSyncDBLogger.debug("getNextReplaced() - New Id = " + item.getId() + " New hash code = " + item.getHashcode());
                        }
                    }
                    // With hash codes, a changed hash marks an update. Without them, a
                    // modification date newer than _lastSyncDate marks an update. For example,
                    // with a last sync at 1000 and a modification at 1001 the item is
                    // STATE_UPDATED; at exactly 1000 it is unchanged.
                    if (_coCapabilities.UseHashCode) {
                        if (tmpItem == null) {
                            // No item in table
                            _syncIdsMapping.add(item, true);                              
                            bResult = true;
                            item.setState(1);
                        } else if (tmpItem.getHashcode() != item.getHashcode()) {
                            if (AppConfig.DEBUG) BSyncDBLogger.debug(tmpItem.getId() + " UPDATED, Old hashcode = "+ tmpItem.getHashcode() + ", new hashcode = "+ item.getHashcode());
                            // Item has changed
                            _syncIdsMapping.update(item, true);         
                            bResult = true;
                            item.setState(2);
                        } else {
                            // Item not changed
                            _syncIdsMapping.setUnchanged(item);
                            item.setState(0);
                        }
                    } else {
                        if (tmpItem == null) {
                            // No item in table
                            _syncIdsMapping.add(item, true);
                            bResult = true;
                            item.setState(1);
                            if (AppConfig.DEBUG) BSyncDBLogger.debug("getNextReplaced() - Id = " + item.getId() + " Modification date = " + item.getModificationDate() + " STATE_NEW");
                        } else if (item.getModificationDate() > _lastSyncDate) {
                            // Item has changed
                            _syncIdsMapping.update(item, true);
                            bResult = true;
                            item.setState(2);
                            if (AppConfig.DEBUG) BSyncDBLogger.debug("getNextReplaced() - Id = " + item.getId() + " Modification date = " + item.getModificationDate() + " STATE_UPDATED");
                        } else {
                            // Item not changed
                            _syncIdsMapping.setUnchanged(item);
                            item.setState(0);
                            if (AppConfig.DEBUG) BSyncDBLogger.debug("getNextReplaced() - Id = " + item.getId() + " Modification date = " + item.getModificationDate() + " STATE_NO_CHANGE");
                        }
                    }
                } else {
                    // Mapping empty just add the item, do not commit, the FIRST sync
                    // has not been done complete
                    _syncIdsMapping.add(item, true);
                    item.setState(1);
                    bResult = true;
                    if (AppConfig.DEBUG) BSyncDBLogger.debug("getNextReplaced() - Id = " + item.getId() + " Modification date = " + item.getModificationDate() + " STATE_NEW");
                }
                
                // Out-of-filter items are still written to the mapping but are not counted or
                // queued for sending.
                if (item.isInFilter() && bResult) {
                    _itemsChanges++;
                    // test if return or add
                    if (a_ReturnOnFirstChange) {
                        return;
                    }
                    itemsReplaced.add(item);
                }
            }

            if ((itemsReplaced != null) && (itemsReplaced.size() > 0)) {
                _replacedItems = itemsReplaced.iterator();
            } else {
                _replacedItems = null;
            }
            
            if ((syncInf != null) && (_syncEvent != null)) {
                // force send of complete count of items sended
                _syncEvent.event(20, _dbId, syncInf);
            }
            
            // deleted items are not checked when resuming a slow sync
            if (!_suspend && !_syncIdsMapping.isEmpty() && (!_resume || !PARSERENUM.SyncMode.isSlowMode(_syncMode))) {
                ArrayList itemsDeleted = new ArrayList();
                Iterator mappingItems = _syncIdsMapping.getLastEntries();
                if (mappingItems != null) {
                    TSyncId mappingItem;
                    String[] tabItems = new String[items.size()];
                    items.toArray(tabItems);
                    while (mappingItems.hasNext()) {
                        mappingItem = (TSyncId)mappingItems.next();
                        boolean bFind = false;
                        // This is a linear search per mapping entry, so the cost is quadratic in
                        // the item count. A matched slot is nulled so a duplicate id in the
                        // mapping cannot match the same local item twice.
                        for (int nI = 0; nI < tabItems.length; nI++) {
                            if ((tabItems[nI] != null) && (tabItems[nI].compareTo(mappingItem.getId()) == 0)) {
                                bFind = true;
                                tabItems[nI] = null;
                                break;
                            }
                        }
                        if (!bFind) {
                            _itemsChanges++;
                            // test if return or add
                            if (a_ReturnOnFirstChange) {
                                return;
                            }
                            itemsDeleted.add(mappingItem);
                            // Set item delete in database and remove it to mapping
                            mappingItem.setState(3);
                            _syncIdsMapping.delete(mappingItem, true);
                        }
                    }
                }
                // _deletedItems is set only when there are deletions, so an iterator left over
                // from an earlier call is kept when none are found.
                _itemsDeletedCount = itemsDeleted.size();
                if (itemsDeleted.size() > 0) {
                    _deletedItems = itemsDeleted.iterator();
                }
            }
            // Nothing is committed after a suspend, so a resumed check starts from the previous
            // persisted mapping.
            if (!_suspend) {
                _syncIdsMapping.commitIfNeeded();
            }
            if (AppConfig.DEBUG) { 
                long endMark = System.currentTimeMillis();
                BSyncDBLogger.debug("checkModificationsWithMapping, end at : " + endMark);
                BSyncDBLogger.debug("checkModificationsWithMapping, Duration (in ms) : " + (endMark - mark));
            }
        } else {
            // new or update db can't work with connector
            if (_syncIdsMapping != null) {
                _itemsChanges = _connector.getCount(); 
            }
            if (AppConfig.DEBUG) BSyncDBLogger.debug("checkModificationsWithMapping, Refresh (" + (_refresh ? "_refresh" : "no mapping") + ")");
            if (_syncIdsMapping != null) {
                _syncIdsMapping.commitIfNeeded();
            }
        }
    }

    /**
     * Commit the transaction in case of multiple changes on mapping.
     * when all checks done.
     */
    public void commitAll() {
        _syncIdsMapping.commit();
    }

    /**
     * Commit the transaction in case of end change on mapping
     * @param a_Id client id of item
     */
    public void commit(String a_Id) {
        _syncIdsMapping.commit(a_Id);
    }

    /**
     * create items list for sync
     * @exception SyncException if a prepare error occur
     */
    public void prepareItems() throws SyncException {
        long lastSync = 0;
        // A refresh or a user-forced refresh lists all items (date 0); otherwise only changes
        // since the last sync date are listed.
        if (_refresh || _refreshForced) {
            // first sync, create items in phone
            lastSync = 0;
        } else {
            lastSync = _lastSyncDate;
        }
        _connector.createListIds(_refresh, _refreshForced, lastSync);
    }

    /**
     * Get next item to send to phone
     * @param a_FreeSize free size in response
     * @return data
     * @exception SyncException if get entry fail
     */
    public TSyncItem getNextReplaced(int a_FreeSize) throws SyncException {
        TSyncItem result = null;
        // Remaining chunks of a partly sent item are always returned before a new item is taken. A
        // SyncException here is logged and the method falls through to the next item.
        if (_connector.hasMoreData()) {
            try {
                result = _connector.getEntry(null, a_FreeSize, false);
                result.State = 4; 
                return result;
            } catch (SyncException e) {
                if (AppConfig.DEBUG) BSyncDBLogger.error(e);
            }
        }
        if (_refresh) {
            // Refresh all items
            TSyncId item;
            // In a refresh each item is registered in the mapping as new only when the connector
            // returned data for it.
            while (_connector.hasNextId()) {
                item = _connector.nextSyncId(true);
                if (item != null) {
                    if (_syncEvent != null) {
                        TSyncInf syncInf = new TSyncInf();
                        syncInf.ItemId = item.getId();
                        _syncEvent.event(15, _dbId, syncInf);
                    }
                    result = _connector.getEntry(item, a_FreeSize, _partial);
                    if (result != null) {
                    	// add created item to mapping
                        item.setState(1);
                        if (_syncIdsMapping != null) _syncIdsMapping.add(item, true);
                        result.State = 1; 
                    }
                    // A null entry is returned as-is and does not skip ahead to the next id.
                    return result;
                }
            }
        } else if (_replacedItems != null) {
            TSyncId item;
//          fast sync, send upload data then insert it in phone
            while (_replacedItems.hasNext()) {
                item = (TSyncId)_replacedItems.next();
                if (_syncEvent != null) {
                    TSyncInf syncInf = new TSyncInf();
                    syncInf.ItemId = item._id;
                    _syncEvent.event(15, _dbId, syncInf);
                }
                result = _connector.getEntry(item, a_FreeSize, _partial);
                if (result != null) {
                    result.State = item.getState();
                    result.SyncId = item.mSyncId;
                    return result;
                }
            }
        }
        if (AppConfig.DEBUG) BSyncDBLogger.debug("getNextReplaced - no more id");
        // Once this returns null, later calls return null until checkModifications builds a new
        // iterator.
        _replacedItems = null;
        return null;
    }

    /**
     * @return Next deleted item and remove them in the persistant layer
     */
    public TSyncId getNextDeleted() {
        TSyncId item = null;
        // Nothing is returned during a refresh, and the iterator is dropped at the first empty or
        // refresh call.
        if ((_deletedItems != null) && !_refresh && _deletedItems.hasNext()) {
            item = (TSyncId)_deletedItems.next();
        } else {
            _deletedItems = null;
        }
        return item;
    }

    /**
     * Return next move item
     * @return move item
     */
    public TSyncItem getNextMoved() {
        // no move manager
        return null;
    }

    /**
     * Remove all items sent to client and get mapping id
     * @param a_Action Action to preform on modifications detected. Can be one of BDataManager.CLEAR,
     *          BDataManager.SAVE, BDataManager.NOTHING
     * @param a_ItemsSuspendInf list of items suspend
     * @param a_FoldersSuspendInf list of folders suspend
     * @param a_DataOutput DataOutputStream in which the folders can write data
     */
    public void close(int a_Action, HashMap a_ItemsSuspendInf, HashMap a_FoldersSuspendInf, DataOutputStream a_DataOutput) {
        if (_syncIdsMapping != null) {
            if (a_Action == CLEAR) {
                if(_coCapabilities.ClearMappingIfNeeded) {
                    _syncIdsMapping.removeAll();
                }
            } else if (a_Action == SAVE) {
                // remove all suspend action
                // remove items in mapping
                if (a_ItemsSuspendInf != null)
                {
                    Iterator enumeration = a_ItemsSuspendInf.keySet().iterator();
                    String key;
                    TSyncResult syncResult;
                    while (enumeration.hasNext())
                    {
                        key = (String)enumeration.next();
                        syncResult = (TSyncResult)a_ItemsSuspendInf.get(key);
                        // Suspended items with status 2 or 213 are removed from the mapping so
                        // they are picked up again next sync.
                        if ((syncResult.nError == 2) || (syncResult.nError == 213)) {
                            // remove item in phone
                            _syncIdsMapping.removeWithValue(syncResult.Id);
                        }
                    }
                }
                // remove folders in mapping
                if (a_FoldersSuspendInf != null)
                {
                    Iterator enumeration = a_FoldersSuspendInf.keySet().iterator();
                    String key;
                    TSyncResult syncResult;
                    while (enumeration.hasNext())
                    {
                        key = (String)enumeration.next();
                        syncResult = (TSyncResult)a_FoldersSuspendInf.get(key);
                        if ((syncResult.nError == 2) || (syncResult.nError == 213)) {
                            // remove item in phone
                            _syncIdsMapping.removeWithValue(syncResult.Id);
                        }
                    }
                }
                // Connectors that do not use the mapping still have it cleared, but the sync dates
                // below are saved, so the next open() is not forced into a refresh.
                if (!_coCapabilities.UseMapping && _coCapabilities.ClearMappingIfNeeded) {
                    _syncIdsMapping.removeAll();
                }
                // Saving a non-zero start date marks the sync as complete; open() tests for this
                // to decide between incremental sync and refresh.
                _syncIdsMapping.setLastStartSyncDate(_newSyncDate);
                _syncIdsMapping.setLastEndSyncDate(System.currentTimeMillis());
                _syncIdsMapping.save();
            }
        }
        try {
            if (a_DataOutput != null) {
                // The flag is written before the connector state, matching the read order in the
                // constructor.
                a_DataOutput.writeBoolean(_partial);
            }
            _connector.close(a_DataOutput);
        } catch (SyncException e) {
            if (AppConfig.DEBUG) BSyncDBLogger.error(e);
        } catch (IOException e) {
            if (AppConfig.DEBUG) BSyncDBLogger.error(e);
        }
        // The connector is terminated even when close() failed, and _partial is reset for the next
        // sync.
        _connector.terminate();
        _partial = false;
    }

    /**
     * Refresh them
     *
     */
    public void refresh() {
        _refresh = true;
        _refreshForced = true;
        _itemsChanges = 0;
        if (_replacedItems != null) {
            _replacedItems = null;
        }
        // The count is taken after the mapping is cleared so every connector item counts as a
        // change.
        if (_coCapabilities.ClearMappingIfNeeded && (_syncIdsMapping != null)) {
            _syncIdsMapping.removeAll();
        }
        _itemsChanges = _connector.getCount();
    }

    /**
     * @return true = Resfresh items recorded from last sync or from beginning.
     */
    public boolean isResfresh() {
        return _refresh;
    }    
    
    /**
     * @return last sync date
     */
    public long getLastSyncDate() {
        return _syncIdsMapping == null ? 0:_syncIdsMapping.getLastStartSyncDate();
    }

    /**
     * @return date of current sync
     */
    public long getNewSyncDate() {
        return _newSyncDate;
    }

    /**
     * Delete one entry
     * @param a_Id Client id
     * @return status of operation
     * @exception IOException Error on database
     */
    public int deleteEntry(String a_Id) throws IOException {
        // The default status is returned when there is no mapping or the connector delete fails.
        // On failure the mapping entry is kept.
        int result = 8200;
        if (_syncIdsMapping != null) {
            try {
                // The mapping entry is removed only after the connector delete succeeded.
                _connector.deleteEntry(a_Id);
                _syncIdsMapping.removeWithValue(a_Id);
                result = 0;
            } catch (SyncException e) {
                if (AppConfig.DEBUG) BSyncDBLogger.error(e);
            }
        }
        return result;
    }

    /**
     * Move an entry
     * @param a_Id Client id of the item moved
     * @param a_ClientParentId Client id of the new parent
     * @param a_ServerParentId Server id of the new parent
     * @return status of operation
     */
    public int moveEntry(String a_Id, String a_ClientParentId, String a_ServerParentId) {
        // no move manager
        return 0;
    }

    /**
     * Replace an entry
     * @param a_Entry the entry to update
     * @return status of operation
     * @exception IOException Error on database
     */
    public int replaceEntry(TSyncItem a_Entry) throws IOException {
        int result = 201;
        if (_syncIdsMapping == null) {
            // no mapping support really difficult ...
            try {
                _connector.addEntry(null, a_Entry);
            } catch (SyncException e) {
                if (AppConfig.DEBUG) BSyncDBLogger.error(e);
                // Exception types 18 and 19 map to statuses 420 and 424; anything else maps to
                // 500.
                if (e.getExceptionType() == 18) {
                    result = 420; 
                } else if (e.getExceptionType() == 19) {
                    result = 424;
                } else {
                    result = 500; 
                }
                return result;
            }
            if (a_Entry.Truncated) {
                result = 213;
            }
        } else {
            TSyncId item;
            boolean bFound = false;
            // A missing or empty client id, or one not in the mapping, is treated as an add.
            if ((a_Entry.ClientId != null) && (a_Entry.ClientId.length() > 0)) {
                if (!_syncIdsMapping.exist(a_Entry.ClientId)) {
                    bFound = false;
                } else {
                    bFound = true;
                }
            }
            if (bFound) {
                try {
                    long hashCode = _connector.replaceEntry(null, a_Entry);
                    if (_coCapabilities != null) {
                        if (_coCapabilities.UseHashCode) {
                         // The stored hash is refreshed only for hash-based connectors. Otherwise
                         // the next modification-date check handles the item.
                         _syncIdsMapping.update(a_Entry.ClientId, a_Entry.ServerId, hashCode, 0, System.currentTimeMillis());
                        }
                    }
                    result = 200;
                } catch (SyncException e) {
                    if (AppConfig.DEBUG) BSyncDBLogger.error(e);
                    if (e.getExceptionType() == 18) {
                        result = 420; 
                    } else {
                        if (e.getExceptionType() == 21) {
                            // Exception type 21 drops the mapping entry so the item is not
                            // replaced again under a stale client id.
                            _syncIdsMapping.removeWithValue(a_Entry.ClientId);
                        }
                        result = 500; 
                    }
                }
            } else {
                try {
                    item = _connector.addEntry(null, a_Entry);
                } catch (SyncException e) {
                    if (AppConfig.DEBUG) BSyncDBLogger.error(e);
                    if (e.getExceptionType() == 18) {
                        result = 420; 
                    } else {
                        result = 500;
                    }
                    return result;
                }
                if (item != null) {
                    // The client id created locally is written back into the entry so the caller
                    // can return it to the server.
                    a_Entry.ClientId = item.getId();
                    item.mSyncId = a_Entry.SyncId;
                    item.setSyncDate(System.currentTimeMillis());
                    _syncIdsMapping.add(item);
                } else {
                    // A null item with a truncated entry gives 213, and without truncation gives
                    // 500; in both cases nothing is added to the mapping.
                    if (a_Entry.Truncated) {
                        result = 213;
                    } else  {
                        result = 500;
                    }
                }
            }
        }
        return result;
    }

    /**
     * @return true if the backend supports truncated items
     */
    public boolean supportTruncatedItem() {
        return _coCapabilities.SupportTruncatedItem;
    }

    /**
     * @return true if the backend support only one item per package
     */
    public boolean oneItemPerPackage() {
        return _coCapabilities.OneItemPerPackage;
    }

    /**
     *  Inform the database that the operation get status message
     *  @param a_Id the item to remove from the active items
     *  @param a_nError status of the operation
     */
    public void itemStatus(TSyncId a_Id, int a_nError) {
        // inform the database's connectors about the add status
        _connector.itemStatus(a_Id, null, a_nError);
    }

   /**
     *  Inform the database that the operation get error and mapping is used
     *  @param a_Id the Id Generated to insert in mapping table
     */
    public void itemStatusError(String a_Id) {
        if ((_syncIdsMapping != null) && (a_Id != null)) {
            // Set status to error
            TSyncId syncId = _syncIdsMapping.get(a_Id);
            if (syncId != null) {
                if (_refresh) {
                    // SlowSync or First sync add item in mapping
                    syncId.setState(1); // add state in mapping
                }
                syncId.setStatus(1); // set error in status
                commit(syncId.getId()); // commit error
            }
        }
    }

    /**
     *  Inform the database that the operation get status message
     *  @param a_Cmd The command invoked
     *  @param a_ClientId the client primary key
     *  @param a_ServerId the server primary key
     *  @param a_nError Error to transmit
     */
    public void itemStatus(int a_Cmd, String a_ClientId, String a_ServerId, int a_nError) {
        // Command 3 (delete) is committed without looking up the mapping.
        if (a_Cmd == 3) {
            // delete command
            _connector.itemStatus(new TSyncId(a_ClientId, 3, null), a_ServerId, a_nError);
            if (_syncIdsMapping != null) commit(a_ClientId);
        } else  {
            if (_syncIdsMapping != null) {
                TSyncId syncId = _syncIdsMapping.get(a_ClientId);
                if (syncId == null) {
                    // An id the mapping does not know is reported to the connector as a new entry.
                    syncId = new TSyncId(a_ClientId, null);
                    syncId.setState(1); // add state in mapping                    
                } else {
                    if (_refresh) {
                        // SlowSync or First sync add item in mapping
                        syncId.setState(1); // add state in mapping
                    }
                }
                // error set status to error
                if (a_nError >= 500) {
                    syncId.setStatus(1); //     set error in status
                }
                // Statuses 215 and 213 are not committed. Status 420 is committed as unchanged
                // state 0.
                if ((a_nError != 215) && (a_nError != 213)) {
                    if (a_nError == 420) {
                        syncId.setState(0);
                    }
                    commit(a_ClientId);
                }
                _connector.itemStatus(syncId, a_ServerId, a_nError);
            }
        }
    }

    /**
     * @return Local name
     */
    public String getLocalName() {
        return _connector.getLocalName();
    }

    /**
     * @return Remote name
     */
    public String getRemoteName() {
        // This returns the local name too.
        return _connector.getLocalName();
    }

    /**
     * Return the connector's parameters
     * @return the connector's parameters
     */
    public String getParameters() {
        return _connector.getParameters();
    }

    /**
     * Return the filter query
     * @return Filter Query
     */
    public String getFilterRecord() {
        return _connector.getFilterRecord();
    }

    /**
     * Return the filter fields in the field
     * @return the filter field
     */
    public TProperty[] getFilterFields() {
        return _connector.getFilterFields();
    }

    /**
     * Return the data store attached to the database
     * @return the data store
     */
    public TDataStore getDataStore() {
        return _connector.getDataStore();
    }

    /**
     * Add the meta data store to connector
     * @param a_DataStore the data store of the database
     */
    public void setDataStore(TDataStore a_DataStore) {
        _connector.setDataStore(a_DataStore);
    }

    /**
     * @return true if the devinf must be sent in the client
     */
    public boolean sendDevInf() {
        return _connector.sendDevInf();
    }

    /**
     * @return true if the connector uses the mapping
     */
    public boolean useMapping() {
        return _coCapabilities.UseMapping;
    }

    /**
     * @return true if the mapping must be sent
     */
    public boolean sendMapping() {
        return _coCapabilities.SendMapping;
    }

    /**
     * Call by connector when partial entries sent to client
     * @return true if soft deleted is used
     */
    public boolean useSoftDelete() {
        return _coCapabilities.UseSoftDelete;
    }

    /**
     * Get the complete data set for item to client
     * @param a_Id Client Id 
     * @param a_FreeSize free size in response
     * @return data
     * @exception SyncException if get entry fail
     */
    public TSyncItem getEntry(String a_Id, int a_FreeSize) throws SyncException {
        TSyncItem result = null;
        if (_connector.hasMoreData()) {
            try {
                result = _connector.getEntry(null, a_FreeSize, false);
            } catch (SyncException e) {
                if (AppConfig.DEBUG) BSyncDBLogger.error(e);
            }
        } else {
            result = _connector.getEntry(new String[] { a_Id }, a_FreeSize);
        }
        return result;
    }

    /**
     * Get the complete data set for item to client
     * @param a_Id Array of Client Ids 
     * @param a_FreeSize free size in response
     * @return data
     * @exception SyncException if get entry fail
     */
    public TSyncItem getEntry(String[] a_Id, int a_FreeSize) throws SyncException {
        if (_connector.hasMoreData()) {
            try {
                return _connector.getEntry(null, a_FreeSize, false);
            } catch (SyncException e) {
                if (AppConfig.DEBUG) BSyncDBLogger.error(e);
            }
        }
        // The id array is used only when no pending chunk remains.
        return _connector.getEntry(a_Id, a_FreeSize);
    }

    /**
     * Stop current operation in case of timer expired
     */
    public void stop() {
        _suspend = true;
    }

    /**
     * get the matching item between the client id and server id from the server mapping table
     * @param a_SyncId - Server id
     * @return client id
     */
    public String getItemIdWithSyncId(String a_SyncId) {
        return _syncIdsMapping.getItemIdWithSyncId(a_SyncId);
    }

    /**
     * replace an item in the mapping
     * @param a_ItemId client id
     * @param a_SyncId Server id
     * @param a_HashCode Hash of the item
     * @param a_Status Item status
     */
    public void replaceMapEntry(String a_ItemId, String a_SyncId, int a_HashCode, int a_Status) {
        // A last-modification value of 0 is passed here.
        _syncIdsMapping.update(a_ItemId, a_SyncId, a_HashCode, a_Status, 0);
    }

    /**
     * Remove an item in the mapping
     * @param a_SyncId item to delete
     */
    public void removeMapEntry(TSyncId a_SyncId) {
        _syncIdsMapping.delete(a_SyncId);
    }
    
    public void dumpMapping() {
        _syncIdsMapping.dump();
    }
}
