/*
 * Shows the tour screen: an HTML text with clickable links, built from a string resource with the
 * sign-up URL filled in, and a sign-up button that is hidden when the launching intent sets the
 * no-button flag. Pressing the button logs a click event when event logging is enabled and then
 * picks the next step by network type. On mobile data it hands off to a WelcomeFlowController, on
 * Wi-Fi it goes to the next wizard step, and with no network it shows a popup. The controller is
 * created in onCreate with this activity passed as two of its arguments, and every activity result
 * is forwarded to it. The remaining public methods are the controller's UI callback interface and
 * map to base-class wizard steps or an exit.
 */
package com.dalvato.vodafoneaddressbookbackup.firstuse.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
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
 * Tour screen of the first-use wizard.
 */
public class TakeTourWizard extends WizardActivity implements WelcomeFlowController.IWelcomUseUI {
    /**
     * Intent extra key; when it is true, onCreate hides the sign-up button. WelcomeWizard sets it
     * to true when it opens this screen.
     */
    public static final String PARAM_NO_BUTTON = "noButton";

    private static final String TAG = TakeTourWizard.class.getSimpleName()
	    + " - ";
    /**
     * Application context, not the activity, used for strings, the controller, event descriptions
     * and the toast.
     */
    private Context mContext;

    private View mWaitAnimation;

    private WelcomeFlowController mWelcomeWizardFlowController;

    /**
     * Stays null until onCreate finds it, which is why freezeUI checks it before use.
     */
    private Button button = null;
    private TextView tour_url = null;

    @Override
    protected void onCreate(final Bundle icicle) {
	super.onCreate(icicle);
	if (AppConfig.DEBUG) {
	    Log.d("VODAFONEBACKUP", TAG + "onCreate");
	}
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(R.layout.take_tour_activity);
	mContext = getApplicationContext();
	mWaitAnimation = findViewById(R.id.wait_animation);
	mWelcomeWizardFlowController = new WelcomeFlowController(mContext,
		this, this);
	boolean signup;
	// An absent extra reads as false, so the button shows unless a caller explicitly passes true.
	signup = !getIntent().getBooleanExtra(PARAM_NO_BUTTON, false);

	final TextView view = (TextView) findViewById(R.id.welcome_title);

	tour_url = (TextView) findViewById(R.id.tour_url_text);
	// The tour string takes the sign-up URL as its format argument, and Html.fromHtml turns its
	// markup into spans. The movement method set next is what makes the links in those spans
	// respond to taps.
	tour_url.setText(Html.fromHtml(mContext.getString(R.string.tour,
		getString(R.string.welcome_signup_web_url))));
	tour_url.setMovementMethod(LinkMovementMethod.getInstance());
	button = (Button) findViewById(R.id.take_tour_signup);
	if (signup) {
	    button.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
		    goToNext2();
		}
	    });
	} else {
	    // INVISIBLE rather than GONE keeps the button's space in the layout, so the other views do
	    // not shift.
	    button.setVisibility(View.INVISIBLE);
	}
	initFont();
    }

    private void initFont() {
	if (AppConfig.DEBUG) {
	    Log.d("VODAFONEBACKUP", TAG + "initFont");
	}

	// bold font
	final int[] boldFontList = new int[] { R.id.take_tour_signup, };
	Utilities.setBoldFontFace(this, boldFontList);

	// normal font
	final int[] normalFontList = new int[] { R.id.tour_url_text,
		R.id.welcome_title, };
	Utilities.setNormalFontFace(this, normalFontList);
    }

    @Override
    protected void onResume() {
	super.onResume();
	// Runs on every resume, so the screen-shown event is logged again each time the user comes
	// back to this screen.
	screenshowEventSmapi();

    }

    /**
     * Events and functions used in order to log the information concerning the
     * actions completed by the user, as long as the behaviour of the app.
     */
    protected void screenshowEventSmapi() {
	// The first-start tag is added only while SmapiLog.checkFirstStart is false, and the shared
	// ApplicationEx context is set before the event is created.
	if (AppConfig.ENABLE_SMAPI) {
	    ApplicationEx.smapiActualContext = "client-welcome";
	    final HashMap<String, String> map = new HashMap<String, String>();
	    if (!SmapiLog.checkFirstStart) {
		map.put("event-tags", "first-start");
	    }
	    map.put("event-action", "show-tellmemore-screen");
	    SmapiLog.createInternalEvent(
		    mContext.getString(R.string.des_wel_show_tellmemore_screen),
		    "client-welcome", false, map);
	}
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
	    final Intent data) {
	if (AppConfig.DEBUG) {
	    Log.d("VODAFONEBACKUP", TAG + "onActivityResult req : " + requestCode
		    + ", res : " + resultCode);
	}
	// This screen starts nothing for a result itself, so every result goes to the controller
	// unchanged.
	mWelcomeWizardFlowController.onActivityResult(requestCode, resultCode,
		data);
    }

    @Override
    public void goToNext2() {
	if (AppConfig.DEBUG) {
	    Log.d("VODAFONEBACKUP", TAG + "goToNext2------------");
	}

	/** post the continue click event */
	if (AppConfig.ENABLE_SMAPI) {
	    SmapiLog.createClientLog("click-tell-more-continue",
		    "client-authentication", null,
		    "client-authentication", false, null);
	}
	// Mobile data is tested first as connected-but-not-Wi-Fi and goes to the controller with an
	// empty string. Wi-Fi falls to the second branch, and anything else shows the no-network
	// popup.
	if (PhoneStateManager.isNetworkConnected(TakeTourWizard.this)
		&& !PhoneStateManager.isWifiNetWork(TakeTourWizard.this)) {
	    if (AppConfig.DEBUG) {
		Log.d("VODAFONEBACKUP", TAG + "3G------------");
	    }
	    mWelcomeWizardFlowController.onNextClick("");
	} else if (PhoneStateManager.isWifiNetWork(TakeTourWizard.this)) {
	    if (AppConfig.DEBUG) {
		Log.d("VODAFONEBACKUP", TAG + "wifi------------");
	    }
	    goToNext3();
	} else {
	    if (AppConfig.DEBUG) {
		Log.d("VODAFONEBACKUP", TAG + "no network error ");
	    }
	    PopupActivity.launchPopupNoTitle(TakeTourWizard.this,
		    R.string.popup_no_network, R.string.button_ok, 0,
		    115);
	}
    }

    public void cancelExit() {
	if (AppConfig.DEBUG) {
	    Log.d("VODAFONEBACKUP", TAG + "cancel Exit " + "");
	}
	finishFactory(6);
    }

    @Override
    public void onSwipe(final int direction) {
	// do nothing on swipe
    }

    /**
     * A true freeze shows the wait view and disables the button. False removes the wait view with
     * GONE and re-enables the button.
     */
    public void freezeUI(final boolean freeze) {
	if (AppConfig.DEBUG) {
	    Log.v("VODAFONEBACKUP", TAG + "freezeUI ..");
	}
	if (freeze) {
	    if (AppConfig.DEBUG) {
		Log.v("VODAFONEBACKUP", TAG + "freezeUI ..true");
	    }
	    mWaitAnimation.setVisibility(View.VISIBLE);
	} else {
	    mWaitAnimation.setVisibility(View.GONE);
	}

	if (button != null) {
	    button.setEnabled(!freeze);
	}
    }

    public void gotoSignup() {
	if (AppConfig.DEBUG) {
	    Log.d("VODAFONEBACKUP", TAG + "gotoUserChoice() ");
	}
	// setEndActivity(true) is called before each base-class step in the navigation callbacks.
	setEndActivity(true);

	// Calls the base class directly, since this class overrides neither goToNext4 nor the other
	// numbered steps used here.
	TakeTourWizard.super.goToNext4();
    }

    /**
     * Reaches the same goToNext3 step that the Wi-Fi branch of goToNext2 takes.
     */
    public void gotoMsisdnWizard() {
	goToNext3();
    }

    public void goToSettings() {
    }

    public void goToLogin() {
	if (AppConfig.DEBUG) {
	    Log.d("VODAFONEBACKUP", TAG + "gotoUserChoice() ");
	}
	setEndActivity(true);
	// super is required here. A plain goToNext2() would run the override above, logging another
	// click and checking the network again instead of moving on.
	TakeTourWizard.super.goToNext2();
    }

    public void goToExit() {
	cancelExit();
    }

    public void setErrorType(final int errorType) {

    }

    public void loginComplete() {
	/* This means that sign on occurred */
	setEndActivity(true);
	// Shows the login_new_phone message for the long duration, then moves to the base class's
	// fifth step.
	Toast.makeText(mContext, R.string.login_new_phone, Toast.LENGTH_LONG)
		.show();
	TakeTourWizard.super.goToNext5();
    }

    public void emailneeded() {
    }

}
