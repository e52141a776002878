package com.dalvato.service.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccountFactory;
import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactImport;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.DeviceService;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.tools.BImportAbstract;
import com.dalvato.tools.PreferencesManager;

import java.util.List;
import java.util.Map;

public class ContactImportManager extends BAbstractServiceComponent implements BImportAbstract.IImportListener {

    /** static attributes */
    private static final String TAG = "ContactImportManager - ";

    public static final String NAME = "ContactImportManager";

    public static final String PREFIX = "com.dalvato.vodafoneaddressbookbackup.ContactImportManager.";
    /**
     * Suffix of the preference file name.
     */
    private static final String PREFERENCES_SUFFIX = "Settings";
    /**
     * Name of the preference file.
     */
    private static final String CONTACT_IMPORT_MANAGER_PREFERENCES_TAG = NAME + PREFERENCES_SUFFIX;
    /**
     * Tag which indicates the status of the import
     */
    private static final String CONTACT_IMPORT_MANAGER_PROCESS_STATUS_TAG = NAME + "ProcessStatus";

    /**
     * message about unregistering reciever at the end of the import process
     * wanted by the caller UI or not
     */
    public static final String EXTRA_UNREGISTERRECEIVER = PREFIX + "msg.unregisterreciever";

    /*
     * --------------------------------------------------------------- Action
     * broadcast for import
     * ---------------------------------------------------------------
     */

    /**
     * Start the import.
     */
    public static final String ACTION_IMPORT_START = PREFIX + "action.importstart";

    /**
     * Close the import.
     */
    public static final String ACTION_IMPORT_STOP = PREFIX + "action.importclose";

    /**
     * Cancel the import.
     */
    public static final String ACTION_IMPORT_CANCEL = PREFIX + "action.importcancel";

    /**
     * Return the status of the import
     */
    public static final String ACTION_IMPORT_STATUS = PREFIX + "action.importstatus";

    /*
     * --------------------------------------------------------------- params
     * for import ---------------------------------------------------------------
     */

    public static final String PARAM_SILENT_MODE = PREFIX + "msg.importsilentmode";

    /**
     * select the first contact to import
     */
    public static final String PARAM_PERSON_ID = PREFIX + "msg.importpersonid";

    /**
     * Indicates if we must drop database or not before importing.
     */
    public static final String PARAM_REMOVE_DATABASE = PREFIX + "msg.importremovedatabase";

    public static final String PARAM_MANAGE_PROCESS_STATUS = PREFIX + "msg.manageprocessstatus";

    /**
     * allows to say what to import after the contact import the call log or the
     * agenda import
     */
    public static final String PARAM_LAUNCH_IMPORT_PROCESS = PREFIX + "msg.launchimportprocessat";

    /**
     * filter used for import
     */
    public static final String PARAM_IMPORT_FILTER = PREFIX + "msg.importfilter";

    /*
     * --------------------------------------------------------------- status
     * for import ---------------------------------------------------------------
     */

    /**
     * allows to say what to import after the contact import the call log or the
     * agenda import
     */
    public static final int LAUNCH_IMPORT_FIRST_LEVEL = 1;

    /**
     * allows to say what to import after the contact import the call log or the
     * agenda import
     */
    public static final int LAUNCH_IMPORT_SECOND_LEVEL = 2;

    /**
     * allows to say what to import after the contact import the call log or the
     * agenda import
     */
    public static final int LAUNCH_IMPORT_NO_LEVEL = -1;

    /**
     * import needs to be started
     */
    public static final int PROCESS_STATUS_NOT_STARTED = 0;

    /**
     * import is in progress
     */
    public static final int PROCESS_STATUS_STARTED = 1;

    /**
     * import ended
     */
    public static final int PROCESS_STATUS_DONE = 2;

    /*
     * --------------------------------------------------------------- other
     * variables ---------------------------------------------------------------
     */

    /** Cancel the import. */
    private boolean mCanceled = false;

    /** Silent mode. */
    private boolean mbSilentMode = false;

    private long miFromPersonId = -1L;

    /** Indicates if we must drop database or not before importing. */
    private boolean mbRemoveDatabase = true;

    /** indicates if we must save the import current process status or not */
    private boolean mbManageProcessStatus = true;

    /**
     * save the context
     */
    private Context mContext = null;

    /**
     * to check if the service is started
     */
    private boolean mbStarted = false;

    /**
     * message about unregistering reciever at the end of the import process
     * wanted by the caller UI or not
     */
    private boolean mbUIUnRegisterReceiver = true;

    /**
     * Indicates if a the Broadcast receiver was registered.
     */
    private boolean mbRegisteredReceiver = false;

    /**
     * indicates if the import is running
     */
    private boolean mbImportIsRunning = false;

    /**
     * launch the import process: the contact, the call log or the agenda
     */
    private int miLaunchImportProcessLevel = LAUNCH_IMPORT_NO_LEVEL;

    /**
     * indicates the filter import
     */
    private int mImportFilter = 0;

    /** Indicates the limit number of import */
    private int mImportLimit = -1;

    /** Indicates the filter import */
    private int mInitialImportFilter = 0;

    /**
     * ContactImport Object
     */
    private ContactImport mContactImport = null;

    /**
     * Contact Account Object
     */
    private ContactAccount mContactAccount = null;

    /**
     * create a broadcast reciever
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context a_Context, Intent a_Intent) {

            if (a_Intent.getAction().equalsIgnoreCase(ACTION_IMPORT_START)) {
                if (AppConfig.DEBUG) {
                    Log.d("VODAFONEBACKUP", TAG + "onReceive(): action import start");
                }

                mbSilentMode = a_Intent.getBooleanExtra(PARAM_SILENT_MODE, false);

                miFromPersonId = a_Intent.getLongExtra(PARAM_PERSON_ID, -1);

                mbRemoveDatabase = a_Intent.getBooleanExtra(PARAM_REMOVE_DATABASE, true);

                mbUIUnRegisterReceiver = a_Intent.getBooleanExtra(EXTRA_UNREGISTERRECEIVER, true);

                mbManageProcessStatus = a_Intent.getBooleanExtra(PARAM_MANAGE_PROCESS_STATUS, true);

                miLaunchImportProcessLevel = a_Intent.getIntExtra(PARAM_LAUNCH_IMPORT_PROCESS, LAUNCH_IMPORT_NO_LEVEL);

                if (miLaunchImportProcessLevel == LAUNCH_IMPORT_SECOND_LEVEL) {

                    mImportFilter = mInitialImportFilter;
                    mImportLimit = -1;
                }

                mContext = a_Context;

                start();

            } else if (a_Intent.getAction().equalsIgnoreCase(ACTION_IMPORT_STATUS)) {

                mbSilentMode = a_Intent.getBooleanExtra(PARAM_SILENT_MODE, false);

                if (mContactImport != null) {
                    // send the count and progress values
                    mContactImport.sendCount();
                    mContactImport.sendCurrentProgress();
                }

                if (AppConfig.DEBUG) {
                    Log.d("VODAFONEBACKUP", TAG + "onReceive(): action import already started ");
                }

            } else if (a_Intent.getAction().equalsIgnoreCase(ACTION_IMPORT_CANCEL)) {
                if (AppConfig.DEBUG) {
                    Log.d("VODAFONEBACKUP", TAG + "onReceive(): action import cancel");
                }

                cancel();

            } else if (a_Intent.getAction().equalsIgnoreCase(ACTION_IMPORT_STOP)) {
                if (AppConfig.DEBUG) {
                    Log.d("VODAFONEBACKUP", TAG + "onReceive(): action import close");
                }
                close();

            }

        }
    };

    private void registerBroadcast() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "registerBroadcast()");
        }
        if (mbRegisteredReceiver == false) {
            /*
             * --------------------------------------------------------------- -
             * Register broadcst receiver(allows to epect ACTION_START,
             * ACTION_CANCEL, ACTION_CLOSE, ACTION_STATUS)
             * ---------------------------------------------------------------
             */

            IntentFilter l_Filter = new IntentFilter(ACTION_IMPORT_START);
            l_Filter.addAction(ACTION_IMPORT_CANCEL);
            l_Filter.addAction(ACTION_IMPORT_STOP);
            l_Filter.addAction(ACTION_IMPORT_STATUS);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mContext.registerReceiver(mBroadcastReceiver, l_Filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                mContext.registerReceiver(mBroadcastReceiver, l_Filter, AppConfig.PERMISSION_BROADCAST, null);
            }
            mbRegisteredReceiver = true;
        }
    }

    private void unregisterBroadcast() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "unregisterBroadcast()");
        }
        if (mbRegisteredReceiver) {
            mContext.unregisterReceiver(mBroadcastReceiver);
            mbRegisteredReceiver = false;
        }
    }

    @Override
    public void sendCount(int a_Count) {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "sendCount() count=" + a_Count);
        }

        Intent l_Intent = new Intent("com.dalvato.vodafoneaddressbookbackup.UIImportBroadcastReceiver.action.sendcount");
        l_Intent.putExtra("com.dalvato.vodafoneaddressbookbackup.UIImportBroadcastReceiver.msg.sendcount", a_Count);
        mContext.sendBroadcast(l_Intent);
    }

    @Override
    public void sendEnd(int a_Count) {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "sendEnd() count=" + a_Count);
        }

        Intent l_Intent = new Intent("com.dalvato.vodafoneaddressbookbackup.UIImportBroadcastReceiver.action.importend");
        l_Intent.putExtra("com.dalvato.vodafoneaddressbookbackup.UIImportBroadcastReceiver.msg.sendcount", a_Count);
        l_Intent.putExtra("com.dalvato.vodafoneaddressbookbackup.UIImportBroadcastReceiver.msg.unregisterReciever",
                mbUIUnRegisterReceiver);
        mContext.sendBroadcast(l_Intent);
    }

    @Override
    public void sendEnd() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "sendEnd()");
        }

        Intent l_Intent = new Intent("com.dalvato.vodafoneaddressbookbackup.UIImportBroadcastReceiver.action.importend");
        l_Intent.putExtra("com.dalvato.vodafoneaddressbookbackup.UIImportBroadcastReceiver.msg.unregisterReciever",
                mbUIUnRegisterReceiver);
        mContext.sendBroadcast(l_Intent);
    }

    @Override
    public void sendText(int a_Res) {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "sendText()");
        }

        if (mbSilentMode == false) {

            Intent l_Intent = new Intent("com.dalvato.vodafoneaddressbookbackup.UIImportBroadcastReceiver.action.updatetext");
            l_Intent.putExtra("com.dalvato.vodafoneaddressbookbackup.UIImportBroadcastReceiver.msg.updatetext", a_Res);
            mContext.sendBroadcast(l_Intent);
        }
    }

    @Override
    public void sendProgress(int a_Progress) {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "sendProgress() progress=" + a_Progress);
        }

        if (mbSilentMode == false) {

            Intent l_Intent = new Intent("com.dalvato.vodafoneaddressbookbackup.UIImportBroadcastReceiver.action.updateprogress");
            l_Intent.putExtra("com.dalvato.vodafoneaddressbookbackup.UIImportBroadcastReceiver.msg.updateprogress",
                    a_Progress);
            mContext.sendBroadcast(l_Intent);
        }
    }

    @Override
    public void sendItemName(String itemName) {
        /*
         * Useless for this class, it's a generic listener for all importers
         */
    }

    @Override
    public Object onBind(Object a_Intent) {
        return null;
    }

    @Override
    public void onCreate(IServiceManager a_Service, ServiceParserConfig.TServiceParameters a_InitParams,
            Map a_ShareObjects) {
        mContext = (Context) a_Service.getContext();

        mContactAccount = ContactAccountFactory.createDefaultAccount();

        if (a_InitParams != null) {
            String sFilter = a_InitParams.get("ImportContact");
            if (!TextUtils.isEmpty(sFilter)) {
                mImportFilter = Integer.parseInt(sFilter);
                mInitialImportFilter = mImportFilter;
            }

            sFilter = a_InitParams.get("ImportLimit");
            if (!TextUtils.isEmpty(sFilter)) {
                mImportLimit = Integer.parseInt(sFilter);
            }
        }

        mContactImport = new ContactImport(mContext, getThis(), mContactAccount, mImportFilter);

        saveProcessStatus(PROCESS_STATUS_NOT_STARTED);

        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP_SRV", TAG + "Paramater of Import: ImportFilter=" + mImportFilter + " mImportLimit = "
                    + mImportLimit);
        }
    }

    @Override
    public boolean isStarted() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP_SRV", TAG + "isStarted mbStarted " + mbStarted);
        }

        return mbStarted;
    }

    @Override
    public void onStart(Object a_Params) {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP_SRV", TAG + "onStart");
        }

        open();

        if (getParams((Bundle) a_Params)) {

            start();
        }
    }

    @Override
    public void onDestroy() {
        unregisterBroadcast();
        close();
    }

    /**
     * Open the service.
     */
    protected void open() {
        mbStarted = true;
        registerBroadcast();
    }

    @Override
    public void onUpgrade(int a_iOldVersion, int a_iNewVersion) {
    }

    @Override
    public ShareObject getShareObject() {
        return null;
    }

    @Override
    public List getDatabaseComponents() {
        return null;
    }

    /**
     * Start the service in backgroung and start the import.
     * @param a_Context
     */
    public static void startServiceAndImport(Context a_Context) {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "startServiceAndImport()");
        }

        Bundle l_Params = new Bundle();
        l_Params.putBoolean(PARAM_SILENT_MODE, false);
        l_Params.putInt(PARAM_LAUNCH_IMPORT_PROCESS, LAUNCH_IMPORT_NO_LEVEL);
        DeviceService.startService(a_Context, NAME, l_Params);
    }

    /**
     * Start the import.
     */
    private void start() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "startImport()");
        }

        if (mbImportIsRunning) {
            if (AppConfig.DEBUG) {
                Log.w("VODAFONEBACKUP", TAG + "import already started");
            }
        } else {

            mbImportIsRunning = true;

            Thread t = new Thread() {
                @Override
                public void run() {
                    saveProcessStatus(PROCESS_STATUS_NOT_STARTED);

                    mContactImport.setFromPersonId(miFromPersonId);
                    mContactImport.setImportFilter(mImportFilter);
                    mContactImport.setImportLimit(mImportLimit);
                    mContactImport.setRemoveDatabase(mbRemoveDatabase);

                    if (mContactAccount.isEmpty() == false) {
                        init();

                        startImport(mContactImport);
                    } else {
                        if (AppConfig.DEBUG) {
                            Log.w("VODAFONEBACKUP", TAG + "startImport() empty default account, so no import");
                        }

                        // That is the default behaviour in case there is no
                        // default account
                        saveProcessStatus(PROCESS_STATUS_DONE);
                        mbManageProcessStatus = true;

                        mContactImport.sendEnd();
                    }

                    mbImportIsRunning = false;
                }
            };

            t.start();
        }
    }

    private ContactImportManager getThis() {
        return this;
    }

    private void init() {
        mCanceled = false;
    }

    /**
     * Start the import.
     */
    private void startImport(BImportAbstract a_ImportObj) {
        if (mCanceled == false) {

            try {
                saveProcessStatus(PROCESS_STATUS_STARTED);

                // Do query.
                a_ImportObj.startQuery();

                // Send count.
                a_ImportObj.sendCount();

                // Do import.
                a_ImportObj.invokeImport();

                a_ImportObj.sendEnd();

                saveProcessStatus(PROCESS_STATUS_DONE);
                mbManageProcessStatus = true;

                switch (miLaunchImportProcessLevel) {
                    case LAUNCH_IMPORT_FIRST_LEVEL:
                        if (AppConfig.DEBUG) {
                            Log
                                    .w(
                                            "VODAFONEBACKUP",
                                            TAG
                                                    + "startImport() LAUNCH_IMPORT_FIRST_LEVEL launch import the contact, event...");
                        }

                        break;

                    case LAUNCH_IMPORT_SECOND_LEVEL:
                        if (AppConfig.DEBUG) {
                            Log.w("VODAFONEBACKUP", TAG + "startImport() LAUNCH_IMPORT_SECOND_LEVEL launch import the contact");
                        }

                        break;

                    default:
                        if (AppConfig.DEBUG) {
                            Log.w("VODAFONEBACKUP", TAG + "startImport() default nothing to do");
                        }

                        break;
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            if (AppConfig.DEBUG) {
                Log.w("VODAFONEBACKUP", TAG + "startImport() canceled or already in progress");
            }
        }

    }

    /**
     * Close the import.
     */
    private void close() {
        cancel();

        if (mContactImport != null) {
            mContactImport.close();
        }

        mbStarted = false;

    }

    /**
     * Cancel the import.
     */
    private void cancel() {
        mCanceled = true;

        saveProcessStatus(PROCESS_STATUS_NOT_STARTED);

        if (mContactImport != null) {
            mContactImport.cancel();
        }

        mbManageProcessStatus = true;
    }

    /**
     * Reads the import parameters from the bundle.
     * @param a_Params
     * @return false if there are no parameters
     */
    private boolean getParams(Bundle a_Params) {
        boolean l_return = false;

        if (a_Params != null) {
            mbSilentMode = a_Params.getBoolean(PARAM_SILENT_MODE, false);
            miFromPersonId = a_Params.getLong(PARAM_PERSON_ID, -1);

            mbRemoveDatabase = a_Params.getBoolean(PARAM_REMOVE_DATABASE, true);

            mImportFilter = a_Params.getInt(PARAM_IMPORT_FILTER, mImportFilter);

            miLaunchImportProcessLevel = a_Params.getInt(PARAM_LAUNCH_IMPORT_PROCESS, LAUNCH_IMPORT_NO_LEVEL);

            l_return = true;
        }

        return l_return;
    }

    /**
     * save the current status of the import: allows to know if at a given time
     * the import is in progress, done or need to be started.
     * @param a_iStatus
     *            , it s an integer indicates the status of the import
     */
    private void saveProcessStatus(int a_iStatus) {
        if (mbManageProcessStatus) {
            PreferencesManager.setInt(mContext, CONTACT_IMPORT_MANAGER_PREFERENCES_TAG,
                    CONTACT_IMPORT_MANAGER_PROCESS_STATUS_TAG, a_iStatus);
        }
    }

    /**
     * get the current last status of the import process
     * @param a_Context
     *            , the application context
     * @return an integer indicates the status of the import after having stop
     *         it
     */
    public static int getProcessStatus(Context a_Context) {
        return PreferencesManager.getInt(a_Context, CONTACT_IMPORT_MANAGER_PREFERENCES_TAG,
                CONTACT_IMPORT_MANAGER_PROCESS_STATUS_TAG, PROCESS_STATUS_NOT_STARTED);
    }

    /**
     * clear all the preference set from the import.
     * @param a_Context
     */
    public static void clearPreferences(Context a_Context) {
        if (a_Context != null) {
            PreferencesManager.clear(a_Context, CONTACT_IMPORT_MANAGER_PREFERENCES_TAG);
        }
    }

}
