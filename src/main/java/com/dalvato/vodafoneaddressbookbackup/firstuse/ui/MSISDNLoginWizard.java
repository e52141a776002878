/*
 * Screen where the user types a number into the MSISDN field and presses next; onNextClick hands
 * the text to a WelcomeFlowController that onCreate builds with this activity as its UI callback.
 * The controller answers through freezeUI and the navigation callbacks (gotoSignup, goToLogin,
 * loginComplete), each of which marks the activity as ending and moves to its own next step of the
 * superclass. The controller's mDiscoverCallConnecting flag is shared state: freezeUI and
 * onDestroy write it, and enableValidButton reads it together with whether the field is empty.
 * onPause, onDestroy and onActivityResult are forwarded to the controller.
 */
package com.dalvato.vodafoneaddressbookbackup.firstuse.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvoza.addressbook.R;
import com.ixvoza.seclib.smapi.SmapiLog;
import com.dalvato.activity_ex.WizardActivity;
import com.dalvato.app.AppConfig;
import com.dalvato.app.service.ws.controller.WelcomeFlowController;
import com.dalvato.tools.Utils;
import com.dalvato.widget.ApplicationEx;
import com.dalvato.widget.Utilities;

import java.util.HashMap;

/**
 * The activity itself receives the focus, text and click events of its views, so each handler here
 * is wired by passing this.
 */
public class MSISDNLoginWizard extends WizardActivity implements WelcomeFlowController.IWelcomUseUI, View.OnFocusChangeListener, TextWatcher, View.OnClickListener {
    private static final String TAG = MSISDNLoginWizard.class.getSimpleName() + " - ";

    private static final String ACTION_ACCOUNT_DOES_NOT_EXIST = "ACTION_ACCOUNT_DOES_NOT_EXIST";

    protected Context mContext;

    private EditText mLoginMSISDNET;

    private TextView mMsisdnnote;

    private View mWaitAnimation;

    /**
     * When true, onNextClick only marks the activity as ending instead of sending the number; it
     * starts false.
     */
    private boolean mProcessCompleted = false;

    private boolean mErrorReceiverRegistered = false;

    /**
     * True once the screen-shown event has been logged; it is saved and restored with the instance
     * state, so recreating the screen does not log it again.
     */
    private boolean mOrientationHandler = false;

    private WelcomeFlowController mWelcomeFlowController;

    private Button next;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP", TAG + "onCreate");
        // The application context feeds the controller and the Toast in loginComplete.
        mContext = getApplicationContext();
        // The controller must exist before the listeners below are attached, because
        // enableValidButton reads its flag on the first text or focus event.
        mWelcomeFlowController = new WelcomeFlowController(mContext, this, this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.msisdn_login_activity);
        ((TextView)findViewById(R.id.header_text2)).setText(R.string.account_msisdn_subtitle);
        next = (Button)findViewById(R.id.one_button_next);
        // enableButton and freezeUI act on the inherited mButtonNext field, so it is pointed at
        // this layout's button here.
        mButtonNext = next;
        activeButtons();
	    mMsisdnnote = (TextView)findViewById(R.id.msisdn_login_text_disclaimer);
        mLoginMSISDNET = (EditText)findViewById(R.id.msisdn_id);
        // Every focus change and every edit re-runs enableValidButton, so the button follows the
        // field's content.
        mLoginMSISDNET.setOnFocusChangeListener(this);
        mLoginMSISDNET.addTextChangedListener(this);
        mWaitAnimation = findViewById(R.id.wait_animation);
        initFont();
    }

    @Override 
    public void onClick(View v) {
    }

    private void initFont() {
        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP", TAG + "initFont");
        // Only the next button gets the bold face; the input field and the disclaimer get the
        // normal one.
        int[] a_ViewIds = new int[] {
                 R.id.one_button_next

        };
        Utilities.setBoldFontFace(this, a_ViewIds);
        int[] a_EditViewIds = new int[] {
                R.id.msisdn_id,
                R.id.msisdn_login_text_disclaimer
        };
        Utilities.setNormalFontFace(this, a_EditViewIds);
    }

    /**
     * Method to handle the smapi for the screen with the request
     */
    protected void screenshowEventSmapi() {
        if (AppConfig.ENABLE_SMAPI) {
            // One-shot guard: the first onResume logs the event, and later resumes, including
            // after a restore that brought back true, skip it.
            if (!mOrientationHandler) {
                mOrientationHandler = true;
                if (mOrientationHandler == true){
                    // The shared context string on ApplicationEx is set before the event is
                    // created under that same context.
                    ApplicationEx.smapiActualContext = "client-authentication";
                    HashMap<String, String> parameterList = new HashMap<String, String>();
                    // Event parameters
                    parameterList.put("event-tags", "login-registration");
                    parameterList.put("event-action", "show-screen-enter-msisdn");
                    String screendescription = getString(R.string.des_auth_show_screen_enter_msisdn);
                    SmapiLog.createInternalEvent(screendescription , "client-authentication" , true, parameterList);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        // Releases any lock left by freezeUI(true), so a returning screen can rotate again.
        unblockOrientation();
        super.onResume();
        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP", TAG + "onResume");
        screenshowEventSmapi();
    }

    @Override
    protected void onPause() {
        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP", TAG + "onPause");
        mWelcomeFlowController.onPause();


        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP", TAG + "onDestroy");
            // Clears the connecting flag before the controller is torn down.
            mWelcomeFlowController.mDiscoverCallConnecting = false;
            mWelcomeFlowController.onDestroy();
        super.onDestroy();
    }

    /**
     * Enable the valid button to go to the next screen
     */
    private void enableValidButton() {
        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP", TAG + "enableValidButton");
        // Button rule: disabled while the controller is connecting, disabled for an empty field,
        // enabled otherwise. Example: not connecting and "0" typed gives enabled.
        if (mWelcomeFlowController.mDiscoverCallConnecting) {
            enableButton(false);
        } else if (TextUtils.isEmpty(mLoginMSISDNET.getText())) {
	     enableButton(false);
        } else { 
            enableButton(true);
        }
    }

    /**
     * Enable the button to go to the next screen
     * @param enable true to enable the button false otherwise
     */
    private void enableButton(boolean enable) {
        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP", TAG + "enableButton : " + enable);
        mButtonNext.setEnabled(enable);
    }

    /**
     * Lock the screen orientation to the current one.
     */
    private void blockOrientation() {
        // Maps the current configuration to a fixed request: portrait stays portrait, landscape
        // becomes sensor landscape so the device may still flip between the two landscape sides,
        // anything else becomes nosensor.
        int currentOrientation = getResources().getConfiguration().orientation;
        switch (currentOrientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            default:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                break;
        }
    }

    /**
     * Unblock the orientation.
     */
    private void unblockOrientation() {
            // Unspecified hands the orientation choice back to the system.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Advise view to present UI with or without freezing view.
     * @param freeze a <code>boolean</code> true to change view UI to
     * waiting mode with some event disabling and waiting animation,
     * false to clear view from freeze state.
     */
    @Override
    public void freezeUI(boolean freeze) {
        boolean enabled = true;
        // The flag is stored first so the enableValidButton call below already sees the new state.
        mWelcomeFlowController.mDiscoverCallConnecting = freeze;

        enableValidButton();
        if (freeze) {
            blockOrientation();
            mWaitAnimation.setVisibility(View.VISIBLE);


        } else {
            unblockOrientation();
            mWaitAnimation.setVisibility(View.GONE);
        }
        if (freeze)
            Utils.hideKeyBoard(this.mContext, mLoginMSISDNET);
        if (mButtonNext != null) {
            if (AppConfig.DEBUG)
                Log.d("VODAFONEBACKUP", TAG + "mButtonNext Enable on freezUI False");
            // Runs after enableValidButton, so its result wins: freezing always disables the
            // button and unfreezing always enables it.
            mButtonNext.setEnabled(! freeze);
        }
        if (mLoginMSISDNET != null) {
            // The field is disabled exactly while frozen.
            mLoginMSISDNET.setEnabled(freeze ? false : enabled);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP", TAG + "onSaveInstanceState");
        // The typed number and the event-logged flag survive recreation such as a rotation;
        // onRestoreInstanceState reads both back.
        outState.putString("phonenumber", mLoginMSISDNET.getText().toString());
        outState.putBoolean("mOrientationHandler", mOrientationHandler);
        outState.putBoolean("alreadyLoaded", true);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP", TAG + "onRestoreInstanceState");
        // Restoring runs before onResume, so screenshowEventSmapi sees the restored flag; setting
        // the text also fires afterTextChanged and so re-checks the button.
        mLoginMSISDNET.setText(savedInstanceState.getString("phonenumber"));
        mOrientationHandler = savedInstanceState.getBoolean("mOrientationHandler");
    }

    @Override
    public void gotoSignup() {
        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP", TAG + "gotoSignup() ");
        // gotoSignup, goToLogin and loginComplete all set the end flag before moving on, each to a
        // different next step (goToNext2, goToNext3, goToNext4).
        setEndActivity(true);
        super.goToNext2();
    }

    @Override
    public void goToLogin() {
        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP", TAG + "gotoLogin() ");
        setEndActivity(true);
        super.goToNext3();
    }

    @Override
    public void loginComplete() {
        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP", TAG + "loginComplete() ");
        setEndActivity(true);
        // Only the completed login shows a message, as a long toast.
        Toast.makeText(mContext, R.string.login_new_phone, Toast.LENGTH_LONG).show();
        super.goToNext4();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (AppConfig.DEBUG)
            Log.v("VODAFONEBACKUP", TAG + "onFocusChange");
        enableValidButton();
    }

    @Override
    /* 
     TextWatcher interface method
    */
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    /* 
     TextWatcher interface method
    */
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    /* 
     TextWatcher interface method
    */
    public void afterTextChanged(Editable s) {
        enableValidButton();
    }

    @Override
    public void emailneeded() {
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP", TAG + "onActivityResult req : " + requestCode + ", res : " + resultCode);
        // Every result is forwarded to the controller.
        mWelcomeFlowController.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void goToSettings() {
        // Opens the system wireless settings screen.
        startActivity(new Intent("android.settings.WIRELESS_SETTINGS"));
    }

    @Override
    public void goToExit() {
       // An exit request from the controller ends the wizard through cancelExit.
       cancelExit();
    }

    /**Called in order to cancel the factory.
     */
    public void cancelExit() {
        finishFactory(6);
    }

    @Override
    public void setErrorType(int errortype) {
    }

    @Override
    public void gotoMsisdnWizard() {
    }


    @Override
    public void onNextClick() {
        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP", TAG + "onNextClick :" + mProcessCompleted);
        // Before completion, the field's current text is sent to the controller.
        if (mProcessCompleted == false) {
            onNextClick(mLoginMSISDNET.getText().toString(), true) ;
        } else {
            setEndActivity(true);
            if (AppConfig.DEBUG)
                Log.d("VODAFONEBACKUP", TAG + "onNextClick mProcessCompleted done");
        }
    }

    /**
     * Sends the entered MSISDN to the welcome flow.
     */
    public void onNextClick(String a_Login, boolean a_bTCChecked) {
		//Inform Smapi
        if (AppConfig.ENABLE_SMAPI) {
            SmapiLog.createClientLog("click-send-msisdn", "client-authentication", "login-registration", "client-authentication", false, null);
        }
        // Marks the activity as not ending while the controller works; its navigation callbacks
        // later set the flag to true before moving on.
        setEndActivity(false);
        mWelcomeFlowController.onNextClick(a_Login);
    }

}
