package com.dalvato.vodafoneaddressbookbackup.firstuse.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvoza.addressbook.R;
import com.dalvato.app.Activity;
import com.dalvato.app.AppConfig;
import com.dalvato.app.service.VodafoneWebServiceManager;
import com.dalvato.app.service.ws.controller.LoginFlowController;
import com.dalvato.service.webservice.VoxWebServiceManager;
import com.dalvato.tools.Utils;
import com.dalvato.vodafoneaddressbookbackup.tools.ErrorDisplayTool;
import com.dalvato.widget.Utilities;

/**
 * Wizard activity to generate password and signup
 * 
 * @class GenPwdOrOpcoCreateWizard
 */

public class GenPwdOrOpcoCreateWizard extends Activity implements LoginFlowController.ILoginUI,
		View.OnFocusChangeListener, View.OnClickListener {
	private static final String TAG = GenPwdOrOpcoCreateWizard.class.getSimpleName() + " - ";
	protected Context mContext;
	public static String HEADER_TITLE = "headertitle";
	public static String HEADING = "heading";
	public static String HEADING_MSISDN = "headingmsisdn";
	public static String ID = "id";
	public static String REQUEST_CODE = "requestcode";
	public int heading;
	public int headingtext;
	public int requestcode;
	public String msisdn;
	public String id;
	LoginFlowController loginflowcontroller;
	private TextView mText1;
	private TextView mText2;
	private TextView mText3;
	private EditText mPin_char1;
	private EditText mPin_char2;
	private EditText mPin_char3;
	private EditText mPin_char4;
	int mFlowId;
	Button next;
	private Button pincodelink;
	protected BroadcastReceiver mPinReceiver = null;
	protected boolean mPinRequestRecieverRegistered = false;
	protected BroadcastReceiver mPwdReceiver = null;
	protected boolean mPwdtRecieverRegistered = false;

	/**
	 * A view to display a waiting animation
	 */
	private View mWaitAnimation;

	/**
	 * Flag indicating if the login process is completed and the user must exit
	 * the activity
	 */
	private boolean mProcessCompleted = false;

	/**
	 * Error receiver registration flag
	 */
	private boolean mErrorReceiverRegistered = false;

	/**
	 * Edit text containing the MSISDN to login with
	 */
	private EditText mLoginMSISDNET;

	/**
	 * Static method to launch a GenPwdAndSignup Activity as result activity
	 * 
	 * @param activity
	 *            the parent activity
	 * @param headertitle
	 * @param heading
	 * @param msisdn
	 * @param id
	 * @param requestcode
	 *            the request code
	 */
	public static void launchGenPwdOrSignup(android.app.Activity activity, int headertitle, int heading, String msisdn,
			String id, int requestcode) {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "launchPopup");
		}
		Intent i = new Intent(activity, GenPwdOrOpcoCreateWizard.class);
		i.putExtra(HEADER_TITLE, headertitle);
		i.putExtra(HEADING, heading);
		i.putExtra(HEADING_MSISDN, msisdn);
		i.putExtra(ID, id);
		i.putExtra(REQUEST_CODE, requestcode);
		activity.startActivityForResult(i, requestcode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "onCreate");
		}

		mContext = this.getApplicationContext();

		// no title
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Set layout
		setContentView(R.layout.create_opco_activity);
		// With no extras the fields stay 0 and null. tv.setText(heading) then receives resource id
		// 0. The MSISDN is shown as "+null".
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			heading = extras.getInt(HEADER_TITLE);
			headingtext = extras.getInt(HEADING);
			requestcode = extras.getInt(REQUEST_CODE);
			msisdn = extras.getString(HEADING_MSISDN);
			id = extras.getString(ID);
		} else {
			/* This should never occur because this cass MUST be instanciated */
			if (AppConfig.DEBUG) {
				Log.e("VODAFONEBACKUP", TAG + "onCreate: no extras in intent");
			}
		}
		// The controller receives this activity twice, as the UI callback and as the context-side
		// listener. It must be created before the click listeners below use it.
		loginflowcontroller = new LoginFlowController(mContext, savedInstanceState, this, this);

		// get flow id
		mFlowId = ErrorDisplayTool.LOGIN;

		// Set title
		TextView tv = (TextView) findViewById(R.id.header_text2);
		tv.setText(heading);

		mText1 = (TextView) findViewById(R.id.account);
		mText2 = (TextView) findViewById(R.id.msisdn_info);
		mText3 = (TextView) findViewById(R.id.msisdn_genpwd);

		// Display heading and MSISDN
		if (requestcode == 114) {
			mText1.setText(headingtext);
			mText3.setText("+" + msisdn);
			mText3.setVisibility(View.VISIBLE);
		} else {
			mText1.setText(getString(headingtext) + " +" + msisdn);
		}

		next = (Button) findViewById(R.id.one_button_next);
		pincodelink = (Button) this.findViewById(R.id.pincodelink);

		// PinCode Ids
		mPin_char1 = (EditText) findViewById(R.id.pin1);
		mPin_char2 = (EditText) findViewById(R.id.pin2);
		mPin_char3 = (EditText) findViewById(R.id.pin3);
		mPin_char4 = (EditText) findViewById(R.id.pin4);

		// Add onTextChangeListener
		mPin_char1.addTextChangedListener(pincodeTextWatcher);
		mPin_char2.addTextChangedListener(pincodeTextWatcher);
		mPin_char3.addTextChangedListener(pincodeTextWatcher);
		mPin_char4.addTextChangedListener(pincodeTextWatcher);

		mPin_char1.setFocusable(true);
		mPin_char2.setFocusable(true);
		mPin_char3.setFocusable(true);
		mPin_char4.setFocusable(true);

		// Add onFocusChangeListener
		mPin_char1.setOnFocusChangeListener(this);
		mPin_char2.setOnFocusChangeListener(this);
		mPin_char3.setOnFocusChangeListener(this);
		mPin_char4.setOnFocusChangeListener(this);

		// Get wait animation view
		mWaitAnimation = findViewById(R.id.wait_animation);

		// on next button click listener
		next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				validatepin();
			}
		});

		// on resend button click listener
		pincodelink.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loginflowcontroller.resendPin();
			}
		});

		initFont();
	}

	/**
	 * Set this activity font type to all components
	 */
	private void initFont() {

		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "initFont");
		}

		int[] idsBold = { R.id.one_button_next, R.id.pincodelink, R.id.pincodetext };

		Utilities.setBoldFontFace(this, idsBold);

		int[] idsNormal = { R.id.account, R.id.msisdn_info, R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4 };

		Utilities.setNormalFontFace(this, idsNormal);

	}

	/**
	 * Called when a key event is dispatched; back cancels the result and delete
	 * clears the last filled pin char.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			// Back only sets the result here. The event then reaches super.dispatchKeyEvent, which
			// handles the actual exit.
			case KeyEvent.KEYCODE_BACK:
				// exit with no result
				setResult(RESULT_CANCELED);
				break;
			case KeyEvent.KEYCODE_DEL:
				if (mPin_char1.hasFocus() || mPin_char2.hasFocus() || mPin_char3.hasFocus() || mPin_char4.hasFocus()) {
					focusPrevPwdChar();
				}
				break;
			default:
				break;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	protected String getPinCode() {
		String pin1 = " ";
		if (mPin_char1 != null) {
			if (mPin_char1.getText() != null) {
				pin1 = mPin_char1.getText().toString();
			}
		}
		String pin2 = " ";
		if (mPin_char2 != null) {
			if (mPin_char2.getText() != null) {
				pin2 = mPin_char2.getText().toString();
			}
		}
		String pin3 = " ";
		if (mPin_char3 != null) {
			if (mPin_char3.getText() != null) {
				pin3 = mPin_char3.getText().toString();
			}
		}
		String pin4 = " ";
		if (mPin_char4 != null) {
			if (mPin_char4.getText() != null) {
				pin4 = mPin_char4.getText().toString();
			}
		}
		// Any field that is null or has null text adds a single space. trim() removes only the
		// outer spaces, so an inner space can remain. With fields "1", null, "3", "4" the result
		// is "1 34", which has length 4 and passes the length check in validatepin.
		String pinNumber = pin1 + pin2 + pin3 + pin4;
		return pinNumber.toString().trim();
	}

	/**
	 * Validate the pin from text field
	 */
	public void validatepin() {
		String mPin = this.getPinCode();

		// A pin shorter than AppConfig.PIN_MINIMAL_LENGTH shows an error with flow id mFlowId and
		// makes no web service call.
		if (mPin == null || mPin.length() < AppConfig.PIN_MINIMAL_LENGTH) {
			if (AppConfig.DEBUG) {
				Log.d("VODAFONEBACKUP", TAG + "onNextClick - Pin do not respect rules");
			}
			showError(VodafoneWebServiceManager.ERROR_TYPE_CLIENT, VoxWebServiceManager.ERROR_PINCODE_RULES, mFlowId);
		} else
			checkRequestedApiCall(mPin);

	}

	/**
	 * Check requested api call - Create Opco or Generate password
	 * 
	 * @param mPin
	 *            pin
	 */
	public void checkRequestedApiCall(String mPin) {
		// The request code passed to launchGenPwdOrSignup decides which call is made. Code 114
		// creates the account and 115 generates the password. Any other code makes no call.
		if (requestcode == 114) {
			loginflowcontroller.callCreateOpcoAccountApi(mPin);
		} else if (requestcode == 115) {
			loginflowcontroller.callGeneratePasswordApi(mPin);
		}
	}

	/**
	 * Give focus to the first empty Pwd EditText char
	 */
	private void focusNextPwdChar() {

		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "focusNextPwdChar");
		}
		// The first empty field in order 1 to 4 gets focus. When all four hold text, focus stays
		// on pin4, so typing never moves past the last field.
		if (TextUtils.isEmpty(mPin_char1.getText().toString())) {
			mPin_char1.requestFocus();
		} else if (TextUtils.isEmpty(mPin_char2.getText().toString())) {
			mPin_char2.requestFocus();
		} else if (TextUtils.isEmpty(mPin_char3.getText().toString())) {
			mPin_char3.requestFocus();
		} else if (TextUtils.isEmpty(mPin_char4.getText().toString())) {
			mPin_char4.requestFocus();
		} else {
			mPin_char4.requestFocus();
		}
	}

	/**
	 * Clear the last filled Pwd EditText char
	 */
	private void focusPrevPwdChar() {

		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "focusPrevPwdChar");
		}
		// Called on a delete key press while any pin field has focus, before the default key
		// handling. The first empty field decides which one is cleared. With fields "1","2","" and
		// "" the third is empty first, so pin2 is cleared. When pin1 or pin2 is the first empty
		// one, pin1 is cleared.
		if (mPin_char1.getText().toString().equals("")) {
			mPin_char1.setText("");
		} else if (mPin_char2.getText().toString().equals("")) {
			mPin_char1.setText("");
		} else if (mPin_char3.getText().toString().equals("")) {
			mPin_char2.setText("");
		} else if (mPin_char4.getText().toString().equals("")) {
			mPin_char3.setText("");
		} else {
			mPin_char4.setText("");
		}
	}

	/**
	 * TextWatcher for Pwd digits
	 */
	public TextWatcher pincodeTextWatcher = new TextWatcher() {

		// Runs after every edit in any of the four fields. Focus jumps to the first empty field
		// and Next is enabled only when all four are filled. A field set by restore or by delete
		// also goes through this path.
		public void afterTextChanged(Editable s) {
			focusNextPwdChar();
			enableValidButton();
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	};

	/**
	 * Register receiver for the pin request web service response
	 */
	public void registerPinRequestReceiver() {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "registerPinRequestReceiver");
		}

		// The flag keeps the receiver from being registered twice. It is registered on the
		// application context, so it outlives the activity until it is unregistered.
		if (!mPinRequestRecieverRegistered) {
			mPinReceiver = new PinReceiver();
			IntentFilter iFilter = new IntentFilter(VodafoneWebServiceManager.RESPONSE_CALL_WS);
			// Both receivers listen for the same action. If both are registered, each of them gets
			// every response.
			mContext.registerReceiver(mPinReceiver, iFilter, AppConfig.PERMISSION_BROADCAST, null);
			mPinRequestRecieverRegistered = true;
		}
	}

	/**
	 * UnRegister the pin request web service receiver, <br/>
	 * No effect if the receiver is not registered
	 */
	public void unregisterPinRequestReceiver() {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "unregisterPrepareReceiver");
		}
		// The flag makes a second unregister a no-op. Unregistering a receiver that is not
		// registered would throw.
		if (mPinRequestRecieverRegistered) {
			mContext.unregisterReceiver(mPinReceiver);
			mPinReceiver = null;
			mPinRequestRecieverRegistered = false;
		}
	}

	/**
	 * Register web service GenratePasswordReceiver
	 */
	public void registerGenratePasswordReceiver() {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "registerPinRequestReceiver");
		}

		if (!mPwdtRecieverRegistered) {
			mPwdReceiver = new GenratePasswordReceiver();
			IntentFilter iFilter = new IntentFilter(VodafoneWebServiceManager.RESPONSE_CALL_WS);
			mContext.registerReceiver(mPwdReceiver, iFilter, AppConfig.PERMISSION_BROADCAST, null);
			mPwdtRecieverRegistered = true;
		}
	}

	/**
	 * UnRegister the web service GenratePasswordReceiver, <br/>
	 * No effect if the receiver is not registered
	 */
	public void unregisterGenratePasswordReceiver() {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "unregisterPrepareReceiver");
		}
		if (mPwdtRecieverRegistered) {
			mContext.unregisterReceiver(mPwdReceiver);
			mPwdReceiver = null;
			mPwdtRecieverRegistered = false;
		}
	}

	@Override
	protected void onResume() {
		// Any orientation lock left from a previous freeze is released each time the activity
		// resumes.
		unblockOrientation();
		super.onResume();
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "onResume");
		}

	}

	@Override
	protected void onPause() {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "onPause");
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "onDestroy");
		}
		super.onDestroy();
	}

	/**
	 * Enable or disable valid button based on input fields value
	 */
	private void enableValidButton() {

		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "enableValidButton");
		}
		if (TextUtils.isEmpty(mPin_char1.getText())) {
			enableButton(false);
		} else if (TextUtils.isEmpty(mPin_char2.getText())) {
			enableButton(false);
		} else if (TextUtils.isEmpty(mPin_char3.getText())) {
			enableButton(false);
		} else if (TextUtils.isEmpty(mPin_char4.getText())) {
			enableButton(false);
		} else {
			enableButton(true);
		}
	}

	/**
	 * Enable or disable valid button
	 * 
	 * @param enabled
	 *            True to enable button
	 */
	private void enableButton(boolean enabled) {

		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "enableButton : " + enabled);
		}

		next.setEnabled(enabled);

	}

	/**
	 * Block the orientation of the current activity to the current mode
	 */
	private void blockOrientation() {
		switch (getResources().getConfiguration().orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			// Landscape uses the sensor variant, so both landscape directions are allowed.
			// Portrait stays fixed to a single direction.
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			break;
		default:
			// Unknown orientation, default to nosensor
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
			break;
		}
	}

	/**
	 * Restore the orientation of the current activity to default one.
	 */
	private void unblockOrientation() {
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	/**
	 * Freeze/unfreeze this activity using freeze flag
	 * 
	 * @param freeze
	 *            True to freeze the UI
	 */
	@Override
	public void freezeUI(boolean freeze) {
		// Next is recomputed from the fields here, then set again to !freeze further down. While
		// frozen, Next is therefore always disabled. When unfrozen, Next is enabled even if some
		// fields are still empty.
		enableValidButton();
		// The orientation is held while the wait animation shows, so the activity is not recreated
		// by rotation during a pending call.
		if (freeze) {
			// Freeze screen orientation
			blockOrientation();
			// Display the wait animation
			mWaitAnimation.setVisibility(View.VISIBLE);

		} else {
			// Release orientation setting
			unblockOrientation();
			// Hide the wait animation
			mWaitAnimation.setVisibility(View.GONE);

		}

		if (freeze) {
			Utils.hideKeyBoard(mContext, mPin_char1);
			Utils.hideKeyBoard(mContext, mPin_char2);
			Utils.hideKeyBoard(mContext, mPin_char3);
			Utils.hideKeyBoard(mContext, mPin_char4);
		}
		// Disable /enable buttons
		if (next != null) {
			next.setEnabled(!freeze);
		}
		// Disable /enable pin fields
		if (mPin_char1 != null) {
			mPin_char1.setEnabled(freeze ? false : true);
		}
		if (mPin_char2 != null) {
			mPin_char2.setEnabled(freeze ? false : true);
		}
		if (mPin_char3 != null) {
			mPin_char3.setEnabled(freeze ? false : true);
		}
		if (mPin_char4 != null) {
			mPin_char4.setEnabled(freeze ? false : true);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "onSaveInstanceState");
		}

		outState.putString("pincode1", mPin_char1.getText().toString());
		outState.putString("pincode2", mPin_char2.getText().toString());
		outState.putString("pincode3", mPin_char3.getText().toString());
		outState.putString("pincode4", mPin_char4.getText().toString());

		// The pin digits are saved so rotation keeps them. onRestoreInstanceState writes them
		// back, and each write triggers the pin text watcher.
		outState.putBoolean("alreadyLoaded", true);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "onRestoreInstanceState");
		}

		// A missing key gives null, and setText(null) leaves the field empty.
		mPin_char1.setText(savedInstanceState.getString("pincode1"));
		mPin_char2.setText(savedInstanceState.getString("pincode2"));
		mPin_char3.setText(savedInstanceState.getString("pincode3"));
		mPin_char4.setText(savedInstanceState.getString("pincode4"));

	}

	/**
	 * When an empty pin field gains focus, give focus to the first empty field
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (AppConfig.DEBUG) {
			Log.v("VODAFONEBACKUP", TAG + "onFocusChange");
		}
		if (AppConfig.DEBUG)
			Log.d("VODAFONEBACKUP", TAG + " onFocusChange : " + v.getId());
		// Only pin2 to pin4 redirect focus. An empty later field that gains focus sends it to the
		// first empty field, so digits are entered in order. pin1 never redirects.
		switch (v.getId()) {
		case R.id.pin2:
		case R.id.pin3:
		case R.id.pin4:
			if (hasFocus) {
				if (((EditText) v).getText().toString().equalsIgnoreCase("")) {
					focusNextPwdChar();
				}
			}
			break;

		default:
			break;
		}
		enableValidButton();
	}

	/**
	 * Called when Next button is clicked
	 */
	public void onNextClick() {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "onNextClick :" + mProcessCompleted);
		}
		// Guards against acting after the process is completed. mLoginMSISDNET is never assigned
		// in this class, so this path needs it set elsewhere.
		if (!mProcessCompleted) {
			onNextClick(mLoginMSISDNET.getText().toString(), true);
		} else {
			if (AppConfig.DEBUG) {
				Log.d("VODAFONEBACKUP", TAG + "onNextClick mProcessCompleted done");
			}
		}
	}

	/**
	 * Called when a Next button is clicked
	 */
	public void onNextClick(String a_Login, boolean a_bTCChecked) {
	}

	/**
	 * Called when the user presses the back button change login action.
	 * Does nothing here; subclasses may override it.
	 */
	@Override
	public void cancelExit() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.one_button_next:

			break;

		}
	}

	/**
	 * Retrieve error bundle from intent extra and display associated error
	 * 
	 * @param a_Bundle
	 *            Bundle to extract error from
	 */
	protected void showErrorFromBundle(Bundle a_Bundle) {
		// A null error bundle still shows an error, using type 0 and sub-type 0.
		if (a_Bundle == null) {
			ErrorDisplayTool.showError(this, 0, 0, mFlowId);
		} else {
			// A missing key in the error bundle makes getInt return 0 for it.
			int iErrorType = a_Bundle.getInt("retparametererrortype");
			int iErrorSubType = a_Bundle.getInt("retparametererrorsubtype");
			ErrorDisplayTool.showError(this, iErrorType, iErrorSubType, mFlowId);
		}
	}

	/**
	 * Display an error popup to the user
	 * 
	 * @param a_iErrorType
	 *            Error type
	 * @param a_iErrorSubType
	 *            Error sub-type
	 * @param a_iOrigin
	 *            Activity origin (Backup, activation, ...)
	 */
	public void showError(int a_iErrorType, int a_iErrorSubType, int a_iOrigin) {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "showError : " + a_iErrorSubType);
		}
		ErrorDisplayTool.showError(this, a_iErrorType, a_iErrorSubType, a_iOrigin);
	}

	/**
	 * Go to user choice flow part
	 */
	public void gotoUserChoice() {

		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "gotoUserChoice() ");
		}
	}

	/**
	 * Go to wireless settings
	 */
	public void goToSettings() {
		// Opens the system wireless settings screen. This activity stays in the back stack
		// underneath it.
		startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
	}

	/**
	 * Exit through cancelExit
	 */
	public void goToExit() {
		// Delegates to cancelExit, which is empty here, so exiting depends on a subclass
		// overriding it.
		cancelExit();
	}

	/**
	 * Set current error type; does nothing here
	 * 
	 * @param iErrorType
	 *            Error type
	 */
	public void setErrorType(int iErrorType) {
	}

	/**
	 * Called when http login failed; does nothing here
	 */
	@Override
	public void goToFailedLogin() {
	}

	/**
	 * Called to choose between Forgotten Password VF and Forgotten Password Opco; does nothing here
	 */
	@Override
	public void goToAForgetPwd() {
	}

	/**
	 * Called to choose between Existing VF and Create OPCO Account; does nothing here
	 */
	@Override
	public void goToAGetMyVfForm() {
	}

	/**
	 * Called to go to the previous step; does nothing here
	 */
	@Override
	public void goToPrevious() {
	}

	@Override
	public void loginComplete() {
	}

	@Override
	public void loginNotFound() {
	}

	@Override
	public void emailneeded() {
	}

	@Override
	public void clearInputFields() {
	}

	protected class GenratePasswordReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent aIntent) {
			if (AppConfig.DEBUG) {
				Log.d("VODAFONEBACKUP", TAG + "GenratePasswordReceiver - onReceive");
			}

			String zAction = aIntent.getAction();
			// The receiver removes itself on the first matching response, so it handles only one
			// reply. A missing result extra defaults to -1 and is treated as an error.
			if (VodafoneWebServiceManager.RESPONSE_CALL_WS.equalsIgnoreCase(zAction)) {
				unregisterGenratePasswordReceiver();
				int iResult = aIntent.getIntExtra("retparameterresult", -1);
				if (iResult < 0) {
					Bundle error = aIntent.getBundleExtra("retparametererror");
					showErrorFromBundle(error);
				}
			}
		}
	}

	protected class PinReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent aIntent) {
			if (AppConfig.DEBUG) {
				Log.d("VODAFONEBACKUP", TAG + "PrepareReceiver - onReceive");
			}

			String zAction = aIntent.getAction();
			// Unregisters on the first matching response, the same as the password receiver. Only
			// negative results show an error. Other results are not acted on here.
			if (VodafoneWebServiceManager.RESPONSE_CALL_WS.equalsIgnoreCase(zAction)) {
				unregisterPinRequestReceiver();
				int iResult = aIntent.getIntExtra("retparameterresult", -1);
				if (iResult < 0) {
					Bundle error = aIntent.getBundleExtra("retparametererror");
					showErrorFromBundle(error);
				}
			}
		}
	}

	private static final String ACTION_ACCOUNT_DOES_NOT_EXIST = "ACTION_ACCOUNT_DOES_NOT_EXIST";

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// A result of RESULT_OK for request 117 is passed on to the caller and closes this wizard.
		// Any other result keeps the wizard open.
		case 117:
			if (resultCode == RESULT_OK) {

				if (AppConfig.DEBUG) {
					Log.d("VODAFONEBACKUP", TAG + "Result Ok , Request code send Password..");
				}
				setResult(RESULT_OK);
				finish();
			}

			break;
		default:
			break;
		}
	}

}
