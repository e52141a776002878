package com.ixvoza.setupwizard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.app.service.IRemoteVodafoneAddressBookService;
import com.dalvato.app.service.ws.controller.SplashScreenFlowController;
import com.dalvato.service.sync.SyncFirstUseManager;
import com.dalvato.sync.client.provider.Sync;
import com.dalvato.tools.PreferencesManager;
import com.ixvoza.seclib.smapi.SmapiLog;

/**
 * Silent log-in started by a setup wizard: the wizard sends ACTION_AUTO_LOGIN with the
 * subscriber's credentials (or has stored them in the autologin table), the log-in runs through
 * SplashScreenFlowController without screens, and the result goes back to the wizard as
 * ACTION_RESULT. SYNC_LAUNCH, sent once the account is set up, starts the first backup.
 */
public class AutoLogin extends BroadcastReceiver {

	private static final String TAG = "AutoLogin - ";

	public static final String ACTION_AUTO_LOGIN = "com.ixvoza.setupwizard.AUTO_LOGIN";
	public static final String ACTION_RESULT = "com.ixvoza.setupwizard.AUTO_LOGIN_RESULT";
	public static final String SYNC_LAUNCH = "com.ixvoza.setupwizard.SYNC_LAUNCH";

	public static final String EXTRA_RESULT = "result";
	public static final String EXTRA_RESULT_CODE = "result_code";
	public static final String EXTRA_RESULT_DESCRIPTION = "result_description";

	/** True while a log-in started by the setup wizard runs */
	public static boolean setupWizardIntentCall = false;

	private static Context sContext;

	@Override
	public void onReceive(Context a_Context, Intent a_Intent) {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "onReceive " + a_Intent.getAction());
		}
		sContext = a_Context.getApplicationContext();
		if (SYNC_LAUNCH.equals(a_Intent.getAction())) {
			// the first contacts backup, as SyncFirstUseManager starts it: the first use ends
			PreferencesManager.setBoolean(sContext, PreferencesManager.PREFS_NAME, "firstLaunch", false);
			SyncFirstUseManager.startSync(sContext);
		} else if (ACTION_AUTO_LOGIN.equals(a_Intent.getAction())) {
			String msisdn = a_Intent.getStringExtra(Sync.Autologin.MSISDN);
			if (!TextUtils.isEmpty(msisdn)) {
				new SetupWizardDB(msisdn, a_Intent.getStringExtra(Sync.Autologin.SSOToken),
						a_Intent.getStringExtra(Sync.Autologin.EMAIL), a_Intent.getStringExtra(Sync.Autologin.PIN),
						a_Intent.getStringExtra(Sync.Autologin.SIM_ID)).create(sContext);
			}
			if (SetupWizardDB.getAutoLoginCredential(sContext) == null) {
				sendResult("Error", "1", "No credentials");
			} else {
				setupWizardIntentCall = true;
				// as the splash screen does: wait for the service, then start it
				new SplashScreenFlowController(sContext).checkService();
				sContext.startService(new Intent(IRemoteVodafoneAddressBookService.class.getName())
						.setPackage(sContext.getPackageName()));
			}
		}
	}

	/** Starts usage logging, as the splash screen does, for a log-in without screens */
	public static void initializeSecLib(Context a_Context) {
		if (AppConfig.ENABLE_SMAPI) {
			SmapiLog.initSecLib(a_Context);
			SmapiLog.setCridInSecLib(a_Context);
		}
	}

	/** Tells the setup wizard how the log-in ended */
	public static void sendResult(String a_Result, String a_Code, String a_Description) {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "sendResult " + a_Result + " " + a_Code + " " + a_Description);
		}
		if (sContext != null) {
			sContext.sendBroadcast(new Intent(ACTION_RESULT).putExtra(EXTRA_RESULT, a_Result)
					.putExtra(EXTRA_RESULT_CODE, a_Code).putExtra(EXTRA_RESULT_DESCRIPTION, a_Description));
		}
	}
}
