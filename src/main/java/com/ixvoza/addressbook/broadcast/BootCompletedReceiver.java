package com.ixvoza.addressbook.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixvoza.addressbook.utility.AlarmHandler;
import com.ixvoza.addressbook.utility.Utility;

/**
 * A reboot clears the AlarmManager alarms; the saved reminder alarm is set again.
 */
public class BootCompletedReceiver extends BroadcastReceiver {

	private static final String TAG = BootCompletedReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
    	Utility.logInfo(TAG, "BootCompletedReceiver: intent " + intent);
    	new AlarmHandler(context).restore();
    }

}
