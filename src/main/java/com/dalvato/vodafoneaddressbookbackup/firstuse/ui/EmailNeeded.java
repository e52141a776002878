/*
 * Activity that asks the user for an email address and hands it to a SplashScreenFlowController,
 * which drives the rest of the flow. The field is prefilled from the UI preferences. Text, focus
 * and resume events keep the OK button enabled only while the field is non-empty. A click sends
 * the typed text to the controller's checkForEmail. The controller answers through the UI
 * callbacks here (freezeUi, showError) and also receives every activity result. Orientation is
 * locked at creation and while frozen, and released on resume and on unfreeze.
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
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import com.ixvoza.addressbook.R;
import com.ixvoza.seclib.smapi.SmapiLog;
import com.dalvato.app.Activity;
import com.dalvato.app.AppConfig;
import com.dalvato.app.service.ws.controller.SplashScreenFlowController;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.vodafoneaddressbookbackup.tools.ErrorDisplayTool;
import com.dalvato.widget.LoadContactAccountTask;
import com.dalvato.widget.Utilities;

/**
 * Screen asking the user for an email address.
 * 
 */
public class EmailNeeded extends Activity implements View.OnFocusChangeListener,
		TextWatcher, View.OnClickListener, SplashScreenFlowController.EmailNeededUI,
		TextView.OnEditorActionListener {
	/**
	 * Suffix put in front of each log message, which is logged under the shared "VODAFONEBACKUP"
	 * tag.
	 */
	private static final String TAG = EmailNeeded.class.getSimpleName() + " - ";

	private Context mContext;
	/**
	 * Built in onCreate with this activity passed for both UI parameters; the class implements
	 * EmailNeededUI, so the controller calls back into freezeUi and showError.
	 */
	public SplashScreenFlowController splashScreenFlowController;
	private TextView popupTitle; // The popup title
	AutoCompleteTextView account_email;
	private String login;
	private String password;
	private String token;
	Button positive;
	private View mWaitAnimation;
	private LoadContactAccountTask mContactAccountsTask;

	/**
	 * Start the popup
	 * 
	 * @param mActivity
	 *            The calling activity
	 * @param requestCode
	 *            The request code for the result
	 */
	public static void launchEmailNeeded(android.app.Activity mActivity, int requestCode)
	{
		if (AppConfig.DEBUG)
			Log.d("VODAFONEBACKUP", TAG + "launchPopup");

		Intent i = new Intent(mActivity, EmailNeeded.class);
		// The caller gets the outcome in its onActivityResult under requestCode; a back press here
		// reports CANCEL_BUTTON.
		mActivity.startActivityForResult(i, requestCode);
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.email_needed_activity);
		mWaitAnimation = findViewById(R.id.wait_animation);

		// Application context used for the preferences, the controller and the contacts task.
		mContext = this.getApplicationContext();

		blockOrientation();

		splashScreenFlowController = new SplashScreenFlowController(mContext, this, this);

		Bundle extras = getIntent().getExtras();
		// A missing extras bundle is only logged; nothing below reads it.
		if (extras == null && AppConfig.DEBUG) {
			Log.e("VODAFONEBACKUP", TAG
					+ "onCreate: no extras in intent");
		}

		//
		// Retrieve UI elements
		// -------------------
		positive = (Button) this.findViewById(R.id.button_positive);
		popupTitle = (TextView) this.findViewById(R.id.popup_title);
		//
		// Setup Screen
		// ------------

		account_email = (AutoCompleteTextView) findViewById(R.id.account_email);
		account_email.setOnFocusChangeListener(this);
		account_email.addTextChangedListener(this);
		account_email.setOnEditorActionListener(this);
		// Reads the address kept under "temp_email"; when no value is stored, the field starts
		// empty.
		String tempEmail = PreferencesManager.getString(mContext,
				PreferencesManager.PREFS_UI_NAME,
				"temp_email", "");
		// The text watcher is already registered at this point, so setText triggers
		// afterTextChanged and sets the button state from the prefilled value.
		account_email.setText(tempEmail);

		positive.setOnClickListener(this);

		initFont();
	}

	//
	// Initializations
	// ---------------
	/** Set typeface of the different views according to the design */
	private void initFont() {
		if (AppConfig.DEBUG)
			Log.d("VODAFONEBACKUP", TAG + "initFont");

		Utilities.setBoldFontFace(this, new int[] { R.id.button_positive });

		Utilities.setNormalFontFace(this,
				new int[] { R.id.account_email, R.id.popup_title });
	}

	private void enableValidButton() {
		if (AppConfig.DEBUG)
			Log.d("VODAFONEBACKUP", TAG + "enableValidButton");

		// TextUtils.isEmpty only checks length, so a single space (" ") enables the button, while
		// an empty field disables it.
		if (TextUtils.isEmpty(account_email.getText()))
			enableButton(false);
		else
			enableButton(true);

	}

	private void enableButton(boolean enabled) {
		if (AppConfig.DEBUG) {

			Log.d("VODAFONEBACKUP", TAG + "enableButton : " + enabled);

		}
		positive.setEnabled(enabled);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (AppConfig.DEBUG)
			Log.d("VODAFONEBACKUP", TAG + "onActivityResult req : "
					+ requestCode + ", res : " + resultCode);
		// Every result is forwarded unfiltered; the controller decides which request codes matter.
		splashScreenFlowController.onActivityResult(requestCode, resultCode, data);
	}

	//
	// Overrides
	// ---------
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back records CANCEL_BUTTON and finishes the activity. The event still goes to super, so
		// the default handling runs as well.
		case KeyEvent.KEYCODE_BACK:
			setResult(SplashScreenFlowController.CANCEL_BUTTON);
			finish();
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	//
	// Listeners
	// ---------

	/**
	 * Called when a view is clicked
	 * 
	 * @param v
	 *            View that's clicked
	 */
	public void onClick(View v) {

		String mSentEmail;
		// Ok button
		if (v == positive) {
			if (AppConfig.ENABLE_SMAPI) {
				SmapiLog.createClientLog("click-add-email",
						"client-authentication", "Login",
						"client-authentication", false, null);
			}
			// Raw text, not trimmed; checking it is left to checkForEmail.
			mSentEmail = account_email.getText().toString();
			splashScreenFlowController.checkForEmail(mSentEmail);
		}

	}

	// ContactAccountsTask
	private void launchContactAccountsTask() {
		// Cancels any earlier task first, so at most one runs. A new one starts only when the
		// field is empty and fills suggestions for account_email.
		cancelContactAccountsTask();
		if (TextUtils.isEmpty(account_email.getText())) {
			mContactAccountsTask = new LoadContactAccountTask(mContext,
					getApplication(), account_email,
					AppConfig.AUTO_COMPLETE_EMAIL);
			mContactAccountsTask.execute();
		}
	}

	private void cancelContactAccountsTask() {
		if (mContactAccountsTask != null) {
			mContactAccountsTask.cancel(true);
			mContactAccountsTask = null;
		}
	}

	// Can't turn screen when popup is used
	private void blockOrientation() {
		// Lock dialog screen
		switch (getResources().getConfiguration().orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		default:
			setRequestedOrientation( 5);
		}
	}

	private void unblockOrientation() {
		// Lets the system pick the orientation again.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	protected void showError(final int errorType, final int errorSubType) {
		showError(errorType, errorSubType, true);
	}

	public void showError(final int errorType, final int errorSubType,
			boolean creation) {
		if (AppConfig.DEBUG)
			Log.d("VODAFONEBACKUP", TAG + "showError : "
					+ errorSubType);

		// The creation flag selects one of two display values passed to ErrorDisplayTool; the
		// protected overload always passes true.
		ErrorDisplayTool.showError(this, errorType, errorSubType,
				creation ? 2
						: 3);
	}

	protected void showErrorFromBundle(Bundle bundle) {
		// A null bundle shows an error with type and subtype 0. Otherwise both ints are read from
		// the bundle, and Bundle.getInt yields 0 for an absent key.
		if (bundle == null)
			ErrorDisplayTool.showError(this,
					0,
					0,
					1);
		else {
			final int errorType = bundle
					.getInt("retparametererrortype");
			final int errorSubType = bundle
					.getInt("retparametererrorsubtype");
			ErrorDisplayTool.showError(this, errorType, errorSubType,
					1);
		}
	}

	//
	// UI update
	// ---------
	@Override
	public void freezeUi(boolean freeze) {
		enableValidButton();
		// Freezing locks orientation, shows the wait animation and disables both the field and the
		// button. Unfreezing reverses each step.
		if (freeze) {
			blockOrientation();
			mWaitAnimation.setVisibility(View.VISIBLE);
		} else {
			unblockOrientation();
			mWaitAnimation.setVisibility(View.GONE);
		}

		if (account_email != null) {
			account_email.setEnabled(!freeze);
		}

		if (positive != null) {
			positive.setEnabled(freeze ? false : true);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Runs after every edit, including the programmatic setText in onCreate.
		enableValidButton();

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (AppConfig.DEBUG)
			Log.v("VODAFONEBACKUP", TAG + "onFocusChange");
		enableValidButton();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// The null check comes first, so getKeyCode is never called on a missing event. An action
		// with no key event is handled like Next or Enter.
		if (actionId == EditorInfo.IME_ACTION_NEXT || event == null
				|| event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			if (AppConfig.DEBUG)
				Log.d(TAG, TAG + "-click on next");
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(v.getApplicationWindowToken(),
					0);
			// Returning true consumes the action after hiding the keyboard, so the view's default
			// editor-action handling does not run.
			return true;
		}
		return false;
	}
	
	@Override
	protected void onResume() {
		// Releases the lock set in onCreate; rotation stays free until freezeUi(true) locks it
		// again.
		unblockOrientation();
		super.onResume();
		if (AppConfig.DEBUG)
			Log.d("VODAFONEBACKUP", TAG + "onResume");
		enableValidButton();
	}
}
