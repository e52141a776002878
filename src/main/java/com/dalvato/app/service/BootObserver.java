/*
 * Whatever broadcast arrives, this receiver starts the service whose intent action is the
 * IRemoteVodafoneAddressBookService class name, limited to this app's own package.
 */
package com.dalvato.app.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dalvato.app.AppConfig;

public class BootObserver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", "BootObserver - onReceive =" + intent.describeContents());
		context.startService(new Intent(IRemoteVodafoneAddressBookService.class.getName()).setPackage(context.getPackageName()));
	}

}
