/*
 * Reacts to install and removal of the PK_BACKUPPLUS package. Removal shows the icon again and
 * restarts the alarm, while install hides the icon and stops alarms. Broadcasts for other
 * packages, or with missing data or action, are ignored.
 */
package com.ixvoza.addressbook.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.ixvoza.addressbook.activities.MainActivity;
import com.ixvoza.addressbook.utility.AlarmHandler;
import com.ixvoza.addressbook.utility.Utility;

public class PackageReceiver extends BroadcastReceiver {

	private static final String TAG = PackageReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
    	Utility.logInfo(TAG, "PackageReceiver: intent " + intent);
    	if(intent != null) {
    		Uri uri = intent.getData();
    		if(uri != null) {
    			// Package broadcasts carry a package:<name> data URI, so the scheme-specific part
    			// is the bare package name.
    			String packageName = uri.getSchemeSpecificPart();
    			if(!TextUtils.isEmpty(packageName) && MainActivity.PK_BACKUPPLUS.equals(packageName)) {
    				String action = intent.getAction();
    				if(!TextUtils.isEmpty(action)) {
    					AlarmHandler alarmstatus = new AlarmHandler(context);
    					if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
    			        	Utility.hideIcon(context, false);
    			        	// Unlike the other callers, this branch does not check IsDisabled
    			        	// before scheduling.
    			        	alarmstatus.scheduleNextAlarm();
    					} else if(Intent.ACTION_PACKAGE_ADDED.equals(action)) {
    			        	Utility.hideIcon(context, true);
                            alarmstatus.disableAlarms();
    					}
    				}
    			}
    		}
    	}
        
    }
    
}
