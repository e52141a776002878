/*
 * Drives the login step of the first-use wizard. It builds the login screen, mirrors the state
 * held by a LoginFlowController into field visibility and button state, and hands user actions
 * (login, forgot password, sign up, terms result) to that controller. The controller is created
 * first in onCreate with this activity as its UI callback, so it later drives the screen through
 * freezeUI, loginComplete, loginNotFound, clearInputFields and the other ILoginUI methods.
 * Activity and controller share state directly through the controller's public fields, such as
 * mAccountConnecting, which freezeUI writes and enableValidButton reads. Field visibility is
 * recomputed on every onResume, and the Go button is re-checked on focus changes, text edits and
 * freezes.
 */
package com.dalvato.vodafoneaddressbookbackup.firstuse.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvoza.addressbook.R;
import com.ixvoza.seclib.smapi.SmapiLog;
import com.dalvato.activity_ex.WizardActivity;
import com.dalvato.app.AppConfig;
import com.dalvato.app.service.VodafoneWebServiceManager;
import com.dalvato.app.service.ws.controller.LoginFlowController;
import com.dalvato.service.webservice.VoxWebServiceManager;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.tools.Utils;
import com.dalvato.vodafoneaddressbookbackup.TermsConditionsActivity;
import com.dalvato.vodafoneaddressbookbackup.tools.VodafoneAccount;
import com.dalvato.widget.ApplicationEx;
import com.dalvato.widget.LoadContactAccountTask;
import com.dalvato.widget.Utilities;

import java.util.HashMap;

/**
 * Login activity : Explains terms and conditions, registers, etc.
 * Requires user input
 * 
 */
public class LoginWizard extends WizardActivity implements LoginFlowController.ILoginUI, View.OnFocusChangeListener, TextWatcher,
        View.OnClickListener {

    /** Class TAG */
    private static final String TAG = LoginWizard.class.getSimpleName() + " - ";
    /** Error Receiver Action */
    private static final String ACTION_ACCOUNT_DOES_NOT_EXIST = "ACTION_ACCOUNT_DOES_NOT_EXIST";
    /** Background async task to load contact account */
    private LoadContactAccountTask mContactAccountsTask;
    /** Set once the login flow has finished */
    private boolean mProcessCompleted = false;
    /** Progress Animation */
    private View mWaitAnimation;
    // Parameters
    private AutoCompleteTextView mLoginEmailET;
    private EditText mLoginPasswordET;
    private Button mButtonForgot;
    private Button mButtonSignup;
    private TextView mNotRegisteredText;
    private TextView mTerm;
    private TextView mTCAcceptWithoutCheckboxText;
    protected Context mContext;
    private RelativeLayout mNotYetRegisteredLayout;
    private RelativeLayout mLoginTcValidationLayout;
    private CheckBox mTcCheckBox;
    private TextView mMsisdnText;
    private CheckBox mShowPassword;
    private RelativeLayout mShowPasswordLayout;
    /**
     * True only between registerErrorReceiver and unregisterErrorReceiver. It prevents registering
     * twice and prevents unregistering a receiver that is not registered, which the platform
     * rejects with an exception.
     */
    private boolean mErrorReceiverRegistered = false;
    private ErrorReceiver mErrorReceiver = null;
    private boolean mEmailVisibilityFlag = false;
    /**
     * Set to true by passwordFieldCheck once the password field is shown. While it is true,
     * enableValidButton requires a non-empty password. Nothing in this class sets it back to
     * false.
     */
    private boolean mPasswordVisibiltyFlag = false;
    /**
     * Holds the login logic and the state the screen reflects. It is created in onCreate before
     * setUI, displayfields and the other helpers read its fields.
     */
    private LoginFlowController mLoginFlowController;
    /**
     * One-shot flag so the show-login-screen analytics event is logged once. It is saved in
     * onSaveInstanceState and restored before onResume runs, so a rotation-driven recreation does
     * not log the event again.
     */
    private boolean mOrientationHandler = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "onCreate");
        }
        // The application context is what registerErrorReceiver and unregisterErrorReceiver both
        // use, so the receiver is registered and removed on the same context.
        mContext = getApplicationContext();
        // The controller receives the same saved bundle, including the keys written by
        // onSaveInstanceState. This activity is passed both as the UI callback and as the second
        // argument.
        mLoginFlowController = new LoginFlowController(mContext, savedInstanceState, this, this);

        // requestWindowFeature has to run before setContentView, otherwise the platform throws.
        // That is why it comes before any content or view lookup.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login_activity);

        TextView headertext = (TextView) findViewById(R.id.header_text2);
        headertext.setText(R.string.welcome_login);

        mMsisdnText = (TextView) findViewById(R.id.msisdn_info);
        if (mMsisdnText != null) {
            // Shows the phone number of the stored account. The null check lets a layout without
            // this view skip it.
            VodafoneAccount vAccount = VodafoneAccount.getVodafoneAccount(mContext);
            String msisdn = vAccount.getMsisdn();
            mMsisdnText.setText(msisdn);
        }

        Button next = (Button) findViewById(R.id.welcome_login);
        next.setText(R.string.button_login);
        // Assigned to the wizard base's Go button field so that later enableButton calls act on
        // this login button.
        mButtonNext = next;
        activeButtons();

        mTCAcceptWithoutCheckboxText = (TextView) findViewById(R.id.tc_accept_without_checkbox_text);
        mTerm = (TextView) findViewById(R.id.term);

        mLoginPasswordET = (EditText) findViewById(R.id.account_password);
        // Both text fields report to this activity. Focus changes and finished edits re-run
        // enableValidButton, and each text change re-applies the show-password choice.
        mLoginPasswordET.setOnFocusChangeListener(this);
        mLoginPasswordET.addTextChangedListener(this);

        mWaitAnimation = findViewById(R.id.wait_animation);

        mLoginEmailET = (AutoCompleteTextView) findViewById(R.id.account_username);
        mLoginEmailET.setOnFocusChangeListener(this);
        mLoginEmailET.addTextChangedListener(this);

        mButtonForgot = (Button) findViewById(R.id.login_forgot_password);
        mButtonForgot.setOnClickListener(this);

        mButtonSignup = (Button) findViewById(R.id.signup_link);
        mButtonSignup.setOnClickListener(this);

        mNotRegisteredText = (TextView) findViewById(R.id.notRegistered_text);
        mNotYetRegisteredLayout = (RelativeLayout) findViewById(R.id.not_yet_registered_layout);
        mLoginTcValidationLayout = (RelativeLayout) findViewById(R.id.tc_layout);
        mTcCheckBox = (CheckBox) findViewById(R.id.tc_validation);

        mShowPassword = (CheckBox) findViewById(R.id.show_password);
        mShowPasswordLayout = (RelativeLayout) findViewById(R.id.show_password_layout);

        // The sync account is initialized before launchContactAccountsTask reads mVoxSyncAccount.
        // setUI runs afterwards, so for account types 1 and 4 its setText on the email field
        // replaces any username taken from the sync account.
        mLoginFlowController.initSyncAccount();
        PreferencesManager.getBoolean(mContext, PreferencesManager.PREFS_UI_NAME, "accountExist", false);
        launchContactAccountsTask();
        setUI();

        mShowPassword.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Applies the checkbox state to the password's input type at once. With an empty
                // password nothing changes until the first character is typed, when onTextChanged
                // applies it.
                checkShowPassward();

                if (AppConfig.ENABLE_SMAPI) {
                    SmapiLog.createClientLog("click-show-password", "client-authentication", "Login Registration",
                            "client-authentication", false, null);
                }
            }
        });

        initFont();
    }

    /**
     * Applies bold and normal typefaces to the listed view ids. It runs at the end of onCreate,
     * after setContentView, so the ids resolve.
     */
    private void initFont() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "initFont");
        }
        Utilities.setBoldFontFace(this, new int[] { R.id.signup_link, R.id.login_forgot_password, R.id.welcome_login });
        Utilities.setNormalFontFace(this, new int[] { R.id.msisdn_info, R.id.notRegistered_text, R.id.tc_accept_without_checkbox_text,
                R.id.account_password });
    }

    /**
     * Logs the show-login-screen event and sets the analytics context, only while
     * mOrientationHandler is still false. It is called from every onResume, so returning to the
     * screen after a pause does not log the event again.
     */
    protected void screenshowEventSmapi() {
        if (AppConfig.ENABLE_SMAPI) {
            if (!mOrientationHandler) {
                mOrientationHandler = true;
                if (mOrientationHandler) {
                    ApplicationEx.smapiActualContext = "client-authentication";
                    HashMap<String, String> eventMap = new HashMap<String, String>();
                    eventMap.put("event-tags", "login");
                    eventMap.put("event-action", "show-login-screen");
                    SmapiLog.createInternalEvent(getString(R.string.des_auth_show_login_screen), "client-authentication", false,
                            eventMap);
                }
            }
        }
    }

    /**
     * Switches the password field between plain and masked text according to the show-password
     * checkbox. The input type is set only when it differs, and the caret is then moved to the end
     * of the text. Example: with "abc" typed and the box ticked, the type becomes TYPE_CLASS_TEXT
     * and the selection is set to 3.
     */
    protected void checkShowPassward() {
        if (mLoginPasswordET.getText().length() > 0) {
            if (mShowPassword.isChecked()) {
                if (mLoginPasswordET.getInputType() != InputType.TYPE_CLASS_TEXT) {
                    mLoginPasswordET.setInputType(InputType.TYPE_CLASS_TEXT);
                    mLoginPasswordET.setSelection(mLoginPasswordET.getText().length());
                }
            } else {
                if (mLoginPasswordET.getInputType() != (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                    mLoginPasswordET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    mLoginPasswordET.setSelection(mLoginPasswordET.getText().length());
                }
            }
        }
    }

    /**
     * Registers the receiver for the account-does-not-exist broadcast
     */
    protected void registerErrorReceiver() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "registerErrorReceiver");
        }
        // Repeated calls are harmless: only the first registers, until unregisterErrorReceiver
        // clears the flag.
        if (!mErrorReceiverRegistered) {
            mErrorReceiver = new ErrorReceiver();
            IntentFilter iFilter = new IntentFilter(ACTION_ACCOUNT_DOES_NOT_EXIST);

            // Registered with AppConfig.PERMISSION_BROADCAST, so only senders holding that
            // permission can deliver ACTION_ACCOUNT_DOES_NOT_EXIST. The null handler makes
            // onReceive run on the main thread.
            mContext.registerReceiver(mErrorReceiver, iFilter, AppConfig.PERMISSION_BROADCAST, null);
            mErrorReceiverRegistered = true;
        }
    }

    /**
     * Called from onPause and from ErrorReceiver.onReceive. The flag check turns whichever call
     * comes second into a no-op.
     */
    protected void unregisterErrorReceiver() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "unregisterErrorReceiver");
        }
        if (mErrorReceiverRegistered) {
            mContext.unregisterReceiver(mErrorReceiver);
            mErrorReceiver = null;
            mErrorReceiverRegistered = false;
        }
    }

    /**
     * Partially fills the fields depending on the account type
     */
    private void setUI() {
        // Account types 0 and 3 keep the default fields and 1 prefills the username. Type 2 hides
        // the email field and asks for a passcode. Type 4 hides the email field but still puts the
        // MSISDN into it, so the field holds a value. Any other value, including 5, is only logged
        // in debug builds.
        switch (mLoginFlowController.mAccountType) {
        case 0:
        case 3:
            // nothing to do here
            break;

        case 1:
            mLoginEmailET.setText(mLoginFlowController.mUsername);
            break;

        case 2:
            // set forgotpassword fields
            if (mLoginFlowController.mPasscodeSent) {
                mButtonForgot.setText(R.string.login_forgot_passcode);
            } else {
                mButtonForgot.setText(R.string.login_forgot_passcode_not_sent);
            }
            // only enter password
            mLoginEmailET.setVisibility(View.GONE);
            mLoginPasswordET.setHint(R.string.account_passcode_hint);
            break;

        case 4:
            // only username
            mLoginEmailET.setVisibility(View.GONE);
            mLoginEmailET.setText(mLoginFlowController.mMsisdn);
            break;
        default:
            if (AppConfig.DEBUG) {
                Log.e("VODAFONEBACKUP", TAG + "onCreate Account type='" + mLoginFlowController.mAccountType + "' unknown");
            }
            break;
        }
    }

    /**
     * Manages fields visibility
     */
    private void displayfields() {

        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "Display Fields" + mLoginFlowController.mAccountExist + " " + mLoginFlowController.mAccountType);
        }
        // Registration can be closed through the UI preference "closeRegistration", which reads as
        // false when unset.
        boolean closeRegistration = PreferencesManager.getBoolean(mContext, PreferencesManager.PREFS_UI_NAME,
                "closeRegistration", false);

        // Signup is hidden when registration is closed or an account exists, except that account
        // type 5 is treated like a missing account here. Example: mAccountExist true, type 5 and
        // closeRegistration false take the else branch and show the signup button.
        if ((mLoginFlowController.mAccountExist && mLoginFlowController.mAccountType != 5)
                || closeRegistration) {
            // In case of closed registration or an existing account
            // the Signup Button and Text are not visible.
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP", TAG + "hide signup button & text.");
            }

            mButtonSignup.setVisibility(View.GONE);
            mNotRegisteredText.setVisibility(View.GONE);

            // set visibility of t&c check box
            tcChecked();
            // set visibilty of password field
            passwordFieldCheck();

        } else {
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP", TAG + "if accountexist OR account_type = R2WEB_FEDERATED.");
            }
            // Both branches update the terms and password areas the same way; only signup
            // visibility and the not-registered text differ.
            tcChecked();
            passwordFieldCheck();

            mButtonSignup.setVisibility(View.VISIBLE);
            mNotRegisteredText.setText(getString(R.string.Login_notRecognizeText));
        }
    }

    private void tcChecked() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "check for tc and Password field");
        }

        // There are three outcomes. If the terms are already accepted, both the checkbox and the
        // text are hidden. Otherwise mTcCheckBox true shows the checkbox layout, and false shows
        // only the acceptance text; in that case onNextClick passes the terms as accepted without
        // a tick.
        if (!mLoginFlowController.mTcAccepted) {

            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP", TAG + "TC Checked false");
            }

            if (!mLoginFlowController.mTcCheckBox) {
                // In case the condition of tickmandatory = false , the check
                // box t&c is not visible

                mLoginTcValidationLayout.setVisibility(View.GONE);
                mTCAcceptWithoutCheckboxText.setVisibility(View.VISIBLE);
            } else {
                mLoginTcValidationLayout.setVisibility(View.VISIBLE);
                mTCAcceptWithoutCheckboxText.setVisibility(View.GONE);
            }
        } else {
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP", TAG + "TC Checked true");
            }
            mLoginTcValidationLayout.setVisibility(View.GONE);
            mTCAcceptWithoutCheckboxText.setVisibility(View.GONE);
        }

    }

    private void passwordFieldCheck() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "Password Field Check");
        }

        // The password, show-password box and forgot button are hidden only for implicit login
        // over a non-Wi-Fi bearer. In that case mPasswordVisibiltyFlag is left unchanged, so an
        // empty password does not disable Go unless the field was shown earlier.
        if ((!mLoginFlowController.mWifiBearer) && (mLoginFlowController.mImplicit)) {
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP", TAG + "password field disable.");
            }
            mLoginPasswordET.setVisibility(View.GONE);
            mShowPasswordLayout.setVisibility(View.GONE);

            mButtonForgot.setVisibility(View.GONE);

        } else {
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP", TAG + "if wifi = true OR Implicit = false");
            }
            mLoginPasswordET.setVisibility(View.VISIBLE);
            mButtonForgot.setVisibility(View.VISIBLE);
            mShowPasswordLayout.setVisibility(View.VISIBLE);
            mPasswordVisibiltyFlag = true;
        }
    }

    @Override
    protected void onResume() {
        // Orientation is unlocked first, so a lock left by freezeUI is released when the screen
        // returns. displayfields must precede enableValidButton because it may set
        // mPasswordVisibiltyFlag, which the button check reads.
        unblockOrientation();
        super.onResume();
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "onResume");
        }
        displayfields();
        enableValidButton();
        screenshowEventSmapi();
    }

    @Override
    protected void onPause() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "onPause");
        }
        // The receiver sits on the application context, so it is removed here; otherwise it would
        // still receive broadcasts while this screen is paused.
        unregisterErrorReceiver();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "onDestroy");
        }
        // The connecting and forgot-password flags are cleared before the controller is torn down.
        mLoginFlowController.mAccountConnecting = false;
        mLoginFlowController.mForgetPasswordFlag = false;
        mLoginFlowController.onDestroy();
        super.onDestroy();
    }

    /**
     * In this method open the Terms and Condition content in the view
     * 
     * @param v
     */
    public void showTerms(View v) {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "showTerms");
        }
        // Request code 120 marks the terms screen. Its result arrives in onActivityResult, which
        // passes it to the controller.
        startActivityForResult(new Intent(this, TermsConditionsActivity.class), 120);
    }

    /**
     * Only logs. The forgot-password button goes through onClick to the controller instead.
     */
    public void forgotPassword() {
        if (AppConfig.DEBUG) {

            Log.d("VODAFONEBACKUP", TAG + "forgotPassword");
        }

    }

    /**
     * enable button mButtonNext ( Go button)
     */
    private void enableValidButton() {

        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "enableValidButton");
        }

        // Go is disabled while a login is in progress, and when the password field has been shown
        // but is empty. In every other case it is enabled, even with an empty email. Example: not
        // connecting and mPasswordVisibiltyFlag false gives an enabled button with no text at all.
        if (mLoginFlowController.mAccountConnecting) {
            // Currently connected
            enableButton(false);
        } else if (mPasswordVisibiltyFlag && TextUtils.isEmpty(mLoginPasswordET.getText())) {
            // if mPasswordvisibilityFlagFlag is true ( inputtext is visible so
            // need empty check )
            enableButton(false);
        } else {
            // Otherwise
            enableButton(true);
        }
    }

    private void enableButton(boolean enable) {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "enableButton : " + enable);
        }
        mButtonNext.setEnabled(enable);
    }

    /**
     * Launches contact accounts loading in background -> fill the AutoComplete
     * for email address
     */
    private void launchContactAccountsTask() {
        // If an account already exits to VoxSyncEx Use it.
        cancelContactAccountsTask();
        // A username stored for the sync account takes priority over the contact lookup, and its
        // password is also prefilled only for account type 0. The contact task starts only when
        // there is no stored username and the email field is still empty.
        if (!TextUtils.isEmpty(mLoginFlowController.mVoxSyncAccount.Username)) {
            mLoginEmailET.setText(mLoginFlowController.mVoxSyncAccount.Username);
            if (mLoginFlowController.mAccountType == 0) {
                mLoginPasswordET.setText(mLoginFlowController.mVoxSyncAccount.Password);
            }
        } else if (TextUtils.isEmpty(mLoginEmailET.getText())) {

            // The task is given the email field itself, along with the application and
            // AppConfig.AUTO_COMPLETE_EMAIL, to fill its suggestions.
            mContactAccountsTask = new LoadContactAccountTask(mContext, getApplication(), mLoginEmailET,
                    AppConfig.AUTO_COMPLETE_EMAIL);
            mContactAccountsTask.execute();
        }
    }

    /**
     * Cancel contact accounts loading in background
     */
    private void cancelContactAccountsTask() {
        // Cancelling with interruption and dropping the reference means at most one loading task
        // is tracked at a time.
        if (mContactAccountsTask != null) {
            mContactAccountsTask.cancel(true);
            mContactAccountsTask = null;
        }
    }

    /**
     * This method is going to block the rotation of the screen.
     */
    private void blockOrientation() {
        // Lock the orientation to its current state (prevent rotating)
        int orientation = getResources().getConfiguration().orientation;
        // Maps the current configuration to a fixed requested orientation. Portrait stays
        // portrait, landscape becomes sensor landscape so either landscape side is allowed, and
        // any other value falls back to no sensor.
        switch (orientation) {
        case Configuration.ORIENTATION_PORTRAIT:
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP", TAG + " ORIENTATION_PORTRAIT " + Configuration.ORIENTATION_PORTRAIT);
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            break;
        case Configuration.ORIENTATION_LANDSCAPE:
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP", TAG + " ORIENTATION_LANDSCAPE " + Configuration.ORIENTATION_LANDSCAPE);
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            break;
        default:
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP", TAG + " SCREEN_ORIENTATION_NOSENSOR " + ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
            break;
        }
    }

    /**
     * This method is going to unblock the rotation of the screen.
     */
    private void unblockOrientation() {
        // Unlock the orientation (allow rotating)
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    public void freezeUI(boolean freezeUI) {
        // The controller's connecting flag is set first, since enableValidButton reads it to
        // decide whether Go stays disabled.
        mLoginFlowController.mAccountConnecting = freezeUI;
        enableValidButton();

        // Hide/Show the wait layout
        if (freezeUI) {
            // While frozen, the orientation is locked so rotation does not recreate the activity
            // during the request. Unfreezing and onResume both release the lock.
            blockOrientation();
            mWaitAnimation.setVisibility(View.VISIBLE);
        } else {
            unblockOrientation();
            mWaitAnimation.setVisibility(View.GONE);
        }

        // The keyboard is hidden for both fields only when freezing; unfreezing does not reopen
        // it.
        if (freezeUI) {
            Utils.hideKeyBoard(mContext, mLoginPasswordET);
            Utils.hideKeyBoard(mContext, mLoginEmailET);
        }
        // The inputs and secondary buttons are disabled for the whole freeze and re-enabled
        // together when it ends.
        if (mLoginPasswordET != null) {
            mLoginPasswordET.setEnabled(!freezeUI);
        }
        if (mLoginEmailET != null) {
            mLoginEmailET.setEnabled(!freezeUI);
        }
        if (mButtonSignup != null) {
            mButtonSignup.setEnabled(!freezeUI);
        }
        if (mButtonForgot != null) {
            mButtonForgot.setEnabled(!freezeUI);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "onSaveInstanceState");
        }
        // Field text and the controller's last sent credentials are saved so
        // onRestoreInstanceState can refill them. The two LoginFlowController click flags are
        // static and are saved as well. "alreadyLoaded" is always true here and is not read back
        // in this class.
        outState.putString("email", mLoginEmailET.getText().toString());
        outState.putString("password", mLoginPasswordET.getText().toString());
        outState.putString("sentEmail", mLoginFlowController.mSentEmail);
        outState.putString("sentPassword", mLoginFlowController.mSentPassword);
        outState.putBoolean("alreadyLoaded", true);
        outState.putBoolean("forgetpwdflag", LoginFlowController.mForgetPasswordClick);
        outState.putBoolean("signupflag", LoginFlowController.mSignUpClick);
        outState.putBoolean("mOrientationHandler", mOrientationHandler);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "onRestoreInstanceState");
        }
        // This runs after onCreate, so it replaces any text that setUI or the sync account put in
        // the fields. Each setText also fires the text watchers, re-running checkShowPassward and
        // enableValidButton. A missing string key gives null and a missing boolean key gives
        // false.
        mLoginEmailET.setText(savedInstanceState.getString("email"));
        mLoginPasswordET.setText(savedInstanceState.getString("password"));
        mLoginFlowController.mSentEmail = savedInstanceState.getString("sentEmail");
        mLoginFlowController.mSentPassword = savedInstanceState.getString("sentPassword");

        LoginFlowController.mSignUpClick = savedInstanceState.getBoolean("signupflag");
        LoginFlowController.mForgetPasswordClick = savedInstanceState.getBoolean("forgetpwdflag");
        mOrientationHandler = savedInstanceState.getBoolean("mOrientationHandler");
    }

    /**
     * Called when the focus state of a view has changed.
     * 
     * @param v
     * @param hasFocus
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (AppConfig.DEBUG) {
            Log.v("VODAFONEBACKUP", TAG + "onFocusChange");
        }
        // Focus changes only re-check Go; which view gained or lost focus is not inspected.
        enableValidButton();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs for both fields, so typing an email also re-applies the password input type. The
        // length check in checkShowPassward makes this do nothing while the password is empty.
        checkShowPassward();
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Re-checks Go after every edit of either field, so clearing a shown password disables the
        // button.
        enableValidButton();
    }

    /**
     * 
     * Handles callback from activities launched for result
     * 
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "onActivityResult req : " + requestCode + ", res : " + resultCode);
        }
        // Every result, including request 120 from showTerms, is handled by the controller.
        mLoginFlowController.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Method called when button is clicked
     */
    @Override
    public void onNextClick() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "onNextClick ");
        }
        // Once a flow has finished, Go no longer logs in; it only marks the wizard step as ended.
        if (!mProcessCompleted) {
            boolean termsValidation = true;

            // Check for Term & Condition Accept or not
            if (mLoginFlowController.mTcCheckBox && !mLoginFlowController.mTcAccepted) {
                if (mLoginFlowController != null) {
                    termsValidation = mTcCheckBox.isChecked();
                }
            }

            // The email text is passed as data, but the overload forwards only the password and
            // the terms result to the controller.
            this.onNextClick(mLoginEmailET.getText().toString(), mLoginPasswordET.getText().toString(), termsValidation);
        } else {
            setEndActivity(true);
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP", TAG + "onNextClick mProcessCompleted done");
            }
        }
    }

    /**
     * Method called when button is clicked
     * 
     * @param data
     * @param password
     * @param termsChecked
     */
    public void onNextClick(String data, String password, boolean termsChecked) {
        if (AppConfig.ENABLE_SMAPI) {
            SmapiLog.createClientLog("click-login", "client-authentication", "Login", "client-authentication", false,
                    null);
        }

        // The step is marked as not ended before the controller starts the login. loginComplete
        // and loginNotFound set it back to ended.
        setEndActivity(false);
        mLoginFlowController.onNextClick(password, termsChecked);
    }

    @Override
    public void cancelExit() {
        finishFactory(6);
    }

    @Override
    public void loginComplete() {
        // Success ends the step, shows the login toast and moves to the next wizard screen. The
        // completed flag turns any later Go click into an end-only click.
        mProcessCompleted = true;
        setEndActivity(true);
        Toast.makeText(mContext, R.string.login_new_phone, Toast.LENGTH_LONG).show();
        goToNext();
    }

    @Override
    public void loginNotFound() {
        // Ends the same way as loginComplete, but without a toast and moving on through goToNext2
        // instead.
        mProcessCompleted = true;
        setEndActivity(true);
        goToNext2();
    }

    @Override
    public void goToPrev() {
        // Going back also counts as a finished flow, so a later Go click only ends the step.
        mProcessCompleted = true;
        setEndActivity(true);
        super.goToPrev();
    }

    @Override
    public void onSwipe(int direction) {

    }

    @Override
    public void onClick(View v) {
        // Compared by identity with the two buttons wired in onCreate. The show-password checkbox
        // has its own listener and does not come here.
        if (v == mButtonForgot) {
            mLoginFlowController.forgotPassword();

            if (AppConfig.ENABLE_SMAPI) {
                SmapiLog.createClientLog("click-forgot-password", "client-authentication", "Reset password",
                        "client-authentication", false, null);
            }
        }
        if (v == mButtonSignup) {
            mLoginFlowController.clickOnSignUpLink();
        }

    }

    @Override
    public void goToPrevious() {
        // Calls the base goToPrev directly, bypassing the override above, so mProcessCompleted and
        // the end flag are left unchanged.
        super.goToPrev();
    }

    /**
     * This callback and the two after it are required by ILoginUI and take no action on this
     * screen.
     */
    @Override
    public void goToAForgetPwd() {

    }

    @Override
    public void goToAGetMyVfForm() {

    }

    @Override
    public void goToFailedLogin() {

    }

    @Override
    public void clearInputFields() {
        // Only the password is cleared; the email field keeps its text.
        mLoginPasswordET.setText("");
    }

    @Override
    public void emailneeded() {
    }

    /**
     * One-shot receiver: it unregisters itself before reporting, so repeated broadcasts produce at
     * most one error until registerErrorReceiver is called again.
     */
    protected class ErrorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            unregisterErrorReceiver();

            // Shows the client-side MSISDN-not-registered login error through the controller.
            mLoginFlowController.showError(VodafoneWebServiceManager.ERROR_TYPE_CLIENT, VoxWebServiceManager.ERROR_LOGIN_MSISDN_NOT_REGISTERED);
        }
    }
}
