/*
 * Runs a sign-up screen that collects an email, a password with its confirmation, a four-digit PIN
 * typed into four single-character boxes and an acceptance of the terms, and passes them to a
 * SignUpFlowController. The controller is created in onCreate with this activity as its UI
 * callback. It holds the flow flags (mWifiBearer, mTcAccepted, mTcCheckBox, mImplicit, mPwdgen,
 * mEmailNeeded, mAccountCreating) that displayfields reads on each resume to decide which inputs
 * are shown. Text, focus and check listeners all lead to enableValidButton, which enables the next
 * button only when each shown required field has input and no account creation is running. The
 * controller calls back through freezeUI while a request runs and through signupComplete or
 * signupAlreadyDone to move the wizard on, and field contents plus controller state go through the
 * saved-instance bundle so a recreation keeps what was entered.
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
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvoza.addressbook.R;
import com.ixvoza.seclib.smapi.SmapiLog;
import com.dalvato.activity_ex.WizardActivity;
import com.dalvato.app.AppConfig;
import com.dalvato.app.service.VodafoneWebServiceManager;
import com.dalvato.app.service.ws.controller.SignUpFlowController;
import com.dalvato.service.webservice.VoxWebServiceManager;
import com.dalvato.tools.Utils;
import com.dalvato.vodafoneaddressbookbackup.TermsConditionsActivity;
import com.dalvato.vodafoneaddressbookbackup.tools.VodafoneAccount;
import com.dalvato.widget.ApplicationEx;
import com.dalvato.widget.LoadContactAccountTask;
import com.dalvato.widget.Utilities;

import java.util.HashMap;

/**
 * One activity serves as its own listener for focus, text, checkbox and click events and as the
 * controller's ISignupUI, so every input event ends up in one of the methods below.
 */
public class SignUpWizard extends WizardActivity implements View.OnFocusChangeListener, TextWatcher,
        CompoundButton.OnCheckedChangeListener, SignUpFlowController.ISignupUI, View.OnClickListener {

    private static final String TAG = SignUpWizard.class.getSimpleName() + " - "; //$NON-NLS-1$

    private Context mContext;

    private EditText mSignupPasswordET;
    private EditText mSignupPasswordConfET;
    private CheckBox mSignupTcValidation;
    private TextView mMsisdnText, mAccountText;
    private RelativeLayout mTcLayout, mShowPasswordLayout, mPincodeLayout;
    private LinearLayout mTcWithoutCheckboxLayout;
    private EditText mPin_char1, mPin_char2, mPin_char3, mPin_char4;
    private AutoCompleteTextView mSignupEmailET;
    private RelativeLayout mPinLayout;
    private View mWaitAnimation;
    private TextView mPinRequestText;


    /**
     * Owns the sign-up state that this screen reads and writes directly: the visibility flags,
     * mAccountCreating, mAccountType and the last sent email and password.
     */
    private SignUpFlowController mSignUpFlowController;

    private CheckBox mShowPassword;

    private TextView mTC_accept_without_checkbox;

    /**
     * Background task started by launchContactAccountsTask with the email field and
     * AppConfig.AUTO_COMPLETE_EMAIL; kept so a later launch can cancel it first.
     */
    private LoadContactAccountTask mBaAccountsAccountsTask;
    private boolean mShouldValidateTC = false;
    /**
     * Set by signupComplete and signupAlreadyDone; once true, the five-argument onNextClick only
     * calls setEndActivity(true) and sends nothing more to the controller.
     */
    private boolean mProcessCompleted = false;
    /**
     * Guards registerErrorReceiver and unregisterErrorReceiver so the receiver is registered at
     * most once and unregistering does nothing when it is not registered.
     */
    private boolean mErrorReceiverRegistered = false;
    private ErrorReceiver mErrorReceiver = null;

    /**
     * Broadcast action that ErrorReceiver listens for; on receipt the controller shows the
     * account-exists error.
     */
    private static final String ACTION_ACCOUNT_ALREADY_EXIST = "ACTION_ACCOUNT_ALREADY_EXIST";

    private boolean mEamilSignedUp = false;
    private boolean mSignupImplLabel = false;
    private boolean mSignupExpLabel = false;
    private boolean mPasswordGenLabel = false;

    /**
     * Set to true by displayfields when the matching inputs are made visible; enableValidButton
     * requires input only for fields whose flag is true.
     */
    private boolean mEmailVisibleFlag = false;
    private boolean mPasswordVisibleFlag = false;
    private boolean mPinCodeVisibleFlag = false;

    private TextView mTermsText;

    private TextView passwordtext;

    private TextView enterCode;
    private Button pincodelink;
    /**
     * Records that the screen-show event has been sent; it is saved and restored with the instance
     * state, so a rotation does not send the event again.
     */
    private boolean mOrientationHandler = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP", TAG + "onCreate"); //$NON-NLS-1$ //$NON-NLS-2$

        mContext = getApplicationContext();

        // The controller is built before the layout is inflated. It receives the saved bundle and
        // this activity, which is passed for both of its callback parameters.
        mSignUpFlowController = new SignUpFlowController(mContext, savedInstanceState, this, this);
        // Android requires window features to be requested before setContentView; requesting one
        // afterwards throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.signup_activity);

        ((TextView) findViewById(R.id.header_text2)).setText(R.string.welcome_signup);
        passwordtext = (TextView) findViewById(R.id.passwordtext);
        mAccountText = (TextView) findViewById(R.id.account);
        mAccountText.setText(R.string.sign_text);
        mMsisdnText = (TextView) findViewById(R.id.msisdn_info);
        // The layout may lack msisdn_info, so the number is only looked up and shown when the view
        // exists.
        if (mMsisdnText != null) {
            if (AppConfig.DEBUG)
                Log.d("VODAFONEBACKUP", TAG + "set msisdn in text:"); //$NON-NLS-1$ //$NON-NLS-2$

            VodafoneAccount vAccount = VodafoneAccount.getVodafoneAccount(mContext);
            String msisdn = vAccount.getMsisdn();
            mMsisdnText.setText(msisdn);
        }


        Button next = (Button) findViewById(R.id.welcome_signup);
        next.setText(R.string.welcome_signup);
        // mButtonNext belongs to WizardActivity, so the superclass's button handling and
        // enableButton below both act on this signup button.
        mButtonNext = next;
        activeButtons();

        mSignupEmailET = (AutoCompleteTextView) findViewById(R.id.account_email);
        mPin_char1 = (EditText) findViewById(R.id.pin1);
        mPin_char2 = (EditText) findViewById(R.id.pin2);
        mPin_char3 = (EditText) findViewById(R.id.pin3);
        mPin_char4 = (EditText) findViewById(R.id.pin4);

        // All four PIN boxes share one watcher, so any edit moves focus to the first empty box and
        // re-evaluates the next button.
        mPin_char1.addTextChangedListener(pincodeTextWatcher);
        mPin_char2.addTextChangedListener(pincodeTextWatcher);
        mPin_char3.addTextChangedListener(pincodeTextWatcher);
        mPin_char4.addTextChangedListener(pincodeTextWatcher);

        mPin_char1.setFocusable(true);
        mPin_char2.setFocusable(true);
        mPin_char3.setFocusable(true);
        mPin_char4.setFocusable(true);

        // Focus changes on the PIN boxes go to onFocusChange, which sends focus from an empty
        // later box back to the first empty one.
        mPin_char1.setOnFocusChangeListener(this);
        mPin_char2.setOnFocusChangeListener(this);
        mPin_char3.setOnFocusChangeListener(this);
        mPin_char4.setOnFocusChangeListener(this);


        mShowPassword = (CheckBox) findViewById(R.id.show_password);
        mTC_accept_without_checkbox = (TextView) findViewById(R.id.tc_accept_without_checkbox_text);
        mShowPasswordLayout  = (RelativeLayout) findViewById(R.id.show_password_layout);
        mPincodeLayout  = (RelativeLayout) findViewById(R.id.pincodeLayout);
        mTcWithoutCheckboxLayout = (LinearLayout) findViewById(R.id.tc_accept_without_checkbox_layout);
        mSignupPasswordET = (EditText) findViewById(R.id.account_password);
        mSignupPasswordConfET = (EditText) findViewById(R.id.account_password_conf);
        mSignupTcValidation = (CheckBox) findViewById(R.id.tc_validation);
        mTcLayout = (RelativeLayout) findViewById(R.id.tc_layout);
        mPinLayout = (RelativeLayout) findViewById(R.id.pin_layout);
        mWaitAnimation = findViewById(R.id.wait_animation);

        mPinRequestText = (TextView) findViewById(R.id.pin_resend);

        // Email and both password fields use this activity as their TextWatcher, so each keystroke
        // reapplies the show-password mode and re-evaluates the next button.
        mSignupEmailET.setOnFocusChangeListener(this);
        mSignupEmailET.addTextChangedListener(this);
        mSignupPasswordET.setOnFocusChangeListener(this);
        mSignupPasswordET.addTextChangedListener(this);
        mSignupPasswordConfET.setOnFocusChangeListener(this);
        mSignupPasswordConfET.addTextChangedListener(this);
        mSignupTcValidation.setOnCheckedChangeListener(this);

        enterCode    =  (TextView) findViewById(R.id.pincodetext);

        mTermsText = (TextView) findViewById(R.id.term);
        mTermsText.setOnClickListener(this);
        mTC_accept_without_checkbox.setOnClickListener(this);
        mShowPassword.setOnClickListener(this);
        pincodelink = (Button)findViewById(R.id.pincodelink);
        pincodelink.setOnClickListener(this);

        initFont();
    }

    private void initFont(){
        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP", TAG + "initFont"); //$NON-NLS-1$ //$NON-NLS-2$
        Utilities.setBoldFontFace(this,new int[]{R.id.pincodelink,R.id.welcome_signup,R.id.pincodetext});
        Utilities.setNormalFontFace(this,new int[]{R.id.account_password,R.id.account_password_conf,R.id.account_email,R.id.passwordtext});
    }

    /**
     * Sends the show-screen SmapiLog event at most once per instance and its recreations, because
     * the flag is set before sending and survives in the saved state.
     */
    protected void screenshowEventSmapi()
    {
        // If we have smapi enabled and the screen event was not sent yet
        if (AppConfig.ENABLE_SMAPI && !mOrientationHandler)
        {
            mOrientationHandler = true;
            if (mOrientationHandler)
            {
                // Set the actual context
                ApplicationEx.smapiActualContext = "client-authentication";

                // Creation of event's parameters
                HashMap<String, String> eventMap = new HashMap<String, String>();
                eventMap.put("event-tags", "registration");
                eventMap.put("event-action", "show-screen-signup");

                // Creation of event
                SmapiLog.createInternalEvent(
                        getString(R.string.des_auth_show_screen_signup),
                        "client-authentication",
                        false, eventMap);
            }

        }
    }

    /**
     * pincodelink asks the controller to resend the PIN. The terms link and the text shown without
     * a checkbox both open TermsConditionsActivity, but only the terms link also logs a click
     * event. The show_password checkbox toggles how the password fields are displayed.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pincodelink:
                if (AppConfig.ENABLE_SMAPI) {
                    SmapiLog.createClientLog("click-send-pin",
                            "client-authentication",
                            "Registration",
                            "client-authentication", false, null);
                }
                mSignUpFlowController.resendPin();
                break;
            case R.id.term:

                if (AppConfig.DEBUG)
                    Log.d("VODAFONEBACKUP", TAG + "showTerms"); //$NON-NLS-1$ //$NON-NLS-2$
                if (AppConfig.ENABLE_SMAPI) {

                    SmapiLog.createClientLog("click-view-tc",
                            "client-authentication",
                            "Registration",
                            "client-authentication", false, null);
                }
                Intent viewTermsConditions = new Intent(this, TermsConditionsActivity.class);
                startActivity(viewTermsConditions);
                break;

            case R.id.tc_accept_without_checkbox_text:

                if (AppConfig.DEBUG)
                    Log.d("VODAFONEBACKUP", TAG + "showTerms"); //$NON-NLS-1$ //$NON-NLS-2$
                Intent viewTC = new Intent(this, TermsConditionsActivity.class);
                startActivity(viewTC);
                break;
            case R.id.show_password:
                checkShowPassward();
            break;
        }
    }
    /**
     * For each password field that holds text, uses plain text input when the checkbox is checked
     * and password input when it is not. An empty field keeps its current type until its first
     * character arrives, because onTextChanged calls this method again. The inequality tests stop
     * the type from being reset on every keystroke.
     */
    protected void checkShowPassward() {

        if (mSignupPasswordET.getText().length() > 0) {
        if (mShowPassword.isChecked()) {
            if(mSignupPasswordET.getInputType() != InputType.TYPE_CLASS_TEXT) {
                mSignupPasswordET.setInputType(InputType.TYPE_CLASS_TEXT);
                // Changing the input type is followed by moving the cursor to the end, so typing
                // continues after the existing characters.
                mSignupPasswordET.setSelection(mSignupPasswordET.getText().length());
            }
        } else {
            if(mSignupPasswordET.getInputType() != (InputType.TYPE_TEXT_VARIATION_PASSWORD |
                    InputType.TYPE_CLASS_TEXT)) {
                mSignupPasswordET.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD |
                        InputType.TYPE_CLASS_TEXT);
                mSignupPasswordET.setSelection(mSignupPasswordET.getText().length());
            }
        }
        }
        if (mSignupPasswordConfET.getText().length() > 0) {
            if (mShowPassword.isChecked()) {
                if(mSignupPasswordConfET.getInputType() != InputType.TYPE_CLASS_TEXT) {
                    mSignupPasswordConfET.setInputType(InputType.TYPE_CLASS_TEXT);
                    mSignupPasswordConfET.setSelection(mSignupPasswordConfET.getText().length());
                }
            } else {
                if(mSignupPasswordConfET.getInputType() != (InputType.TYPE_TEXT_VARIATION_PASSWORD |
                        InputType.TYPE_CLASS_TEXT)) {
                    mSignupPasswordConfET.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD |
                            InputType.TYPE_CLASS_TEXT);
                    mSignupPasswordConfET.setSelection(mSignupPasswordConfET.getText().length());
                }
            }
        }
    }
    /**
     * Gives focus to the first empty PIN box in order 1 to 4. For example, with boxes "7", "", "",
     * "" box 2 gets focus; when all four are filled, focus stays where it is.
     */
    private void focusNextPwdChar() {
        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP", TAG + "focusNextPwdChar"); //$NON-NLS-1$//$NON-NLS-2$
        if (TextUtils.isEmpty(mPin_char1.getText().toString())) {
            mPin_char1.requestFocus();
        } else if (TextUtils.isEmpty(mPin_char2.getText().toString())) {
            mPin_char2.requestFocus();
        } else if (TextUtils.isEmpty(mPin_char3.getText().toString())) {
            mPin_char3.requestFocus();
        } else if (TextUtils.isEmpty(mPin_char4.getText().toString())) {
            mPin_char4.requestFocus();
        }
    }

    /**
     * Handles delete inside the PIN boxes by clearing the last filled box before the first empty
     * one. With boxes 1 and 2 filled and box 3 empty, box 2 is cleared. With all four filled, box
     * 4 is cleared. With box 1 empty, box 1 is set to empty again. Each clear fires
     * pincodeTextWatcher, which moves focus to the new first empty box.
     */
    private void focusPrevPwdChar() {
        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP", TAG + "focusPrevPwdChar"); //$NON-NLS-1$//$NON-NLS-2$
        if (mPin_char1.getText().toString().equals("")) { //$NON-NLS-1$
            mPin_char1.setText(""); //$NON-NLS-1$
        } else if (mPin_char2.getText().toString().equals("")) { //$NON-NLS-1$
            mPin_char1.setText(""); //$NON-NLS-1$
        } else if (mPin_char3.getText().toString().equals("")) { //$NON-NLS-1$
            mPin_char2.setText(""); //$NON-NLS-1$
        } else if (mPin_char4.getText().toString().equals("")) { //$NON-NLS-1$
            mPin_char3.setText(""); //$NON-NLS-1$
        } else {
            mPin_char4.setText(""); //$NON-NLS-1$
        }
    }


    /**
     * Only key-down events are examined, and every event is still passed to the superclass
     * afterwards, so back keeps its default handling after the canceled result is set.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    setResult(RESULT_CANCELED);
                    break;
                case KeyEvent.KEYCODE_DEL:
                    // Delete acts on the PIN only while one of the four boxes has focus; delete in
                    // the email or password fields is left to the normal editing.
                    if (mPin_char1.hasFocus() || mPin_char2.hasFocus() ||
                            mPin_char3.hasFocus() || mPin_char4.hasFocus()) {
                        focusPrevPwdChar();
                    }
                    break;
            }
        }

        return super.dispatchKeyEvent(event);
    }


    /**
     * Registers on the application context with AppConfig.PERMISSION_BROADCAST, so only senders
     * holding that permission reach ErrorReceiver.
     */
    protected void registerErrorReceiver() {
        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP", TAG + "registerErrorReceiver"); //$NON-NLS-1$ //$NON-NLS-2$

        if (!mErrorReceiverRegistered) {
            mErrorReceiver = new ErrorReceiver();
            final IntentFilter iFilter = new IntentFilter(
                    ACTION_ACCOUNT_ALREADY_EXIST);

            mContext.registerReceiver(mErrorReceiver, iFilter, AppConfig.PERMISSION_BROADCAST, null);
            mErrorReceiverRegistered = true;
        }
    }

    /**
     * Does nothing when not registered, so both onPause and ErrorReceiver.onReceive can call it
     * without a second unregister.
     */
    protected void unregisterErrorReceiver() {

        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP", TAG + "unregisterErrorReceiver"); //$NON-NLS-1$ //$NON-NLS-2$

        if (mErrorReceiverRegistered) {
            mContext.unregisterReceiver(mErrorReceiver);
            mErrorReceiver = null;
            mErrorReceiverRegistered = false;
        }

    }

    @Override
    protected void onResume() {
        // Clears any orientation lock left by freezeUI before the screen is shown again.
        unblockOrientation();
        super.onResume();
        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP", TAG + "onResume"); //$NON-NLS-1$ //$NON-NLS-2$
        // displayfields must run before enableValidButton, because it sets the visibility flags
        // that enableValidButton reads.
        displayfields();
        enableValidButton();
        screenshowEventSmapi();
    }

    @Override
    protected void onPause() {
        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP", TAG + "onPause"); //$NON-NLS-1$ //$NON-NLS-2$
        unregisterErrorReceiver();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP", TAG + "onDestroy"); //$NON-NLS-1$ //$NON-NLS-2$
        // Clears the creating flag before the controller is destroyed, so no leftover creating
        // state remains on this controller.
        mSignUpFlowController.mAccountCreating = false;
        mSignUpFlowController.onDestroy();
        super.onDestroy();
    }

    /**
     * Entry point that sends the collected values to the controller. After sign-up has finished it
     * sends nothing and only marks the wizard step as ended.
     */
    public void onNextClick(String login, String psw, String psw2, String pinNumber,
            boolean tcChecked) {
        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP", TAG + "onNextClick"); //$NON-NLS-1$ //$NON-NLS-2$

        if (!mProcessCompleted) {
            // Create log
            if (AppConfig.ENABLE_SMAPI) {
                SmapiLog.createClientLog("click-signup",
                        "client-authentication",
                        "Registration",
                        "client-authentication",
                        false, null);
            }
            // The step is marked as not ended before the controller starts its work;
            // signupComplete or signupAlreadyDone later sets it to true.
            setEndActivity(false);
            mSignUpFlowController.onNextClick(login, psw, psw2, pinNumber, tcChecked);
        } else {
            setEndActivity(true);
            if (AppConfig.DEBUG)
                Log.d("VODAFONEBACKUP", TAG + "onNextClick mProcessComplete done"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Opens the terms screen with request code 120; its result reaches onActivityResult, which
     * passes it to the controller.
     */
    public void showTerms(View v) {
        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP", TAG + "showTerms"); //$NON-NLS-1$ //$NON-NLS-2$

        Intent viewTermsConditions = new Intent(this, TermsConditionsActivity.class);
        startActivityForResult(viewTermsConditions, 120);
    }

    /**
     * The first matching rule disables the button: creation in progress, then an empty shown
     * email, an empty shown password, or any empty shown PIN box. For example, with the PIN shown
     * and boxes "1", "2", "", "" the third PIN test disables it. Hidden fields never block, and
     * the confirmation field and terms checkbox are not checked here.
     */
    private void enableValidButton() {

        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP", TAG + "enableValidButton"); //$NON-NLS-1$ //$NON-NLS-2$

        if (mSignUpFlowController.mAccountCreating) {
            enableButton(false);
        } else if (TextUtils.isEmpty(mSignupEmailET.getText()) && mEmailVisibleFlag) {
            enableButton(false);
        } else if (TextUtils.isEmpty(mSignupPasswordET.getText()) && mPasswordVisibleFlag) {
            enableButton(false);
        } else if (TextUtils.isEmpty(mPin_char1.getText()) && mPinCodeVisibleFlag) {
            enableButton(false);
        } else if (TextUtils.isEmpty(mPin_char2.getText()) && mPinCodeVisibleFlag) {
            enableButton(false);
        } else if (TextUtils.isEmpty(mPin_char3.getText()) && mPinCodeVisibleFlag) {
            enableButton(false);
        } else if (TextUtils.isEmpty(mPin_char4.getText()) && mPinCodeVisibleFlag) {
            enableButton(false);
        } else {
            enableButton(true);
        }
    }

    private void enableButton(boolean enabled) {
        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP", TAG + "enableButton : " + enabled); //$NON-NLS-1$ //$NON-NLS-2$

        mButtonNext.setEnabled(enabled);
    }

    /**
     * Any earlier task is cancelled first, and a new one starts only while the email field is
     * empty; with text present no task runs.
     */
    private void launchContactAccountsTask() {
        cancelContactAccountsTask();
        if (TextUtils.isEmpty(mSignupEmailET.getText())) {
            mBaAccountsAccountsTask = new LoadContactAccountTask(mContext, getApplication(), mSignupEmailET, AppConfig.AUTO_COMPLETE_EMAIL);
            mBaAccountsAccountsTask.execute();
        }
    }

    private void cancelContactAccountsTask() {
        if (mBaAccountsAccountsTask != null)
        {
            mBaAccountsAccountsTask.cancel(true);
            mBaAccountsAccountsTask = null;
        }
    }

    /**
     * Focus changes on the email, password and PIN fields all end here and re-evaluate the next
     * button.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {


        if (AppConfig.DEBUG)
            Log.v("VODAFONEBACKUP", TAG + "onFocusChange"); //$NON-NLS-1$ //$NON-NLS-2$
        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP", TAG + " onFocusChange : " + v.getId()); //$NON-NLS-1$ //$NON-NLS-2$

        switch (v.getId()) {
            // Box 1 is left out, so only boxes 2 to 4 redirect. Tapping an empty box 4 while box 2
            // is empty moves focus to box 2, which keeps the digits in order.
            case R.id.pin2:
            case R.id.pin3:
            case R.id.pin4:

                if (hasFocus && ((EditText) v).getText().toString().equalsIgnoreCase("")) {
                    focusNextPwdChar();
                }
                break;
            default:
                break;
        }
        enableValidButton();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (AppConfig.DEBUG)
            Log.v("VODAFONEBACKUP", TAG + "beforeTextChanged"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Each edit to the email or password fields reapplies the show-password mode, so a password
     * field that was empty adopts the checkbox's mode on its first character.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (AppConfig.DEBUG)
            Log.v("VODAFONEBACKUP", TAG + "onTextChanged"); //$NON-NLS-1$ //$NON-NLS-2$
        checkShowPassward();
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (AppConfig.DEBUG)
            Log.v("VODAFONEBACKUP", TAG + "afterTextChanged"); //$NON-NLS-1$ //$NON-NLS-2$
        enableValidButton();
    }

    /**
     * Locks the current orientation while a request runs, so the activity is not recreated by
     * rotation mid-request. Landscape uses the sensor-landscape mode, which still allows either
     * landscape direction, and any other orientation fixes the orientation with no sensor.
     */
    private void blockOrientation() {
        if (AppConfig.DEBUG)
            Log.v("VODAFONEBACKUP", TAG + "screen block .."); //$NON-NLS-1$ //$NON-NLS-2$

        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                // portrait:
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                // landscape
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            default:
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                break;
        }
    }

    private void unblockOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Called by the controller around a request. mAccountCreating is set first, so
     * enableValidButton disables the button while frozen and re-evaluates it normally on unfreeze.
     */
    @Override
    public void freezeUI(boolean freeze) {
        if (AppConfig.DEBUG)
            Log.v("VODAFONEBACKUP", TAG + "freezeUI .."); //$NON-NLS-1$ //$NON-NLS-2$

        mSignUpFlowController.mAccountCreating = freeze;
        enableValidButton();
        // Freezing locks the orientation and shows the wait animation. Unfreezing removes the lock
        // and hides the animation.
        if (freeze) {
            if (AppConfig.DEBUG)
                Log.v("VODAFONEBACKUP", TAG + "freezeUI ..true"); //$NON-NLS-1$ //$NON-NLS-2$

            blockOrientation();

            mWaitAnimation.setVisibility(View.VISIBLE);
        } else {
            unblockOrientation();
            mWaitAnimation.setVisibility(View.GONE);
        }

        // The keyboard is hidden from every input while frozen, so no field is left with an open
        // keyboard once input is disabled below.
        if (freeze) {
            Utils.hideKeyBoard(mContext, mSignupEmailET);
            Utils.hideKeyBoard(mContext, mSignupPasswordET);
            Utils.hideKeyBoard(mContext, mSignupPasswordConfET);
            Utils.hideKeyBoard(mContext, mPin_char1);
            Utils.hideKeyBoard(mContext, mPin_char2);
            Utils.hideKeyBoard(mContext, mPin_char3);
            Utils.hideKeyBoard(mContext, mPin_char4);
        }

        // Each input is disabled while frozen and enabled again on unfreeze.
        if (mSignupEmailET != null) {
            mSignupEmailET.setEnabled(!freeze);
        }
        if (mSignupPasswordET != null) {
            mSignupPasswordET.setEnabled(!freeze);
        }
        if (mSignupPasswordConfET != null) {
            mSignupPasswordConfET.setEnabled(!freeze);
        }
        if (mPin_char1 != null) {
            mPin_char1.setEnabled(!freeze);
        }
        if (mPin_char2 != null) {
            mPin_char2.setEnabled(!freeze);
        }
        if (mPin_char3 != null) {
            mPin_char3.setEnabled(!freeze);
        }
        if (mPin_char4 != null) {
            mPin_char4.setEnabled(freeze ? false : true);
        }

    }

    /**
     * The key names written here must match those read in onRestoreInstanceState; the fourth PIN
     * box uses the key "pin_5" on both sides.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP", TAG + "onSaveInstanceState"); //$NON-NLS-1$ //$NON-NLS-2$
        outState.putString("email", mSignupEmailET.getText().toString()); //$NON-NLS-1$
        // Password and confirmation are saved only for account types 1 and 4; for other types both
        // fields come back empty after a recreation.
        if ((1 == mSignUpFlowController.mAccountType)
                || (4 == mSignUpFlowController.mAccountType)) {
            outState.putString("password", mSignupPasswordET.getText().toString()); //$NON-NLS-1$
            outState.putString("passwordConf", mSignupPasswordConfET.getText().toString()); //$NON-NLS-1$
        }
        outState.putBoolean("tcChecked", mSignupTcValidation.isChecked()); //$NON-NLS-1$
        outState.putBoolean("accountCreating", mSignUpFlowController.mAccountCreating); //$NON-NLS-1$
        outState.putString("sentEmail", mSignUpFlowController.mSentEmail); //$NON-NLS-1$
        outState.putString("sentPassword", mSignUpFlowController.mSentPassword); //$NON-NLS-1$
        outState.putString("pin_1", mPin_char1.getText().toString()); //$NON-NLS-1$
        outState.putString("pin_2", mPin_char2.getText().toString()); //$NON-NLS-1$
        outState.putString("pin_3", mPin_char3.getText().toString()); //$NON-NLS-1$
        outState.putString("pin_5", mPin_char4.getText().toString()); //$NON-NLS-1$
        outState.putBoolean("alreadyLoaded", true); //$NON-NLS-1$
        outState.putBoolean("mOrientationHandler", mOrientationHandler);//$NON-NLS-1$
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs after onCreate and before onResume, so displayfields and enableValidButton see the
     * restored values. Setting the PIN texts fires pincodeTextWatcher, which moves focus as the
     * boxes fill.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP", TAG + "onRestoreInstanceState"); //$NON-NLS-1$ //$NON-NLS-2$
        mSignupEmailET.setText(savedInstanceState.getString("email")); //$NON-NLS-1$
        if ((1 == mSignUpFlowController.mAccountType)
                || (4 == mSignUpFlowController.mAccountType)) {
            mSignupPasswordET.setText(savedInstanceState.getString("password")); //$NON-NLS-1$
            mSignupPasswordConfET.setText(savedInstanceState.getString("passwordConf")); //$NON-NLS-1$
        }
        mSignupTcValidation.setChecked(savedInstanceState.getBoolean("tcChecked")); //$NON-NLS-1$
        // A creation that was in progress is restored as true, so the next button stays disabled
        // after the recreation.
        mSignUpFlowController.mAccountCreating = savedInstanceState.getBoolean("accountCreating"); //$NON-NLS-1$
        mSignUpFlowController.mSentEmail = savedInstanceState.getString("sentEmail"); //$NON-NLS-1$
        mSignUpFlowController.mSentPassword = savedInstanceState.getString("sentPassword"); //$NON-NLS-1$
        mPin_char1.setText(savedInstanceState.getString("pin_1")); //$NON-NLS-1$
        mPin_char2.setText(savedInstanceState.getString("pin_2")); //$NON-NLS-1$
        mPin_char3.setText(savedInstanceState.getString("pin_3")); //$NON-NLS-1$
        mPin_char4.setText(savedInstanceState.getString("pin_5")); //$NON-NLS-1$
        mOrientationHandler = savedInstanceState.getBoolean("mOrientationHandler"); //$NON-NLS-1$
    }

    /**
     * Maps the controller flags onto the layout. The PIN appears only when mWifiBearer is set. The
     * terms row appears only when the terms are not yet accepted, with or without a checkbox as
     * mTcCheckBox says. The password fields appear only when the flow is neither implicit nor
     * using mPwdgen, and the email field only when mEmailNeeded is set. The visible flags are only
     * ever set to true here.
     */
    private void displayfields() {

        if (!mSignUpFlowController.mWifiBearer) {
            mPincodeLayout.setVisibility(View.GONE);
        }
        else{
            mPincodeLayout.setVisibility(View.VISIBLE);
            mPinCodeVisibleFlag = true;
        }

        if (!mSignUpFlowController.mTcAccepted) {
            if (!mSignUpFlowController.mTcCheckBox) {
                mTcLayout.setVisibility(View.GONE);
                mTcWithoutCheckboxLayout.setVisibility(View.VISIBLE);
            } else {
                mTcWithoutCheckboxLayout.setVisibility(View.GONE);
                mTcLayout.setVisibility(View.VISIBLE);
            }
        } else {
            mTcWithoutCheckboxLayout.setVisibility(View.GONE);
            mTcLayout.setVisibility(View.GONE);
        }

        if (!mSignUpFlowController.mImplicit) {
            if (AppConfig.DEBUG)
                Log.d("VODAFONEBACKUP", TAG + "Implicit" + !mSignUpFlowController.mImplicit); //$NON-NLS-1$ //$NON-NLS-2$
            if(mSignUpFlowController.mPwdgen) {
                mSignupPasswordET.setVisibility(View.GONE);
                mSignupPasswordConfET.setVisibility(View.GONE);
                mShowPasswordLayout.setVisibility(View.GONE);
            }
            else
            {
                mSignupPasswordET.setVisibility(View.VISIBLE);
                mSignupPasswordConfET.setVisibility(View.VISIBLE);
                mShowPasswordLayout.setVisibility(View.VISIBLE);
                mPasswordVisibleFlag = true;
            }

        } else {
            mSignupPasswordET.setVisibility(View.GONE);
            mSignupPasswordConfET.setVisibility(View.GONE);
            mShowPasswordLayout.setVisibility(View.GONE);
        }

        if (!mSignUpFlowController.mEmailNeeded) {
            mSignupEmailET.setVisibility(View.GONE);
        } else {
            mSignupEmailET.setVisibility(View.VISIBLE);
            // Loading the contact accounts is started only when the email field is shown.
            launchContactAccountsTask();
            mEmailVisibleFlag = true;
        }


        // set focus on first enabled field
        if (mPin_char1.isShown() && mSignupEmailET.isShown() && mSignupPasswordET.isShown()) {
            mPin_char1.requestFocus();
        } else if (!mPin_char1.isShown() && !mSignupEmailET.isShown()
                && mSignupPasswordET.isShown()) {
            mSignupPasswordET.requestFocus();
        } else if (!mPin_char1.isShown() && mSignupEmailET.isShown()
                && mSignupPasswordET.isShown()) {
            mSignupEmailET.requestFocus();
        }

    }

    /**
     * Collects the inputs for the five-argument onNextClick. Each PIN box defaults to a space only
     * when the box or its text is null, and the joined string is then trimmed. For example, "1",
     * "2", "3", "4" gives "1234", while "1", "", "3", "4" gives "134", because an empty box adds
     * nothing.
     */
    @Override
    public void onNextClick() {
        String pin_char1, pin_char2, pin_char3, pin_char4;

        pin_char1 = " ";
        if (mPin_char1 != null && mPin_char1.getText() != null) {
            pin_char1 = mPin_char1.getText().toString();
        }
        pin_char2 = " ";
        if (mPin_char2 != null && mPin_char2.getText() != null) {
            pin_char2 = mPin_char2.getText().toString();
        }
        pin_char3 = " ";
        if (mPin_char3 != null && mPin_char3.getText() != null) {
            pin_char3 = mPin_char3.getText().toString();
        }
        pin_char4 = " ";
        if (mPin_char4 != null && mPin_char4.getText() != null) {
            pin_char4 = mPin_char4.getText().toString();
        }

        String pinNumber = pin_char1 + pin_char2 + pin_char3 + pin_char4;
        pinNumber = pinNumber.toString().trim();

        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP", TAG + "onNextClick"); //$NON-NLS-1$ //$NON-NLS-2$

        String login = null;
        if (mSignupEmailET != null && mSignupEmailET.getText() != null) {
            login = mSignupEmailET.getText().toString();
        }
        String password = null;
        if (mSignupPasswordET != null && mSignupPasswordET.getText() != null) {
            password = mSignupPasswordET.getText().toString();
        }
        String password2 = null;
        if (mSignupPasswordConfET != null && mSignupPasswordConfET.getText() != null) {
            password2 = mSignupPasswordConfET.getText().toString();
        }
        // Terms count as accepted unless the controller shows a checkbox for terms not yet
        // accepted; only then is the checkbox state read.
        boolean tcChecked = true;
        if (mSignUpFlowController.mTcCheckBox && !mSignUpFlowController.mTcAccepted
                && mSignupTcValidation != null) {
            tcChecked = mSignupTcValidation.isChecked();
        }

        onNextClick(login, password, password2, pinNumber, tcChecked);
    }

    /**
     * Every result, including the terms screen opened by showTerms, is passed to the controller.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP", TAG + "onActivityResult" + " req : " + requestCode + ", res : " + resultCode); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        mSignUpFlowController.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void cancelExit() {
        finishFactory(6);
    }

    /**
     * Handles the account-exists broadcast. It unregisters first, so each registration handles a
     * single broadcast, and then has the controller show the existing-account error.
     */
    protected class ErrorReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            unregisterErrorReceiver();
            mSignUpFlowController.showError(VodafoneWebServiceManager.ERROR_TYPE_CLIENT, VoxWebServiceManager.ERROR_MSISDN_ACCOUNT_EXIST, true);

        }
    }

    /**
     * Marking the process complete makes any later next click end the step instead of starting
     * sign-up again; signupAlreadyDone does the same but moves on with goToNext2.
     */
    @Override
    public void signupComplete() {
        mProcessCompleted = true;
        setEndActivity(true);
        goToNext();
    }

    @Override
    public void signupAlreadyDone() {
        mProcessCompleted = true;
        setEndActivity(true);
        goToNext2();
    }

    @Override
    public void emailneeded() {

    }


    @Override
    public void onSwipe(int direction) {

    }

    /**
     * Only the terms checkbox registers this listener; the button is re-evaluated even though
     * enableValidButton does not read the checkbox.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        enableValidButton();
    }

    /**
     * After each PIN edit focus moves to the first empty box, so typing a digit in box 1 jumps to
     * box 2, and once all four are filled focus stays put; the button is then re-evaluated.
     */
    public TextWatcher pincodeTextWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
            focusNextPwdChar();
            enableValidButton();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    };


    /**
     * Clearing the PIN boxes fires pincodeTextWatcher, so focus returns to box 1 and the next
     * button is re-evaluated as the fields empty.
     */
    public void clearInputFields(){
            mSignupEmailET.setText("");
            mSignupPasswordET.setText("");
            mSignupPasswordConfET.setText("");
            mPin_char1.setText("");
            mPin_char2.setText("");
            mPin_char3.setText("");
            mPin_char4.setText("");

    }
}
