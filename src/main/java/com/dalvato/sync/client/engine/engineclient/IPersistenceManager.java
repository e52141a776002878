package com.dalvato.sync.client.engine.engineclient;

/**
 * An interface of persistence manager. It uses to store/retrieve objects to
 * past synchro.
 */
public interface IPersistenceManager
{
    /**
     * Save a persistent object.
     * 
     * @param aObject Object to save.
     */
    public abstract void save( BPersistentObject aObject );

    /**
     * Load an persistent object.
     * 
     * @param aObject Object to load.
     */
    public abstract void load( BPersistentObject aObject );

    /**
     * Check if a persistent object exists.
     * 
     * @param aObject Object to check.
     * @return true if an occurence of the object exists, false otherwise
     */
    public abstract boolean alreadyExist( BPersistentObject aObject );

    /**
     * Clean save in persistance mechanism for the object
     * 
     * @param aObject Object to clean
     */
    public abstract void clean( BPersistentObject aObject );

    /**
     * Get the size of the object.
     * 
     * @param aObject Object to get the size.
     */
    public abstract int getSize( BPersistentObject aObject );

} // interface IPersistenceManager
