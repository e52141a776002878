package com.dalvato.vodafoneaddressbookbackup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvoza.addressbook.R;
import com.ixvoza.seclib.smapi.SmapiLog;
import com.dalvato.app.Activity;
import com.dalvato.app.AppConfig;
import com.dalvato.app.service.SnapShotWebServiceManager;
import com.dalvato.app.service.VodafoneWebServiceManager;
import com.dalvato.app.service.ws.controller.SnapShotController;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.service.sync.SyncScheduleManager;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.tools.DateTools;
import com.dalvato.vodafoneaddressbookbackup.tools.ErrorDisplayTool;
import com.dalvato.vodafoneaddressbookbackup.tools.ReminderTools;
import com.dalvato.vodafoneaddressbookbackup.tools.ReportTools;
import com.dalvato.widget.ApplicationEx;
import com.dalvato.widget.Utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Screen which displays the settings of the application.
 */
public class SettingsActivity extends Activity implements View.OnClickListener
{
  /*--Constants-------------------------------------------------------------*/

  /** Id of the menu button to force slow sync during next synchronization. */
  public static final int MENU_DEBUG_SLOW_SYNC = 1;

  // Filters the log
  private static final String TAG = "SettingsActivity - ";

  /** Code for the activity which manages the reminder. */
  public static final int REQUEST_CODE_REMINDER = 1;

  /** Code for the activity which manages the reports. */
  public static final int REQUEST_CODE_REPORT = REQUEST_CODE_REMINDER + 1;

  /** Code for the activity which manages the snapshots. */
  public static final int REQUEST_CODE_SNAPSHOT = REQUEST_CODE_REPORT + 1;

  /** Variable used to manage the activity */
  public static int mAsyncTaskCheck = 0;

  /** Variable used to manage the activity */
  public static boolean mSettingsActivityCheck = false;

  /*--Attributes------------------------------------------------------------*/

  /** Current Snapshot date. */
  private Date mSnapshotLastDate = null;

  /** Current Snapshot type. */
  private String mSnapshotType = null;

  /** Manages asynchronous task to get parameters from the Vodafone server. */
  private TInitAsyncTask _initAsyncTask;

  /** Reminder delay sub-text. */
  private TextView mReminderDelaySubText;

  /** Reminder delay text. */
  private TextView mReminderDelayText;

  /** Report available sub-text. */
  private TextView mReportSubText;

  /** Report available text. */
  private TextView mReportText;

  /** Snapshot available sub-text. */
  private TextView mSnapshotSubText;

  /** Snapshot available text. */
  private TextView mSnapshotText;

  /** Title of the section managed by the current activity. */
  private TextView mTitle;

  /** View of the report button. */
  private View mReportButton;

  /** View of the snapshot button. */
  private View mSnapshotButton;

  /** Wait animation for report. */
  private View mWaitAnimationReport;

  /** Wait animation for snapshot. */
  private View mWaitAnimationSnapshot;

  /** Reminder arrow representation. */
  private ImageView mReminderArrow;

  /** Text displayed for the reminder delay. */
  private String mReminderDelayStr;

  /** View of the reminder button. */
  private View mReminderDelay;

  /** Snapshot arrow representation. */
  private View mArrowSnapshot;

  private String mReportStr;

  /** Indicate that the user which want to switch to another activity. */
  private boolean mActionInProgress = false;

  /** Receiver used to listen results for notifications. */
  private BroadcastReceiver mUIReportSettingsReceiver = null;

  /** Receiver used to listen results for snapshot. */
  private BroadcastReceiver mSnapshotReceiver = null;

  /** True if mUIReportSettingsReceiver receiver registered. */
  private boolean mUIReportSettingsReceiverRegistered = false;

  /** True if mSnapshotReceiver receiver registered. */
  private boolean mSnapshotReceiverRegistered = false;

  /** Type of reports for notifications. */
  private int mReportType;

  /*--Life cycle methods----------------------------------------------------*/

  /**
   * {@inheritDoc}
   */
  @Override
  public void onCreate(Bundle icicle)
  {
    if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "onCreate");
    super.onCreate(icicle);

    final int[] conf = getResources().getIntArray(R.array.settingMainMenuOrder);

    // No title for this activity
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.settings_activity);

    mButtonNotification =  (CheckBox) findViewById(R.id.settings_report_notification);
    mButtonNotification.setOnClickListener(this);
    
    mWaitAnimationReport = findViewById(R.id.wait_animation_report);
    mWaitAnimationSnapshot  = findViewById(R.id.wait_animation_snapshot);
    mArrowSnapshot = findViewById(R.id.arrow_snapshot);

    mReportText = (TextView) findViewById(R.id.report_text);
    mSnapshotText = (TextView) findViewById(R.id.snapshot_backup_text);
    mTitle = (TextView) findViewById(R.id.main_settings_title);
    
    mReminderDelay = findViewById(R.id.reminder);
    // An entry of 0 in settingMainMenuOrder hides the section. The array must hold at least two
    // entries, because conf[0] and conf[1] are read without a length check.
    if ((conf == null) || (conf[0] != 0))
    {
      // Get the text views
      mReminderDelaySubText = (TextView) findViewById(R.id.reminder_text_sub);
      mReminderDelayText = (TextView) findViewById(R.id.reminder_text);
      mReminderArrow = (ImageView) findViewById(R.id.reminder_arrow);
      
      // Disable this button for Auto Update and Auto Sync mode
      if (!isAutosyncActivatedMode())
      {
        // Set the on click listener
        mReminderDelay.setOnClickListener(this);

        // Select the right text to be displayed
        getReminderDelay();
      }
      else
      {
        // Set the delay to "Off"
        mReminderDelayStr = getString(R.string.settings_autosync_off);

        // Disable the list
        mReminderDelay.setEnabled(false);
        mReminderDelayText.setTextColor(Color.LTGRAY);
        mReminderDelaySubText.setTextColor(Color.LTGRAY);

        // Hide the arrow
        mReminderArrow.setVisibility(View.GONE);
      }
    }
    else
    {
      // Remove the button
      mReminderDelay.setVisibility(View.GONE);
    }

    mReportButton = findViewById(R.id.report);
    
    // Security case: if the order table is wrong (should never happen) then the
    // function will be activated to avoid the menu to be empty
    if ((conf == null) || (conf[1] != 0))
    {
      // Get the text views
      mReportSubText = (TextView) findViewById(R.id.report_text_sub);
      


      // Add the listener
      mReportButton.setOnClickListener(this);

      // Get the report type
      getReport();
    }
    else
    {
      // Remove the button
      mReportButton.setVisibility(View.GONE);
    }

    mSnapshotButton = findViewById(R.id.snapshot);
    
    // Security case: if the order table is wrong (should never happen) then the
    // function will be activated to avoid the menu to be empty
    if ((conf == null) || (conf[1] != 0))
    {
      // Get the text views
      mSnapshotSubText = (TextView) findViewById(R.id.snapshot_text_sub);

      // Add the listener
      mSnapshotButton.setOnClickListener(this);
    }
    else
    {
      // Remove the button
      mSnapshotButton.setVisibility(View.GONE);
    }

    // Update the UI
    updateSubTexts();

    // Get the sync account and the settings from the server
    _initAsyncTask = new TInitAsyncTask();
    _initAsyncTask.execute(this);
    
    // Both sections start frozen and are only unfrozen by the receivers. If no sync account is
    // found, no web service runs and both buttons stay disabled with the wait animation showing.
    freezeReport(true);
    freezeSnapshot(true);
    
    // Init Font of the activity
    initFont();

  }
  
  
  /**
   * Change font face from regular (by default) to bold depending on the id of a view 
   */
  private void initFont()
  {
    if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "initFont");
    
    // Set the bold font
    do
    {
      // Set the bold font
      int[] BoldIDs = { R.id.reminder_text,
                        R.id.report_text,
                        R.id.snapshot_backup_text };
      Utilities.setBoldFontFace(this, BoldIDs);
      
      // All of the other texts uses the default type font
      int[] NormalIDs = { R.id.reminder_text_sub,
                          R.id.snapshot_text_sub,
                          R.id.main_settings_title };
      Utilities.setNormalFontFace(this, NormalIDs);
    
    }
    while (false);
    
  }
  
  
  protected void screenshowEventSmapi()
  {
    if (AppConfig.ENABLE_SMAPI)
    {
      // set the actual context
      ApplicationEx.smapiActualContext = "client-settings";
      // contructing payload
      HashMap<String, String> eventMap = new HashMap<String, String>();
      eventMap.put("event-action", "show-screen-settings");
      SmapiLog.createInternalEvent(getString(R.string.des_stg_screen_show_settings),
                                   "client-settings",
                                   false,
                                   eventMap);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onResume()
  {
    super.onResume();

    screenshowEventSmapi();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onDestroy()
  {
    if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "onDestroy");

    // Cancelling without interrupting lets a running doInBackground finish. The receivers are
    // removed next, so results that come in later are not delivered to this destroyed activity.
    if (_initAsyncTask != null)
    {
      _initAsyncTask.cancel(false);
      _initAsyncTask = null;
    }
    unregisterSnapshotReceiver();
    unregisterUIReportSettingsReceiver();
    super.onDestroy();
  }

  /*--Private methods-------------------------------------------------------*/

  /**
   * This method gets the settings available on the server.
   */
  private void getReportSettingsFromServer()
  {
    if (_syncAccount != null)
    {
      // Register the receiver before launching the WebService
      registerUIReportSettingsReceiver();

      // Launch a WebService to enable/disable the button
      VodafoneWebServiceManager.getReportSettings(this,
	                                                _syncAccount.Username,
                                                  _syncAccount.Password);

      // Wait for the Receiver to unregister and enable the button
    }
    else
    {
      Log.w("VODAFONEBACKUP", TAG + "getReportSettingsFromServer: no sync account available.");
    }
  }

  /**
   * This method returns true if the software is in Automatic Update or
   * Automatic Synchronization.
   */
  private boolean isAutosyncActivatedMode()
  {
    if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "getMode");

    boolean reply;

    // Only sync mode 5 counts as automatic. Every other value, including unknown ones, leaves the
    // reminder button active.
    switch (SyncScheduleManager.getSyncMode(this))
    {
      // Automatic synchronization mode
      case 5:
        reply = true;
        break;

      default:
        reply = false;
        break;
    }

    return reply;
  }

  /**
   * This method gets the reminder delay and display it in the list.
   */
  private void getReminderDelay()
  {
    if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "getReminderDelay");

    // Only 15 and 30 days have their own labels. Any other stored delay is shown as off.
    switch (ReminderTools.getReminderDelay(this))
    {
      case 15:
        mReminderDelayStr = getString(R.string.settings_reminder_15_days);
        break;

      case 30:
        mReminderDelayStr = getString(R.string.settings_reminder_30_days);
        break;

      default:
        mReminderDelayStr = getString(R.string.settings_reminder_off);
        break;
    }
  }
  
  
  /** Check box to enable the report notifications. */
  CheckBox mButtonNotification;

  /**
   * This method gets the report type and display it in the list.
   */
  private void getReport()
  {
    if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "getReport");

    // Types 1 and 3 (notification, with or without e-mail) check the notification box.
    switch (ReportTools.getReportType(this, 0))
    {
      // Alert reports enabled
      case 1:
      case 3:
        mButtonNotification.setChecked(true);
        break;

      default:
        mButtonNotification.setChecked(false);        
        break;
    }

  }

  /**
   * This method gets the last snapshot from the server.
   */
  private void getSnapShotFromServer()
  {
    if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "getSnapShotFromServer");

    if (_syncAccount != null)
    {
      // Variable used to manage the activity
      mSettingsActivityCheck = true;

      // Register the receiver before launching the WebService
      registerSnapshotReceiver();

      // Launch a WebService to get the snapshot
      SnapShotWebServiceManager.getSnapShot(this, _syncAccount.Username, _syncAccount.Password);

      // Wait for the Receiver to unregister and enable the button
    }
    else
    {
      Log.w("VODAFONEBACKUP", TAG + "getSnapShotFromServer: no sync account available.");
    }

  }

  /**
   * This method updates all of the subtexts to be displayed in the UI.
   */
  private void updateSubTexts()
  {
    if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "updateSubTexts");

    // The UI Thread should be called for the UI Atomicity
    runOnUiThread(new Runnable()
    {
      public void run()
      {
        // Reminder
        if (mReminderDelaySubText != null)
        {
          mReminderDelaySubText.setText(mReminderDelayStr);
        }
      }
    });
  }

  /** {@inheritDoc} */
  @Override
  protected void onActivityResult(int a_RequestCode, int a_ResultCode, Intent a_Data)
  {
    if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "onActivityResult: req=" + a_RequestCode + " res=" + a_ResultCode);
    switch (a_RequestCode)
    {
      case REQUEST_CODE_REMINDER:
        mActionInProgress = false;

        // Get the reminder settings again
        getReminderDelay();
        updateSubTexts();
        break;
        
      case REQUEST_CODE_REPORT:
        mActionInProgress = false;

        // The notification state is read again only when the report screen returns RESULT_OK.
        if (a_ResultCode == RESULT_OK)
        {

          // Get the report settings again
          getReport();
          updateSubTexts();
        }
        break;

      case REQUEST_CODE_SNAPSHOT:
        mActionInProgress = false;
        
        // A request to quit from SnapShotActivity is passed up to the caller so the whole stack
        // can close.
        if (a_ResultCode == SnapShotActivity.RESULT_CODE_QUIT_APP)
        {
          if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "onActivityResult :SnapShotActivity.RESULT_CODE_QUIT_APP " + a_RequestCode);

          // User has quit the app from SnapshotActivity so quit too
          setResult(SnapShotActivity.RESULT_CODE_QUIT_APP);
          finish();
        }
        else
        {

          // Update snapshot settings displayed
          getSnapShotFromServer();

          // Freeze the UI
          freezeSnapshot(true);
        }
        break;

      // An unknown request code closes this screen.
      default:
        if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "onActivityResult : unknown requestCode " + a_RequestCode);

        // Finish this activity
        finish();
        break;
    }

  }

  /** {@inheritDoc} */
  @Override
  public void onClick(View a_View)
  {
    if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "onClick");

    switch (a_View.getId())
    {
      case R.id.reminder:
        startAction(new Intent(this, SettingsReminderActivity.class),
                    REQUEST_CODE_REMINDER);
        if (AppConfig.ENABLE_SMAPI)
        {
          SmapiLog.createClientLog("click-reminder-interval-subcontext",
                                               "client-settings",
                                               null,
                                               "client-settings",
                                               false,
                                               null);
        }
        break;
       
      case R.id.settings_report_notification :
        // The checkbox has already toggled by the time onClick runs, so isChecked gives the new
        // state that is sent to the server.
        setReportTypeOnServer();
        break;

      case R.id.snapshot:
        startAction(new Intent(this, SnapShotActivity.class), REQUEST_CODE_SNAPSHOT);
        break;

      default:
        break;
    }
  }

  /**
   * Start the activity if not in progress.
   * 
   * @param a_Intent Action to start
   * @param a_RequestCode Request code returned in onActivityResult
   */
  private void startAction(Intent a_Intent, int a_RequestCode)
  {
    // This guard stops a double tap from opening two child screens. It is cleared only in
    // onActivityResult for the three known request codes.
    if (!mActionInProgress)
    {
      mActionInProgress = true;
      startActivityForResult(a_Intent, a_RequestCode);
    }
  }

  /** {@inheritDoc} */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    boolean result = super.onCreateOptionsMenu(menu);
    if (AppConfig.MENU_DEBUG)
    {
      menu.add(0, MENU_DEBUG_SLOW_SYNC, 0, R.string.sync_force_slow_sync) //
          .setIcon(R.drawable.ic_menu_sync);
    }
    return result;
  }

  /** {@inheritDoc} */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean result;

    switch (item.getItemId())
    {
      // This clears the sync service state so the next sync is a slow sync, then closes the
      // screen.
      case MENU_DEBUG_SLOW_SYNC:
        SyncManager.cleanService(this);
        Toast.makeText(this, "Slow sync on next sync", Toast.LENGTH_SHORT).show();
        finish();
        result = true;
        break;

      default:
        result = super.onOptionsItemSelected(item);
        break;
    }

    return result;
  }

  private class TInitAsyncTask extends AsyncTask<Object, Object, Object>
  {
    // ALWAYS INSTANTIATE IN THE UI THREAD

    @Override
    protected Object doInBackground(Object... a_Params)
    {
      // First check if the AsyncTask is not already caller
      // The case where the Activity is launched 2 times it s not dealt here
      if (mAsyncTaskCheck == 0)
      {
        mAsyncTaskCheck++;
        // The account is read here on the background thread and is used by both server calls that
        // follow. If it is null, each call only logs a warning and starts nothing.
        _syncAccount = TVoxSyncAccount.getDefault(SettingsActivity.this, 0);
        // onDestroy cancels the task with cancel(false), which does not interrupt it. This check
        // only stops the server calls when the cancel came before the account lookup finished.
        if (!isCancelled())
        {
          getReportSettingsFromServer();
          getSnapShotFromServer();
        }
      }
      return null;
    }

    @Override
    protected void onPostExecute(Object a_Result)
    {
      // This runs on the UI thread after doInBackground ends, even if no server call was started,
      // so the next instance of the activity can start its own fetch.
      mAsyncTaskCheck = 0;
    }

    @Override
    protected void onCancelled()
    {
      // A cancelled task skips onPostExecute, so the counter is reset here as well.
      mAsyncTaskCheck = 0;
    }
  }

  /**
   * Registers the receiver for the report settings.
   */
  private void registerUIReportSettingsReceiver()
  {
    if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "registerUIReportSettingsReceiver");

    // Register the receiver only if not already done
    if (!mUIReportSettingsReceiverRegistered)
    {
      // Create the receiver
      mUIReportSettingsReceiver = new UIReportSettingsReceiver();

      IntentFilter iFilter = new IntentFilter(VodafoneWebServiceManager.ACTION_CALL_RESULT);

      // Register receiver
      registerReceiver(mUIReportSettingsReceiver, iFilter, AppConfig.PERMISSION_BROADCAST, null);

      // Memorize the receiver is registered
      mUIReportSettingsReceiverRegistered = true;
    }
  }

  /**
   * Unregisters the report settings receiver.
   */
  protected void unregisterUIReportSettingsReceiver()
  {
    if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "unregisterUIReportSettingsReceiver");

    // The flag makes this safe to call twice, as showError and the receivers both do, without
    // unregistering a receiver that is not registered.
    if (mUIReportSettingsReceiverRegistered)
    {
      unregisterReceiver(mUIReportSettingsReceiver);
      // Nullify the receiver
      mUIReportSettingsReceiver = null;
      mUIReportSettingsReceiverRegistered = false;
    }
  }

  /**
   * This broadcast receiver is used to get the result of the WebService. It
   * will update the UI (enable the button) and display the error message if an
   * error occurs.
   */
  private class UIReportSettingsReceiver extends BroadcastReceiver
  {
    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "UIReportSettingsReceiver - onReceive");


      if (VodafoneWebServiceManager.ACTION_CALL_RESULT.equalsIgnoreCase(intent.getAction()))
      {
        // Unregister the receiver because it is a 1-time usage receiver
        unregisterUIReportSettingsReceiver();

        // Get the result
        final boolean result = intent.getBooleanExtra("retparameterresult", false);

        // On success only the report section is unfrozen. The snapshot section waits for its own
        // receiver.
        if (result)
        {
         
          // Get the report settings again
          getReport();
          updateSubTexts();

          freezeReport(false);
          
        }
        else
        {
          // Error occurred
          showError(intent.getBundleExtra("retparametererror"));

          // Enable the buttons again
          freezeReport(false);
          freezeSnapshot(false);
        }
      }
    }
  }

  /**
   * Registers the receiver for the snapshot.
   */
  private void registerSnapshotReceiver()
  {
    if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "registerSnapshotReceiver");

    // Register the receiver only if not already done
    if (!mSnapshotReceiverRegistered)
    {
      // Create the receiver
      mSnapshotReceiver = new SnapshotReceiver();

      IntentFilter iFilter = new IntentFilter(SnapShotWebServiceManager.RESPONSE_CALL_WS);

      // Register receiver
      registerReceiver(mSnapshotReceiver, iFilter, AppConfig.PERMISSION_BROADCAST, null);

      // Memorize the receiver is registered
      mSnapshotReceiverRegistered = true;
    }
  }

  /**
   * Unregisters receiver for the snapshot.
   */
  protected void unregisterSnapshotReceiver()
  {
    if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "unregisterSnapshotReceiver");

    // The flag makes this safe to call twice, as showError and the receivers both do, without
    // unregistering a receiver that is not registered.
    if (mSnapshotReceiverRegistered)
    {
      unregisterReceiver(mSnapshotReceiver);
      // Nullify the receiver
      mSnapshotReceiver = null;
      mSnapshotReceiverRegistered = false;
    }
  }

  /**
   * Display an error when a WebService call ends with an error.
   *
   */
  private void showError(Bundle errorBundle)
  {
    // Default values
    int errorType = 0;
    int errorSubType = 0;

    // Unregister receiver because a call ends with an error
    unregisterSnapshotReceiver();
    unregisterUIReportSettingsReceiver();

    if (errorBundle != null)
    {
      // Get errorType and errorSubType
      errorType = errorBundle.getInt("retparametererrortype");
      errorSubType = errorBundle.getInt("retparametererrorsubtype");
    }

    // Display an error dialog
    ErrorDisplayTool.showError(this, errorType, errorSubType, ErrorDisplayTool.SETTINGS);
  }

  /**
   * This broadcast receiver is used to get the result of the WebService. It
   * will update the UI (enable the button) and display the result of the
   * WebService call.
   */
  private class SnapshotReceiver extends BroadcastReceiver
  {
    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "SnapshotReceiver - onReceive");

      if (SnapShotWebServiceManager.RESPONSE_CALL_WS.equalsIgnoreCase(intent.getAction()))
      {
        // Unregister the receiver because it is a 1-time usage receiver
        unregisterSnapshotReceiver();
        // Enable the button again
        freezeSnapshot(false);

        // Get the result
        final int result = intent.getIntExtra("retparameterresult", 0);

        // A negative result means an error. Zero or more means a list, which may be empty or
        // missing. In that case the sub-text keeps its previous value.
        if (result < 0)
        {
          showError(intent.getBundleExtra("retparametererror"));
        }
        else
        {
          String[] snapShotdates = intent.getStringArrayExtra("retparametersnapshotdate");

          String[] snapShotTypes = intent.getStringArrayExtra("retparametersnapshottype");

          if (snapShotdates != null && snapShotdates.length > 0)
          {
            if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "----------------- Dates -----------------");
            mSnapshotLastDate = null;
            mSnapshotType = null;
            int index = 0;
            // The dates are scanned for the latest one. For example, with 2020-01-01T00:00:00.000Z
            // and 2021-03-05T10:00:00.000Z the index ends at 1. Entries that fail to parse are
            // skipped, and if every entry fails the date stays null and the sub-text is cleared.
            for (int i = 0; i < snapShotdates.length; i++)
            {
              if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "date " + i + " = " + snapShotdates[i]);
              try
              {
                // Assuming the date is in W3C dateTime format : "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                sdf.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
                Date date1 = sdf.parse(snapShotdates[i]);

                if (mSnapshotLastDate == null || (date1.compareTo(mSnapshotLastDate) > 0))
                {
                  if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + snapShotdates[i] + " is the new last date");
                  mSnapshotLastDate = date1;
                  index = i;
                }
              }
              catch (ParseException e)
              {
                e.printStackTrace();
              }
            }
            if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "-----------------------------------------");

            // The type is taken from the same index as the latest date. If the types array is
            // missing or shorter than the dates, mSnapshotType stays null, and showLastSnapShot
            // then adds the word "null" after the date.
            if ((mSnapshotLastDate != null) && (snapShotTypes != null) && (snapShotTypes.length > index))
            {
              // Any type other than manual, including an unknown one, is shown as an automatic
              // backup. A null entry in the array throws here.
              if (snapShotTypes[index].equalsIgnoreCase(SnapShotController.SnapShotElement.TYPE_MANUAL))
              {
                mSnapshotType = getString(R.string.settings_snapshot_manual_backup);
              }
              else
              {
                mSnapshotType = getString(R.string.settings_snapshot_auto_backup);
              }
            }
            showLastSnapShot();
          }
        }
      }
    }
  }

  /**
   * This method will display the current date of the last snapshot.
   */
  private void showLastSnapShot()
  {
    // The UI Thread should be called for the UI Atomicity
    runOnUiThread(new Runnable()
    {
      public void run()
      {
        String text = "";

        if (mSnapshotLastDate != null)
        {
          String datetext = DateTools.getFormattedDate(mSnapshotLastDate.getTime());
          text = text.concat(getString(R.string.settings_snapshot_text_last_snapshot_datetime) + " " + datetext + " "
                             + mSnapshotType);

        }
        // mSnapshotSubText is set only when the snapshot section is shown. A hidden section with a
        // result arriving has no view to update.
        if (mSnapshotSubText != null)
        {
          mSnapshotSubText.setText(text);
        }
      }
    });
  }

  /**
   * Activate/Deactivate the report button.
   *
   * @param a_Activate True to activate
   */
  public void activateReportButton(Boolean a_Activate)
  {
    mReportButton.setEnabled(a_Activate);
  }

  /**
   * Activate/Deactivate the snapshot button.
   *
   * @param a_Activate True to activate
   */
  public void activateSnapshotButton(Boolean a_Activate)
  {
    mSnapshotButton.setEnabled(a_Activate);
  }

  
  /**
   * Freezing disables the report row, shows the wait animation and hides the checkbox so it cannot
   * be toggled while the settings load.
   */
  public void freezeReport(final boolean freeze)
  {
    runOnUiThread(new Runnable()
    {
      public void run()
      {
        if(freeze)
        {
          activateReportButton(false);
          mWaitAnimationReport.setVisibility(View.VISIBLE);
          mButtonNotification.setVisibility(View.GONE);

        }
        else
        {
          activateReportButton(true);
          mWaitAnimationReport.setVisibility(View.GONE);
          mButtonNotification.setVisibility(View.VISIBLE);
        }
        
      }
    });    
  }
  
  /**
   * Freezing disables the snapshot row, shows the wait animation and hides its arrow.
   */
  public void freezeSnapshot(final boolean freeze)
  {
    runOnUiThread(new Runnable()
    {
      public void run()
      {
        if(freeze)
        {
          activateSnapshotButton(false);
          mWaitAnimationSnapshot.setVisibility(View.VISIBLE);
          mArrowSnapshot.setVisibility(View.GONE);
        }
        else
        {
          activateSnapshotButton(true);
          mWaitAnimationSnapshot.setVisibility(View.GONE);
          mArrowSnapshot.setVisibility(View.VISIBLE);          
        }
        
      }
    });    
  }


  /** Sends the report type chosen by the user to the server. */
  private void setReportTypeOnServer()
  {
    // Get the application context to access shared preferences
    Context context = getApplicationContext();

    // Initialize the report type with 0
    mReportType = 0;

    // Get the state of button Notification
    if (mButtonNotification.isChecked())
    {
      mReportType++;
    }

    
    // Call the WebService to set report type
    VodafoneWebServiceManager.setReportSettings(context,
                                                getReportType(context),
                                                ReportTools.getReportFrequency(context));
    
    if(AppConfig.ENABLE_SMAPI)
    {
     HashMap<String, String> payLoad = new HashMap<String, String>();
     payLoad.put("ReportNotificationOnOff", String.valueOf(mButtonNotification.isChecked()));      
     SmapiLog.createClientLog("click-reminder-enabled",
                              "client-settings",
                              null,
                              "client-settings",
                              false,
                              payLoad);
    }
  }

  /**
   * This method will get the type of report to be notified.
   *
   * @param a_Context Context of the current application
   * @return 1 if the alert notifications are enabled, 0 otherwise
   */
  private int getReportType(Context a_Context)
  {
    int reportType = 0;

    // Only bit 0 is read. Other bits in mReportType have no effect on the value sent.
    if ((mReportType & 1) == 1)
    {
      reportType++;
    }
  
    return reportType; 
  }
  
  /*--Attributes-----------------------------------------------------------*/

  /** Synchronization account. */
  private TVoxSyncAccount _syncAccount;

}
