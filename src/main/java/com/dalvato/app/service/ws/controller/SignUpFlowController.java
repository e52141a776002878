package com.dalvato.app.service.ws.controller;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.ixvoza.addressbook.R;
import com.ixvoza.seclib.smapi.SmapiLog;
import com.dalvato.app.AppConfig;
import com.dalvato.app.service.VodafoneWebServiceManager;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.service.webservice.VoxWebServiceManager;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.tools.EmailTools;
import com.dalvato.tools.PasswordTools;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.vodafoneaddressbookbackup.firstuse.ui.EmailNeeded;
import com.dalvato.vodafoneaddressbookbackup.tools.ErrorDisplayTool;
import com.dalvato.vodafoneaddressbookbackup.tools.LocaleFinderTools;
import com.dalvato.vodafoneaddressbookbackup.tools.VodafoneAccount;
import com.dalvato.vodafoneaddressbookbackup.widget.PopupActivity;

import java.util.HashMap;

public class SignUpFlowController extends DiscoverController {

    /**
     * Interface between flowcontroller and activity.
     */
    public interface ISignupUI {

        /**
         * Signup config is done.
         */
        void signupComplete();

        /**
         * The user needs to enter the email address.
         */
        void emailneeded();

        void cancelExit();

        void signupAlreadyDone();

        /**
         * a_Freeze :
         * <ul>
         * <li>true : Screen is freezed and progress is displayed</li>
         * <li>false : Screen is unfreezed and progress is dismissed</li>
         * </ul>
         */
        void freezeUI(boolean a_Freeze);

    }

    // REQUEST_CODE
    public static final int REQUEST_CODE_EMAIL_MISSING = 101;
    public static final int REQUEST_CODE_POP_UP_EMAIL = 102;
    public static final int REQUEST_CODE_PASSWORD_SENT = 103;
    public static final int REQUEST_CODE_ACCOUNT_NOT_SUPPORTED = 104;

    /** Request code used for send a pin. */
    public static final int REQUEST_CODE_SEND_PIN = 105;

    /** Request code used for open the login activity.  <b>Not used.</b>  */
    public static final int REQUEST_CODE_LOGIN = 106;

    public static final int CANCEL_BUTTON = 107;

    public static final int REQUEST_CODE_SHOW_TC = 120;

    // Pincodes
    public static final String PINCODE_1 = "pin_1";
    public static final String PINCODE_2 = "pin_2";
    public static final String PINCODE_3 = "pin_3";
    public static final String PINCODE_4 = "pin_5";

    // Bundles
    public static final String ALREADY_LOADED = "alreadyLoaded";
    public static final String BUNDLE_ACCOUNT_CREATING = "accountCreating";

    public static final String BUNDLE_EMAIL = "email";
    public static final String BUNDLE_PASSWORD = "password";
    public static final String BUNDLE_PASSWORD_CONF = "passwordConf";
    public static final String BUNDLE_TC_CHECKED = "tcChecked";
    public static final String BUNDLE_SENT_EMAIL = "sentEmail";
    public static final String BUNDLE_SENT_PASSWORD = "sentPassword";

    /** Prefix of the log messages. */
    protected static final String TAG = "SignUpFlowController - ";

    /** Flag defining if account is being created. */
    public boolean mAccountCreating = false;

    /** the VodafoneAccount object. */
    public VodafoneAccount mVodafoneAccount = null;

    /** The signup receiver. */
    protected BroadcastReceiver mSignupReceiver = null;

    /** Boolean to define if {@link #mSignupReceiver} is registered. */
    protected boolean mSignupReceiverRegistered = false;

    /** The prepare receiver. */
    protected BroadcastReceiver mPrepareReceiver = null;

    /** Boolean to define if {@link #mPrepareReceiver} is registered. */
    protected boolean mPrepareReceiverRegistered = false;

    /**
     * The prepare result code.
     * 
     * <ul>
     * <li>0 - Success</li>
     * <li>otherwise - Error</li>
     * </ul>
     */
    protected int mPrepareResult = 0;

    /** The send pin request receiver. */
    protected BroadcastReceiver mSendPinReceiver = null;

    /** Boolean to define if {@link #mSendPinReceiver} is registered. */
    protected boolean mSendPinRequestRecieverRegistered = false;

    /** Define the error result for sending pin request. */
    protected Bundle mSendPinError = null;

    /**
     * The send pin result code.
     * 
     * <ul>
     * <li>0 or more - Success</li>
     * <li>negative - Error</li>
     * </ul>
     */
    protected int mSendPinResult = 0;

    /** Interface to display UI elements. */
    private ISignupUI mISignupUI;

    public boolean isReloading = false;

    // Variable declarations
    private Activity mActivity;
    private Context mContext;
    public String mMsisdn;
    public String mToken;

    public String mSentEmail;
    public String mSentPassword;

    TVoxSyncAccount account;

    protected class SignupReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // security check
            if (VodafoneWebServiceManager.RESPONSE_CALL_WS.equalsIgnoreCase(intent.getAction())) {

                if (AppConfig.DEBUG) {
                    // All three receivers share the RESPONSE_CALL_WS action, so each one filters
                    // on the connectorName extra. A broadcast without that extra, or with a null
                    // name, is still treated as a response for this receiver.
                    Log.d("VODAFONEBACKUP", TAG + "SignupReceiver - onReceive");
                }

                // We receive notification for another service
                if (intent.hasExtra("connectorName")) {
                    String connname = intent.getStringExtra("connectorName");
                    // Both the plain signup connector and its wifi variant end the account
                    // creation step, so both are accepted here.
                    if (connname != null && !connname.equalsIgnoreCase("signup")
                            && !connname.equalsIgnoreCase("signuponwifi")) {
                        if (AppConfig.DEBUG) {
                            Log.d("VODAFONEBACKUP_SRV", TAG + "onReceive Bad connector : " + connname);
                        }
                        return;
                    }
                }

                // The UI is unfrozen before the result is checked, so every outcome below, whether
                // an error popup, a password popup or a prepare call, starts from an unfrozen
                // screen. prepareSyncClient freezes it again.
                if (mISignupUI != null) {
                    mISignupUI.freezeUI(false);
                }
                // This receiver is one-shot: it unregisters itself before handling the result. A
                // later RESPONSE_CALL_WS broadcast cannot run the signup branch twice.
                unregisterSignupReceiver();
                // A missing result extra defaults to -1, so an incomplete response is treated as
                // an error, not a success.
                final int result = intent.getIntExtra("retparameterresult", -1);

                if (AppConfig.DEBUG) {
                    Log.d("VODAFONEBACKUP_SRV", TAG + "result" + result);
                }

                if (result < 0) {
                    showError(intent.getBundleExtra("retparametererror"));
                } else {
                    // The token is kept because prepareSyncClient sends it with the prepare call.
                    // This happens either right away or after the password-sent popup returns with
                    // REQUEST_CODE_PASSWORD_SENT.
                    ssoToken = intent.getStringExtra("retparametervalue");

                    // this is a smapi trace
                    if (AppConfig.ENABLE_SMAPI) {
                        SmapiLog.saveCrid(mContext, intent.getStringExtra("retparametercrid"));
                    }

                    // ok account created, prepare endpoint
                    // check if pwdgen is needed
                    if (mPwdgen) {
                        int textId;
                        // The generated password goes by email for account type 4, or for type 1
                        // when email is needed. Every other combination gets the SMS text.
                        if ((mEmailNeeded && (mAccountType == 1))
                                || (mAccountType == 4)) {
                            textId = R.string.popup_password_sent_byemail;
                        } else {
                            textId = R.string.popup_password_sent_bysms;
                        }

                        // display popup
                        PopupActivity.launchPopup(mActivity, R.string.password_sent, textId, R.string.button_ok, 0,
                                REQUEST_CODE_PASSWORD_SENT);
                    } else {
                        // prepare sync client
                        prepareSyncClient();
                    }
                }
            }
        }
    }

    private class SendPinReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // security check
            if (VodafoneWebServiceManager.RESPONSE_CALL_WS.equalsIgnoreCase(intent.getAction())) {

                if (AppConfig.DEBUG) {
                    Log.d("VODAFONEBACKUP", TAG + "SendPinReceiver - onReceive");
                }

                // We receive notification for another service
                if (intent.hasExtra("connectorName")) {
                    String connname = intent.getStringExtra("connectorName");
                    if (connname != null && !connname.equalsIgnoreCase("sendpin")) {
                        if (AppConfig.DEBUG) {
                            Log.d("VODAFONEBACKUP_SRV", TAG + "onReceive Bad connector : " + connname);
                        }
                        return;
                    }
                }

                if (mISignupUI != null) {
                    mISignupUI.freezeUI(false);
                }
                unregisterSendPinRequestReceiver();
                // Unlike the signup and prepare receivers, a missing result defaults to 0 here. An
                // incomplete response therefore counts as success and shows the pin-sent popup.
                mSendPinResult = intent.getIntExtra("retparameterresult", 0);

                if (mSendPinResult < 0) {
                    showError(intent.getBundleExtra("retparametererror"));
                } else {
                    if (AppConfig.DEBUG) {
                        Log.d("VODAFONEBACKUP", TAG + "Pop- Pin has sent - onReceive");
                    }

                    PopupActivity.launchPopup(mActivity, 0, mContext.getString(R.string.popup_pin_send_sms),
                            R.string.button_ok, 0, REQUEST_CODE_SEND_PIN);
                }
            }
        }
    }

    // broadcast receiver for the prepare call
    private class PrepareReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP", TAG + "PrepareReceiver - onReceive");
            }

            // security check
            if (VodafoneWebServiceManager.RESPONSE_CALL_WS.equalsIgnoreCase(intent.getAction())) {
                // We receive notification for another service

                if (intent.hasExtra("connectorName")) {
                    String connname = intent.getStringExtra("connectorName");
                    // Only the prepare connector is accepted. A null connector name still passes,
                    // as in the other receivers.
                    if (connname != null && !connname.equalsIgnoreCase("prepare")) {
                        if (AppConfig.DEBUG) {
                            Log.d("VODAFONEBACKUP_SRV", TAG + "onReceive Bad connector : " + connname);
                        }
                        return;
                    }
                }

                if (mISignupUI != null) {
                    mISignupUI.freezeUI(false);
                }

                // retrieve operation result
                mPrepareResult = intent.getIntExtra("retparameterresult", -1);
                if (mPrepareResult == 0) {
                    // now continue with the sync client
                    mSyncUsername = intent.getStringExtra("retparameterusername");
                    mSyncPassword = intent.getStringExtra("retparameterpassword");
                    mEmailMissing = intent.getBooleanExtra("retparameteremailmissing", false);
                } else {
                    // error
                    showError(intent.getBundleExtra("retparametererror"));
                }
                // This is called on both success and error. It unregisters the receiver and only
                // moves on when mPrepareResult is 0, so an error stops the flow after the error
                // popup.
                syncClientIsPrepared(intent);
            }
        }
    }

    // - Attributes for internal use Internal -//
    public String mLocale;
    protected String mOpCo;
    protected String mSyncUsername;
    protected String mSyncPassword;
    protected String ssoToken;
    protected boolean mEmailMissing;
    public int errorSubType;
    public int mAccountType;

    /**
     * Constructor.
     * 
     * @param a_Context
     * @param savedInstanceState
     * @param a_ISignupUI
     * @param a_Activity
     */
    public SignUpFlowController(Context a_Context, Bundle savedInstanceState, ISignupUI a_ISignupUI, Activity a_Activity) {
        this.mActivity = a_Activity;
        this.mContext = a_Context;
        this.mISignupUI = a_ISignupUI;

        // Get the MCC/MNC from prefs
        String mccmnc = PreferencesManager.getString(mContext, PreferencesManager.PREFS_UI_NAME,
                "simmccmnc", null);

        // A null MCC/MNC preference is passed through as it is; the returned resource id decides
        // the locale string. onNextClick later takes its first two characters, so this string
        // needs at least two characters.
        mLocale = mContext.getString(LocaleFinderTools.getLocaleFromMCC(mccmnc));

        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "Locale ::::" + mLocale);
        }

        // onCreate runs last, once mContext is set, because it reads account data and preferences
        // through mContext.
        onCreate(a_Context, savedInstanceState);
    }

    /**
     * Called when activity's onCreate is called. Used to restore data from saved instance state.
     * 
     * @param savedInstanceState
     */
    protected void onCreate(Context a_Context, Bundle savedInstanceState) {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "onCreate");
        }

        /* If any, retrieve saved data */
        isReloading = savedInstanceState != null && savedInstanceState.getBoolean(ALREADY_LOADED);

        // retrieve vodafone account data
        VodafoneAccount vAccount = VodafoneAccount.getVodafoneAccount(mContext);
        mVodafoneAccount = vAccount;
        // These fields are copied once here, so later changes to the stored account are not seen
        // by this controller.
        mAccountType = vAccount.getAccountType();
        mOpCo = vAccount.getOpCo();
        mMsisdn = vAccount.getMsisdn();

        // retrieve the account existence flag in settings
        mAccountExist = PreferencesManager.getBoolean(mContext, PreferencesManager.PREFS_UI_NAME,
                "accountExist", false);

        // retrieve the tc checkbox status
        mTcAccepted = PreferencesManager.getBoolean(mContext, PreferencesManager.PREFS_UI_NAME,
                "tcAccepted", false);

        mTcCheckBox = PreferencesManager.getBoolean(mContext, PreferencesManager.PREFS_UI_NAME,
                "tcCheckbox", false);

        // emailneeded
        mEmailNeeded = PreferencesManager.getBoolean(mContext, PreferencesManager.PREFS_UI_NAME,
                "emailneeded", false);
        // pwdgen
        mPwdgen = PreferencesManager.getBoolean(mContext, PreferencesManager.PREFS_UI_NAME,
                "pwdgen", false);

        // implicit
        mImplicit = PreferencesManager.getBoolean(mContext, PreferencesManager.PREFS_UI_NAME,
                "implicit", false);

        // wifi
        mWifiBearer = PreferencesManager.getBoolean(mContext, PreferencesManager.PREFS_UI_NAME,
                "wifi", false);

        // retrieve token
        mToken = PreferencesManager.getString(mContext, PreferencesManager.PREFS_UI_NAME,
                "token", null);
    }

    /**
     * Call this from the activity's onDestroy. Each unregister call checks its own flag, so
     * calling it when nothing is registered does nothing.
     */
    public void onDestroy() {
        // Remove the receiver
        unregisterPrepareReceiver();
        unregisterSignupReceiver();
        unregisterSendPinRequestReceiver();
    }

    /**
     * Method called if user click on next.
     * 
     * @param a_Login
     * @param a_Psw
     * @param a_Psw2
     * @param a_Pin
     * @param a_bTCChecked
     */
    public void onNextClick(String a_Login, String a_Psw, String a_Psw2, String a_Pin, boolean a_bTCChecked) {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "onNextClick");
        }

        // saving login for later validation
        mSentEmail = a_Login;

        // The email is only checked when the emailneeded flag is set. Otherwise the login is
        // passed to createAccount without any check, even if it is null or empty.
        if (mEmailNeeded) {
            // check username byt Email address
            if (EmailTools.isEmailValidAndLowercase(mSentEmail) == false) {
                if (AppConfig.DEBUG) {
                    Log.d("VODAFONEBACKUP", TAG + "onNextClick - invalid email - " + mSentEmail);
                }
                // mSentEmail is cleared only on the invalid-format path. The empty-email path
                // keeps the value.
                mSentEmail = null;
                showError(VodafoneWebServiceManager.ERROR_TYPE_CLIENT, VoxWebServiceManager.ERROR_EMAIL_NOT_VALID);
                return;
            } else if (TextUtils.isEmpty(mSentEmail)) {
                if (AppConfig.DEBUG) {
                    Log.d("VODAFONEBACKUP", TAG + "onNextClick - username empty");
                }
                showError(VodafoneWebServiceManager.ERROR_TYPE_CLIENT, VoxWebServiceManager.ERROR_BLANK_EMAIL);
                return;
            }
        }

        // save password for later validation
        mSentPassword = a_Psw;
        // check if password were entered if pwdgen flag was not set
        if (!mPwdgen) {
            // Password checks are skipped when the password is generated (pwdgen). In that case
            // a_Psw is sent as given and may be empty.
            if (TextUtils.isEmpty(mSentPassword)) {
                if (AppConfig.DEBUG) {
                    Log.d("VODAFONEBACKUP", TAG + "onNextClick - password empty");
                }
                // Every password failure logs the SMAPI validation event before the popup.
                pwdValidationSmapi();
                showError(VodafoneWebServiceManager.ERROR_TYPE_CLIENT, VoxWebServiceManager.ERROR_PASSWD_EMPTY);
                return;
            } else {
                // The length limits are inclusive. A password of exactly PASSWORD_MINIMAL_LENGTH
                // or PASSWORD_MAXIMUM_LENGTH characters passes. The null test cannot trigger,
                // because isEmpty above already catches null.
                if (mSentPassword == null || mSentPassword.length() < AppConfig.PASSWORD_MINIMAL_LENGTH
                        || mSentPassword.length() > AppConfig.PASSWORD_MAXIMUM_LENGTH) {
                    if (AppConfig.DEBUG) {
                        Log.d("VODAFONEBACKUP", TAG + "onNextClick - Password do not respect rules");
                    }
                    pwdValidationSmapi();
                    showError(VodafoneWebServiceManager.ERROR_TYPE_CLIENT, VoxWebServiceManager.ERROR_PASSWD_RULES);
                    return;
                } else if (mSentPassword.equals(a_Psw2) == false) {
                    if (AppConfig.DEBUG) {
                        Log.d("VODAFONEBACKUP", TAG + "onNextClick - Not same");
                    }
                    pwdValidationSmapi();
                    showError(VodafoneWebServiceManager.ERROR_TYPE_CLIENT, VoxWebServiceManager.ERROR_PASSWD_NOT_SAME);
                    return;
                } else if (mSentPassword.equals(a_Login)) {
                    if (AppConfig.DEBUG) {
                        Log.d("VODAFONEBACKUP", TAG + "onNextClick - Same login and password");
                    }
                    pwdValidationSmapi();
                    showError(VodafoneWebServiceManager.ERROR_TYPE_CLIENT, VoxWebServiceManager.ERROR_PASSWD_RULES);
                    return;
                } else if (PasswordTools.isValid(mSentPassword) == false) {
                    if (AppConfig.DEBUG) {
                        Log.d("VODAFONEBACKUP", TAG + "onNextClick - Password format is not matched");
                    }
                    pwdValidationSmapi();
                    showError(VodafoneWebServiceManager.ERROR_TYPE_CLIENT, VoxWebServiceManager.ERROR_PASSWD_RULES);
                    return;
                }
			}
        }

        // check tc
        if (!a_bTCChecked) {
            showError(VodafoneWebServiceManager.ERROR_TYPE_CLIENT, VoxWebServiceManager.ERROR_TC_NOT_CHECKED);
            return;
        }

        /***********************************************************/
        /*                 create signup here                      */
        /***********************************************************/
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "mLocale " + mLocale);
		}

        // The screen is frozen before the receiver is registered and the call is made. The
        // receiver unfreezes it when the response arrives.
        if (mISignupUI != null) {
            mISignupUI.freezeUI(true);
        }
        // The receiver must be registered before createAccount runs, otherwise a quick response
        // broadcast could arrive with no receiver in place.
        registerSignupReceiver();

        // Call the webservice
        VodafoneWebServiceManager.createAccount(mContext, mSentEmail, mSentPassword, mMsisdn, mOpCo,
        		mLocale.substring(0, 2), a_Pin);

    }

    /**
     * Helper for logging failed password events to SMAPI
     */
	private void pwdValidationSmapi() {
		if (AppConfig.ENABLE_SMAPI) {
            HashMap<String,String> eventMap = new HashMap<String,String>();
    	    eventMap.put("event-tags", "registration");
    	    eventMap.put("event-action", "validation-signup-credentials-failed");
    	    SmapiLog.createInternalEvent(mContext.getString(R.string.des_auth_validation_signup),
    	    		"client-authentication", false, eventMap);
		}		
	}

    /**
     * Start the prepare account if all goodd.
     */
    private void prepareSyncClient() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "prepareSyncClient");
        }

        if (mISignupUI != null) {
            mISignupUI.freezeUI(true);
        }
        registerPrepareReceiver();
        // call the WS
        VodafoneWebServiceManager.prepareSyncClient(mContext, ssoToken, mMsisdn, mLocale, mEmailNeeded);

    }

    /**
     * Register the prepare receiver.
     */
    public void registerPrepareReceiver() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "registerPrepareReceiver");
        }
        // The flag keeps one receiver registered at a time, so calling this again before a
        // response arrives does nothing.
        if (!mPrepareReceiverRegistered) {
            mPrepareReceiver = new PrepareReceiver();
            IntentFilter iFilter = new IntentFilter(VodafoneWebServiceManager.RESPONSE_CALL_WS);
            registerAppReceiver(mPrepareReceiver, iFilter);
            mPrepareReceiverRegistered = true;
        }
    }

    /**
     * Unregister the prepare receiver.
     */
    public void unregisterPrepareReceiver() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "unregisterPrepareReceiver");
        }

        // The flag guards unregisterReceiver, which throws for a receiver that is not registered.
        // Calling this twice is harmless.
        if (mPrepareReceiverRegistered) {
            mContext.unregisterReceiver(mPrepareReceiver);
            mPrepareReceiver = null;
            mPrepareReceiverRegistered = false;
        }
    }

    /**
     * Send pin Request.
     */
    public void resendPin() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "resendPin : ");
        }
        if (mISignupUI != null) {
            mISignupUI.freezeUI(true);
        }

        registerSendPinRequestReceiver();
        // Call the webservice
        VodafoneWebServiceManager.sendPinCall(mContext, mLocale, mToken);

    }

    /**
     * Register the pin receiver.
     */
    public void registerSendPinRequestReceiver() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "registerSendPinRequestReceiver");
        }
        if (!mSendPinRequestRecieverRegistered) {
            mSendPinReceiver = new SendPinReceiver();
            IntentFilter iFilter = new IntentFilter(VodafoneWebServiceManager.RESPONSE_CALL_WS);
            registerAppReceiver(mSendPinReceiver, iFilter);
            mSendPinRequestRecieverRegistered = true;
        }
    }

    /**
     * Unregister the send pin receiver.
     */
    public void unregisterSendPinRequestReceiver() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "unregisterSendPinRequestReceiver");
        }

        // Same guard as the prepare receiver, so this is safe to call from onDestroy after the
        // receiver has already unregistered itself.
        if (mSendPinRequestRecieverRegistered) {
            mContext.unregisterReceiver(mSendPinReceiver);
            mSendPinReceiver = null;
            mSendPinRequestRecieverRegistered = false;
        }
    }

    /**
     * Handles the end of the prepare call.
     * 
     * @param intent
     *            The response of the prepare call.
     */
    private void syncClientIsPrepared(Intent intent) {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "syncClientIsPrepared");
        }
        // The receiver is unregistered before the result is looked at, so a failed prepare also
        // frees it.
        unregisterPrepareReceiver();

        // is the operation succesfull ?
        if (mPrepareResult == 0) {

            if (AppConfig.ENABLE_SMAPI) {
                SmapiLog.saveCrid(mContext, intent.getStringExtra("retparametercrid"));
            }

            // success
            syncAccountIsChecked();

        }
    }

    // continue here after checking sync account is valid
    protected void syncAccountIsChecked() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "syncAccountIsChecked");
        }
        // save new login cred in DB
        account = initSyncAccount();
        account.Username = mSyncUsername;
        account.Password = mSyncPassword;
        account.save(mContext);

        // continue
        checkForEmailMissing();
    }

    /**
     * Asks for the email address if it is missing, otherwise completes the signup.
     */
    protected void checkForEmailMissing() {
        // mEmailMissing is set only by a successful prepare response. It stays false unless the
        // server reports that the email is missing.
        if (mEmailMissing) {
        	EmailNeeded.launchEmailNeeded(mActivity, REQUEST_CODE_EMAIL_MISSING);
        } else {
            if (mISignupUI != null) {
                mISignupUI.signupComplete();
            }
        }
    }

    /**
     * This method is called when the activity started by startActivityForResult is finished.
     * 
     * @param a_RequestCode
     *            The request code identify which request is finished.
     * @param a_ResultCode
     *            The result code of the finished activity.
     */
    public void onActivityResult(int a_RequestCode, int a_ResultCode, Intent data) {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "onActivityResult req : " + a_RequestCode + ", res : " + a_ResultCode);
        }
        // The numeric request codes below are not named in this class. They are matched as
        // plain numbers.
        switch (a_RequestCode) {
        case VoxWebServiceManager.ERROR_MSISDN_ACCOUNT_EXIST:
            if (a_ResultCode == Activity.RESULT_OK) {
                if (mISignupUI != null) {
                    mISignupUI.signupAlreadyDone();
                }
			} else {
				if (mISignupUI != null) {
					mISignupUI.cancelExit();
				}				
			}
            break;
        // This case falls through on purpose. signupComplete runs here only for results that the
        // next case does not handle.
        case REQUEST_CODE_POP_UP_EMAIL:
            if (a_ResultCode != Activity.RESULT_OK
                    && a_ResultCode != SplashScreenFlowController.CANCEL_BUTTON && mISignupUI != null) {
                mISignupUI.signupComplete();
            }
            // falls through
        case REQUEST_CODE_EMAIL_MISSING:
            // the signup step is finished
            if (a_ResultCode == Activity.RESULT_OK) {
                if (mISignupUI != null) {
                    mISignupUI.signupComplete();
                }
            } else if (a_ResultCode == SplashScreenFlowController.CANCEL_BUTTON) {
                if (mISignupUI != null) {
                    mISignupUI.cancelExit();
                }
            }
            break;

        case REQUEST_CODE_PASSWORD_SENT:
            // pwdgen done, prepare sync client
            prepareSyncClient();
            break;
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 55:
        case 65:
        case 100:
            if (mISignupUI != null) {
                mISignupUI.cancelExit();
            }
            break;
        case VoxWebServiceManager.ERROR_SERVER_NO_RESPONSE:
            if (mISignupUI != null) {
                mISignupUI.cancelExit();
            }
            break;
        default:
			break;
        }
    }

    // Show error
    /**
     * 
     * @param errorBundle
     */
    protected void showError(Bundle errorBundle) {
        showError(errorBundle, true);
    }

    /**
     * 
     * @param errorBundle
     * @param creation
     */
    protected void showError(Bundle errorBundle, boolean creation) {
        // A null error bundle is shown as type 0, subtype 0. Missing keys in a non-null bundle
        // also read as 0.
        if (errorBundle == null) {
            showError(0, 0, creation);
        } else {
            showError(errorBundle.getInt("retparametererrortype"),
                    errorBundle.getInt("retparametererrorsubtype"), creation);
        }
    }

    /**
     * Show error popup .
     * 
     * @param errorType
     *            errortype return by WS
     * @param erroSubType
     *            errorsubtype
     */
    protected void showError(int errorType, int erroSubType) {
        showError(errorType, erroSubType, true);
    }

    /**
     * 
     * @param a_ErrorType
     * @param a_SubErrorType
     * @param creation
     */
    public void showError(int a_ErrorType, int a_SubErrorType, boolean creation) {
        int fct;
        if (creation) {
            fct = ErrorDisplayTool.SIGNUP;

        } else {
            fct = ErrorDisplayTool.PREPARE;
        }
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "showError : " + a_SubErrorType + " creation " + creation + " " + fct);
        }
        ErrorDisplayTool.showError(mActivity, a_ErrorType, a_SubErrorType, fct);
    }

    /**
     * Register the signup receiver.
     */
    public void registerSignupReceiver() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "registerSignupReceiver");
        }

        if (!mSignupReceiverRegistered) {
            mSignupReceiver = new SignupReceiver();
            IntentFilter iFilter = new IntentFilter(VodafoneWebServiceManager.RESPONSE_CALL_WS);
            registerAppReceiver(mSignupReceiver, iFilter);
            mSignupReceiverRegistered = true;
        }

    }

    /**
     * Registers a receiver that only accepts broadcasts from this application.
     */
    private void registerAppReceiver(BroadcastReceiver a_Receiver, IntentFilter a_Filter) {
        // From API 33 on, the receiver is registered as not exported, so only this app's
        // broadcasts reach it. Older versions ask the sender for the app's broadcast permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(a_Receiver, a_Filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(a_Receiver, a_Filter, AppConfig.PERMISSION_BROADCAST, null);
        }
    }

    /**
     * Unregister the signup receiver.
     */
    public void unregisterSignupReceiver() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "unregisterSignupReceiver");
        }

        if (mSignupReceiverRegistered) {
            mContext.unregisterReceiver(mSignupReceiver);
            mSignupReceiver = null;
            mSignupReceiverRegistered = false;
        }
    }

    // Utils
    /**
     * Returns the default sync account, creating it if none exists.
     * 
     * @return the sync account
     */
    public TVoxSyncAccount initSyncAccount() {
        // Account index 0 is the default. The new account made below is created with empty
        // credentials and the current server and sync settings, and syncAccountIsChecked fills in
        // the credentials afterwards.
        TVoxSyncAccount mVoxSyncAccount = TVoxSyncAccount.getDefault(mContext, 0);
        if (mVoxSyncAccount == null) {
            if (AppConfig.DEBUG) {
                Log.w("VODAFONEBACKUP", TAG + "VoxAccount null in SignUpFlowCOntroller.getAccount()");
            }
            mVoxSyncAccount = new TVoxSyncAccount("", "", SyncManager.getServerUrl(mContext),
                    SyncManager.getServerUrlWifi(mContext), "", "", SyncManager.syncWhileRoaming(mContext),
                    SyncManager.syncOverWifi(mContext), false);
            mVoxSyncAccount.create(mContext);
        }

        return mVoxSyncAccount;
    }

    // intentionally empty
    @Override
    protected void msisdnIsChecked() {
    }

    @Override
    protected void gotoMsisdnWizard() {
    }
}
