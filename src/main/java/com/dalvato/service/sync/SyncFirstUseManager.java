package com.dalvato.service.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.ixvoza.addressbook.R;
import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccountFactory;
import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.DeviceService;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.tools.BImportAbstract;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.tools.UIImportBroadcastReceiver;

import java.util.List;
import java.util.Map;

/**
 * This class is used to manage the sync for the first use.
 */
public class SyncFirstUseManager extends BAbstractServiceComponent implements BImportAbstract.IImportUIListener {

    /** TAG to display in log */
    private static final String TAG = "SyncFirstUseManager - ";
    /**
     * The intent action used to launch the action to launch the synchronisation
     * according the mode the user choose.
     */
    public static final String ACTION_LAUNCH_MODE = "com.dalvato.SyncFirstUseManager.vodafoneaddressbookbackup.LAUNCH_MODE";
    /** The intent action used to launch the synchronisation for the first time. */
    public static final String ACTION_SYNC_FIRST_USE = "com.dalvato.SyncFirstUseManager.vodafoneaddressbookbackup.SYNC_FIRST_USE";
    /** boolean parameter to disabled the auto sync */
    public static final String MODE_DISABLE_AUTO_SYNC = "disableautosync";
    /**
     * boolean parameter to delete the contacts from the folder of the first account
     */
    public static final String MODE_DELETE_CONTACTS = "deletecontacts";
    /** boolean parameter to launch the sync */
    public static final String MODE_LAUNCH_SYNC = "launchsync";
    /**
     * boolean parameter to copy the content of the simcapp to the phone book
     */
    public static final String MODE_SIM_IMPORT = "simimport";

    /**
     * The context
     */
    private Context mContext;
    /**
     * Indicate if we have to disable the autosync
     */
    private boolean mDisableAutoSync = false;
    /**
     * Indicate if we have to delete the contact in the first folder the user have choosed.
     */
    private boolean mDeleteContacts = false;
    /**
     * Indicate if we have to import the Sim contacts to the first folder the user have choosed.
     */
    private boolean mSimCopy = false;
    /**
     * Indicate if we have to start the sync
     */
    private boolean mStartSync = false;
    /**
     * Indicate if the receiver is registered
     */
    private boolean mRegistered;
    /** The account where the user want the contacts to be displayed. */
    private ContactAccount mAccount;
    /** Receiver for the SIM import progress */
    private UIImportBroadcastReceiver mImportBroadcastReceiver = null;
    /** Message code to treat the next step. */
    protected static final int NEXT_STEP = 1;

    /** The handler to process the step messages. */
    protected final Handler mStepHandler = new Handler() {

        @Override
        public void handleMessage(Message a_Msg) {
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP", TAG + "handleMessage");
            }            
            if (a_Msg.what == NEXT_STEP) {
                treatNextStep();
            }
        }
    };
    /** The contact access implementation */
    private ContactAccess mContactAccess;
    /**
     * The broadcast receiver.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context a_Context, Intent a_Intent) {
            if (a_Intent.getAction().equalsIgnoreCase("com.dalvato.service.vodafoneaddressbookbackup.simready")) {
                if (AppConfig.DEBUG) {
                    Log.i("VODAFONEBACKUP_SRV", TAG + "onReceive ACTION_SIM_READY_RESULT");
                }
                // Checks if this is the 1st launch
                if (isFirstUse()) {
                    if (AppConfig.DEBUG) {
                        Log.i("VODAFONEBACKUP_SRV", TAG + "onReceive - First use");
                    }
                    resetSimSwap(mContext);
                    if (isConnected()) {
                        mContext.sendBroadcast(new Intent("com.dalvato.syncappstatusmanager.vodafoneaddressbookbackup.actiongetappstatus"));
                    } else {
                        mActionToDoWhenConnected = "com.dalvato.syncappstatusmanager.vodafoneaddressbookbackup.actiongetappstatus";
                    }
                } else if (a_Intent.getBooleanExtra("simswap", true)) { // Checks the Sim swap
                    if (AppConfig.DEBUG) {
                        Log.i("VODAFONEBACKUP_SRV", TAG + "onReceive - Sim swap");
                    }
                    SyncManager.cleanService(mContext);
                    if (isConnected()) {
                        mContext.sendBroadcast(new Intent("com.dalvato.syncupappstatusmanager.vodafoneaddressbookbackup.actionresetandgetappstatus"));
                    } else {
                        mActionToDoWhenConnected = "com.dalvato.syncupappstatusmanager.vodafoneaddressbookbackup.actionresetandgetappstatus";
                    }
                }
            } else if (a_Intent.getAction().equals("com.dalvato.service.vodafoneaddressbookbackup.3gnetworkactivated")) {
                if (mActionToDoWhenConnected != null) {
                    if (AppConfig.DEBUG) {
                        Log.i("VODAFONEBACKUP_SRV", TAG + "Connected => sending action " + mActionToDoWhenConnected);
                    }
                    mContext.sendBroadcast(new Intent(mActionToDoWhenConnected));
                    mActionToDoWhenConnected = null;
                }
            } else if (a_Intent.getAction().equalsIgnoreCase(ACTION_LAUNCH_MODE)) {
                if (AppConfig.DEBUG) {
                    Log.i("VODAFONEBACKUP_SRV", TAG + "onReceive ACTION_LAUNCH_MODE");
                }
                final Intent intent = a_Intent;
                Thread t = new Thread() {
                    public void run() {
                        TVoxSyncAccount oSyncAccount;
                        oSyncAccount = TVoxSyncAccount.getDefault(mContext, 1);
                        if (oSyncAccount != null) {
                            mAccount = ContactAccountFactory.createEmpty();
                            mAccount.name = oSyncAccount.Username;
                            mAccount.type = oSyncAccount.Label;
                            if (intent.getBooleanExtra(MODE_DELETE_CONTACTS, false)) {
                                mDeleteContacts = (mContactAccess.getCount(mAccount) > 0);
                            }
                        }
                        mDisableAutoSync = intent.getBooleanExtra(MODE_DISABLE_AUTO_SYNC, false);
                        mSimCopy = intent.getBooleanExtra(MODE_SIM_IMPORT, false);
                        mStartSync = intent.getBooleanExtra(MODE_LAUNCH_SYNC, false);

                        treatNextStep();
                    }
                };
                t.start();
            } else if (a_Intent.getAction().equalsIgnoreCase(ACTION_SYNC_FIRST_USE)) {
                if (AppConfig.DEBUG) {
                    Log.i("VODAFONEBACKUP_SRV", TAG + "onReceive ACTION_LAUNCH_MODE");
                }
                mContext.sendBroadcast(new Intent(ACTION_LAUNCH_MODE));
            }
        }
    };
    /** Used to keep the action to be executed when the connection is back. */
    private String mActionToDoWhenConnected;

    /**
     * @see com.dalvato.service.BAbstractServiceComponent
     *      #onCreate(com.dalvato.service.IServiceManager,
     *      com.dalvato.service.ServiceParserConfig.TServiceParameters,
     *      java.util.Map)
     */
    @Override
    public void onCreate(IServiceManager a_ServiceManager, ServiceParserConfig.TServiceParameters a_ServiceParameters,
            Map a_ShareObjects) {

        mContext = (Context) a_ServiceManager.getContext();
        final IntentFilter intentFilter = new IntentFilter("com.dalvato.service.vodafoneaddressbookbackup.simready");
        intentFilter.addAction("com.dalvato.service.vodafoneaddressbookbackup.3gnetworkactivated");
        intentFilter.addAction(ACTION_LAUNCH_MODE);
        mContext.registerReceiver(mBroadcastReceiver, intentFilter, AppConfig.PERMISSION_BROADCAST, null);
        mRegistered = true;
        mContactAccess = ContactAccessFactory.create(mContext);
    }

    /**
     * @see com.dalvato.service.BAbstractServiceComponent #onUpgrade(int, int)
     */
    @Override
    public void onUpgrade(int a_OldVersion, int a_NewVersion) {
    }

    /**
     * @see com.dalvato.service.BAbstractServiceComponent #onDestroy()
     */
    @Override
    public void onDestroy() {
        close();
    }

    /** @return No share object. */
    @Override
    public ShareObject getShareObject() {
        return null;
    }

    /** No binding is provided. */
    @Override
    public Object onBind(Object a_Intent) {
        return null;
    }

    /** Close the component */
    public void close() {
        if (AppConfig.VERBOSE) { Log.d("VODAFONEBACKUP_SRV", SyncFirstUseManager.TAG + "close"); }
        if (mRegistered) {
            mContext.unregisterReceiver(mBroadcastReceiver);
            mRegistered = false;
        }
    }

    /** @return If the connection is available. */
    private boolean isConnected() {
        return PhoneStateManager.isNetworkConnected(mContext);
    }

    /** Treat the next step following the user options. */
    private void treatNextStep() {

        if (mDeleteContacts) {
            mDeleteContacts = false;
            deleteContacts();
        } else if (mSimCopy) {
            mSimCopy = false;
            copySimContacts();
        } else if (mDisableAutoSync) {
            unsetFirstUse();
            SyncManager.hideNotification(mContext, true);
            SyncManager.enableAutoSync(mContext, false, false);
            mDisableAutoSync = false;
        } else if (mStartSync) {
            mStartSync = false;
            if (!isFirstUse()) {

                SyncManager.enableSyncable(mContext, true);

                SyncManager.hideNotification(mContext, true);
                startSync(mContext);
            } else if (mAccount != null && mAccount.isSyncable() && isLoggedIn()) {
                unsetFirstUse();
                SyncManager.hideNotification(mContext, true);
                startSync(mContext);
            }
        }
    }

    /**
     * Delete the previous contacts contained in the account the user has
     * chosen. Uses a background thread.
     */
    private void deleteContacts() {
        final Thread lDeleteContacts = new Thread() {
            @Override
            public void run() {
                if (AppConfig.DEBUG) {
                    Log.d("VODAFONEBACKUP_SRV", TAG + "deleteContacts - doInBackground");
                }
                mContactAccess.deleteAllContacts(mAccount);
                // Calls back the methode treatNextStep
                final Message msg = new Message();
                msg.what = NEXT_STEP;
                mStepHandler.sendMessage(msg);
                if (AppConfig.DEBUG) {
                    Log.d("VODAFONEBACKUP_SRV", TAG + "deleteContacts - /doInBackground");
                }
            }
        };
        lDeleteContacts.start();
    }

    /** Initiblize the UI import Broadcast receiver. */
    private void copySimContacts() {
        mImportBroadcastReceiver = new UIImportBroadcastReceiver(mContext, this);
        DeviceService.startService(mContext, "SimManager", null);
    }

    /**
     * Check if this is the 1st use.
     * @return <b>true</b> if it is the first use <b>false<b> otherwise.
     */
    private boolean isFirstUse() {
        return PreferencesManager.getBoolean(mContext, PreferencesManager.PREFS_NAME, "firstLaunch", true);
    }

    /** @return If a user has logged in: the sync account holds a user name. */
    private boolean isLoggedIn() {
        TVoxSyncAccount syncAccount = TVoxSyncAccount.getDefault(mContext, 0);
        return syncAccount != null && !TextUtils.isEmpty(syncAccount.Username);
    }

    /** Unset the first use. */
    private void unsetFirstUse() {
    	PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_NAME, "firstLaunch", false);
    }

    /**
     * Reset the SimSwap.
     * @param a_Context
     *            The Application context.
     */
    public static void resetSimSwap(Context a_Context) {
    	PreferencesManager.setBoolean(a_Context, PreferencesManager.PREFS_UI_NAME, "SimSwap", false);
        PhoneStateManager.resetSimSwap(a_Context);
    }

    /**
     * Start the sync.
     * @param a_Context
     *            The Application context.
     */
    public static void startSync(Context a_Context) {
        if (AppConfig.DEBUG) {
            Log.v("VODAFONEBACKUP_SRV", TAG + "startSync");
        }

        Intent startIntent = new Intent("com.dalvato.sync.client.vodafoneaddressbookbackup.startsync");
        startIntent.putExtra("synccmd", 1);
        startIntent.putExtra("databases", a_Context.getResources().getIntArray(R.array.databasesToSync));
        startIntent.putExtra("syncmodes", a_Context.getResources().getIntArray(R.array.databasesSyncSyncModes));
        startIntent.putExtra("resume", true);
        startIntent.putExtra("roaming", SyncManager.syncWhileRoaming(a_Context));
        startIntent.putExtra("synctype", 0);
        startIntent.putExtra("retrysync", false);        
        startIntent.putExtra("stopifnochange", false);
        a_Context.sendBroadcast(startIntent);
    }

    /**
     * This methode is called at each step of the import. Unsused methode.
     */
    public void ImportStep() {
    }

    /**
     * This methode is called each time the total number of operation is known.
     * Unsused methode.
     * @param a_nMax
     *            The max number.
     */
    public void ImportsetCount(int a_nMax) {
    }

    /** This methode is called to set current element. Unused methode. */
    public void ImportsetItemName(String a_oText) {
    }

    /** This methode is callsed at the end of the operation. */
    public void ImportEnd(int a_nCode) {
        // Sends the next step msg.
        final Message msg = new Message();
        msg.what = NEXT_STEP;
        mStepHandler.sendMessage(msg);
        // Closes the broadcast receiver
        mImportBroadcastReceiver.close();
    }

    /** This methode is called to set the text. Unused methode. */
    public void ImportsetText(int a_nId) {
    }

    /** This methode is called to increment the progress. Unused methode. */
    public void ImportIncrementProgressBy(int a_nVal) {
    }

    /** Unused methode. */
    public boolean isStarted() {
        return true;
    }

    /** Unused methode. */
    public List getDatabaseComponents() {
        return null;
    }

    /** Unused methode. */
    public void onStart(Object arg0) {
    }
}
