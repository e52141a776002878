/*
 * Runs the account discovery step of a setup flow and keeps the server's answer in public fields.
 * registerMsisdnReceiver listens for web-service response broadcasts. MsisdnReceiver keeps only
 * replies from the two discover connectors or from unnamed senders, unregisters itself, and copies
 * the reply into the fields. A successful reply goes through checkForValidAccount, which either
 * shows a popup for a blocked or type-0 account or calls the subclass hook msisdnIsChecked. A
 * failed reply resets some fields and goes to showErrorFromBundle, which may call gotoMsisdnWizard
 * instead; mContext and mActivity must be set first.
 */
package com.dalvato.app.service.ws.controller;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.ixvoza.addressbook.R;
import com.ixvoza.seclib.smapi.SmapiLog;
import com.dalvato.app.AppConfig;
import com.dalvato.app.service.UserManagementManager;
import com.dalvato.app.service.VodafoneWebServiceManager;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.service.webservice.VoxWebServiceManager;
import com.dalvato.vodafoneaddressbookbackup.tools.ErrorDisplayTool;
import com.dalvato.vodafoneaddressbookbackup.widget.PopupActivity;

public abstract class DiscoverController {

	protected static final String TAG = "DiscoverController - ";
	// IHM error codes and datas
	public static final int REQUEST_CODE_VANILLA_USER = 7;
	/**
	 * Passed as the popup request code, so the result comes back to mActivity tagged with 8;
	 * REQUEST_CODE_VANILLA_USER does the same with 7.
	 */
	public static final int REQUEST_CODE_ACCOUNT_BLOCKED = 8;
	public static final int REQUEST_CODE_FORBIDDEN = 111;
	public static final int REQUEST_CODE_ACCOUNT_NOT_SUPPORTED = 112;
	public static final int REQUEST_CODE_NETWORK_ALERT = 113;
	// Activity Flow Id
	protected int mFlowId;
	// Context & UIs
	protected Context mContext;
	protected Activity mActivity;
	protected WelcomeFlowController.IWelcomUseUI mIWelcomUseUI;
	protected SplashScreenFlowController.IFirstUseUI mIFirstUseUI;

	// -------------- MSISDN DETECTION DATAS ---------------------
	public BroadcastReceiver mMsisdnReceiver = null;
	/**
	 * Guards register and unregister so each happens at most once per pairing.
	 */
	public boolean mMsisdnReceiverRegistered = false;
	// Response informations
	public boolean mAccountExist = false;
	public String mMsisdn = null;
	public String mUsername = null;
	public String mOpCo = null;
	/**
	 * Stays -1 until a successful reply arrives. A reply without the type extra sets it to 0,
	 * which checkForValidAccount treats as the type-0 popup case.
	 */
	public int mAccountType = -1;
	public boolean mTcCheckBox = false;
	public boolean mEmailNeeded = false;
	public boolean mImplicit = false;
	public boolean mPwdgen = false;
	public boolean mTcAccepted = false;
	public boolean mAccountBlocked = false;
	public boolean mPasscodeSent = false;
	public String mToken = null;
	public String mId = null;
	// flags
	public boolean mWifiBearer = false;
	public boolean mSupportVanillaAccounts = true;
	public boolean mSupportGroupAccounts = true;
	public boolean mSupportWebFederatedAccounts = true;
	public boolean mSupportFullFederatedAccounts = true;

	/**
	 * Does nothing if already registered, so repeated calls add no second receiver.
	 */
	protected void registerMsisdnReceiver() {
		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "registerMsisdnReceiver");

		if (!mMsisdnReceiverRegistered) {
			mMsisdnReceiver = new MsisdnReceiver();
			IntentFilter iFilter = new IntentFilter(VodafoneWebServiceManager.RESPONSE_CALL_WS);
			// From API 33 a runtime receiver must declare whether it is exported. Here it is not
			// exported. Older versions instead accept only senders holding
			// AppConfig.PERMISSION_BROADCAST.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				mContext.registerReceiver(mMsisdnReceiver, iFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				mContext.registerReceiver(mMsisdnReceiver, iFilter, AppConfig.PERMISSION_BROADCAST, null);
			}
			mMsisdnReceiverRegistered = true;
		}

	}

	/**
	 * Does nothing when not registered. Calling it twice is a no-op rather than a second
	 * unregisterReceiver call, which would throw.
	 */
	protected void unregisterMsisdnReceiver() {
		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "unregisterMsisdnReceiver");
		if (mMsisdnReceiverRegistered) {
			mContext.unregisterReceiver(mMsisdnReceiver);
			mMsisdnReceiver = null;
			mMsisdnReceiverRegistered = false;
		}
	}

	/**
	 * Returns true only when the account is not blocked and its type is not 0. The blocked check
	 * wins: a blocked type-0 account gets only the blocked popup.
	 */
	public boolean checkForValidAccount() {
		boolean appContinue = false;
		// check if account is blocked, inform user with a message
		if (mAccountBlocked) {
			if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "MsisdnReceiver - Account is blockded ! Removing all credentials");
			//removes user credentials and all related data
			mContext.sendBroadcast(new Intent(UserManagementManager.ACTION_CLEAR_USER_CREDENTIALS));
		
			PopupActivity.launchPopupNoTitle(mActivity, R.string.popup_user_deactivated, R.string.button_ok, 0, REQUEST_CODE_ACCOUNT_BLOCKED);
		} else if (mAccountType == 0) {
			// vanilla account: inform user with a message
			if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + " user is in 3G & account vanilla_plus");
			PopupActivity.launchPopupNoTitle(mActivity, R.string.popup_vanilla_user, R.string.button_ok, 0, REQUEST_CODE_VANILLA_USER);
		} else {
			appContinue = true;
		}
		return appContinue;
	}

	/**
	 * Analyse received bundle to show correct error
	 * 
	 * @param bundle error bundle, may be null
	 */
	protected void showErrorFromBundle(Bundle bundle) {
		// A null bundle shows the generic error, passing type and subtype 0.
		if (bundle == null) {
			// Generic error
			ErrorDisplayTool.showError(mActivity, 0, 0, mFlowId);
		} else {
			// getInt returns 0 for a missing key, so a bundle without these keys also gives the
			// generic error.
			int errorType = bundle.getInt("retparametererrortype");
			int errorSubType = bundle.getInt("retparametererrorsubtype");
			
			// On Wi-Fi every error is shown as is; the wizard redirect below applies only off
			// Wi-Fi.
			if(PhoneStateManager.isWifiNetWork(mContext)) {
				ErrorDisplayTool.showError(mActivity, errorType, errorSubType, mFlowId);
			} else {
				// Off Wi-Fi, one forbidden or precondition-failed communication error sends the user
				// to the MSISDN wizard instead of an error screen; the counter is static, so this
				// happens only once per process until it is reset elsewhere.
				if (errorType == VoxWebServiceManager.ERROR_TYPE_COMMUNICATION && (errorSubType == VoxWebServiceManager.ERROR_PRECONDITION_FAILED || errorSubType == VoxWebServiceManager.ERROR_FORBIDDEN) && mPreconditionErrorCount <= 0) {
					// Example: the first 403 off Wi-Fi finds the counter at 0, raises it to 1 and
					// opens the wizard. A second 403 fails the <= 0 test and shows the error
					// screen.
					mPreconditionErrorCount++;
					if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + " Error type COmmunication or subtype 412 or 403 (move to MsisdnWizard" + mPreconditionErrorCount);
					gotoMsisdnWizard();
				} else {
					ErrorDisplayTool.showError(mActivity, errorType, errorSubType, mFlowId);
				}
			}		
		}
	}
	
	/**
	 * Called at most once per process by the redirect in showErrorFromBundle; subclasses decide
	 * where the wizard starts.
	 */
	protected abstract void gotoMsisdnWizard();
	
	/**
	 * Static, so all controller instances share one redirect allowance.
	 */
	public static int mPreconditionErrorCount = 0;
	
	/**
	 * Called only after a successful reply passes checkForValidAccount, when the public response
	 * fields are already filled.
	 */
	protected abstract void msisdnIsChecked();
	
	/**
	 * Inner, non-static class, so it writes straight into the enclosing controller's fields.
	 */
	protected class MsisdnReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (VodafoneWebServiceManager.RESPONSE_CALL_WS.equalsIgnoreCase(intent.getAction())) {

				if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "MsisdnReceiver - onReceive");
				// Ignore responses coming from other connectors
				if (intent.hasExtra("connectorName")) {
					String connectorName = intent.getStringExtra("connectorName");
					if (connectorName != null && !connectorName.equalsIgnoreCase("discovernomsisdn")&&!connectorName.equalsIgnoreCase("discoverwithmsisdn")) {
						if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "onReceive Bad connector : " + connectorName);
						return;
					}
				}
				// Unregistering first means one reply is handled per registration; later
				// broadcasts are not received until registerMsisdnReceiver is called again.
				unregisterMsisdnReceiver();
				// A missing result extra reads as 0, which counts as success.
				int result = intent.getIntExtra("retparameterresult", 0);
				if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "--> STEP discover: result = " + result);
				if (result >= 0) {
					mAccountExist = intent.getBooleanExtra("retparameterexists", false);
					mMsisdn = intent.getStringExtra("retparametermsisdn");
					mOpCo = intent.getStringExtra("retparameteropco");
					mTcAccepted = intent.getBooleanExtra("retparametertcaccpted", false);
					mTcCheckBox = intent.getBooleanExtra("retparametertccheckbox", false);
					mPwdgen = intent.getBooleanExtra("retparameterpwdgen", false);
					mImplicit = intent.getBooleanExtra("retparameterimplicit", false);
					mEmailNeeded = intent.getBooleanExtra("retparameteremailneeded", false);
					mToken = intent.getStringExtra("retparametertoken");
					mId = intent.getStringExtra("retparameterid");									
					// A missing type extra gives 0, the case checkForValidAccount answers with the
					// type-0 popup.
					mAccountType = intent.getIntExtra("retparametertype", 0);
					mAccountBlocked = intent.getBooleanExtra("retparameteraccountblocked", false);
					if (AppConfig.DEBUG) {
						Log.d("VODAFONEBACKUP", TAG + "MsisdnReceiver ------------------------------------------------------");
						Log.d("VODAFONEBACKUP", TAG + "MsisdnReceiver - onReceive AccountExist = " + mAccountExist);
						Log.d("VODAFONEBACKUP", TAG + "MsisdnReceiver - onReceive Msisdn       = " + mMsisdn);
						Log.d("VODAFONEBACKUP", TAG + "MsisdnReceiver - onReceive OpCo         = " + mOpCo);
						Log.d("VODAFONEBACKUP", TAG + "MsisdnReceiver - onReceive TcAccepted   = " + mTcAccepted);
						Log.d("VODAFONEBACKUP", TAG + "MsisdnReceiver - onReceive AccountType  = " + mAccountType);
						Log.d("VODAFONEBACKUP", TAG + "MsisdnReceiver - onReceive AccountBlocked = " + mAccountBlocked);
						Log.d("VODAFONEBACKUP", TAG + "MsisdnReceiver - onReceive Checkbox     = " + mTcCheckBox);
						Log.d("VODAFONEBACKUP", TAG + "MsisdnReceiver - onReceive Pawgen       = " + mPwdgen);
						Log.d("VODAFONEBACKUP", TAG + "MsisdnReceiver - onReceive Implicit     = " + mImplicit);
						Log.d("VODAFONEBACKUP", TAG + "MsisdnReceiver - onReceive Id           = " + mId);
						// the token itself is a secret and is not logged
						Log.d("VODAFONEBACKUP", TAG + "MsisdnReceiver - onReceive Token        = " + (mToken != null ? "<hidden>" : null));
						Log.d("VODAFONEBACKUP", TAG + "MsisdnReceiver - onReceive EmailNeeded  = " + mEmailNeeded);
						Log.d("VODAFONEBACKUP", TAG + "MsisdnReceiver ------------------------------------------------------");
					}
					
					/*
					 * Set the crid in the logger
					 */
					if (AppConfig.ENABLE_SMAPI) {
						// Stores the id received in this reply with the logger; it may be null if
						// the extra was absent.
						SmapiLog.saveCrid(mContext, mId);
					}
					
					if (checkForValidAccount()) {
						msisdnIsChecked();
					}

				} else {
					// Only these four flags are reset. Msisdn, OpCo, token, id, type and the other
					// fields keep their values from any earlier successful reply.
					mAccountExist = false;
					mPasscodeSent = false;
					mTcAccepted = false;
					mTcCheckBox = false;
					mEmailNeeded = false;
					// The error bundle may be absent; showErrorFromBundle then shows the generic
					// error.
					Bundle resultBundle = intent.getBundleExtra("retparametererror");
					showErrorFromBundle(resultBundle);
				}
			}
		}

	}
}
