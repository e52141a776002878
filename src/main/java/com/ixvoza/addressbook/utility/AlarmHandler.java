package com.ixvoza.addressbook.utility;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ixvoza.addressbook.broadcast.AlarmReceiver;

import java.util.Calendar;

/**
 * Helper class that keeps track of the scheduled alarms and provides mechanism to turn them off and set them.
 * Semantic:
 * - Alarms off (first alarm to be kicked off): next alarm goes in 7 days after now
 * - Following alarms: next alarm goes in 31 days after now.
 * - Alarms are adjusted to happen between DAYHOUR_MIN and DAYHOUR_MAX hours per day
 *
 */

public class AlarmHandler {
    private static final String TAG = AlarmHandler.class.getName();
    private  static final long ONE_HOUR_MS = 1000 * 60 * 60;
    private  static final long WEEK_INMS=ONE_HOUR_MS * 24 * 7;
    private  static final long MONTH_INMS=ONE_HOUR_MS * 24 * 31;
    private  static final String PREFSNAME="alarmsettings";
    private  static final String STATUS="alarmstatus";
    private  static final String NEXT_TIME_MS ="nexttimestamp";

    private static final int DAYHOUR_MIN=9;
    private static final int DAYHOUR_MAX=DAYHOUR_MIN+12;

    Context myctx=null;
    SharedPreferences settings=null;
    AlarmStatus currentstatus;
    long nextalarmts;

    /**
     * Each value is both the delay to the next alarm and the form stored in preferences (a week is
     * 604,800,000 ms). fromValue maps any unknown stored value to ALARM_OFF.
     */
    private enum AlarmStatus
    {
        ALARM_OFF(0),FIRST_ALARM(WEEK_INMS),NEXT_ALARMS(MONTH_INMS);
        private long value;

        public static AlarmStatus fromValue(long currstate)	{
            return ((currstate==WEEK_INMS)?FIRST_ALARM:((currstate==MONTH_INMS)?NEXT_ALARMS:ALARM_OFF));
        }

        private AlarmStatus(long val)
        {
            value=val;
        }

        public long getValue()    {
            return value;
        }
    }

    /**
     * Loads the saved state. With no saved data it starts off, with timestamp 0.
     */
    public AlarmHandler(Context context)
    {
        this.myctx=context;
        settings=myctx.getSharedPreferences(PREFSNAME, Context.MODE_PRIVATE);
        currentstatus=AlarmStatus.fromValue(settings.getLong(STATUS,AlarmStatus.ALARM_OFF.getValue()));
        nextalarmts=settings.getLong(NEXT_TIME_MS,0);
   }

    /**
     * Schedule next alarm. Apply desired cadence and adjust to allowed hours of day
     */
    public void scheduleNextAlarm()
    {
        // Order of steps: OFF becomes FIRST (7 days), FIRST becomes NEXT (31 days), and NEXT stays
        // NEXT.
        long alarmts = System.currentTimeMillis(); // first, timestamp relative to now
        Utility.logInfo(TAG, "currentstatus: " + currentstatus);
        switch (currentstatus) {
            case ALARM_OFF:
                currentstatus = AlarmStatus.FIRST_ALARM;
                break;
            case FIRST_ALARM:
                currentstatus = AlarmStatus.NEXT_ALARMS;
                break;
            default:
                break;
        }

        // Example: now at 22:30 plus 7 days is still 22:30. Hour 22 is past 21, so 24-22+9 = 11
        // hours are added, giving 09:30 the next day. Minutes are kept.
        nextalarmts = roundToDayTime(alarmts+currentstatus.getValue());
        setAlarm(nextalarmts); // first, set alarm at the right timestamp
        persistStatus(); // after that, persist status and next alarm date
    }

    public void disableAlarms() {
        cancelAlarm();
        currentstatus=AlarmStatus.ALARM_OFF;
        persistStatus();
    }

    /**
     * True only once an alarm has been scheduled and later disabled. A fresh install has timestamp
     * 0 and returns false.
     */
    public boolean IsDisabled()
    {
        boolean status=(currentstatus==AlarmStatus.ALARM_OFF)&&(nextalarmts!=0);
        Utility.logInfo(TAG, "IsDisabled: " + status);
        return status;
    }

    /**
     * Re-arms the saved timestamp, for example after a reboot clears AlarmManager alarms. If that
     * time is already past, AlarmManager fires it at once.
     */
    public void restore()
    {
        if (currentstatus!=AlarmStatus.ALARM_OFF) {
            setAlarm(nextalarmts);
        }
    }

    /**
     * The same intent and request code 0 give one PendingIntent, so set replaces any earlier alarm
     * and cancel finds it.
     */
    private void setAlarm(long alarmtime) {
        Utility.logInfo(TAG, "setAlarm: --> "+alarmtime);
        Intent intent = new Intent(myctx, AlarmReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(myctx, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager am = (AlarmManager) myctx.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, alarmtime, sender);
     }

    private void cancelAlarm() {
        Intent intent = new Intent(myctx, AlarmReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(myctx, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        AlarmManager am = (AlarmManager) myctx.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
     }

    private void persistStatus()
    {
        SharedPreferences.Editor editor=settings.edit();
        editor.putLong(STATUS, currentstatus.getValue());
        editor.putLong(NEXT_TIME_MS, nextalarmts);
        // commit writes synchronously, so the state is saved before the method returns.
        editor.commit();
    }

    /**
     * Hours 9 to 21 inclusive are left as is. Earlier hours move to 9 that day, and later hours
     * move to 9 the next day.
     */
    private static long roundToDayTime(long desiredalarmtime)
    {
        long propertime = desiredalarmtime;
        Calendar alarmtime=Calendar.getInstance();
        alarmtime.setTimeInMillis(desiredalarmtime);
        int alarmhour=alarmtime.get(Calendar.HOUR_OF_DAY);
        if (alarmhour<DAYHOUR_MIN) {
            propertime=desiredalarmtime+((DAYHOUR_MIN-alarmhour))*ONE_HOUR_MS;
         } else if (alarmhour>DAYHOUR_MAX) // rearrange to next day 9 am
        {
            propertime=desiredalarmtime+((24-alarmhour)+DAYHOUR_MIN)*ONE_HOUR_MS;
        }
        return propertime;
    }
 }
