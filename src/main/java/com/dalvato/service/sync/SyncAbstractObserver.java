/*
 * Turns bursts of content-change notifications into one delayed revision update, then either flags
 * the user for a sync prompt or starts an automatic sync once enough modifications have built up.
 * Subclasses supply the observer hooks and the auto-sync rules. onContentChanged feeds
 * launchWithDelay, which starts a worker thread running run(); that thread and its callers share
 * mCptSyncAuto and mCheckDelay under the object's lock. A receiver registered in onCreate lets the
 * static setObserver and unsetObserver helpers switch observation and request syncs. A sync
 * refused with code 8218 or 8217 is remembered and retried when the network comes back, and close
 * undoes everything onCreate registered.
 */
package com.dalvato.service.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.ixvoza.addressbook.R;
import com.ixvoza.seclib.smapi.SmapiLog;
import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.service.impl.NetworkManager;
import com.dalvato.tools.PreferencesManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class SyncAbstractObserver extends BAbstractServiceComponent implements NetworkManager.NetworkEventListener, Runnable {
    private static final String TAG = "SyncAbstractObserver - ";

    /**
     * Pause between countdown steps in run(), in milliseconds: 5 * 1000 = 5000. The
     * "CheckInterval" config parameter can replace it.
     */
    private static final int CHECK_INTERVAL_DEFAULT = 5 * 1000;

    /**
     * Guards against registering or unregistering the subclass observer twice.
     */
    protected boolean mObserverRegistered;
    private int mCheckInterval = CHECK_INTERVAL_DEFAULT;    
    private Thread mCheckThread;
    // Intent filter to receive changes of the settings
    private IntentFilter mIntentFilter;

    private static final String ACTION_SET_OBSERVER = "com.dalvato.content.vodafoneaddressbookbackup.setContentObserver";
    private static final String ACTION_SUSPEND_OBSERVER = "com.dalvato.content.vodafoneaddressbookbackup.suspendContentObserver";
    public static final String ACTION_SET_SCHEDULE = "com.dalvato.content.vodafoneaddressbookbackup.setschedule";
    public static final String ACTION_START_SYNC_IF_AUTOSYNC = "com.dalvato.content.vodafoneaddressbookbackup.startSyncIfAutoSync";
    public static final String PARAM_START_SYNC = "startsync";
    private boolean mRegistered;
    protected Context mContext;
    private SyncManager.SyncShareObject mSyncManager;
    private NetworkManager.INetworkEventRegister mNetworkEventRegister;

    private boolean mPromptAtChange;
    /**
     * Countdown of check intervals still to wait. launchWithDelay raises it to at most 2 and run
     * lowers it once per sleep; volatile so run's loop sees increments made by other threads.
     */
    private volatile int mCptSyncAuto;
    /**
     * True while a check thread is active, so launchWithDelay extends the countdown instead of
     * starting a second thread.
     */
    private volatile boolean mCheckDelay;
    
    /**
     * Set when a sync was refused with code 8218 or 8217, and consumed by networkConnected.
     */
    private boolean mPendingSync;
    
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context a_Context, Intent a_Intent) {
            if (a_Intent.getAction().equalsIgnoreCase(ACTION_SET_SCHEDULE)) {
                if (hasToObserveContentDB()) {                    
                    registerContentObserver();
                } else {
                    unregisterContentObserver();
                }
            } else if (a_Intent.getAction().equalsIgnoreCase(ACTION_SET_OBSERVER)) {
                registerContentObserver();
                // The extra defaults to false, so an intent from setObserver(Context) only
                // registers the observer and never starts a sync.
                if (a_Intent.getBooleanExtra(PARAM_START_SYNC, false) && isContentAutoSyncEnabled()) {
                    startSync();
                }
            } else if (a_Intent.getAction().equalsIgnoreCase(ACTION_SUSPEND_OBSERVER)) {
                unregisterContentObserver();
                if (a_Intent.getBooleanExtra(PARAM_START_SYNC, false) && isContentAutoSyncEnabled()) {
                    startSync();
                }
                // Writes false to the "popupAfterNChanges" preference, clearing any prompt raised
                // by checkModificationNumber.
                setPromptUserForSync(false);
            } else 
                if(a_Intent.getAction().equalsIgnoreCase(ACTION_START_SYNC_IF_AUTOSYNC)){
                    if( isContentAutoSyncEnabled() ) {
                        startSync();
                    }
                } 
        }
    };
    
    protected abstract boolean hasToObserveContentDB();
    
    protected abstract boolean isContentAutoSyncEnabled();
    
    protected abstract void startSync();
    
    protected abstract void updateRevisions();
    
    protected abstract void unregisterObserver();
    
    protected abstract void registerObserver();
    
    protected void registerContentObserver() { 
    	if (!mObserverRegistered) {
    		// When the sync manager reports a native sync adapter, no observer is registered. A
    		// null sync manager falls through to registerObserver.
    		if (mSyncManager != null && mSyncManager.isNatifSyncAdapter()) {
    			if (AppConfig.DEBUG)
    				Log.d("VODAFONEBACKUP_SRV", TAG + "registerContentObserver no sens to do that for sync adadter");
    		} else {
    			registerObserver();
    		}
    	}
    }
	
	protected void unregisterContentObserver() {
		
		if (mSyncManager != null && mSyncManager.isNatifSyncAdapter()) {
			if (AppConfig.DEBUG)
				Log.d("VODAFONEBACKUP_SRV", TAG + "unregisterContentObserver no sens to do that for sync adadter");
		} else {
			if (mObserverRegistered) {
				unregisterObserver();
				mObserverRegistered = false;
			}
		}
	}
    
    /**
     * Threshold of modifications before acting. A value of zero or less stops run from calling
     * checkModificationNumber.
     */
    protected int getChangesNumberBeforeAction() {
        return AppConfig.AFTER_N_CHANGES;
    }

    protected void setPromptUserForSync( boolean a_Prompt ) {
        PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_NAME, "popupAfterNChanges", a_Prompt);
    }
    
    protected void startSyncIfPossible() {
                
        // Only a return code of 0 lets the sync start. Codes 8218 and 8217 queue a retry, and any
        // other code drops the request.
        final int retCode = mSyncManager.getCanLaunchSync( mContext, true );
        if (retCode == 0) {
            
            // Logs an auto-sync trigger event before the sync starts, only when SMAPI logging is
            // enabled.
            if( AppConfig.ENABLE_SMAPI ) {
                HashMap<String, String> eventFields = new HashMap<String, String>();
                
                // event custom tags
                final String eventCustomTagsValue = "sync";
                eventFields.put("event-tags", eventCustomTagsValue);
                
                // event action
                final String eventActionValue = "auto-sync-trigger";
                eventFields.put("event-action", eventActionValue);
                
                SmapiLog.createInternalEvent(mContext.getString(R.string.des_sync_auto_sync_trigger), "client-sync", false, eventFields);
            }
            
            startSync();
        } else if (retCode == 8218 || retCode == 8217 ) {
            // retried when the network comes back
            mPendingSync = true;
        }
    }
    
    /**
     * The static helpers only broadcast. The instance whose receiver is registered does the work,
     * so they have no effect before onCreate or after close.
     */
    public static void setObserver( Context a_Context, boolean a_bStartSync  ) {
       a_Context.sendBroadcast( new Intent(ACTION_SET_OBSERVER).putExtra(PARAM_START_SYNC, a_bStartSync));      
    }
    
    /**
     * Has no effect when the observer is already registered.
     */
    public static void setObserver( Context a_Context ) {
    	a_Context.sendBroadcast( new Intent(ACTION_SET_OBSERVER));
    }

    public static void unsetObserver( Context a_Context, boolean a_bStarSync ) {
       a_Context.sendBroadcast( new Intent(ACTION_SUSPEND_OBSERVER).putExtra(PARAM_START_SYNC, a_bStarSync));      
    }

    public static void unsetObserver( Context a_Context ) {
        a_Context.sendBroadcast( new Intent(ACTION_SUSPEND_OBSERVER));      
     }

    
    /**
     * Debounce example with the 5000 ms interval: a change at 0 s sets the counter to 1 and starts
     * the thread. A change at 3 s raises it to 2. The counter drops to 1 at 5 s and to 0 at 10 s,
     * when updateRevisions runs. Further changes while it is 2 add nothing.
     */
    private synchronized void launchWithDelay() {               
        if (mCheckDelay) {  
            if (mCptSyncAuto < 2) {
                mCptSyncAuto++;
                if (AppConfig.DEBUG)
                    Log.v("VODAFONEBACKUP_SRV", TAG + "launchWithDelay, add a delay");
            } 
        } else {
            mCptSyncAuto = 1;
            mCheckDelay = true;
            mCheckThread = new Thread(this);
            mCheckThread.start();
        }
    }
    
    @Override
    public void run() {
        if (AppConfig.DEBUG)
            Log.v("VODAFONEBACKUP_SRV", TAG + "launchWithDelay.run, we wait for check, cptSyncAuto = " + mCptSyncAuto);
        //wait for last registrations
        while (mCptSyncAuto > 0) {
            try {
               // An interrupt or other exception only ends this sleep early, and the countdown
               // continues.
               Thread.sleep(mCheckInterval);
            } catch (Exception ex) {
                           
            }
            // The decrement is locked because launchWithDelay increments the counter under the
            // same lock.
            synchronized (this) {
                mCptSyncAuto--;
            }
            if (AppConfig.DEBUG)
                Log.v("VODAFONEBACKUP_SRV", TAG + "launchWithDelay.run, cptSyncAuto = " + mCptSyncAuto);
        }                
          
        updateRevisions();
        
        // The modification count is checked only when a positive threshold is set and the subclass
        // reports auto sync as enabled.
        if(getChangesNumberBeforeAction() > 0 && isContentAutoSyncEnabled()) {
            checkModificationNumber();
        }
    
        // Changes that arrive after the loop exits raise the counter while mCheckDelay is still
        // true. Resetting the flag first lets launchWithDelay start a fresh thread for them. The
        // lock is reentrant, so calling the synchronized method here is allowed.
        synchronized (this) {
            mCheckDelay = false;
            mCheckThread = null;
            if (mCptSyncAuto > 0) {
                launchWithDelay();
            }
        }
    }

    private void checkModificationNumber() {
        int modNb = mSyncManager.getModificationNumber();
        
        if(AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG + "getModificationNumber - return " + modNb );
        
        // In prompt mode, reaching the threshold stores the prompt flag and stops observing, since
        // further changes need no tracking. Otherwise a sync is attempted.
        if( modNb >= getChangesNumberBeforeAction()) {
            if (mPromptAtChange) {
                if (AppConfig.VERBOSE) Log.v("VODAFONEBACKUP_SRV", TAG + "onReceive at least N changes" );
                setPromptUserForSync(true);            
                unregisterContentObserver(); // dont need to keep track
            } else {
                startSyncIfPossible();
            }
        }
    }
    
    @Override
    public void onCreate(IServiceManager serviceManager,
            ServiceParserConfig.TServiceParameters configParams, @SuppressWarnings("rawtypes") Map a_ShareObjects) {
        mContext = (Context) serviceManager.getContext();
        mCheckInterval = CHECK_INTERVAL_DEFAULT;
        String s;
        if (configParams != null) {
           // parseBoolean returns false for a missing value, so prompt mode is off unless the
           // config sets it.
           mPromptAtChange = Boolean.parseBoolean(configParams.get("PromptAtChanges"));
           s = configParams.get("CheckInterval");
           if (s != null) {
               // A non-numeric value throws NumberFormatException and aborts onCreate before the
               // receiver is registered.
               mCheckInterval = Integer.parseInt(s);
           }
        } 
        // May be null if the map lacks the entry. Only the register and unregister helpers check
        // for null.
        mSyncManager = (SyncManager.SyncShareObject) a_ShareObjects.get("SyncShareObject");
        mIntentFilter = new IntentFilter(ACTION_SET_SCHEDULE);
        mIntentFilter.addAction(ACTION_SET_OBSERVER);
        mIntentFilter.addAction(ACTION_SUSPEND_OBSERVER);
        mIntentFilter.addAction(ACTION_START_SYNC_IF_AUTOSYNC);
        // Only broadcasts from senders holding AppConfig.PERMISSION_BROADCAST reach the receiver.
        mContext.registerReceiver(mBroadcastReceiver, mIntentFilter, AppConfig.PERMISSION_BROADCAST, null);
        mRegistered = true;
        
        registerContentObserver();        
        // The network listener is optional; without it, pending syncs are never retried.
        mNetworkEventRegister = (NetworkManager.INetworkEventRegister) a_ShareObjects.get("NetworkShareObject"); 

        if (mNetworkEventRegister != null) {
            mNetworkEventRegister.registerNetworkEvent(this);
        }

    }
    
    @Override
    public void onStart(Object configParams) {
    }

    @Override
    public boolean isStarted() {
        // Always reports started, because all setup happens in onCreate and onStart does nothing.
        return true;
    }
    
    @Override
    public ShareObject getShareObject() {
        return null;
    }

    @Override
    public Object onBind(Object intent) {
        return null;
    }

    @Override
    public void onUpgrade(int oldVersion, int newVersion) {
    }

    @Override
    public void onDestroy() {
        close();
    }

    public void close() {
        
        unregisterContentObserver();
        
        // mRegistered keeps a second close from unregistering the receiver again, which would
        // throw IllegalArgumentException.
        if(mRegistered) {
            mContext.unregisterReceiver(mBroadcastReceiver);
            mRegistered = false;
        }
        
        if( mNetworkEventRegister != null ) {
            mNetworkEventRegister.unregisterNetworkEvent(this);
        }
    }

    @Override
    public List<IDatabaseComponent> getDatabaseComponents() {
        return null;
    }    

    @Override
    public void networkSwitch() {
        if( AppConfig.DEBUG ) Log.v("VODAFONEBACKUP_SRV", TAG + "networkSwitch" );
        networkConnected();
    }

    @Override
    public void networkConnected() {
        if( AppConfig.DEBUG ) Log.v("VODAFONEBACKUP_SRV", TAG + "networkConnected");
        if( mPendingSync) {
            // The flag is cleared before the retry so that a retry refused again can set it anew.
            mPendingSync = false;
            startSyncIfPossible();
        }
    }

    @Override
    public void networkDisConnected() {}

    
    /**
     * Entry point for subclass observer callbacks. Each call feeds the debounce rather than acting
     * at once.
     */
    public void onContentChanged() {
        launchWithDelay();
    }
    
}
