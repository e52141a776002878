package com.dalvato.sync.client.engine.engineclient;

import com.dalvato.sync.client.engine.parser.TProperty;

import java.util.LinkedHashMap;

/**
 * This class contains all databases information.
 */

public class TDataBaseParameters
{
    
    /**
     * Proprietary: the item used for filter
     */
    public TProperty[] FilterFields;
    
    /**
     * Proprietary: the filter persistent infomation.
     */
    public String FilterRecord;
    
    /** The database ID. It corresponds the registred ID in BDataManager */
    public int           DbId;

    /** The first sync? */
    public int           FirstSync = 1;

    /** The database task */
    public int           nSyncTask;

    /** Connector parameters */
    public Object        ConnectorParameters;

    /** The conflict resolution rules */
    public int           ConflictRules;

    /** The results */
    public int[][]       ResultsValues;

    /** The Uids of the database (one by current filter) */
    public TUids[]       Uids;
    
    /** The local pendings items status */
    public LinkedHashMap ItemsStatus;
    
    /** The local pendings folder status */
    public LinkedHashMap FoldersStatus;
    
    /* The last error send for this database */
    public int LastError;
    
    /**
     * Per-database state saved between syncs. FirstSync starts at 1. nSyncTask 2001 and 2002 mark
     * loggers, which SyncLauncher leaves out of its counts.
     */
    public TDataBaseParameters()
    {
        super();
    } // TDataBaseParameters()
    
    

} // public class TDataBaseParameters
