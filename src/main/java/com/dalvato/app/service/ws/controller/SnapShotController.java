/*
 * Drives the snapshot screen. It loads the sync account on a background thread, then fetches the
 * server's snapshot list and passes it to the ISnapShotUI callback. Creating or restoring a
 * snapshot goes through a network and sync check, then an optional confirmation popup whose answer
 * returns through onActivityResult. Next comes a SnapShotWebServiceManager call, and right after
 * it a broadcast receiver is registered to catch the reply. All three web-service replies share
 * the RESPONSE_CALL_WS action, so each receiver filters on the connectorName extra. A successful
 * restore then broadcasts a slow contact sync and waits for its end broadcast, while
 * mSnapShotInProgress blocks new actions.
 */
package com.dalvato.app.service.ws.controller;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.ixvoza.addressbook.R;
import com.dalvato.app.AppConfig;
import com.dalvato.app.service.SnapShotWebServiceManager;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.sync.client.engine.engineclient.BConnectorFactoryBase;
import com.dalvato.sync.client.engine.parser.PARSERENUM;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.util.PlatformLib;
import com.dalvato.vodafoneaddressbookbackup.SettingsActivity;
import com.dalvato.vodafoneaddressbookbackup.tools.ErrorDisplayTool;
import com.dalvato.vodafoneaddressbookbackup.widget.PopupActivity;

import java.util.ArrayList;
import java.util.List;

public class SnapShotController {
    private static final String TAG = "SnapShotController - ";

    /**
     * Bundle key read in onCreate to tell a recreated screen from a first load.
     */
    protected static final String ALREADY_LOADED = "alreadyLoaded";

    /**
     * Each popup launched here carries one of these request codes, and onActivityResult switches
     * on them to pick the next step, so they must stay distinct from each other.
     */
    public static final int REQUEST_CODE_CONFIRM_SNAPSHOT = 18;
    public static final int REQUEST_CODE_CREATE_SNAP_SHOT = 15;
    public static final int REQUEST_CODE_CONFIRM_RESTORE_SNAPSHOT = 19;
    public static final int REQUEST_CODE_RESTORE_SNAP_SHOT_FINISHED = 17;
    public static final int REQUEST_CODE_ACCOUNT_BLOCKED = 20;
    public static final int REQUEST_CODE_LOW_BATTERY = 21;
    public static final int REQUEST_CODE_RESTORE_FAILED = 22;

    /**
     * Becomes true only when the saved state holds ALREADY_LOADED set to true.
     */
    protected boolean isReloading = false;
    public boolean mAccountConnecting = false;

    /**
     * Kept so onDestroy can cancel the account lookup if it is still pending.
     */
    private TInitAsyncTask _initAsyncTask;

    /**
     * Null until TInitAsyncTask finishes. Every web-service call checks it and only logs a warning
     * while it is still null.
     */
    private TVoxSyncAccount _syncAccount;

    /**
     * Parallel arrays from the last successful list fetch: index i of each array describes the
     * same snapshot. They are static, so every controller instance shares them, and onNextClick
     * reads snapShotTypes from them.
     */
    private static String[] snapShotIds;
    private static String[] snapShotdates;
    private static String[] snapShotContacts;
    private static String[] snapShotTypes;

    /**
     * Each receiver is paired with a flag so it is registered and unregistered at most once per
     * request. Android throws IllegalArgumentException when unregistering a receiver that is not
     * registered.
     */
    protected BroadcastReceiver mCreateSnapShotReceiver = null;
    protected boolean mCreateSnapShotReceiverRegistered = false;

    protected BroadcastReceiver mRestoreSnapShotReceiver = null;
    protected boolean mRestoreSnapShotReceiverRegistered = false;

    protected BroadcastReceiver mGetSnapShotListReceiver = null;
    protected boolean mGetSnapShotListReceiverRegistered = false;

    protected BroadcastReceiver mEndSyncSnapShotListReceiver = null;
    protected boolean mEndSyncSnapShotReceiverRegistered = false;

    /**
     * True from prepareSnapshotCreation until the create reply, and from startSyncRestoreSnapShot
     * until the sync end broadcast. While it is set, isContextFavorableForSnapshotAction refuses
     * every action.
     */
    public boolean mSnapShotInProgress = false;
    /**
     * Id picked in onListItemClick, held while the confirmation popup is open, then read by
     * startRestoreSnapShot.
     */
    private String mSnapShotId = "";

    private Context mContext;
    private Activity mActivity;
    private ISnapShotUI mISnapShotUI;

    /**
     * Instantiate the SnapShotController
     *
     */
    public SnapShotController(Context a_Context, Bundle a_SavedInstanceState, Activity a_Activity, ISnapShotUI a_ISnapShotUI) {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "SnapShotFlowManager");
        }
        mISnapShotUI = a_ISnapShotUI;
        mContext = a_Context;
        mActivity = a_Activity;
        // onCreate runs last because the task it starts ends in populateSnapShotList, which needs
        // mContext and the UI callback already set.
        onCreate(a_Context,a_SavedInstanceState);
    }

    protected void onCreate(Context a_Context, Bundle a_SavedInstanceState) {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "onCreate");
        }
        mContext = a_Context;

        // The account lookup runs off the main thread. The list fetch waits for onPostExecute, so
        // it only starts once _syncAccount has been assigned.
        _initAsyncTask = new TInitAsyncTask();
        _initAsyncTask.execute(mContext);

        // Bundle.getBoolean returns false for a missing key, so a bundle without ALREADY_LOADED
        // counts as a first load.
        isReloading = (a_SavedInstanceState != null && a_SavedInstanceState.getBoolean(ALREADY_LOADED));
    }

    /**
     * Raw AsyncTask. The context passed to execute is not read, because doInBackground uses the
     * mContext field instead.
     */
    private class TInitAsyncTask extends android.os.AsyncTask {

        @Override
        protected Object doInBackground(Object... params) {
            // Writes the shared _syncAccount field from the worker thread. The main thread reads
            // it in every later web-service call.
            _syncAccount = TVoxSyncAccount.getDefault(mContext, 0);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // AsyncTask calls onCancelled instead of this method after cancel, so a task cancelled
            // in onDestroy never starts a list fetch.
            populateSnapShotList();
        }
    }

    public void onPause() {
        // Nothing yet
    }

    public void onDestroy() {
        // Cancel async task if running
        if (_initAsyncTask != null) {
            // cancel(false) does not interrupt a lookup already running, but it still prevents
            // onPostExecute from being called.
            _initAsyncTask.cancel(false);
            _initAsyncTask = null;
        }
        // Releases the three web-service receivers. Each call does nothing when its flag is false,
        // so receivers that were never registered are skipped.
        unregisterCreateSnapShotReceiver();
        unregisterRestoreSnapShotReceiver();
        unregisterGetSnapShotListReceiver();
    }

    public void createSnapShot() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "createSnapShot");
        }

        if (_syncAccount != null) {
            // The result comes back only as a RESPONSE_CALL_WS broadcast, so the caller must
            // register CreateSnapShotReceiver; prepareSnapshotCreation does this.
            SnapShotWebServiceManager.createSnapShot(mContext, _syncAccount.Username, _syncAccount.Password);
        }
        else {
            Log.w("VODAFONEBACKUP", TAG + "createSnapShot: no sync account available.");
        }
    }

    public void getSnapShot() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "getSnapShot");
        }

        if (_syncAccount != null) {
            // Clears the static flag on SettingsActivity before every list request that has an
            // account.
            SettingsActivity.mSettingsActivityCheck = false;
            SnapShotWebServiceManager.getSnapShot(mContext,_syncAccount.Username, _syncAccount.Password);
        }
        else {
            Log.w("VODAFONEBACKUP", TAG + "getSnapShot: no sync account available.");
        }
    }

    public void  restoreSnapShot(String a_SnapShotId) {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "restoreSnapShot");
        }

        if (_syncAccount != null) {
            // The id goes to the service unchanged. The reply is caught by
            // RestoreSnapShotReceiver, which startRestoreSnapShot registers right after this call.
            SnapShotWebServiceManager.restoreSnapShot(mContext,a_SnapShotId,_syncAccount.Username, _syncAccount.Password);
        }
        else {
            Log.w("VODAFONEBACKUP", TAG + "restoreSnapShot: no sync account available.");
        }
    }

    /**
     * Manage an error
     * @param a_Extra the information about the error
     */
    private void showError(Bundle a_Extra) {
        // A null bundle falls back to type 0 and subtype 0. Bundle.getInt also returns 0 for a
        // missing key, so a bundle without the two keys gives the same pair.
        if (a_Extra == null) {
            showError(0, 0);
        } else {
            int errorType = a_Extra.getInt("retparametererrortype");
            int errorSubType = a_Extra.getInt("retparametererrorsubtype");

            showError(errorType, errorSubType);
        }
    }

    protected void showError(int a_ErrorType, int a_ErrorSubType) {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "showError : " + a_ErrorSubType);
        }

        // The pair is passed with the SNAPSHOT constant to ErrorDisplayTool, which shows the
        // message on mActivity.
        ErrorDisplayTool.showError(mActivity, a_ErrorType, a_ErrorSubType, ErrorDisplayTool.SNAPSHOT);
    }

    /*
     * Create the snapshot of the backup
     */
    public void onNextClick() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "onNextClick");
        }
        if (isContextFavorableForSnapshotAction()) {
            // If the last fetched list already holds at least one manual snapshot, the user
            // confirms first. An OK comes back as REQUEST_CODE_CONFIRM_SNAPSHOT and calls
            // prepareSnapshotCreation. If no list was fetched yet, snapShotTypes is null, the
            // count is 0 and creation starts directly.
            if (countManualSnapshot(snapShotTypes) > 0) {
                PopupActivity.launchPopupNoTitle(mActivity,
                        R.string.popup_confirm_snapshot,
                        R.string.button_yes,
                        R.string.button_no,
                        REQUEST_CODE_CONFIRM_SNAPSHOT);
            } else {
                prepareSnapshotCreation();
            }
        }
    }

    public void prepareSnapshotCreation() {
        // Without an account the button is re-enabled and nothing is frozen or registered, so
        // mSnapShotInProgress stays false and the user can retry.
        if (_syncAccount == null) {
            Log.w("VODAFONEBACKUP", TAG + "prepareSnapshotCreation: no sync account available.");
            if (mISnapShotUI != null) {
                mISnapShotUI.enableButton(true);
            }
            return;
        }
        if (mISnapShotUI != null) {
            mISnapShotUI.freezeUI(true);
        }
        // Set before the request so a second tap is refused by
        // isContextFavorableForSnapshotAction. CreateSnapShotReceiver clears it when the reply
        // arrives.
        mSnapShotInProgress = true;
        createSnapShot();
        registerCreateSnapShotReceiver();
    }

    /**
     * Counts entries equal to TYPE_MANUAL, ignoring case. Null or empty entries are skipped, and a
     * null array gives 0. Example: {"MANUAL", "auto", null, "Manual"} counts to 2.
     */
    public int countManualSnapshot(String[] a_SnapShotTypeArray) {
        int count = 0;
        if (a_SnapShotTypeArray != null) {
            for(int i = 0; i < a_SnapShotTypeArray.length; i++) {
                if(!TextUtils.isEmpty(a_SnapShotTypeArray[i]) && a_SnapShotTypeArray[i].equalsIgnoreCase(SnapShotElement.TYPE_MANUAL)) {
                    count++;
                }
            }
        }
        return count;
    }


    /*
     * Ask confirmation before restoring the selected snapshot
     */
    public void onListItemClick(String a_SnapShotId, String a_SnapShotDate) {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "onListItemClick");
        }
        if (isContextFavorableForSnapshotAction()) {
            // Kept in a field because the popup answer returns later through onActivityResult,
            // which carries no snapshot id.
            mSnapShotId = a_SnapShotId;
            // The snapshot date fills the placeholder of the confirmation text, so the user sees
            // which snapshot will be restored.
            String strMsg = PlatformLib.String.format(mContext.getString(R.string.popup_confirm_restore_snapshot), a_SnapShotDate);

            PopupActivity.launchPopupNoTitle(mActivity,
                    strMsg,
                    R.string.button_yes,
                    R.string.button_no,
                    REQUEST_CODE_CONFIRM_RESTORE_SNAPSHOT);
        }
    }

    /**
     * Returns true only when no action is in progress, the network is connected and no sync is
     * running. An action already in progress is refused silently. The other two refusals show a
     * toast and re-enable the button so the user can try again.
     */
    private boolean isContextFavorableForSnapshotAction() {
        boolean favorable = false;
        // Do not launch sync if already launched
        if (!mSnapShotInProgress) {
            //Check network connection
            if (!PhoneStateManager.isNetworkConnected(mContext)) {
                if (AppConfig.DEBUG) {
                    Log.d("VODAFONEBACKUP_SRV", TAG + "Cannot do snapshotAction due to no network");
                }
                Toast.makeText(mContext, R.string.popup_network_issue, Toast.LENGTH_LONG).show();
                if (mISnapShotUI != null) {
                    mISnapShotUI.enableButton(true);
                }
            } else if (SyncManager.isSyncing(mContext)) {
                if (AppConfig.DEBUG) {
                    Log.d("VODAFONEBACKUP_SRV", TAG + "Cannot do snapshotAction due to a sync already in progress");
                }
                Toast.makeText(mContext, R.string.popup_snapshot_sync_in_progress, Toast.LENGTH_LONG).show();
                if (mISnapShotUI != null) {
                    mISnapShotUI.enableButton(true);
                }
            }else {
                favorable = true;
            }
        }
        return favorable;
    }

    /**
     * Runs after the user confirms the restore.
     */
    private void startRestoreSnapShot() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "startRestoreSnapShot");
        }
        // Check the context favorable for snapshot
        // If already running do nothing
        if (isContextFavorableForSnapshotAction()) {
            if (mISnapShotUI != null) {
                mISnapShotUI.freezeUI(true);
            }
            // Uses the id saved by onListItemClick, not a parameter, because the flow resumes from
            // onActivityResult.
            restoreSnapShot(mSnapShotId);
            registerRestoreSnapShotReceiver();
        }
    }

    /**
     * Runs after the account lookup, after the create-success popup, after a failed restore reply,
     * and after the restore-end popups. This keeps the list in step with the server after every
     * action.
     */
    public void populateSnapShotList() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG +"populateSnapShotList");
        }

        // If network available get the snapshot list
        if (PhoneStateManager.isNetworkConnected(mContext)) {
            // The request is sent before its receiver is registered, and the UI is frozen until a
            // reply comes. On an error reply, GetSnapShotListReceiver unfreezes the UI.
            getSnapShot();
            registerGetSnapShotListReceiver();
            if (mISnapShotUI != null) {
                mISnapShotUI.freezeUI(true);
            }
        } else {
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP_SRV", TAG + "onCreate can't run getReportFromServer due to no network");
            }
            // When offline, only a toast is shown: no receiver is registered and the UI stays
            // unfrozen.
            Toast.makeText(mContext, R.string.popup_network_issue, Toast.LENGTH_LONG).show();
        }
    }

    //--------------Create SnapShot Receiver --------------------

    /**
     * Register the CreateSnapShot listener
     */
    private void registerCreateSnapShotReceiver() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "registerCreateSnapShotReceiver");
        }
        // The flag guard keeps a repeated call from registering a second receiver instance for the
        // same reply.
        if (!mCreateSnapShotReceiverRegistered) {
            mCreateSnapShotReceiver = new CreateSnapShotReceiver();
            IntentFilter iFilter = new IntentFilter(SnapShotWebServiceManager.RESPONSE_CALL_WS);
            // Only senders holding AppConfig.PERMISSION_BROADCAST can reach this receiver. The
            // same action is also watched by the list and restore receivers.
            mContext.registerReceiver(mCreateSnapShotReceiver, iFilter, AppConfig.PERMISSION_BROADCAST, null);
            mCreateSnapShotReceiverRegistered = true;
        }
    }

    /**
     * Unregister the CreateSnapShot receiver
     */
    public void unregisterCreateSnapShotReceiver() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "unregisterCreateSnapShotReceiver");
        }
        if (mCreateSnapShotReceiverRegistered) {
            // The field is nulled and the flag cleared together, so the next
            // registerCreateSnapShotReceiver builds a fresh receiver.
            mContext.unregisterReceiver(mCreateSnapShotReceiver);
            mCreateSnapShotReceiver = null;
            mCreateSnapShotReceiverRegistered = false;
        }
    }

    /**
     * Class to handle the result of CreateSnapShot action
     */
    private class CreateSnapShotReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context a_Context, Intent a_Intent) {
            // Check that this is the response we are expecting
            if (SnapShotWebServiceManager.RESPONSE_CALL_WS.equalsIgnoreCase(a_Intent.getAction())) {
                if (AppConfig.DEBUG) {
                    Log.d("VODAFONEBACKUP", TAG + "CreateSnapShotReceiver - onReceive");
                }
                if (a_Intent.hasExtra("connectorName")) {
                    String connectorName = a_Intent.getStringExtra("connectorName");

                    // Check if this is intended for us
                    if (connectorName != null
                            && !connectorName.equalsIgnoreCase("createsnapshot")) {
                        if (AppConfig.DEBUG) {
                            Log.d("VODAFONEBACKUP_SRV", TAG + "onReceive Bad connector : " + connectorName);
                        }
                        return;
                    }
                }

                // Unregistering first makes this receiver handle one reply only. Clearing the flag
                // then lets the user start another action.
                unregisterCreateSnapShotReceiver();
                mSnapShotInProgress = false;

                // A missing result extra defaults to 0, which counts as success. Only negative
                // values take the error path.
                int result = a_Intent.getIntExtra("retparameterresult", 0);

                // If < 0 this is an error
                if (result < 0) {
                    // The error details sit in a nested bundle. If that bundle is missing,
                    // showError falls back to type 0 and subtype 0.
                    SnapShotController.this.showError(a_Intent.getBundleExtra("retparametererror"));
                    if (mISnapShotUI != null) {
                        mISnapShotUI.freezeUI(false);
                    }
                } else {
                    // Dismissing this popup returns REQUEST_CODE_CREATE_SNAP_SHOT, and
                    // onActivityResult then refetches the list so the new snapshot appears.
                    PopupActivity.launchPopupNoTitle(SnapShotController.this.mActivity,
                            R.string.popup_snapshot_create_success,
                            R.string.button_ok,
                            0,
                            REQUEST_CODE_CREATE_SNAP_SHOT);

                    if (mISnapShotUI != null) {
                        mISnapShotUI.freezeUI(false);
                    }
                }

            }
        }
    }

    //--------------GetSnapShot Receiver --------------------

    /**
     * Register the GetSnapShot listener
     */
    private void registerGetSnapShotListReceiver() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "registerGetSnapShotReceiver");
        }
        // Guarded like the other registrations. Calling populateSnapShotList again while a fetch
        // is pending reuses the receiver already registered.
        if (!mGetSnapShotListReceiverRegistered) {
            mGetSnapShotListReceiver = new GetSnapShotListReceiver();
            IntentFilter iFilter = new IntentFilter(SnapShotWebServiceManager.RESPONSE_CALL_WS);
            mContext.registerReceiver(mGetSnapShotListReceiver, iFilter, AppConfig.PERMISSION_BROADCAST, null);
            mGetSnapShotListReceiverRegistered = true;
        }
    }

    /**
     * Unregister the GetSnapShot receiver
     */
    public void unregisterGetSnapShotListReceiver() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "unregisterRestoreSnapShotReceiver");
        }
        if (mGetSnapShotListReceiverRegistered) {
            mContext.unregisterReceiver(mGetSnapShotListReceiver);
            mGetSnapShotListReceiver = null;
            mGetSnapShotListReceiverRegistered = false;
        }
    }

    /**
     * Class to handle the result of GetSnapShot action
     */
    private class GetSnapShotListReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (SnapShotWebServiceManager.RESPONSE_CALL_WS.equalsIgnoreCase(intent.getAction())) {
                if (AppConfig.DEBUG) {
                    Log.d("VODAFONEBACKUP", TAG + "GetSnapShotListReceiver - onReceive");
                }
                if (intent.hasExtra("connectorName")) {
                    String connectorName = intent.getStringExtra("connectorName");

                    // Check if this is intended for us
                    if (connectorName != null
                            && !connectorName.equalsIgnoreCase("getsnapshot")) {
                        if (AppConfig.DEBUG) {
                            Log.d("VODAFONEBACKUP_SRV", TAG + "onReceive Bad connector : " + connectorName);
                        }
                        return;
                    }
                }

                // Unregistered before the result is read, so a later RESPONSE_CALL_WS broadcast is
                // not handled twice. mSnapShotInProgress is left unchanged.
                unregisterGetSnapShotListReceiver();

                // A missing result defaults to 0, which is treated as success.
                int result = intent.getIntExtra("retparameterresult", 0);

                // If < 0 this is an error
                if (result < 0) {
                    SnapShotController.this.showError(intent.getBundleExtra("retparametererror"));
                    if (mISnapShotUI != null) {
                        mISnapShotUI.freezeUI(false);
                    }
                } else {
                    // The four arrays replace the static copies. countManualSnapshot reads
                    // snapShotTypes later, and getSnapShotList pairs the four arrays by index.
                    snapShotIds = intent.getStringArrayExtra("retparametersnapshotid");
                    snapShotdates = intent.getStringArrayExtra("retparametersnapshotdate");
                    snapShotContacts = intent.getStringArrayExtra("retparametersnapshotcontacts");
                    snapShotTypes = intent.getStringArrayExtra("retparametersnapshottype");
                    mISnapShotUI.populateList(SnapShotElement.getSnapShotList(snapShotIds,snapShotdates,snapShotContacts,snapShotTypes));
                }
            }
        }
    }

    //--------------Restore SnapShot Receiver --------------------
    /**
     * Register the RestoreSnapShot listener
     */
    private void registerRestoreSnapShotReceiver() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "registerRestoreSnapShotReceiver");
        }
        // Same guard pattern as the other receivers: at most one restore receiver is registered at
        // a time.
        if (!mRestoreSnapShotReceiverRegistered) {
            mRestoreSnapShotReceiver = new RestoreSnapShotReceiver();
            IntentFilter iFilter = new IntentFilter(SnapShotWebServiceManager.RESPONSE_CALL_WS);
            mContext.registerReceiver(mRestoreSnapShotReceiver, iFilter, AppConfig.PERMISSION_BROADCAST, null);
            mRestoreSnapShotReceiverRegistered = true;
        }
    }

    /**
     * Unregister the RestoreSnapShot receiver
     */
    public void unregisterRestoreSnapShotReceiver() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "unregisterRestoreSnapShotReceiver");
        }
        if (mRestoreSnapShotReceiverRegistered) {
            mContext.unregisterReceiver(mRestoreSnapShotReceiver);
            mRestoreSnapShotReceiver = null;
            mRestoreSnapShotReceiverRegistered = false;
        }
    }

    /**
     * Class to handle the result of restoreSnapShot action
     */
    private class RestoreSnapShotReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context a_Context, Intent a_Intent) {
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP", TAG + "RestoreSnapShotReceiver - onReceive");
            }
            // Check that this is the response we are expecting
            if (SnapShotWebServiceManager.RESPONSE_CALL_WS.equalsIgnoreCase(a_Intent.getAction())) {
                // Replies named for another connector, such as "getsnapshot", are ignored and
                // leave this receiver registered.
                if (a_Intent.hasExtra("connectorName")) {
                    String connectorName = a_Intent.getStringExtra("connectorName");

                    // Check if this is intended for us
                    if (connectorName != null
                            && !connectorName.equalsIgnoreCase("restoresnapshot")) {
                        if (AppConfig.DEBUG) {
                            Log.d("VODAFONEBACKUP_SRV", TAG + "onReceive Bad connector : " + connectorName);
                        }
                        return;
                    }
                }

                // The receiver is released before either outcome, so each restore request handles
                // exactly one reply.
                unregisterRestoreSnapShotReceiver();

                int result = a_Intent.getIntExtra("retparameterresult", 0);

                // If < 0 this is an error
                if (result < 0) {
                    SnapShotController.this.showError(a_Intent.getBundleExtra("retparametererror"));
                    if (mISnapShotUI != null) {
                        mISnapShotUI.freezeUI(false);
                    }
                    // After a failed restore the list is fetched again, so the screen shows what
                    // the server currently holds.
                    populateSnapShotList();
                } else {
                    // A non-negative result only means the server accepted the restore. The
                    // contacts then reach the device through the sync started next.
                    Toast.makeText(mContext,R.string.popup_snapshot_restore_in_progress, Toast.LENGTH_SHORT) .show();
                    startSyncRestoreSnapShot();
                }
            }
        }
    }
    //--------------sync of RestoreSnapShot --------------------

    /*
     * Start sync after the RestoreSnapShot success
     */
    public void startSyncRestoreSnapShot() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "startSyncRestoreSnapShot");
        }
        // Set again so no create or restore starts during the sync. EndSyncBroadcastReceiver
        // clears it on either end action.
        mSnapShotInProgress = true;
        // The database and sync-mode arrays are index-aligned: one entry each asks for a slow sync
        // of the contact database.
        int[] oDbIds = {BConnectorFactoryBase.CONTACT};
        int[] oSyncModes = {PARSERENUM.SyncMode.SLOW_SYNC};
        // The roaming preference is read from SyncManager and passed as the "roaming" extra.
        final boolean roaming = SyncManager.syncWhileRoaming(mContext);
        int mediaType = 0;

        //Intent Used to launch sync
        Intent intent = new Intent("com.dalvato.sync.client.vodafoneaddressbookbackup.startsync");
        intent.putExtra("synccmd", 1);
        intent.putExtra("databases", oDbIds);
        intent.putExtra("syncmodes", oSyncModes);
        intent.putExtra("resume", false);
        intent.putExtra("roaming", roaming);
        intent.putExtra("synctype", 0);
        intent.putExtra("retrysync", false);
        intent.putExtra("ActionNotifIntent", false);
        intent.putExtra("stopifnochange", false);
        intent.putExtra("mediatype", mediaType);

        // The sync request is sent first, then the end receiver is registered to catch its
        // outcome.
        mContext.sendBroadcast(intent);
        registerSyncRestoreSnapShotListReceiver();
    }

    private void registerSyncRestoreSnapShotListReceiver() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "registerSyncRestoreSnapShotListReceiver");
        }
        // A guarded registration, so back-to-back restores do not register a second end receiver.
        if (!mEndSyncSnapShotReceiverRegistered) {
            mEndSyncSnapShotListReceiver = new EndSyncBroadcastReceiver();
            // One filter covers both outcomes: a sync that ran to its end and a sync that could
            // not start.
            IntentFilter iFilter = new IntentFilter("com.dalvato.sync.client.vodafoneaddressbookbackup.syncterminated");
            iFilter.addAction("com.dalvato.sync.client.vodafoneaddressbookbackup.synccannotstart");
            mContext.registerReceiver(mEndSyncSnapShotListReceiver, iFilter, AppConfig.PERMISSION_BROADCAST, null);
            mEndSyncSnapShotReceiverRegistered = true;
        }
    }

    public void unregisterSyncRestoreSnapShotReceiver() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "unregisterSyncRestoreSnapShotReceiver");
        }
        if (mEndSyncSnapShotReceiverRegistered) {
            // Both end branches of EndSyncBroadcastReceiver call this, so the receiver lives for
            // one sync only.
            mContext.unregisterReceiver(mEndSyncSnapShotListReceiver);
            mEndSyncSnapShotListReceiver = null;
            mEndSyncSnapShotReceiverRegistered = false;
        }
    }

    /**
     * BroacastReceiver to end the snapshot restore sync
     */
    private class EndSyncBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context a_Context, Intent a_Intent) {
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP_SRV", TAG + "onReceive : " + a_Intent.getAction());
            }

            // A sync that ran to the end. The flag is cleared, the receiver released and the UI
            // unfrozen before any popup is shown.
            if ("com.dalvato.sync.client.vodafoneaddressbookbackup.syncterminated".equalsIgnoreCase(a_Intent.getAction())) {
                mSnapShotInProgress = false;
                unregisterSyncRestoreSnapShotReceiver();
                if (mISnapShotUI != null) {
                    mISnapShotUI.freezeUI(false);
                }
                // A missing code defaults to -1. Example: a terminated broadcast with no
                // syncretcode gets -1 and shows the restore-success popup.
                final int retCode = a_Intent.getIntExtra("syncretcode", -1);
                // If account is blocked, launch a popup. A popup alerting the user is displayed and the application is released.
                if (retCode == 8206 || retCode == 8208) {
                    PopupActivity.launchPopupNoTitle(mActivity,
                            R.string.popup_account_blocked,
                            R.string.button_ok,
                            0,
                            REQUEST_CODE_ACCOUNT_BLOCKED);
                } else {
                    // Dismissing this popup returns REQUEST_CODE_RESTORE_SNAP_SHOT_FINISHED, which
                    // refetches the list.
                    PopupActivity.launchPopupNoTitle(mActivity,
                            R.string.popup_snapshot_restore_success,
                            R.string.button_ok,
                            0,
                            REQUEST_CODE_RESTORE_SNAP_SHOT_FINISHED);
                }
            }else if ("com.dalvato.sync.client.vodafoneaddressbookbackup.synccannotstart".equalsIgnoreCase(a_Intent.getAction())) {
                mSnapShotInProgress = false;
                unregisterSyncRestoreSnapShotReceiver();
                if (mISnapShotUI != null) {
                    mISnapShotUI.freezeUI(false);
                }
                final int retCode = a_Intent.getIntExtra("syncretcode", -1);
                // If account is blocked, launch a popup. A popup alerting the user is displayed and the application is released.
                if (retCode == 8206 || retCode == 8208) {
                    PopupActivity.launchPopupNoTitle(mActivity,
                            R.string.popup_account_blocked,
                            R.string.button_ok,
                            0,
                            REQUEST_CODE_ACCOUNT_BLOCKED);
                } else if (retCode == 8227) {
                    PopupActivity.launchPopupNoTitle(mActivity,
                            R.string.popup_low_battery_restore_failed,
                            R.string.button_ok,
                            0,
                            REQUEST_CODE_LOW_BATTERY);
                }else{
                    PopupActivity.launchPopupNoTitle(mActivity,
                            R.string.popup_snapshot_restore_failed,
                            R.string.button_ok,
                            0,
                            REQUEST_CODE_RESTORE_FAILED);
                }
            }
        }
    }

    /**
     * The purpose of this class is to hold information about one SnapShot.
     * each section contains all information to display details, such as ID, data, contacts, snapshot creation
     * Afters this information will used to build the list of alll snapshots.
     */
    public static class SnapShotElement {
        /**
         * Compared without regard to case in countManualSnapshot, so "manual" and "Manual" both
         * match.
         */
        public static String TYPE_MANUAL = "MANUAL";

        /**
         * A static list shared by every caller. It is replaced only when getSnapShotList receives
         * a non-empty id array. Otherwise that method returns the list built last, or null if none
         * was ever built.
         */
        public static List snapShotDetails;
        public String snapShotId;
        public String snapShotdate;
        public String snapShotContacts;
        public String snapShotType;


        public SnapShotElement(String a_SnapShotId, String a_SnapShotdate,
                               String a_SnapShotContacts, String a_SnapShotType) {
            snapShotId = a_SnapShotId;
            snapShotdate = a_SnapShotdate;
            snapShotContacts = a_SnapShotContacts;
            snapShotType = a_SnapShotType;
        }

        /**
         * Walks the arrays from the last index to the first, so the list comes out reversed.
         * Example: ids {a, b, c} give elements c, b, a. The id array's length bounds the loop.
         */
        public static List getSnapShotList(String[] a_SnapShotIdArray, String[] a_SnapShotdateArray,
                                           String[] a_SnapShotContactsArray, String[] a_SnapShotType) {
            if (a_SnapShotIdArray != null && a_SnapShotIdArray.length > 0) {
                // Create and prepare new list content
                snapShotDetails = new ArrayList(a_SnapShotIdArray.length);
                for (int i = a_SnapShotIdArray.length -1 ; i >= 0; --i) {
                    // An index past the end of any other array is logged and skipped. Example: 3
                    // ids and 2 dates skip i=2, then add elements for i=1 and i=0.
                    if (i < a_SnapShotIdArray.length && i < a_SnapShotdateArray.length && i < a_SnapShotContactsArray.length
                            && i < a_SnapShotType.length) {
                        snapShotDetails.add(new SnapShotElement(a_SnapShotIdArray[i], a_SnapShotdateArray[i], a_SnapShotContactsArray[i],a_SnapShotType[i]));
                    } else {
                        Log.e("VODAFONEBACKUP", TAG + "getSnapShotList: arrays length not equal ("
                                + a_SnapShotIdArray.length + ", "
                                + a_SnapShotdateArray.length + ", "
                                + a_SnapShotContactsArray.length + ", "
                                + a_SnapShotType.length
                                + "). Ignore.");
                    }
                }
            }
            return snapShotDetails;
        }
    }

    /**
     * Callback the screen implements. freezeUI brackets each request, populateList receives
     * SnapShotElement items, enableButton re-enables the action after a refusal, and
     * quitApplication runs after a blocked account.
     */
    public interface ISnapShotUI {
        void freezeUI(boolean a_freeze);
        void populateList(List a_ListSnapShotDetails);
        void quitApplication();
        void enableButton(boolean a_enable);
    }

    /**
     * The hosting activity must forward its results here. Each popup's request code decides
     * whether the flow continues, refreshes the list or ends.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "onActivityResult: req=" + requestCode + " res=" + resultCode);
        }
        switch (requestCode) {
            case REQUEST_CODE_CREATE_SNAP_SHOT :
                populateSnapShotList();
                break;
            // OK starts creation, which checks for a sync account first. Any other result
            // re-enables the button and leaves no action in progress.
            case REQUEST_CODE_CONFIRM_SNAPSHOT:
                if (resultCode == Activity.RESULT_OK) {
                    prepareSnapshotCreation();
                } else {
                    mSnapShotInProgress = false;
                    if (mISnapShotUI != null) {
                        mISnapShotUI.enableButton(true);
                    }
                }
                break;
            // OK leads to startRestoreSnapShot, which repeats the network and sync checks before
            // calling the server.
            case REQUEST_CODE_CONFIRM_RESTORE_SNAPSHOT:
                if (resultCode == Activity.RESULT_OK) {
                    startRestoreSnapShot();
                } else {
                    if (mISnapShotUI != null) {
                        mISnapShotUI.enableButton(true);
                    }
                }
                break;
            case REQUEST_CODE_ACCOUNT_BLOCKED:
                // Only an OK result quits. Other results leave the screen open.
                if (resultCode == Activity.RESULT_OK) {
                    mISnapShotUI.quitApplication();
                }
                break;
            // The low-battery, restore-finished and restore-failed popups all end with a fresh
            // list fetch.
            case REQUEST_CODE_LOW_BATTERY:
            case REQUEST_CODE_RESTORE_SNAP_SHOT_FINISHED:
            case REQUEST_CODE_RESTORE_FAILED:
                populateSnapShotList();
                break;
            default:
                break;
        }
    }
}
