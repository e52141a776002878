/*
 * Handles each reminder alarm. At or past a fixed cutoff it hides the icon, disables its receivers
 * and stops alarms. Before the cutoff it keeps the reminder cycle going, or ends it if the target
 * package is present.
 */
package com.ixvoza.addressbook.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixvoza.addressbook.services.ContactsService;
import com.ixvoza.addressbook.utility.AlarmHandler;
import com.ixvoza.addressbook.utility.Utility;

public class AlarmReceiver extends BroadcastReceiver {

    private static final String TAG = AlarmReceiver.class.getName();

    /**
     * This value is in epoch milliseconds and is compared with System.currentTimeMillis().
     */
    private static final long SELF_DISABLE_TIME = 1483225200000L; // 31-12-2016 23:00:00 in UTC

    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmHandler alarmstatus = new AlarmHandler(context);
        if(System.currentTimeMillis() >= SELF_DISABLE_TIME) {
        	Utility.hideIcon(context, true);
        	Utility.disablePowerCon(context);
        	Utility.disableBootComplete(context);
        	Utility.disablePackageReceiver(context);
        	Utility.disableAlarmReceiver(context);
            alarmstatus.disableAlarms();
        } else {
            // A null launcher intent means the target package is absent, so opco data is
            // refreshed, a notification is sent if enabled, and the alarm is re-armed unless
            // disabled.
            if(Utility.getIntentLauncher(context) == null) {
            	ContactsService.requestNetworkLoadEnableOpco(context);
            	if(Utility.checkEnableOpco(context)) Utility.sendNotification(context);
            	if(!alarmstatus.IsDisabled()) alarmstatus.scheduleNextAlarm();
            } else {
                alarmstatus.disableAlarms();
            }
        }
    }
}
