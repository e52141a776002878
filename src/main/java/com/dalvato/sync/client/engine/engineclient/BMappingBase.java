/*
 * Keeps a per-type sync-id mapping in which buffered add, update and delete requests wait in
 * _syncIds until commit(String) replays them through the unbuffered add, update or delete. Each
 * buffered request is keyed by the TSyncId's _id, so a later request for the same id replaces the
 * earlier one, and the entry's _state at commit time decides which operation runs. Sync start and
 * end dates are plain stored values. getLastEntries and getAndRemove read a separate _syncIdsMap,
 * and both return null while that map is absent.
 */
package com.dalvato.sync.client.engine.engineclient;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.config.AndroidDBLogger;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Base {@link IMapping} implementation keeping buffered sync ids until they are committed.
 */
public abstract class BMappingBase implements IMapping
{
	//------------------------------------------------------------------------------------------------------------
	// protected variables
	// -----------------------------------------------------------------------------------------------------------

	protected String mDbId;
	
	protected boolean _empty = true;
	
	protected boolean mModeServer;

	protected long _lastStartSyncDate;

	protected long _lastEndSyncDate;
	
	/**
	 * Pending buffered entries, keyed by id, waiting for commit.
	 */
	protected HashMap _syncIds = new HashMap();
	
	protected HashMap _syncIdsMap;
	
	/**
	 * The contact type becomes the mapping's id as a decimal string, so type 3 gives "3".
	 */
	public BMappingBase(Object aContext, int mContactType, boolean aModeServer)
	{
		super();
		mDbId = Integer.toString(mContactType);
		mModeServer = aModeServer;
	}

	/**
	 * Remove the given Id from the list of synch Id and return it to the caller
	 */
	public TSyncId getAndRemove( String aId)
	{
		return _syncIdsMap == null ? (TSyncId) null : (TSyncId) _syncIdsMap.remove(aId);
	}

	/**
	 * Returns an iterator that points to the last entries found in this mapping 
	 */
	public Iterator getLastEntries()
	{
		Iterator iterator = null;
		// An empty map is treated like a missing one, so callers get null rather than an empty
		// iterator.
		if( _syncIdsMap == null || _syncIdsMap.size() == 0)
		{
			return null;
		}
		iterator = _syncIdsMap.values().iterator();
		// Dropping the map means the entries can be iterated only once; a second call returns null
		// until _syncIdsMap is set again.
		_syncIdsMap = null;
		return iterator;
	}

	public long getLastStartSyncDate()
	{
		return _lastStartSyncDate;
	}

	public long getLastEndSyncDate()
	{
		return _lastEndSyncDate;
	}
	
	public void setLastStartSyncDate(long aLastStartSyncDate)
	{
		_lastStartSyncDate = aLastStartSyncDate;
	}
	
	public void setLastEndSyncDate(long aLastEndSyncDate)
	{
		_lastEndSyncDate = aLastEndSyncDate;
	}

	public boolean isEmpty()
	{
		return _empty;
	}

	/**
	 * @see #add(TSyncId)
	 */
	public void add(TSyncId aSyncId, boolean aBuffered)
	{

		// Buffered requests are only recorded here; they take effect when commit is called with
		// the same id.
		if(aBuffered)
		{
			_syncIds.put(aSyncId._id, aSyncId);
			if (AppConfig.DEBUG){
				AndroidDBLogger.debug("addSyncInf() - Buffered, Add Id = " + aSyncId.getId() + " Hash code = " + aSyncId.getHashcode());
			}
		}
		else
		{
			add(aSyncId);
		}
	}	

	public TSyncId get( String aId)
	{
		return _syncIds == null ? (TSyncId) null : (TSyncId) _syncIds.get(aId);
	}

	/**
	 * @see #delete(TSyncId)
	 */
	public void delete(TSyncId aSyncId, boolean aBuffered)
	{
	    if(aBuffered)
	    {
	    	// Deletes share the same pending map as adds and updates, so a buffered delete
	    	// replaces any pending add or update for that id.
	    	_syncIds.put(aSyncId._id, aSyncId);
	    	if (AppConfig.DEBUG){
				AndroidDBLogger.debug("BMapping - delete() - Buffered, Delete Id = " + aSyncId.getId() + " Hash code = " + aSyncId.getHashcode());
	    	}
	    }
	    else
	    {
	        delete(aSyncId);
	    }
	}
	
	public void update(TSyncId aSyncId, boolean aBuffered)
	{
	    if(aBuffered)
	    {
	    	_syncIds.put(aSyncId._id, aSyncId);
	    	if (AppConfig.DEBUG){
				AndroidDBLogger.debug("BMapping - update() - Buffered, Update Id = " + aSyncId.getId() + " Hash code = " + aSyncId.getHashcode());
	    	}
	    }
	    else
	    {
	        update(aSyncId);
	    }
	}

	public void update(TSyncId aSyncId)
	{
		// Unpacks the entry into the five-argument update, narrowing the hashcode with an int
		// cast.
		update(aSyncId.getId(), aSyncId.mSyncId, (int) aSyncId.getHashcode(), aSyncId.getStatus(), aSyncId.getSyncDate());
	}
	
	public void setUnchanged( TSyncId aSyncId)
	{
		
	}
	
	/**
	 * @see IMapping#commit(String)
	 */
	public void commit( String aId)
	{
		if (AppConfig.DEBUG){AndroidDBLogger.debug("BMapping, commit() - Id = " + aId);}
		// A null or empty id is a no-op, as is an id with nothing pending.
		if( aId == null || aId.length() == 0)
		{
			return;
		}
		// Removing before dispatch means each buffered entry is committed at most once.
		TSyncId syncId = (TSyncId) _syncIds.remove(aId);
		if(syncId == null)
		{
			if (AppConfig.DEBUG){AndroidDBLogger.debug("BMapping, commit() - Id = " + aId + "doesn't exist");}
			return;
		}
		// The sync date is stamped with the commit time, not the time the request was buffered.
		syncId.setSyncDate(System.currentTimeMillis());
		// state: 1 = add, 2 = update, 3 = delete
		switch(syncId._state)
		{
		case 1 : 
			add(syncId); break;
		case 2 : 
			update(syncId); break;
		case 3 : 
			delete(syncId); break;
		default:
		    if (AppConfig.DEBUG){AndroidDBLogger.debug("BMapping, commit() - unknown state");}
		    break;
		}
	}

	public void commitIfNeeded()
	{
		
	}
	
}
