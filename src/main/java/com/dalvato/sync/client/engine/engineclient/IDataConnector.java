package com.dalvato.sync.client.engine.engineclient;

import com.dalvato.sync.client.engine.parser.TDataStore;
import com.dalvato.sync.client.engine.parser.TProperty;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Contract between the sync engine and one local data store. The engine opens, lists ids, reads
 * and writes entries, then closes with the state stream.
 */
public interface IDataConnector
{
    /**
     * Keys of the connector parameter map; SyncLauncher puts IS_FOR_SYNC and UI_PARAMETER_KEY into
     * the map handed to BDataManager.
     */
    public static final String DEVICE_PARAMETER_KEY = "DEVICE";
    public static final String CONNECTOR_PARAM_KEY = "CONNECTOR_PARAM";
    public static final String UI_PARAMETER_KEY = "UI";
    /**
     * SyncLauncher sets this key to false when only counting changes, so a connector can skip work
     * meant for a real session.
     */
    public static final String IS_FOR_SYNC = "SYNC";
    public static final String AUTHENTICATION_KEY = "AUTHENTICATION";
    /**
     * Short keys; keep them stable, since other code looks entries up by these exact strings.
     */
    public static final String SYNC_EVENT = "SE";
    public static final String CANCEL_RESUME = "CR";

    /**
     * Open the database. Called by Sync Engine to open the database
     * @param aOpen The type of openning. First synchronization or after,
     * existing database
     * @return True if create the database, false else
     * 
     * @throws SyncException when the database can't be opened
     * @throws IOException when the database isn't exists
     */
    public abstract boolean open( int aOpen) throws SyncException, IOException;

    /**
     * Initialize the connector. Called by Sync Engine to initialize the 
     * connector
     * @param aDeviceId The device ID
     * @param aDbId The Database ID (this id match our internal ID in SyncInfos)
     * @param aConnectorParameters The connector parameters
     * @param aUIParameters The UI Parameters
     * @throws IOException 
     */
    public abstract void initConnector( Object aDeviceId, 
                                        int aDbId, 
                                        Map aConnectorParameters,
                                        Object aUIParameters) throws IOException;

    /**
     * Close the database. Called by Sync Engine to close it
     * 
     * @param aOut The stream to write the connector state to
     * @throws SyncException when the database can't be closed
     */
    public abstract void close(DataOutputStream aOut) throws SyncException;

    /**
     * Return the list of items IDs. Called by Sync Engine to get all the
     * IDs from the database and for each ID, do some stuff (send it or check
     * it) with {@link IDataConnector#getCount} and {@link  IDataConnector#nextId} 
     * 
     * @throws SyncException if the creation of the list of ids fail
     */
    public abstract void createListIds(boolean aFolders, boolean aAllItems, long aStartSyncDate) throws SyncException;

    /**
     * Use by Sync Engine during {@link IDataConnector#createListIds} to get
     * the count of IDs founded.
     * @return the number of ID in the list
     */
    public abstract int getCount();

    /**
     * Use by Sync Engine during {@link IDataConnector#createListIds} to know
     * if the list contains some folder id.
     * @return <b>true</b> if some folder id are in the list
     */
    public abstract boolean hasNextFolderId();

    
    /**
     * Use by Sync Engine during {@link IDataConnector#createListIds} used to
     * get a Folder ID from the list. If <b>null</b>, the sync engine think that 
     * there is no more folder id to give back to her
     * @return The Folder ID
     */
    public abstract TSyncId nextFolderId();
    
    /**
     * Use by Sync Engine during {@link IDataConnector#createListIds} to know
     * if the list contains some id.
     * @return <b>true</b> if some id are in the list
     */
    public abstract boolean hasNextId();

    /**
     * Use by Sync Engine during {@link IDataConnector#createListIds} used to
     * get an ID from the list. If <b>null</b>, the sync engine think that 
     * there is no more id to give back to her
     * @return The ID
     */
    public abstract String nextId();

    /**
     * Use by Sync Engine during Synchronze phase. Use it to get all the
     * item (ID & parent ID) who has changed
     * 
     * @param  aFolder <b>true</b> to get a folder id
     * @return An <b>TSyncId</b> from the list ID. If <b>null</b> the sync engine
     * think that it's the end of list of item
     * @throws SyncException If a sync error occurs
     */
    public abstract TSyncId nextSyncId( boolean aFolder) throws SyncException;

    /**
     * Get an item from the DB. Called by Sync Engine with the ID specified to
     * get the item and build an WSM item 
     * 
     * @param aId The Id to get the item
     * @param aCmdRef The command reference
     * @param aForSync <b>true</b> if the item is asked for the sync, <b>false</b> else
     * (to use the macro RECORD)
     * @return The Item if the ID is valid, <b>null</b> else
     * @throws SyncException If any error when getting the item
     */
    public abstract TSyncItem getEntry( TSyncId aId,
                                        int aCmdRef,
                                        boolean aForSync) throws SyncException;

    /**
     * Add a new entry in the DB. Called by Sync Engine to add an entry to the
     * database when the item is asked to be added
     * 
     * @param aEntry The entry to add
     * @return The TSyncId of the new id created
     * @throws SyncException 
     * @throws IOException 
     */
    public abstract TSyncId addEntry(TSyncId aParentId, TSyncItem aEntry) throws SyncException, IOException;

    /**
     * Update an entry in the DB. Called by Sync Engine to modify an entry in the
     * database when the item is asked to be updated
     * 
     * @param aEntry The entry to update
     * @param aEntryId The id of the entry to update
     * @return The new hashcode (0 if no need to check)
     * @throws SyncException 
     * @throws IOException 
     */
    public abstract long replaceEntry(TSyncId aEntryId, TSyncItem aEntry) throws SyncException, IOException;

    /**
     * Delete an entry in the DB. Called by Sync Engine to delete an entry in the
     * database when the item is deleted
     * 
     * @param aEntryId The id of the entry to delete
     * @throws SyncException When the entry to delete is an invalid entry
     * @throws IOException 
     */
    public abstract void deleteEntry(TSyncId aEntryId) throws SyncException, IOException;
    
    
    /**
     * Delete an entry in the DB. Called by connector when there is an item delete
     * 
     * @param aEntryId The id of the entry to delete
     */
    public abstract void deleteEntry(String aEntryId) throws SyncException, IOException;
    
    /**
     * Move an entry in the DB. Called by Sync Engine to move an entry from one
     * folder to another. The TSyncId source and the TSyncId destination should 
     * have the same id but different parent id.
     * 
     * @param aSourceEntry The entry to move
     * @param aDestinationEntry The destination of the entry
     * @throws SyncException 
     */
    public abstract void moveEntry(TSyncId aSourceEntry, TSyncId aDestinationEntry) throws SyncException;
     
    /**
     * Return <b>true</b> if the Origin or Target filter is support by this connector
     * @return <b>true</b> if origin or target are support
     */
    public abstract boolean sendDevInf();
    
    /**
     * Return the name of the database. The name is used by the SE to display the
     * name of the database on the server.
     * @return the name of the datbase to display on the server
     */
    public abstract String getLocalName();
      
	
	/**
	 * Gives the connector the data store it serves; getDataStore returns it.
	 */
	public abstract void setDataStore(TDataStore dataStore);
    
    /**
     * Return parameters specify to create the db on the server by Sync Engine.
     * The parameters are the filter space to apply during synchronization 
     * @return parameters specify to create the db on the server
     */
    public abstract String getParameters();

    
    /**
     * Return the capabilities of the connector
     */
    public abstract TConnectorCapabilities getCapabilities();
    
    /**
     * Return fields for filter on the connector.
     * @return <code>TProperty[]</code> that composes sub filter of the <code>DataItem</code> objects
     */
    public abstract TProperty[] getFilterFields();
    
    /**
     * Return parameters specific to filter on the connector.
     * @return <code>String</code> which contains parameters filter of the database
     */
    public abstract String getFilterRecord();
    
    
    /**
     * Restores connector state from a stream, the counterpart of the stream passed to close.
     */
    public abstract void init(HashMap ConnectorParameters, DataInputStream fis ) throws SyncException;
    
    /**
     * Reports the status returned for one item, with the id the response carried for it.
     */
    public abstract void itemStatus(TSyncId aSyncId,String ResponseItemId,int ItemsStatus);
    
    /**
     * Check if the connector has items modifying on the DB
     * @return <code>true</code> if there are some new items, <code>false</code> otherwise
     */
    public abstract boolean hasMoreData();
    
    /**
     * Get an item from the DB with the specified ids
     * @param aId The ids of the item
     * @param aCmdRef The command reference
     * @return The item
     * @throws SyncException If any error when getting the item
     */
    public abstract TSyncItem getEntry(String[] aId, int aCmdRef) throws SyncException;
    
    /**
     * True when the connector relies on the platform's own sync adapter rather than this engine's
     * item exchange.
     */
    public abstract boolean useNatifSyncAdapter();

	/**
	 * Returns the data store set by setDataStore.
	 */
	TDataStore getDataStore();

	/**
	 * Releases what the connector holds once the database is closed.
	 */
	public abstract void terminate();
}
