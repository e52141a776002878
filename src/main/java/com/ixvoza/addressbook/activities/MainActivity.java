/*
 * Launcher activity that either hands off to the package in PK_BACKUPPLUS or shows a prompt. On
 * create it starts a network opco load and calls Utility.disablePowerCon. It then either starts
 * the intent Utility returns and finishes, or shows the splash layout, re-arms the reminder alarm
 * unless disabled, and shows InfoDialog or InfoDialogDisable depending on Utility.checkEnableOpco.
 * The dialogs call back into the public on* methods, which dismiss the dialog and finish. A local
 * receiver for the two opco actions is registered only between onResume and onPause.
 */
package com.ixvoza.addressbook.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Window;

import com.ixvoza.addressbook.R;
import com.ixvoza.addressbook.dialogs.InfoDialog;
import com.ixvoza.addressbook.dialogs.InfoDialogDisable;
import com.ixvoza.addressbook.services.ContactsService;
import com.ixvoza.addressbook.utility.AlarmHandler;
import com.ixvoza.addressbook.utility.Utility;

public class MainActivity extends FragmentActivity {

    private LocalBroadcastManager localBroadcastManager;

    private final static String  TAG = MainActivity.class.getName();

    private AlarmHandler alarmstatus;

    public static final String PK_BACKUPPLUS 			= "com.ixvoza.backupplus";

    public static final String REQUEST_LOADOPCO 		= "REQUEST_LOADOPCO";

    public static final String REQUEST_LOADOPCO_ERROR 	= "REQUEST_LOADOPCO_ERROR";

    BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if (REQUEST_LOADOPCO.equals(action)) {

				} else if (REQUEST_LOADOPCO_ERROR.equals(action)) {

				}
			}
		}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        alarmstatus = new AlarmHandler(this);
        ContactsService.requestNetworkLoadEnableOpco(this);
        Utility.disablePowerCon(this);
        Utility.logInfo(TAG, "Start app");
        // This must run before setContentView in launchBackupPlusOrDialog, because window features
        // cannot be requested once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        launchBackupPlusOrDialog(this);
    }

    /**
     * A non-null intent from Utility.getIntentLauncher means the target package is installed, so
     * the icon is hidden and this activity finishes without showing its own layout.
     */
    public void launchBackupPlusOrDialog(Context context) {
    	Intent intent = Utility.getIntentLauncher(context);
    	if(intent != null) {
        	Utility.logInfo(TAG, "Backup+ is present, open it");
        	Utility.hideIcon(context, true);
			// Lets the start succeed even when the given context is not an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			finish();
    	} else {
	        setContentView(R.layout.splashscreen);
	        // The alarm is rescheduled only while AlarmHandler reports reminders enabled, so a
	        // choice made through onStopNotifyingMe persists.
	        if(!alarmstatus.IsDisabled()) alarmstatus.scheduleNextAlarm();
	        if(Utility.checkEnableOpco(context)) {
				showDialog();
			} else {
				showDialogDisable();
			}
    	}
    }

    private void showDialog() {
        InfoDialog newFragment = InfoDialog.newInstance();
        newFragment.show(getSupportFragmentManager(), InfoDialog.TAG);
    }

    private void showDialogDisable() {
        InfoDialogDisable newFragment = InfoDialogDisable.newInstance();
        newFragment.show(getSupportFragmentManager(), InfoDialogDisable.TAG);
    }

    public void onInstallMsgPlus(DialogInterface dialog) {
        Utility.linkToMarketApp(this, PK_BACKUPPLUS);
        dialog.dismiss();
        finish();
    }

    public void onCancelAndHideIcon(DialogInterface dialog) {
        dialog.dismiss();
        finish();
    }

    public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
        finish();
    }

    /**
     * Turning alarms off here also gates scheduling in this activity and in the broadcast
     * receivers, which all check IsDisabled.
     */
    public void onStopNotifyingMe(DialogInterface dialog) {
    	alarmstatus.disableAlarms();
        dialog.dismiss();
        finish();
    }

    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    	finish();
    }

    @Override
	protected void onResume() {
		super.onResume();
		registerLocalBrodcast();
	}
    
    @Override
	protected void onPause() {
		super.onPause();
		unregisterLocalBrodcast();
	}
    
    /**
     * Paired with onPause, so the receiver gets broadcasts only while the activity is resumed.
     */
    private void registerLocalBrodcast() {
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(REQUEST_LOADOPCO);
        mIntentFilter.addAction(REQUEST_LOADOPCO_ERROR);
    	localBroadcastManager.registerReceiver(mMessageReceiver, mIntentFilter);
    }

    private void unregisterLocalBrodcast() {
		if (localBroadcastManager != null) {
			localBroadcastManager.unregisterReceiver(mMessageReceiver);
		}
    }
    
}
