/*
 * Shows the welcome screen, whose two buttons are kept in the base-class fields mButtonNext and
 * mButtonNext2, and routes the user on to later wizard steps. onNextClick logs a click and, only
 * when the intent's no-button flag is true, opens TakeTourWizard for a result with that flag set.
 * An OK result from the tour re-enters goToNext2, which picks the next step by network type the
 * same way the tour screen does. A WelcomeFlowController created in onCreate receives every
 * activity result, has its onPause called from both onPause and onDestroy, and has its
 * mDiscoverCallConnecting flag kept in step with freezeUI. The other public methods are the
 * controller's UI callbacks.
 */
package com.dalvato.vodafoneaddressbookbackup.firstuse.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvoza.addressbook.R;
import com.ixvoza.seclib.smapi.SmapiLog;
import com.dalvato.activity_ex.WizardActivity;
import com.dalvato.app.AppConfig;
import com.dalvato.app.service.ws.controller.WelcomeFlowController;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.vodafoneaddressbookbackup.widget.PopupActivity;
import com.dalvato.widget.ApplicationEx;
import com.dalvato.widget.Utilities;

import java.util.HashMap;

/**
 * Welcome screen of the first-use wizard.
 */
public class WelcomeWizard extends WizardActivity implements WelcomeFlowController.IWelcomUseUI {
    private static final String TAG = WelcomeWizard.class.getSimpleName()
	    + " - ";
    private Context mContext;

    /**
     * Read from PARAM_NO_BUTTON in onCreate; onNextClick opens the tour only when this is true.
     */
    private boolean mHideButtons;
    public static final String PARAM_NO_BUTTON = "noButton";

    private View mWaitAnimation;

    private TextView welcome_item_1;
    private TextView welcome_item_2;
    private TextView welcome_item_3;
    private TextView welcome_item_4;
    private TextView welcome_item_5;
    private TextView header;

    /**
     * Request code for the tour screen, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_TAKE_TOUR = 1;

    /** Controller */
    private WelcomeFlowController mWelcomeWizardFlowController;

    @Override
    protected void onCreate(Bundle icicle) {
	super.onCreate(icicle);
	if (AppConfig.DEBUG) {
	    Log.d("VODAFONEBACKUP", TAG + "onCreate");
	}
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(R.layout.welcome_activity);
	mContext = getApplicationContext();
	mHideButtons = getIntent().getBooleanExtra(PARAM_NO_BUTTON, false);
	/** Locate all views */
	mWaitAnimation = findViewById(R.id.wait_animation);
	// These fields are inherited, and freezeUI enables and disables them.
	mButtonNext = (Button) findViewById(R.id.welcome_tell_me_more);
	mButtonNext2 = (Button) findViewById(R.id.welcome_continue);
	welcome_item_1 = (TextView) findViewById(R.id.welcome_item1_1);
	welcome_item_2 = (TextView) findViewById(R.id.welcome_item2_2);
	welcome_item_3 = (TextView) findViewById(R.id.welcome_item3_3);
	welcome_item_4 = (TextView) findViewById(R.id.welcome_item4_4);
	welcome_item_5 = (TextView) findViewById(R.id.welcome_item5_5);
	header = (TextView) findViewById(R.id.welcome_title);
	/** Create controller */
	mWelcomeWizardFlowController = new WelcomeFlowController(mContext,
		this, this);
	// Fonts are applied only after all views are located, and activeButtons runs after the
	// controller exists.
	initFont();
	activeButtons();
    }

    private void initFont() {
	if (AppConfig.DEBUG) {
	    Log.d("VODAFONEBACKUP", TAG + "initFont");
	}

	// bold font
	final int[] boldFontList = new int[] { R.id.welcome_tell_me_more,
		R.id.welcome_continue, };
	Utilities.setBoldFontFace(this, boldFontList);

	// normal font
	final int[] normalFontList = new int[] { R.id.welcome_item1_1,
		R.id.welcome_item2_2, R.id.welcome_item3_3, R.id.welcome_item4_4,
		R.id.welcome_item5_5, R.id.welcome_title, };
	Utilities.setNormalFontFace(this, normalFontList);
    }

    /**
     * Events and functions used in order to log the information concerning the
     * actions completed by the user, as long as the behaviour of the app.
     */
    protected void screenshowEventSmapi() {
	if (AppConfig.ENABLE_SMAPI) {
	    ApplicationEx.smapiActualContext = "client-welcome";
	    final HashMap<String, String> map = new HashMap<String, String>();
	    // The first-start tag is added only while SmapiLog.checkFirstStart is false.
	    if (!SmapiLog.checkFirstStart) {
		map.put("event-tags", "first-start");
	    }
	    map.put("event-action", "show-welcome-screen");
	    SmapiLog.createInternalEvent(
		    mContext.getString(R.string.des_wel_show_welcome_screen),
		    "client-welcome", false, map);
	}
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	if (AppConfig.DEBUG) {
	    Log.d("VODAFONEBACKUP", TAG + "onActivityResult req : " + requestCode
		    + ", res : " + resultCode);
	}
	// Only a tour result with RESULT_OK continues to goToNext2. The controller still receives
	// every result afterwards, the tour's result included.
	switch (requestCode) {
	case REQUEST_CODE_TAKE_TOUR:
	    if (RESULT_OK == resultCode) {
		goToNext2();
	    }
	}
	mWelcomeWizardFlowController.onActivityResult(requestCode, resultCode,
		data);
    }

    @Override
    public void onNextClick() {
	if (AppConfig.DEBUG) {
	    Log.d("VODAFONEBACKUP", TAG + "onNextClick " + "");
	}
	if (AppConfig.ENABLE_SMAPI) {
	    // The tag argument is an empty string once checkFirstStart is true, and first-start before
	    // that.
	    SmapiLog.createClientLog("click-tell-more",
		    "client-welcome",
		    SmapiLog.checkFirstStart ? "" : "first-start",
		    "client-welcome", false, null);
	}
	// When the flag is false, this method does nothing beyond logging.
	if (mHideButtons == true) {
	    if (AppConfig.DEBUG) {
		Log.d("VODAFONEBACKUP",
			TAG + "onNextClick startActivityForResult TakeTourWizard");
	    }
	    setEndActivity(true);
	    // Passes the no-button flag on, so the tour screen opens with its sign-up button hidden.
	    startActivityForResult(new Intent(this, TakeTourWizard.class)
		    .putExtra(PARAM_NO_BUTTON, true), REQUEST_CODE_TAKE_TOUR);
	}
    }

    @Override
    public void onNext2Click() {

    }

    @Override
    public void goToNext2() {
	if (AppConfig.DEBUG) {
	    Log.d("VODAFONEBACKUP", TAG + "goToNext2------------");
	}

	/** post the continue click event */
	if (AppConfig.ENABLE_SMAPI) {
	    SmapiLog.createClientLog("click-continue",
		    "client-authentication", null,
		    "client-authentication", true, null);
	}
	// Same order of checks as in TakeTourWizard: mobile data goes to the controller, Wi-Fi to
	// gotoMsisdnWizard, and no network shows the popup.
	if (PhoneStateManager.isNetworkConnected(WelcomeWizard.this)
		&& !PhoneStateManager.isWifiNetWork(WelcomeWizard.this)) {
	    if (AppConfig.DEBUG) {
		Log.d("VODAFONEBACKUP", TAG + "3G------------");
	    }
	    mWelcomeWizardFlowController.onNextClick("");
	} else if (PhoneStateManager.isWifiNetWork(WelcomeWizard.this)) {
	    if (AppConfig.DEBUG) {
		Log.d("VODAFONEBACKUP", TAG + "wifi------------");
	    }
	    gotoMsisdnWizard();

	} else {
	    if (AppConfig.DEBUG) {
		Log.d("VODAFONEBACKUP", TAG + "no network error ");
	    }
	    PopupActivity.launchPopupNoTitle(WelcomeWizard.this,
		    R.string.popup_no_network, R.string.button_ok, 0,
		    115);
	}
    }

    @Override
    public void onSwipe(int direction) {
    }

    public void cancelExit() {
	if (AppConfig.DEBUG) {
	    Log.d("VODAFONEBACKUP", TAG + "cancel Exit");
	}
	// RESULT_CANCELED lets a caller that started this screen for a result see it as cancelled.
	setResult(RESULT_CANCELED);
	finish();
    }

    // UI-FreezeMgt.

    /**
     * Freeze the UI or unfreeze.
     * 
     * @param freeze
     *            true to show the wait animation and disable the buttons
     */
    public void freezeUI(boolean freeze) {
	// While frozen, the controller's connecting flag reads true, and it is cleared again on
	// unfreeze.
	mWelcomeWizardFlowController.mDiscoverCallConnecting = freeze;
	if (freeze) {
	    mWaitAnimation.setVisibility(View.VISIBLE);
	} else {
	    mWaitAnimation.setVisibility(View.GONE);
	}
	if (mButtonNext2 != null) {
	    mButtonNext2.setEnabled(!freeze);
	}
	if (mButtonNext != null) {
	    mButtonNext.setEnabled(!freeze);
	}
    }

    @Override
    public void onResume() {
	// Unfreezing first clears any wait state still set when the screen was left, before the
	// screen-shown event is logged.
	freezeUI(false);
	screenshowEventSmapi();
	super.onResume();
    }

    @Override
    protected void onPause() {
	if (AppConfig.DEBUG) {
	    Log.d("VODAFONEBACKUP", TAG + "onPause ");
	}
	mWelcomeWizardFlowController.onPause();
	super.onPause();
    }

    @Override
    protected void onDestroy() {
	if (AppConfig.DEBUG) {
	    Log.d("VODAFONEBACKUP", TAG + "onDestroy ");
	}
	// The controller's onPause also runs here, so a normal teardown calls it after onPause as
	// well.
	mWelcomeWizardFlowController.onPause();
	super.onDestroy();
    }

    @Override
    public void goToLogin() {
	if (AppConfig.DEBUG) {
	    Log.d("VODAFONEBACKUP", TAG + "gotoLogin Screen ");
	}
	setEndActivity(true);
	// super skips the overridden goToNext2, which would log a click and check the network again
	// instead of moving to the base step.
	WelcomeWizard.super.goToNext2();
    }

    @Override
    public void gotoSignup() {
	if (AppConfig.DEBUG) {
	    Log.d("VODAFONEBACKUP", TAG + "goto Signup Screen ");
	}
	setEndActivity(true);
	WelcomeWizard.super.goToNext4();
    }

    @Override
    public void gotoMsisdnWizard() {
	if (AppConfig.DEBUG) {
	    Log.d("VODAFONEBACKUP", TAG + "goto MsisdnWizard ");
	}
	goToNext3();
    }

    @Override
    public void goToSettings() {
	// Opens the system wireless settings screen as a separate activity; this screen stays in
	// place.
	startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
    }

    @Override
    public void goToExit() {
	cancelExit();
    }

    @Override
    public void setErrorType(int errorType) {
    }

    @Override
    public void loginComplete() {
	if (AppConfig.DEBUG) {
	    Log.d("VODAFONEBACKUP", TAG + "loginComplete() ");
	}
	setEndActivity(true);
	Toast.makeText(mContext, R.string.login_new_phone, Toast.LENGTH_LONG)
		.show();
	// The toast is shown first, then the base class's fifth step runs.
	WelcomeWizard.super.goToNext5();
    }

    @Override
    public void emailneeded() {
    }

}
