package com.dalvato.service.sync;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.ixvoza.addressbook.R;
import com.dalvato.app.AppConfig;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.impl.BScheduleManager;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.tools.DateTools;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.util.PlatformLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.Random;

public class SyncScheduleManager extends BScheduleManager {
	private static final String TAG = "SyncScheduleManager - ";

	public static final String ACTION_HIDE_CANNOTSYNCSCHEDULE_NOTIFICATION = "com.dalvato.SyncScheduleManager.vodafoneaddressbookbackup.hidecannotsyncschedulenotification";
	public static final String ACTION_SHOW_CANNOTSYNCSCHEDULE_NOTIFICATION = "com.dalvato.SyncScheduleManager.vodafoneaddressbookbackup.showcannotsyncschedulenotification";
	public static final String ACTION_SHOW_AUTHNEEDED_NOTIFICATION = "com.dalvato.SyncScheduleManager.vodafoneaddressbookbackup.showauthneedednotification";
	public static final String ACTION_HIDE_AUTHNEEDED_NOTIFICATION = "com.dalvato.SyncScheduleManager.vodafoneaddressbookbackup.hideauthneedednotification";

	public static final String ACTION_REMINDER_ALARM = "com.dalvato.SyncScheduleManager.vodafoneaddressbookbackup.reminderalarm";
	public static final String ACTION_SET_SCHEDULE = "com.dalvato.SyncScheduleManager.vodafoneaddressbookbackup.setschedule";
	public static final String ACTION_SET_ONOFF_SCHEDULE = "com.dalvato.SyncScheduleManager.vodafoneaddressbookbackup.setonoffschedule";
	public static final String ACTION_SHOW_NOTIFICATION = "com.dalvato.SyncScheduleManager.vodafoneaddressbookbackup.shownotification";
	public static final String ACTION_HIDE_NOTIFICATION = "com.dalvato.SyncScheduleManager.vodafoneaddressbookbackup.hidenotification";
	public static final String ACTION_RESET_SETTINGS = "com.dalvato.SyncScheduleManager.vodafoneaddressbookbackup.resetsettings";

	private static final int ONE_DAY = 1;
	private static final int DAYS_IN_WEEK = 7;
	private static final int DAYS_IN_MONTH = 30;
	public static final int SCHEDULE_MODE_AT_CHANGES_OFF = 1;
	public static final int SCHEDULE_MODE_AT_CHANGES_DAILY = 2;
	public static final int SCHEDULE_MODE_AT_CHANGES_WEEKLY = 3;
	public static final int SCHEDULE_MODE_AT_CHANGES_MONTHLY = 4;

	public static final int[] NUMBER_OF_DAYS = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

	private static int DEFAULT_AUTOSYNC_MODE = 1;
	private static int DEFAULT_AUTOSYNC_DAY_OF_MONTH = 0;
	private static int DEFAULT_AUTOSYNC_DAY_OF_WEEK = Calendar.MONDAY;
	private static boolean DEFAULT_ENABLE_SYNC_REMINDER = false;

	private static final int BOOT_MIN_DELAY = 60000;
	private static final int BOOT_NEXT_ALARM_DELAY = 5 * 60 * 1000;

	private int mScheduleMode;

	// off until the configuration sets another level
	public int mScheduleModeAtChanges = SCHEDULE_MODE_AT_CHANGES_OFF;

	private SyncManager.SyncShareObject mSyncManager;
	private PhoneStateManager.PhoneStateShareObject mPhoneStateManager;

	private boolean mbCheckForModificationBeforeAction = false;

	@Override
	public String getActionReminderAlarm() {
		return ACTION_REMINDER_ALARM;
	}

	@Override
	public String getActionSetSchedule() {
		return ACTION_SET_SCHEDULE;
	}

	@Override
	public String getActionTerminated() {
		return "com.dalvato.sync.client.vodafoneaddressbookbackup.syncterminated";
	}

	@Override
	public String getActionStarted() {
		return "com.dalvato.sync.client.vodafoneaddressbookbackup.syncstarted";
	}

	@Override
	public String getActionCannotStart() {
		return "com.dalvato.sync.client.vodafoneaddressbookbackup.synccannotstart";
	}

	@Override
	public String getActionSetOnOffSchedule() {
		return ACTION_SET_ONOFF_SCHEDULE;
	}

	@Override
	public String getActionResetSettings() {
		return ACTION_RESET_SETTINGS;
	}

	@Override
	public void manageActionTerminated(Intent a_Intent) {
		// if auth needed then show notification
		int iRet = a_Intent.getIntExtra("syncretcode", -1);

		// Code 8232 from the terminated sync shows the authentication-needed notification.
		if (iRet == 8232) {
			if (AppConfig.DEBUG) {
				Log.v("VODAFONEBACKUP_SRV", TAG + "manageActionTerminated - show auth needed notification");
			}
			mContext.sendBroadcast(new Intent(ACTION_SHOW_AUTHNEEDED_NOTIFICATION));
		}
	}

	@Override
	public void manageActionStarted(Intent a_Intent) {
		// hide auth needed notification
		mContext.sendBroadcast(new Intent(ACTION_HIDE_AUTHNEEDED_NOTIFICATION));

	}

	@Override
	public void manageActionCannotStart(Intent a_Intent) {

	}

	public static void resetSchedule(Context a_Context, boolean a_FirstTime) {
		a_Context.sendBroadcast(new Intent(ACTION_SET_SCHEDULE).putExtra("firstTime", a_FirstTime));
	}

	public static void resetSettings(Context a_Context) {
		a_Context.sendBroadcast(new Intent(ACTION_RESET_SETTINGS));
	}

	public static void setScheduleOnOff(Context a_Context, boolean a_Enabled) {
		a_Context.sendBroadcast(new Intent(ACTION_SET_ONOFF_SCHEDULE).putExtra("onoff", a_Enabled));
	}

	@Override
	public void onCreate(IServiceManager serviceManager, ServiceParserConfig.TServiceParameters configParams, Map a_ShareObjects) {
		super.onCreate(serviceManager, configParams, a_ShareObjects);
		// Read some config parameters
		String value = configParams.get("DefaultAutoSyncMode");
		if (!TextUtils.isEmpty(value)) {
			// These defaults are static, so the last service created sets them for getSyncMode and
			// all other instances.
			DEFAULT_AUTOSYNC_MODE = Integer.parseInt(value);
		}
		value = configParams.get("DefaultAutoSyncDayOfMonth");
		if (!TextUtils.isEmpty(value)) {
			DEFAULT_AUTOSYNC_DAY_OF_MONTH = Integer.parseInt(value);
		}
		value = configParams.get("DefaultAutoSyncDayOfWeek");
		if (!TextUtils.isEmpty(value)) {
			DEFAULT_AUTOSYNC_DAY_OF_WEEK = Integer.parseInt(value);
		}

		value = configParams.get("EnableSyncReminder");
		if (!TextUtils.isEmpty(value)) {
			DEFAULT_ENABLE_SYNC_REMINDER = PlatformLib.Boolean.parseBoolean(value);
		}
		// Defaults are written on the first launch only, and only after the Default* config values
		// above have been read, because resetSettings uses them.
		boolean firstuse = PreferencesManager.getBoolean(mContext, PreferencesManager.PREFS_NAME, "firstLaunch", true);
		if (firstuse) {
			resetSettings();
		}

		value = configParams.get("ScheduleAtAnyChanges");
		if (!TextUtils.isEmpty(value)) {
			mScheduleModeAtChanges = Integer.parseInt(value);
		}

		value = configParams.get("CheckForModificationBeforeAction");
		if (!TextUtils.isEmpty(value)) {
			mbCheckForModificationBeforeAction = PlatformLib.Boolean.parseBoolean(value);
		}
		mSyncManager = (SyncManager.SyncShareObject) a_ShareObjects.get("SyncShareObject");
		mPhoneStateManager = (PhoneStateManager.PhoneStateShareObject) a_ShareObjects.get("PhoneStateShareObject");

		// init defaut new sync day and hour

		if (PreferencesManager.getInt(mContext, PreferencesManager.PREFS_NAME, "autonewsyncdayofmonth",
				0) == 0) {
			int autosyncdayofmonth = PreferencesManager.getInt(mContext, PreferencesManager.PREFS_NAME,
					"autosyncdayofmonth", 1);
			// set default day of month
			if (DEFAULT_AUTOSYNC_DAY_OF_MONTH == 0 && autosyncdayofmonth == 1) {
				// set default day of month as current day of month
				autosyncdayofmonth = DateTools.getCurrentDayOfMonth();

			}

			PreferencesManager.setInt(mContext, PreferencesManager.PREFS_NAME,
					"autonewsyncdayofmonth", autosyncdayofmonth);

		}
		if (PreferencesManager.getInt(mContext, PreferencesManager.PREFS_NAME, "autonewsyncdayofweek", 0) == 0) {
			int autosyncdayofweek = PreferencesManager.getInt(mContext, PreferencesManager.PREFS_NAME, "autosyncdayofweek",
					Calendar.MONDAY);

			// set default day of week
			if (DEFAULT_AUTOSYNC_DAY_OF_WEEK == 0 && autosyncdayofweek == Calendar.MONDAY) {
				// set default day of week as current day of week
				autosyncdayofweek = DateTools.getCurrentDayOfWeek();

			}

			PreferencesManager.setInt(mContext, PreferencesManager.PREFS_NAME,
					"autonewsyncdayofweek", autosyncdayofweek);

		}

		mReminderHour = PreferencesManager.getInt(mContext, PreferencesManager.PREFS_NAME, "schedulehour", -1);
		mReminderMinute = PreferencesManager.getInt(mContext, PreferencesManager.PREFS_NAME, "scheduleminute", -1);
		// The random time is chosen once and stored, so later starts reuse the same reminder time.
		if (mReminderHour == -1 || mReminderMinute == -1) {
			// init reminder hour and minute
			String sMinhour = configParams.get("ScheduleMinHour");
			String sMaxhour = configParams.get("ScheduleMaxHour");
			int MinHour;
			int MaxHour;
			if (sMinhour != null && sMaxhour != null) {
				MinHour = Integer.parseInt(sMinhour);
				MaxHour = Integer.parseInt(sMaxhour);
				// Picks a random hour in [ScheduleMinHour, ScheduleMaxHour], inclusive. Example: 1
				// and 5 give nextInt(5) + 1, so 1..5. When either bound is missing, the hour stays
				// -1 and is stored as -1.
				mReminderHour = new Random().nextInt(MaxHour - MinHour + 1) + MinHour;
			}
			PreferencesManager.setInt(mContext, PreferencesManager.PREFS_NAME, "schedulehour",
					mReminderHour);
			mReminderMinute = new Random().nextInt(60);
			PreferencesManager.setInt(mContext, PreferencesManager.PREFS_NAME, "scheduleminute",
					mReminderMinute);
		}

		// Load user preferences
		mScheduleMode = PreferencesManager.getInt(mContext, PreferencesManager.PREFS_NAME, "backupmode", DEFAULT_AUTOSYNC_MODE);

		if (AppConfig.DEBUG) {
			Log.v("VODAFONEBACKUP_SRV", TAG + "onCreate mScheduleMode " + mScheduleMode + " mReminderHour " + mReminderHour + " mReminderMinute "
					+ mReminderMinute);
		}
	}

	@Override
	public void onStart(Object a_Params) {
		super.onStart((Bundle) a_Params);

		// Register parameters for sync start notifications
		mIntentFilterFull.addAction("com.dalvato.sync.client.vodafoneaddressbookbackup.synccannotstart");
		mIntentFilterFull.addAction("com.dalvato.sync.client.vodafoneaddressbookbackup.syncstarted");

		// Register parameters for reminder action
		mIntentFilterFull.addAction(ACTION_REMINDER_ALARM);
		mIntentFilterFull.addAction(ACTION_SET_SCHEDULE);
		mIntentFilterFull.addAction(ACTION_SET_ONOFF_SCHEDULE);
		mIntentFilterFull.addAction(ACTION_RESET_SETTINGS);

		// Register for notifications
		mContext.registerReceiver(mBroadcastReceiver, mIntentFilter, AppConfig.PERMISSION_BROADCAST, null);

		// Start the 1st alarm
		scheduleNextAction(false, false);
	}

	@Override
	public Object onBind(Object intent) {
		return null;
	}

	private boolean isContentModified() {
		boolean bReturn = false;
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP_SRV", TAG + "isContentModified ");
		}

		// if content not modified
		int nbModification = mSyncManager.getModificationNumber();

		// A zero or negative count both mean no change.
		if (nbModification <= 0) {
			if (AppConfig.DEBUG) {
				Log.d("VODAFONEBACKUP_SRV", TAG + "isContentModified no modification => no notification");
			}
		} else {
			if (AppConfig.DEBUG) {
				Log.d("VODAFONEBACKUP_SRV", TAG + "isContentModified retrun true");
			}
			bReturn = true;
		}
		return bReturn;
	}

	private boolean checkIfContentMustBeModified() {
		boolean bReturn = false;
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP_SRV", TAG + "checkIfContentMustBeModified mbCheckForModificationBeforeAction " + mbCheckForModificationBeforeAction);
		}

		// When the check is disabled, the action always proceeds regardless of the modification
		// count.
		if (mbCheckForModificationBeforeAction) {
			bReturn = isContentModified();
		} else {
			if (AppConfig.DEBUG) {
				Log.d("VODAFONEBACKUP_SRV", TAG + "isContentModified retrun true");
			}
			bReturn = true;
		}
		return bReturn;
	}

	@Override
	public boolean canLaunchAction(Context a_Context) {
		// if device started, abort if elapsed since boot is less than 60
		// seconds
		if (SystemClock.elapsedRealtime() < BOOT_MIN_DELAY) {
			if (AppConfig.DEBUG) {
				Log.v("VODAFONEBACKUP_SRV", TAG + "canLaunchAction delay since boot is too short drop action");
			}
			return false;
		}

		if (!checkIfContentMustBeModified()) {
			// no modification no synchronization
			if (AppConfig.DEBUG) {
				Log.d("VODAFONEBACKUP_SRV", TAG + "canLaunchAction no modification => no notification");
			}
			return false;
		}
		// check if sync can be launched
		int iRet = mSyncManager.getCanLaunchSync(mContext, true);
		if (iRet == 0) {
			return true;
		}
		// Any other nonzero code shows the cannot-sync notification. Code 8216 drops the action
		// silently.
		if (iRet != 8216) {
			// show the cannot sync notification, except for error 8216
			if (AppConfig.DEBUG) {
				Log.v("VODAFONEBACKUP_SRV", TAG + "onReceive Wifi activated drop the sync");
			}
			Intent oIntent = new Intent(ACTION_SHOW_CANNOTSYNCSCHEDULE_NOTIFICATION);
			mContext.sendBroadcast(oIntent);
		}
		return false;
	}

	@Override
	public void manageAction(Context a_Context, Intent a_Intent) {

		// get mode dynamic/fixed mode
		// set it here in case it is changed by the user
		mScheduleMode = PreferencesManager.getInt(a_Context, PreferencesManager.PREFS_NAME, "backupmode",
				1);

		//
		// Dynamic mode: display notification for global sync
		//
		if (mScheduleMode == 1) {
			// if content has been modified, then display the notification to
			// route user to sync method selection
			// else skip it
			if (isContentModified()) {
				a_Context.sendBroadcast(new Intent(ACTION_SHOW_NOTIFICATION));
			}
			// Schedule the next alarm action
			scheduleNextAction(true, false);
		} else {
			// Schedule phase has been reached at the scheduled hour

			if (canLaunchAction(a_Context)) {
				// Perform the action
				// Acquire the lock to keep the device awake during execution
				if (AppConfig.DEBUG) {
					Log.v("VODAFONEBACKUP_SRV", TAG + "onReceive Acquire WakeLock " + mWakeLock.toString());
				}
				mWakeLock.acquire();

				// Receive notifications on Sync SCHEDULE start and stop event
				mContext.unregisterReceiver(mBroadcastReceiver);
				mContext.registerReceiver(mBroadcastReceiver, mIntentFilterFull, AppConfig.PERMISSION_BROADCAST, null);

				launchAction(a_Context);
			}
		}

	}

	@Override
	protected void launchAction(Context context) {
		// Start the Sync
		if (AppConfig.DEBUG) {
			Log.v("VODAFONEBACKUP_SRV", TAG + "launchAction ");
		}
		int[][] dbIdsAndSyncModes = getDbIdsAndSyncModesForAutoSync(context);

		Intent oIntent = new Intent("com.dalvato.sync.client.vodafoneaddressbookbackup.startsync").putExtra("synccmd", 1)
				.putExtra("databases", dbIdsAndSyncModes[0]).putExtra("syncmodes", dbIdsAndSyncModes[1])
				.putExtra("resume", false).putExtra("roaming", SyncManager.syncWhileRoaming(context))
				.putExtra("synctype", 1).putExtra("retrysync", false)
				.putExtra("stopifnochange", false);

		SyncManager.startSync(context, oIntent);
	}

	public static int[][] getDbIdsAndSyncModesForAutoSync(final Context context) {
		// get the databases to sync and their corresponding sync mode
		int dbsSelected = PreferencesManager.getInt(context, PreferencesManager.PREFS_NAME, "dbsselectionautosync", -1);
		int[] syncModes = context.getResources().getIntArray(R.array.databasesAutoSyncSyncModes);

		int[] dbIds = context.getResources().getIntArray(R.array.databasesForAutoSync);

		ArrayList<Integer> dbIdList = new ArrayList<Integer>();
		ArrayList<Integer> syncModeList = new ArrayList<Integer>();
		for (int i = 0; i < dbIds.length; i++) {
			// The ids are bit flags matched against the selection mask. When the selection is -1,
			// the full resource arrays are returned unfiltered.
			if (dbsSelected != -1 && (dbIds[i] & dbsSelected) > 0) {
				dbIdList.add(dbIds[i]);
				syncModeList.add(syncModes[i]);
			}
		}
		// The filtered arrays replace the originals only when something was dropped. syncModes
		// must be index-aligned with dbIds.
		if (dbsSelected != -1 && dbIdList.size() != dbIds.length) {
			dbIds = new int[dbIdList.size()];
			syncModes = new int[dbIdList.size()];
			for (int i = 0; i < dbIdList.size(); i++) {
				dbIds[i] = dbIdList.get(i);
				syncModes[i] = syncModeList.get(i);
			}
		}

		return new int[][] { dbIds, syncModes };
	}

	/**
	 * Schedule the next Alarm event Use in case of schedule mode changes or
	 * after sync when no retry schedule
	 * 
	 * @param a_Reset
	 *            true if reset schedule time
	 */
	@Override
	public void scheduleNextAction(boolean a_Reset, boolean a_FirstTime) {
		long oldReminderTime = PreferencesManager.getLong(mContext, PreferencesManager.PREFS_NAME, "scheduletime", -1);
		// get mode dynamic/fixed mode
		// set it here in case it is changed by the user
		mScheduleMode = PreferencesManager.getInt(mContext, PreferencesManager.PREFS_NAME, "backupmode",
				1);

		// if we are in syn_at_changes and the mScheduleModeAtChanges level is
		// turned off
		if (mScheduleMode == 5 && mScheduleModeAtChanges == SCHEDULE_MODE_AT_CHANGES_OFF) {
			// remove any previously scheduled action
			if (a_Reset) {
				mAlarmManager.cancel(mIntent);
			}
			// remove preference scheduletime
			if (oldReminderTime != -1) {
				PreferencesManager.setLong(mContext, PreferencesManager.PREFS_NAME, "scheduletime", -1);
			}
		} else {

			// remove any previously scheduled action
			if (a_Reset && mScheduleMode == 1) {
				mAlarmManager.cancel(mIntent);
			}

			// if always reschedule
			if (a_Reset) {
				// Find next Alarm time
				mReminderTime = getNextAlarmTime(a_FirstTime);
			} else {
				// in case of device reboot (even in dynamic mode) then the alarm
				// should be restored
				mReminderTime = oldReminderTime;
				if (AppConfig.DEBUG) {
					Log.v("VODAFONEBACKUP_SRV", TAG + "scheduleNextSync previous schedule at " + mReminderTime + " current time " + System.currentTimeMillis());
				}
				// if scheduletime is never set (i.e -1) then schedule it
				if (mReminderTime != -1) {
					// if previous time is past or too close then set it to
					// now + 5 min
					if (mReminderTime < System.currentTimeMillis() + BOOT_MIN_DELAY) {
						if (AppConfig.DEBUG) {
							Log.v("VODAFONEBACKUP_SRV", TAG + "scheduleNextSync previous schedule in the past ");
						}
						mReminderTime = System.currentTimeMillis() + BOOT_NEXT_ALARM_DELAY;
					}
				} else {
					// Find next Alarm time
					mReminderTime = getNextAlarmTime(a_FirstTime);
				}

			}
			// The time is written only when it changes, to avoid needless preference writes.
			if (mReminderTime != oldReminderTime) {
				PreferencesManager.setLong(mContext, PreferencesManager.PREFS_NAME, "scheduletime", mReminderTime);
			}
			// When the delay is -1 (for example reminder disabled in mode 1, or an unknown mode),
			// no alarm is set and -1 is what gets stored.
			if (mReminderTime != -1) {
				mReminderPeriod = getRepeatInterval();
				// Set the new Alarm through the Alarm Service
				if (AppConfig.DEBUG) {
					long reminderInterval = mReminderTime - System.currentTimeMillis();
					Log.v("VODAFONEBACKUP_SRV",
							TAG + "scheduleNextSync in " + reminderInterval / 1000 / 60 + " minutes then repeat every " + mReminderPeriod / 1000
									/ 60 + " minutes");
				}

				// The first alarm comes at mReminderTime, then repeats every interval from
				// getRepeatInterval. A month is counted as 30 days, so monthly repeats drift away
				// from the chosen day until they are rescheduled.
				mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, mReminderTime, mReminderPeriod, mIntent);
			}
		}
	}

	@Override
	public void scheduleNextAction(boolean bReset, boolean a_FirstTime, final int firstDelayFromToday) {
		scheduleNextAction(bReset, a_FirstTime);
	}

	/**
	 * Get the next schedule time
	 * 
	 * @param a_FirstTime
	 *            if true schedule for the next period
	 */
	protected long getNextAlarmTime(boolean a_FirstTime) {

		Calendar calReminder = Calendar.getInstance();
		calReminder.setTimeInMillis(System.currentTimeMillis());
		// set date to today
		if (AppConfig.DEBUG) {
			Log.v("VODAFONEBACKUP_SRV", TAG + "Current Day of Month " + calReminder.get(Calendar.DAY_OF_MONTH) + " Month " + (calReminder.get(Calendar.MONTH) + 1)
					+ " Year " + calReminder.get(Calendar.YEAR) + " Hour of Day " + calReminder.get(Calendar.HOUR_OF_DAY) + " M "
					+ calReminder.get(Calendar.MINUTE));
		}

		// set time
		calReminder.set(Calendar.HOUR_OF_DAY, mReminderHour);
		calReminder.set(Calendar.MINUTE, mReminderMinute);
		// then number of days is added to this date
		int delay = getScheduleDelay(calReminder, a_FirstTime);
		if (delay == -1) {
			return -1;
		}
		// set the scheduled date;
		calReminder.add(Calendar.DAY_OF_YEAR, delay);
		if (AppConfig.DEBUG) {
			Log.v("VODAFONEBACKUP_SRV", TAG + "Scheduled Day of Month " + calReminder.get(Calendar.DAY_OF_MONTH) + " Day of Week "
					+ (calReminder.get(Calendar.DAY_OF_WEEK) - 1) + " Month " + (calReminder.get(Calendar.MONTH) + 1) + " Year "
					+ calReminder.get(Calendar.YEAR) + " HoD " + calReminder.get(Calendar.HOUR_OF_DAY) + " M " + calReminder.get(Calendar.MINUTE));
		}
		return calReminder.getTimeInMillis();

	}

	/**
	 * Get the schedule delay between now and the next schedule time
	 * 
	 * @param a_Calendar
	 *            calender containing the day of month or day of week
	 * @param a_FirstTime
	 *            if true schedule for the next period
	 * @return delay to next schedule
	 */
	protected int getScheduleDelay(Calendar a_Calendar, boolean a_FirstTime) {
		int delay = -1;
		switch (mScheduleMode) {
		case 1:
			if (isScheduleReminderEnabled()) {
				// In dynamic mode the delay is a stored number of days, 30 by default, and applies
				// only while the reminder is enabled. Otherwise it stays -1 and no alarm is
				// scheduled.
				delay = PreferencesManager.getInt(mContext, PreferencesManager.PREFS_NAME, "reminderdelay", 30);
			}
			break;
		case 2:
			// Schedule for tomorrow
			delay = getDailyDelay(a_FirstTime);
			break;
		case 3:
			delay = getWeeklyDelay(a_Calendar, a_FirstTime);
			break;
		case 4:
			delay = getMonthlyDelay(a_Calendar, a_FirstTime);
			break;
		case 5:
			switch (mScheduleModeAtChanges) {
			case SCHEDULE_MODE_AT_CHANGES_DAILY:
				// Schedule for tomorrow
				delay = getDailyDelay(a_FirstTime);
				break;
			case SCHEDULE_MODE_AT_CHANGES_WEEKLY:
				delay = getWeeklyDelay(a_Calendar, a_FirstTime);
				break;
			case SCHEDULE_MODE_AT_CHANGES_MONTHLY:
				delay = getMonthlyDelay(a_Calendar, a_FirstTime);
				break;
			default:
				break;
			}

			break;
		default:
			break;
		}
		return delay;
	}

	@Override
	protected long getRepeatInterval() {
		long interval = -1;
		switch (mScheduleMode) {
		case 1:
			// Repeat the alarm service every month
			interval = AlarmManager.INTERVAL_DAY * DAYS_IN_MONTH;
			break;
		case 2:
			interval = AlarmManager.INTERVAL_DAY * ONE_DAY;
			break;
		case 3:
			interval = AlarmManager.INTERVAL_DAY * DAYS_IN_WEEK;
			break;
		case 4:
			interval = AlarmManager.INTERVAL_DAY * DAYS_IN_MONTH;
			break;
		case 5:
			switch (mScheduleModeAtChanges) {
			case SCHEDULE_MODE_AT_CHANGES_DAILY:
				interval = AlarmManager.INTERVAL_DAY * ONE_DAY;
				break;
			case SCHEDULE_MODE_AT_CHANGES_WEEKLY:
				interval = AlarmManager.INTERVAL_DAY * DAYS_IN_WEEK;
				break;
			case SCHEDULE_MODE_AT_CHANGES_MONTHLY:
				interval = AlarmManager.INTERVAL_DAY * DAYS_IN_MONTH;
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		return interval;
	}

	/**
	 * Check reminder is enabled
	 */
	protected boolean isScheduleReminderEnabled() {
		return PreferencesManager.getBoolean(mContext, PreferencesManager.PREFS_NAME, "reminder",
				DEFAULT_ENABLE_SYNC_REMINDER);
	}

	/**
	 * Get the delay for daily schedule
	 * 
	 * @param a_FirstTime
	 *            not used, always schedule for tomorrow
	 * @return delay to next schedule
	 */
	protected int getDailyDelay(boolean a_FirstTime) {
		return ONE_DAY;
	}

	/**
	 * Get the delay for weekly schedule
	 * 
	 * @param a_Calendar
	 *            calender containing the day of month or day of week
	 * @param a_FirstTime
	 *            if true schedule for next week
	 * @return delay to next schedule
	 */
	protected int getWeeklyDelay(Calendar a_Calendar, boolean a_FirstTime) {
		int iCurrentDayOfWeek = a_Calendar.get(Calendar.DAY_OF_WEEK);
		int iNextDayOfWeek = PreferencesManager.getInt(mContext, PreferencesManager.PREFS_NAME, "autonewsyncdayofweek",
				DEFAULT_AUTOSYNC_DAY_OF_WEEK);
		// When a_FirstTime is true, a week is added even if the wanted day is still ahead this
		// week.
		if (a_FirstTime) {
			// first schedule, schedule next week at this day
			iNextDayOfWeek += DAYS_IN_WEEK;
		} else if (iCurrentDayOfWeek >= iNextDayOfWeek) {
			// schedule at current day for next week
			iNextDayOfWeek += DAYS_IN_WEEK;
		}
		// The delay is always in 1..7 when a_FirstTime is false and in 1..14 when it is true.
		// Example: today is Wednesday (4) and Monday (2) is wanted, so 2 + 7 - 4 = 5 days.
		return (iNextDayOfWeek - iCurrentDayOfWeek) * ONE_DAY;
	}

	/**
	 * Get the delay for monthly schedule
	 * 
	 * @param a_Calendar
	 *            calender containing the day of month or day of week
	 * @param a_FirstTime
	 *            if true schedule for next month
	 * @return delay to next schedule
	 */
	protected int getMonthlyDelay(Calendar a_Calendar, boolean a_FirstTime) {
		int iCurrentDayOfMonth = a_Calendar.get(Calendar.DAY_OF_MONTH);
		int iNumberOfDaysInCurrentMonth = a_Calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		// The calendar is moved a month ahead only to read the next month's length, then moved
		// back. The day of month is restored afterwards because adding a month can clamp it (31
		// January + 1 month gives 28 February).
		a_Calendar.add(Calendar.MONTH, 1);
		int iNumberOfDaysInNextMonth = a_Calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		a_Calendar.add(Calendar.MONTH, -1);
		a_Calendar.set(Calendar.DAY_OF_MONTH, iCurrentDayOfMonth);

		// min value is from 1 (1st) to (30, 31, 28, 29) 31 (last)
		int iNextDayOfMonth = PreferencesManager.getInt(mContext, PreferencesManager.PREFS_NAME, "autonewsyncdayofmonth",
				DEFAULT_AUTOSYNC_DAY_OF_MONTH);
		int iDaysToAdd = -1;
		if (a_FirstTime) {
			// first schedule so schedule next month
			// check if not pass the actual max of next month
			if (iNextDayOfMonth > iNumberOfDaysInNextMonth) {
				iNextDayOfMonth = iNumberOfDaysInNextMonth;
			}
			// Days left in this month plus the target day. Example: on 20 March (31 days) with day
			// 5 wanted, 31 - 20 + 5 = 16 days, which lands on 5 April.
			iDaysToAdd = iNumberOfDaysInCurrentMonth - iCurrentDayOfMonth + iNextDayOfMonth;

		} else if (iCurrentDayOfMonth >= iNextDayOfMonth) {
			// run at current day next month
			// check if not pass the actual max of next month
			if (iNextDayOfMonth > iNumberOfDaysInNextMonth) {
				iNextDayOfMonth = iNumberOfDaysInNextMonth;
			}
			iDaysToAdd = iNumberOfDaysInCurrentMonth - iCurrentDayOfMonth + iNextDayOfMonth;
		} else {
			if (iNextDayOfMonth > iNumberOfDaysInCurrentMonth) {
				// The wanted day is past the end of this month, so this aims at the last day.
				// Example: on 28 April with day 31 wanted, 30 - 28 = 2 days.
				iDaysToAdd = iNumberOfDaysInCurrentMonth - iCurrentDayOfMonth;
				if (iDaysToAdd == 0) {
					// this happens when running at last day of month (e.g 30 on
					// April) and the wanted day does not exist in this month
					// => schedule the same day next month, capped to its last
					// day

					int year = a_Calendar.get(Calendar.YEAR);
					int month = a_Calendar.get(Calendar.MONTH);
					int day = iNextDayOfMonth;

					// Go to next month
					if (month == 11) {
						// Go to January
						month = 0;
						year++;
					} else {
						// Go to next month
						month++;
					}

					// Caps the wanted day to the next month's length.
					day = Math.min(day, getLastDayOfMonth(month, year));

					Calendar targetCalendar = (Calendar) a_Calendar.clone();
					targetCalendar.set(Calendar.YEAR, year);
					targetCalendar.set(Calendar.MONTH, month);
					targetCalendar.set(Calendar.DAY_OF_MONTH, day);

					// targetCalendar keeps the reminder hour and minute of a_Calendar.
					long delayMills = targetCalendar.getTimeInMillis() - a_Calendar.getTimeInMillis();
					// Rounding absorbs a one-hour daylight-saving shift between the two dates.
					// Example: 23.96 days of milliseconds become 24 days instead of truncating to
					// 23.
					iDaysToAdd = (int) Math.round((double) delayMills / (24 * 60 * 60 * 1000));
				}
			} else {
				iDaysToAdd = iNextDayOfMonth - iCurrentDayOfMonth;
			}
		}
		return iDaysToAdd * ONE_DAY;

	}

	public static int getLastDayOfMonth(int month, int year) {
		if (month == Calendar.FEBRUARY) {
			// leap year
			if (year % 4 == 0 && year % 100 != 0 || year % 400 == 0) {
				return 29;
			}

			return 28;
		} else {
			// month is zero-based, matching NUMBER_OF_DAYS. February is handled above because the
			// table holds 28 for it.
			return NUMBER_OF_DAYS[month];
		}
	}

	@Override
	protected void resetSettings() {
		// don't check if the stored value is valid or not, just erase it
		// and use the default value from the configuration of the app
		PreferencesManager.setInt(mContext, PreferencesManager.PREFS_NAME, "backupmode", DEFAULT_AUTOSYNC_MODE);
		// A configured default of 0 means "use today": day of week or day of month at the time of
		// the reset.
		PreferencesManager.setInt(mContext, PreferencesManager.PREFS_NAME, "autonewsyncdayofweek",
				(DEFAULT_AUTOSYNC_DAY_OF_WEEK == 0 ? DateTools.getCurrentDayOfWeek() : DEFAULT_AUTOSYNC_DAY_OF_WEEK));
		PreferencesManager.setInt(mContext, PreferencesManager.PREFS_NAME, "autonewsyncdayofmonth",
				(DEFAULT_AUTOSYNC_DAY_OF_MONTH == 0 ? DateTools.getCurrentDayOfMonth() : DEFAULT_AUTOSYNC_DAY_OF_MONTH));

	}

	public static int getSyncMode(Context a_Context) {
		return PreferencesManager.getInt(a_Context, PreferencesManager.PREFS_NAME, "backupmode", DEFAULT_AUTOSYNC_MODE);
	}

}
