package com.dalvato.sync.client.engine.engineclient;

import java.util.Iterator;

/**
 * interface for mapping related operation.
 */
public interface IMapping
{
	
	/**
	 * Use for initial Sync @see BSyncTask#INITIAL_SYNC Save the SyncId. It's to used when SyncId is call for first
	 * @param aId - the entry SyncId
	 */
	public abstract void add(TSyncId aId);
	
	/**
	 * Save the SyncId. It's to used when SyncId is call for first
	 * @param aId -  the entry SyncId
	 * @param initialSync - indicate if we are in the initial Sync
	 */
	public abstract void add(TSyncId aId, boolean initialSync);
	
	/**
	 * Use for initial Sync @see BSyncTask#INITIAL_SYNC Update the SyncId with a new Status
	 * @param aId - the entry SyncId
	 */
	public abstract void update(TSyncId aId);
	
	/**
	 * Update the SyncId with a new Status
	 * @param aId - the entry SyncId
	 * @param initialSync - indicate if we are in the initial Sync
	 */
	public abstract void update(TSyncId aId, boolean initialSync);
	
	/**
	 * Update the String SyncId
	 * @param aKey Primary key
	 * @param aMappingId Received item Id
	 * @param aSyncDate
	 * @param aStatus Item's status
	 * @param aHac The file hashcode
	 */
	public abstract void update(String aKey, String aMappingId, long aSyncDate, int aStatus, long aHac);
	
	/**
	 * used in SendThread and AddThread to set the item unchanged after sending to server
	 * @param aId TSyncId to update
	 */
	public abstract void setUnchanged( TSyncId aId);
	
	/**
	 * Use for initial Sync @see BSyncTask#INITIAL_SYNC Delete the SyncId with a new Status
	 * @param aId - the entry SyncId
	 */
	public abstract void delete(TSyncId aId);
	
	/**
	 * Delete the SyncId with a new Status
	 * @param aId - the entry SyncId
	 * @param initialSync - indicate if we are in the initial Sync
	 */
	public abstract void delete(TSyncId aId, boolean initialSync);
	
	
	/**
	 * Call when the status of an id needs to be resetted
	 * @param aId the TSyncId to reset 
	 */
	public void removeWithValue(String aId);
	
	/**
	 * Get the syncId not deleted from a given id   * 
	 * @param aId an id
	 * @return return the TSyncId when found, return null otherwise    
	 */
	public abstract TSyncId get(String aId);
	
	/**
	 * Get and remove the syncId not deleted from a given id   * 
	 * @param aId an id
	 * @return return the TSyncId when found, return null otherwise    
	 */
	public abstract TSyncId getAndRemove(String aId);
	
	/**
	 * Save the TSyncId map.
	 */
	public abstract void save();
	
	/**
	 * Load the TSyncId map.
	 */ 
	public abstract void load();
	
	/**
     * Get the last sync end date. It's the last check sync date updates when a Sync finished 
     *
     * @return The last time sync
     */
    public abstract long getLastEndSyncDate();
    
    /**
     * Get the last sync start date.when a Sync start for sending all the not already send items (STATUS_FAILED) 
     *
     * @return The last time sync
     */
    public abstract long getLastStartSyncDate();
    
    /**
     * Set the last sync end date. It's the last check sync date updates when a Sync finished 
     *
     * @param aLastSyncDate The last check sync date for item exchanged
     */
    public abstract void setLastEndSyncDate(long aLastSyncDate);
    
    /**
     * Set the last sync start date.when a Sync start for sending all the not already send items (STATUS_FAILED) 
     *
     * @param aLastSyncDate The last start sync date for item exchanged
     */
    public abstract void setLastStartSyncDate(long aLastSyncDate);
    
    /**
     * clear the entire mapping
     */
    public abstract void removeAll();
    
    /**
     * Check if the mapping file is empty
     * @return true if empty
     */
    public boolean isEmpty();
    
    /**
     * Dump the TSyncId map. Used to debug
     */
    public abstract void dump();
    
	/**
	* Get the item id of a syncId. 
	* @param aId the syncId
	* @return The item id
	*/
	public String getItemIdWithSyncId( String aId);
	
	/**
     * Commit the mapping if no commits operations was made for a long time
     */
	public abstract void commitIfNeeded();
	
	/**
     * Commit the mapping
     */
	public abstract void commit();
	
	/**
     * Commit the mapping
     * @param aSyncDBName DB Name
     */
	public abstract void commit( String aSyncDBName);
	
	/**
	 * Get the last entries of the mapping
	 * @return an iterator on the last entries
	 */
	public abstract Iterator getLastEntries();
	
	/**
	 * Used to check the existence of an item into Mapping
	 * @param synId
	 * @return true if the item exists
	 */
	public abstract boolean exist(String synId);
	

} // interface IMapping
