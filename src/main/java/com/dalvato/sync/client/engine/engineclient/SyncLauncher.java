package com.dalvato.sync.client.engine.engineclient;

import com.dalvato.app.AppConfig;
import com.dalvato.utils.BSyncDBLogger;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Sync launcher. It can run until suspend
 */
public class SyncLauncher implements Runnable
{
    /**
     * No flag
     */
    public static final int NOTHING     = 0x0;

    /**
     * Forces client to resume the previous synchronization.
     */
    public static final int FORCE_RESUME= 0x1;

    /**
     * No synchronization if number of changes to send is 0
     */
    public static final int STOP_IF_NO_CHANGES = 0x2;

    /**
     * No need to create a thread for running the synchronization.
     */
    public static final int NO_THREAD   = 0x4;

    /**
     * suspend informations will not be saved when the synchronization will be suspended. So the last suspend information are keep in memory
     */
    public static final int NO_SUSPEND  = 0x8;

    /** The singleton of the syncLauncher */
    private static SyncLauncher _instance;

    /** The thread used for sync launched in an async way */
    private Thread _thread;

    /** The sync infos */
    private static BSyncInfos _syncInfos;

    /** The sync manager */
    private BSyncManager _syncManager;

    /**
     * true if current is syncing
     */
    private static boolean _isSyncing;

    /**
     * The listener of the sync events
     */
    private ISyncEvent _syncEvent;

    /**
     * Number of changes to send, -1 if not computed
     */
    private int _numberOfChanges;

    /**
     * True when at least one database asks for a sync even with no changes; it overrides
     * STOP_IF_NO_CHANGES.
     */
    private boolean _refreshIfEmptyChanges;

    private IConnectorFactory _connectorFactory;

    /**
     * Bit set of the flags above; launchSync adds FORCE_RESUME to it when the server suspends.
     */
    private int _flags;

    /**
     * Number of running or pending syncs
     */
    private int _count;

    /**
     * Null until newInstance has been called.
     */
    public static SyncLauncher getInstance()
    {
        return _instance;
    } // getInstance()


    /**
     * Replaces any earlier instance without stopping it; _syncInfos is static, so this also
     * changes what the static methods use.
     */
    public static void newInstance( BSyncInfos a_SyncInfos )
    {
        _instance = new SyncLauncher( a_SyncInfos );
    } // newInstance()


    private SyncLauncher( BSyncInfos a_SyncInfos )
    {
        _syncInfos          = a_SyncInfos;
        _thread             = null;
        _numberOfChanges    = -1;
    } // SyncLauncher()


    /**
     * Works on the static sync infos, so newInstance must have run first.
     */
    public static void removeSuspendedInfos( IConnectorFactory a_ConnectorFactory )
    {
        BSyncManager.removeSuspendedInfos( a_ConnectorFactory, _syncInfos );
    } // removeSuspendedInfos()


    /**
     * During a live sync, asks the running manager; otherwise builds a throwaway manager over the
     * saved infos to read the stored suspend state.
     */
    public static boolean isSuspended()
    {
        boolean result;

        if ((_isSyncing == true) && (getInstance()._syncManager != null))
        {
            result = getInstance()._syncManager.isSuspendedByClient();
        } // if ((_isSyncing...
        else
        {
            BSyncManager syncManager = new BSyncManager( null, null, _syncInfos );

            result = syncManager.isSuspended();
        } // else

        return result;
    } // isSuspended


    /**
     * Start a synchronization
     * @param a_ConnectorFactory the connector factory
     * @param a_SyncEvent the sync event listener
     * @param a_Flags the start flags
     * @return the result code
     */
    public int start( IConnectorFactory a_ConnectorFactory,
                      ISyncEvent a_SyncEvent,
                      int a_Flags )
    {
        int retCod;

        // NO_THREAD runs the sync on the caller's thread and skips the _count check, so it can
        // overlap a threaded sync.
        if ((a_Flags & NO_THREAD) > 0)
        {
            _syncEvent          = a_SyncEvent;
            _connectorFactory   = a_ConnectorFactory;
            _flags              = a_Flags;
            _isSyncing          = true;
            addCount( 1 );
            retCod = launchSync();
        } // if ((a_Flags...
        else if (reserveCount() == false)
        {
            // Refused: a sync is running and another is already queued.
            retCod = 8219;
        } // if (_count...
        else
        {
            // Blocks until the previous thread ends, so fields are reset only after that thread
            // stops using them.
            waitEndSync();
            _syncEvent          = a_SyncEvent;
            _connectorFactory   = a_ConnectorFactory;
            _flags              = a_Flags;
            _isSyncing          = true;
            _thread = new Thread( this );
            // Low priority keeps the sync from starving the UI thread.
            _thread.setPriority( Thread.MIN_PRIORITY );
            _thread.start();
            retCod = 0;
        } // else

        return retCod;
    } // start()


    /**
     * Does nothing when no manager exists; errors from stopping are swallowed and logged only in
     * debug builds.
     */
    public void stop( boolean a_ForceCloseConnection )
    {
        if (_syncManager != null)
        {
            try
            {
                _syncManager.stop( a_ForceCloseConnection );
            } // try
            catch (Throwable e2)
            {
            	if (AppConfig.DEBUG)
            	{
            		BSyncDBLogger.error(e2);
            	}
            } // catch
        } // if (_syncManager...
    } // stop()


    /**
     * Counts the non-logger databases and resets _numberOfChanges to 0 as a side effect. Returns 0
     * when none are configured.
     */
    private int getPimDbCount()
    {
        int[] dbIds;
        int pimDbCount;

        pimDbCount = 0;
        _numberOfChanges = 0;
        dbIds = getDbIds();
        if (dbIds != null)
        {
            for (int i = 0; i < dbIds.length; i++)
            {
                pimDbCount++;
            } // for (int i...
        } // if (dbIds...

        return pimDbCount;
    } // getPimDbCount()


    /**
     * Returns null, not an empty array, when no database qualifies.
     */
    private int[] getDbIds()
    {
        int[] dbIds = null;
        Vector dbIdList;

        dbIdList = new Vector();
        Iterator databases = _syncInfos.getLastSyncInfos().getDatabases();
        if ((databases != null) && databases.hasNext())
        {
            while (databases.hasNext())
            {
                TDataBaseParameters dbParam = (TDataBaseParameters)databases.next();
                // Loggers are not counted
                if ((dbParam.nSyncTask != 2001) && 
                		(dbParam.nSyncTask != 2002))
                {
                    dbIdList.addElement( dbParam.DbId );
                } // if ((session.nSyncTask...
            } // while (databases...
            if (dbIdList.size() > 0)
            {
                int i;

                dbIds = new int[dbIdList.size()];
                i = 0;
                Enumeration listBis = dbIdList.elements();
                while (listBis.hasMoreElements())
                {
                    // DbId is an int field; addElement boxed it to Integer, which is why it is
                    // unboxed here.
                    dbIds[i++] = ((Integer)listBis.nextElement()).intValue();
                } // while (listBis...
            } // if (dbIdList...
        } // if ((databases...

        return dbIds;
    } // getDbIds()


    /**
     * 
     * @param a_Context
     * @param a_ConnectorFactory
     * @param a_ConnectorParameters
     * @param a_DbId
     * @return the number of changes, -1 on error
     */
    public static int getNumberOfChanges( Object a_Context,
                                          IConnectorFactory a_ConnectorFactory,
                                          Object a_ConnectorParameters,
                                          int a_DbId )
    {
        // Counts pending changes for one database without starting a session. Returns -1 on any
        // failure, and closes the manager even then.
        int numberOfChanges;
        BDataManager dataManager;

        dataManager = null;
        HashMap ConnectorParameters = new HashMap();
        // Marks the connector as opened for counting only, not for a sync.
        ConnectorParameters.put( IDataConnector.IS_FOR_SYNC, false );
        if (a_ConnectorParameters != null)
        {
            ConnectorParameters.put( IDataConnector.UI_PARAMETER_KEY, a_ConnectorParameters );
        } // if (aConnectorParameters...

        /* Initializing connector for one database */
        try
        {
            dataManager = new BDataManager( a_ConnectorFactory, null, false, a_DbId, ConnectorParameters, null, null, a_Context );
            dataManager.open( 200, false );
            dataManager.checkModifications( false );
            numberOfChanges = dataManager.getItemsChanges();
        } // try
        catch (Exception e)
        {
        	if (AppConfig.DEBUG)
        	{
        		BSyncDBLogger.error(e);
        	}
            numberOfChanges = -1;
        } // catch
        if (dataManager != null)
        {
            // Runs after success or failure, so the connector is never left open; a failure before
            // the manager exists leaves it null.
            dataManager.close( 2, null, null, null );
        } // if (dataManager...

        return numberOfChanges;
    } // getNumberOfChanges()


    /**
     * Sums the change count over all databases and reports each one through event 11 with its
     * count. A single TSyncInf is reused, so a listener must read ItemCount before returning.
     */
    private void checkNumberOfChanges()
    {
        int dbIds[];

        _numberOfChanges = 0;
        dbIds = _syncManager.getDbIds();
        if (dbIds != null)
        {
            TSyncInf syncInf = new TSyncInf();

            for (int i = 0; i < dbIds.length; i++)
            {
                syncInf.ItemCount = _syncManager.getNumberOfChanges( dbIds[i] );
                _numberOfChanges += syncInf.ItemCount;
                if (_syncEvent != null)
                {
                    _syncEvent.event( 11, dbIds[i], syncInf );
                } // if (_syncEvent...
            } // for (int i...
        } // if (dbIds...
    } // checkNumberOfChanges()


    /**
     * True as soon as one database asks for a refresh even when nothing changed; the loop stops at
     * the first such database.
     */
    private void checkRefreshIfEmptyChanges()
    {
        int dbIds[];
        boolean refreshIfEmpty;

        _refreshIfEmptyChanges = false;
        dbIds = _syncManager.getDbIds();
        if (dbIds != null)
        {
            for (int i = 0; i < dbIds.length; i++)
            {
                refreshIfEmpty = _syncManager.refreshIfEmptyChanges( dbIds[i] );
                if (refreshIfEmpty == true)
                {
                    _refreshIfEmptyChanges = refreshIfEmpty;

                    break;
                } // if (refreshIfEmptyChanges ...
            } // for (int i...
        } // if (dbIds...
    } // checkRefreshIfEmptyChanges()


    /**
     * 
     * @return the sync result code
     */
    private int launchSync()
    {
        // Default result returned when the sync ends early with nothing to send or is refused by
        // the listener.
        int appliRetCod = 8214;
        int syncErr;

        // With a proxy, the login and password go in these headers on every request.
        if ((_syncInfos.isProxyUsed() == true)
            && (_syncInfos.getUserInfos().getLogin() != null)
            && (_syncInfos.getUserInfos().getLogin().length() > 0))
        {
            _syncInfos.getHttpParams().getHeaders().put( "x-up-calling-line-id", _syncInfos.getUserInfos().getLogin() );
            _syncInfos.getHttpParams().getHeaders().put( "x-up-subno", _syncInfos.getUserInfos().getPassword() );
        } // if (_syncInfos...

        // Loops while the server suspends the session; each pass after a suspension builds a new
        // manager in resume mode.
        do
        {
            // A new manager is set up on the first pass, or after _numberOfChanges was reset to
            // -1.
            if ((_numberOfChanges == -1) || (_syncManager == null))
            {
                if (_syncEvent != null)
                {
                    _syncEvent.event( 0, 0, null );
                    _syncEvent.event( 18, getPimDbCount(), null );
                } // if (_syncEvent...

                _syncManager = new BSyncManager( _connectorFactory, _syncEvent, _syncInfos );
                // NO_SUSPEND keeps the previous suspend information instead of saving new
                // information.
                if ((_flags & NO_SUSPEND) > 0)
                {
                    _syncManager.setSaveSuspendInfos( false );
                } // if ((_flags...
                if ((_flags & FORCE_RESUME) > 0)
                {
                    if (AppConfig.DEBUG)
                    {
                    	BSyncDBLogger.debug("previous sync was stopped, so resume the sync");
                    }
                    Iterator databases = _syncInfos.getLastSyncInfos().getDatabases();
                    // Collects connector parameters per database id before freeDataBases clears
                    // them; resume needs them to rebuild each connector.
                    Hashtable coParams = new Hashtable( _syncInfos.getLastSyncInfos().getNbDatabases() );
                    while (databases.hasNext())
                    {
                        TDataBaseParameters dbParams = (TDataBaseParameters)databases.next();
                        if ((dbParams != null) && (dbParams.ConnectorParameters != null))
                        {
                            coParams.put( new Integer( dbParams.DbId ), dbParams.ConnectorParameters );
                        } // if ((dbParams...
                    } // while (databases...
                    _syncInfos.getLastSyncInfos().freeDataBases();
                    _syncManager.resume( coParams );
                } // if ((_flags...
                else
                {
                    _syncManager.initialize();
                } // else
                checkNumberOfChanges();
                checkRefreshIfEmptyChanges();
                // Client suspend state found at setup: no new session starts. Error 8197 is stored
                // and reported, and the counters are reset before returning.
                if (_syncManager.isSuspendedByClient() == true)
                {
                    /* No new session */
                    _syncInfos.getLastSyncInfos().setLastSyncError( 8197 );
                    if (_syncEvent != null)
                    {
                        _syncEvent.event( 7, 8197, null );
                    } // if (_syncEvent...
                    _isSyncing = false;
                    _syncManager = null;
                    _numberOfChanges = -1;
                    addCount( -1 );

                    return 8197;
                } // if (_syncManager...

                // STOP_IF_NO_CHANGES ends here only when no change exists and no database asks for
                // a refresh.
                if ((_refreshIfEmptyChanges == false) && (_numberOfChanges == 0) && ((_flags & STOP_IF_NO_CHANGES) > 0))
                {
                    /* Nothing to send */
                    _syncManager = null;
                    _numberOfChanges = -1;
                    if (_syncEvent != null)
                    {
                        _syncEvent.event( 8, 8214, null );
                    } // if (_syncEvent...
                    _isSyncing = false;
                    addCount( -1 );

                    return appliRetCod;
                } // if ((_refreshIfEmptyChanges...

                // Event 16 lets the listener veto the session; false ends it with the default
                // result.
                if ((_syncEvent != null) && (_syncEvent.event( 16, _flags, null ) == false))
                {
                    /* No new session */
                    _syncManager = null;
                    _numberOfChanges = -1;
                    if (_syncEvent != null)
                    {
                        _syncEvent.event( 8, 8214, null );
                    } // if (_syncEvent...
                    _isSyncing = false;
                    addCount( -1 );

                    return appliRetCod;
                } // if ((_syncEvent...

            } // if ((_numberOfChanges...

            syncErr = _syncManager.synchronise();
            if (_syncManager.isSuspendedByServer() == true)
            {
                // Server suspension: the next pass resumes the session and builds a fresh manager.
                _flags |= FORCE_RESUME;
                _numberOfChanges = -1;
            } // if (_syncManager...
        } // do

        while (_syncManager.isSuspendedByServer() == true);

        // State is reset before the final events, so a listener sees isSyncing false. Event 7
        // means suspended, event 8 means finished; both carry the sync error.
        _isSyncing = false;
        _numberOfChanges = -1;
        addCount( -1 );
        if (_syncManager.isSuspended() == true)
        {
            _syncManager = null;
            if (_syncEvent != null)
            {
                _syncEvent.event( 7, syncErr, null );
            } // if (_syncEvent...
        } // if (_syncManager...
        else
        {
            _syncManager = null;
            if (_syncEvent != null)
            {
                _syncEvent.event( 8, syncErr, null );
            } // if (_syncEvent...
        } // else

        appliRetCod = syncErr;

        return appliRetCod;
    } // launchSync()


    /**
     * Adds a_Delta to the number of running or pending syncs.
     */
    private synchronized void addCount( int a_Delta )
    {
        _count += a_Delta;
    } // addCount()


    /**
     * Counts one more sync unless one is running and another is already queued.
     */
    private synchronized boolean reserveCount()
    {
        if (_count > 1)
        {
            return false;
        } // if (_count...
        _count++;

        return true;
    } // reserveCount()


    /**
     * Run method
     */
    public void run()
    {
        launchSync();
    } // run()

    
    /**
     * Forces the next launchSync to rebuild the manager and count changes again.
     */
    public void resetNumberOfChanges()
    {
    	_numberOfChanges = -1;
    } // resetNumberOfChanges()

    
    public boolean isSyncing()
    {
        return _isSyncing;
    } // isSyncing()


    /**
     * Returns at once when no thread was started. Join errors are only logged.
     */
    public void waitEndSync()
    {
        if (_thread != null)
        {
            try
            {
                _thread.join();
            } // try
            catch (Exception e)
            {
            	if (AppConfig.DEBUG)
            	{
            		BSyncDBLogger.error(e);
            	}
            } // catch
            _thread = null;
        } // if (_thread...
    } // waitEndSync()


    /**
     * Resume a synchronization
     * @param a_ConnectorFactory
     * @param a_SyncEvent
     * @param a_Flags
     * @return the result code
     */
    public int resume( IConnectorFactory a_ConnectorFactory,
                       ISyncEvent a_SyncEvent,
                       int a_Flags )
    {
        // Same as start, with FORCE_RESUME added.
        return start( a_ConnectorFactory, a_SyncEvent, a_Flags | FORCE_RESUME );
    } // resume()


} // class SyncLauncher
