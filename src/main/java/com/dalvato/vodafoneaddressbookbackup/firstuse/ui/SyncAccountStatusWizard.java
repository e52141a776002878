/*
 * Screen that lists the saved sync accounts split into synced and not-synced groups, either as a
 * step of the first-use wizard or standalone when opened with the VIEW_SYNC_DB action. In the
 * wizard it offers sync-later and sync-now buttons; standalone it only shows an OK button. While
 * resumed, a ContentObserver on the sync account URI reloads the lists through
 * LoadContactAccountTask, which builds both texts in the background and fills the views on the UI
 * thread. Sync now broadcasts a start-sync intent; sync later opens a popup whose return turns off
 * auto sync and moves the wizard on.
 */
package com.dalvato.vodafoneaddressbookbackup.firstuse.ui;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvoza.addressbook.R;
import com.ixvoza.seclib.smapi.SmapiLog;
import com.dalvato.account.ContactAccount;
import com.dalvato.activity_ex.WizardActivity;
import com.dalvato.app.AppConfig;
import com.dalvato.service.impl.BatteryExManager;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.service.sync.account.SyncAccount;
import com.dalvato.service.sync.account.SyncAccountTool;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.vodafoneaddressbookbackup.widget.PopupActivity;
import com.dalvato.widget.ApplicationEx;

import java.util.List;

public class SyncAccountStatusWizard extends WizardActivity
{
    private static final String TAG = SyncAccountStatusWizard.class.getSimpleName() + " - ";

    /**
     * Request code of the popup launched from onNextClick, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_AUTOSYNC_OFF = 1;

    private TextView mTimeForSync, mSyncedAccountsTV, mNotSyncedAccountsTV, mSyncedAccountsTitleTV, mNotSyncedAccountsTitleTV;
    private TextView mStatusBottomText;
    private LoadContactAccountTask mTask;

    private ContentObserver mContentObserver;

    private RelativeLayout status_synced_Layout;

    private Context mContext;

    /**
     * Decides which buttons are shown and whether the back key acts as sync later.
     */
    private boolean mInsideFactory = true;

    /**
     * Set only when the popup returns; after that onNext2Click does nothing and onNextClick only
     * logs.
     */
    private boolean mProcessCompleted = false;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP", TAG + "onCreate");
        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP", TAG + "onCreate - " + getIntent().getAction());
        String action = getIntent().getAction();
        // Example: a null or empty action counts as inside the wizard; the VIEW_SYNC_DB action in
        // any letter case counts as standalone. The empty check comes first so equalsIgnoreCase is
        // never called on null.
        mInsideFactory = TextUtils.isEmpty(action) || ! action.equalsIgnoreCase("com.dalvato.vodafoneaddressbookbackup.VIEW_SYNC_DB");

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.db_status_activity);
        ApplicationEx.smapiActualContext = "client-sync";

        mContext = getApplicationContext();


        mTimeForSync = ((TextView) findViewById(R.id.status_top_text));
        mTimeForSync.setText(getString(R.string.Db_text1, "<hh:mm:ss>"));
        mStatusBottomText = (TextView) findViewById(R.id.status_bottom_text);
        mStatusBottomText.setText(mContext.getString(R.string.Db_text3, getString(R.string.Db_text3_url)));

        mSyncedAccountsTV = ((TextView) findViewById(R.id.status_synced_dbs));
        mNotSyncedAccountsTV = ((TextView) findViewById(R.id.status_not_synced_dbs));
        mSyncedAccountsTitleTV = ((TextView) findViewById(R.id.status_synced_dbs_title));
        mNotSyncedAccountsTitleTV = ((TextView) findViewById(R.id.status_not_synced_dbs_title));
        status_synced_Layout = (RelativeLayout) findViewById(R.id.status_synced_Layout);
        status_synced_Layout.setVisibility(View.GONE);

        {
            Button syncLater = (Button) findViewById(R.id.db_status_sync_later);
	        Button sync_date = (Button) findViewById(R.id.db_status_sync_now);
	        Button sync_ok = (Button) findViewById(R.id.db_status_sync_ok);

            if (mInsideFactory) {
                // Inside the wizard, sync later becomes the inherited next button and sync now the
                // next2 button.
                mButtonNext = syncLater;
			    mButtonNext2 = sync_date;

				activeButtons();
			    // Both first-use flags are cleared as soon as this screen is created inside the
			    // wizard, before any button is pressed.
			    PreferencesManager.setBoolean(this, PreferencesManager.PREFS_NAME, "firstLaunch", false);
			 	PreferencesManager.setBoolean(this, PreferencesManager.PREFS_NAME, "firstuseR3", false);
            } else {
                // Reset the notifications in the status bar.
                sendBroadcast(new Intent("com.dalvato.sync.client.vodafoneaddressbookbackup.hideaccountchecknotifs"));
                syncLater.setVisibility(View.GONE);
				sync_date.setVisibility(View.GONE);
			    sync_ok.setVisibility(View.VISIBLE);
            }


        }

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP", TAG + "onResume");

        // The observer's Handler is created on the main thread, so onChange runs there; it cancels
        // the running task and starts a new one, since an AsyncTask instance can execute only
        // once.
        mContentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange)
            {
                if (AppConfig.DEBUG)
                    Log.d("VODAFONEBACKUP", TAG + "onChange");
                mTask.cancel(true);
                mTask = new LoadContactAccountTask(mContext, getApplication());
                mTask.execute();
            }
        };

        // The task is assigned before the observer is registered, so onChange never finds mTask
        // null.
        mTask = new LoadContactAccountTask(mContext, getApplication());
        // Passing false limits notifications to this URI rather than its descendants.
        mContext.getContentResolver().registerContentObserver(SyncAccount.CONTENT_URI, false, mContentObserver);
        mTask.execute();
    }

    @Override
 protected void onPause()
    {
        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP", TAG + "onPause");
        // Unregistering and cancelling stop reloads while paused; the next onResume creates a
        // fresh observer and task.
        if (mContentObserver != null)
            mContext.getContentResolver().unregisterContentObserver(mContentObserver);
        if (mTask != null)
            mTask.cancel(true);
        super.onPause();
    }

    public void onClickOkButton(View v) {
        finish();
    }
    @Override

    public void onNext2Click()
    {

        if (mProcessCompleted == false) {
            if (AppConfig.ENABLE_SMAPI) {
                SmapiLog.createClientLog("click-start-sync", "client-sync", "Sync", "client-sync", false, null);
            }

            PreferencesManager.setInt(mContext, PreferencesManager.PREFS_NAME, "backupmode", 5);
//Check if battery is low ?
            if (BatteryExManager.isBatteryLevelBad()) {
              if (AppConfig.DEBUG)
                Log.d("VODAFONEBACKUP", TAG + "isBatteryLevelBad =" + BatteryExManager.isBatteryLevelBad());
                PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_NAME, "lowbattery", true);
            }

      // Launch the synchro
              Intent i = new Intent("com.dalvato.sync.client.vodafoneaddressbookbackup.startsync");
        i.putExtra("synccmd", 1);
        i.putExtra("databases", mContext.getResources().getIntArray(R.array.databasesToSync));
            i.putExtra("syncmodes", mContext.getResources().getIntArray(R.array.databasesSyncSyncModes));
        i.putExtra("resume", true);
            i.putExtra("roaming", SyncManager.syncWhileRoaming(mContext));
	    i.putExtra("synctype", 0);
        i.putExtra("retrysync", false);
            i.putExtra("stopifnochange", false);
        sendBroadcast(i);
	    }
    }

    /**
     * Next button clicked
     */
    public void onNextClick()
    {

        if (mProcessCompleted == false) {
            setEndActivity(false);

            // The popup is launched for a result, which onActivityResult handles.
            PopupActivity.launchPopupNoTitle(this, R.string.autosync_off_notification_text, R.string.button_ok, 0, REQUEST_CODE_AUTOSYNC_OFF);
        }
        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP", TAG + "onNextClick if mProcessCompleted true");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The result code is not checked, so any return from the popup, including a back press,
        // turns auto sync off and advances.
        if (REQUEST_CODE_AUTOSYNC_OFF == requestCode)
        {
            if (AppConfig.DEBUG)
                Log.d("VODAFONEBACKUP", TAG + "onActivityResult if AutoSync off");
            // Order: record backupmode 1, disable auto sync, mark the process complete, set the
            // end flag, then goToNext.
            PreferencesManager.setInt(mContext, PreferencesManager.PREFS_NAME, "backupmode", 1);
            SyncManager.enableAutoSync(mContext, false, true);
            mProcessCompleted = true;
            setEndActivity(true);
            goToNext();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Inside the wizard, back behaves like sync later and is consumed; standalone it keeps its
        // default behavior.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mInsideFactory) {
            onNextClick();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onSwipe(int direction)
    {
    }

    /**
     * Inner class, so onPostExecute writes the outer activity's views directly.
     */
    class LoadContactAccountTask extends AsyncTask<Void, Void, Void>
    {
        private Context mContext;
        private StringBuilder sbSynced;
        private StringBuilder sbNotSynced;
        private List<ContactAccount> mContactAccounts;

        public LoadContactAccountTask(Context context, Application application)
        {
            mContext = context;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            if (AppConfig.DEBUG)
                Log.d("VODAFONEBACKUP", TAG + "doInBackground");
            // The saved accounts are read on the worker thread.
            mContactAccounts = SyncAccountTool.getSavedAccount(mContext);

            sbSynced = new StringBuilder();
            sbNotSynced = new StringBuilder();
            for (ContactAccount acc : mContactAccounts)
            {
                // Hidden accounts are left out; excluded ones go to the not-synced text, the rest
                // to the synced text.
                if (!acc.hidden)
                {
                    StringBuilder sb = acc.excluded ? sbNotSynced : sbSynced;
                    // A display label that names a string resource in this package is replaced by
                    // that resource's text; getIdentifier returns 0 when none exists, and the
                    // label is then used as is.
                    int resId = mContext.getResources().getIdentifier(acc.displayLabel.toString(), "string", mContext.getPackageName());
                    if (resId > 0)
                        acc.displayLabel = mContext.getResources().getString(resId);
                    sb.append(acc.displayLabel);
                    // Each entry is one line: the label, then ": " and the account name only when
                    // the name is visible, e.g. "Label: name\n".
                    if (acc.isNameVisible())
                        sb.append(": ").append(acc.name);
                    sb.append("\n");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            if (AppConfig.DEBUG)
                Log.d("VODAFONEBACKUP", TAG + "onPostExecute");

            if (AppConfig.DEBUG)
                Log.d("VODAFONEBACKUP", TAG + "onPostExecute synced : " + sbSynced);
            if (AppConfig.DEBUG)
                Log.d("VODAFONEBACKUP", TAG + "onPostExecute not synced : " + sbNotSynced);

            boolean cancelled = isCancelled();
            if (AppConfig.DEBUG)
                Log.d("VODAFONEBACKUP", TAG + "onPostExecute cancelled : " + cancelled);

            // Results are applied only when the task was not cancelled.
            if (!cancelled)
            {
                // The title text is reset because an earlier run may have replaced it with the
                // no-account message.
                mSyncedAccountsTitleTV.setText(R.string.status_synced_db_title);
                mSyncedAccountsTitleTV.setVisibility(View.VISIBLE);
                mSyncedAccountsTV.setVisibility(View.VISIBLE);
                mNotSyncedAccountsTitleTV.setVisibility(View.VISIBLE);
                mNotSyncedAccountsTV.setVisibility(View.VISIBLE);

                // An empty group hides its list and its title.
                if (!TextUtils.isEmpty(sbSynced))
                    mSyncedAccountsTV.setText(sbSynced);
                else
                {
                    mSyncedAccountsTitleTV.setVisibility(View.GONE);
                    mSyncedAccountsTV.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(sbNotSynced))
                    mNotSyncedAccountsTV.setText(sbNotSynced);
                else
                {
                    mNotSyncedAccountsTitleTV.setVisibility(View.GONE);
                    mNotSyncedAccountsTV.setVisibility(View.GONE);
                }
                // With both groups empty, the synced title is reused to show the no-account
                // message while both lists stay hidden.
                if (TextUtils.isEmpty(sbSynced) && TextUtils.isEmpty(sbNotSynced))
                {
                    mSyncedAccountsTitleTV.setText(R.string.status_no_contact_account);
                    mSyncedAccountsTitleTV.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
