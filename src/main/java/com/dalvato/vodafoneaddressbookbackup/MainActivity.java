package com.dalvato.vodafoneaddressbookbackup;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvoza.addressbook.R;
import com.ixvoza.seclib.smapi.SmapiLog;
import com.dalvato.app.Activity;
import com.dalvato.app.AppConfig;
import com.dalvato.app.ApplicationVodafoneAddressBookBackup;
import com.dalvato.app.service.SyncScheduleNotificationManager;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.service.sync.SyncObserver;
import com.dalvato.sync.client.engine.engineclient.TDataBaseParameters;
import com.dalvato.sync.client.provider.Sync;
import com.dalvato.sync.client.provider.SyncProvider;
import com.dalvato.tools.DateTools;
import com.dalvato.vodafoneaddressbookbackup.firstuse.ui.SyncAccountStatusWizard;
import com.dalvato.vodafoneaddressbookbackup.widget.PopupActivity;
import com.dalvato.widget.ApplicationEx;
import com.dalvato.widget.Utilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Main screen: shows the last backup, starts and stops a backup, follows its progress through the
 * SyncObserver, and lists the contacts of the last backup.
 */
public class MainActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "MainActivity - ";

    /** Code for the reminder opened from the reminder notification. */
    public static final int REQUEST_CODE_REMINDER = 1;

    /** Code for the settings screen. */
    public static final int REQUEST_CODE_SETTINGS = 2;

    /** Code for the "session expired" popup. */
    public static final int REQUEST_CODE_TOKEN_EXPIRED = 3;

    private static final String ACTION_VIEW_SYNC_DB = "com.dalvato.vodafoneaddressbookbackup.VIEW_SYNC_DB";

    private TextView mLastSyncDate;
    private TextView mSyncStatus;
    private TextView mContactsCount;
    private TextView mPartialSync;
    private Button mStartSync;
    private Button mStopSync;
    private Button mShowHistory;
    private View mProgressContainer;
    private ProgressBar mProgressBar;
    private TextView mProgressItemName;
    private TextView mProgressItemPercent;
    private View mHistoryLayout;
    private ListView mLastOperationList;

    private boolean mSyncing;

    /** Receives the messages of the SyncObserver while the screen is shown. */
    private final Handler mSyncHandler = new Handler() {
        @Override
        public void handleMessage(Message a_Msg) {
            onSyncMessage(a_Msg.getData());
        }
    };

    @Override
    protected void onCreate(Bundle icicle) {
        if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "onCreate");
        super.onCreate(icicle);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main_sync_activity);

        ViewGroup progressParent = (ViewGroup) findViewById(R.id.sync_progress_container);
        mProgressContainer = getLayoutInflater().inflate(R.layout.main_sync_progress_container, progressParent, false);
        progressParent.addView(mProgressContainer);
        mProgressBar = (ProgressBar) findViewById(R.id.sync_progress_bar);
        mProgressItemName = (TextView) findViewById(R.id.sync_progress_item_name);
        mProgressItemPercent = (TextView) findViewById(R.id.sync_progress_item_percent);

        mLastSyncDate = (TextView) findViewById(R.id.last_sync_date);
        mSyncStatus = (TextView) findViewById(R.id.sync_status);
        mContactsCount = (TextView) findViewById(R.id.contacts_count);
        mPartialSync = (TextView) findViewById(R.id.partial_sync);
        mHistoryLayout = findViewById(R.id.main_ui_history_relativeLayout);
        mLastOperationList = (ListView) findViewById(R.id.last_operation_list);

        mStartSync = (Button) findViewById(R.id.start_sync);
        mStartSync.setOnClickListener(this);
        mStopSync = (Button) findViewById(R.id.stop_sync);
        mStopSync.setOnClickListener(this);
        mShowHistory = (Button) findViewById(R.id.show_history_button);
        mShowHistory.setOnClickListener(this);
        findViewById(R.id.last_operation_button).setOnClickListener(this);
        findViewById(R.id.main_menu_button).setOnClickListener(this);

        initFont();
        handleIntent(getIntent());
    }

    private void initFont() {
        Utilities.setBoldFontFace(this, new int[] { R.id.start_sync, R.id.stop_sync, R.id.main_sync_title });
        Utilities.setNormalFontFace(this, new int[] { R.id.last_sync_date, R.id.sync_status, R.id.contacts_count,
                R.id.partial_sync, R.id.sync_progress_item_name, R.id.sync_progress_item_percent });
    }

    @Override
    protected void onNewIntent(Intent a_Intent) {
        super.onNewIntent(a_Intent);
        setIntent(a_Intent);
        handleIntent(a_Intent);
    }

    /**
     * Acts on the action a notification opened the screen with.
     */
    private void handleIntent(Intent a_Intent) {
        String action = a_Intent != null ? a_Intent.getAction() : null;
        if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "handleIntent " + action);
        if (action == null) {
            return;
        }
        if (action.equals(SyncScheduleNotificationManager.INTENT_ACTION_VIEW_REMINDER)) {
            startActivityForResult(new Intent(this, ReminderActivity.class), REQUEST_CODE_REMINDER);
        } else if (action.equals(SyncManager.ACTION_VIEW_HISTORY)) {
            showHistory(true);
        } else if (action.equals(SyncManager.ACTION_NOTIFICATION_CLICKED)) {
            if (!a_Intent.getBooleanExtra(SyncManager.SYNC_IN_PROGRESS, false)) {
                SyncManager.hideNotification(this, true);
            }
        } else if (action.equals(SyncManager.ACTION_ENABLE_SERVICE)) {
            // The first-use notification: the splash screen leads to the set-up still to finish.
            startActivity(new Intent(this, SplashScreen.class));
            finish();
        } else if (action.equals(SyncManager.ACTION_VIEW_MESSAGE_TOKEN_EXPIRED)) {
            PopupActivity.launchPopupNoTitle(this, R.string.error_expire_token, R.string.button_ok, 0,
                    REQUEST_CODE_TOKEN_EXPIRED);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ApplicationEx.smapiActualContext = "client-sync";
        setSyncing(SyncManager.isSyncing(this));
        if (ApplicationVodafoneAddressBookBackup.mSyncObserver != null) {
            ApplicationVodafoneAddressBookBackup.mSyncObserver.registerSyncListener(mSyncHandler, false, true);
        }
        refreshLastSync();
    }

    @Override
    protected void onPause() {
        if (ApplicationVodafoneAddressBookBackup.mSyncObserver != null) {
            ApplicationVodafoneAddressBookBackup.mSyncObserver.unregisterSyncListener();
        }
        super.onPause();
    }

    @Override
    public void onClick(View a_View) {
        switch (a_View.getId()) {
        case R.id.start_sync:
            startSync();
            break;
        case R.id.stop_sync:
            if (AppConfig.ENABLE_SMAPI) {
                SmapiLog.createClientLog("click-stop-sync", "client-sync", "Sync", "client-sync", false, null);
            }
            SyncManager.stopSync(this, true);
            break;
        case R.id.show_history_button:
            showHistory(true);
            break;
        case R.id.last_operation_button:
            showHistory(false);
            break;
        case R.id.main_menu_button:
            // No title bar and no menu key on most phones: the button opens the options menu, invalidated so it opens again once closed.
            invalidateOptionsMenu();
            openOptionsMenu();
            break;
        default:
            break;
        }
    }

    @Override
    public boolean onKeyDown(int a_KeyCode, android.view.KeyEvent a_Event) {
        if (a_KeyCode == android.view.KeyEvent.KEYCODE_BACK && mHistoryLayout.getVisibility() == View.VISIBLE) {
            showHistory(false);
            return true;
        }
        return super.onKeyDown(a_KeyCode, a_Event);
    }

    /**
     * Asks the service for a backup of the databases to sync, as the first-use screen does.
     */
    private void startSync() {
        if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "startSync");
        if (AppConfig.ENABLE_SMAPI) {
            SmapiLog.createClientLog("click-start-sync", "client-sync", "Sync", "client-sync", false, null);
        }
        Intent i = new Intent(SyncManager.ACTION_START_SYNC);
        i.putExtra(SyncManager.SYNC_CMD, SyncManager.SYNC_CMD_MULTI_DBS);
        i.putExtra(SyncManager.SYNC_SERVICE_DATABASES, getResources().getIntArray(R.array.databasesToSync));
        i.putExtra(SyncManager.SYNC_SERVICE_MODES, getResources().getIntArray(R.array.databasesSyncSyncModes));
        i.putExtra(SyncManager.SYNC_SERVICE_RESUME, true);
        i.putExtra(SyncManager.SYNC_SERVICE_ROAMING, SyncManager.syncWhileRoaming(this));
        i.putExtra(SyncManager.SYNC_SERVICE_SYNC_TYPE, SyncManager.SYNC_TYPE_MANUAL);
        i.putExtra(SyncManager.SYNC_SERVICE_RETRY_SYNC, false);
        i.putExtra(SyncManager.SYNC_SERVICE_STOP_IF_NO_CHANGE, false);
        SyncManager.startSync(this, i);
        mProgressItemName.setText("");
        mProgressItemPercent.setText("");
        setSyncing(true);
    }

    private void setSyncing(boolean a_Syncing) {
        mSyncing = a_Syncing;
        mStartSync.setVisibility(a_Syncing ? View.GONE : View.VISIBLE);
        mStopSync.setVisibility(a_Syncing ? View.VISIBLE : View.GONE);
        mProgressContainer.setVisibility(a_Syncing ? View.VISIBLE : View.GONE);
        if (!a_Syncing) {
            mProgressBar.setIndeterminate(true);
        }
    }

    /**
     * A message with a sync status ends the backup (terminated, or could not start); the others
     * tell its current step and progress.
     */
    private void onSyncMessage(Bundle a_Data) {
        if (a_Data.containsKey(SyncObserver.MESSAGE_SYNC_STATUS)) {
            if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "sync ended, error " + a_Data.getInt(SyncObserver.MESSAGE_SYNC_ERROR));
            setSyncing(false);
            refreshLastSync();
            return;
        }
        if (!mSyncing) {
            // Progress of a sync that has already ended (late after a stop) must not bring it back.
            if (!SyncManager.isSyncing(this)) {
                return;
            }
            setSyncing(true);
        }
        // A sync already running (cannot start, no status) comes without a step: the shown one stays.
        String step = a_Data.getString(SyncObserver.MESSAGE_SYNC_STEP);
        CharSequence item = a_Data.getCharSequence(SyncObserver.MESSAGE_ITEM_NAME);
        if (step != null && step.length() > 0) {
            mProgressItemName.setText(item != null && item.length() > 0 ? step + " " + item : step);
        }
        int count = a_Data.getInt(SyncObserver.MESSAGE_ITEMS_COUNT);
        long current = a_Data.getLong(SyncObserver.MESSAGE_ITEM_CURRENT);
        if (count > 0) {
            mProgressBar.setIndeterminate(false);
            mProgressBar.setMax(count);
            mProgressBar.setProgress((int) Math.min(current, count));
            mProgressItemPercent.setText((int) (Math.min(current, count) * 100 / count) + "%");
        }
    }

    /**
     * Shows the date, result and contact count of the last backup kept in the sync history.
     */
    private void refreshLastSync() {
        SyncProvider.TVoxSyncHistory history = SyncProvider.loadHistory(this);
        mPartialSync.setVisibility(View.GONE);
        if (history == null) {
            mLastSyncDate.setText(R.string.main_no_backup_yet);
            mSyncStatus.setText("");
            mContactsCount.setText("");
            mShowHistory.setVisibility(View.GONE);
            return;
        }
        mLastSyncDate.setText(getString(R.string.main_last_status) + " " + DateTools.getFormattedDate(history.Date));

        int backedUp = 0;
        boolean partial = false;
        if (history.Databases != null) {
            for (Object db : history.Databases) {
                TDataBaseParameters dbParam = (TDataBaseParameters) db;
                if (dbParam.ResultsValues != null) {
                    backedUp += dbParam.ResultsValues[0][0] + dbParam.ResultsValues[0][1] + dbParam.ResultsValues[0][2];
                }
                partial |= dbParam.LastError != 0;
            }
        }
        if (history.Error != 0) {
            mSyncStatus.setText(R.string.failed);
        } else if (partial) {
            mSyncStatus.setText(R.string.main_partially_sucessful);
            mPartialSync.setVisibility(View.VISIBLE);
        } else {
            mSyncStatus.setText("");
        }
        mContactsCount.setText(backedUp + " " + getString(backedUp == 1 ? R.string.contact : R.string.contacts) + " "
                + getString(R.string.backed_up));

        List<SyncProvider.TSyncLastOperation> operations = loadLastOperations();
        mLastOperationList.setAdapter(new LastOperationAdapter(operations));
        mShowHistory.setVisibility(operations.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void showHistory(boolean a_Show) {
        if (a_Show) {
            mLastOperationList.setAdapter(new LastOperationAdapter(loadLastOperations()));
        }
        mHistoryLayout.setVisibility(a_Show ? View.VISIBLE : View.GONE);
    }

    /**
     * Reads the contacts of the last backups, newest first.
     */
    private List<SyncProvider.TSyncLastOperation> loadLastOperations() {
        List<SyncProvider.TSyncLastOperation> operations = new ArrayList<SyncProvider.TSyncLastOperation>();
        Cursor cursor = getContentResolver().query(Sync.SyncLastOperation.CONTENT_URI, null, null, null, "_id DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                SyncProvider.TSyncLastOperation op = new SyncProvider.TSyncLastOperation();
                op.Id = cursor.getLong(cursor.getColumnIndexOrThrow(Sync.SyncLastOperation._ID));
                op.Info = cursor.getString(cursor.getColumnIndexOrThrow(Sync.SyncLastOperation.INFO));
                op.OperatorType = cursor.getLong(cursor.getColumnIndexOrThrow(Sync.SyncLastOperation.OPERATOR_TYPE));
                op.RetCmdCode = cursor.getLong(cursor.getColumnIndexOrThrow(Sync.SyncLastOperation.RET_CMD_CODE));
                op.SyncDate = cursor.getLong(cursor.getColumnIndexOrThrow(Sync.SyncLastOperation.SYNC_DATE));
                operations.add(op);
            }
            cursor.close();
        }
        return operations;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu a_Menu) {
        getMenuInflater().inflate(R.menu.main, a_Menu);
        return super.onCreateOptionsMenu(a_Menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem a_Item) {
        switch (a_Item.getItemId()) {
        case R.id.menu_settings:
            startActivityForResult(new Intent(this, SettingsActivity.class), REQUEST_CODE_SETTINGS);
            return true;
        case R.id.menu_faq:
            startActivity(new Intent(this, HelpActivity.class));
            return true;
        case R.id.menu_sync_db:
            startActivity(new Intent(this, SyncAccountStatusWizard.class).setAction(ACTION_VIEW_SYNC_DB));
            return true;
        default:
            return super.onOptionsItemSelected(a_Item);
        }
    }

    @Override
    protected void onActivityResult(int a_RequestCode, int a_ResultCode, Intent a_Data) {
        if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "onActivityResult req : " + a_RequestCode + ", res : " + a_ResultCode);
        if (a_RequestCode == REQUEST_CODE_REMINDER && a_ResultCode == RESULT_OK) {
            startSync();
        } else if (a_RequestCode == REQUEST_CODE_SETTINGS && a_ResultCode == SnapShotActivity.RESULT_CODE_QUIT_APP) {
            finish();
        } else if (a_RequestCode == REQUEST_CODE_TOKEN_EXPIRED && a_ResultCode == RESULT_OK) {
            // Logging in again is the splash screen's start.
            startActivity(new Intent(this, SplashScreen.class));
            finish();
        }
    }

    /**
     * Rows of the last operations list: the contact's name, then what was done with it and when.
     */
    private class LastOperationAdapter extends BaseAdapter {
        private final List<SyncProvider.TSyncLastOperation> mOperations;

        LastOperationAdapter(List<SyncProvider.TSyncLastOperation> a_Operations) {
            mOperations = a_Operations;
        }

        @Override
        public int getCount() {
            return mOperations.size();
        }

        @Override
        public Object getItem(int a_Position) {
            return mOperations.get(a_Position);
        }

        @Override
        public long getItemId(int a_Position) {
            return mOperations.get(a_Position).Id;
        }

        @Override
        public View getView(int a_Position, View a_View, ViewGroup a_Parent) {
            if (a_View == null) {
                a_View = getLayoutInflater().inflate(R.layout.last_operation_cell, a_Parent, false);
            }
            SyncProvider.TSyncLastOperation op = mOperations.get(a_Position);
            ((TextView) a_View.findViewById(R.id.last_operation_contact_name)).setText(
                    op.Info != null ? op.Info : getString(R.string.last_sync_operation_contact_deleted));
            ((TextView) a_View.findViewById(R.id.last_operation_sync_date)).setText(
                    getActionText(op) + " " + getDateText(MainActivity.this, op.SyncDate));
            return a_View;
        }

        private String getActionText(SyncProvider.TSyncLastOperation a_Op) {
            if (a_Op.RetCmdCode < 200 || a_Op.RetCmdCode > 299) {
                return getString(R.string.failed);
            }
            switch ((int) a_Op.OperatorType) {
            case 0:
                return getString(R.string.added);
            case 2:
                return getString(R.string.deleted);
            case 4:
                return getString(R.string.updated);
            default:
                return getString(R.string.backed_up);
            }
        }
    }

    private static String getDateText(Context a_Context, long a_Date) {
        Date date = new Date(a_Date);
        return a_Context.getString(R.string.on_date) + " " + DateFormat.getDateFormat(a_Context).format(date) + " "
                + a_Context.getString(R.string.at_time) + " " + DateFormat.getTimeFormat(a_Context).format(date);
    }
}
