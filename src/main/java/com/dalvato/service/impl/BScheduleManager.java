/*
 * Schedules a repeating wake-up alarm and runs a subclass-defined action each time it fires, all
 * driven through one broadcast receiver. open() builds two intent filters: an idle one (alarm,
 * reset, set-schedule, on/off) and a full one that adds terminated, cannot-start and started. It
 * registers the receiver with the idle filter and creates a non-reference-counted partial wake
 * lock and the PendingIntent that broadcasts the alarm action. On an alarm, manageAction takes the
 * wake lock, swaps the receiver to the full filter and calls launchAction. A terminated or
 * cannot-start broadcast swaps back to the idle filter, and those two and started release the
 * lock. open() must run before any broadcast or scheduleNextAction, because the alarm manager,
 * pending intent and wake lock are created there; close() cancels the alarm, releases the lock and
 * unregisters the receiver.
 */
package com.dalvato.service.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * This class provides a default launcher based on alarm event.
 *
 */
public abstract class BScheduleManager extends BAbstractServiceComponent {

    /**
     * Boolean extra read by the set-schedule and on/off handlers with a default of false and
     * passed on to scheduleNextAction.
     */
    public static final String PARAM_FIRST_TIME = "firstTime";
    /**
     * The handlers read this extra with a default of 1, so a request without it schedules the
     * first alarm for tomorrow.
     */
    public static final String PARAM_FIRST_DELAY = "firstDelay"; // number of days from today before the first alarm
    /**
     * Boolean extra of the on/off action; false or absent cancels the alarm, true reschedules it.
     */
    public static final String PARAM_ON_OFF = "onoff";
    public static final String SCHEDULE_SHARE_OBJECT = "ScheduleShareObject";
    private static final String TAG = "BScheduleManager - ";
    /**
     * The pending intent is built from this code and the alarm action, so each open() gets a
     * PendingIntent that matches the one the alarm was set with and cancel() can remove it.
     */
    protected static final int REQUEST_CODE_INTENT = 1;
    protected AlarmManager mAlarmManager;
    protected Context mContext;
    /**
     * Idle filter, registered while no action is running; it omits the terminated, cannot-start
     * and started actions.
     */
    protected IntentFilter mIntentFilter;
    /**
     * Full filter, registered from the alarm until a terminated or cannot-start broadcast; it is a
     * superset of the idle filter.
     */
    protected IntentFilter mIntentFilterFull;
    protected long mReminderTime;
    /**
     * Hour and minute start at 0 in onCreate, so unless a subclass changes them the alarm fires at
     * 00:00.
     */
    protected int mReminderHour;
    protected int mReminderMinute;
    /**
     * Repeat period in milliseconds, refreshed from getRepeatInterval on every scheduleNextAction
     * call.
     */
    protected long mReminderPeriod;
    protected PendingIntent mIntent;
    /**
     * Not reference counted (see open), so one release frees the lock however many times the alarm
     * acquired it.
     */
    protected PowerManager.WakeLock mWakeLock;
    /**
     * Set by open and cleared by close; isStarted reports it.
     */
    private boolean mbStarted = false;
    /**
     * Guards against registering the receiver twice when open runs again, and tells close whether
     * there is a registration to undo.
     */
    private boolean mbRegisteredReceiver = false;
    
    /**
     * Share object whose runAction calls launchAction directly, without the wake lock or the
     * filter swap that manageAction performs.
     */
    public class ScheduleShareObject extends ShareObject {
        public ScheduleShareObject(String a_sName, Object a_sOwner) {
            super(a_sName, a_sOwner);
        }

        public void runAction(Context a_Context) {
            launchAction(a_Context);
        }
    };

    /**
     * Created in open, so getShareObject returns null before the first start.
     */
    private ScheduleShareObject mScheduleShareObject;

    /**
     * A count of days, not milliseconds; it is used both as the default first delay and as the
     * base getScheduleDelay result.
     */
    private static final int ONE_DAY = 1 ;

    @Override
    public void onCreate(IServiceManager pServiceManager, ServiceParserConfig.TServiceParameters configParams, Map a_ShareObjects) {
        // onCreate only stores the context and resets the reminder time; no alarm or receiver
        // exists until onStart calls open.
        mContext = (Context) pServiceManager.getContext();
        mReminderHour = 0;
        mReminderMinute = 0;
    }

    @Override
    public void onUpgrade(int a_OldVersion, int a_NewVersion) {
    }

    @Override
    public void onStart(Object a_Params) {
        // The start parameters are ignored; starting always means calling open.
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP_SRV", TAG + "onStart");
        }
        open();
    }

    @Override
    public boolean isStarted() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP_SRV", TAG + "isStarted mbStarted " + mbStarted);
        }
        return mbStarted;
    }

    @Override
    public void onDestroy() {
        close();
    }

    @Override
    public ShareObject getShareObject() {
        return mScheduleShareObject;
    }

    @Override
    public List<IDatabaseComponent> getDatabaseComponents() {
        // Returns null rather than an empty list.
        return null;
    }

    public boolean canLaunchAction(Context a_Context) {
        if (AppConfig.DEBUG) {
            Log.v("VODAFONEBACKUP_SRV", TAG + "canLaunchAction NOT implempented");
        }
        // The base answer is always true; subclasses may override it with a real check.
        return true;
    }

    public abstract String getActionReminderAlarm();

    protected abstract void resetSettings();

    public abstract String getActionResetSettings();

    protected abstract void launchAction(Context context);

    public abstract String getActionTerminated();

    public abstract String getActionCannotStart();

    public abstract String getActionStarted();

    public abstract String getActionSetSchedule();

    public abstract String getActionSetOnOffSchedule();

    public abstract void manageActionTerminated(Intent a_Intent);

    public abstract void manageActionCannotStart(Intent a_Intent);

    public abstract void manageActionStarted(Intent a_Intent);

    /**
     * Dispatches on a case-insensitive match of the action against the subclass names, in a fixed
     * order where the first match wins. Which actions can arrive depends on which filter is
     * registered at that moment.
     */
    protected BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context a_Context, Intent a_Intent) {
            if (AppConfig.DEBUG) {
                Log.v("VODAFONEBACKUP_SRV", TAG + "onReceive = " + a_Intent.getAction());
            }

            if (a_Intent.getAction().equalsIgnoreCase(getActionResetSettings())) {
                if (AppConfig.DEBUG) {
                    Log.d("VODAFONEBACKUP_SRV", TAG + "==========> ACTION_RESET_SETTINGS <==========");
                }
                BScheduleManager.this.resetSettings();
            } else if (a_Intent.getAction().equalsIgnoreCase(getActionReminderAlarm())) {
                if (AppConfig.DEBUG) {
                    Log.d("VODAFONEBACKUP_SRV", TAG + "==========> ALARM <==========");
                }
                manageAction(a_Context, a_Intent);
            } else if (a_Intent.getAction().equalsIgnoreCase(getActionTerminated())) {
                //================================================================================
                // Reset intent filter
                //================================================================================
                BScheduleManager.this.mContext.unregisterReceiver(this);
                // Unregistering first removes the full filter, so registering again with the idle
                // filter stops completion broadcasts from arriving until the next alarm. The lock
                // is released after the swap, and the subclass hook runs last.
                BScheduleManager.this.registerScheduleReceiver(this, BScheduleManager.this.mIntentFilter);

                if (mWakeLock.isHeld()) {
                    if (AppConfig.DEBUG) {
                        Log.v("VODAFONEBACKUP_SRV", TAG + "onReceive Release WakeLock " + mWakeLock.toString());
                    }
                    mWakeLock.release();
                }
                manageActionTerminated(a_Intent);
            } else if (a_Intent.getAction().equalsIgnoreCase(getActionCannotStart())) {
                //================================================================================
                // Reset intent filter
                //================================================================================
                BScheduleManager.this.mContext.unregisterReceiver(this);
                // Same sequence as for terminated: back to the idle filter, release the lock, then
                // the subclass hook.
                BScheduleManager.this.registerScheduleReceiver(this, BScheduleManager.this.mIntentFilter);

                if (mWakeLock.isHeld()) {
                    if (AppConfig.DEBUG) {
                        Log.v("VODAFONEBACKUP_SRV", TAG + "onReceive Release WakeLock " + mWakeLock.toString());
                    }
                    mWakeLock.release();
                }
                manageActionCannotStart(a_Intent);
            } else if (a_Intent.getAction().equalsIgnoreCase(getActionStarted())) {
                // The lock is released but the full filter stays registered, so the later
                // terminated or cannot-start broadcast still arrives.
                if (mWakeLock.isHeld()) {
                    if (AppConfig.DEBUG) {
                        Log.v("VODAFONEBACKUP_SRV", TAG + "onReceive Release WakeLock " + mWakeLock.toString());
                    }
                    mWakeLock.release();
                }
                manageActionStarted(a_Intent);
            } else if (a_Intent.getAction().equalsIgnoreCase(getActionSetSchedule())) {
                // Cancels and replaces the alarm; if the delay extra is missing, the first run is
                // one day ahead.
                scheduleNextAction(true, a_Intent.getBooleanExtra(PARAM_FIRST_TIME, false), a_Intent.getIntExtra(PARAM_FIRST_DELAY, 1));
            } else if (a_Intent.getAction().equalsIgnoreCase(getActionSetOnOffSchedule())) {
                boolean bOnOff = a_Intent.getBooleanExtra(PARAM_ON_OFF, false);
                if (AppConfig.DEBUG) {
                    Log.v("VODAFONEBACKUP_SRV", TAG + "onReceive bOnOff " + bOnOff);
                }
                // Off only cancels the alarm; the receiver stays registered, so a later on or
                // set-schedule action can restore it.
                if (bOnOff == false) {
                    //================================================================================
                    // Stop alarm notification
                    //================================================================================
                    mAlarmManager.cancel(mIntent);

                } else {
                    scheduleNextAction(true, a_Intent.getBooleanExtra(PARAM_FIRST_TIME, false), a_Intent.getIntExtra(PARAM_FIRST_DELAY, 1));
                }
            }
        }
    };

    /**
     * The call order matters. The wake lock is taken before the receiver swap and the launch, so
     * the device stays awake until a terminated, cannot-start or started broadcast, or close, releases it.
     */
    protected void manageAction(Context a_Context, Intent a_Intent) {
        // Lock first, then the filter swap, then the launch, so a completion broadcast sent during
        // launchAction already finds the full filter in place.
        if (AppConfig.DEBUG) {
            Log.v("VODAFONEBACKUP_SRV", TAG + "manageAction ");
        }

        //================================================================================
        // Get & Acquire WakeLock while the back up is in progress
        //================================================================================
        mWakeLock.acquire();

        //================================================================================
        // set intent filter
        //================================================================================
        BScheduleManager.this.mContext.unregisterReceiver(mBroadcastReceiver);
        BScheduleManager.this.registerScheduleReceiver(mBroadcastReceiver, mIntentFilterFull);

        // launch the action
        launchAction(a_Context);
    }

    /**
     * Defaults the first delay to ONE_DAY, so the first alarm falls tomorrow at the reminder hour
     * and minute.
     */
    public void scheduleNextAction(boolean a_Reset, boolean a_FirstTime) {
        scheduleNextAction(a_Reset, a_FirstTime, ONE_DAY) ;
    }

    /**
     * Works from now, adds the day offset, then sets the hour and minute. For example, at 14:30 on
     * the 10th with hour 2, minute 0 and delay 1, the trigger is the 11th at 02:00. Seconds and
     * milliseconds keep their current values. Calendar rolls over months and years, so a delay of
     * 1 on 31 December lands on 1 January.
     */
    public void scheduleNextAction(boolean a_Reset, boolean a_FirstTime, int firstDelayFromToday ) {
        // Set up from the current time.
        Calendar calReminder = Calendar.getInstance();
        calReminder.setTimeInMillis(System.currentTimeMillis());
        // Cancelling first clears the previous schedule before the new repeating alarm is set with
        // the same PendingIntent.
        if (a_Reset) {
            //================================================================================
            // Stop alarm notification
            //================================================================================
            mAlarmManager.cancel(mIntent);
        }

        // move the first alarm firstDelayFromToday days from today
        calReminder.add(Calendar.DAY_OF_YEAR, firstDelayFromToday);

        calReminder.set(Calendar.HOUR_OF_DAY, mReminderHour);
        calReminder.set(Calendar.MINUTE, mReminderMinute);

        mReminderTime = calReminder.getTimeInMillis();
        mReminderPeriod = getRepeatInterval();
        // RTC_WAKEUP wakes the device at wall-clock time; with the default period of INTERVAL_DAY
        // the alarm repeats daily from the first trigger.
        mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, mReminderTime, mReminderPeriod, mIntent);
    }

    /**
     * Builds today's date at the reminder hour and minute and returns whatever getScheduleDelay
     * gives for it; in the base this is ONE_DAY whatever the calendar holds.
     */
    protected long getNextAlarmTime() {
        if (AppConfig.DEBUG) {
            Log.v("VODAFONEBACKUP_SRV", TAG + "getNextAlarmTime mReminderHour " + mReminderHour + " mReminderMinute " + mReminderMinute);
        }

        // Set up from the current time.
        Calendar calReminder = Calendar.getInstance();
        calReminder.setTimeInMillis(System.currentTimeMillis());

        if (AppConfig.DEBUG) {
            Log.v("VODAFONEBACKUP_SRV", TAG + "Current Day of Month " + calReminder.get(Calendar.DAY_OF_MONTH) + " Month "
                    + (calReminder.get(Calendar.MONTH) + 1) + " Year " + calReminder.get(Calendar.YEAR) + " Hour of Day "
                    + calReminder.get(Calendar.HOUR_OF_DAY) + " M " + calReminder.get(Calendar.MINUTE));
        }

        calReminder.set(Calendar.HOUR_OF_DAY, mReminderHour);
        calReminder.set(Calendar.MINUTE, mReminderMinute);

        return getScheduleDelay(calReminder);
    }

    /**
     * The base ignores the calendar and always returns 1; subclasses override it to derive a
     * delay.
     */
    protected int getScheduleDelay(Calendar a_Calendar) {
        if (AppConfig.DEBUG) {
            Log.v("VODAFONEBACKUP_SRV", TAG + "getScheduleDelay ONE_DAY");
        }
        return ONE_DAY;
    }

    /**
     * Subclasses override this to change how often the alarm repeats; the value is in
     * milliseconds.
     */
    protected long getRepeatInterval() {
        if (AppConfig.DEBUG) {
            Log.v("VODAFONEBACKUP_SRV", TAG + "getRepeatInterval");
        }
        return AlarmManager.INTERVAL_DAY;
    }

    /**
     * mbStarted is set before any setup. The filters and the registration are built only once per
     * registration, but the wake lock, alarm manager, pending intent and share object are created
     * again on every call.
     */
    protected void open() {
        if (AppConfig.DEBUG) {
            Log.v("VODAFONEBACKUP_SRV", TAG + "open");
        }
        mbStarted = true;

        //================================================================================
        // Register the receiver for the schedule actions
        //================================================================================
        if (mbRegisteredReceiver == false) {
            //================================================================================
            // Create intent filter for the idle state
            //================================================================================
            mIntentFilter = new IntentFilter(getActionReminderAlarm());
            // TextUtils.isEmpty is true for null as well as "", so a subclass without a reset
            // action simply leaves it out of both filters.
            if (!TextUtils.isEmpty(getActionResetSettings())) {
                mIntentFilter.addAction(getActionResetSettings());
            }
            mIntentFilter.addAction(getActionSetSchedule());
            mIntentFilter.addAction(getActionSetOnOffSchedule());

            //================================================================================
            // Create full intent filter for when the alarm just happen
            //================================================================================
            mIntentFilterFull = new IntentFilter(getActionTerminated());
            mIntentFilterFull.addAction(getActionReminderAlarm());
            if (!TextUtils.isEmpty(getActionResetSettings())) {
                mIntentFilterFull.addAction(getActionResetSettings());
            }
            mIntentFilterFull.addAction(getActionSetSchedule());
            mIntentFilterFull.addAction(getActionCannotStart());
            mIntentFilterFull.addAction(getActionStarted());
            mIntentFilterFull.addAction(getActionSetOnOffSchedule());

            registerScheduleReceiver(mBroadcastReceiver, mIntentFilter);
            mbRegisteredReceiver = true;
        }

        //================================================================================
        // Get a wake lock to stay awake while the back up is in action
        //================================================================================
        mWakeLock = ((PowerManager) mContext.getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ReminderWakeLock");
        // Without this, each acquire from a repeated alarm would need its own release before the
        // lock is freed.
        mWakeLock.setReferenceCounted(false);

        // open the alarm
        mAlarmManager = (AlarmManager) mContext.getSystemService(Context. ALARM_SERVICE);
        Intent intent = new Intent(getActionReminderAlarm());
        // Flags 0 with the same request code and action return the existing matching PendingIntent
        // if one is live.
        mIntent = PendingIntent.getBroadcast(mContext, REQUEST_CODE_INTENT, intent, 0);

        // init also the share object
        mScheduleShareObject = new ScheduleShareObject(SCHEDULE_SHARE_OBJECT, this);
    }

    /**
     * On API 33 and later the receiver is registered as not exported. Earlier versions instead
     * require senders to hold AppConfig.PERMISSION_BROADCAST. The null handler runs onReceive on
     * the main thread.
     */
    private void registerScheduleReceiver(BroadcastReceiver a_Receiver, IntentFilter a_Filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(a_Receiver, a_Filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(a_Receiver, a_Filter, AppConfig.PERMISSION_BROADCAST, null);
        }
    }

    /**
     * Safe to call before open: each step checks its own state. The fields are not cleared, so a
     * later open rebuilds what it needs.
     */
    protected void close() {
        if (AppConfig.DEBUG) {
            Log.v("VODAFONEBACKUP_SRV", TAG + "close");
        }
        if (mAlarmManager != null) {
            mAlarmManager.cancel(mIntent);
        }
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        if (mbRegisteredReceiver) {
            mContext.unregisterReceiver(mBroadcastReceiver);
            // Clearing the flag lets the next open build the filters and register again.
            mbRegisteredReceiver = false;
        }
        mbStarted = false;
    }
}
