/*
 * Runs the splash and first-use launch sequence as a chain of asynchronous steps. Each step starts
 * a check or a web-service call and registers a BroadcastReceiver for the answer, and that
 * receiver's callback starts the next step. One path through the chain goes: service started,
 * network, SIM present, MCC/MNC, admin user, version, OpCo tags, client status and SIM swap, OpCo
 * support, then validation of a stored sync account or login, migration and sync-client
 * preparation. Paths end in an IFirstUseUI call, a popup whose answer is handled in
 * onActivityResult, or a result sent back to the setup wizard. Results pass between steps through
 * instance fields, and receivers are tracked by flags, so register and unregister calls must pair
 * up.
 */
package com.dalvato.app.service.ws.controller;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.ixvoza.addressbook.R;
import com.ixvoza.seclib.smapi.SmapiLog;
import com.ixvoza.setupwizard.AutoLogin;
import com.ixvoza.setupwizard.SetupWizardDB;
import com.dalvato.app.AppConfig;
import com.dalvato.app.service.VodafoneWebServiceManager;
import com.dalvato.app.service.ws.connector.SsoConnector;
import com.dalvato.service.devices.DeviceComplianceParserConfig;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.service.webservice.VoxWebServiceManager;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.tools.EmailTools;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.tools.TimeOutAsyncTask;
import com.dalvato.vodafoneaddressbookbackup.firstuse.ui.EmailNeeded;
import com.dalvato.vodafoneaddressbookbackup.tools.ErrorDisplayTool;
import com.dalvato.vodafoneaddressbookbackup.tools.LocaleFinderTools;
import com.dalvato.vodafoneaddressbookbackup.tools.VodafoneAccount;
import com.dalvato.vodafoneaddressbookbackup.widget.PopupActivity;

/**
 * Implement the behavior for the splash screen & the first use flow.<br>
 * Depending on application authorization and acceptance it checks :<br>
 *
 * <pre>
 * 	- Sim swap
 * 	- MCC
 * 	- Message info / update version request
 * 	- Exist account
 * 	- Login / password validation
 * </pre>
 */
public class SplashScreenFlowController extends DiscoverController {

    // ------ Log & debug ------
    protected static final String TAG = "SplashScreenFlowController - ";

    // ------- Busy UI --------
    public interface IFirstUseUI {
        /**
         * Called when no usable stored login remains. That happens after a token or MSISDN error
         * popup is accepted, from networkErrorFlagIsChecked when no auto-login is launched, from
         * r3DbFound when the sync account lacks a login or password, and from checkOpcoSupported
         * when no R3, R2 or silent-install route applies.
         */
        public void goToFirstUse();

        /**
         * Called after the email-needed or migration screen returns RESULT_OK, after a successful
         * validation in accessValidated, and from checkForEmailMissing when the prepare reply did
         * not flag a missing email.
         */
        public void goToMain();

        /**
         * Called only with false, from onActivityResult when the first-use or auto-login-failed
         * screen returns result code 1.
         */
        public void goToMain(boolean sendingEnabled);

        /**
         * Reached from checkAdminUsr on API level 17 and later when PhoneStateManager reports a
         * non-admin user; the chain stops there.
         */
        public void goToNonAdminUser();

        /**
         * Reached from checkOpcoSupported when the version reply marked the OpCo as unsupported
         * and the firstuseR3 preference is still true.
         */
        public void goToNonVf();

        public void goToATour();

        /**
         * Reached when the email/password mismatch error popup is answered with RESULT_OK; the
         * stored password has already been reset at that point.
         */
        public void goToFailedLogin();

        public void goToEmail();

        /**
         * Called when the REQUEST_CODE_3G_UNAVAILABLE popup returns Activity.RESULT_OK,
         * immediately followed by cancelExit.
         */
        public void goToSettings();

        /**
         * Chosen by checkTagOpco when the version reply set the shutdown flag; this check comes
         * before every other tag check.
         */
        void goToTagShutdownUser();

        /**
         * Reached when the close-registration popup returns Activity.RESULT_OK.
         */
        void goToTagNoRegisterUser();

        void goToExit();

        /**
         * Exit route used by most refusals and error popups, and by the default case of
         * onActivityResult.
         */
        void cancelExit();

        /**
         * Receives only the error sub-type, from showError(int, int), just before the error popup
         * is shown.
         */
        void setErrorType(int errorSubType);
    }

    // ------ SIM swap ------
    protected boolean mSimSwapped = false;

    // ------ Sim Swap Time out ------
    protected TimeOutAsyncTask mSimSwapTimeoutTask;
    /**
     * Duration given to TimeOutAsyncTask for the SIM swap wait. If no sim-ready broadcast arrives
     * before it expires, onSimSwapTimeout treats the SIM as swapped, and the stored registration
     * is then cleaned.
     */
    protected static final int SIM_SWAP_TIMEOUT = 5000;

    // ------ Sim Swap Intent receiver ------
    protected BroadcastReceiver mSimSwapReceiver = null;
    /**
     * Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
     * registered. For that reason each unregister method here checks its flag first, and each
     * register method checks it so that a second receiver is not added.
     */
    protected boolean mSimSwapReceiverRegistered = false;

    // ------ MCC ------
    protected String mMccMncCode = "";

    // ------ MCC Time out ------
    protected TimeOutAsyncTask mMccTimeoutTask;
    /**
     * Duration given to the MCC/MNC TimeOutAsyncTask, larger than SIM_SWAP_TIMEOUT (60000 against
     * 5000). When it expires, onMccTimeout stops listening and shows a popup instead of continuing
     * the chain.
     */
    protected static final int GET_MCC_TIMEOUT = 60000;

    // ------ MCC Intent receiver ------
    protected BroadcastReceiver mMccReceiver = null;
    /**
     * Set before registering in registerMccReceiver and cleared before unregistering in
     * unregisterMccReceiver.
     */
    protected boolean mMccReceiverRegistered = false;

    // ------ Version ------
    protected int mVersionResult = 0;

    // ------ Version infos ------
    protected BroadcastReceiver mVersionReceiver = null;
    /**
     * versionIsChecked unregisters through this flag as its first step. That covers the direct
     * call from checkVersion, where no receiver was registered.
     */
    protected boolean mVersionReceiverRegistered = false;
    /**
     * Read by VersionReceiver only when the result value is negative; the error is shown and then
     * this field is set back to null.
     */
    protected Bundle mVersionError = null;

    // ------ login ------
    protected int mLoginResult = 0;
    /**
     * Token handed to prepareSyncClient. manageLoginResult sets it from the login reply for
     * account types other than 0, and VanilaMigrationReceiver sets it from the migration reply.
     */
    protected String mLoginToken = null;
    /**
     * loginIsChecked reads the error type and sub-type from this bundle. A null bundle on a failed
     * login leads to the client no-response error.
     */
    protected Bundle mLoginError = null;

    // ------ Intent receiver ------
    protected BroadcastReceiver mLoginReceiver = null;
    protected boolean mLoginReceiverRegistered = false;
    /**
     * Holds the login reply intent while the notify-login call is in flight, so that reply can be
     * processed once the acknowledgement broadcast arrives.
     */
    protected NotifyLoginReceiver mNotifyLoginReceiver = null;
    protected boolean mNotifyLoginReceiverRegistered = false;

    // ------ Intent receiver ------
    protected BroadcastReceiver mSettingsReceiver = null;
    protected boolean mSettingsReceiverRegistered = false;

    // ------ Service ready ------
    protected BroadcastReceiver mServiceReceiver = null;
    /**
     * Tracks the receiver waiting for either of the two service-started actions; serviceIsReady
     * releases it.
     */
    protected boolean mServiceReceiverRegistered = false;

    // ------ Validate Call ------
    protected BroadcastReceiver mValidateReceiver = null;
    protected boolean mValidateReceiverRegistered = false;
    /**
     * Address sent by checkForEmail. It is kept so the already-in-use popup in emailAdded can show
     * it, and it is cleared when the address fails validation.
     */
    String mEmailAddress;
    protected BroadcastReceiver mEmaiReceiver = null;
    protected boolean mEmailReceiverRegistered = false;
    protected Bundle mEmailError = null;
    /**
     * Set from the add-email reply, -1 when the result extra is missing; emailAdded treats only 0
     * as success.
     */
    private int mEmailResult;

    // ------ Prepare ------
    protected int mPrepareResult = 0;
    /**
     * Error from the prepare reply. syncClientIsPrepared shows it and clears it when the result is
     * not 0.
     */
    protected Bundle mPrepareError = null;
    /**
     * Set from the prepare reply, false when the extra is missing. When true, checkForEmailMissing
     * opens the email-needed screen instead of the main screen.
     */
    protected boolean mEmailMissing = false;

    // ------ Prepare Intent receiver ------
    protected BroadcastReceiver mPrepareReceiver = null;
    protected boolean mPrepareReceiverRegistered = false;

    // ------ Migration ------
    protected boolean isInMigration = false;
    /**
     * Cached copy of the firstuseR3 preference (default true), reread by CheckClientStatus and
     * checkOpcoSupported. cleanUserRegistration writes the preference back to true, and a
     * successful setup-wizard run by an admin user writes false.
     */
    protected boolean mfirstuseR3 = true;
    protected boolean vanillamigration = false;
    protected boolean temp_FoundR2 = true;

    // ------ Vanilla Migration Intent receiver ------
    protected BroadcastReceiver mvanilaMigrationReceiver = null;
    protected boolean mvanilaMigrationReceiverRegistered = false;

    // ------ Vanilla Migration ------
    protected int mVanilaMigrationResult = 0;

    /**
     * Taken from the code extra of the migration reply, -1 when missing. popForVanillaUser picks
     * the popup text for 0 or 1 and launches nothing for any other value.
     */
    protected int mVanilaMigrationCode = 0;
    protected Bundle mVMigrationError = null;
    /**
     * Set by CheckClientStatus and r2DbFound, and reset by cleanUserRegistration.
     * checkOpcoSupported tests mR3Found before this flag, so the R3 route wins when both are set.
     */
    public boolean mR2Found = false;
    public boolean mR3Found = false;
    /**
     * From the version reply, defaulting to true when the extra is missing. When version checks
     * are off in AppConfig, VersionReceiver never runs, so this keeps its initial false and
     * checkOpcoSupported takes the not-supported branch.
     */
    public boolean mVersionOpCoSupported = false;
    /**
     * When true, checkTagOpco sends the user to the shutdown screen before close-registration is
     * considered.
     */
    public boolean mVersionShutDown = false;

    /**
     * Also saved to the closeRegistration UI preference by VersionReceiver. When true and no
     * shutdown is set, checkTagOpco shows the closed-registration popup.
     */
    public boolean mVersionCloseRegistration = false;

    protected Bundle mValidateError = null;
    /**
     * From the validate reply, -1 when missing; accessValidated goes to the main screen only on 0.
     */
    protected int mValidateResult = 0;

    /**
     * Service name sent with ssoAuthenticate. checkLogin sets it from the account type and OpCo
     * and leaves it unchanged for combinations it does not list, so the previous value or the
     * empty default is sent.
     */
    public String R2Service = "";

    // ------ Modal popups ------
    public boolean _popupLaunched = false;
    /**
     * Decided in serviceIsReady: true when the setup-wizard record is complete and the app was not
     * started through the wizard intent. mccIsChecked clears it when the stored SIM id differs
     * from the subscriber id. While it is true, checkOpcoSupported prepares the sync client with
     * the wizard credentials.
     */
    private boolean silentInstall = false;
    // Value added service activity sequencer

    public static final int FACTORY_SEQUENCER_ACTIVITY = 1;
    public static final int FACTORY_SEQUENCER_AUTO_LOGIN_ACTIVITY = 2;

    /**
     * Sync username & password
     */

    protected String mSyncUsername;
    /**
     * Sync credentials from the prepare reply, or from the default sync account in validateAccess.
     * syncAccountIsChecked writes them back into the default sync account.
     */
    protected String mSyncPassword;
    /**
     * Token for setup-wizard prepare calls. mccIsChecked reads it from the wizard database on a
     * wizard launch, and checkOpcoSupported copies it from SSoToken_SetupWizard on a silent
     * install.
     */
    protected String mSSOToken;

    // responses of version
    public static String mDescription = "";
    /**
     * Static, so the country code and description from the last version reply are shared by every
     * instance in the process. The country code is also saved as the countryCode preference.
     */
    public static String mCountryCode = "";
    /**
     * OpCo list from the version reply, kept in a static field so code outside this instance can
     * read it.
     */
    public static String[] opcoList;

    /**
     * Default sync account, reloaded with getDefault at each step that needs it. Several steps
     * write its username, password or MSISDN and then save it.
     */
    TVoxSyncAccount account;
    protected String mStatus;
    protected int errorType;
    /**
     * Last error type and sub-type read from an error bundle by emailAdded, accessValidated or
     * showError(Bundle).
     */
    protected int errorSubType;
    /**
     * Resource string chosen by LocaleFinderTools from the MCC/MNC in MccReceiver, then sent with
     * the version check and with each prepare call.
     */
    public String mLanguage;

    protected String mVersionforR3;
    protected String mVersionSaveforR3;

    /**
     * Loaded in versionActionIsDone when still null. CheckClientStatus, checkLogin,
     * networkErrorFlagIsChecked and other steps use it without a null check, so it must be loaded
     * before they run.
     */
    protected VodafoneAccount mVodafoneAccount;

    /**
     * Wizard credentials copied in mccIsChecked while silentInstall is set. The SIM id is compared
     * with the subscriber id, the token and MSISDN feed the silent prepare in checkOpcoSupported,
     * and the email is saved as temp_email in syncAccountIsChecked.
     */
    private String SSoToken_SetupWizard;
    private String IMSI_SetupWizard;
    private String MSISDN_SetupWizard;
    private String EMAIL_SetupWizard;



    /**
     * Request codes given to popups and child screens. onActivityResult switches on them together
     * with error constants, so every value used as a case label there must differ from the other
     * labels or the switch will not compile.
     */
    public static final int REQUEST_CODE_FIRSTUSE = 101;
    /**
     * Result code that onActivityResult treats as the cancel answer. It is distinct from
     * Activity.RESULT_CANCELED (0), which the close-registration popup case handles separately.
     */
    public static int CANCEL_BUTTON = 1001;
    public static final int REQUEST_CODE_POPUP_NEW_CRITICAL = 102;
    public static final int REQUEST_CODE_POPUP_NEW_MAJOR = 103;
    public static final int REQUEST_CODE_SERVICE_UNAVAILABLE = 104;
    public static final int REQUEST_CODE_3G_UNAVAILABLE = 105;
    public static final int REQUEST_CODE_AUTO_LOGIN_FAILED = 106;
    public static final int REQUEST_CODE_MIGRATION = 107;
    public static final int REQUEST_CODE_EMAIL_MISSING = 108;
    public static final int REQUEST_CODE_NETWORK_ERROR = 109;
    public static final int REQUEST_CODE_DEVICE_NOT_COMPLIANT = 110;
    public static final int REQUEST_CODE_DEVICE_HAS_NO_SIM = 114;
    public static final int REQUEST_CODE_NO_NETWORK = 115;
    public static final int REQUEST_CODE_POPUP_ACCOUNT_LOCKED = 116;
    public static final int REQUEST_CODE_EMAIL_NOT_VALID = 117;
    public static final int REQUEST_CODE_POPUP_VANILLA = 118;
    public static final int REQUEST_CODE_PASSWORD_MISMATCH = 119;
    public static final int REQUEST_CODE_GET_MCCMNC_TIMEOUT = 120;
    public static final int REQUEST_CODE_NON_VODAFONE_SCREEN = 121;
    public static final int REQUEST_CODE_NON_ADMIN_SCREEN = 122;
    public static final int REQUEST_CODE_TAG_SHUTDOWN_SCREEN = 123;
    public static final int REQUEST_CODE_TAG_NON_REGISTER_SCREEN = 124;
    public static final int REQUEST_CODE_TAG_NON_REGISTER_POPUP = 125;
    public static final int REQUEST_CODE_MAIN_ACTIVITY = 1620;

    /**
     * Holds -1, the same value as Activity.RESULT_OK. onActivityResult compares against both
     * names, and emailAdded passes this one to setResult.
     */
    public static int RESULT_OK = -1;
    public static boolean showMain = false;

    protected static final int DELAY_OF_30_DAYS = 30;
    /**
     * Created in every constructor. The flow uses it for simple notifications; the new-version
     * download goes through a static SyncManager call instead.
     */
    SyncManager mSyncManager;
    /**
     * Set only by the email-needed constructor. checkForEmail freezes this UI during the add-email
     * request, and EmailResponseReceiver unfreezes it when the reply arrives.
     */
    protected EmailNeededUI m_EmailNeededUI;

    /**
     * Constructor
     */
    public SplashScreenFlowController(Context ctx) {
        // Minimal form: mActivity, mIFirstUseUI and m_EmailNeededUI stay unset, and the saved
        // preference flags are not read.
        this.mContext = ctx;
        mSyncManager = new SyncManager();
    }

    /**
     * Callback used by the add-email request to block and then release user input while the
     * request is in flight.
     */
    public interface EmailNeededUI {
        public void freezeUi(boolean isFreez);

    }

    /**
     * Constructor
     */
    public SplashScreenFlowController(Context a_context, Activity a_Activity, EmailNeededUI a_EmailNeededUI) {
        // Sets the activity and EmailNeededUI but not mIFirstUseUI. The IFirstUseUI calls, each
        // guarded by a null check, are therefore skipped for this form, and the saved UI flags are
        // not loaded.
        mContext = a_context;
        mActivity = a_Activity;
        m_EmailNeededUI = a_EmailNeededUI;
        mSyncManager = new SyncManager();
    }

    /**
     * Constructor
     */
    public SplashScreenFlowController(Context a_Context, Activity a_Activity,
                                      IFirstUseUI a_IFirstUseUI) {
        // The only constructor that sets the start flow id and loads the saved accountExist,
        // tcAccepted and passcodeSent flags from the UI preferences, each defaulting to false.
        mContext = a_Context;
        mActivity = a_Activity;
        mIFirstUseUI = a_IFirstUseUI;
        mSyncManager = new SyncManager();
        // Set start flow id (Normal flow)
        mFlowId = ErrorDisplayTool.SPLASH;
        // Read saved values (if exist)
        mAccountExist = PreferencesManager.getBoolean(mContext,
                PreferencesManager.PREFS_UI_NAME,
                "accountExist", false);
        mTcAccepted = PreferencesManager.getBoolean(mContext,
                PreferencesManager.PREFS_UI_NAME,
                "tcAccepted", false);
        mPasscodeSent = PreferencesManager.getBoolean(mContext,
                PreferencesManager.PREFS_UI_NAME,
                "passcodeSent", false);
    }

    /**
     * On pause
     */
    public void onPause() {
    }

    /**
     * On destroy :<br>
     * Unregister any listener and cancel the time outs.
     */
    public void onDestroy() {
        // Every release goes through a flag-checked unregister method, so this may be called at
        // any point in the flow even if some receivers were never registered. Both timers are
        // cancelled so neither can fire after the screen is gone.
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "onDestroy");
        }
        // Unregister listener
        unregisterLoginReceiver();
        unregisterMccReceiver();
        unregisterMsisdnReceiver();
        unregisterServiceReceiver();
        unregisterSimSwapReceiver();
        unregisterVersionReceiver();
        unregisterEmailResponseReceiver();
        unregisterNotifyLoginReceiver();
        unregisterValidateReceiver();
        unregisterEmailResponseReceiver();
        unregisterPrepareReceiver();
        cancelSimSwapTimeout();
        cancelMccTimeout();
    }

    /**
     * On activity result :<br>
     * Manage result code from child activities.
     *
     * @param a_RequestCode
     * @param a_ResultCode
     * @param a_Data
     */
    public void onActivityResult(int a_RequestCode, int a_ResultCode,
                                 Intent a_Data) {

        // Cleared first because the popup that set it has now been answered, which lets showError
        // raise the next popup.
        _popupLaunched = false;

        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "onActivityResult req : " + a_RequestCode
                    + ", res : " + a_ResultCode);
        }
        // The first groups are keyed by error sub-type constants of the web-service managers, the
        // rest by this class's REQUEST_CODE_ values. Any request code without a label falls to the
        // default case and exits through cancelExit.
        switch (a_RequestCode) {
            case VoxWebServiceManager.ERROR_LOGIN_MSISDN_NOT_REGISTERED:
            case VoxWebServiceManager.ERROR_INVALID_TOKEN:
            case VoxWebServiceManager.ERROR_LOGIN_MSISDN_DONT_MATCH:
            case VoxWebServiceManager.ERROR_MSISDN_DONT_MATCH_CURRENT:
            case VoxWebServiceManager.ERROR_EMAIL_NOT_VERIFIED:
            case VodafoneWebServiceManager.ERROR_VODA_POL4112003:
                // Accepting resets the stored password and clears the default sync account, then
                // restarts first use; any other answer exits.
                if (a_ResultCode == RESULT_OK) {
                    mVodafoneAccount.resetPassword();
                    TVoxSyncAccount.clearDefault(mContext, 0);
                    if (mIFirstUseUI != null) {
                        mIFirstUseUI.goToFirstUse();
                    }
                } else {
                    if (mIFirstUseUI != null) {
                        mIFirstUseUI.cancelExit();
                    }
                }
                break;

            case VoxWebServiceManager.ERROR_EMAIL_NOT_FOUND:
            case VodafoneWebServiceManager.ERROR_VODA_POL4124:
                if (a_ResultCode == RESULT_OK) {
                    // Accepting clears the stored account, with false for the POL4124 code and
                    // true for the other code, and clears the default sync account in both cases.
                    // No UI call follows, and refusing does nothing.
                    if (a_RequestCode == VodafoneWebServiceManager.ERROR_VODA_POL4124) {

                        mVodafoneAccount.clear(false);
                    } else {
                        mVodafoneAccount.clear(true);
                    }
                    TVoxSyncAccount.clearDefault(mContext, 0);
                }
                break;
            case VoxWebServiceManager.ERROR_EMAIL_PASSWORD_MISMATCH:
                // The password is reset whatever the answer; RESULT_OK opens the failed-login
                // screen and any other answer exits.
                mVodafoneAccount.resetPassword();
                if (a_ResultCode == RESULT_OK) {
                    if (mIFirstUseUI != null) {
                        mIFirstUseUI.goToFailedLogin();
                    }
                } else {

                    if (mIFirstUseUI != null) {
                        mIFirstUseUI.cancelExit();
                    }
                }
                break;
            case REQUEST_CODE_FIRSTUSE:
            case REQUEST_CODE_AUTO_LOGIN_FAILED:
                // Success here is result code 1 rather than RESULT_OK (-1). It leads to the main
                // screen with sending disabled; every other result exits.
                if (a_ResultCode == 1) {
                    if (mIFirstUseUI != null) {
                        mIFirstUseUI.goToMain(false);
                    }
                } else {
                    if (AppConfig.DEBUG)
                        Log.d("VODAFONEBACKUP", "SplashScreenFlowController - exit application");
                    if (mIFirstUseUI != null) {
                        mIFirstUseUI.cancelExit();
                    }
                }
                break;

            // Both update popups share the yes branch, which starts the download. Only refusal
            // differs: refusing the optional update continues with versionActionIsDone, while
            // refusing the critical one exits.
            case REQUEST_CODE_POPUP_NEW_CRITICAL:
            case REQUEST_CODE_POPUP_NEW_MAJOR:
                // Yes
                if (a_ResultCode == RESULT_OK) {

                    // Start download
                    SyncManager.startDownloadNewVersion(mContext);

                    // The logged event name depends on the request code. The third argument is
                    // empty once SmapiLog.checkFirstStart is set, and first-start otherwise.
                    if (AppConfig.ENABLE_SMAPI) {
                        if (a_RequestCode == REQUEST_CODE_POPUP_NEW_CRITICAL)
                            SmapiLog
                                    .createClientLog(
                                            "click-update-madatory",
                                            "client-welcome",
                                            SmapiLog.checkFirstStart ? ""
                                                    : "first-start",
                                            "client-welcome", false, null);
                        else
                            SmapiLog
                                    .createClientLog(
                                            "click-update-optional",
                                            "client-welcome",
                                            SmapiLog.checkFirstStart ? ""
                                                    : "first-start",
                                            "client-welcome", false, null);
                    }

                }
                // no
                else {
                    if (a_RequestCode == REQUEST_CODE_POPUP_NEW_MAJOR) {
                        versionActionIsDone();
                        if (AppConfig.ENABLE_SMAPI) {
                            SmapiLog
                                    .createClientLog(
                                            "click-update-optional-skipped",
                                            "client-welcome",
                                            SmapiLog.checkFirstStart ? ""
                                                    : "first-start",
                                            "client-welcome", false, null);
                        }

                    } else {
                        if (mIFirstUseUI != null) {
                            mIFirstUseUI.cancelExit();
                        }
                    }
                }
                break;

            // Only Activity.RESULT_OK acts: settings are opened and cancelExit follows at once.
            // Other results leave the screen as it is.
            case REQUEST_CODE_3G_UNAVAILABLE:
                // Go to Settings
                if (a_ResultCode == Activity.RESULT_OK) {
                    if (mIFirstUseUI != null) {
                        mIFirstUseUI.goToSettings();
                    }
                    if (mIFirstUseUI != null) {
                        mIFirstUseUI.cancelExit();
                    }
                }
                break;

            // RESULT_OK goes to the main screen and CANCEL_BUTTON exits. Any other result, such as
            // Activity.RESULT_CANCELED, triggers no action.
            case REQUEST_CODE_MIGRATION:
            case REQUEST_CODE_EMAIL_MISSING:
                if (a_ResultCode == Activity.RESULT_OK) {
                    if (mIFirstUseUI != null) {
                        mIFirstUseUI.goToMain();
                    }
                } else if (a_ResultCode == CANCEL_BUTTON) {
                    if (mIFirstUseUI != null) {
                        mIFirstUseUI.cancelExit();
                    }
                }
                break;
            // Whatever the answer, the flow resumes at the step after the network-error check.
            case REQUEST_CODE_NETWORK_ERROR:
                networkErrorFlagIsChecked();
                break;
            // The not-compliant popup only informs the user; whatever the answer, the flow
            // continues through deviceCompliancyChecked to the MCC check.
            case REQUEST_CODE_DEVICE_NOT_COMPLIANT:
                deviceCompliancyChecked();
                break;

            case REQUEST_CODE_DEVICE_HAS_NO_SIM:
            case REQUEST_CODE_NO_NETWORK:
                if (mIFirstUseUI != null) {
                    mIFirstUseUI.cancelExit();
                }
                break;
            case REQUEST_CODE_POPUP_ACCOUNT_LOCKED:
                if (mIFirstUseUI != null) {
                    mIFirstUseUI.cancelExit();
                }
                break;

            // Closing the migration popup shown by popForVanillaUser continues to the
            // missing-email check.
            case REQUEST_CODE_POPUP_VANILLA:
                checkForEmailMissing();
                break;

            // Answer to the wrong-credential popup raised in accessValidated. The registration is
            // cleaned, and after the background wipe the flow re-enters checkOpcoSupported.
            case REQUEST_CODE_PASSWORD_MISMATCH:
                if (AppConfig.ENABLE_SMAPI) {
                    java.util.HashMap<String, String> m_HashMap_tag = new java.util.HashMap<String, String>();
                    m_HashMap_tag.put("event-tags",
                            "user-validation");
                    m_HashMap_tag
                            .put("event-action", "client-cleaned");

                    SmapiLog.createInternalEvent(
                            mContext.getString(R.string.des_auth_client_cleaned),
                            "client-authentication", false,
                            m_HashMap_tag);
                }
                cleanUserRegistration();
                break;

            // CANCEL_BUTTON exits; any other answer retries the flow from CheckClientStatus.
            case REQUEST_CODE_TAG_NON_REGISTER_SCREEN:
                if (a_ResultCode == CANCEL_BUTTON) {
                    if (mIFirstUseUI != null) {
                        mIFirstUseUI.cancelExit();
                    }
                } else {
                    CheckClientStatus();
                }
                break;

            // Three answers are handled: RESULT_OK opens the no-register screen, CANCEL_BUTTON
            // exits, and 0 opens the learn-more address in a browser and finishes the activity.
            // Other results do nothing.
            case REQUEST_CODE_TAG_NON_REGISTER_POPUP:
                if (a_ResultCode == Activity.RESULT_OK) {

                    if (mIFirstUseUI != null) {
                        mIFirstUseUI.goToTagNoRegisterUser();
                    }
                } else if (a_ResultCode == CANCEL_BUTTON) {
                    if (mIFirstUseUI != null) {
                        mIFirstUseUI.cancelExit();
                    }

                } else {
                    if (a_ResultCode == 0) {
                        // A value with neither the https nor the http prefix gets the plain http
                        // prefix, so Uri.parse yields a web scheme that ACTION_VIEW can open.
                        String url = mActivity.getString(R.string.learnmoreurl);
                        if (!(url.startsWith("https://") || url
                                .startsWith("http://")))
                            url = "http://" + url;
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        mActivity.startActivity(intent);
                        mActivity.finish();

                    }
                }
                break;

            default:
                if (AppConfig.DEBUG)
                    Log.d("VODAFONEBACKUP", "SplashScreenFlowController - default case exit from application");
                if (mIFirstUseUI != null) {
                    mIFirstUseUI.cancelExit();
                }
                break;

        }
    }

    /**
     * Check Sim Swap
     */
    protected void checkSimSwap() {
        // The receiver is registered before PhoneStateManager is asked for the swap state, so the
        // answer broadcast has a listener; the timer starts afterwards. Whichever of the broadcast
        // or the timeout comes first calls simSwapIsChecked.
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "checkSimSwap");
        }

        // Check status of sim swap
        registerSimSwapReceiver();
        PhoneStateManager.getSimSwap(mContext);
        launchSimSwapTimeout();
    }

    /**
     * Callback Sim Swap is checked
     */
    protected void simSwapIsChecked() {
        // Stops listening and cancels the timer before acting. A swap or a timeout cleans the
        // registration, whose background task ends in checkOpcoSupported; no swap goes straight to
        // checkOpcoSupported, so both routes meet there.
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "simSwapIsChecked");
        }

        unregisterSimSwapReceiver();
        cancelSimSwapTimeout();

        // Is sim swap
        if (mSimSwapped) {
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP", TAG + "simSwap Is True.");
            }
            if (AppConfig.ENABLE_SMAPI) {


                // Report DES
                java.util.HashMap<String, String> m_HashMap_tag = new java.util.HashMap<String, String>();

                m_HashMap_tag.put("event-tags",
                        "sim_changed");
                m_HashMap_tag
                        .put("event-action", "client-cleaned");

                SmapiLog.createInternalEvent(
                        mContext.getString(R.string.des_wel_client_cleaned),
                        "client-welcome", false,
                        m_HashMap_tag);
            }
            // Reset before cleaning so that the next check starts from false.
            mSimSwapped = false;

            // Clear application
            cleanUserRegistration();
        }
        // If no sim swap
        else {

            if (AppConfig.DEBUG) {

                Log.d("VODAFONEBACKUP", TAG + "simSwap Is false.");
            }
            checkOpcoSupported();
        }
    }

    /**
     * Check if MCC or IMSI has changed
     */
    protected void checkMCC() {
        // Same pattern as checkSimSwap: register, ask PhoneStateManager, then start the timer.
        // MccReceiver or onMccTimeout decides what follows.
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "checkMCC");
        }
        // Check status of MCC
        registerMccReceiver();
        PhoneStateManager.getSimMccMnc(mContext);

        /** Time out starting for MCC */
        launchMCCTimeout();

    }

    /**
     * Callback for MCC is checked
     */
    protected void mccIsChecked() {
        // Branches on how the app was started. A setup-wizard intent skips the admin and version
        // checks and prepares the sync client at once with the wizard's token and MSISDN.
        // Otherwise the wizard data is checked against the current SIM, and the chain continues
        // with the admin check.
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "mccIsChecked");
        }
        unregisterMccReceiver();
        cancelMccTimeout();
        /*
         * Auto login called from setup wizard
         */
        if (AutoLogin.setupWizardIntentCall) {
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP", TAG + "prepareSyncClientmLanguage "
                        + mLanguage);
            }
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP", TAG + "prepareSyncClientmSSOToken ***");
            }
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP", TAG + "prepareSyncClientmMsisdn "
                        + mMsisdn);
            }
            // Registered before the request so that the reply reaches PrepareReceiver and then
            // syncClientIsPrepared.
            registerPrepareReceiver();
            SetupWizardDB credential = SetupWizardDB
                    .getAutoLoginCredential(mContext);
            mSSOToken = credential.getmToken();
            mMsisdn = credential.getmMsisdn();
            EMAIL_SetupWizard = credential.getmEmail();

            VodafoneWebServiceManager.prepareSyncClient(mContext, mSSOToken,
                    mMsisdn, mLanguage, false);

        } else {
            if (silentInstall) {
                SetupWizardDB credential = SetupWizardDB
                        .getAutoLoginCredential(mContext);
                MSISDN_SetupWizard = credential.getmMsisdn();
                EMAIL_SetupWizard = credential.getmEmail();
                SSoToken_SetupWizard = credential.getmToken();
                IMSI_SetupWizard = credential.getmSIM_ID();

                // If IMSI entered in setup wizard db is same as
                // subscriber id
                // then perform silent install or else clear setup
                // wizard db

                TelephonyManager mTelManager = (TelephonyManager) mContext
                        .getSystemService(Context.TELEPHONY_SERVICE);

                // The stored SIM id is compared with the current subscriber id, ignoring case.
                // Example: stored id A and current id B lead to deleteAll and silentInstall false,
                // so checkOpcoSupported will not use those credentials; equal ids keep both.
                if (!(IMSI_SetupWizard.equalsIgnoreCase(mTelManager.getSubscriberId()))) {
                    SetupWizardDB.deleteAll(mContext);
                    silentInstall = false;
                }
            }
            checkAdminUsr();
        }
    }

    /**
     * Check if Admin user or not.
     */
    public void checkAdminUsr() {
        // The admin test runs on API level 17 and later only; older devices go straight to the
        // version check. A non-admin user stops the chain at the non-admin screen.
        if (android.os.Build.VERSION.SDK_INT >= 17) {
            if (PhoneStateManager.isAdminUser(mContext)) {
                if (AppConfig.DEBUG) {
                    Log.d("VODAFONEBACKUP", "SplashScreenFlowController - AdminUser");
                }
                checkVersion(mMccMncCode);
            } else {
                if (AppConfig.DEBUG) {
                    Log.d("VODAFONEBACKUP", "SplashScreenFlowController - goToNonAdminUser");
                }


                if (mIFirstUseUI != null) {
                    mIFirstUseUI.goToNonAdminUser();
                }
            }
        } else {
            checkVersion(mMccMncCode);
        }
    }

    /**
     * Check Version
     */
    public void checkVersion(String MccMncCode) {
        // With version checks off in AppConfig, versionIsChecked runs at once with mVersionResult
        // still 0, so the flow continues to versionActionIsDone. The OpCo-supported, shutdown and
        // close-registration fields then keep their initial false.
        if (AppConfig.CHECK_VERSION_AT_ALL_LAUNCH) {
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP", TAG + "checkVersion" + MccMncCode);
            }
            registerVersionReceiver();

            VodafoneWebServiceManager.checkVersion(mContext, MccMncCode, mLanguage);
        } else {
            versionIsChecked();
        }
    }

    /**
     * Callback for Version is checked
     */
    protected void versionIsChecked() {

        // Unregistering first releases the receiver after a reply. On the direct call from
        // checkVersion nothing was registered, and the flag turns the call into a no-op.
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "versionIsChecked");

        }
        // Release Intent receiver
        unregisterVersionReceiver();

        // 0 continues the chain. 1 and 2 raise the critical and the optional update popups, and
        // the flow resumes in onActivityResult. Other values match no case, so nothing further
        // happens here. VersionReceiver handles negative values itself by showing the error.
        switch (mVersionResult) {
            case 0:

                // Client is up to date
                versionActionIsDone();

                break;

            case 1:

                // New version available (Major)
                _popupLaunched = true;
                // _popupLaunched is raised before launching so that showError will not open an
                // error popup over the update prompt.
                PopupActivity.launchPopupNoTitle(
                        mActivity,
                        mActivity.getString(R.string.update_critical_text,
                                mDescription), R.string.button_yes,
                        R.string.button_no, REQUEST_CODE_POPUP_NEW_CRITICAL);
                break;
            case 2:

                // New version available (no Major)
                _popupLaunched = true;
                PopupActivity.launchPopupNoTitle(
                        mActivity,
                        mActivity.getString(R.string.update_available_text,
                                mDescription), R.string.button_yes,
                        R.string.button_no, REQUEST_CODE_POPUP_NEW_MAJOR);
                break;
        }
    }

    /**
     * Process actions of version :<br>
     * load the account if needed, then check the OpCo tags.
     */
    protected void versionActionIsDone() {

        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "versionActionIsDone");
        }

        // The stored account is loaded lazily here, which is why the later steps that use it must
        // come after this method.
        if (mVodafoneAccount == null) {
            mVodafoneAccount = VodafoneAccount.getVodafoneAccount(mContext);
        }
        // Check OpCo usable
        checkTagOpco();

    }

    /**
     * check if user is shutDown
     */
    protected void checkTagOpco() {
        // Shutdown is checked before close-registration; only when both are false does the flow
        // continue to CheckClientStatus.
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "checkTagOpco");
        }

        if (mVersionShutDown) {

            if (mIFirstUseUI != null) {
                mIFirstUseUI.goToTagShutdownUser();
            }

        } else if (mVersionCloseRegistration) {

            // The answer to this popup is handled under REQUEST_CODE_TAG_NON_REGISTER_POPUP in
            // onActivityResult.
            PopupActivity
                    .launchPopup(
                            mActivity,
                            R.string.closepopuptitle,
                            mContext.getString(R.string.closepopuptext),
                            R.string.noregisterbutton_ok,
                            R.string.noregsiter_alertbutton_learnmore,
                            REQUEST_CODE_TAG_NON_REGISTER_POPUP);

        } else {
            CheckClientStatus();
        }
    }

    /**
     * Check account type (vanilla or group)
     */
    protected void checkLogin() {
        // Type 0 asks for migration; other types authenticate through ssoAuthenticate with a
        // service name chosen from the type and the OpCo.
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "checkLogin");
        }

        // Compared with equals and equalsIgnoreCase below, so the stored OpCo must not be null for
        // the non-zero types.
        String m_local_OpCo = mVodafoneAccount.getOpCo();

        // Migration sends the username and password of the default sync account together with the
        // stored MSISDN and OpCo; VanilaMigrationReceiver handles the reply.
        if (mVodafoneAccount.getAccountType() == 0) {

            // ask for vanilla migration

            registerVanilaMigrationReceiver();

            account = TVoxSyncAccount.getDefault(mContext, 0);

            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP", TAG + "vanila migration");
            }

            VodafoneWebServiceManager.vanilaMigration(mContext,
                    account.Username, account.Password, mVodafoneAccount.getMsisdn(),
                    m_local_OpCo);

        } else {

            // Worked choices: type 2 with OpCo FR gives NWAB. Type 2 with DE skips this test, and
            // the next one sets CONTACTS. Type 1 or 4 gives CONTACTS whatever the OpCo. Type 3
            // with FR leaves R2Service as it was.
            if (mVodafoneAccount.getAccountType() == 2) {
                if (AppConfig.DEBUG) {
                    Log.d("VODAFONEBACKUP", TAG + "Webfederated"
                    );
                }

                if (!m_local_OpCo.equals("DE"))
                    R2Service = "NWAB";
            }

            if (m_local_OpCo.equalsIgnoreCase("DE")
                    || (mVodafoneAccount.getAccountType() == 1)
                    || mVodafoneAccount.getAccountType() == 4) {
                if (AppConfig.DEBUG) {
                    Log.d("VODAFONEBACKUP", TAG + "Webfederated or typeGroup"
                    );
                }

                R2Service = "CONTACTS";
            }

            // The reply goes through LoginReceiver to notifyLogin, then manageLoginResult, then
            // loginIsChecked.
            registerLoginReceiver();
            VodafoneWebServiceManager.ssoAuthenticate(mContext,
                    mVodafoneAccount.getUsername(),
                    mVodafoneAccount.getPassword(),
                    mVodafoneAccount.getOpCo(),
                    mVodafoneAccount.getMsisdn(), R2Service);

        }
    }

    /**
     * Callback for login is checked
     */
    protected void loginIsChecked() {
        // A negative result is a failure, and a result of 0 or more continues to prepareSyncClient
        // with the token stored by manageLoginResult.
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "loginIsChecked");
        }

        // Login error occurs
        if (mLoginResult < 0) {

            // Check if error = bad account
            if (mLoginError != null) {

                int errorType = mLoginError
                        .getInt("retparametererrortype");
                int errorSubType = mLoginError
                        .getInt("retparametererrorsubtype");
                // Only this error type and sub-type pair wipes the registration, and the wipe's
                // background task resumes at checkOpcoSupported. Other errors go to
                // showErrorFromBundle, and a missing bundle shows the client no-response error.
                if (errorType == VodafoneWebServiceManager.ERROR_TYPE_VODA && errorSubType == VodafoneWebServiceManager.ERROR_VODA_POL4112003) {
                    // Send log if activated
                    if (AppConfig.ENABLE_SMAPI) {

                        java.util.HashMap<String, String> m_HashMap_tag = new java.util.HashMap<String, String>();
                        m_HashMap_tag.put("event-tags",
                                "bad-authentication");
                        m_HashMap_tag.put("event-action",
                                "client-cleaned");

                        SmapiLog.createInternalEvent(
                                mContext.getString(R.string.des_wel_client_cleaned
                                ), mContext.toString(), false,
                                m_HashMap_tag);

                    }

                    // Clean user data
                    cleanUserRegistration();
                } else {
                    // Show error and quit
                    showErrorFromBundle(mLoginError);
                }
            } else {
                // Show unknown error
                showError(VodafoneWebServiceManager.ERROR_TYPE_CLIENT, VoxWebServiceManager.ERROR_SERVER_NO_RESPONSE);
            }

        } else {
            // Prepare Contact Sync Client
            prepareSyncClient();
        }
    }

    /**
     * Callback for MSISDN is checked
     */
    @Override
    protected void msisdnIsChecked() {
        // Overrides the superclass callback. An empty or null MSISDN shows the service-unavailable
        // popup; otherwise networkErrorFlagIsChecked runs, which stores the MSISDN in the account
        // if it has none.
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "msisdnIsChecked");
        }

        unregisterMsisdnReceiver();

        if (TextUtils.isEmpty(mMsisdn)) {
            // Quit service and show dialog box
            PopupActivity.launchPopupNoNegative(mActivity,
                    R.string.service_unavailable_title,
                    R.string.service_unavailable, R.string.button_ok,
                    REQUEST_CODE_SERVICE_UNAVAILABLE);
        } else {
            // Reset network error to start
            networkErrorFlagIsChecked();
        }
    }

    /**
     * Check Service
     */
    public void checkService() {
        // Only registers the listener; serviceIsReady follows when either service-started
        // broadcast arrives. A broadcast sent before this registration is not received.
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "startService");
        }

        // Start service
        registerServiceReceiver();
    }

    // checks if setup wizard db contains the correct content
    private boolean setupWizardDBChecked() {
        // Returns true only for a record with non-empty MSISDN and SIM id. An incomplete record is
        // deleted and false returned, and no record at all gives false without deleting anything.
        boolean mReset = false;
        SetupWizardDB credential = SetupWizardDB
                .getAutoLoginCredential(mContext);
        if (credential != null)
            if (credential.getmMsisdn() == null
                    || credential.getmMsisdn().length() == 0
                    || credential.getmSIM_ID() == null
                    || credential.getmSIM_ID().length() == 0) {
                SetupWizardDB.deleteAll(mContext);

            } else
                mReset = true;
        return mReset;
    }

    /**
     * Callback Service is ready
     */
    protected void serviceIsReady() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "serviceIsReady");
        }

        unregisterServiceReceiver();

        // setupWizardDBChecked runs first in this condition, so an incomplete record is deleted
        // even on a wizard launch. Silent install needs a complete record and a launch that is not
        // the wizard intent; every other case initialises the security library instead.
        if (setupWizardDBChecked() == true && !AutoLogin.setupWizardIntentCall) {
            silentInstall = true;
        } else {
            silentInstall = false;
            AutoLogin.initializeSecLib(mContext);
        }
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "setupWizardDBCheck:" + silentInstall);
        }

        // Whatever the silent-install outcome, the chain continues with the network, SIM and MCC
        // checks.
        checkNetworkConnected();
    }

    /**
     * Callback Sync Account is checked
     */
    protected void syncAccountIsChecked() {
        // End of the prepare path: the default sync account is updated, and then the flow either
        // reports to the setup wizard or continues to the migration popup or the email check.
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "syncAccountIsChecked");
        }

        // Get existed sync account
        account = TVoxSyncAccount.getDefault(mContext, 0);

        // During migration, the sync account's credentials move into the stored account and are
        // blanked on the sync account, and accountExist is recorded as true.
        if (isInMigration) {
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP", TAG + "isInMigration is true");
            }
            // get password and username here
            if (account != null)
            {
                if (!TextUtils.isEmpty(account.Username)
                        && !TextUtils.isEmpty(account.Password)) {
                    mVodafoneAccount.setCredentials(account.Username, account.Password);
                    account.Username = null;
                    account.Msisdn = null;
                    account.Password = null;
                    account.save(mContext);
                }
                PreferencesManager
                        .setBoolean(
                                mContext,
                                PreferencesManager.PREFS_UI_NAME,
                                "accountExist",
                                true);

            }
        }

        // Runs after the migration block, so the saved sync account ends up holding the
        // credentials from the prepare reply. Nothing is saved when no default sync account
        // exists.
        if (account != null) {
            account.Username = mSyncUsername;
            account.Password = mSyncPassword;
            account.save(mContext);
        }

        // Both wizard routes keep the wizard email as temp_email and delete the wizard database,
        // so the wizard credentials serve a single run.
        if (silentInstall || AutoLogin.setupWizardIntentCall) {
            PreferencesManager.setString(mContext,
                    PreferencesManager.PREFS_UI_NAME,
                    "temp_email", EMAIL_SetupWizard);
            SetupWizardDB.deleteAll(mContext);
            if (AppConfig.DEBUG) {
                Log.d(TAG, "Setup wizard DB deleted");
            }
        }
        // A wizard launch by an admin user ends here: firstuseR3 is set false, success is
        // reported, a notification is shown and the sync launch broadcast is sent, with no
        // IFirstUseUI call. A wizard launch by a non-admin user falls through to the else branch.
        if (AutoLogin.setupWizardIntentCall && PhoneStateManager.isAdminUser(mContext)) {
            PreferencesManager.setBoolean(mContext,
                    PreferencesManager.PREFS_NAME,
                    "firstuseR3", false);

            AutoLogin.sendResult("Success", "0",
                    "Setup was successfull");
            // send internal event logs
            if (AppConfig.ENABLE_SMAPI) {
                if (AppConfig.DEBUG)
                    Log.d("VODAFONEBACKUP", TAG + "SW_FINISH4");
                java.util.HashMap<String, String> m_HashMap_tag = new java.util.HashMap<String, String>();
                m_HashMap_tag.put("intent-referer", getApplicationName());
                m_HashMap_tag.put("sw-result", "Success");
                m_HashMap_tag.put("sw-result-code", "0");
                m_HashMap_tag.put("sw-result-desc",
                        "Setup was successfull");


                SmapiLog.createClientLog("sw-finish", "setup-wizard", "",
                        "setup-wizard", true, m_HashMap_tag);


            }
            mSyncManager.showSimpleNotification(mContext,
                    mContext.getResources().getString(R.string.sync_will_start_soon));
            Intent mIntent = new Intent(AutoLogin.SYNC_LAUNCH);
            mContext.sendBroadcast(mIntent);
        } else {
            // check if vanilla user

            if (mVodafoneAccount.getAccountType() == 0) {
                // Type 0 accounts see the migration popup first; its answer leads to
                // checkForEmailMissing, as for the other types.
                popForVanillaUser();
            } else {
                // check if missing email address
                checkForEmailMissing();
            }
        }
    }

    protected void popForVanillaUser() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "popup For Vanilla User");
        }
        // Code 0 and code 1 pick different texts, both filled with the stored MSISDN; both popups
        // return under REQUEST_CODE_POPUP_VANILLA.
        switch (mVanilaMigrationCode) {
            case 0:
                PopupActivity.launchPopupNoTitle(
                        mActivity,
                        mContext.getString(
                                R.string.popup_migrate_migrateuser,
                                mVodafoneAccount.getMsisdn()),
                        R.string.button_ok, 0, REQUEST_CODE_POPUP_VANILLA);
                break;
            case 1:
                PopupActivity.launchPopupNoTitle(
                        mActivity,
                        mContext.getString(R.string.popup_migrate_newuser,
                                mVodafoneAccount.getMsisdn()),
                        R.string.button_ok, 0,
                        REQUEST_CODE_POPUP_VANILLA);

                break;

        }

    }

    protected void checkForEmailMissing() {

        // Reflects the email-missing flag of the last prepare reply; the email-needed screen
        // returns under REQUEST_CODE_EMAIL_MISSING.
        if (mEmailMissing) {
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP", TAG + "checkForEmailMissing = true ");
            }
            EmailNeeded.launchEmailNeeded(mActivity,
                    REQUEST_CODE_EMAIL_MISSING);
        } else {
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP",
                        TAG + "checkForEmailMissing = false(move to MainMenu Screen)");
            }

            // goto main screen
            if (mIFirstUseUI != null) {
                mIFirstUseUI.goToMain();
            }

        }
    }

    /**
     * Prepare Sync Client
     */
    protected void prepareSyncClient() {
        // Uses mLoginToken, so it must follow a successful login or migration reply; the reply
        // goes to PrepareReceiver and then syncClientIsPrepared.
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "prepareSyncClient");
        }

        // Login succeed : prepare client to synchronize
        registerPrepareReceiver();
        VodafoneWebServiceManager.prepareSyncClient(mContext, mLoginToken,
                mVodafoneAccount.getMsisdn(), mLanguage, false);
    }

    /**
     * Callback Sync Client is Ready
     */
    protected void syncClientIsPrepared(Intent intent) {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "syncClientIsPrepared");
        }

        // Release Intent receiver
        unregisterPrepareReceiver();

        // Only 0 counts as prepared. The CRID from the reply is saved for event logging when
        // logging is enabled, then syncAccountIsChecked takes over.
        if (mPrepareResult == 0) {

            if (AppConfig.ENABLE_SMAPI) {
                SmapiLog.saveCrid(mContext,
                        intent.getStringExtra("retparametercrid"));

            }

            syncAccountIsChecked();
        } else {
            // Show bad prepare error
            showError(mPrepareError);
            mPrepareError = null;
        }
    }

    /**
     * Check Network error
     */
    protected void checkNetworkErrorFlag() {
        // The flag is read once and reset at once, so the popup appears on one launch only. The
        // popup text depends on whether an account exists, and its answer resumes at
        // networkErrorFlagIsChecked.
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "checkNetworkErrorFlag");
        }
        // Look at register flag (if it needs to display a message)
        if (PreferencesManager.getBoolean(mContext, PreferencesManager.PREFS_NAME,
                "networkerrorflag", false)) {
            // Reset network error flag
            PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_NAME,
                    "networkerrorflag", false);

            // Display popup
            if (mAccountExist) {
                PopupActivity.launchPopupNoTitle(mActivity,
                        R.string.popup_network_error_reg_ok, R.string.button_ok, 0,
                        REQUEST_CODE_NETWORK_ERROR);

            } else {
                PopupActivity.launchPopupNoTitle(mActivity,
                        R.string.popup_network_error_reg_ko, R.string.button_ok, 0,
                        REQUEST_CODE_NETWORK_ERROR);
            }
        } else {
            // No network error flag
            networkErrorFlagIsChecked();
        }
    }

    /**
     * Check Device Compliancy
     */
    protected void checkDeviceCompliancy() {

        // Only check device compliancy one time
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "checkDeviceCompliancy");
        }

        // Stays true unless the parse completes and reports non-compliance. In that case the
        // popup, answered in onActivityResult, takes over the continuation, so
        // deviceCompliancyChecked is not called twice.
        boolean bCompliant = true;
        boolean bAlreadyChecked = PreferencesManager.getBoolean(
                mContext, PreferencesManager.PREFS_NAME,
                "devicecompliancechecked", false);
        if (!bAlreadyChecked) {

            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP", TAG + "serviceIsReady: checking device compliancy.");
            }
            // Written before the parse, so the check runs at most once per install, even when the
            // parse throws. An exception leaves bCompliant true and the flow continues.
            PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_NAME,
                    "devicecompliancechecked", true);

            // An exception here must not stop the rest of the flow
            try {
                // check device
                DeviceComplianceParserConfig compliance = new DeviceComplianceParserConfig(
                        mContext);
                compliance.loadAndParse();
                if (!compliance.isCompliant(mContext)) {
                    if (AppConfig.DEBUG) {
                        Log.d("VODAFONEBACKUP", TAG + "checkDeviceCompliancy: device NOT compliant");
                    }
                    PopupActivity.launchPopup(
                            mActivity,
                            0,
                            mContext.getString(R.string.error_device_not_compliant),
                            R.string.button_ok, 0,
                            REQUEST_CODE_DEVICE_NOT_COMPLIANT);
                    bCompliant = false;
                }
            } catch (Exception e) {
                Log.e("VODAFONEBACKUP", TAG + "checkDeviceCompliancy: exception", e);
            }
        }
        if (bCompliant) {
            deviceCompliancyChecked();
        }
    }

    /**
     * Device compliancy is checked
     */
    protected void deviceCompliancyChecked() {
        // Continues to the MCC check; called directly when compliant and from onActivityResult
        // after the not-compliant popup.
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "deviceCompliancyChecked");
        }
        // Progress - check Mcc/Mnc
        checkMCC();
    }

    /**
     * The Network error flag is checked
     */
    protected void networkErrorFlagIsChecked() {

        // Saves the MSISDN, OpCo and account type, adjusts credentials by type, and then either
        // auto-logs in after a migration or opens first use.
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "networkErrorFlagIsChecked (save account type)");
        }
        boolean launchAutoLogin = false;
        // The MSISDN is written only when the account lacks one, while OpCo and account type are
        // overwritten each time.
        if (!mVodafoneAccount.containsMsisdn()) {
            // Save MSISDN
            mVodafoneAccount.setMsisdn(mMsisdn, false);
        }

        // Save OpCo
        mVodafoneAccount.setOpCo(mOpCo, false);

        // Save account type
        mVodafoneAccount.setAccountType(mAccountType);

        // Save credential for web federated account type
        if (mAccountExist) {
            // Type 2 keeps the existing password under the new username, and type 4 stores the
            // username with an empty password. Other types, and runs with no existing account,
            // leave the credentials alone.
            if (2 == mAccountType) {
                // keep password
                mVodafoneAccount.setCredentials(mUsername,
                        mVodafoneAccount.getPassword());
            }

            // Save credential for group account type
            if (4 == mAccountType) {
                // reset password
                mVodafoneAccount.setCredentials(mUsername, "");
            }
        }
        // In migration, the sync account's credentials move into the stored account and are
        // blanked and saved on the sync account before auto-login.
        if (isInMigration) {
            account = TVoxSyncAccount.getDefault(mContext, 0);

            if (account != null) {

                if (!TextUtils.isEmpty(account.Username)
                        && !TextUtils.isEmpty(account.Password)) {
                    mVodafoneAccount.setCredentials(account.Username, account.Password);
                    launchAutoLogin = true;
                    account.Username = null;
                    account.Msisdn = null;
                    account.Password = null;
                    account.save(mContext);
                    PreferencesManager
                            .setBoolean(
                                    mContext,
                                    PreferencesManager.PREFS_UI_NAME,
                                    "accountExist",
                                    true);
                }

            }
        }
        // Example: isInMigration true with both a username and a password on the sync account
        // gives checkLogin; a missing password, or no migration, gives first use.
        if (launchAutoLogin) {
            checkLogin();
        } else {
            // Go to launch first use activity
            if (mIFirstUseUI != null) {
                mIFirstUseUI.goToFirstUse();
            }
        }
    }

    /**
     * Clean user registration on clients folders.
     */
    protected void cleanUserRegistration() {
        // The wipe runs on a background task whose onPostExecute continues the flow. The flags and
        // the preference below are set right away on the calling thread, so when this runs on the
        // main thread they are in place before onPostExecute, which also runs there.
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "cleanUserRegistration");
        }

        // clean folder in background
        ClearVoxAccountAsyncTask clearVoxAccountTask = new ClearVoxAccountAsyncTask();
        clearVoxAccountTask.execute();
        mR2Found = false;
        mR3Found = false;

        // Clean sim swap status
        PhoneStateManager.resetSimSwap(mContext);
        // Writing firstuseR3 true makes checkOpcoSupported, re-entered after the wipe on an
        // unsupported OpCo, show the non-supported screen instead of cleaning again.
        PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_NAME,
                "firstuseR3", true);
    }

    /**
     * Raw AsyncTask: doInBackground wipes the stored account and the default sync account off the
     * main thread, and onPostExecute on the main thread resumes with checkOpcoSupported. The
     * result passed along is null.
     */
    private class ClearVoxAccountAsyncTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object... arg0) {
            Object object = null;

            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP", TAG + "ClearVoxAccountAsyncTask");
            }

            mVodafoneAccount.clear(true);
            TVoxSyncAccount.clearDefault(mContext, 0);

            return object;
        }

        @Override
        protected void onPostExecute(Object result) {

            // Continue with OpCo support checking
            checkOpcoSupported();
        }
    }

    /**
     * Keeps at most one timer: a new TimeOutAsyncTask is started only when none is held, and
     * otherwise the existing one is reset. cancelSimSwapTimeout sets the field back to null, so
     * the next launch creates a fresh timer.
     */
    protected void launchSimSwapTimeout() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "launchSimSwapTimeout");
        }
        // Launch SIM swap time out
        if (mSimSwapTimeoutTask == null) {
            mSimSwapTimeoutTask = new TimeOutAsyncTask(SIM_SWAP_TIMEOUT,
                    new TimeOutAsyncTask.TimeOutCallback() {

                        @Override
                        public void onTimeout() {
                            onSimSwapTimeout();
                        }
                    });
            mSimSwapTimeoutTask.start();
        } else {
            mSimSwapTimeoutTask.reset();
        }
    }

    public void cancelSimSwapTimeout() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "cancelSimSwapTimeout");
        }
        if (mSimSwapTimeoutTask != null) {
            mSimSwapTimeoutTask.cancel();
            mSimSwapTimeoutTask = null;
        }
    }

    /**
     * Example: the sim-ready broadcast never arrives. After SIM_SWAP_TIMEOUT this sets
     * mSimSwapped, and simSwapIsChecked cleans the registration exactly as for a real swap.
     */
    public void onSimSwapTimeout() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "onSimSwapTimeout");
        }

        // A time out is handled as a sim swap
        mSimSwapped = true;
        simSwapIsChecked();
    }

    // -------------- Receivers ----------------

    /**
     * BroadcastReceiver which catches notifications about availability of IMSI
     * & MCC.<br>
     * For processing sim swap ("simswap" intent extra)
     */
    protected class SimSwapReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP", TAG + "SimSwapReceiver - onReceive");
            }

            if ("com.dalvato.service.vodafoneaddressbookbackup.simready"
                    .equalsIgnoreCase(intent.getAction())) {
                // The swap state comes from the simswap extra, false when it is absent.
                mSimSwapped = intent.getBooleanExtra(
                        "simswap", false);
                if (AppConfig.DEBUG) {
                    Log.d("VODAFONEBACKUP", TAG + "mSimSwapped = "
                            + mSimSwapped);
                }
                simSwapIsChecked();
            }
        }
    }

    protected void registerSimSwapReceiver() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "registerSimSwapReceiver");
        }

        // One receiver for the sim-ready action; a second call while registered does nothing.
        if (!mSimSwapReceiverRegistered) {
            mSimSwapReceiver = new SimSwapReceiver();
            IntentFilter iFilter = new IntentFilter(
                    "com.dalvato.service.vodafoneaddressbookbackup.simready");
            registerAppReceiver(mSimSwapReceiver, iFilter);
            mSimSwapReceiverRegistered = true;
        }
    }

    protected void unregisterSimSwapReceiver() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "unregisterSimSwapReceiver");
        }
        if (mSimSwapReceiverRegistered) {
            mContext.unregisterReceiver(mSimSwapReceiver);
            mSimSwapReceiver = null;
            mSimSwapReceiverRegistered = false;
        }
    }

    // ------ MCC ------
    protected void launchMCCTimeout() {
        // Same one-timer rule as launchSimSwapTimeout: create and start when none is held,
        // otherwise reset the running one.
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "launchMCCTimeout");
        }
        // Launch MCC time out
        if (mMccTimeoutTask == null) {
            mMccTimeoutTask = new TimeOutAsyncTask(GET_MCC_TIMEOUT,
                    new TimeOutAsyncTask.TimeOutCallback() {

                        @Override
                        public void onTimeout() {
                            onMccTimeout();
                        }
                    });
            mMccTimeoutTask.start();
        } else {
            mMccTimeoutTask.reset();
        }
    }

    public void cancelMccTimeout() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "cancelMccTimeout");
        }
        if (mMccTimeoutTask != null) {
            mMccTimeoutTask.cancel();
            mMccTimeoutTask = null;
        }
    }

    public void onMccTimeout() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "onMccTimeout");
        }

        // Stops listening before the popup, so a late MCC reply cannot restart the chain while the
        // popup is up. The popup's request code has no case label of its own in onActivityResult.
        unregisterMccReceiver();
        cancelMccTimeout();

        // Unable to get mcc/mnc
        PopupActivity.launchPopupNoTitle(mActivity,
                R.string.splash_mccmnc_timeout_text, R.string.button_ok, 0,
                REQUEST_CODE_GET_MCCMNC_TIMEOUT);
    }

    /**
     * BroadcastReceiver which catches notifications about availability of
     * MCC/MNC
     */
    protected class MccReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP", TAG + "MccReceiver - onReceive");
            }
            // Accepts either the mccmncresult or the mccresult action. The code is stored, saved
            // as the simmccmnc preference and turned into mLanguage, and then the no-argument
            // mccIsChecked continues the chain.
            if ("com.dalvato.service.vodafoneaddressbookbackup.mccmncresult"
                    .equalsIgnoreCase(intent.getAction())
                    || "com.dalvato.service.vodafoneaddressbookbackup.mccresult"
                    .equalsIgnoreCase(intent.getAction())) {
                mMccMncCode = intent
                        .getStringExtra("x-mccmnc");
                if (AppConfig.DEBUG) {
                    Log.d("VODAFONEBACKUP", TAG + "MccReceiver - onReceive mMccMncCode" + mMccMncCode);
                }
                PreferencesManager.setString(mContext,
                        PreferencesManager.PREFS_UI_NAME,
                        "simmccmnc", mMccMncCode);

                // Initialize look and feel depending local
                mLanguage = mContext.getString(
                        LocaleFinderTools.getLocaleFromMCC(mMccMncCode));

                // Notify MCC is checked
                mccIsChecked();
            }
        }
    }

    protected void registerMccReceiver() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "registerMccReceiver");
        }

        // The filter names only the mccmncresult action.
        if (!mMccReceiverRegistered) {
            mMccReceiverRegistered = true;
            mMccReceiver = new MccReceiver();
            IntentFilter iFilter = new IntentFilter(
                    "com.dalvato.service.vodafoneaddressbookbackup.mccmncresult");
            registerAppReceiver(mMccReceiver, iFilter);
        }
    }

    protected void unregisterMccReceiver() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "unregisterMccReceiver");
        }

        if (mMccReceiverRegistered) {
            mMccReceiverRegistered = false;
            mContext.unregisterReceiver(mMccReceiver);
            mMccReceiver = null;
        }
    }

    // ------ Version infos ------

    /**
     * BroadcastReceiver which catches notifications about Version (after call
     * to check version)
     */
    protected class VersionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Several receivers listen on RESPONSE_CALL_WS. A connectorName other than version is
            // ignored, while a reply without a connectorName extra, or with a null one, is
            // accepted.
            if (VodafoneWebServiceManager.RESPONSE_CALL_WS
                    .equalsIgnoreCase(intent.getAction())) {
                if (AppConfig.DEBUG) {
                    Log.d("VODAFONEBACKUP", TAG + "VersionReceiver - onReceive");
                }

                if (intent.hasExtra("connectorName")) {
                    String connectorName = intent.getStringExtra("connectorName");
                    if ((connectorName != null)
                            && (!connectorName.equalsIgnoreCase("version"))) {
                        if (AppConfig.DEBUG) {
                            Log.d("VODAFONEBACKUP_SRV", TAG + "onReceive Bad connector : "
                                    + connectorName);
                        }
                        return;
                    }
                }

                // A missing result defaults to -1 and takes the error branch. A missing
                // OpCo-supported extra defaults to true, and missing shutdown or
                // close-registration extras default to false.
                mVersionResult = intent.getIntExtra(
                        "retparametervalue", -1);
                mVersionOpCoSupported = intent
                        .getBooleanExtra(
                                "retparameteropcosupported",
                                true);

                mVersionCloseRegistration = intent.getBooleanExtra("retparametercloseregistration", false);

                PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_UI_NAME,
                        "closeRegistration", mVersionCloseRegistration);

                mVersionShutDown = intent
                        .getBooleanExtra(
                                "retparametershutdown",
                                false);
                // The basic-auth login and password are written into static fields of
                // SsoConnector, visible to every user of that class in the process.
                SsoConnector.mBasicAuthLogin = intent.getStringExtra("retparameterbasicauthlogin");
                SsoConnector.mBasicAuthPassword = intent.getStringExtra("retparameterbasicauthpassword");

                mDescription = intent
                        .getStringExtra("retparameterdescription");
                mCountryCode = intent.getStringExtra("retparametercc");

                // save the cc.
                PreferencesManager.setString(mContext, PreferencesManager.PREFS_UI_NAME,
                        "countryCode", mCountryCode);

                opcoList = intent
                        .getStringArrayExtra("retparameteropcolist");
                // Save error
                mVersionError = intent
                        .getBundleExtra("retparametererror");

                // Zero or more continues through versionIsChecked, which also unregisters this
                // receiver. A negative result shows the stored error and clears it.
                if (mVersionResult >= 0) {

                    // Continue processing version
                    versionIsChecked();
                } else {

                    if (AppConfig.DEBUG) {
                        Log.d("VODAFONEBACKUP", TAG + "VersionReceiver - mResult error");
                    }
                    showError(mVersionError);
                    mVersionError = null;
                }
            }

        }
    }

    protected void registerVersionReceiver() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "registerVersionReceiver");
        }

        if (!mVersionReceiverRegistered) {
            mVersionReceiver = new VersionReceiver();
            IntentFilter iFilter = new IntentFilter(
                    VodafoneWebServiceManager.RESPONSE_CALL_WS);
            registerAppReceiver(mVersionReceiver, iFilter);
            mVersionReceiverRegistered = true;
        }
    }

    protected void unregisterVersionReceiver() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "unregisterVersionReceiver");
        }

        if (mVersionReceiverRegistered) {
            mContext.unregisterReceiver(mVersionReceiver);
            mVersionReceiver = null;
            mVersionReceiverRegistered = false;
        }
    }

    /**
     * BroadcastReceiver which catches notifications about login
     */
    protected class LoginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP", TAG + "LoginReceiver - onReceive");
            }
            if (VodafoneWebServiceManager.RESPONSE_CALL_WS
                    .equalsIgnoreCase(intent.getAction())) {
                if (intent.hasExtra("connectorName")) {
                    String connectorName = intent.getStringExtra("connectorName");
                    // Accepts the ssoauth, abauth and ssoauthonwifi connectors, or a reply with no
                    // connector name.
                    if ((connectorName != null)
                            && (!connectorName.equalsIgnoreCase("ssoauth"))
                            && !(connectorName.equalsIgnoreCase("abauth"))
                            && !(connectorName.equalsIgnoreCase("ssoauthonwifi"))) {
                        if (AppConfig.DEBUG) {
                            Log.d("VODAFONEBACKUP_SRV", TAG + "onReceive Bad connector : "
                                    + connectorName);
                        }
                        return;
                    }
                }

                // Unregisters before notifyLogin, so a later reply on the same action is not taken
                // as a second login result.
                unregisterLoginReceiver();
                notifyLogin(intent);
            }
        }
    }

    private class NotifyLoginReceiver extends BroadcastReceiver {
        /**
         * The login reply kept until the notify-login acknowledgement arrives; the acknowledgement
         * itself is not parsed.
         */
        public Intent mIntentLoginResult;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP", TAG + "NotifyLoginReceiver - onReceive");
            }
            if (VodafoneWebServiceManager.RESPONSE_CALL_WS
                    .equalsIgnoreCase(intent.getAction())) {
                if (intent.hasExtra("connectorName")) {
                    String connectorName = intent.getStringExtra("connectorName");
                    if ((connectorName != null)
                            && (!connectorName.equalsIgnoreCase("notifylogin"))) {
                        if (AppConfig.DEBUG) {
                            Log.d("VODAFONEBACKUP_SRV", TAG + "onReceive Bad connector : "
                                    + connectorName);
                        }
                        return;
                    }
                }

                unregisterNotifyLoginReceiver();
                // Processes the stored login reply, not the acknowledgement just received.
                manageLoginResult(mIntentLoginResult);
            }
        }
    }

    public void registerLoginReceiver() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "registerLoginReceiver");
        }

        if (!mLoginReceiverRegistered) {
            mLoginReceiver = new LoginReceiver();
            IntentFilter iFilter = new IntentFilter(
                    VodafoneWebServiceManager.RESPONSE_CALL_WS);
            registerAppReceiver(mLoginReceiver, iFilter);
            mLoginReceiverRegistered = true;
        }
    }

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
     * @param a_Intent
     */
    private void manageLoginResult(Intent a_Intent) {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "manageLoginResult");
        }
        // A missing result defaults to -1, which loginIsChecked treats as a failure.
        mLoginResult = a_Intent.getIntExtra("retparameterresult", -1);
        mLoginError = a_Intent.getBundleExtra("retparametererror");
        // For type 0, mLoginToken keeps the value it already had, such as the token stored by
        // VanilaMigrationReceiver.
        if (mVodafoneAccount.getAccountType() != 0)
            mLoginToken = a_Intent.getStringExtra("retparametervalue");

        loginIsChecked();
    }

    /**
     * Notify a login result to the back-end web-service
     *
     * @param a_IntentLoginResult
     */
    private void notifyLogin(Intent a_IntentLoginResult) {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "notifyLogin");
        }

        // Types other than 0 report the login outcome first, and the stored reply is processed
        // when that call answers. Type 0 processes the reply at once.
        if (mVodafoneAccount.getAccountType() != 0) {
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP", TAG + "notifyLogin for group and we fereadted account");
            }
            // register a NotifyLoginReceiver
            registerNotifyLoginReceiver(a_IntentLoginResult);

            // A missing result extra counts as 0 here and is reported as success.
            int result = a_IntentLoginResult.getIntExtra(
                    "retparameterresult", 0);

            VodafoneWebServiceManager.notifyLogin(mContext, mVodafoneAccount.getMsisdn(), result >= 0);
        } else {
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP", TAG + "notifyLogin N/A for vanilla plus account");
            }
            manageLoginResult(a_IntentLoginResult);
        }
    }

    /**
     * @param a_IntentLoginResult
     */
    private void registerNotifyLoginReceiver(Intent a_IntentLoginResult) {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "registerNotifyLoginReceiver");
        }

        // Because of the flag, a call made while already registered keeps the first stored intent.
        if (!mNotifyLoginReceiverRegistered) {
            mNotifyLoginReceiver = new NotifyLoginReceiver();
            mNotifyLoginReceiver.mIntentLoginResult = a_IntentLoginResult;
            IntentFilter iFilter = new IntentFilter(
                    VodafoneWebServiceManager.RESPONSE_CALL_WS);
            registerAppReceiver(mNotifyLoginReceiver, iFilter);
            mNotifyLoginReceiverRegistered = true;
        }
    }

    private void unregisterNotifyLoginReceiver() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "unregisterNotifyLoginReceiver");
        }

        if (mNotifyLoginReceiverRegistered) {
            mContext.unregisterReceiver(mNotifyLoginReceiver);
            mNotifyLoginReceiver = null;
            mNotifyLoginReceiverRegistered = false;
        }
    }

    /**
     * BroadcastReceiver which catches notifications about service availability
     */
    protected class ServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP", TAG + "ServiceReceiver - onReceive");
            }
            // Uses case-sensitive equals on the two actions registered in registerServiceReceiver;
            // either one means the service is ready.
            if ("com.dalvato.app.service.vodafoneaddressbookbackup.service.started".equals(intent.getAction())
                    || "com.dalvato.app.service.vodafoneaddressbookbackup.yes.service.started".equals(intent
                    .getAction())) {
                serviceIsReady();
            }
        }
    }

    protected void registerServiceReceiver() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "registerServiceReceiver");
        }

        if (!mServiceReceiverRegistered) {
            mServiceReceiver = new ServiceReceiver();
            IntentFilter iFilter = new IntentFilter(
                    "com.dalvato.app.service.vodafoneaddressbookbackup.service.started");
            iFilter.addAction("com.dalvato.app.service.vodafoneaddressbookbackup.yes.service.started");
            registerAppReceiver(mServiceReceiver, iFilter);
            mServiceReceiverRegistered = true;
        }
    }

    protected void unregisterServiceReceiver() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "unregisterServiceReceiver");
        }

        if (mServiceReceiverRegistered) {
            mContext.unregisterReceiver(mServiceReceiver);
            mServiceReceiver = null;
            mServiceReceiverRegistered = false;
        }
    }

    /**
     * BroadcastReceiver which catches notifications about prepare
     */
    protected class PrepareReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (VodafoneWebServiceManager.RESPONSE_CALL_WS.equalsIgnoreCase(intent.getAction())) {
                if (AppConfig.DEBUG) {
                    Log.d("VODAFONEBACKUP", TAG + "PrepareReceiver - onReceive");
                }
                if (intent.hasExtra("connectorName")) {
                    String connectorName = intent.getStringExtra("connectorName");
                    if ((connectorName != null) && (!connectorName.equalsIgnoreCase("prepare"))) {
                        if (AppConfig.DEBUG) {
                            Log.d("VODAFONEBACKUP_SRV", TAG + "onReceive Bad connector : " + connectorName);
                        }
                        return;
                    }
                }
                // A missing result defaults to -1, which syncClientIsPrepared treats as a failure.
                mPrepareResult = intent.getIntExtra("retparameterresult", -1);


                mSyncUsername = intent.getStringExtra("retparameterusername");
                mSyncPassword = intent.getStringExtra("retparameterpassword");
                mEmailMissing = intent.getBooleanExtra("retparameteremailmissing", false);


                if (AppConfig.DEBUG) {
                    Log.d("VODAFONEBACKUP", TAG + "--> STEP prepare: prepare result = " + mPrepareResult);
                    Log.d("VODAFONEBACKUP", TAG + "--> STEP prepare: sync username = " + mSyncUsername);
                    Log.d("VODAFONEBACKUP", TAG + "--> STEP prepare: sync password = ***");
                    Log.d("VODAFONEBACKUP",
                            TAG + "--> STEP prepare: email missing = " + mEmailMissing);


                }

                // Get error (if exists)
                mPrepareError = intent.getBundleExtra("retparametererror");
                // All fields are copied before this call, which reads them and also unregisters
                // this receiver.
                syncClientIsPrepared(intent);
            }
        }
    }

    protected void registerPrepareReceiver() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "registerPrepareReceiver");
        }

        if (!mPrepareReceiverRegistered) {
            mPrepareReceiver = new PrepareReceiver();
            IntentFilter iFilter = new IntentFilter(
                    VodafoneWebServiceManager.RESPONSE_CALL_WS);
            registerAppReceiver(mPrepareReceiver, iFilter);
            mPrepareReceiverRegistered = true;
        }
    }

    protected void unregisterPrepareReceiver() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "unregisterPrepareReceiver");
        }

        if (mPrepareReceiverRegistered) {
            mContext.unregisterReceiver(mPrepareReceiver);
            mPrepareReceiver = null;
            mPrepareReceiverRegistered = false;
        }
    }

    /**
     * BroadcastReceiver which catches notifications about vanila migration
     */

    protected class VanilaMigrationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (VodafoneWebServiceManager.RESPONSE_CALL_WS.equalsIgnoreCase(intent.getAction())) {
                if (AppConfig.DEBUG) {
                    Log.d("VODAFONEBACKUP", TAG + "VanilaMigrationReceiver - onReceive");
                }
                if (intent.hasExtra("connectorName")) {
                    String connectorName = intent.getStringExtra("connectorName");
                    if ((connectorName != null) && (!connectorName.equalsIgnoreCase("migration"))) {
                        if (AppConfig.DEBUG) {
                            Log.d("VODAFONEBACKUP_SRV", TAG + "onReceive Bad connector : " + connectorName);
                        }
                        return;

                    }
                }
                // Release Intent receiver
                unregisterVanilaMigrationReceiver();
                // The result defaults to -1 and the code to -1 when missing.
                mVanilaMigrationResult = intent.getIntExtra("retparameterresult", -1);

                mVanilaMigrationCode = intent.getIntExtra("code", -1);

                if (AppConfig.DEBUG) {
                    Log.d("VODAFONEBACKUP", TAG + "--> STEP migration: migration result = "
                            + mVanilaMigrationResult + " " + mVanilaMigrationCode);
                }

                // Error routing: client type with sub-type 210 cleans the registration. Client 65
                // or 70, and internal 3, show the popup_vanilla_user popup. Client 200 shows the
                // period-over popup, and everything else goes to showErrorFromBundle. A negative
                // result without an error bundle leads nowhere further.
                if (mVanilaMigrationResult < 0) {

                    Bundle error = intent
                            .getBundleExtra("retparametererror");
                    if (error != null) {
                        int errorType = error
                                .getInt("retparametererrortype");
                        int errorSubType = error
                                .getInt("retparametererrorsubtype");

                        if (errorType == VodafoneWebServiceManager.ERROR_TYPE_CLIENT && errorSubType == 210) {
                            // Send log if activated
                            if (AppConfig.ENABLE_SMAPI) {

                                java.util.HashMap<String, String> m_HashMap_tag = new java.util.HashMap<String, String>();
                                m_HashMap_tag.put("event-tags",
                                        "migration-crid-mismatch");
                                m_HashMap_tag.put("event-action",
                                        "client-cleaned");

                                SmapiLog.createInternalEvent(
                                        mContext.getString(R.string.des_wel_client_cleaned
                                        ), mContext.toString(), false,
                                        m_HashMap_tag);

                            }

                            // Clean user data
                            cleanUserRegistration();

                        } else if (errorType == VodafoneWebServiceManager.ERROR_TYPE_CLIENT
                                && (errorSubType == 65 || errorSubType == 70)) {

                            // This popup and the two below return under
                            // REQUEST_CODE_SERVICE_UNAVAILABLE.
                            PopupActivity.launchPopupNoTitle(
                                    mActivity,
                                    R.string.popup_vanilla_user,
                                    R.string.button_ok, 0,
                                    REQUEST_CODE_SERVICE_UNAVAILABLE);
                        } else if (errorType == VodafoneWebServiceManager.ERROR_TYPE_INTERNAL && errorSubType == 3) {
                            PopupActivity.launchPopupNoTitle(
                                    mActivity,
                                    R.string.popup_vanilla_user,
                                    R.string.button_ok, 0,
                                    REQUEST_CODE_SERVICE_UNAVAILABLE);
                        } else if (errorType == VodafoneWebServiceManager.ERROR_TYPE_CLIENT && errorSubType == 200) {
                            PopupActivity.launchPopupNoTitle(
                                    mActivity,
                                    R.string.popup_migration_period_over,
                                    R.string.button_ok, 0,
                                    REQUEST_CODE_SERVICE_UNAVAILABLE);
                        } else {
                            // Show migration error
                            showErrorFromBundle(error);
                        }

                    }
                } else {

                    // Success marks the run as a migration, which networkErrorFlagIsChecked and
                    // syncAccountIsChecked test. The SSO token from the reply is kept for
                    // prepareSyncClient.
                    isInMigration = true;

                    mLoginToken = intent.getStringExtra("retparametersso");

                    if (AppConfig.DEBUG) {
                        Log.d("VODAFONEBACKUP", TAG + "--> STEP migration: SSOToken = ***");
                    }

                    // proceed to Prepare client sync
                    migrationIsChecked();

                }
            }
        }
    }

    protected void registerVanilaMigrationReceiver() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "registerVanilaMigrationReceiver");
        }

        if (!mvanilaMigrationReceiverRegistered) {
            mvanilaMigrationReceiver = new VanilaMigrationReceiver();
            IntentFilter iFilter = new IntentFilter(
                    VodafoneWebServiceManager.RESPONSE_CALL_WS);
            registerAppReceiver(mvanilaMigrationReceiver, iFilter);
            mvanilaMigrationReceiverRegistered = true;
        }
    }

    protected void unregisterVanilaMigrationReceiver() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "unregisterVanilaMigrationReceiver");
        }

        if (mvanilaMigrationReceiverRegistered) {
            mContext.unregisterReceiver(mvanilaMigrationReceiver);
            mvanilaMigrationReceiver = null;
            mvanilaMigrationReceiverRegistered = false;
        }
    }

    // ------ Sync Account ------
    protected class ValidateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (VodafoneWebServiceManager.RESPONSE_CALL_WS.equalsIgnoreCase(intent.getAction())) {
                if (AppConfig.DEBUG) {
                    Log.d("VODAFONEBACKUP", TAG + "ValidateReceiver - onReceive");
                }
                if (intent.hasExtra("connectorName")) {
                    String connectorName = intent.getStringExtra("connectorName");
                    if ((connectorName != null)
                            && (!connectorName.equalsIgnoreCase("validate"))) {
                        if (AppConfig.DEBUG) {
                            Log.d("VODAFONEBACKUP_SRV", TAG + "onReceive Bad connector : "
                                    + connectorName);
                        }
                        return;
                    }
                }

                if (AppConfig.DEBUG) {
                    Log.d("VODAFONEBACKUP_SRV", TAG + "validate result ");
                }

                // A missing result defaults to -1. accessValidated, called next, unregisters this
                // receiver.
                mValidateResult = intent
                        .getIntExtra(
                                "retparameterresult",
                                -1);
                mValidateError = intent
                        .getBundleExtra("retparametererror");

                accessValidated(intent);
            }
        }
    }

    protected void registerValidateReceiver() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "registerValidateReceiver");
        }

        if (!mValidateReceiverRegistered) {
            mValidateReceiver = new ValidateReceiver();
            IntentFilter iFilter = new IntentFilter(
                    VodafoneWebServiceManager.RESPONSE_CALL_WS);
            registerAppReceiver(mValidateReceiver, iFilter);
            mValidateReceiverRegistered = true;
        }
    }

    protected void unregisterValidateReceiver() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "unregisterValidateReceiver");
        }

        if (mValidateReceiverRegistered) {
            mValidateReceiverRegistered = false;
            mContext.unregisterReceiver(mValidateReceiver);
            mValidateReceiver = null;
        }
    }

    /**
     * Empty override: the superclass hook does nothing in this flow.
     */
    @Override
    protected void gotoMsisdnWizard() {

    }

    /**
     * Continues a successful migration directly to sync-client preparation with the token just
     * stored.
     */
    protected void migrationIsChecked() {
        prepareSyncClient();
    }

    public void checkForEmail(String mEmail) {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "onNextClick");
        }

        mEmailAddress = mEmail;
        // An address failing the check is cleared and reported as not valid. Otherwise the
        // add-email request is sent with the saved token and the default sync account credentials,
        // so a default sync account must exist.
        if (!EmailTools.isEmailValidAndLowercase(mEmailAddress)) {
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP", TAG + "onSendClick - invalid email - " + mEmailAddress);
            }
            mEmailAddress = null;
            showError(
                    VodafoneWebServiceManager.ERROR_TYPE_CLIENT,
                    VoxWebServiceManager.ERROR_EMAIL_NOT_VALID
            );
        } else if (TextUtils.isEmpty(mEmailAddress)) {
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP", TAG + "onSendClick - username empty");
            }
            // show Error message
            showError(VodafoneWebServiceManager.ERROR_TYPE_CLIENT,
                    VoxWebServiceManager.ERROR_NO_EMAIL
            );
        } else {
            // The token comes from the token UI preference and is null when none is saved.
            mToken = PreferencesManager
                    .getString(mContext, PreferencesManager.PREFS_UI_NAME,
                            "token", null);
            registerEmailResponseReceiver();
            // to freeze ui while processing the request
            if (m_EmailNeededUI != null)
                m_EmailNeededUI.freezeUi(true);
            account = TVoxSyncAccount.getDefault(mContext, 0);
            VodafoneWebServiceManager.AddEmail(mContext, mEmailAddress,
                    account.Username, account.Password, mToken);

        }
    }

    public void registerEmailResponseReceiver() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "registerEmailResponseReceiver");
        }

        if (!mEmailReceiverRegistered) {
            mEmaiReceiver = new EmailResponseReceiver();
            IntentFilter iFilter = new IntentFilter(
                    VodafoneWebServiceManager.RESPONSE_CALL_WS);
            registerAppReceiver(mEmaiReceiver, iFilter);
            mEmailReceiverRegistered = true;
        }
    }

    public void unregisterEmailResponseReceiver() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "unregisterEmailResponseReceiver");
        }

        if (mEmailReceiverRegistered) {
            mContext.unregisterReceiver(mEmaiReceiver);
            mEmaiReceiver = null;
            mEmailReceiverRegistered = false;
        }
    }

    /**
     * Forward the result or error of the add email request to the UI
     */
    protected void emailAdded() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "emailAdded");
        }
        // Result 0 finishes the screen with RESULT_OK (-1). A failure without a bundle shows the
        // generic error through showError(0, 0). Sub-type 1019 gets a popup naming the address
        // with request code 112, and other errors go through showError before the bundle is
        // cleared.
        if (mEmailResult == 0) {
            if (AppConfig.DEBUG)
                Log.d("VODAFONEBACKUP_SRV", TAG + "move to login screen : ");
            mActivity.setResult(RESULT_OK);
            mActivity.finish();


        } else if (mEmailError == null) {
            showError(mEmailError);
        } else {
            errorType = mEmailError
                    .getInt("retparametererrortype");
            errorSubType = mEmailError
                    .getInt("retparametererrorsubtype");

            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP_SRV", TAG + "Error type & subtype(EmailAdded) : "
                        + errorType + " " + errorSubType);
            }

            if (errorSubType == 1019) {
                PopupActivity.launchPopup(
                        mActivity,
                        0,
                        mActivity.getString(R.string.popup_email_already_in_use,
                                mEmailAddress), R.string.button_ok, 0,
                        112);
            } else {
                // Display error
                showError(mEmailError);
                mEmailError = null;
            }
        }
    }

    /**
     * @param errorBundle
     */
    private void showError(Bundle errorBundle) {
        // A null bundle becomes showError(0, 0); otherwise the type and sub-type are read and kept
        // in the fields.
        if (errorBundle == null) {
            showError(0, 0);
        } else {
            errorType = errorBundle
                    .getInt("retparametererrortype");
            errorSubType = errorBundle
                    .getInt("retparametererrorsubtype");
            if (AppConfig.DEBUG) {
                Log.d(TAG, "setupwizard call:" + AutoLogin.setupWizardIntentCall +
                        "error typr:" + errorType + "error sub type:"
                        + errorSubType);
            }
            // A wizard launch shows no popup. Some errors also delete the wizard database or post
            // a notification, then the error result is returned and System.exit(0) ends the
            // process, so nothing after this call runs.
            if (AutoLogin.setupWizardIntentCall) {

                if (errorType == VoxWebServiceManager.ERROR_TYPE_COMMUNICATION
                        && errorSubType == VoxWebServiceManager.ERROR_PRECONDITION_FAILED) {
                    SetupWizardDB.deleteAll(mContext);
                }
                if (errorType == VodafoneWebServiceManager.ERROR_TYPE_CLIENT) {
                    if (errorSubType == VoxWebServiceManager.ERROR_INVALID_TOKEN
                            || errorSubType == VoxWebServiceManager.ERROR_MSISDN_DONT_MATCH_CURRENT) {
                        SetupWizardDB.deleteAll(mContext);
                    }
                    if (errorSubType == VoxWebServiceManager.ERROR_SYSTEM) {
                        mSyncManager.showSimpleNotification(mContext,
                                mContext.getResources().getString(
                                        R.string.error_system));
                    }
                    if (errorSubType == VoxWebServiceManager.ERROR_CONTACTING_REMOTE) {
                        mSyncManager.showSimpleNotification(mContext,
                                mContext.getResources().getString(
                                        R.string.error_contacting_remote));
                    }
                }
                returnErrorAutoLogin();
                System.exit(0);

            } else {
                showError(errorType, errorSubType);
            }
        }
    }

    protected void showError(int errorType, int errorSubType) {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "showError : " + errorSubType);
        }

        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "popupLaunched : " + _popupLaunched);
        }

        // _popupLaunched gates the popup: the first error shows, and later ones are dropped until
        // onActivityResult clears it. Example: two failures in a row give one popup.
        if (!_popupLaunched) {
            _popupLaunched = true;

            if (mIFirstUseUI != null) {
                mIFirstUseUI.setErrorType(errorSubType);
            }


            // During a silent install, this communication error also deletes the wizard database,
            // so the next launch does not reuse that data.
            if (silentInstall && errorType == VoxWebServiceManager.ERROR_TYPE_COMMUNICATION && errorSubType == VoxWebServiceManager.ERROR_PRECONDITION_FAILED) {
                SetupWizardDB.deleteAll(mContext);
            }

            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP_SRV", TAG + "Error type & subtype : " + errorType + " " + errorSubType);
            }
            // Display popup
            ErrorDisplayTool.showError(mActivity, errorType, errorSubType, "", ErrorDisplayTool.SPLASH);
        }
    }

    protected void checkDeviceHasSim() {
        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP_SRV", TAG + "checkDeviceHasSim");
        // With no SIM, a wizard launch reports the failure and stops without a popup; otherwise a
        // logged popup appears, and its answer exits. With a SIM the chain continues to the MCC
        // check.
        if (!PhoneStateManager.isSimReady(mContext)) {
            if (!returnErrorAutoLogin()) {
                if (AppConfig.ENABLE_SMAPI) {
                    java.util.HashMap<String, String> m_HashMap_tag = new java.util.HashMap<String, String>();

                    if (!SmapiLog.checkFirstStart)
                        m_HashMap_tag.put("event-tags",
                                "first-start");
                    m_HashMap_tag
                            .put("event-action", "client-nosim");

                    SmapiLog.createInternalEvent(
                            mContext.getString(R.string.des_wel_client_nosim),
                            "client-welcome", false,
                            m_HashMap_tag);
                }

                PopupActivity.launchPopupNoTitle(mActivity,
                        R.string.popup_no_sim, R.string.button_ok, 0,
                        REQUEST_CODE_DEVICE_HAS_NO_SIM);
            }
        } else {
            // Progress - check Mcc/Mnc
            checkMCC();
        }
    }

    public void checkNetworkConnected() {
        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP_SRV", TAG + "isNetworkConnected");

        // Without a network, a wizard launch reports the failure and stops; otherwise the
        // no-network popup appears, and its answer exits. A connected device continues to the SIM
        // check.
        if (!PhoneStateManager.isNetworkConnected(mContext)) {
            if (!returnErrorAutoLogin()) {
                PopupActivity.launchPopupNoTitle(mActivity,
                        R.string.popup_no_network, R.string.button_ok, 0,
                        REQUEST_CODE_NO_NETWORK);

            }
        } else {
            // Progress - Processing check device has SIM
            checkDeviceHasSim();

        }
    }

    /**
     * Variant that skips the wizard and admin branches and goes straight to the version check with
     * the stored mMccMncCode.
     */
    protected void mccIsChecked(String mCC) {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "mccIsChecked");
        }
        unregisterMccReceiver();
        cancelMccTimeout();
        checkVersion(mMccMncCode);
    }

    /**
     * Check whether an R2 or R3 account exists, then check the sim swap
     */
    protected void CheckClientStatus() {
        // firstuseR3 defaults to true. When it is true, stored R2 credentials set mR2Found, and
        // without them neither flag is set; when it is false, mR3Found is set. Each route then
        // runs the SIM swap check, which leads to checkOpcoSupported, where these flags are read.
        mfirstuseR3 = PreferencesManager.getBoolean(mContext, PreferencesManager.PREFS_NAME,
                "firstuseR3", true);
        if (mfirstuseR3) {
            if (checkforR2DB()) {
                if (AppConfig.DEBUG) {
                    Log.d("VODAFONEBACKUP", TAG + "R2 DB found");
                }
                mVodafoneAccount.getMccMncCode();
                checkSimSwap();
                mR2Found = true;
            } else {
                if (AppConfig.DEBUG) {
                    Log.d("VODAFONEBACKUP", TAG + "R2 DB not found");
                }
                checkSimSwap();
            }
        } else {
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP", TAG + "R3 DB found");
            }
            mVodafoneAccount.getMccMncCode();
            mR3Found = true;
            checkSimSwap();
        }
    }

    /**
     * Found means the stored account has both a non-empty username and a non-empty password; no
     * other field is checked.
     */
    protected boolean checkforR2DB() {
        boolean found;
        if (!TextUtils.isEmpty(mVodafoneAccount.getUsername())
                && !TextUtils.isEmpty(mVodafoneAccount.getPassword())) {
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP", TAG + "R2DB found  account msisdn = "
                        + mVodafoneAccount.getMsisdn() + "user name :" + mVodafoneAccount.getUsername());
            }
            found = true;
        } else {
            found = false;
        }
        return found;
    }

    protected void checkOpcoSupported() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "Check OpCO Supported.");
        }
        // Example: a supported OpCo with mR3Found validates the sync account. With an unsupported
        // OpCo and firstuseR3 false, the registration is cleaned, which sets firstuseR3 true, so
        // the re-entry after the wipe shows the non-supported screen.
        if (mVersionOpCoSupported) {
            if (mR3Found) {
                r3DbFound();
            } else if (mR2Found) {
                if (AppConfig.DEBUG) {
                    Log.d("VODAFONEBACKUP", TAG + "r2DB Found.");
                }
                r2DbFound();
            } else if (silentInstall) {
                if (AppConfig.DEBUG) {
                    Log.d("VODAFONEBACKUP", TAG + "prepareSyncClient");
                }
                // Silent install with the setup wizard credentials
                registerPrepareReceiver();
                // A silent install prepares the sync client with the wizard token and MSISDN
                // copied in mccIsChecked.
                mSSOToken = SSoToken_SetupWizard;
                mMsisdn = MSISDN_SetupWizard;
                VodafoneWebServiceManager.prepareSyncClient(mContext, mSSOToken,
                        mMsisdn, mLanguage, false);
            } else {
                if (AppConfig.DEBUG) {
                    Log.d("VODAFONEBACKUP", TAG + " Go to First Use .");
                }
                if (mIFirstUseUI != null) {
                    mIFirstUseUI.goToFirstUse();
                }
            }
        } else {
            if (AppConfig.ENABLE_SMAPI) {
                java.util.HashMap<String, String> m_HashMap_tag = new java.util.HashMap<String, String>();

                if (!SmapiLog.checkFirstStart)
                    m_HashMap_tag.put("event-tags",
                            "first-start");
                m_HashMap_tag
                        .put("event-action", "client-not-supported-opco");

                SmapiLog.createInternalEvent(
                        mContext.getString(R.string.des_wel_client_not_supported_opco),
                        "client-welcome", false,
                        m_HashMap_tag);
            }
            mfirstuseR3 = PreferencesManager.getBoolean(mContext, PreferencesManager.PREFS_NAME,
                    "firstuseR3", true);
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP", TAG + "goToNonVf=" + mfirstuseR3);
            }
            if (mfirstuseR3) {
                if (mIFirstUseUI != null) {
                    mIFirstUseUI.goToNonVf();
                }
            } else {
                cleanUserRegistration();
            }
        }
    }

    public void r3DbFound() {
        // A false result from checkLock shows the locked popup, whose answer exits. Otherwise the
        // default sync account decides between validation and first use.
        if (!VodafoneWebServiceManager.checkLock()) {
            if (AppConfig.ENABLE_SMAPI) {
                java.util.HashMap<String, String> m_HashMap_tag = new java.util.HashMap<String, String>();
                m_HashMap_tag
                        .put("event-action", "client-locked");

                SmapiLog.createInternalEvent(
                        mContext.getString(R.string.des_wel_client_locked),
                        "client-welcome", false,
                        m_HashMap_tag);
            }
            PopupActivity.launchPopupNoTitle(mActivity,
                    R.string.popup_account_locked, R.string.ok, 0,
                    REQUEST_CODE_POPUP_ACCOUNT_LOCKED);
        } else {
            account = TVoxSyncAccount.getDefault(mContext, 0);
            // The default sync account must exist here, since it is used without a null check.
            if (account.hasLoginAndPassword()) {
                validateAccess();
            } else if (mIFirstUseUI != null) {
                mIFirstUseUI.goToFirstUse();
            }
        }
    }

    /**
     * Marks the R2 route and goes straight to checkLogin.
     */
    public void r2DbFound() {
        mR2Found = true;
        checkLogin();
    }

    /**
     * Validate the stored sync credentials
     */
    protected void validateAccess() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "validateAccess");
        }
        mSyncUsername = account.Username;
        mSyncPassword = account.Password;
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + " validate credential " + mSyncUsername);
        }
        // The credentials of the default sync account are kept in mSyncUsername and mSyncPassword,
        // and the reply goes to ValidateReceiver and then accessValidated.
        registerValidateReceiver();
        VodafoneWebServiceManager.validateCall(mContext, mSyncUsername, mSyncPassword);
    }

    protected void accessValidated(Intent intent) {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "accessValidated");
        }

        // Release Intent receiver
        unregisterValidateReceiver();

        // 0 saves the CRID when logging is enabled and goes to the main screen. A failure without
        // a bundle shows the generic error through showError(0, 0).
        if (mValidateResult == 0) {

            if (AppConfig.ENABLE_SMAPI) {
                SmapiLog.saveCrid(mContext,
                        intent.getStringExtra("retparametercrid"));

            }

            if (mIFirstUseUI != null) {
                mIFirstUseUI.goToMain();

            }


        }
        else if (mValidateError == null) {
            showError(mValidateError);
        } else {

            errorType = mValidateError.getInt("retparametererrortype");
            errorSubType = mValidateError
                    .getInt("retparametererrorsubtype");
            // A password mismatch or an invalid token raises the wrong-credential popup, whose
            // answer cleans the registration in onActivityResult. Other errors are shown, and the
            // bundle is cleared.
            if (errorSubType == VoxWebServiceManager.ERROR_EMAIL_PASSWORD_MISMATCH
                    || errorSubType == VoxWebServiceManager.ERROR_INVALID_TOKEN) {
                // Show wrong credential popup
                _popupLaunched = true;
                PopupActivity
                        .launchPopupNoTitle(
                                mActivity,
                                R.string.error_wrong_credential,
                                R.string.button_ok,
                                0, REQUEST_CODE_PASSWORD_MISMATCH);

                if (AppConfig.ENABLE_SMAPI) {

                    java.util.HashMap<String, String> m_HashMap_tag = new java.util.HashMap<String, String>();

                    m_HashMap_tag
                            .put("event-tags", "user-validation");

                    m_HashMap_tag
                            .put("event-action", "validation-user-fail");

                    SmapiLog
                            .createInternalEvent(
                                    mContext.getString(R.string.des_auth_validation_user_fail
                                    ), "client-authentication",
                                    false, m_HashMap_tag);
                }

            } else {
                // Show validation error
                showError(mValidateError);
                mValidateError = null;
            }
        }
    }

    /**
     * BroadcastReceiver which catches notifications about email request
     */
    protected class EmailResponseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP", TAG + "LoginReceiver - onReceive");
            }
            if (VodafoneWebServiceManager.RESPONSE_CALL_WS
                    .equalsIgnoreCase(intent.getAction())) {
                if (intent.hasExtra("connectorName")) {
                    String connectorName = intent.getStringExtra("connectorName");
                    // Only the addemail connector, or a reply with no connector name, is handled;
                    // the UI is released before the reply is examined.
                    if ((connectorName != null)
                            && (!connectorName.equalsIgnoreCase("addemail"))) {
                        if (AppConfig.DEBUG) {
                            Log.d("VODAFONEBACKUP_SRV", TAG + "onReceive Bad connector : "
                                    + connectorName);
                        }
                        return;
                    }
                }

                unregisterEmailResponseReceiver();
                // unfrezz the ui now
                if (m_EmailNeededUI != null)
                    m_EmailNeededUI.freezeUi(false);


                // A missing result defaults to -1, which emailAdded treats as a failure.
                mEmailResult = intent.getIntExtra("retparameterresult",
                        -1);
                mEmailError = intent
                        .getBundleExtra("retparametererror");

                emailAdded();

            }
        }
    }

    /**
     * Returns true only for a wizard launch, after reporting the failure to the wizard; callers
     * then skip their own popup.
     */
    private boolean returnErrorAutoLogin() {
        boolean result = false;
        if (AutoLogin.setupWizardIntentCall) {
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP", TAG + "SW_FINISH5");
            }
            AutoLogin
                    .sendResult(
                            "Error",
                            "1",
                            "Setup was not successfull");
            // send internal event logs
            if (AppConfig.ENABLE_SMAPI) {


                java.util.HashMap<String, String> m_HashMap_tag = new java.util.HashMap<String, String>();
                m_HashMap_tag.put("intent-referer", getApplicationName());
                m_HashMap_tag.put("sw-result", "Error");
                m_HashMap_tag.put("sw-result-code", "1");
                m_HashMap_tag.put("sw-result-desc",
                        "Setup was not successfull");

                SmapiLog.createClientLog("sw-finish", "setup-wizard", "",
                        "setup-wizard", true, m_HashMap_tag);
            }

            // Clearing the flag makes any later call return false, so later steps take the normal
            // popup route.
            AutoLogin.setupWizardIntentCall = false;
            result = true;
        }

        return result;

    }

    /**
     * Register a receiver that only listens to broadcasts of this application
     */
    private Intent registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API level 33 the receiver is registered with RECEIVER_NOT_EXPORTED. Older levels
        // register it with AppConfig.PERMISSION_BROADCAST as the permission a sender must hold.
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            return mContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        return mContext.registerReceiver(receiver, filter, AppConfig.PERMISSION_BROADCAST, null);
    }

    public String getApplicationName() {
        PackageManager pm = mContext.getPackageManager();
        ApplicationInfo ai = null;
        try {
            ai = pm.getApplicationInfo(mContext.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
        }
        // Falls back to the text (unknown) when the package lookup throws NameNotFoundException;
        // the result is used only as the intent-referer tag of setup-wizard events.
        final String mName = (String) (ai != null
                ? pm.getApplicationLabel(ai)
                : "(unknown)");

        return mName;
    }


}
