package com.dalvato.sync.client.engine.engineclient;

/**
 * Structure used to read SyncId status, aID, ... This struct provide an easy way
 * to know more about the SyncId pending status. @link IDataConnector
 * indicate what structure to send for a pending item.
 * 
 * <p>
 * Below a quick list of what this struct can have to really understand this
 * structure:
 * 
 * <ul>
 * <li>_id indicate the id of a pending item.</li>
 * <li>mSyncDate indicate the last sync date of the pending item.</li>
 * <li>mStatus indicate if the pending item is out of sync and need to be send.</li>
 * <li>mUseServerId indicate if the pending item should use the server id.</li>
 * <li>_parentId store parent id of a pending item.</li>
 * <li>_folder indicate if the item is a folder.</li>
 * <li>_inFilter indicate if the pending item is in the filter according to
 * parent one.</li>
 * <li>_parameters Just to store others information's like HashCode</li>
 * </ul>
 * </p>
 */
public class TSyncId
{
    /** The pending item is out of sync */
    public static final int STATUS_FAILED     = 1;

    /** The pending item is in sync */
    public static final int STATUS_ON_SERVER  = 0;

    /**
     * Values for _state. They are separate from the STATUS values, even though both start at 0.
     */
    public static final int STATE_NO_CHANGE   = 0;

    public static final int STATE_NEW         = 1;

    public static final int STATE_UPDATED     = 2;

    public static final int STATE_DELETED     = 3;

    /**
     * Used when an item changes because of a filter; see SupportTruncatedItem.
     */
    public static final int STATE_TRUNCATED   = 4;

    /**
     * The id of an item
     */
    public String   _id;

    /**
     * The sync id of the item
     */
    public String   mSyncId;

    /** The Hashcode of the item */
    public long     _hashcode;

    /**
     * Parent id name
     */
    protected String   _parentId;

    /**
     * Use to decide if the item has been modify and should be send to server.
     * Use by SyncEngine.
     */
    protected long          _modificationDate;

    /**
     * Use to decide if the item is a folder
     */
    protected boolean         _folder;

    /**
     * Use to decide if the item is in filter according parent id when the filter
     * is based on the parent id
     */
    protected boolean         _inFilter;

    /**
     * enable device to decide what to store here
     */
    protected Object          _parameters;

    /**
     * data modifications
     */
    public int           _state;

    /**
     * item status (on server, failed ...). Use to check if the item should be send
     * to server
     */
    protected int        mStatus;

    /**
     * The syncDate
     */
    protected long         mSyncDate;

    /**
     * identify if this item should use the server id
     */
    public boolean           mUseServerId = false;


    /**
     * 
     * @param a_Id
     * @param a_ParentId
     * @param a_Hashcode
     * @param a_Folder
     * @param a_InFilter
     * @param a_Parameters
     */
    public TSyncId( String a_Id,
                          String a_ParentId,
                          long a_Hashcode,
                          boolean a_Folder,
                          boolean a_InFilter,
                          Object a_Parameters )
    {
        super();
        _id = a_Id;
        _parentId = a_ParentId;
        _hashcode = a_Hashcode;
        _folder = a_Folder;
        _inFilter = a_InFilter;
        _parameters = a_Parameters;
        // Starts as on server; the mapping switches it to STATUS_FAILED when the item still has to
        // be sent.
        mStatus = STATUS_ON_SERVER;
    } // TSyncId()


    /**
     * 
     * @param a_Id
     * @param a_SyncId
     * @param a_Hashcode
     * @param a_Folder
     * @param a_InFilter
     * @param a_Status
     */
    public TSyncId( String a_Id,
                          String a_SyncId,
                          long a_Hashcode,
                          boolean a_Folder,
                          boolean a_InFilter,
                          int a_Status )
    {
        // Used by the mapping: the status passed in tells whether the item still has to be sent.
        super();
        _id = a_Id;
        mSyncId = a_SyncId;
        _hashcode = a_Hashcode;
        _folder = a_Folder;
        _inFilter = a_InFilter;
        mStatus = a_Status;
    } // TSyncId()


    /**
     * 
     * @param a_Id
     * @param a_SyncId
     * @param a_Hashcode
     * @param a_Folder
     * @param a_InFilter
     */
    public TSyncId( String a_Id,
                          String a_SyncId,
                          long a_Hashcode,
                          boolean a_Folder,
                          boolean a_InFilter )
    {
        super();
        _id = a_Id;
        mSyncId = a_SyncId;
        _hashcode = a_Hashcode;
        _folder = a_Folder;
        _inFilter = a_InFilter;
        // STATE_NO_CHANGE is 0, the same value as STATUS_ON_SERVER, so the item starts as in sync.
        mStatus = STATE_NO_CHANGE;
    } // TSyncId()


    /**
     * 
     * @param a_Id
     * @param a_Parameters
     */
    public TSyncId( String a_Id,
                          Object a_Parameters )
    {
        // Short constructors: the item is not a folder, has no parent, is in the filter and is in
        // sync. The hashcode and dates are 0 unless given.
        super();
        _id = a_Id;
        _parentId = null;
        _folder = false;
        _inFilter = true;
        _parameters = a_Parameters;
        mStatus = STATE_NO_CHANGE;
    } // TSyncId()


    /**
     * 
     * @param a_Id
     * @param a_ModificationDate
     * @param a_Parameters
     */
    public TSyncId( String a_Id,
                          long a_ModificationDate,
                          Object a_Parameters )
    {
        super();
        _id = a_Id;
        _parentId = null;
        _modificationDate = a_ModificationDate;
        _folder = false;
        _inFilter = true;
        _parameters = a_Parameters;
        mStatus = STATE_NO_CHANGE;
    } // TSyncId()


    /**
     * Creates a new TSyncId instance
     * 
     * @param a_Id The id of the item.
     * @param a_State The state of the item (Id created? updated? or deleted?).
     * @param a_Parameters The parameters
     */
    public TSyncId( String a_Id,
                          int a_State,
                          Object a_Parameters )
    {
        super();
        _id = a_Id;
        _parentId = null;
        _folder = false;
        _inFilter = true;
        _parameters = a_Parameters;
        // _state is set only here; other constructors leave it as STATE_NO_CHANGE.
        _state = a_State;
        mStatus = STATE_NO_CHANGE;
    } // TSyncId()


    /**
     * 
     * @param a_Id
     * @param a_ModificationDate
     * @param a_Hashcode
     */
    public TSyncId( String a_Id,
                          long a_ModificationDate,
                          long a_Hashcode )
    {
        super();
        _id = a_Id;
        _parentId = null;
        _modificationDate = a_ModificationDate;
        _hashcode = a_Hashcode;
        _folder = false;
        _inFilter = true;
        mStatus = STATE_NO_CHANGE;
    } // TSyncId()
    

    /**
     * Get the id of an item
     * 
     * @return the item id
     */
    public String getId()
    {
        return _id;
    } // getId()


    /**
     * Get the parent id of an item
     * 
     * @return the parent id
     */
    public String getParentId()
    {
        return _parentId;
    } // getParentId()


    /**
     * Set the parent id of an item
     * 
     * @param a_ParentId the parent id
     */
    public void setParentId( String a_ParentId )
    {
        _parentId = a_ParentId;
    } // setParentId()


    /**
     * Set the hash code of an item
     * 
     * @param a_HashCode hash code of a item
     */
    public void setHashcode( long a_HashCode )
    {
        this._hashcode = a_HashCode;
    } // setHashcode()


    /**
     * Get the hash code of an item
     * 
     * @return the hash code of an item.
     */
    public long getHashcode()
    {
        return _hashcode;
    } // getHashcode()


    /**
     * Set the modification date of an item
     * 
     * @param a_ModificationDate the modification date
     */
    public void setModificationDate( long a_ModificationDate )
    {
        _modificationDate = a_ModificationDate;
    } // setModificationDate()


    /**
     * Get the modification date of an item
     * 
     * @return the modification date
     */
    public long getModificationDate()
    {
        return _modificationDate;
    } // getModificationDate()


    /**
     * Check if an item is a folder
     * 
     * @return false if not a folder else true
     */
    public boolean isFolder()
    {
        return _folder;
    } // isFolder()


    /**
     * Check if an item is in filter
     * 
     * @return false if not else true
     */
    public boolean isInFilter()
    {
        return _inFilter;
    } // isInFilter()


    /**
     * Just to store others information's like HashCode
     * 
     * @param a_Param use to store others information's like HashCode
     */
    public void setParameters( Object a_Param )
    {
        _parameters = a_Param;
    } // setParameters()


    /**
     * get parameter
     *
     * @return Object the parameters
     */
    public Object getParameters()
    {
        return _parameters;
    } // getParameters()


    /**
     * get the current item state
     * @return the current item state
     */
    public int getState()
    {
        return _state;
    } // getState()


    /**
     * Set the current item state
     * @param a_NewState the current item state
     */
    public void setState(int a_NewState)
    {
        _state = a_NewState;
    } // setState()


    /**
     * Get the sync status of an item
     * 
     * @return the current status of an item
     */
    public int getStatus()
    {
        return mStatus;
    } // getStatus()


    /**
     * Set the sync status of an item
     * 
     * @param a_NewStatus the new item status
     */
    public void setStatus( int a_NewStatus )
    {
        // Values are STATUS_ON_SERVER or STATUS_FAILED; this is separate from the change state set
        // by setState.
        mStatus = a_NewStatus;
    } // setStatus()



    /**
     * Get the sync date
     * 
     * @return The sync date
     */
    public long getSyncDate()
    {
        return mSyncDate;
    } // getSyncDate()


    /**
     * Set the syncDate
     *
     * @param a_SyncDate The sync date
     */
    public void setSyncDate( long a_SyncDate )
    {
        mSyncDate = a_SyncDate;
    } // setSyncDate()
    
    
} // class TSyncId
