package com.dalvato.sync.client.engine.engineclient;

public class TMappingEntry
{
	
	/** The serverId */
    public String ServerId;

    /** The last time we sent the item */
    public long    SyncDate;


    /**
     * Server id and last send time for one mapped item; fields start as null and 0.
     */
    public TMappingEntry()
    {
        super();
    } // TMappingEntry()
    
    
} // class TMappingEntry
