/*
 * Wraps the sync engine for an Android app. The constructor sets up the logger and the device
 * factory, builds an AppSyncConfig, loads a BSyncInfos from it and registers that instance with
 * the SyncLauncher singleton. startSync copies account credentials and per-database settings into
 * the same BSyncInfos, then resumes a suspended session or starts a new one, passing this object
 * as the ISyncEvent. Engine callbacks come back through event, which flattens TSyncInf into plain
 * numbers, clears the syncing flag at states 7 and 8, and forwards everything to the optional
 * ISyncLauncherEvent. startSync, event and cleanPersistentInfos dereference _syncInfos directly,
 * so the constructor must have set it first.
 */
package com.dalvato.sync.client.launcher;

import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.devices.DeviceListParserConfig;
import com.dalvato.sync.client.config.AndroidDBLogger;
import com.dalvato.sync.client.config.AppSyncConfig;
import com.dalvato.sync.client.devices.DeviceFactory;
import com.dalvato.sync.client.engine.engineclient.BDataManager;
import com.dalvato.sync.client.engine.engineclient.BSyncInfos;
import com.dalvato.sync.client.engine.engineclient.BSyncManager;
import com.dalvato.sync.client.engine.engineclient.BUserInfos;
import com.dalvato.sync.client.engine.engineclient.IConnectorFactory;
import com.dalvato.sync.client.engine.engineclient.ISyncEvent;
import com.dalvato.sync.client.engine.engineclient.SyncLauncher;
import com.dalvato.sync.client.engine.engineclient.TDataBaseParameters;
import com.dalvato.sync.client.engine.engineclient.TDeviceInfo;
import com.dalvato.sync.client.engine.engineclient.TSyncInf;
import com.dalvato.sync.client.engine.engineclient.TUids;
import com.dalvato.sync.client.engine.parser.PARSERENUM;
import com.dalvato.tools.VersionTools;
import com.dalvato.utils.BSyncDBLogger;

import java.io.IOException;

public class BSyncLauncher
	implements
		ISyncEvent
{

	/**
	 * Assigned inside the constructor's try block, so an IOException there can leave it null, or
	 * set but not registered with SyncLauncher.
	 */
	private BSyncInfos _syncInfos = null;

	
	public interface ISyncLauncherEvent
	{
		/**
		 * The state and database id arrive unchanged; the five value arguments are -1, and the
		 * display is null, unless event filled them for that state.
		 */
		boolean event(final int a_SyncState, final int a_DbId, final String a_Display, final long a_Count, final long a_Size, final long a_SendedItem, final long a_ItemCount) ;
	}
	

	/**
	 * Optional; when it is null, event returns true on its own.
	 */
	private ISyncLauncherEvent _event = null;
	/**
	 * Passed unchanged to SyncLauncher start and resume and to BSyncManager.removeSuspendedInfos.
	 */
	private IConnectorFactory _connectorFactory = null;
	/**
	 * Held as Object and reused for the account lookup, the syncing flag, the version name and
	 * mapping removal.
	 */
	private Object _context;
	

	public BSyncLauncher(final Object a_Context,
    					 final boolean a_Secure,
    					 final String a_ProducName,
    					 final String a_ProductLanguage,
    					 final int a_DbId,
    					 final IConnectorFactory a_ConnectorFactory,
    					 final ISyncLauncherEvent a_Event,
    					 final boolean a_WhiteMark,
    					 final int a_SyncTimeout,
    					 final boolean a_SiteMinderAuth)
	{
		_connectorFactory = a_ConnectorFactory;
		_event = a_Event;

		_context = a_Context;
		// Initialised before anything else so that the error logging in the catch below has a
		// logger to write to.
		BSyncDBLogger.init(new AndroidDBLogger());
		
		// Creates the device singleton; the getInstance call on the next line depends on this
		// having run.
		DeviceFactory.createInstance(a_Context, DeviceListParserConfig.getDeviceAuthorized(a_Context), a_ProducName, a_WhiteMark);
		
		TDeviceInfo minfo = DeviceFactory.getInstance().getSystemInfo();
		
		if (AppConfig.DEBUG)
			Log.d("VODAFONEBACKUP_SRV", "BSyncLauncher - deviceId = "+ minfo.TEL_DEVICE_ID);
		if (AppConfig.DEBUG)
			Log.d("VODAFONEBACKUP_SRV", "BSyncLauncher - deviceSoftwareVersion = "+ minfo.TEL_SOFTWARE_VERSION);
		if (AppConfig.DEBUG)
			Log.d("VODAFONEBACKUP_SRV", "BSyncLauncher - build version = "+ minfo.VERSION_RELEASE);
		if (AppConfig.DEBUG)
			Log.d("VODAFONEBACKUP_SRV", "BSyncLauncher - build sdk = "+ minfo.VERSION_SDK);
		if (AppConfig.DEBUG)
			Log.d("VODAFONEBACKUP_SRV", "BSyncLauncher - build incremental = "+ minfo.VERSION_INCREMENTAL);
		if (AppConfig.DEBUG)
			Log.d("VODAFONEBACKUP_SRV", "BSyncLauncher - id = "+ minfo.ID);
		if (AppConfig.DEBUG)
			Log.d("VODAFONEBACKUP_SRV", "BSyncLauncher - device = "+ minfo.DEVICE);
		if (AppConfig.DEBUG)
			Log.d("VODAFONEBACKUP_SRV", "BSyncLauncher - board = "+ minfo.BOARD);
		if (AppConfig.DEBUG)
			Log.d("VODAFONEBACKUP_SRV", "BSyncLauncher - brand = "+ minfo.MANUFACTURER);
		if (AppConfig.DEBUG)
			Log.d("VODAFONEBACKUP_SRV", "BSyncLauncher - fingerprint = "+ minfo.FINGERPRINT);
		if (AppConfig.DEBUG)
			Log.d("VODAFONEBACKUP_SRV", "BSyncLauncher - model = "+ minfo.MODEL);
		if (AppConfig.DEBUG)
			Log.d("VODAFONEBACKUP_SRV", "BSyncLauncher - product = "+ minfo.PRODUCT);
		if (AppConfig.DEBUG)
			Log.d("VODAFONEBACKUP_SRV", "BSyncLauncher - host = "+ minfo.HOST);
		if (AppConfig.DEBUG)
			Log.d("VODAFONEBACKUP_SRV", "BSyncLauncher - model = "+ minfo.MODEL);
		if (AppConfig.DEBUG)
			Log.d("VODAFONEBACKUP_SRV", "BSyncLauncher - msisdn = "+ minfo.MSISDN);
		
		String swv = minfo.TEL_SOFTWARE_VERSION;
		if (swv != null)
		{
			String[] temp = swv.split("/");
			if (temp != null && temp.length > 1)
			{
				// system version = temp[0]
				// minor/software version = temp[1]
			}			
		}
		//VERSION_RELEASE = Android version
		//VERSION_SDK = SDK version
		
		String version = VersionTools.getVersionName(_context);
		
		// Only DBS, product name, version, language, timeout and the two authentication flags come
		// from arguments; every other field set here is fixed.
		AppSyncConfig config = new AppSyncConfig();
		config.DBS = a_DbId;
		config.DBS_SYNCED = 0;
		config.DBS_AUTO_SYNCED = "";
		config.PRODUCT_NAME = a_ProducName;
		config.VERSION = version;
		config.LANGUAGE = a_ProductLanguage;
		config.ADD_MSG_ID_PARAMETER = true;
		config.CONNECTION_TIME_OUT = a_SyncTimeout;
		config.ADAPTATIVE_DELAY = 0;
		config.AUTH_MD5 = a_Secure;
		config.SITE_MINDER_AUTH = a_SiteMinderAuth;
		
		try
		{
			BUserInfos userInfos = new BUserInfos(a_Context);
			_syncInfos = new BSyncInfos(userInfos, config, a_Context);
			// load runs before newInstance, so the launcher is created around the already loaded
			// data.
			_syncInfos.load();
			
			SyncLauncher.newInstance(_syncInfos);
		}
		catch (IOException e)
		{
			// The failure is only logged, and only in debug builds; construction still completes.
			if (AppConfig.DEBUG) BSyncDBLogger.error(e);
		}
	}


	/**
	 * Unlike cleanPersistentInfos, this tolerates a null _syncInfos and leaves the user and
	 * last-sync infos untouched.
	 */
	public void clean()
	{
	    if (_syncInfos != null)
	    {
	        _syncInfos.clean();
	    }
	}


	/**
	 * a_SyncModes and a_ConnectorParam are read at the same index as a_DbIds, so they need at
	 * least as many entries. a_Ids may be null or hold null rows. The return value comes from the
	 * engine's start or resume call, or is the initial code when no user infos exist.
	 */
	public int startSync(final int[] a_DbIds,
		               	 final int[] a_SyncModes,
		               	 final Object[] a_ConnectorParam,
		               	 final String[][] a_Ids,
		               	 final boolean a_ForceSlowSync,
		               	 final boolean a_StopIfNoChange,
		               	 final boolean a_Detach,
		               	 final boolean a_Light,
		               	 final boolean a_NoResume,
		               	 final boolean a_NoSuspend,
		               	 final String a_NetworkType,
		               	 final boolean a_WifiAuthByToken,
		               	 final boolean a_ProxyUsed,
		               	 final int a_LastOperationsListSize)
	{
		if (AppConfig.DEBUG)
			Log.v("VODAFONEBACKUP_SRV", "BSyncLauncher - StartSync");
		
		// Notify that synchronization is started
		TVoxSyncAccount.setSyncing(_context, true);
		
		// returned when no user infos are available
		int ret = 8194;
		int syncFlags = 0;
		if (a_StopIfNoChange)
		{
			// A plain assignment is enough because this is the first bit set. For example,
			// stop-if-no-change true, detach false and no-suspend true give 2 | 4 | 8 = 14.
			syncFlags = 2;
		}
		if (!a_Detach)
		{
			syncFlags |= 4;
		}
		if (a_NoSuspend)
		{
        	syncFlags |= 8;
		}
		
		// retrieve the login and password from the sync account
    	TVoxSyncAccount syncAccount = TVoxSyncAccount.getDefault(_context, 0);
    	BUserInfos userInfos = _syncInfos.getUserInfos();
        // When this is null the engine is never called and the syncing flag set above is cleared
        // again.
        if (userInfos != null)
        {
        	// Credentials are taken from the default account on every call and overwrite whatever
        	// the user infos held.
        	userInfos.setLogin(syncAccount.Username);
        	userInfos.setPassword(syncAccount.Password);
        	
			// Init this flag
        	_syncInfos.setSequential(true);
			
			// type of network (wifi/3G)
			_syncInfos.setNetworkType(a_NetworkType);
			
			int uId = 0;
            // ORs every id into one mask; for ids {1, 4} the mask is 5, and ids that share bits
            // collapse into each other.
            for (int i = 0; i < a_DbIds.length; i++)
            {
                uId |= a_DbIds[i];
            }
            _syncInfos.setSyncMlLight(a_Light);
            _syncInfos.setDatabasesSynced(uId);
            _syncInfos.setServerURLs(syncAccount.SyncServerUrl, syncAccount.SyncServerUrlWifi);
            // Empties the previous run's database list before this run's databases are added
            // below.
            _syncInfos.getLastSyncInfos().freeDataBases();
            _syncInfos.setWifiAuthByToken(a_WifiAuthByToken);
            _syncInfos.setProxyUsed(a_ProxyUsed);
            
            for (int i = 0; i < a_DbIds.length; i++)
            {
            	TUids[] uids = null;
                // A null a_Ids, or a null row for this database, passes null uids to addDatabase.
                if (a_Ids != null && a_Ids[i] != null)
                {
                    uids = new TUids[a_Ids[i].length];
                    for (int j = 0; j < a_Ids[i].length; j++)
                    {
                        uids[j] = new TUids();
                        uids[j].ServerUid = a_Ids[i][j];
                    }
                }
                int syncMode;
                // With a forced slow sync, each requested mode goes through toSlowSync; otherwise
                // it is passed as given.
                if (a_ForceSlowSync)
                {
                    syncMode = PARSERENUM.SyncMode.toSlowSync(a_SyncModes[i]);
                }
                else
                {
                    syncMode = a_SyncModes[i];
                }
                _syncInfos.addDatabase(a_DbIds[i], syncMode, a_ConnectorParam[i], uids);
            }
            // Checked after all databases are added; the last-sync record is marked non-automatic
            // only when the start mode is 3.
            if (_syncInfos.getStartSyncMode() == 3)
			{
				_syncInfos.getLastSyncInfos().setLastSyncAuto(false);
			}
			else
			{
				_syncInfos.getLastSyncInfos().setLastSyncAuto(true);
			}

			_syncInfos.getLastSyncInfos().setSyncLastOperationsListSize(a_LastOperationsListSize);

            _syncInfos.setNewVersion(null);

            // Resume requires all three conditions, so a forced slow sync always goes through
            // start, even when a session is suspended.
            if (!a_NoResume && !a_ForceSlowSync && SyncLauncher.isSuspended())
            {
            	if (AppConfig.DEBUG)
        			Log.v("VODAFONEBACKUP_SRV", "BSyncLauncher - Resume");
            	ret = SyncLauncher.getInstance().resume(_connectorFactory, this, syncFlags);
            }
            else
            {
            	if (AppConfig.DEBUG)
        			Log.v("VODAFONEBACKUP_SRV", "BSyncLauncher - Start");
            	ret = SyncLauncher.getInstance().start(_connectorFactory, this, syncFlags);
            }
        }
        else
        {
        	// Synchronization was not started
        	TVoxSyncAccount.setSyncing(_context, false);
        }
		return ret;
	}


	public void stopSync(final boolean a_ForceCloseConnection, 
						 final boolean a_SaveSuspendInfos)
	{
		if (AppConfig.DEBUG)
			Log.v("VODAFONEBACKUP_SRV", "BSyncLauncher - StopSync - " + a_SaveSuspendInfos);
    	// Acts on the SyncLauncher singleton registered by the constructor.
    	SyncLauncher.getInstance().stop(a_ForceCloseConnection);
	}


	@Override
	public boolean event(int a_nSyncState, int a_nDbId, TSyncInf a_EventInf)
	{
		// These defaults reach the listener unchanged for every state the switch does not handle,
		// and for handled states whose TSyncInf is null.
		String display = null;
		long a_Count = -1;
		long a_Size = -1;
		long a_SendedItem = -1;
		long a_ItemCount = -1;
		
		if (AppConfig.DEBUG)
	    {
	    	StringBuffer tempBufer = new StringBuffer("event(");
	    	tempBufer.append("a_nSyncState=").append(a_nSyncState);
	    	tempBufer.append(", _nDbId=").append(a_nDbId);
	    	if (a_EventInf != null)
	    	{
	    		tempBufer.append(", EventInf: ");
	    		tempBufer.append("SendedItem=").append(a_EventInf.SendedItem);
	    		tempBufer.append(", ItemCount=").append(a_EventInf.ItemCount);
	    		tempBufer.append(", SendedSize=").append(a_EventInf.SendedSize);
	    		tempBufer.append(", Size=").append(a_EventInf.Size);
	    		tempBufer.append(", Display=").append(a_EventInf.Display);
	    	}
	    	else
	    	{
	    		tempBufer.append(", a_EventInf=null");
	    	}
	    	tempBufer.append(")");
	   		if (AppConfig.DEBUG) AndroidDBLogger.debug(tempBufer.toString());
	    }

		switch (a_nSyncState)
		{
			// For states 4 and 5, a_Count carries the bytes sent (SendedSize) and a_Size the total
			// Size.
			case 4:
			case 5:
				if (a_EventInf != null)
				{
					display = a_EventInf.Display;
					a_Count = a_EventInf.SendedSize;
					a_Size = a_EventInf.Size;
					a_SendedItem = a_EventInf.SendedItem;
					a_ItemCount = a_EventInf.ItemCount;
				}
				break;
			case 7:
			case 8:
				// Notify that synchronization is finished
				TVoxSyncAccount.setSyncing(_context, false);
				
				// clear the first sync flag of every database when the event is not for a single one
				int count = _syncInfos.getLastSyncInfos().getNbDatabases();
				for (int i = 0 ; i < count ; i++)
				{
					if (a_nDbId == 0)
					{
						TDataBaseParameters dbParam = _syncInfos.getLastSyncInfos().getLastDatabase(i);
						_syncInfos.unsetDatabaseFirstSync(dbParam.DbId);
					}
				}
				break;
			// For these states the slots are reused: a_Count holds ItemCount, a_SendedItem holds
			// the database id and a_ItemCount stays -1. For example, database 4 with ItemCount 20
			// is reported as count 20 and sendedItem 4.
			case 12:
			case 13:
			case 24:
				if (a_EventInf != null)
				{
					a_Count = a_EventInf.ItemCount;
					a_Size = a_EventInf.Size;
					a_SendedItem = a_nDbId;
				}
				break;
			default:
				break;
		}
		
		// With no listener registered, true is returned.
		return _event == null ? true : _event.event(a_nSyncState, a_nDbId, display, a_Count, a_Size, a_SendedItem, a_ItemCount);
	}


	public void removeMapping(final int[] a_DbIds)
	{
		// A null array is ignored; each id's mapping is removed by a separate BDataManager call.
		if (a_DbIds != null)
		{
			for (int i = 0; i < a_DbIds.length; i++)
			{
				BDataManager.removeMapping(_context, a_DbIds[i]);
			}
		}
	}
	
	
	public void cleanPersistentInfos()
	{
        // Clears the sync infos, the first-sync state, the user infos and the last-sync infos, in
        // that order, and then the engine's suspended data.
        _syncInfos.clean();
        _syncInfos.resetFirstSync();
        _syncInfos.getUserInfos().clean();
        _syncInfos.getLastSyncInfos().clean();
    	BSyncManager.removeSuspendedInfos(_connectorFactory, _syncInfos);
	}
	
	
	public BSyncInfos getSyncInfos()
	{
		// Returns the shared instance that startSync fills, so changes made through it affect the
		// next sync.
		return _syncInfos;
	}
}
