package com.dalvato.app.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.ixvoza.addressbook.R;
import com.dalvato.app.AppConfig;
import com.dalvato.service.IParameter;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.TServiceParametersTool;
import com.dalvato.service.impl.BScheduleManager;
import com.dalvato.service.impl.NetworkManager;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.tools.DateTools;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.vodafoneaddressbookbackup.tools.ReportTools;

import java.util.Calendar;
import java.util.Map;
import java.util.Random;

/**
 * The ReportScheduleManager handles report events based on alarms.
 * It gets report data by calling WebService to WebServerManager
 * 
 */
public class ReportScheduleManager
	extends BScheduleManager implements VodafoneWebServiceManager.IReport, NetworkManager.NetworkEventListener
{
    /** The Constant TAG. */
    private static final String TAG = "ReportScheduleManager - ";

    /** The Constant ACTION_REMINDER_ALARM. */
    public static final String ACTION_REMINDER_ALARM = "com.dalvato.ReportScheduleManager.vodafoneaddressbookbackup.reminderalarm";
    
    public static final String ACTION_SET_SCHEDULE = "com.dalvato.ReportScheduleManager.vodafoneaddressbookbackup.setschedule";
    
    public static final String ACTION_SET_ONOFF_SCHEDULE = "com.dalvato.ReportScheduleManager.vodafoneaddressbookbackup.setonoffschedule";
    
    public static final String ACTION_TERMINATED = "com.dalvato.ReportScheduleManager.vodafoneaddressbookbackup.terminated";
    
    public static final String ACTION_STARTED = "com.dalvato.ReportScheduleManager.vodafoneaddressbookbackup.started";
    
    public static final String ACTION_CANNOT_START = "com.dalvato.ReportScheduleManager.vodafoneaddressbookbackup.cannotstart";
    
    /** The m delay. */
    private int mDelay;

    
    /** The Constant DEFAULT_REPORT_DELAY. */
    public static final int DEFAULT_REPORT_DELAY = 30;
    
    /** The m notification manager. */
    protected NotificationManager mNotificationManager;
    
    private NetworkManager.INetworkEventRegister mNetworkEventRegister;
    
    private boolean mPendingAction = false;
    
    /**
     * Inits the action reminder alarm. - Returns a String representing a custom
     * Intent identifier (need to be declared in the Manifest file)
     * 
     * @return the action reminder alarm
     */
    public String getActionReminderAlarm()
    {
        return ACTION_REMINDER_ALARM;
    }

    public String getActionSetSchedule()
    {
        return ACTION_SET_SCHEDULE;
    }
    
    public String getActionSetOnOffSchedule()
    {
        return ACTION_SET_ONOFF_SCHEDULE;
    }
    
    
    /**
     * Gets the action reset settings.
     * 
     * @return the action reset settings
     */
    public String getActionResetSettings()
    {
        // Not supported
        return null;
    }
    
    public String getActionTerminated()
    {
        return ACTION_TERMINATED;
    }
    
    public String getActionStarted()
    {
        return ACTION_STARTED;
    }
    
    
    public String getActionCannotStart()
    {
        return ACTION_CANNOT_START;
    }
    
    
    /**
     * Asks the running manager, through a broadcast, to recompute the schedule. The "firstTime"
     * extra carries a_FirstTime.
     */
    public static void resetSchedule(Context a_Context, boolean a_FirstTime)
    {
        Intent l_Intent = new Intent(ACTION_SET_SCHEDULE);
        
        l_Intent.putExtra("firstTime", a_FirstTime);
        
        a_Context.sendBroadcast(l_Intent);
    }
    
    
    
    /**
     * Broadcasts the on/off state and the first delay in days, in the "onoff" and "firstDelay"
     * extras.
     */
    public static void setScheduleOnOff(Context a_Context, boolean a_Enabled, int a_Delay)
    {
        Intent l_Intent = new Intent(ACTION_SET_ONOFF_SCHEDULE).putExtra("onoff", a_Enabled).putExtra("firstDelay", a_Delay);

        a_Context.sendBroadcast(l_Intent);
    }
    
    
    
    
    @Override
    public void onCreate(IServiceManager serviceManager,
                         ServiceParserConfig.TServiceParameters configParams,
                         Map a_ShareObjects)
    {
        super.onCreate(serviceManager, configParams, a_ShareObjects);

        // Get the configuration Parameters from XML
        IParameter parameter = TServiceParametersTool.getStructuredParameter(configParams);
        
        mContext = (Context) serviceManager.getContext();

        mNotificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        
        mNetworkEventRegister = (NetworkManager.INetworkEventRegister) a_ShareObjects.get("NetworkShareObject");

        // If there is no type
        if(ReportTools.getReportType(mContext, -1) == -1)
        {
            // Get the default report type from configuration (xml)
            // and store it
            ReportTools.setReportType(mContext, parameter.getP("DefaultReportType").getInt(0), true);
        }

        // Get Report time - if any
        mReminderHour = PreferencesManager.getInt(mContext, PreferencesManager.PREFS_NAME, "reporthour", -1);
        mReminderMinute = PreferencesManager.getInt(mContext, PreferencesManager.PREFS_NAME, "reportminute", -1);

        // If no report time has been saved 
        if(mReminderHour == -1 || mReminderMinute == -1)
        {
            // Temp hours
            int l_HourMin = -1;
            int l_HourMax = -1;

            l_HourMin = parameter.getP("ScheduleMinHour").getInt(-1);
            l_HourMax = parameter.getP("ScheduleMaxHour").getInt(-1);

            if (l_HourMin != -1 && l_HourMax != -1)
            {
                // Define a random hour for 1st time
                // Add 1 at end of interval
                mReminderHour = new Random().nextInt(l_HourMax - l_HourMin + 1) + l_HourMin;
            }

            // If either bound is missing, mReminderHour stays -1 and -1 is stored, so the next
            // onCreate takes this branch again.
            PreferencesManager.setInt(mContext, PreferencesManager.PREFS_NAME, "reporthour", mReminderHour);

            // Define a random minute for 1st time
            mReminderMinute = new Random().nextInt(59);

            PreferencesManager.setInt(mContext, PreferencesManager.PREFS_NAME, "reportminute", mReminderMinute);
        }

        // Get Report frequency (default or pref)
        mDelay = ReportTools.getReportFrequency(mContext);
        // -1 means no frequency has been saved, so the configured "Delay" is used, falling back to
        // DEFAULT_REPORT_DELAY days.
        if (mDelay == -1)
        {
            //default value
            mDelay = parameter.getP("Delay").getInt(DEFAULT_REPORT_DELAY);
        }

        if (AppConfig.DEBUG)
        {
            Log.v("VODAFONEBACKUP_SRV", TAG + "onCreate"
                + "  mReminderHour " + mReminderHour
                + " mReminderMinute " + mReminderMinute);
        }

        // The register object may be absent from the shared objects. In that case, connectivity
        // callbacks never arrive and a pending report is not replayed.
        if(mNetworkEventRegister != null)
        	mNetworkEventRegister.registerNetworkEvent(this);

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        
        // remember to unregister
        if(mNetworkEventRegister != null)
        	mNetworkEventRegister.unregisterNetworkEvent(this);
        
        // Remove notification
		mNotificationManager.cancel(R.string.notification_report_text_contacts_backed_up);
    }
    
    /**
     * On bind.
     * 
     * @param intent the intent
     * @return the object
     * 
     * @category Service
     */
    @Override
    public Object onBind(Object intent)
    {
        // Binding not supported
        return null;
    }

    /**
     * On start.
     * 
     * 
     */
    @Override
    public void onStart(Object a_Params)
    {
        // Call on start for super (BSchedule)
        super.onStart((Bundle) a_Params);

        // Intent filter to receive Intent reminder alarm
        mIntentFilterFull.addAction(ACTION_REMINDER_ALARM);
        // Intent filter to receive Intent to reset the schedule
        mIntentFilterFull.addAction(ACTION_SET_SCHEDULE);
        // Intent filter to receive Intent to switch the schedule on or off
		mIntentFilterFull.addAction(ACTION_SET_ONOFF_SCHEDULE);

        // Register the receivers
        mContext.registerReceiver(mBroadcastReceiver, mIntentFilter, AppConfig.PERMISSION_BROADCAST, null);

        // Reset is false, so a report time already stored in "reporttime" is reused rather than
        // recomputed on every start.
        scheduleNextAction(false, false, mDelay);
    }

    /**
     * Launch action.
     * 
     * @param a_Context 
     * 
     * @see BScheduleManager#launchAction(Context)
     *  
     */
    @Override
    protected void launchAction(Context a_Context)
    {

        if (AppConfig.DEBUG)
        {
            Log.v("VODAFONEBACKUP_SRV", TAG + "launchAction ");
        }

        // Check if the report type requires a report (1 or 3)
        if(ReportTools.isReportType(a_Context, 1)
                ||
           ReportTools.isReportType(a_Context, 3))
        {
            // Check if we have network, otherwise keep the action pending until connection
            if(PhoneStateManager.isNetworkConnected(a_Context))
            {
                // Call WS to get the report
                VodafoneWebServiceManager.getReport(a_Context, this);
            }
            else
            {
                if (AppConfig.DEBUG)
                {
                    Log.d("VODAFONEBACKUP_SRV", TAG + "launchAction can't showNotification due to no network");
                }

                // The report is fetched later from networkConnected() when this flag is still set.
                mPendingAction = true;
            }
            
            // Rescheduling with reset true runs whether or not the fetch was made. It moves
            // "reporttime" forward by mDelay days from today's reminder time.
            scheduleNextAction(true, false, mDelay);
        }
    }
    
    /**
     * Type 0 cancels the alarm (only when a_Reset is true) and clears "reporttime". Types 1 and 3
     * compute or reuse the time and arm a repeating alarm. firstDelayFromToday replaces mDelay, so
     * it sets both the first offset and the repeat period.
     */
    public void scheduleNextAction(boolean a_Reset, boolean a_FirstTime, int firstDelayFromToday)
    {
        // First check if it is necessary to display report
        // > type 0 : do nothing and cancel any pending alarms
        // > type 1 or 3 : 1/ get time of pending alarm 2/ schedule
        //   reminder alarm with time apart

        long l_OldTime = PreferencesManager.getLong(mContext, PreferencesManager.PREFS_NAME, "reporttime", -1);

        // Clearing the stored time to -1 makes a later switch back to type 1 or 3 compute a fresh
        // time instead of reusing a stale one.
        if(ReportTools.isReportType(mContext, 0))
        {
            // Stop if worker is already active
            if(a_Reset)
                mAlarmManager.cancel(mIntent);

            if (l_OldTime != -1)
            {
                PreferencesManager.setLong(mContext, PreferencesManager.PREFS_NAME, "reporttime", -1);
            }
        }
        else
        {
            // The assignment comes before getNextAlarmTime() and getRepeatInterval(), because both
            // read mDelay.
            mDelay = firstDelayFromToday;
            
            if(ReportTools.isReportType(mContext, 1)
               ||
               ReportTools.isReportType(mContext, 3))
            {
                // Without a reset, a previously saved time is kept, so a service restart does not
                // push the report further out.
                if(a_Reset == false)
                {
                    mReminderTime = l_OldTime;
                    if (AppConfig.DEBUG)
                    {
                        Log.v("VODAFONEBACKUP_SRV", TAG + "scheduleNextReport previous schedule at " + mReminderTime 
                        + " current time " + System.currentTimeMillis());
                    }

                    // No previous schedule saved
                    if (mReminderTime == -1)
                    {
                        mReminderTime = getNextAlarmTime();
                    }
                }
                else
                {
                    mReminderTime = getNextAlarmTime();
                }

                // The preference is written only when the time changed, which avoids a redundant
                // save when the old one is reused.
                if(mReminderTime != l_OldTime)
                {
                    PreferencesManager.setLong(mContext, PreferencesManager.PREFS_NAME, "reporttime", mReminderTime);
                }

                if(mReminderTime != -1)
                {
                    mReminderPeriod = getRepeatInterval();
                    
                    if (AppConfig.DEBUG)
                    {
                        long l_TimeInterval = (mReminderTime - System.currentTimeMillis());
                        Log.v("VODAFONEBACKUP_SRV", TAG + "scheduleNextReport"
                                + " in " + (l_TimeInterval / 1000 / 60)  + " minutes"
                                + " then repeat every " + (mReminderPeriod / 1000 / 60) + " minutes");
                    }

                    // RTC_WAKEUP wakes the device at the wall-clock time. With mDelay 30, the
                    // period is 30 × 86,400,000 = 2,592,000,000 ms.
                    mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                                               mReminderTime,
                                               mReminderPeriod,
                                               mIntent);
                }
            }
        }
    }
    
    /**
     * Get next alarm time...
     * 
     * @return
     */
    @Override
    protected long getNextAlarmTime()
    {
        if(AppConfig.DEBUG)
        {
            Log.v("VODAFONEBACKUP_SRV", TAG + "getNextAlarmTime" 
                + " mReminderHour " + mReminderHour
                + " mReminderMinute " + mReminderMinute);
        }

        // Starts from now in the default time zone. Seconds and milliseconds are left as they are,
        // not cleared.
        Calendar l_Calendar = Calendar.getInstance();
        l_Calendar.setTimeInMillis(System.currentTimeMillis());

        if(AppConfig.DEBUG)
        {
            Log.v("VODAFONEBACKUP_SRV", TAG + "Current Day of Month "  + l_Calendar.get(Calendar.DAY_OF_MONTH) 
                + " Month " + (l_Calendar.get(Calendar.MONTH) + 1) 
                + " Year " + l_Calendar.get(Calendar.YEAR)
                + " Hour of Day " + l_Calendar.get(Calendar.HOUR_OF_DAY)
                + " M " + l_Calendar.get(Calendar.MINUTE));
        }

        // mDelay days are always added, even when today's hour and minute are still ahead. At
        // 10:00 on day 5, with 20:15 and a delay of 30, the result is day 35 at 20:15.
        l_Calendar.set(Calendar.HOUR_OF_DAY, mReminderHour);
        l_Calendar.set(Calendar.MINUTE, mReminderMinute);

        // DAY_OF_YEAR addition rolls over month and year boundaries.
        l_Calendar.add(Calendar.DAY_OF_YEAR, mDelay);

        return l_Calendar.getTimeInMillis();
    }
    
    /**
     * Get Repeat interval in milliseconds
     * 
     * @return Repeat interval
     */
    @Override
    protected long getRepeatInterval()
    {
        if (AppConfig.DEBUG)
        {
            Log.v("VODAFONEBACKUP_SRV", TAG + "getRepeatInterval");
        }
        // mDelay days interval
        return ((long)mDelay) * DateUtils.DAY_IN_MILLIS;
    }
    

    
    /**
     * Format a date according to pre-defined format regarding Context locale
     * 
     * @param a_Date
     * @param a_Context
     * @return Formatted Date
     */
    public static String getFormattedDate(long a_Date, Context a_Context)
    {
        if(AppConfig.DEBUG)
        {
            Log.d("VODAFONEBACKUP", TAG + "getFormattedDate");
        }

        // Time Never Synced
        if(a_Date == -1)
            return null;

        // Format using the Context
        return DateTools.formatSimpleDate(a_Context, a_Date);
    }

    /**
     * 
     * @param a_NumberOfContacts
     * @param a_Date
     */
    public void showNotification(int a_NumberOfContacts, String a_Date)
    {
        // Clearing the flag here stops a later reconnection from fetching the report again once it
        // has been shown.
        mPendingAction = false;

        {
            // Informational notification
            Notification l_Notification = null;
            PendingIntent l_intentBackupNow = null;

            l_Notification = new Notification(R.drawable.ic_statusbar_notif_sync,
                                              mContext.getText(R.string.app_name),
                                              System.currentTimeMillis());

            String l_AppName = mContext.getString(R.string.app_name);

            String l_CustomTextNotification = mContext.getString(R.string.notification_report_text_contacts_backed_up,
                                                                a_NumberOfContacts,
                                                                l_AppName);

            if(a_Date != null)
            {
                l_CustomTextNotification += " " + mContext.getString(R.string.notification_report_text_last_sync_datetime, a_Date);
            }

            final int osversion = Build.VERSION.SDK_INT;
            // 20 is the last API level before 21. From 21 on, the grey icon variant is used.
            final int MAX_OS_VERSION = 20;
            
            // Empty PendingIntent: selecting the notification launches nothing
            l_intentBackupNow = PendingIntent.getActivity(mContext, 0, new Intent(), 0);
            l_Notification.contentIntent = l_intentBackupNow;
            
            // Set the info for the views that show in the notification panel.
            RemoteViews contentView = new RemoteViews(mContext.getPackageName(), R.layout.custom_report_notification);
            
            if(osversion <= MAX_OS_VERSION)
            	contentView.setImageViewResource(R.id.image_notification, R.drawable.ic_statusbar_notif_sync);
            else
            {
            	// API 21 Do not support small ICON with gradient, so small ICON will be only grey and bigger icon can be gradient
            	if(AppConfig.DEBUG)
                    Log.d("VODAFONEBACKUP", TAG + "Display notification on Lollipop");
            	contentView.setImageViewResource(R.id.image_notification, R.drawable.ic_statusbar_notif_sync_grey);
            }	                                                                
            contentView.setTextViewText(R.id.title_notification, mContext.getText(R.string.notification_report_title));
            contentView.setTextViewText(R.id.text_notification, l_CustomTextNotification);
            l_Notification.contentView = contentView;
            
            // Send the notification.
            // We use a string id because it is a unique number.  We use it later to cancel.
            l_Notification.flags = Notification.FLAG_AUTO_CANCEL;
            // The string resource id serves as the notification id. A new report replaces the
            // previous one, and onDestroy cancels with the same id.
            mNotificationManager.notify(R.string.notification_report_text_contacts_backed_up, l_Notification);
        }
    }
    
	@Override
	protected void resetSettings() 
	{
	}
	
	
	
	
	
	@Override
	public void manageActionTerminated(Intent a_Intent)
	{
	}    
		
	
		
    @Override
	public void manageActionStarted(Intent a_Intent)
	{
    }
	
	
	
	@Override
	public void manageActionCannotStart(Intent a_Intent)
	{
	}
	
	

	@Override
	public void updateReport(int a_NbContact, String a_Date) 
	{
        if (AppConfig.DEBUG)
        {
            Log.v("VODAFONEBACKUP_SRV", TAG + "updateReport");
        }

        // The notification is shown only for the admin user. For other users, the fetched report
        // is dropped.
        if (PhoneStateManager.isAdminUser(mContext))
        {
        	showNotification(a_NbContact, a_Date);
        }		
	}

	@Override
	public void networkSwitch() 
	{
        if (AppConfig.DEBUG)
        {
            Log.v("VODAFONEBACKUP_SRV", TAG + "networkSwitch");
        }
	}

	@Override
	public void networkConnected() 
	{
        if (AppConfig.DEBUG)
        {
            Log.v("VODAFONEBACKUP_SRV", TAG + "networkConnected");
        }
        // The flag is cleared before launchAction. If there is still no network, launchAction sets
        // it again, so no replay is lost and none is duplicated.
        if(mPendingAction)
        {
        	mPendingAction = false;
            // launchAction also reschedules with reset true, so a replayed report moves the next
            // alarm forward as well.
            launchAction(mContext);
        }
	}

	@Override
	public void networkDisConnected() 
	{
        if (AppConfig.DEBUG)
        {
            Log.v("VODAFONEBACKUP_SRV", TAG + "networkDisConnected");
        }		
	}
	
	


    

}
