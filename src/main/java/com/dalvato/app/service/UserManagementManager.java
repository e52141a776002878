/*
 * Clears stored account credentials when told to by a broadcast or when a sync ends or cannot
 * start with certain server return codes. onCreate builds a filter for three actions and registers
 * an inner receiver, and onDestroy unregisters it. The receiver sends an explicit clear request
 * straight to clearCredentials, while sync-outcome broadcasts go through checkErrorCode, which
 * reads the "syncretcode" extra, optionally records a SMAPI event and then calls clearCredentials.
 * Only the bad-authentication case asks for the sync service to be cleaned as well.
 */
package com.dalvato.app.service;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.ixvoza.addressbook.R;
import com.ixvoza.seclib.smapi.SmapiLog;
import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.vodafoneaddressbookbackup.tools.VodafoneAccount;

import java.util.HashMap;
import java.util.Map;

/**
 * Manage the user : clear the user credentials on request or on some sync errors
 */
public class UserManagementManager extends BAbstractServiceComponent
{
	private static final String TAG = UserManagementManager.class.getName() + " - ";

	/**
	 * Broadcasting this action makes the registered observer clear both accounts without looking
	 * at any return code.
	 */
	public static String ACTION_CLEAR_USER_CREDENTIALS = "com.dalvato.vodafoneaddressbookbackup.intent.action.ACTION_CLEAR_USER_CREDENTIALS";

	// Context :
	private Context mContext;

	private IntentFilter mIntentFilter;

	/**
	 * Observe the broadcast intent
	 */
	public class UserManagementManagerObserver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context a_Context, Intent a_Intent)
		{
			if (a_Intent.getAction().equalsIgnoreCase(ACTION_CLEAR_USER_CREDENTIALS))
			{
				if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG + " ACTION_CLEAR_USER_CREDENTIALS received Blacklisting user");

				// An explicit request passes false, so the Vodafone account is cleared without
				// also cleaning the sync service.
				clearCredentials(a_Context, false);
			}
			else
			if (a_Intent.getAction().equalsIgnoreCase("com.dalvato.sync.client.vodafoneaddressbookbackup.synccannotstart") ||
					a_Intent.getAction().equalsIgnoreCase("com.dalvato.sync.client.vodafoneaddressbookbackup.syncterminated"))
			{
				// Both the cannot-start and terminated broadcasts carry the return code that
				// checkErrorCode inspects.
				checkErrorCode(a_Context, a_Intent);
			}
		}
	}

	/**
	 * Define if we must clear the user credentials if the server returns a bad authentication response
	 */
	private boolean mDeleteOnBadAuthentification = true;

	/**
	 * Define if we must clear the user credentials if the server returns a forbidden response to a sync
	 */
	private boolean mDeleteOnForbidden = true;

	/**
	 * Define if we must clear the user credentials if the server returns a deactivated response
	 */
	private boolean mDeleteOnUserDeactivate = true;
	
	private UserManagementManagerObserver mUserManagementManagerObserver;

	/**
	 * Boolean in order to know if intent filter is registered or not
	 */
	private boolean mRegistered;

	/**
	 * Notification manager Android Service
	 */
	protected NotificationManager mNotificationManager;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(IServiceManager a_ServiceManager, ServiceParserConfig.TServiceParameters a_ConfigParams, Map a_ShareObjects)
	{
		mContext = (Context)a_ServiceManager.getContext();
		
		// These three actions are exactly the ones onReceive tests for, so every intent that
		// passes the filter reaches one of its two branches.
		mIntentFilter = new IntentFilter(ACTION_CLEAR_USER_CREDENTIALS);
		mIntentFilter.addAction("com.dalvato.sync.client.vodafoneaddressbookbackup.synccannotstart");
		mIntentFilter.addAction("com.dalvato.sync.client.vodafoneaddressbookbackup.syncterminated");

		registerIntentFilter();
	}

	private void registerIntentFilter() {
		// Unregistering first keeps a second call from leaving an earlier observer registered
		// alongside the new one.
		unregisterIntentFilter();

		mUserManagementManagerObserver = new UserManagementManagerObserver();
		// From Android 13 (TIRAMISU) a runtime receiver must declare whether it is exported;
		// RECEIVER_NOT_EXPORTED limits it to broadcasts from this app or the system.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mContext.registerReceiver(mUserManagementManagerObserver, mIntentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			// On older versions the sender must hold AppConfig.PERMISSION_BROADCAST, and the null
			// handler runs onReceive on the main thread.
			mContext.registerReceiver(mUserManagementManagerObserver, mIntentFilter, AppConfig.PERMISSION_BROADCAST, null);
		}
		mRegistered = true;
	}

	private void unregisterIntentFilter() {
		// The flag stops unregisterReceiver from being called for a receiver that is no longer
		// registered, which Android rejects with an IllegalArgumentException.
		if (mRegistered) {
			if (mUserManagementManagerObserver != null) {
				mContext.unregisterReceiver(mUserManagementManagerObserver);
				mUserManagementManagerObserver = null;
			}
			mRegistered = false;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onUpgrade(int a_OldVersion, int a_NewVersion)
	{
		// Nothing to do yet
	}

	@Override
	public void onDestroy() {
		unregisterIntentFilter();
	}

	/**
	 * The codes are tested as an else-if chain, so at most one branch runs per intent; for example
	 * retCode 8206 with mDeleteOnForbidden true logs, records a "sync-forbidden" event and calls
	 * clearCredentials with false.
	 */
	private void checkErrorCode(Context a_Context, Intent a_Intent) {
		if (a_Intent != null) {
			// A missing extra yields -1, which matches none of the three codes, so nothing is
			// cleared.
			int retCode = a_Intent.getIntExtra("syncretcode", -1);
			// 8209 : bad authentication
			if (mDeleteOnBadAuthentification && retCode == 8209) {
				if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG + a_Intent.getAction() + " received  with BAD_AUTHENTICATION error : " +
						"Blacklisting user");
				// The three branches send the same description and "client-cleaned" action and
				// differ only in their event-tags value.
				if (AppConfig.ENABLE_SMAPI) {
					HashMap<String, String> datas = new HashMap<String, String>();
					datas.put("event-tags", "bad-authentication");
					datas.put("event-action", "client-cleaned");
					SmapiLog.createInternalEvent(mContext.getString(R.string.des_wel_client_cleaned),
							"client-sync", false, datas);
				}
				// Bad authentication is the only case that passes true, so the Vodafone account
				// also cleans its sync service.
				clearCredentials(a_Context, true);

			}
			else
			// 8206 : forbidden
			if (mDeleteOnForbidden && retCode == 8206) {
				if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG + a_Intent.getAction() + " received  with FORBIDDEN error : " +
						"Blacklisting user");
				if (AppConfig.ENABLE_SMAPI) {
					HashMap<String, String> datas = new HashMap<String, String>();
					datas.put("event-tags", "sync-forbidden");
					datas.put("event-action", "client-cleaned");
					SmapiLog.createInternalEvent(mContext.getString(R.string.des_wel_client_cleaned),
							"client-sync", false, datas);
				}

				clearCredentials(a_Context, false);
			}
			else
			// 8208 : user deactivated
			if (mDeleteOnUserDeactivate && retCode == 8208) {
				if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG + a_Intent.getAction() + " received  with USER_DEACTIVATED error : " +
						"Blacklisting user");
				if (AppConfig.ENABLE_SMAPI) {
					HashMap<String, String> datas = new HashMap<String, String>();
					datas.put("event-tags", "user-blocked");
					datas.put("event-action", "client-cleaned");
					SmapiLog.createInternalEvent(mContext.getString(R.string.des_wel_client_cleaned),
							"client-sync", false, datas);
				}

				clearCredentials(a_Context, false);
			}
		}
	}

	private void clearCredentials(Context a_Context, boolean a_CleanSyncService) {
		if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG + "clearCredentials");
		// TVoxSyncAccount credentials are cleared before the Vodafone account, and the
		// clean-sync-service flag reaches only the Vodafone account.
		clearVoxCredentials(a_Context);
		clearVodafoneCredentials(a_Context, a_CleanSyncService);
	}

	private void clearVodafoneCredentials(Context a_Context, boolean a_CleanSyncService) {
		if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG + "clearVodafoneCredentials");
		// With a null context or no Vodafone account found, this step does nothing and reports
		// nothing.
		if (a_Context != null) {
			VodafoneAccount vodafoneAccount = VodafoneAccount.getVodafoneAccount(a_Context);

			if (vodafoneAccount != null) {
				if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG + "clearCredentials : " + vodafoneAccount.getAccountType());
				vodafoneAccount.clear(a_CleanSyncService);
			}
		}
	}

	private void clearVoxCredentials(Context a_Context) {
		if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG + "clearCredentials");
		// If no default account is returned, there are no credentials to clear and the method
		// returns quietly.
		TVoxSyncAccount syncAccount = TVoxSyncAccount.getDefault(a_Context, 0);
		if (syncAccount != null) {
			if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG + "clearCredentials : " + syncAccount.Type);
			syncAccount.clearCredentials(a_Context);
		}
	}
}
