/*
 * Lets the user pick a backup reminder interval of 30 days, 15 days or off, kept as 30, 15 or 0.
 * onCreate reads the stored delay through ReminderTools, checks the matching radio button, and
 * routes clicks on all three buttons and their three labels to onClick. Every click records the
 * chosen delay and calls setReminderDelayAndExit. That method saves the delay, resets the sync
 * schedule when the "backupmode" preference is 1, and finishes with RESULT_OK, so one tap both
 * selects and closes the screen. onResume writes a screen-show event when SMAPI logging is
 * enabled.
 */
package com.dalvato.vodafoneaddressbookbackup;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixvoza.addressbook.R;
import com.ixvoza.seclib.smapi.SmapiLog;
import com.dalvato.app.Activity;
import com.dalvato.app.AppConfig;
import com.dalvato.service.sync.SyncScheduleManager;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.vodafoneaddressbookbackup.tools.ReminderTools;
import com.dalvato.widget.ApplicationEx;
import com.dalvato.widget.Utilities;

import java.util.HashMap;

public class SettingsReminderActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "SettingsReminderActivity - ";

    RadioButton mButton30days;
    TextView mButton30daysText;
    RadioButton mButton15days;
    TextView mButton15daysText;
    RadioButton mButtonOff;
    TextView mButtonOffText;

    /**
     * Delay in days: 30, 15, or 0 for off. It starts as the stored value and is overwritten by
     * onClick just before being saved.
     */
    private int mReminderDelay;
    TextView mTitle;

    /**
     * {@inheritDoc}
     * 
     * @see com.dalvato.app.Activity#onCreate(Bundle)
     */
    @Override
    public void onCreate(Bundle icicle) {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "onCreate");
        }
        super.onCreate(icicle);

        // Window features must be requested before setContentView adds content, otherwise Android
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.settings_reminder_activity);

        // Loaded before the views are looked up so the switch below can choose which button starts
        // checked.
        mReminderDelay = ReminderTools.getReminderDelay(getApplicationContext());

        // Find the views
        mTitle = (TextView) findViewById(R.id.reminder_title);
        mButton30days = (RadioButton) findViewById(R.id.settings_reminder_30_days);
        mButton30daysText = (TextView) findViewById(R.id.settings_reminder_30_days_text);
        mButton15days = (RadioButton) findViewById(R.id.settings_reminder_15_days);
        mButton15daysText = (TextView) findViewById(R.id.settings_reminder_15_days_text);
        mButtonOff = (RadioButton) findViewById(R.id.settings_reminder_off);
        mButtonOffText = (TextView) findViewById(R.id.settings_reminder_off_text);

        // Set listeners

        mButton30days.setOnClickListener(this);
        // Labels get the same listener so tapping the text works like tapping the button.
        mButton30daysText.setOnClickListener(this);
        mButton15days.setOnClickListener(this);
        mButton15daysText.setOnClickListener(this);
        mButtonOff.setOnClickListener(this);
        mButtonOffText.setOnClickListener(this);
        RadioButton a_Radio;
        // Any stored value other than 15 or 30, including 0, shows Off as checked; for example 7
        // would select mButtonOff.
        switch (mReminderDelay) {
        case 15:
            a_Radio = mButton15days;
            break;
        case 30:
            a_Radio = mButton30days;
            break;
        default:
            a_Radio = mButtonOff;

        }
        // The switch always assigns a_Radio, so the selected button is checked and given focus.
        if (a_Radio != null) {
            a_Radio.setChecked(true);
            a_Radio.requestFocus();
        }

        initFont();
    }

    private void initFont() {

        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "initFont");
        }

        int[] a_ViewIds = { R.id.settings_reminder_off_text, R.id.settings_reminder_15_days_text,
                R.id.settings_reminder_30_days_text, R.id.reminder_title };
        Utilities.setNormalFontFace(this, a_ViewIds);

    }

    @Override
    protected void onResume() {
        super.onResume();
        screenshowEventSmapi();
    }

    /**
     * Log the Screen show for select reminder in SMAPI.
     */
 
	protected void screenshowEventSmapi() {
		if(AppConfig.ENABLE_SMAPI){
	        // Sets the shared ApplicationEx.smapiActualContext before the event is created, so the
	        // current screen is recorded as the settings context.
	        ApplicationEx.smapiActualContext = "client-settings";
	
	        HashMap<String, String> eventMap = new HashMap<String, String>();	
	        eventMap.put("event-action", "screen-show-interval-reminder");
	        
	        SmapiLog.createInternalEvent(getString(R.string.des_stg_screen_show_reminder), "client-settings", false, eventMap);
		}
       
    }
	
	
    /** {@inheritDoc} */
    @Override
    public void onClick(View v) {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "onClick");
        }
        // When a radio button is clicked it has already checked itself, so only the delay is
        // recorded. A label click must set all three buttons by hand, for example the 15-day label
        // checks 15 and clears Off and 30.
        switch (v.getId()) {
        case R.id.settings_reminder_30_days:
            mReminderDelay = 30;
            break;
        case R.id.settings_reminder_30_days_text:
            mButtonOff.setChecked(false);
            mButton15days.setChecked(false);
            mButton30days.setChecked(true);
            mReminderDelay = 30;
            break;
        case R.id.settings_reminder_15_days:
            mReminderDelay = 15;
            break;
        case R.id.settings_reminder_15_days_text:
            mButtonOff.setChecked(false);
            mButton15days.setChecked(true);
            mButton30days.setChecked(false);
            mReminderDelay = 15;
            break;
        case R.id.settings_reminder_off:
            mReminderDelay = 0;
            break;
        case R.id.settings_reminder_off_text:
            mButtonOff.setChecked(true);
            mButton15days.setChecked(false);
            mButton30days.setChecked(false);
            mReminderDelay = 0;
            break;
        }

        // Runs after every click, so the screen closes as soon as any option is chosen.
        setReminderDelayAndExit();
    }

    /**
     * Save the reminder delay and exit this activity
     */
    private void setReminderDelayAndExit() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "setReminderDelayAndExit");
        }
        /*create log for SMAPI*/
        if(AppConfig.ENABLE_SMAPI){
	        HashMap<String, String> payLoad = new HashMap<String, String>();
	        // The payload carries the delay as a decimal string, for example "15" or "0".
	        payLoad.put("reminder-time-frame", String.valueOf(mReminderDelay));
	        SmapiLog.createClientLog("click-reminder-interval", "client-settings", null,
	                "client-settings", false, payLoad);
        }
        
        // The delay is saved whether or not SMAPI logging is enabled.
        ReminderTools.setReminderDelay(getApplicationContext(), mReminderDelay);
        // If auto backup is enabled, reset the sync schedule
        SharedPreferences prefs = getSharedPreferences(PreferencesManager.PREFS_NAME, 0);
        // A missing "backupmode" value defaults to 1, so the schedule is also reset when the
        // preference has never been written.
        if (prefs.getInt("backupmode", 1) == 1) {
            SyncScheduleManager.resetSchedule(this, false);
        }
        // RESULT_OK tells the calling activity that a delay was saved.
        setResult(RESULT_OK);
        finish();

    }

}
