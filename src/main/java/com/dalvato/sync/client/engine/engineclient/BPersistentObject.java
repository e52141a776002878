/*
 * Base for objects that a persistence manager can load, save and clean. The manager is created
 * from the context at construction, and load, save and clean pass this object to it. Subclasses
 * supply the storage id and the stream format. The changed and loaded flags are plain state that
 * subclasses and the manager set.
 */
package com.dalvato.sync.client.engine.engineclient;

import com.dalvato.sync.client.dao.BPersistenceManagerFactory;

public abstract class BPersistentObject
{

	protected boolean _loadedSuccesfully;
	
	protected boolean _hasChanged;
	
	protected IPersistenceManager _persistenceManager;

	protected BPersistentObject(Object aContext){
		_persistenceManager = BPersistenceManagerFactory.createInstance(aContext);
	}
	
	public boolean hasChanged(){
		return _hasChanged;
	}
	
	public boolean isLoadSuccessfully(){
		return _loadedSuccesfully;
	}
	
	public void setHasChanged(boolean aHasChanged){
		_hasChanged = aHasChanged;
	}
	
	public void load (){
		_persistenceManager.load(this);
	}
	
	public void save (){
		_persistenceManager.save(this);
	}
	
	/**
	 * The base class has no custom id and ignores any prefix; subclasses may override both.
	 */
	public String getCustomizedObjectId(){
		return null;
	}
	
	public void setObjectIdCustomPrefix(String aObjectIdPrefix){
		
	}
	public abstract String getObjectId();
	
	public abstract void setDefaultValues();
	
	public abstract void readInfosFromInputStream(java.io.DataInputStream dis) throws java.io.IOException;
	
	public abstract void writeInfosToOutputStream(java.io.DataOutputStream dos) throws java.io.IOException;
	
	public void setLoadedSuccesfully(boolean aloadedSuccesfully)
	{
		_loadedSuccesfully = aloadedSuccesfully;
	}
	
	public void clean(){
		_persistenceManager.clean(this);
	}

}
