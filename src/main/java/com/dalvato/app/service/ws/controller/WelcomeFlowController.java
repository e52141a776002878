/*
 * Runs the first-use welcome flow. It takes a phone number and calls a discover web service, then
 * opens the login screen, opens the signup screen or logs in silently. A silent login chains an
 * SSO authentication, an optional notify-login call and a prepare-sync call, whose username and
 * password are saved into the sync account. Each call is asynchronous: a broadcast receiver is
 * registered for the shared response action, filters replies by the "connectorName" extra,
 * unregisters itself and starts the next phase. State passes between phases through fields
 * inherited from DiscoverController and fields set here, and through UI preferences. Navigation
 * and UI locking go through the IWelcomUseUI callback.
 */
package com.dalvato.app.service.ws.controller;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.ixvoza.addressbook.R;
import com.ixvoza.seclib.smapi.SmapiLog;
import com.dalvato.app.AppConfig;
import com.dalvato.app.service.VodafoneWebServiceManager;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.service.webservice.VoxWebServiceManager;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.tools.PhoneNumberTools;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.vodafoneaddressbookbackup.firstuse.ui.EmailNeeded;
import com.dalvato.vodafoneaddressbookbackup.tools.ErrorDisplayTool;
import com.dalvato.vodafoneaddressbookbackup.tools.LocaleFinderTools;
import com.dalvato.vodafoneaddressbookbackup.tools.VodafoneAccount;
import com.dalvato.vodafoneaddressbookbackup.widget.PopupActivity;

import java.util.HashMap;

public class WelcomeFlowController extends DiscoverController {

	/**
	 * Host screen callback. It may be null, and every call through it is guarded by a null check.
	 */
	private IWelcomUseUI mIWelcomUseUI;
	
	/**
	 * Service type passed as the last argument of the SSO authenticate call in loginApiCall.
	 */
	public static final String SERVICE_TYPE_CONTACTS = "CONTACTS";

	protected static final String TAG = "WelcomeFlowController - ";
	
	protected boolean isInMigration = false;
	protected String mLocale;
	/**
	 * Popup request codes dispatched in onActivityResult. REQUEST_CODE_SERVICE_UNAVAILABLE is also
	 * the request code of every error dialog opened by showError(int, int), so pressing OK on any
	 * error exits the flow.
	 */
	private static final int REQUEST_CODE_SERVICE_UNAVAILABLE = 1;
    private static final int REQUEST_CODE_PIN_SEND = 2;
    private static final int REQUEST_CODE_EMAIL_NOT_VALID = 3;
    private static final int REQUEST_CODE_NETWORK_ERROR = 4;
    private static final int REQUEST_CODE_PHONE_INVALID = 5;
    private static final int REQUEST_CODE_NO_NETWORK = 6;
    public static final int  REQUEST_CODE_MAIN_ACTIVITY = 1620;
	
    /**
     * Read from UI preferences in the constructor and used only on the validated branch of
     * onNextClick, to check and format the entered number.
     */
    public String countryCode;
    /**
     * Language string resolved from the stored SIM MCC/MNC. It is sent with both the discover and
     * the prepare-sync requests.
     */
    public String language;
        
    /**
     * Loaded in networkErrorFlagIsChecked. loginApiCall and notifyLogin dereference it, so they
     * depend on that method having run first.
     */
    protected VodafoneAccount mVodafoneAccount;
	/**
	 * Each receiver has a registered flag. The flag lets register and unregister be called
	 * repeatedly without registering twice or unregistering a receiver that was never registered,
	 * which the platform rejects.
	 */
	protected NotifyLoginReceiver mNotifyLoginReceiver = null;
	protected boolean mNotifyLoginReceiverRegistered = false;
	protected BroadcastReceiver mLoginReceiver = null;
	protected boolean mLoginReceiverRegistered = false;
	protected boolean mPrepareReceiverRegistered = false;
	protected BroadcastReceiver mPrepareReceiver = null;
	/**
	 * Result code of the last prepare-sync reply, where 0 means success. It is set by
	 * PrepareReceiver and read by syncClientIsPrepared.
	 */
	protected int mPrepareResult = 0;
	public boolean mAccountConnecting = false;
	public boolean mDiscoverCallConnecting;
	/**
	 * Sync credentials from a successful prepare-sync reply, copied into mVoxSyncAccount by
	 * syncAccountIsChecked.
	 */
	public String mSyncUsername;
	public String mSyncPassword;
	protected boolean mEmailMissing = false;
	/**
	 * Token taken from the login reply's "retparametervalue" extra and handed to the prepare-sync
	 * request.
	 */
	protected String mLoginToken = null;
	/**
	 * Passed to ErrorDisplayTool with every error dialog.
	 */
	public String mSentEmail;
	public String mSentPassword;
	/**
	 * Loaded or created lazily by initSyncAccount and reused on later calls.
	 */
	public TVoxSyncAccount mVoxSyncAccount;
	/**
	 * Set by showError(Bundle) from the client error subtype: true for login, email and MSISDN
	 * mismatch errors, false for the rest.
	 */
	private boolean mDiscoverToLaunch;
	protected static final int DELAY_OF_30_DAYS = 30;


    public WelcomeFlowController(Context a_Context, Activity a_Activity, IWelcomUseUI a_IWelcomUseUI) {
		super();
		mContext = a_Context;
		mActivity = a_Activity;
		mFlowId = 0;
		mIWelcomUseUI = a_IWelcomUseUI;
		
		// countryCode defaults to null when never stored. The SIM MCC/MNC is read under
		// "simmccmnc".
		countryCode = PreferencesManager.getString(mContext, PreferencesManager.PREFS_UI_NAME, "countryCode", null);
		String mccmnc = PreferencesManager.getString(mContext, PreferencesManager.PREFS_UI_NAME, "simmccmnc", null);

		// getLocaleFromMCC yields a string resource id, and getString turns it into the language
		// value sent to the server.
		language = mContext.getString(LocaleFinderTools.getLocaleFromMCC(mccmnc));
	}
	
	/**
	 * Only the discover receiver is removed here. The login, notify-login and prepare receivers
	 * stay registered, so their replies are still handled while the screen is paused.
	 */
	public void onPause() {
		unregisterMsisdnReceiver();
	}    
    
	/**
	 * Releases all four receivers, each unregister being a no-op when its flag is false.
	 */
	public void onDestroy() {
		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "onDestroy");
		unregisterMsisdnReceiver();
		unregisterLoginReceiver();
		unregisterNotifyLoginReceiver();
		unregisterPrepareReceiver();
		
		// Resetting the precondition count and clearing "error412_or_403" sends the next
		// onNextClick back to the unvalidated mobile branch.
		mPreconditionErrorCount = 0;
		PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_UI_NAME, "error412_or_403", false);
	}
	
    //	 - onNextClick: handles the next button click
	public void onNextClick(String a_Number) {
		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "onNextClick------------");
		// Set by gotoMsisdnWizard. While true, the number is validated and sent as a Wi-Fi request
		// even on a mobile connection.
		boolean mErrorPreconditionFailed = PreferencesManager.getBoolean(mContext, PreferencesManager.PREFS_UI_NAME, "error412_or_403", false);		
			// Off Wi-Fi with no prior 412/403 error, the mobile path is taken. For example, on
			// mobile data with the flag false, the raw number is sent unformatted with wifi=false.
			if(!PhoneStateManager.isWifiNetWork(mContext) && !mErrorPreconditionFailed) {
			if(PhoneStateManager.isNetworkConnected(mContext)&& !PhoneStateManager.isWifiNetWork(mContext)) {

				if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "3G------------");
				mWifiBearer = false;
				PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_UI_NAME, "wifi", mWifiBearer);
				discovercall(a_Number, mWifiBearer);
			}
			else{
			if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "no network error ");
				// The UI is not frozen here because no request went out. Pressing OK in this popup
				// exits the flow through REQUEST_CODE_NO_NETWORK.
				PopupActivity.launchPopupNoTitle(mActivity, R.string.popup_no_network, R.string.button_ok, 0, REQUEST_CODE_NO_NETWORK);
			}			
		}
		else{
			// On Wi-Fi, or after a 412/403, the number must be a valid MSISDN for countryCode. It
			// is then reformatted before sending, with wifi=true.
			if(PhoneNumberTools.isValidMsisdn(a_Number, countryCode)) {
				a_Number = PhoneNumberTools.getFormatedPhoneNumber(a_Number, countryCode);
				mWifiBearer = true;	 
				PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_UI_NAME, "wifi", mWifiBearer);			
				discovercall(a_Number, mWifiBearer);
			}
			else{
				if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "onNextClick - invalid phonenumber - " + a_Number);
				// Unfreezes the UI because no request is made, letting the user correct the
				// number.
				if(mIWelcomUseUI != null) mIWelcomUseUI.freezeUI(false);
				// An internal event recording the failed MSISDN validation is logged only when
				// AppConfig.ENABLE_SMAPI is set.
				if (AppConfig.ENABLE_SMAPI) {
					HashMap<String, String> eventMap = new HashMap<String, String>();
					eventMap.put("event-tags", "login-registration");
					eventMap.put("event-action", "validation-provided-msisdn");
					SmapiLog.createInternalEvent(
							mContext.getString(R.string.des_auth_validation_provided_msisdn),
							"client-authentication", false, eventMap);
				}
				PopupActivity.launchPopupNoTitle(mActivity, R.string.popup_phonenumber_not_valid, R.string.ok, 0, REQUEST_CODE_PHONE_INVALID);
			}				
		}
	}	

    public void discovercall(String phoneNumber_String,boolean wifi){     	
		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "onNextClick");
		// The UI stays frozen until a later step or popup releases it.
		if(mIWelcomUseUI != null) mIWelcomUseUI.freezeUI(true);		
		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "discover call");
		// The receiver is registered before the request, so the broadcast reply cannot arrive with
		// no receiver listening.
		registerMsisdnReceiver();
		VodafoneWebServiceManager.discover(mContext, phoneNumber_String, language, wifi);
	}

    
    //	 - onActivityResult: handles results returned by the
	//			launched popups and screens
	public void onActivityResult(int a_RequestCode, int a_ResultCode, Intent a_Data) {
		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "onActivityResult req : " + a_RequestCode +", res : " + a_ResultCode);
		// Every returned result first unlocks the UI, before dispatching on the request code.
		if(mIWelcomUseUI != null) mIWelcomUseUI.freezeUI(false);
		switch(a_RequestCode) {
			// Also reached when any error dialog from showError is closed, because those dialogs
			// share this request code.
			case REQUEST_CODE_SERVICE_UNAVAILABLE:
				if(a_ResultCode == Activity.RESULT_OK) {
					if(mIWelcomUseUI != null) mIWelcomUseUI.goToExit();
				}
				break;
			// The code-sent popup from checkForSignupLogin leads to the signup screen only when
			// confirmed.
			case REQUEST_CODE_PIN_SEND:
				if(a_ResultCode == Activity.RESULT_OK) {
					if(mIWelcomUseUI != null) mIWelcomUseUI.gotoSignup();
										// go to Sign up screen					
					}
					
					break;
		    // Closing the network error popup, with any result, resumes the flow exactly as when
		    // no error was flagged.
		    case REQUEST_CODE_NETWORK_ERROR:
		    networkErrorFlagIsChecked();
		    	break;		    	
		    // Nothing further happens, so the user can type a new number.
		    case REQUEST_CODE_PHONE_INVALID:
		    	break;
		    case REQUEST_CODE_NO_NETWORK:		    	
		    	if(a_ResultCode == Activity.RESULT_OK){
		    		if(mIWelcomUseUI != null) mIWelcomUseUI.goToExit();	
		    	}
		    	break;
		    	// Request codes 7 and 8 exit whatever the result code.
		    	case 7:
		    case 8:
		    	if(mIWelcomUseUI != null) mIWelcomUseUI.goToExit();	
		    	break;
		    // 102 is the request code given to EmailNeeded in checkForEmailMissing. OK completes
		    // login, SplashScreenFlowController.CANCEL_BUTTON exits, and any other result leaves
		    // the screen in place.
		    case 102:
		        if (a_ResultCode == Activity.RESULT_OK) 
		        {
		            if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "Go to Main Screen ");
		            if(mIWelcomUseUI != null) mIWelcomUseUI.loginComplete();
		        }
		        else if (a_ResultCode == SplashScreenFlowController.CANCEL_BUTTON) {
					if(mIWelcomUseUI != null) mIWelcomUseUI.goToExit();
		        }
		        break;
		    // The error constant is used here as a request code. Only RESULT_OK exits.
		    case VoxWebServiceManager.ERROR_SERVER_NO_RESPONSE:
		    	if(a_ResultCode == Activity.RESULT_OK) {
		    		if(mIWelcomUseUI != null) mIWelcomUseUI.goToExit();
		    	}
		    	break;
		        
		    // Any unlisted request code exits, REQUEST_CODE_EMAIL_NOT_VALID included, since it has
		    // no case of its own.
		    default:
		    	if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "default in  onActivity result");
		    	if(mIWelcomUseUI != null) mIWelcomUseUI.goToExit();	
		    	break;
		}
	}

    /**
     * Saves the inherited discover response fields into UI preferences. verifyTC later reads
     * "tcAccepted" back from them.
     */
    protected void setDiscoverResponsePref() {
    	if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "Save discover response in Pref:");
    	
    	PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_UI_NAME, "accountExist", mAccountExist);
   		PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_UI_NAME, "tcAccepted", mTcAccepted);
		PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_UI_NAME, "tcCheckbox", mTcCheckBox);
		PreferencesManager.setInt(mContext, PreferencesManager.PREFS_UI_NAME, "accountType", mAccountType);
		PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_UI_NAME, "accountvblock", mAccountBlocked);
		PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_UI_NAME, "pwdgen", mPwdgen);
		PreferencesManager.setString(mContext, PreferencesManager.PREFS_UI_NAME, "token", mToken );
		PreferencesManager.setString(mContext, PreferencesManager.PREFS_UI_NAME, "opco", mOpCo );
		PreferencesManager.setString(mContext, PreferencesManager.PREFS_UI_NAME, "msisdn", mMsisdn );
		PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_UI_NAME, "emailneeded", mEmailNeeded );		
		PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_UI_NAME, "implicit", mImplicit );
		PreferencesManager.setString(mContext, PreferencesManager.PREFS_UI_NAME, "id", mId );
    }
    
	/*================================================ Phase A	====================================================*/

    protected void checkForSignupLogin() {
    	// "closeRegistration" defaults to false, which allows the signup paths below.
    	if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "CheckForSignupLogin:" + mAccountExist);
    	boolean closeRegistration = PreferencesManager.getBoolean(mContext, PreferencesManager.PREFS_UI_NAME, "closeRegistration", false);
    	// Login side: the account exists, or it is type 3 on Wi-Fi. For example,
    	// mAccountExist=false, mAccountType=3, Wi-Fi → login side, and because mWifiBearer is true
    	// the login screen opens rather than a silent login.
    	if(mAccountExist|| (mAccountType == 3 && mWifiBearer == true) ) {
    		// ON Login
    		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "Go to Login Screen :" + mAccountExist);
    		// A silent login needs an implicit account, T&C already accepted and a mobile bearer.
    		// The UI stays frozen through the login chain.
    		if (mImplicit && mTcAccepted && (!mWifiBearer)) {
    			//silent login
    			loginApiCall();
    		}
    		else {
    			if(mIWelcomUseUI != null) mIWelcomUseUI.freezeUI(false);
    			if(mIWelcomUseUI != null) mIWelcomUseUI.goToLogin();
    		}
    	}else {
    		//Signup
    		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "Go to Login Screen :" + mAccountExist + "and Close Registration " + closeRegistration);
    		// With registration closed, an unknown number still goes to the login screen, never to
    		// signup.
    		if( closeRegistration == true ){
                if(mIWelcomUseUI != null) mIWelcomUseUI.freezeUI(false);
    			if(mIWelcomUseUI != null) mIWelcomUseUI.goToLogin();	
    			
    		}
    		else if(mWifiBearer && (!mAccountExist || mAccountType == 3)) {
    			if(mIWelcomUseUI != null) mIWelcomUseUI.freezeUI(false);
    			PopupActivity.launchPopup(mActivity, R.string.code_sent, R.string.popup_pin_send_sms, R.string.ok, 0, REQUEST_CODE_PIN_SEND);
    		}
    		else {
    			if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "Go to Sign Up Screen :" + mAccountExist);
    			if(mIWelcomUseUI != null) mIWelcomUseUI.freezeUI(false);
    			if(mIWelcomUseUI != null) mIWelcomUseUI.gotoSignup();
    		}	
    	}
    }
	
	//--------------------------------------------------------------
	//	 - Msisdn Functions
	//--------------------------------------------------------------
    
    @Override
	protected void msisdnIsChecked() {
		// Called after the discover step. It removes the discover receiver and goes straight to
		// networkErrorFlagIsChecked, without consulting the stored network error flag.
		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "msisdnIsChecked");
		unregisterMsisdnReceiver();
		networkErrorFlagIsChecked();
	}
	
    // - checkNetworkErrorFlag: Test if a previous network error was flagged
	protected void checkNetworkErrorFlag() {
		// The flag is read from PREFS_NAME, not the UI preferences. It is cleared before the popup
		// so the popup appears once. Closing the popup leads back to networkErrorFlagIsChecked
		// through REQUEST_CODE_NETWORK_ERROR, so both branches end there.
		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "checkNetworkErrorFlag");
		boolean error = PreferencesManager.getBoolean(mContext, PreferencesManager.PREFS_NAME, "networkerrorflag", false);
		if(error) {
			PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_NAME, "networkerrorflag", false);
			if(mAccountExist) {
				// The popup text depends only on whether discover reported an existing account.
				PopupActivity.launchPopupNoTitle(mActivity, R.string.popup_network_error_reg_ok, R.string.button_ok, 0, REQUEST_CODE_NETWORK_ERROR);
			} else {
				PopupActivity.launchPopupNoTitle(mActivity, R.string.popup_network_error_reg_ko, R.string.button_ok, 0, REQUEST_CODE_NETWORK_ERROR);
			}
			
		} else {
			networkErrorFlagIsChecked();
			
		}
	}
	
	protected void networkErrorFlagIsChecked() {
		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "networkErrorFlagIsChecked (save account type)");
		// This is where mVodafoneAccount is first assigned. It is refreshed with the discover
		// MSISDN, operator and account type before the preferences are saved and the next screen
		// is chosen.
		mVodafoneAccount = VodafoneAccount.getVodafoneAccount(mContext);
		mVodafoneAccount.setMsisdn(mMsisdn, false);
		mVodafoneAccount.setOpCo(mOpCo, false);
		mVodafoneAccount.setAccountType(mAccountType);
		setDiscoverResponsePref();
		checkForSignupLogin();
	}
	
	/*======================================= Phase B =============================================================================== */
	
	/* - loginApiCall: Call SSO auth API */
	public void loginApiCall() {
		// Needs mVodafoneAccount from networkErrorFlagIsChecked. The reply is picked up by
		// LoginReceiver, and the UI is still frozen from discovercall.
		registerLoginReceiver();
		VodafoneWebServiceManager.ssoAuthenticate(mContext, null, null, mVodafoneAccount.getOpCo(), mVodafoneAccount.getMsisdn(), SERVICE_TYPE_CONTACTS);
	}
	
	/* - verifyPassword: Test if user has entered a password */
	private boolean verifyPassword(String a_Psw) {
		switch(mAccountType) {
		  case 1:
		  case 2:
		  case 3:
		  case 4:
		  case 5:
		  			mSentPassword = a_Psw;
		  			if((mImplicit && !mWifiBearer) || !TextUtils.isEmpty(mSentPassword)) {
		  			return true;
		  		} else {
		  			if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "onNextClick - password empty");
		  			showError(VodafoneWebServiceManager.ERROR_TYPE_CLIENT, VoxWebServiceManager.ERROR_PASSWD_EMPTY);
		  			return false;
		  		}
		  default:
			  	if (AppConfig.DEBUG) {
			  		Toast.makeText(mContext, "Account type not supported", Toast.LENGTH_SHORT).show();
			  	}
		  		if(mIWelcomUseUI != null) mIWelcomUseUI.goToExit();
		  		return false;
		  }
	}

	
	/* - verifyTC: Test if T&C checkbox has been checked */
	private boolean verifyTC(boolean a_bTCChecked) {
		if (PreferencesManager.getBoolean(mContext, PreferencesManager.PREFS_UI_NAME, "tcAccepted", false) == false
				&& a_bTCChecked == false) {
			showError(VodafoneWebServiceManager.ERROR_TYPE_CLIENT, VoxWebServiceManager.ERROR_TC_NOT_CHECKED);
			return false;
		}
		return true;
	}
	
	/*------------- Register login result receiver --------------------------*/
	private void registerLoginReceiver() {
		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "registerLoginReceiver");
		// A second call while registered does nothing, keeping a single receiver for the pending
		// login reply.
		if (mLoginReceiverRegistered == false) {
			mLoginReceiver = new LoginReceiver();
			IntentFilter iFilter = new IntentFilter(VodafoneWebServiceManager.RESPONSE_CALL_WS);
			// Registered with AppConfig.PERMISSION_BROADCAST, so only senders holding that
			// permission reach this receiver.
			mContext.registerReceiver(mLoginReceiver, iFilter, AppConfig.PERMISSION_BROADCAST, null);
			mLoginReceiverRegistered = true;
		}
	}
	/*-------------------------------------------------------------------*/
	
	/*------------- Unregister login result receiver --------------------*/
	public void unregisterLoginReceiver() {
		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "unregisterLoginReceiver");
		// Also called from onDestroy, so it tolerates an unregistered state.
		if (mLoginReceiverRegistered) {
			mContext.unregisterReceiver(mLoginReceiver);
			mLoginReceiver = null;
			mLoginReceiverRegistered = false;
		}
	}
	/*-------------------------------------------------------------------*/
	
	/* - Login Result BroadcastReceiver */
	private class LoginReceiver extends BroadcastReceiver {
		/**
		 * All receivers here listen on the same RESPONSE_CALL_WS action, so each filters by
		 * connectorName. This one accepts "ssoauth", "abauth" and "ssoauthonwifi",
		 * case-insensitively. A reply without the extra, or with a null name, is accepted.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "LoginReceiver - onReceive");
			if(VodafoneWebServiceManager.RESPONSE_CALL_WS.equalsIgnoreCase(intent.getAction())) {
				if(intent.hasExtra("connectorName")){
					String connectorNameRecived = intent.getStringExtra("connectorName");
					if(connectorNameRecived != null && !connectorNameRecived.equalsIgnoreCase("ssoauth") &&
							!connectorNameRecived.equalsIgnoreCase("abauth") && 
							!connectorNameRecived.equalsIgnoreCase("ssoauthonwifi")){
						if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "onReceive Bad connector : " + connectorNameRecived);
						return;
					}
				}
				// Unregistering before moving on means a later reply on the same action cannot
				// re-enter this step, while notifyLogin may register its own receiver.
				unregisterLoginReceiver();
				notifyLogin(intent);
			}
		}
	}
	/*-------------------------------------------------------------------*/

	
	/* - notifyLogin: If account type is known, call NotifyLogin WS, otherwise handle the login result directly */
	private void notifyLogin(Intent a_IntentLoginResult) {
		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "notifyLogin");
		
		// A non-zero account type adds a notify-login call before the result is handled. Type 0
		// handles the login reply at once.
		if(mVodafoneAccount.getAccountType() != 0) {
			if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "notifyLogin for group and we fereadted account");
			registerNotifyLoginReceiver(a_IntentLoginResult);
			// A missing result extra defaults to 0 and counts as success, so the notify call is
			// told the login succeeded.
			int result = a_IntentLoginResult.getIntExtra("retparameterresult", 0);
			VodafoneWebServiceManager.notifyLogin(mContext, mVodafoneAccount.getMsisdn(), (result >= 0));
		} else {
			if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "notifyLogin N/A for vanilla plus account");
			manageLoginResult(a_IntentLoginResult);
		}
	}
	
	/*------------- Register notifylogin result receiver */
	private void registerNotifyLoginReceiver(Intent a_IntentLoginResult) {
		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "registerNotifyLoginReceiver");
		// When a receiver is already registered, the new login intent is not stored and the
		// earlier one is kept.
		if (mNotifyLoginReceiverRegistered == false) {
			mNotifyLoginReceiver = new NotifyLoginReceiver();
			mNotifyLoginReceiver.mIntentLoginResult = a_IntentLoginResult;
			IntentFilter iFilter = new IntentFilter(VodafoneWebServiceManager.RESPONSE_CALL_WS);
			mContext.registerReceiver(mNotifyLoginReceiver, iFilter, AppConfig.PERMISSION_BROADCAST, null);
			mNotifyLoginReceiverRegistered = true;
		}
	}
	/*-------------------------------------------------------------------*/
	
	/*------------- Unregister notifylogin result receiver -------------------*/
	private void unregisterNotifyLoginReceiver() {
		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "unregisterNotifyLoginReceiver");
		// Called from onDestroy as well as from the receiver itself.
		if (mNotifyLoginReceiverRegistered) {
			mContext.unregisterReceiver(mNotifyLoginReceiver);
			mNotifyLoginReceiver = null;
			mNotifyLoginReceiverRegistered = false;
		}
	}
	/*-------------------------------------------------------------------*/
	
	/* - Notify login Login Result BroadcastReceiver */
	private class NotifyLoginReceiver extends BroadcastReceiver {
		/**
		 * The original login reply. After the notify-login answer arrives, this reply, not the
		 * notify answer, decides success or failure.
		 */
		public Intent mIntentLoginResult;
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "NotifyLoginReceiver - onReceive");
			if(VodafoneWebServiceManager.RESPONSE_CALL_WS.equalsIgnoreCase(intent.getAction())) {
				if(intent.hasExtra("connectorName")){
					String connectorNameRecived = intent.getStringExtra("connectorName");
					// Accepts only "notifylogin". A missing or null connector name is accepted.
					if(connectorNameRecived != null && !connectorNameRecived.equalsIgnoreCase("notifylogin")){
						if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "onReceive Bad connector : " + connectorNameRecived);
						return;
					}
				}
				unregisterNotifyLoginReceiver();
				// The notify-login reply's own result is not checked.
				manageLoginResult(mIntentLoginResult);
			}
		}
	}
	/*-------------------------------------------------------------------*/

	/* - manageLoginResult: Compute Login answer */
	private void manageLoginResult(Intent a_Intent) {
		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "manageLoginResult");
		
		// A missing result extra reads as 0 and takes the success path. A negative result shows
		// the error from the "retparametererror" bundle.
		int result = a_Intent.getIntExtra("retparameterresult", 0);
		if(result < 0) {
			if(mIWelcomUseUI != null) mIWelcomUseUI.freezeUI(false);
			showError(a_Intent.getBundleExtra("retparametererror"));
		} else {
			// On success the UI stays frozen until PrepareReceiver receives its reply.
			mLoginToken = a_Intent.getStringExtra("retparametervalue");
			prepareSyncClient();
		}
	}

	/*------------------------------------ Phase C ----------------------------------------------------------*/
	
	/* - prepareSyncClient: Call PrepareSyncClient WS to get a username & password for AB sync */
	private void prepareSyncClient() {
		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "prepareSyncClient");
		// Registered before the request for the same reason as the other receivers. The
		// mEmailNeeded flag from discover goes with the request.
		registerPrepareReceiver();
		// Call to PrepareSyncClient
		
			VodafoneWebServiceManager.prepareSyncClient(mContext, mLoginToken, mVodafoneAccount.getMsisdn(), language, mEmailNeeded);
	}
	
	/*------------- Register PrepareSyncClient result receiver ---------------*/
	private void registerPrepareReceiver() {
		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "registerPrepareReceiver");
		// A second call while registered does nothing.
		if (mPrepareReceiverRegistered == false) {
			// Register broadcast receiver for result
			mPrepareReceiver = new PrepareReceiver();
			IntentFilter iFilter = new IntentFilter(VodafoneWebServiceManager.RESPONSE_CALL_WS);
			mContext.registerReceiver(mPrepareReceiver, iFilter, AppConfig.PERMISSION_BROADCAST, null);
			mPrepareReceiverRegistered = true;
		}
	}
	/*----------------------------------------------------------------*/
	
	/*------------- Unregister PrepareSyncClient result receiver -------------*/
	private void unregisterPrepareReceiver() {
		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "unregisterPrepareReceiver");
		if (mPrepareReceiverRegistered) {
			// Called from syncClientIsPrepared and onDestroy, and is a no-op once the flag is
			// false.
			mContext.unregisterReceiver(mPrepareReceiver);
			mPrepareReceiver = null;
			mPrepareReceiverRegistered = false;
		}
	}
	/*-------------------------------------------------------------------*/

	/* - PrepareSyncClient Login Result BroadcastReceiver */
	private class PrepareReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Accepts only "prepare" as connector name. A missing or null name is accepted.
			if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "PrepareReceiver - onReceive");
			if(VodafoneWebServiceManager.RESPONSE_CALL_WS.equalsIgnoreCase(intent.getAction())) {
				if(intent.hasExtra("connectorName")){
					String connectorNameRecived = intent.getStringExtra("connectorName");
					if(connectorNameRecived != null && !connectorNameRecived.equalsIgnoreCase("prepare")){
						if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "onReceive Bad connector : " + connectorNameRecived);
						return;
					}
				}
				// The UI is unlocked whether the prepare call succeeded or failed.
				if(mIWelcomUseUI != null) mIWelcomUseUI.freezeUI(false);
				// Defaults to -1, so a reply without a result extra counts as a failure.
				mPrepareResult = intent.getIntExtra("retparameterresult", -1);
				// Credentials and the email-missing flag are read only on success. After a failure
				// the previous values remain.
				if(mPrepareResult == 0) {
					mSyncUsername = intent.getStringExtra("retparameterusername");
					mSyncPassword = intent.getStringExtra("retparameterpassword");
					mEmailMissing = intent.getBooleanExtra("retparameteremailmissing", false);
				}
				else {
					showError(intent.getBundleExtra("retparametererror"));
				}
				// Runs on both outcomes so the receiver is always removed. Only a 0 result
				// continues to the sync account step.
				syncClientIsPrepared(intent);
			}
		}
	}
	/*-------------------------------------------------------------------*/

	/* - syncClientIsPrepared: Save PrepareSyncClient result */
	private void syncClientIsPrepared(Intent a_Intent) {
		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "syncClientIsPrepared");
		unregisterPrepareReceiver();
	
		if(mPrepareResult == 0) { // Result ok
			// The "retparametercrid" extra is saved only when AppConfig.ENABLE_SMAPI is set.
			if (AppConfig.ENABLE_SMAPI) SmapiLog.saveCrid(mContext, a_Intent.getStringExtra("retparametercrid"));			
			syncAccountIsChecked();
		}
	}

	/*-------------------------------------*/
	
	/*------------------------------------ Phase D ----------------------------------------------------------*/

	/* - syncAccountIsChecked: Save sync account param */
	private void syncAccountIsChecked() {
		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "syncAccountIsChecked");
		// Must run first so mVoxSyncAccount is non-null before the credentials are assigned and
		// saved.
		initSyncAccount();
		mVoxSyncAccount.Username = mSyncUsername;
		mVoxSyncAccount.Password = mSyncPassword;
		mVoxSyncAccount.save(mContext);
		checkForEmailMissing();
	}

	/* - checkForEmailMissing: If a valid email account is missing, display EmailNeeded screen */
	protected void checkForEmailMissing() {
		// The EmailNeeded result returns to onActivityResult with request code 102, which then
		// completes login or exits.
		if(mEmailMissing)  EmailNeeded.launchEmailNeeded(mActivity, 102);
		else{
		    if(mIWelcomUseUI != null) mIWelcomUseUI.loginComplete();
		}
	}
	
	public void initSyncAccount() {
		// The stored default account is loaded only once. After that the cached instance is
		// reused.
		if (mVoxSyncAccount == null) {
			mVoxSyncAccount = TVoxSyncAccount.getDefault(mContext, 0);
    		if(mVoxSyncAccount == null) {
    			if (AppConfig.DEBUG) Log.w("VODAFONEBACKUP", TAG + "VoxAccount null in SignUpFlowCOntroller.getAccount()");
    			// When no account exists, one is created with empty credentials and with server
    			// URLs and roaming/Wi-Fi settings taken from SyncManager. syncAccountIsChecked
    			// then fills in the username and password and saves it.
    			mVoxSyncAccount = new TVoxSyncAccount("", "", SyncManager.getServerUrl(mContext), SyncManager.getServerUrlWifi(mContext), "", "", SyncManager.syncWhileRoaming(mContext), SyncManager.syncOverWifi(mContext), false);
				mVoxSyncAccount.create(mContext);
    		}
		}
	}
	
	
	/*-------------------------------------*/

	/*			Error management			*/
	/*-------------------------------------*/

	/* - showError: Display error dialog */
	public void showError(int a_ErrorType, int a_ErrorSubType) {
		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "showError : " + a_ErrorSubType);
			// Every dialog shown here uses REQUEST_CODE_SERVICE_UNAVAILABLE, so pressing OK routes
			// to goToExit in onActivityResult.
			ErrorDisplayTool.showError(mActivity, a_ErrorType, a_ErrorSubType, mSentEmail, REQUEST_CODE_SERVICE_UNAVAILABLE);
	}

	/* - showError: Display error dialog from an error bundle */
	private void showError(Bundle a_ErrorBundle) {
		
		// A failure reply without an error bundle still shows a dialog, with type and subtype 0.
		if (a_ErrorBundle == null) {
			 showError(0, 0);
			return;
		}
		
		// A missing key reads as 0.
		int errorType = a_ErrorBundle.getInt("retparametererrortype");
		int errorSubType = a_ErrorBundle.getInt("retparametererrorsubtype");
		
		// For client errors, this switch only sets mDiscoverToLaunch. The dialog itself is shown
		// by the type check below.
		if (errorType==VodafoneWebServiceManager.ERROR_TYPE_CLIENT){
			switch (errorSubType){
			case VoxWebServiceManager.ERROR_MSISDN_ACCOUNT_EXIST:
			case VoxWebServiceManager.ERROR_EMAIL_ALREADY_IN_USE:
			case VoxWebServiceManager.ERROR_PASSWD_RULES:
			case VoxWebServiceManager.ERROR_EMAIL_NOT_VERIFIED:
			case VoxWebServiceManager.ERROR_MSISDN_NOT_VF:
			case VoxWebServiceManager.ERROR_TC_NOT_CHECKED:
			case VoxWebServiceManager.ERROR_SERVER_NO_RESPONSE:
			case VoxWebServiceManager.ERROR_BLANK_EMAIL:
			case VoxWebServiceManager.ERROR_EMAIL_NOT_VALID:
				mDiscoverToLaunch=false;
				break;
			
			case VoxWebServiceManager.ERROR_LOGIN_MSISDN_NOT_REGISTERED:
			    case VoxWebServiceManager.ERROR_EMAIL_NOT_FOUND:
			    case VoxWebServiceManager.ERROR_LOGIN_MSISDN_DONT_MATCH:
			    case VoxWebServiceManager.ERROR_MSISDN_DONT_MATCH_CURRENT:
			    case VoxWebServiceManager.ERROR_EMAIL_PASSWORD_MISMATCH:
			    case VoxWebServiceManager.ERROR_PASSWD_NOT_SAME:
			        mDiscoverToLaunch = true;
			        break;
			        
			default:
				mDiscoverToLaunch=false;
				break;
			}
		}
		// This is a separate if, not an else-if, for the server error type. For this type,
		// POL4112003 is shown as the no-response error for an implicit account on a mobile bearer
		// and as itself otherwise. Every other subtype of this type becomes
		// ERROR_SERVER_NO_RESPONSE.
		if(errorType==VodafoneWebServiceManager.ERROR_TYPE_VODA){
			if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "errorType1");
			switch(errorSubType){		        
		        
		        case VodafoneWebServiceManager.ERROR_VODA_POL4112003:	
		        	if(mImplicit && (!mWifiBearer)){
		        		showError(VodafoneWebServiceManager.ERROR_TYPE_VODA, VoxWebServiceManager.ERROR_SERVER_NO_RESPONSE);
		        	}
		        	else { 
		        		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "errorType2");
		        		showError(VodafoneWebServiceManager.ERROR_TYPE_VODA, VodafoneWebServiceManager.ERROR_VODA_POL4112003);
		        	}
		        	break;

		        default:
		        	showError(VodafoneWebServiceManager.ERROR_TYPE_VODA, VoxWebServiceManager.ERROR_SERVER_NO_RESPONSE);
		        	break;
		}
		}
		else {
			// Any other error type, client errors included, is shown with its own type and
			// subtype.
			showError(errorType, errorSubType);
		}

	}

	@Override
	protected void gotoMsisdnWizard(){
		// Setting "error412_or_403" makes the next onNextClick validate the number and send it as
		// a Wi-Fi request. onDestroy clears it.
		PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_UI_NAME, "error412_or_403", true);
		if(mIWelcomUseUI != null) mIWelcomUseUI.freezeUI(false);
		if(mIWelcomUseUI != null) mIWelcomUseUI.gotoMsisdnWizard();
    }    
	
	
	/**
	 * The controller calls freezeUI(true) when a request goes out and freezeUI(false) before most
	 * popups and screen changes. The navigation methods move to login, signup, the MSISDN wizard,
	 * the main screen after loginComplete, or out of the flow.
	 */
	public interface IWelcomUseUI {		
		public void gotoMsisdnWizard();
		public void setErrorType(int errorType); 
		public void goToSettings();
		public void loginComplete();
		public void gotoSignup();
		public void goToExit();
		public void goToLogin();
		public void emailneeded();	
		public void freezeUI(boolean a_bFreeze);

	}

	
}
