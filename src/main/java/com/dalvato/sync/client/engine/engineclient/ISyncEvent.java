package com.dalvato.sync.client.engine.engineclient;

/**
 * This interface is used to notify the sync events.
 */
public interface ISyncEvent
{
    /**
     * Callback for sync events.
     * @param aEvent The event type
     * @param aDbId The database id or event value
     * @param aSyncInf The sync information
     * @return true if the synchronisation has to continue
     */
	
	public abstract boolean event( int aEvent,
                                   int aDbId,
                                   TSyncInf aSyncInf);
	
    

} // interface ISyncEvent
