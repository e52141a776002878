package com.dalvato.sync.client.dao;

import com.dalvato.sync.client.dao.file.BPersistenceManager;
import com.dalvato.sync.client.engine.engineclient.IPersistenceManager;

public class BPersistenceManagerFactory {
    /**
     * Creates an IPersistenceManager instance with the given parameter
     */
    public final static IPersistenceManager createInstance(Object a_Parameter){
        // The parameter is passed through unchecked; BPersistenceManager casts it to Context, so
        // any other type fails there.
        return new BPersistenceManager(a_Parameter); 
    }
}
