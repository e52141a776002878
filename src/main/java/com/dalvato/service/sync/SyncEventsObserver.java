package com.dalvato.service.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactHandle;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.event.BEventsManager;
import com.dalvato.sync.client.engine.engineclient.BConnectorFactoryBase;
import com.dalvato.sync.client.engine.parser.PARSERENUM;
import com.dalvato.tools.PreferencesManager;

import java.util.Map;

/**
 * This class is used to check if a synchronization must be launched 
 * when a new sms event is raised. 
 *
 */
public class SyncEventsObserver extends BEventsManager implements BEventsManager.INewEvent {
	/** TAG to display in log */
    private static final String TAG = SyncEventsObserver.class.getName() + " - ";
    /** Action to activate the observer. */
    private static final String ACTION_SET_OBSERVER = "com.dalvato.SyncEventsObserver.vodafoneaddressbookbackup.setSmsObsever";
    /** Action to suspend the observer */
    private static final String ACTION_SUSPEND_OBSERVER = "com.dalvato.SyncEventsObserver.vodafoneaddressbookbackup.suspendSmsObsever";
    /** Action to update the scheduled tasks */
    public static final String ACTION_SET_SCHEDULE = "com.dalvato.SyncEventsObserver.vodafoneaddressbookbackup.SyncEventsObserver.setschedule";
    /** Name of the parameter used in the intent to indicate if the synchronization can be launched*/
    public static final String PARAM_START_SYNC = "startsync";
    public static final String PREFS_NAME = SyncEventsObserver.class.getName();
	/** The broadcast receiver in order to activate / suspend the observer */
	private ActivationObserver mObserver;
	
	/** If the synhronizaiton is activated for sync. */
	private boolean mActivated;
        
    /** For a 2 ways sync */
	private boolean mSyncSmsMode2Way;
	
	/** Intent filter */
	private IntentFilter mIntentFilter;

	/**
	 * Create the service (called by the Service Manager)
	 */
	@Override
	public void onCreate(IServiceManager a_ServiceManager,
			    ServiceParserConfig.TServiceParameters a_ServiceParameters,
			    @SuppressWarnings("rawtypes") Map a_ShareObjects) {
		if ( AppConfig.DEBUG ) {
	        Log.d("VODAFONEBACKUP_SRV", TAG + "onCreate");
	    }	
		
		super.onCreate(a_ServiceManager, a_ServiceParameters, a_ShareObjects);
		
        mSyncSmsMode2Way = Boolean.parseBoolean(a_ServiceParameters.get("SyncSmsMode2Way"));
		
		mActivated = haveToObserverEventDB();
		mObserver = new ActivationObserver();
        mIntentFilter = new IntentFilter(ACTION_SET_SCHEDULE);
        mIntentFilter.addAction(ACTION_SET_OBSERVER);
        mIntentFilter.addAction(ACTION_SUSPEND_OBSERVER);
        mContext.registerReceiver(mObserver, mIntentFilter, AppConfig.PERMISSION_BROADCAST, null);
	}

	/**
	 * Destroy the service (called by the Service Manager)
	 */
	@Override
	public void onDestroy() {
		if (mObserver != null) {
			mContext.unregisterReceiver(mObserver);
			mObserver = null;
		}
		super.onDestroy();
	}
	
    /**
     * Check if we have the have to observer the Sms database.
     * @return true if we have the have to observer the Sms database. 
     */
    protected boolean haveToObserverEventDB() {
    	boolean lret = false;
		int lbkpMode = PreferencesManager.getInt(mContext, PreferencesManager.PREFS_NAME, "backupmode", 1);		
        if (lbkpMode == 5) {
            // Get the databases to observe from the preferences.
            int lDbToSync = PreferencesManager.getInt(mContext, PreferencesManager.PREFS_NAME, "dbsatchanges", -1);
            lret = (lDbToSync == -1) || ((lDbToSync & BConnectorFactoryBase.SMS) > 0);
        }
        return lret;
    }
    
    /**
     * Activate the corresponding observer
     * @param a_Context The Application context
     * @param a_bStartSync <B>TRUE</B> To launch a synchronization.
     */
    public static void setObserver(Context a_Context, boolean a_bStartSync) {
    	a_Context.sendBroadcast(new Intent(ACTION_SET_OBSERVER).putExtra(PARAM_START_SYNC, a_bStartSync));
    }
    
    /**
     * Activate the corresponding observer
     * @param a_Context The Application context
     */
    public static void setObserver(Context a_Context) {
    	a_Context.sendBroadcast(new Intent(ACTION_SET_OBSERVER));
    }
    /** 
     * Suspend the corresponding observer
     * @param a_Context The Application context
     */
    public static void unsetObserver(Context a_Context) {
    	a_Context.sendBroadcast(new Intent(ACTION_SUSPEND_OBSERVER));
    }
    
    /**
     * Receiver to activate / suspend the observers
     * @see BroadcastReceiver
     */
    public class ActivationObserver extends BroadcastReceiver {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onReceive(Context a_Context, Intent a_Intent) {
            if (a_Intent.getAction().equalsIgnoreCase(ACTION_SET_SCHEDULE)) {
            	if ( AppConfig.DEBUG ) {
                    Log.v("VODAFONEBACKUP_SRV", TAG + "ActivationObserver::onReceive " + ACTION_SET_SCHEDULE);
                }	
                mActivated = haveToObserverEventDB();
            } else if (a_Intent.getAction().equalsIgnoreCase(ACTION_SET_OBSERVER)) {
            	if ( AppConfig.DEBUG ) {
                    Log.v("VODAFONEBACKUP_SRV", TAG + "ActivationObserver::onReceive " + ACTION_SET_OBSERVER);
                }	            	
                mActivated = haveToObserverEventDB();
                
                if (a_Intent.getBooleanExtra(PARAM_START_SYNC, false)) {
                	updateUI();
                }
            } else if (a_Intent.getAction().equalsIgnoreCase(ACTION_SUSPEND_OBSERVER)) {
            	if ( AppConfig.DEBUG ) {
                    Log.v("VODAFONEBACKUP_SRV", TAG + "ActivationObserver::onReceive " + ACTION_SUSPEND_OBSERVER);
                }	            	
            	mActivated = false;
            }
        }
    }

    /**
     * Send a broadcast to start the SMS synchronization when activated.
     */
    @Override
    public void updateUI() {
    	if ( mActivated ) {
    		if ( mSyncSmsMode2Way ) {
    			//SMS 2 Way sender only
    			Intent startIntent = new Intent("com.dalvato.sync.client.vodafoneaddressbookbackup.startsync");
		        startIntent.putExtra("synccmd", 1);
		        startIntent.putExtra("databases", new int[] {BConnectorFactoryBase.SMS});
		        startIntent.putExtra("syncmodes", new int[] {PARSERENUM.SyncMode.TWO_WAY});
		        startIntent.putExtra("synctype",  2);
		        startIntent.putExtra("retryallowed", false);
		        mContext.sendBroadcast(startIntent);
    		} else {
    			//SMS 1 way only
    			Intent startIntent = new Intent("com.dalvato.sync.client.vodafoneaddressbookbackup.startsync");
    			startIntent.putExtra("synccmd", 1);
    			startIntent.putExtra("databases", new int[] {BConnectorFactoryBase.SMS});
    			startIntent.putExtra("syncmodes", new int[] {PARSERENUM.SyncMode.ONE_WAY_FROM_CLIENT});
    			startIntent.putExtra("resume", true);
    			startIntent.putExtra("roaming", PreferencesManager.getBoolean(mContext, PreferencesManager.PREFS_NAME, "roaming", false));
    			startIntent.putExtra("synctype",  2);
    			startIntent.putExtra("stopifnochange", false);
    			mContext.sendBroadcast(startIntent);
    		}
    	}
    }

	@Override
	public BEventsManager.INewEvent getManageNewEvent() {
		return this;
	}

	@Override
	public void onImportInbox(int a_iEvents) {
	}

	@Override
	public void onImportSent(int a_iEvents) {
	}

	@Override
	public void onImportStart(int a_iEvents) {
	}

	@Override
	public void onImportStep() {
	}

	@Override
	public void onProgress(int a_iPercent) {
	}

	@Override
	public void manageIncomingProcess(ContactHandle a_ContactHandle, String a_Address) {		
	}

	@Override
	public void increaseNumberofConversation(ContactHandle a_Id) {
	}

	@Override
	public String getPreferredName() {
		return PREFS_NAME;
	}
}
