/*
 * Drives the sign-in screen's steps by firing web-service requests through
 * VodafoneWebServiceManager and reacting to their replies, which all arrive as broadcasts with the
 * same RESPONSE_CALL_WS action. Each request registers its own BroadcastReceiver just before the
 * call. That receiver keeps only replies whose connectorName extra matches its step, unregisters
 * itself and moves the flow on. A successful login runs ssoAuthenticate, then notifyLogin for
 * non-zero account types, then prepareSyncClient, and finally saves the sync credentials and
 * either asks for an email or reports loginComplete. The forgotten password and sign-up branches
 * send a pin or confirm by popup and come back through onActivityResult, which may rerun number
 * discovery after certain client errors; the screen itself is driven only through ILoginUI
 * callbacks.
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
import com.dalvato.service.sync.SyncManager;
import com.dalvato.service.webservice.VoxWebServiceManager;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.vodafoneaddressbookbackup.firstuse.ui.EmailNeeded;
import com.dalvato.vodafoneaddressbookbackup.firstuse.ui.GenPwdOrOpcoCreateWizard;
import com.dalvato.vodafoneaddressbookbackup.tools.ErrorDisplayTool;
import com.dalvato.vodafoneaddressbookbackup.tools.LocaleFinderTools;
import com.dalvato.vodafoneaddressbookbackup.tools.VodafoneAccount;
import com.dalvato.vodafoneaddressbookbackup.widget.PopupActivity;

import java.util.HashMap;

/**
 * A class used to manage the sign-up/login flow.
 */
public class LoginFlowController extends DiscoverController {

    /**
     * Define a listener that implements callbacks for variouw events.
     */
    public interface ILoginUI {
        /**
         * The email address is missing, we have to enter one to sync.
         */
        void emailneeded();

        /**
         * Go to "forget password" screen.
         */
        void goToAForgetPwd();

        /**
         * Go to "not valide account" screen.
         */
        void goToFailedLogin();

        /**
         * Go to "you are not a vodafone customer" screen.
         */
        void goToAGetMyVfForm();

        /**
         * Go to the previous screen.
         */
        void goToPrevious();

        /**
         * Freeze the UI in order to block the user when an action is in
         * progress.
         */
        void freezeUI( boolean a_bFreeze );

        /**
         * Clear inputs fields after a password failure.
         */
        void clearInputFields();

        /**
         * The user clicks "Cancel" on the login screen or Yes on the popup
         * "Are you sure you want to cancel", he should quit the app when he
         * clicks "Back".
         */
        void cancelExit();

        /**
         * Login has successfully been done, display the preferences.
         */
        void loginComplete();

        /**
         * The user clicks "Sign-up" for an account that doesn't exist.
         */
        void loginNotFound();
    }

    /**
     * User clicks "Forget password".
     */
    public static boolean mForgetPasswordClick = false;

    /**
     * Key read from the saved instance state in onCreate; when it holds true the controller marks
     * itself as reloading.
     */
    public static final String ALREADY_LOADED = "alreadyLoaded";

    // EXTRAS FOR BUNDLES
    public static final String BUNDLE_EMAIL = "email";
    public static final String BUNDLE_FORGETPWD_FLAG = "forgetpwdflag";
    public static final String BUNDLE_PASSWORD = "password";
    public static final String BUNDLE_SENT_EMAIL = "sentEmail";
    public static final String BUNDLE_SENT_PASSWORD = "sentPassword";
    public static final String BUNDLE_SIGNUP_FLAG = "signupflag";

    // Request codes
    public static final int REQUEST_CODE_ACCOUNT_EXISTS = 104;
    /**
     * Request codes given to popups and wizard screens so that onActivityResult can tell which
     * screen returned; a code with no case in its switch only leads to the pending discovery
     * check.
     */
    public static final int REQUEST_CODE_CHANGE_PASSWORD_ON_WEB = 116;
    public static final int REQUEST_CODE_CONFIRM = 103;
    public static final int REQUEST_CODE_CONFIRM_PASSWORD = 107;
    public static final int REQUEST_CODE_CREATEOPCO_ACCOUNT = 109;
    public static final int REQUEST_CODE_CREATEOPCO_ACCOUNT_WIFI = 110;
    public static final int REQUEST_CODE_EMAIL_MISSING = 102;
    public static final int REQUEST_CODE_FORGOT_PASSWORD_PERMISSION = 108;
    public static final int REQUEST_CODE_GENERATE_PASSWORD_SCREEN = 115;
    public static final int REQUEST_CODE_ID_NOT_FOUND = 106;
    public static final int REQUEST_CODE_LAUNCH_CREATE_OPCO_SCREEN = 114;
    public static final int REQUEST_CODE_MIGRATION = 101;
    public static final int REQUEST_CODE_SEND_PASSWORD_AT_ADDEESS = 117;
    public static final int REQUEST_CODE_SEND_PIN = 105;
    public static final int REQUEST_CODE_SHOW_TC = 120;

    /**
     * Prefix added to this class's debug log messages, which are written only when AppConfig.DEBUG
     * is true.
     */
    private static final String TAG = "LoginFlowController - ";
    // Service type sent with the SSO authentication request
    public static final String SERVICE_TYPE_CONTACTS = "CONTACTS";

    /**
     * User has clicked sign-up .
     */
    public static boolean mSignUpClick = false;

    public String mAddress;

    // Error management
    public int errorType;
    /**
     * Set together with errorType by opcoAccountError from the opco error bundle, and left holding
     * the last values after the error is shown.
     */
    public int errorSubType;

    /**
     * Sent as the login email to ssoAuthenticate and passed to ErrorDisplayTool so error texts can
     * include it; for account type 0 checkSyncAccount also makes it the sync username.
     */
    public String mSentEmail;
    /**
     * Holds the password last given to verifyPassword, stored before the blank check so an empty
     * input still replaces the previous value.
     */
    public String mSentPassword;

    // UI callbacks
    private ILoginUI mILoginUI;

    /**
     * Resolved in onCreate from the stored SIM mcc/mnc and sent with the prepare, send-pin and
     * discover requests.
     */
    protected String mLocale;

    /**
     * Vodafone and Sync accounts.
     */
    public VodafoneAccount mVodafoneAccount;
    /**
     * Sync account that syncAccountIsChecked writes the credentials into; it stays null until
     * initSyncAccount fills it, so that call has to come before a login reaches the sync step.
     */
    public TVoxSyncAccount mVoxSyncAccount;

    // WS
    public Bundle mOpCoAccountError;
    /**
     * Result of the last opco account reply; a reply without the extra reads as -1, and any
     * negative value is treated as failure.
     */
    public int mOpCoAccountResult;

    /**
     * Token from a successful login reply; manageLoginResult sets it right before
     * prepareSyncClient sends it.
     */
    protected String mLoginToken = null;

    /**
     * Each receiver below has a flag telling whether it is registered right now. Register methods
     * check it so no second receiver is added, and unregister methods check it because
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     */
    protected boolean mPrepareReceiverRegistered = false;
    protected BroadcastReceiver mPrepareReceiver = null;
    /**
     * Result of the prepare reply; only 0 means success, and a missing extra reads as -1, so it
     * counts as failure.
     */
    protected int mPrepareResult = 0;

    // UI - cached values
    public boolean mAccountConnecting = false;
    /**
     * True when the prepare reply reported no email for the account; checkForEmailMissing then
     * opens the EmailNeeded screen instead of completing, and checkSyncAccount resets it to false
     * for account type 0.
     */
    protected boolean mEmailMissing = false;

    protected BroadcastReceiver mResetReceiver = null;
    protected boolean mResetReceiverRegistered = false;

    protected BroadcastReceiver mSendPinReceiver = null;
    protected boolean mSendPinRequestRecieverRegistered = false;
    protected Bundle mSendPinError = null;
    /**
     * Result of the last send-pin reply; a missing extra reads as 0 and so counts as success.
     */
    protected int mSendPinResult = 0;
    protected BroadcastReceiver mLoginReceiver = null;
    protected boolean mLoginReceiverRegistered = false;
    protected BroadcastReceiver mPwdReceiver = null;
    protected boolean mPwdtRecieverRegistered = false;
    protected BroadcastReceiver mOpCoAccountReceiver = null;
    protected boolean mOpCoAccountReceiverRegistered = false;
    /**
     * Kept with its concrete type so that the login reply can be stored in the receiver before it
     * is registered.
     */
    protected NotifyLoginReceiver mNotifyLoginReceiver = null;
    protected boolean mNotifyLoginReceiverRegistered = false;
    /**
     * Sync credentials taken from the prepare reply, or the typed email and password for account
     * type 0; syncAccountIsChecked copies them into the sync account.
     */
    public String mSyncUsername;
    public String mSyncPassword;
    /**
     * True only when onCreate found ALREADY_LOADED set in the saved state, that is when the
     * activity is being recreated.
     */
    public boolean isReloading = false;
    public boolean mForgetPasswordFlag = false;
    /**
     * If true, the number discovery is run again (UI frozen until it
     * answers) once the next activity result has been handled. It is set
     * from the error sub type of a WS error.
     */
    private boolean mDiscoverToLaunch;

    /**
     * Stores the callbacks and the activity before onCreate runs, so popups and callbacks have
     * their host from the start, then tags errors from this controller with the login flow id.
     */
    public LoginFlowController(Context a_Context, Bundle savedInstanceState,
            Activity a_Activity, ILoginUI a_ILoginUI) {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "LoginFlowManager");
        }
        mILoginUI = a_ILoginUI;
        mActivity = a_Activity;
        onCreate(a_Context, savedInstanceState);
        mFlowId = ErrorDisplayTool.LOGIN;

    }

    /**
     * Useful initialization to do when we create the activity.
     *
     * @param a_Context
     *            is the Android context
     * @param savedInstanceState
     *            is the instance state saved by
     *            Activity.onSaveInstanceState(Bundle)
     */
    protected void onCreate(Context a_Context, Bundle savedInstanceState) {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "onCreate");
        }
        // Stored first because every preference read below goes through this context.
        mContext = a_Context;
        // Activity has been reloaded after freeze.
        isReloading = savedInstanceState != null
                && savedInstanceState.getBoolean(ALREADY_LOADED);

        /*
         * Set the locale to be used for translations (either from the SIM card
         * or from the device).
         */
        final String mccmnc = PreferencesManager.getString(mContext,
                PreferencesManager.PREFS_UI_NAME, "simmccmnc", null);
        // The SIM mcc/mnc saved in the UI preferences selects a string resource whose text becomes
        // mLocale; the stored mcc/mnc is null when no value was saved.
        mLocale = mContext.getString(LocaleFinderTools
                .getLocaleFromMCC(mccmnc));

        // Initialize local variables with information loaded from the
        // Vodafone account or from the shared preferences.
        mVodafoneAccount = VodafoneAccount.getVodafoneAccount(mContext);

        // The account type steers the whole flow: verifyPassword accepts only 1 to 5, notifyLogin
        // is skipped for 0, and sign-up takes the opco path only for 5.
        mAccountType = mVodafoneAccount.getAccountType();
        if( AppConfig.DEBUG ) Log.d( "VODAFONEBACKUP", TAG + "onCreate AccountType = " + mAccountType );

        // This value is replaced further down by the msisdn stored in the UI preferences, which is
        // null when that key is absent.
        mMsisdn = mVodafoneAccount.getMsisdn();
        mUsername = mVodafoneAccount.getUsername();

        // The remaining flags and ids come from the UI preferences, each falling back to false or
        // null when its key is missing.
        mAccountExist = PreferencesManager.getBoolean(mContext,
                PreferencesManager.PREFS_UI_NAME, "accountExist", false);

        // Whether DP has been accepted in client server.
        mTcAccepted = PreferencesManager.getBoolean(mContext,
                PreferencesManager.PREFS_UI_NAME, "tcAccepted", false);
        // Whether we have checked the checkbox to accept DP in client server.
        mTcCheckBox = PreferencesManager.getBoolean(mContext,
                PreferencesManager.PREFS_UI_NAME, "tcCheckbox", false);

        mEmailNeeded = PreferencesManager.getBoolean(mContext,
                PreferencesManager.PREFS_UI_NAME, "emailneeded", false);
        mPwdgen = PreferencesManager.getBoolean(mContext,
                PreferencesManager.PREFS_UI_NAME, "pwdgen", false);
        // mImplicit and mWifiBearer together decide whether a blank password is allowed and which
        // message a credentials failure shows.
        mImplicit = PreferencesManager.getBoolean(mContext,
                PreferencesManager.PREFS_UI_NAME, "implicit", false);
        mWifiBearer = PreferencesManager.getBoolean(mContext,
                PreferencesManager.PREFS_UI_NAME, "wifi", false);

        // The id has to be non-empty for the forgotten password flow and is also sent with the
        // generate password and opco account requests.
        mId = PreferencesManager.getString(mContext,
                PreferencesManager.PREFS_UI_NAME, "id", null);

        // Token sent with the send-pin request in resendPin.
        mToken = PreferencesManager.getString(mContext,
                PreferencesManager.PREFS_UI_NAME, "token", null);
        mMsisdn = PreferencesManager.getString(mContext,
                PreferencesManager.PREFS_UI_NAME, "msisdn", null);
        // Chooses between the two passcode texts shown after a reset for account type 2.
        mPasscodeSent = PreferencesManager.getBoolean(mContext,
                PreferencesManager.PREFS_UI_NAME, "passcodeSent", false);
    }

    /**
     * Unregister the receivers.
     */
    public void onDestroy() {
        // Each unregister method checks its own flag, so receivers that were never registered are
        // skipped without error.
        unregisterLoginReceiver();
        unregisterNotifyLoginReceiver();
        unregisterPrepareReceiver();
        unregisterGenratePasswordReceiver();
        unregisterSendPinRequestReceiver();
        unregisterMsisdnReceiver();
        unregisterSendPinRequestReceiver();
        unregisterOpCoAccountReceiver();
    }

    /**
     * Starts the forgotten password flow: sends a pin over wifi, otherwise
     * asks the user to confirm the password generation.
     */
    public void forgotPassword() {

        if (AppConfig.DEBUG) {

            Log.d("VODAFONEBACKUP", TAG + "forgotPassword" + " id " + mId);
        }

        // The static flags are set as a pair so that screenDecider, run when the pin popup is
        // confirmed, opens the forgotten password wizard and not sign-up.
        mSignUpClick = false;
        mForgetPasswordClick = true;

        // Without an id the user only gets a notice popup, whose request code has no case in
        // onActivityResult.
        if (mId != null && !TextUtils.isEmpty(mId)) {
            // On wifi a pin is sent first, and the popup shown by SendPinReceiver leads to
            // screenDecider and the generate password wizard. On a mobile bearer the user confirms
            // instead, and onActivityResult calls callGeneratePasswordApi with no pin.
            if (mWifiBearer) {
                if (AppConfig.DEBUG) {
                    Log.d("VODAFONEBACKUP", TAG + "wifi");
                }

                resendPin();
            } else {
                if (AppConfig.DEBUG) {
                    Log.d("VODAFONEBACKUP", TAG + "3G");
                }
                PopupActivity.launchPopupNoTitle(mActivity,
                        R.string.popup_confirm_password, R.string.button_ok,
                        R.string.button_cancel, REQUEST_CODE_CONFIRM_PASSWORD);

            }
        } else {
            PopupActivity.launchPopup(mActivity, 0,
                    mContext.getString(R.string.popup_id_not_found),
                    R.string.button_ok, 0, REQUEST_CODE_ID_NOT_FOUND);
        }

    }

    /**
     * The user enters his/her password and clicks "done".
     *
     * @param a_Psw is the password entered by the user.
     * @param a_bTCChecked whether the T&Cs checkbox is checked.
     */
    public void onNextClick(String a_Psw, boolean a_bTCChecked) {
        // Both checks have to pass before anything is sent; the && stops at the first failure, so
        // a blank password shows its error and the T&C error is not shown at the same time.
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "onNextClick");
        }

        /**
         * Check the input fields. If they are not valid, show an error message.
         */
        if (verifyPassword(a_Psw) && verifyTC(a_bTCChecked)) {

            if (mILoginUI != null) {
                // The UI stays frozen through the login, notifyLogin and prepare requests; it is
                // released in manageLoginResult on failure or in PrepareReceiver once prepare
                // answers.
                mILoginUI.freezeUI(true);
            }

            // Registered before the request goes out so that a quick reply is not missed.
            registerLoginReceiver();
            // Opco and msisdn come from the stored account; the reply is handled by LoginReceiver.
            VodafoneWebServiceManager
                    .ssoAuthenticate(mContext, mSentEmail, a_Psw,
                            mVodafoneAccount.getOpCo(),
                            mVodafoneAccount.getMsisdn(),
                            SERVICE_TYPE_CONTACTS);
        }
    }

    /**
     * Verify that the password is not empty.
     *
     * @return true only if the input is valid.
     */
    private boolean verifyPassword(String a_Psw) {

        boolean valid = false;

        // Only account types 1 to 5 can log in here; any other type, 0 included, shows a
        // debug-only toast, calls cancelExit and returns false.
        switch (mAccountType) {

        case 1:
        case 2:
        case 3:
        case 4:
        case 5:

            mSentPassword = a_Psw;

            // A blank password is rejected unless the account is implicit and not on wifi.
            // Example: mImplicit true, mWifiBearer false and an empty string give valid true; the
            // same input with mWifiBearer true shows ERROR_PASSWD_EMPTY and returns false.
            if ((!mImplicit || mWifiBearer)
                    && ((mSentPassword == null) || TextUtils
                            .isEmpty(mSentPassword))) {

                // Password can't be blank
                if (AppConfig.DEBUG) {
                    Log.d("VODAFONEBACKUP", TAG
                            + "onNextClick - password empty");
                }

                showError(VodafoneWebServiceManager.ERROR_TYPE_CLIENT, VoxWebServiceManager.ERROR_PASSWD_EMPTY);

            } else {
                // For implicit we can proceed with a blank password when not
                // on wifi
                valid = true;
            }
            break;

        default:
            if (AppConfig.DEBUG) {
                Toast.makeText(mContext, "Account type not supported",
                        Toast.LENGTH_SHORT).show();
            }
            if (mILoginUI != null) {
                mILoginUI.cancelExit();
            }
        }

        return valid;
    }

    /**
     * Verify that the user has accepted the T&Cs.
     *
     * @return true only if the user has accepted the T&Cs.
     */
    private boolean verifyTC(boolean a_bTCChecked) {

        // Once mTcAccepted is true from the preferences the checkbox no longer matters; otherwise
        // it has to be ticked now or ERROR_TC_NOT_CHECKED is shown.
        boolean accepted = true;

        // If the TC has not yet been accepted and the user doesn't accept
        // them now, we display a message to inform him that he has to.
        if (!mTcAccepted && !a_bTCChecked) {
            showError(VodafoneWebServiceManager.ERROR_TYPE_CLIENT, VoxWebServiceManager.ERROR_TC_NOT_CHECKED);
            accepted = false;
        }

        return accepted;
    }

    /**
     * Error message has to be displayed.
     *
     * @param a_Bundle contains the error information
     */
    private void showError(Bundle a_Bundle) {
        // Turns a web-service error bundle into a displayed error and, for client errors, decides
        // whether number discovery runs again on the next onActivityResult call.
        int errorType;
        int errorSubType;

        // A missing bundle is shown as error type 0 with subtype 0.
        if (a_Bundle == null) {
            showError(0, 0);
        } else {

            // Bundle.getInt returns 0 for a missing key, so a bundle without these keys behaves
            // like type 0, subtype 0.
            errorType = a_Bundle.getInt("retparametererrortype");
            errorSubType = a_Bundle.getInt("retparametererrorsubtype");

            // For client errors the subtype alone sets mDiscoverToLaunch: the six mismatch and
            // not-found cases set it, every other subtype clears it, and errors of other types
            // leave it as it was. Example: a client error with ERROR_EMAIL_NOT_FOUND sets it, so
            // the next onActivityResult call runs discover.
            if (errorType == VodafoneWebServiceManager.ERROR_TYPE_CLIENT) {
                switch (errorSubType) {
                case VoxWebServiceManager.ERROR_LOGIN_MSISDN_NOT_REGISTERED:
                case VoxWebServiceManager.ERROR_EMAIL_NOT_FOUND:
                case VoxWebServiceManager.ERROR_LOGIN_MSISDN_DONT_MATCH:
                case VoxWebServiceManager.ERROR_MSISDN_DONT_MATCH_CURRENT:
                case VoxWebServiceManager.ERROR_EMAIL_PASSWORD_MISMATCH:
                case VoxWebServiceManager.ERROR_PASSWD_NOT_SAME:
                    mDiscoverToLaunch = true;
                    break;
                case VoxWebServiceManager.ERROR_MSISDN_ACCOUNT_EXIST:
                case VoxWebServiceManager.ERROR_EMAIL_ALREADY_IN_USE:
                case VoxWebServiceManager.ERROR_PASSWD_RULES:
                case VoxWebServiceManager.ERROR_EMAIL_NOT_VERIFIED:
                case VoxWebServiceManager.ERROR_MSISDN_NOT_VF:
                case VoxWebServiceManager.ERROR_TC_NOT_CHECKED:
                case VoxWebServiceManager.ERROR_SERVER_NO_RESPONSE:
                case VoxWebServiceManager.ERROR_BLANK_EMAIL:
                case VoxWebServiceManager.ERROR_EMAIL_NOT_VALID:
                    mDiscoverToLaunch = false;
                    break;
                default:
                    mDiscoverToLaunch = false;
                    break;
                }
            }

            // Vodafone errors are reduced to two outcomes: the credentials failure subtype, and
            // everything else shown as a server no-response error.
            if (errorType == VodafoneWebServiceManager.ERROR_TYPE_VODA) {
                if (AppConfig.DEBUG) {
                    Log.d("VODAFONEBACKUP", TAG + "errorType1");
                }
                switch (errorSubType) {
                case VodafoneWebServiceManager.ERROR_VODA_POL4112003:
                    // With SMAPI logging on, a failed credential check is recorded as an internal
                    // login event before the message is shown.
                    if (AppConfig.ENABLE_SMAPI) {
                        HashMap<String, String> eventMap = new HashMap<String, String>();
                        eventMap.put("event-tags", "login");
                        eventMap.put("event-action",
                                "validation-login-credentials-failed");
                        SmapiLog.createInternalEvent(
                                mContext.getString(R.string.des_auth_validation_login),
                                "client-authentication", false, eventMap);
                    }

                    // An implicit account on a mobile bearer is allowed a blank password, so a
                    // credentials failure there is shown as a server no-response error instead.
                    if (!mImplicit || mWifiBearer) {

                        if (AppConfig.DEBUG) {
                            Log.d("VODAFONEBACKUP", TAG + "errorType2");
                        }

                        // ERROR_VODA_POL4112003 is shown only for the non implicit and
                        // wifi scenario
                        showError(VodafoneWebServiceManager.ERROR_TYPE_VODA, VodafoneWebServiceManager.ERROR_VODA_POL4112003);

                    } else {
                        showError(VodafoneWebServiceManager.ERROR_TYPE_VODA, VoxWebServiceManager.ERROR_SERVER_NO_RESPONSE);
                    }
                    break;
                default:
                    showError(VodafoneWebServiceManager.ERROR_TYPE_VODA, VoxWebServiceManager.ERROR_SERVER_NO_RESPONSE);
                    break;
                }
            } else {
                // Errors of any other type, client errors included, are shown with their type and
                // subtype unchanged.
                showError(errorType, errorSubType);
            }
        }
    }

    /**
     * Error message has to be displayed.
     *
     * @param a_ErrorType identifies a type of error.
     * @param a_ErrorSubType identifies the subtype of the error.
     */
    public void showError(int a_ErrorType, int a_ErrorSubType) {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "showError : " + a_ErrorSubType);
        }

        // The sent email and the login flow id are passed along so ErrorDisplayTool can build the
        // message for this screen.
        ErrorDisplayTool.showError(mActivity, a_ErrorType, a_ErrorSubType,
                mSentEmail, ErrorDisplayTool.LOGIN);
    }

    /**
     * Handles the password reset reply; it accepts the ssoreset and abreset connectors, or a reply
     * that carries no connectorName.
     */
    private class ResetReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent intent2) {
            if (VodafoneWebServiceManager.RESPONSE_CALL_WS
                    .equalsIgnoreCase(intent2.getAction())) {

                if (AppConfig.DEBUG) {
                    Log.d("VODAFONEBACKUP", TAG
                            + "ResetReceiver - onReceive");
                }

                // Every web-service reply has the same action, so the connector name tells which
                // request answered; a reply for another request is ignored and the receiver stays
                // registered, while a missing or null name is accepted.
                if (intent2.hasExtra("connectorName")) {
                    String connectorName = intent2
                            .getStringExtra("connectorName");

                    if (connectorName != null
                            && !connectorName.equalsIgnoreCase("ssoreset")
                            && !connectorName.equalsIgnoreCase("abreset")) {

                        if (AppConfig.DEBUG) {
                            Log.d("VODAFONEBACKUP_SRV",
                                    "LoginFlowController - onReceive Bad connector : "
                                            + connectorName
                            );
                        }
                        return;
                    }
                }

                // Unregister the reset receiver.
                unregisterResetReceiver();

                // The reset request is over, so the UI is released whatever the result.
                mILoginUI.freezeUI( false );

                // Read the intent.
                int result = intent2.getIntExtra("retparameterresult", 0);

                // The result extra defaults to 0, so a reply without it counts as success.
                if (result < 0) {
                    showError(intent2.getBundleExtra("retparametererror"));
                } else {

                    int textId = R.string.reset_password_succes;

                    // Account type 2 gets a passcode text instead, picked by the stored
                    // passcodeSent preference.
                    if (mAccountType == 2) {

                        if (mPasscodeSent) {
                            textId = R.string.popup_forgot_passcode_sent;
                        } else {
                            textId = R.string.popup_forgot_passcode_not_sent;
                        }

                    }

                    // An OK-only popup with request code 0.
                    PopupActivity.launchPopupNoTitle(mActivity, textId,
                            R.string.button_ok, 0, 0);

                }
            }
        }
    }

    /**
     * Register a BroadcastReceiver to manage an answer to the reset method.
     */
    private void registerResetReceiver() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG
                    + "registerResetReceiver");
        }
        // Registering with AppConfig.PERMISSION_BROADCAST delivers only broadcasts from senders
        // holding that permission, and the null handler runs onReceive on the main thread.
        if (!mResetReceiverRegistered) {
            mResetReceiver = new ResetReceiver();
            IntentFilter iFilter = new IntentFilter(
                    VodafoneWebServiceManager.RESPONSE_CALL_WS);
            mContext.registerReceiver(mResetReceiver, iFilter, AppConfig.PERMISSION_BROADCAST, null);
            mResetReceiverRegistered = true;
        }

    }

    /**
     * Unregister a BroadcastReceiver used to manage an answer to the reset
     * method.
     */
    public void unregisterResetReceiver() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG
                    + "unregisterResetReceiver");
        }
        // Clearing the field after unregistering lets the next register call build a fresh
        // receiver.
        if (mResetReceiverRegistered) {
            mContext.unregisterReceiver(mResetReceiver);
            mResetReceiver = null;
            mResetReceiverRegistered = false;
        }
    }

    /**
     * Register a BroadcastReceiver to manage an answer to the login method.
     */
    private void registerLoginReceiver() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "registerLoginReceiver");
        }
        // Same pattern as the other register methods: one LoginReceiver at a time, limited to
        // senders with the broadcast permission.
        if (!mLoginReceiverRegistered) {
            mLoginReceiver = new LoginReceiver();
            IntentFilter iFilter = new IntentFilter(
                    VodafoneWebServiceManager.RESPONSE_CALL_WS);
            mContext.registerReceiver(mLoginReceiver, iFilter, AppConfig.PERMISSION_BROADCAST, null);
            mLoginReceiverRegistered = true;
        }
    }

    /**
     * Unregister a BroadcastReceiver used to manage an answer to the login
     * method.
     */
    public void unregisterLoginReceiver() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "unregisterLoginReceiver");
        }
        if (mLoginReceiverRegistered) {
            mContext.unregisterReceiver(mLoginReceiver);
            mLoginReceiver = null;
            mLoginReceiverRegistered = false;
        }
    }

    /**
     * Manages the WS answer to the login request.
     *
     * @param a_Intent
     */
    private void manageLoginResult(Intent a_Intent) {
        // Handles the original login reply, reached directly from notifyLogin for account type 0
        // or from NotifyLoginReceiver otherwise; it always receives the login intent, never the
        // notifyLogin reply.
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "manageLoginResult");
        }

        // A missing result reads as 0, which counts as success.
        final int result = a_Intent.getIntExtra("retparameterresult", 0);

        // On failure the UI is released here, since no prepare step will follow.
        if (result < 0) {
            if (mILoginUI != null) {
                mILoginUI.freezeUI( false );
            }
            // Display the WS error message.
            showError(a_Intent.getBundleExtra("retparametererror"));
        } else {
            // Save the login Token for future use
            mLoginToken = a_Intent.getStringExtra("retparametervalue");
            // The token has just been stored, which prepareSyncClient needs because it sends
            // mLoginToken.
            prepareSyncClient();
        }

    }

    /**
     * Calls the notifyLogin WS.
     *
     * @param a_IntentLoginResult
     */
    private void notifyLogin(Intent a_IntentLoginResult) {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "notifyLogin");
        }

        // Account type 0 goes straight to the login result; every other type reports the outcome
        // to the server first and waits for that reply.
        if (mVodafoneAccount.getAccountType() != 0) {
            if (AppConfig.DEBUG) {
                Log.d(
                        "VODAFONEBACKUP",
                        TAG
                                + "notifyLogin for group and we fereadted account"
                );
            }
            // The login reply is kept in the receiver so it can be handled after the notifyLogin
            // reply, whose own content is not used.
            registerNotifyLoginReceiver(a_IntentLoginResult);
            int result = a_IntentLoginResult.getIntExtra("retparameterresult",
                    0);
            // The last argument tells the server whether the login succeeded. Example: a result of
            // -3 sends false, 0 sends true.
            VodafoneWebServiceManager.notifyLogin(mContext,
                    mVodafoneAccount.getMsisdn(), result >= 0);

        } else {
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP", TAG
                        + "notifyLogin N/A for vanilla plus account");
            }
            manageLoginResult(a_IntentLoginResult);
        }
    }

    /**
     * Register a BroadcastReceiver to manage an answer to the notifyLogin WS.
     *
     * @param a_IntentLoginResult
     */
    private void registerNotifyLoginReceiver(Intent a_IntentLoginResult) {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG
                    + "registerNotifyLoginReceiver");
        }
        // If a receiver is already registered nothing happens, so the newly passed login intent is
        // not stored and the earlier one remains.
        if (!mNotifyLoginReceiverRegistered) {
            mNotifyLoginReceiver = new NotifyLoginReceiver();
            mNotifyLoginReceiver.mIntentLoginResult = a_IntentLoginResult;

            IntentFilter iFilter = new IntentFilter(
                    VodafoneWebServiceManager.RESPONSE_CALL_WS);
            mContext.registerReceiver(mNotifyLoginReceiver, iFilter, AppConfig.PERMISSION_BROADCAST, null);
            mNotifyLoginReceiverRegistered = true;
        }

    }

    /**
     * Unregister a BroadcastReceiver used to manage an answer to the
     * notifyLogin WS.
     */
    private void unregisterNotifyLoginReceiver() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG
                    + "unregisterNotifyLoginReceiver");
        }
        if (mNotifyLoginReceiverRegistered) {
            mContext.unregisterReceiver(mNotifyLoginReceiver);
            mNotifyLoginReceiver = null;
            mNotifyLoginReceiverRegistered = false;
        }
    }

    /**
     * Initializes the Synchronization client (sync account and EAS web
     * service).
     */
    private void prepareSyncClient() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "prepareSyncClient");
        }
        // Register the prepareReceiver before casting the WS query
        registerPrepareReceiver();

        // Sends the login token, the msisdn, the locale and the stored email-needed flag; the
        // reply is handled by PrepareReceiver.
        VodafoneWebServiceManager.prepareSyncClient(mContext, mLoginToken,
                mVodafoneAccount.getMsisdn(), mLocale, mEmailNeeded);
    }

    /**
     * Register a BroadcastReceiver to manage an answer to the prepare method.
     */
    private void registerPrepareReceiver() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG
                    + "registerPrepareReceiver");
        }
        if (!mPrepareReceiverRegistered) {
            mPrepareReceiver = new PrepareReceiver();
            IntentFilter iFilter = new IntentFilter(
                    VodafoneWebServiceManager.RESPONSE_CALL_WS);
            mContext.registerReceiver(mPrepareReceiver, iFilter, AppConfig.PERMISSION_BROADCAST, null);
            mPrepareReceiverRegistered = true;
        }

    }

    /**
     * Unregister a BroadcastReceiver used to manage an answer to the prepare
     * method.
     */
    private void unregisterPrepareReceiver() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG
                    + "unregisterPrepareReceiver");
        }
        if (mPrepareReceiverRegistered) {
            mContext.unregisterReceiver(mPrepareReceiver);
            mPrepareReceiver = null;
            mPrepareReceiverRegistered = false;
        }
    }

    /**
     * Freezes the UI and requests a pin using mToken; SendPinReceiver releases the UI and shows
     * the outcome.
     */
    public void resendPin() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG
                    + "resendPin : ");
        }

        if (mILoginUI != null) {
            mILoginUI.freezeUI( true );
        }

        registerSendPinRequestReceiver();
        VodafoneWebServiceManager.sendPinCall(mContext, mLocale, mToken);
    }

    // This method registers an Broadcast Receiver to receive an
    // intent carried by the Response Ws Action
    public void registerSendPinRequestReceiver() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG
                    + "registerSendPinRequestReceiver");
        }

        if (!mSendPinRequestRecieverRegistered) {
            mSendPinReceiver = new SendPinReceiver();
            IntentFilter iFilter = new IntentFilter(
                    VodafoneWebServiceManager.RESPONSE_CALL_WS);
            mContext.registerReceiver(mSendPinReceiver, iFilter, AppConfig.PERMISSION_BROADCAST, null);
            mSendPinRequestRecieverRegistered = true;
        }

    }

    // This method unregisters an Broadcast Receiver to receive an
    // intent carried by the Response Ws Action
    public void unregisterSendPinRequestReceiver() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG
                    + "unregisterSendPinRequestReceiver");
        }
        if (mSendPinRequestRecieverRegistered) {
            mContext.unregisterReceiver(mSendPinReceiver);
            mSendPinReceiver = null;
            mSendPinRequestRecieverRegistered = false;
        }
    }

    /**
     * Same register pattern as the other receivers, used by callCreateOpcoAccountApi.
     */
    public void registerOpCoAccountReceiver() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG
                    + "registerOpCoAccountReceiver");
        }
        if (!mOpCoAccountReceiverRegistered) {
            mOpCoAccountReceiver = new OpCoAccountReceiver();
            IntentFilter iFilter = new IntentFilter(
                    VodafoneWebServiceManager.RESPONSE_CALL_WS);
            mContext.registerReceiver(mOpCoAccountReceiver, iFilter, AppConfig.PERMISSION_BROADCAST, null);
            mOpCoAccountReceiverRegistered = true;
        }
    }

    public void unregisterOpCoAccountReceiver() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG
                    + "unregisterOpCoAccountReceiver");
        }
        if (mOpCoAccountReceiverRegistered) {
            mContext.unregisterReceiver(mOpCoAccountReceiver);
            mOpCoAccountReceiver = null;
            mOpCoAccountReceiverRegistered = false;
        }
    }

    /**
     * This method will be called in case of opco account error Will display
     * appropriate error message
     */
    public void opcoAccountError() {
        // Reads mOpCoAccountError, so OpCoAccountReceiver has to store the reply's error bundle
        // before calling this.
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG
                    + "opcoAccountCreated");
        }
        errorType = mOpCoAccountError.getInt("retparametererrortype");
        errorSubType = mOpCoAccountError.getInt("retparametererrorsubtype");

        // An unauthorized subtype is shown as a communication error whatever type the server gave;
        // other errors keep their type and subtype.
        if (errorSubType == VoxWebServiceManager.ERROR_UNAUTHORIZED) {
            showError(VoxWebServiceManager.ERROR_TYPE_COMMUNICATION, VoxWebServiceManager.ERROR_UNAUTHORIZED);
        } else {

            showError(errorType, errorSubType);
        }

    }

    /**
     * Same register pattern as the other receivers, used by callGeneratePasswordApi.
     */
    public void registerGenratePasswordReceiver() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG
                    + "registerGenratePasswordReceiver");
        }

        if (!mPwdtRecieverRegistered) {
            mPwdReceiver = new GenratePasswordReceiver();
            IntentFilter iFilter = new IntentFilter(
                    VodafoneWebServiceManager.RESPONSE_CALL_WS);
            mContext.registerReceiver(mPwdReceiver, iFilter, AppConfig.PERMISSION_BROADCAST, null);
            mPwdtRecieverRegistered = true;
        }

    }

    public void unregisterGenratePasswordReceiver() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG
                    + "unregisterPrepareReceiver");
        }
        if (mPwdtRecieverRegistered) {
            mContext.unregisterReceiver(mPwdReceiver);
            mPwdReceiver = null;
            mPwdtRecieverRegistered = false;
        }
    }

    /**
     * Call the generate password api.
     */
    public void callGeneratePasswordApi(final String a_Pin) {

        // Sends msisdn, id and pin; within this class it is called with a null pin once the
        // forgotten password popup is confirmed, and GenratePasswordReceiver handles the reply.
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "callGeneratePasswordApi");
        }

        if (mILoginUI != null) {
            mILoginUI.freezeUI( true );
        }

        registerGenratePasswordReceiver();
        VodafoneWebServiceManager.GeneratePassword(mContext, mMsisdn, mId,
                a_Pin);
    }

    /**
     * This method will be called when user clicks the sign up link.
     */
    public void clickOnSignUpLink() {

        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "clickOnSignUpLink");
        }
        // The flags are set opposite to forgotPassword so that screenDecider takes the sign-up
        // branch.
        mSignUpClick = true;
        mForgetPasswordClick = false;

        // Account type 5 creates an opco account: on wifi a pin is sent first and the wizard opens
        // after it; otherwise the user confirms and onActivityResult calls
        // callCreateOpcoAccountApi with no pin. Other types go through callSendPinApi.
        if (5 == mAccountType) {
            if (mWifiBearer) {
                if (AppConfig.DEBUG) {
                    Log.d("VODAFONEBACKUP", TAG + "wifi");
                }
                resendPin();
            } else {
                if (AppConfig.DEBUG) {
                    Log.d("VODAFONEBACKUP", TAG + "3G");
                }
                PopupActivity.launchPopupNoTitle(mActivity,
                        R.string.popup_confirm_account, R.string.button_ok,
                        R.string.button_cancel, REQUEST_CODE_CONFIRM);

            }
        } else {
            callSendPinApi();
        }
    }

    /**
     * Handles the login reply for the ssoauth, abauth and ssoauthonwifi connectors.
     */
    private class LoginReceiver extends BroadcastReceiver {
        @Override

        /**
         * Executed after the end of the login web service call.
         *
         * @param arg0 the context.
         * @param a_Intent the intent carrying the web service data.
         */
        public void onReceive(Context arg0, Intent a_Intent) {
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP", TAG + "LoginReceiver - onReceive");
            }

            // Any accepted reply goes on to notifyLogin whatever its result; success and failure
            // are only told apart in manageLoginResult.
            if (VodafoneWebServiceManager.RESPONSE_CALL_WS
                    .equalsIgnoreCase(a_Intent.getAction())) {

                if (a_Intent.hasExtra("connectorName")) {
                    String connectorName = a_Intent
                            .getStringExtra("connectorName");

                    // A reply from another request returns early and leaves the receiver
                    // registered for the real login reply.
                    if (connectorName != null
                            && !connectorName.equalsIgnoreCase("ssoauth")
                            && !connectorName.equalsIgnoreCase("abauth")
                            && !connectorName
                                    .equalsIgnoreCase("ssoauthonwifi")) {

                        if (AppConfig.DEBUG) {
                            Log.d("VODAFONEBACKUP_SRV",
                                    "LoginFlowController - onReceive Bad connector : "
                                            + connectorName
                            );
                        }
                        return;
                    }
                }

                // Unregister the login receiver.
                unregisterLoginReceiver();
                // Send notify login
                notifyLogin(a_Intent);
            }

        }
    }

    /**
     * Waits for the notifyLogin reply and then handles the login reply it was given at
     * registration.
     */
    private class NotifyLoginReceiver extends BroadcastReceiver {
        /**
         * Set by registerNotifyLoginReceiver before registration.
         */
        public Intent mIntentLoginResult;

        @Override
        public void onReceive(Context arg0, Intent a_Intent) {
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP", TAG
                        + "NotifyLoginReceiver - onReceive");
            }

            if (VodafoneWebServiceManager.RESPONSE_CALL_WS
                    .equalsIgnoreCase(a_Intent.getAction())) {

                if (a_Intent.hasExtra("connectorName")) {
                    String connectorName = a_Intent
                            .getStringExtra("connectorName");

                    if (connectorName != null
                            && !connectorName.equalsIgnoreCase("notifylogin")) {

                        if (AppConfig.DEBUG) {
                            Log.d("VODAFONEBACKUP_SRV",
                                    "LoginFlowController - onReceive Bad connector : "
                                            + connectorName
                            );
                        }
                        return;
                    }
                }

                // Unregister the notify login receiver.
                unregisterNotifyLoginReceiver();
                // The notifyLogin result is not checked; only the stored login result decides
                // whether the flow continues.
                manageLoginResult(mIntentLoginResult);
            }
        }
    }

    /**
     * Handles the prepare reply that carries the sync credentials.
     */
    private class PrepareReceiver extends BroadcastReceiver {

        /**
         * Executed after the end of the prepare web service call.
         *
         * @param arg0 the context.
         * @param a_Intent the intent carrying the web service data.
         */
        @Override
        public void onReceive(Context arg0, Intent a_Intent) {
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP", TAG + "PrepareReceiver - onReceive");
            }

            if (VodafoneWebServiceManager.RESPONSE_CALL_WS
                    .equalsIgnoreCase(a_Intent.getAction())) {

                if (a_Intent.hasExtra("connectorName")) {
                    String connectorName = a_Intent
                            .getStringExtra("connectorName");

                    if (connectorName != null
                            && !connectorName.equalsIgnoreCase("prepare")) {

                        if (AppConfig.DEBUG) {
                            Log.d("VODAFONEBACKUP_SRV",
                                    "LoginFlowController - onReceive Bad connector : "
                                            + connectorName
                            );
                        }
                        return;
                    }
                }

                // Released for both outcomes, ending the freeze started in onNextClick.
                if (mILoginUI != null) {
                    mILoginUI.freezeUI( false );
                }

                // Read the intent.
                mPrepareResult = a_Intent.getIntExtra("retparameterresult", -1);

                // Only 0 is success here, unlike the other receivers, which accept any
                // non-negative result. Example: a result of 1 shows the error bundle and the flow
                // stops.
                if (mPrepareResult == 0) {
                    mSyncUsername = a_Intent.getStringExtra("retparameterusername");

                    mSyncPassword = a_Intent.getStringExtra("retparameterpassword");

                    mEmailMissing = a_Intent.getBooleanExtra(
                            "retparameteremailmissing", false);

                } else {
                    showError(a_Intent.getBundleExtra("retparametererror"));
                }

                // Runs in both cases because it also unregisters this receiver; it continues the
                // flow only when the result is 0.
                syncClientIsPrepared(a_Intent);
            }
        }
    }

    /**
     * Handles the send-pin reply started by resendPin.
     */
    private class SendPinReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (VodafoneWebServiceManager.RESPONSE_CALL_WS
                    .equalsIgnoreCase(intent.getAction())) {
                if (AppConfig.DEBUG) {
                    Log.d("VODAFONEBACKUP", TAG + "SendPinReceiver - onReceive");
                }

                if (intent.hasExtra("connectorName")) {
                    String connectorName = intent
                            .getStringExtra("connectorName");

                    if (connectorName != null
                            && !connectorName.equalsIgnoreCase("sendpin")) {

                        if (AppConfig.DEBUG) {
                            Log.d("VODAFONEBACKUP_SRV",
                                    "LoginFlowController - onReceive Bad connector : "
                                            + connectorName
                            );
                        }
                        return;
                    }
                }

                unregisterSendPinRequestReceiver();
                if (mILoginUI != null) {
                    mILoginUI.freezeUI( false );
                }

                // A missing result reads as 0, which counts as success.
                mSendPinResult = intent.getIntExtra("retparameterresult", 0);

                if (mSendPinResult < 0) {
                    showError(intent.getBundleExtra("retparametererror"));
                } else {

                    if (AppConfig.DEBUG) {
                        Log.d("VODAFONEBACKUP", TAG
                                + "Pop- Pin has sent - onReceive");
                    }
                    // The popup carries REQUEST_CODE_SEND_PIN, so OK makes onActivityResult call
                    // screenDecider.
                    PopupActivity.launchPopup(mActivity,
                            R.string.code_sent, mContext
                                    .getString(R.string.popup_pin_send_sms),
                            R.string.button_ok, 0, REQUEST_CODE_SEND_PIN);

                }
            }

        }
    }

    /**
     * Handles the answer to the opco account call (broadcast event
     * RESPONSE_CALL_WS).
     */
    protected class OpCoAccountReceiver extends BroadcastReceiver {
        /**
         * Handles the opco account reply for the opcoaccount and opcoaccountonwifi connectors.
         */
        @Override
        public void onReceive(Context arg0, Intent a_Intent) {
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP", TAG
                        + "OpCoAccountReceiver - onReceive");
            }

            if (VodafoneWebServiceManager.RESPONSE_CALL_WS
                    .equalsIgnoreCase(a_Intent.getAction())) {

                if (a_Intent.hasExtra("connectorName")) {
                    String connectorName = a_Intent
                            .getStringExtra("connectorName");

                    if (connectorName != null
                            && !connectorName.equalsIgnoreCase("opcoaccount")
                            && !connectorName.equalsIgnoreCase("opcoaccountonwifi")) {

                        if (AppConfig.DEBUG) {
                            Log.d("VODAFONEBACKUP_SRV",
                                    "LoginFlowController - onReceive Bad connector : "
                                            + connectorName
                            );
                        }
                        return;
                    }
                }

                // Stored in fields before unregistering because opcoAccountError reads the error
                // bundle from the field; a missing result reads as -1, which counts as failure.
                mOpCoAccountResult = a_Intent.getIntExtra("retparameterresult",
                        -1);
                mOpCoAccountError = a_Intent
                        .getBundleExtra("retparametererror");

                unregisterOpCoAccountReceiver();
                if (mILoginUI != null) {
                    mILoginUI.freezeUI( false );
                }

                if (mOpCoAccountResult < 0) {
                    opcoAccountError();
                } else {
                    // On success the reply names where the new password went: for "email" the
                    // popup shows the address, for "msisdn" the number, and any other type shows
                    // no popup.
                    String type = a_Intent.getStringExtra("retparamtype");
                    String address = a_Intent.getStringExtra("retparamaddress");
                    String msisdn = a_Intent.getStringExtra("retparammsisdns");

                    if (type.equals("email")) {
                        PopupActivity.launchPopup(
                                mActivity,
                                R.string.password_sent,
                                mActivity
                                        .getString(
                                                R.string.popup_confirmation_genrate_password_email,
                                                address), R.string.button_ok, 0,
                                REQUEST_CODE_SEND_PASSWORD_AT_ADDEESS);
                    } else if (type.equals("msisdn")) {
                        PopupActivity
                                .launchPopup(mActivity, R.string.password_sent,
                                        mActivity
                                                .getString(
                                                        R.string.popup_confirmation_genrate_password_sms,
                                                        msisdn),
                                        R.string.button_ok, 0,
                                        REQUEST_CODE_SEND_PASSWORD_AT_ADDEESS);
                    }

                }

            }
        }

    }

    /**
     * Handles the answer to the generate password call (broadcast event
     * RESPONSE_CALL_WS).
     */
    protected class GenratePasswordReceiver extends BroadcastReceiver {

        /**
         * Handles the generate password reply for the generatepassword and generatepasswordonwifi
         * connectors.
         */
        @Override
        public void onReceive(Context arg0, Intent a_Intent) {
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP", TAG
                        + "GenratePasswordReceiver - onReceive");
            }

            if (VodafoneWebServiceManager.RESPONSE_CALL_WS
                    .equalsIgnoreCase(a_Intent.getAction())) {

                if (a_Intent.hasExtra("connectorName")) {
                    String connectorName = a_Intent
                            .getStringExtra("connectorName");

                    if (connectorName != null
                            && !connectorName
                                    .equalsIgnoreCase("generatepassword")
                            && !connectorName
                                    .equalsIgnoreCase("generatepasswordonwifi")) {

                        if (AppConfig.DEBUG) {
                            Log.d("VODAFONEBACKUP_SRV",
                                    "LoginFlowController - onReceive Bad connector : "
                                            + connectorName
                            );
                        }
                        return;
                    }
                }

                unregisterGenratePasswordReceiver();
                if (mILoginUI != null) {
                    mILoginUI.freezeUI( false );
                }

                // A missing result reads as -1, which counts as failure.
                int result = a_Intent.getIntExtra("retparameterresult", -1);
                if (result < 0) {

                    if (AppConfig.DEBUG) {
                        Log.d(
                                "VODAFONEBACKUP_SRV",
                                "LoginFlowController - result not proper .error occured : "
                        );
                    }

                    Bundle error = a_Intent
                            .getBundleExtra("retparametererror");

                    // This error path goes through showErrorFromBundle, not this class's
                    // showError(Bundle).
                    showErrorFromBundle(error);
                } else {

                    String type = a_Intent.getStringExtra("retparamtype");
                    String address = a_Intent.getStringExtra("retparamaddress");
                    String msisdn = a_Intent.getStringExtra("retparammsisdns");
                    // Same two popups and request code as a successful opco account reply.
                    if (type.equals("email")) {
                        PopupActivity.launchPopup(
                                mActivity,
                                R.string.password_sent,
                                mActivity
                                        .getString(
                                                R.string.popup_confirmation_genrate_password_email,
                                                address), R.string.button_ok, 0,
                                REQUEST_CODE_SEND_PASSWORD_AT_ADDEESS);
                    } else if (type.equals("msisdn")) {
                        PopupActivity
                                .launchPopup(mActivity, R.string.password_sent,
                                        mActivity
                                                .getString(
                                                        R.string.popup_confirmation_genrate_password_sms,
                                                        msisdn),
                                        R.string.button_ok, 0,
                                        REQUEST_CODE_SEND_PASSWORD_AT_ADDEESS);
                    }

                }

            }
        }

    }

    /**
     * Unregisters the prepare receiver in every case; only result 0 goes on, so on failure the
     * flow ends with the error PrepareReceiver showed.
     */
    private void syncClientIsPrepared(Intent intent) {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "syncClientIsPrepared");
        }

        // Unregister the prepare receiver.
        unregisterPrepareReceiver();

        // Things to do depending on the result.
        if (mPrepareResult == 0) {

            if (AppConfig.ENABLE_SMAPI) {
                // With SMAPI on, the crid from the prepare reply is saved for later logging.
                String Crid = intent.getStringExtra("retparametercrid");
                SmapiLog.saveCrid(mContext, Crid);
            }

            syncAccountIsChecked();

        }
    }

    /**
     * A null username skips the username comparison; the password has to be non-null and equal the
     * stored one. Example: (null, "x") with stored password "x" gives true; ("a", "x") with stored
     * username "b" returns false at once.
     */
    private boolean checkCredentials(String a_Username, String a_Password) {

        boolean matches = false;

        if (a_Username != null) {

            String userNameStored = mVodafoneAccount.getUsername();

            if (!a_Username.equals(userNameStored)) {
                return matches;
            }
        }

        if (a_Password != null) {
            String passwordStored = mVodafoneAccount.getPassword();

            if (a_Password.equals(passwordStored)) {
                matches = true;
            }
        }

        return matches;
    }

    /**
     * For account type 0 the entered credentials become the sync account.
     * Otherwise the login is complete if the sync account already has a login
     * and a password, else the sync client is prepared.
     */
    private void checkSyncAccount() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "checkSyncAccount");
        }

        // Account type 0 needs no prepare request: the email and password just typed become the
        // sync credentials and no email is treated as missing.
        if (mAccountType == 0) {

            mSyncUsername = mSentEmail;
            mSyncPassword = mSentPassword;
            mEmailMissing = false;
            syncAccountIsChecked();

        } else {

            // For other types, a sync account that already has a login and password completes at
            // once; an empty one starts prepare, whose reply comes back through PrepareReceiver.
            // mVoxSyncAccount has to be set by initSyncAccount first.
            if (mVoxSyncAccount.hasLoginAndPassword()) {

                if (mILoginUI != null) {
                    mILoginUI.loginComplete();
                }
            } else {

                // Sync account is empty, prepareSyncClient
                prepareSyncClient();
            }
        }

    }

    /**
     * Freezes the UI, registers OpCoAccountReceiver and sends msisdn, id and pin; here it is
     * called with a null pin after REQUEST_CODE_CONFIRM.
     */
    public void callCreateOpcoAccountApi(final String a_Pin) {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "CheckOpCo");
        }

        if (mILoginUI != null) {
            mILoginUI.freezeUI( true );
        }
        registerOpCoAccountReceiver();
        VodafoneWebServiceManager.OpcoAccountCall(mContext, mMsisdn, mId, a_Pin);
    }

    /**
     * Runs when the pin popup is confirmed and picks the next screen from the static flags set by
     * clickOnSignUpLink or forgotPassword.
     */
    public void screenDecider() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "screenDecider");
        }

        // The two flags are tested separately; each entry point sets one and clears the other, so
        // one branch runs, and none if neither flag is set.
        if (mSignUpClick) {

            // Sign-up for account type 5 opens the create-opco wizard; other types go to
            // loginNotFound.
            if (5 == mAccountType) {

                GenPwdOrOpcoCreateWizard.launchGenPwdOrSignup(mActivity,
                        R.string.button_signup,
                        R.string.create_opco_account_text, mMsisdn, mId,
                        REQUEST_CODE_LAUNCH_CREATE_OPCO_SCREEN);

            } else {

                if (mILoginUI != null) {
                    mILoginUI.loginNotFound();
                }
            }
        }
        if (mForgetPasswordClick) {
            // The forgotten password branch opens the same wizard with forgotten password texts
            // and its own request code.
            GenPwdOrOpcoCreateWizard.launchGenPwdOrSignup(mActivity,
                    R.string.heading_forgot_password,
                    R.string.forget_password_txt, mMsisdn, mId,
                    REQUEST_CODE_GENERATE_PASSWORD_SCREEN);
        }

    }

    /**
     * This method will call sendpin api
     */
    public void callSendPinApi() {
        // A pin is sent only on wifi; on a mobile bearer the user goes straight to loginNotFound.
        if (mWifiBearer) {
            resendPin();
        } else {
            if (mILoginUI != null) {
                mILoginUI.loginNotFound();
            }
        }

    }

    /**
     * Writes the sync credentials into mVoxSyncAccount and saves them before the email check, so
     * they are kept whichever way the EmailNeeded screen ends; mVoxSyncAccount has to be set by
     * initSyncAccount first.
     */
    private void syncAccountIsChecked() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "syncAccountIsChecked");
        }

        // Update the Vox sync account
        mVoxSyncAccount.Username = mSyncUsername;
        mVoxSyncAccount.Password = mSyncPassword;
        mVoxSyncAccount.save(mContext);

        checkForEmailMissing();
    }

    /**
     * Asks for an email address if it is missing, otherwise completes the
     * login.
     */
    protected void checkForEmailMissing() {
        if (mEmailMissing) {
            // EmailNeeded returns through onActivityResult with REQUEST_CODE_EMAIL_MISSING, where
            // OK completes the login and CANCEL_BUTTON exits.
            EmailNeeded.launchEmailNeeded(mActivity,
                    REQUEST_CODE_EMAIL_MISSING);
        } else {
            if (mILoginUI != null) {
                mILoginUI.loginComplete();
            }
        }
    }

    /**
     * Does nothing once mVoxSyncAccount is set. Otherwise it loads the default sync account at
     * index 0, and when there is none it creates one with empty credentials, the server URLs and
     * the roaming and wifi sync settings, then stores it with create.
     */
    public void initSyncAccount() {

        if (mVoxSyncAccount == null) {

            mVoxSyncAccount = TVoxSyncAccount
                    .getDefault(mContext, 0);

            if (mVoxSyncAccount == null) {

                if (AppConfig.DEBUG) {
                    Log.w("VODAFONEBACKUP", TAG
                            + "VoxAccount null in SignUpFlowCOntroller.getAccount()");
                }

                mVoxSyncAccount = new TVoxSyncAccount("", "",
                        SyncManager.getServerUrl(mContext),
                        SyncManager.getServerUrlWifi(mContext),

                        "", "", SyncManager.syncWhileRoaming(mContext),
                        SyncManager.syncOverWifi(mContext), false);
                mVoxSyncAccount.create(mContext);
            }
        }
    }

    /**
     * Routes the result of each popup and wizard this flow opens by request code, then starts any
     * number discovery left pending by showError.
     */
    public void onActivityResult(int a_RequestCode, int a_ResultCode,
            Intent a_Data) {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "onActivityResult req : "
                    + a_RequestCode + ", res : " + a_ResultCode);
        }

        // Some cases use error subtype constants as request codes rather than REQUEST_CODE values.
        switch (a_RequestCode) {
        // These fixed codes all end in cancelExit.
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 55:
        case 100:
        case 2004:
            if (mILoginUI != null) {
                mILoginUI.cancelExit();
            }
            break;

        // For an unregistered msisdn, OK leads to loginNotFound and any other result to
        // cancelExit.
        case VoxWebServiceManager.ERROR_LOGIN_MSISDN_NOT_REGISTERED:
            if (a_ResultCode == Activity.RESULT_OK) {

                if (mILoginUI != null) {
                    mILoginUI.loginNotFound();
                }

            } else {

                if (mILoginUI != null) {
                    mILoginUI.cancelExit();
                }
            }

            break;

        // Only a cancel leads to loginNotFound here; OK does nothing in this case.
        case VoxWebServiceManager.ERROR_EMAIL_NOT_FOUND:
            if (a_ResultCode == Activity.RESULT_CANCELED) {

                if (mILoginUI != null) {
                    mILoginUI.loginNotFound();
                }
            }
            break;

        // Both the email-needed and migration screens finish the login on OK and exit on
        // SplashScreenFlowController.CANCEL_BUTTON; any other result does nothing.
        case REQUEST_CODE_EMAIL_MISSING:
        case REQUEST_CODE_MIGRATION:

            if (a_ResultCode == Activity.RESULT_OK) {

                if (AppConfig.DEBUG) {
                    Log.d("VODAFONEBACKUP", TAG
                            + "Go to Main Screen ");
                }

                if (mILoginUI != null) {
                    mILoginUI.loginComplete();
                }

            } else if (a_ResultCode == SplashScreenFlowController.CANCEL_BUTTON) {

                if (mILoginUI != null) {
                    mILoginUI.cancelExit();
                }
            }
            break;

        // Confirming account creation sends the opco request without a pin.
        case REQUEST_CODE_CONFIRM:

            if (a_ResultCode == Activity.RESULT_OK) {
                callCreateOpcoAccountApi(null);
            }
            break;

        // OK on the pin-sent popup opens the screen chosen by screenDecider.
        case REQUEST_CODE_SEND_PIN:

            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP", TAG
                        + "REQUEST_CODE_SEND_PIN");
            }

            if (a_ResultCode == Activity.RESULT_OK) {
                screenDecider();
            }

            break;

        // When SMAPI is on, both the confirm and the cancel of the forgotten password popup are
        // logged; only OK calls the generate password API, without a pin.
        case REQUEST_CODE_CONFIRM_PASSWORD:

            if (a_ResultCode == Activity.RESULT_OK) {
                if (AppConfig.ENABLE_SMAPI) {
                    SmapiLog.createClientLog("click-forgot-password-send", "client-authentication", "Reset password", "client-authentication", false, null);
                }
                callGeneratePasswordApi(null);

            } else {
                if (AppConfig.ENABLE_SMAPI) {
                    SmapiLog.createClientLog("click-forgot-password-cancel", "client-authentication", "Reset password", "client-authentication", false, null);
                }
            }
            break;

        // OK restarts forgotPassword from its id check.
        case REQUEST_CODE_FORGOT_PASSWORD_PERMISSION:
            if (a_ResultCode == Activity.RESULT_OK) {
                forgotPassword();
            }
            break;

        case 112:
        case VodafoneWebServiceManager.ERROR_VODA_POL4124:
            if (mILoginUI != null) {
                mILoginUI.cancelExit();
            }
            break;

        // After a credentials failure popup the input fields are cleared so the user can type them
        // again.
        case VodafoneWebServiceManager.ERROR_VODA_POL4112003:
            // Reset the textFields
            if (mILoginUI != null) {
                mILoginUI.clearInputFields();
            }
            break;

        // A no-retry login error clears the default sync account, stores the lock through saveLock
        // and exits.
        case VoxWebServiceManager.ERROR_LOGIN_NO_RETRY:

            // Cancel
            TVoxSyncAccount.clearDefault(mContext, 0);
            VoxWebServiceManager.saveLock(mContext);

            if (mILoginUI != null) {
                mILoginUI.cancelExit();
            }
            break;

        default:
            break;
        }

        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG
                    + "onActivityResult" + " mDiscoverToLaunch = "
                    + mDiscoverToLaunch);
        }

        // The flag is cleared before the request so a later onActivityResult call does not start a
        // second discovery; the UI stays frozen until msisdnIsChecked releases it.
        if (mDiscoverToLaunch) {
            mDiscoverToLaunch = false;
            if (mILoginUI != null) {
                mILoginUI.freezeUI( true );
            }
            registerMsisdnReceiver();
            VodafoneWebServiceManager.discover(mContext,
                    mVodafoneAccount.getMsisdn(), mLocale, mWifiBearer);
        }
    }

    /**
     * Releases the freeze set before discovery, then compares account types.
     */
    @Override
    protected void msisdnIsChecked() {
        if (mILoginUI != null) {
            mILoginUI.freezeUI( false );
        }

        // Save the current account type.
        int oldAccountType = mVodafoneAccount.getAccountType();

        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "msisdnIsChecked account type: old = " + oldAccountType +
                    " new = " + mAccountType
                    );
        }

        // When the account type has changed, reset the account with the new
        // msisdn, opco and account type.
        if (mAccountType != oldAccountType) {

            // When mAccountType differs from the type stored in the account, the account is
            // cleared before the msisdn, opco and new type are written, and the user goes back one
            // screen. Example: stored 5, mAccountType 2 clears the account, stores type 2 and
            // calls goToPrevious.
            mVodafoneAccount.clear(true);
            mVodafoneAccount.setMsisdn(mMsisdn, false);
            mVodafoneAccount.setOpCo(mOpCo, false);
            mVodafoneAccount.setAccountType(mAccountType);

            if (mILoginUI != null) {
                mILoginUI.goToPrevious();
            }
        }
    }

    /**
     * Empty override, so calls to it do nothing in the login flow.
     */
    @Override
    protected void gotoMsisdnWizard() {
    }

}
