/*
 * Application entry point that loads the XML settings into the static AppConfig fields on creation
 * and keeps one SyncObserver in a static field.
 */
package com.dalvato.app;

import com.dalvato.service.sync.SyncObserver;
import com.dalvato.widget.ApplicationEx;

public class ApplicationVodafoneAddressBookBackup extends ApplicationEx {

	public static SyncObserver mSyncObserver;
	public final static String ACTION_YES_SERVICE_STARTED = "com.dalvato.app.service.vodafoneaddressbookbackup.yes.service.started";
	public final static String ACTION_SERVICE_STARTED = "com.dalvato.app.service.vodafoneaddressbookbackup.service.started";

	@Override
	public void onCreate() {
		super.onCreate();
		// Loads the static configuration from resources
		new AppConfig(getResources());

		mSyncObserver = new SyncObserver(getApplicationContext());
	}

	@Override
	public void onTerminate() {
		mSyncObserver = null;
		super.onTerminate();
	}

}
