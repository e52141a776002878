/*
 * Restarts the reminder cycle for the broadcasts it is registered for. It calls
 * Utility.disablePowerCon, and when the target package is absent and alarms are not disabled it
 * schedules the next alarm and posts the notification at once.
 */
package com.ixvoza.addressbook.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixvoza.addressbook.utility.AlarmHandler;
import com.ixvoza.addressbook.utility.Utility;

public class InitReceiver extends BroadcastReceiver {

	private static final String TAG = InitReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
    	Utility.logInfo(TAG, "InitReceiver: intent " + intent);
    	Utility.disablePowerCon(context);
        AlarmHandler alarmstatus = new AlarmHandler(context);
        if(Utility.getIntentLauncher(context) == null && !alarmstatus.IsDisabled()) {
        	alarmstatus.scheduleNextAlarm();
        	Utility.sendNotification(context);
        }
    }
    
}
