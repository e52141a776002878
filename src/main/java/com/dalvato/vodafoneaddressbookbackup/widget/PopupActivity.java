package com.dalvato.vodafoneaddressbookbackup.widget;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvoza.addressbook.R;
import com.dalvato.app.Activity;
import com.dalvato.app.AppConfig;
import com.dalvato.app.service.ws.controller.SplashScreenFlowController;
import com.dalvato.tools.PreferencesManager;

/**
 * A dialog-style activity that shows a title, a text and one or two buttons, and returns the
 * chosen code to the caller through setResult. It can remember the choice per text so that the
 * popup is skipped on later launches.
 */
public class PopupActivity extends Activity implements View.OnClickListener {

    /* Parameters for caller */
    public static final String INTENT_TITLE = "popuptitle";
    public static final String INTENT_TEXT = "popuptext";
    public static final String INTENT_TEXT_STR = "popuptextstr";
    public static final String INTENT_TEXT_DO_NOT_REMIND = "donotremindtext";
    public static final String INTENT_HIDE_ICON = "popuphideicon";

    public static final String INTENT_BUTTON_POSITIVE = "button_positive";
    public static final String INTENT_BUTTON_NEGATIVE = "button_negative";
    public static final String INTENT_BUTTON_CODE_NEGATIVE = "button_code_negative";

    /* Parameters for preferences */
    /**
     * Preferences fields
     */
    public static final String PREFS_TEXT_ID = "textID";
    public static final String PREFS_ACTION_ID = "actionID";
    
    private static final String TAG = "PopupActivity - ";

    private int mTitleID;
    private int mTextResID;
    private String mTextString;

    /* Resource ids of the positive and negative button labels, and the
     * result code returned when the negative button is used
     */
    private int mButtonPositiveResID;
    private int mButtonNegativeResID;
    private int mButtonCodeNegative;

    private int mTextDoNotReminfResID;
    private RelativeLayout mDoNotRemind;
    private TextView mDoNotRemindTextView;

    private TextView mPopupTitleView;
    private TextView mPopupTextView;

    private Button mPositiveButton;
    private Button mNegativeButton;
    private EditText mAccountMail;

    /**
     * Constructor
     */
    public PopupActivity() {
    }

    /**
     * Set the ID of the text & title resource & set the return codes for
     * the buttons 1 & 2 in the layout
     * 
     * @param activity
     * @param titleID
     * @param textID
     * @param buttonPositive : resource of the Positive button in the layout
     * @param buttonNegative : resource of the Negative button in the layout
     * @param requestCode
     */
    public static void launchPopup(final android.app.Activity activity, final int titleID,
            final int textID, final int buttonPositive,
            final int buttonNegative, final int requestCode) {
    	// The resource text is resolved here, so it travels as a string under INTENT_TEXT_STR.
    	launchPopup(activity, titleID, activity.getString(textID), 
				buttonPositive, buttonNegative, requestCode);
    }
    

    /**
     * Set the ID of the text & title resource & set the return codes for
     * the buttons 1 & 2 in the layout
     *
     * @param activity
     * @param titleID
     * @param text
     * @param buttonPositive : resource of the Positive button in the layout
     * @param buttonNegative : resource of the Negative button in the layout
     * @param requestCode
     */
    public static void launchPopup(final android.app.Activity activity, final int titleID,
    		final String text, final int buttonPositive,
    		final int buttonNegative, final int requestCode) {
		// Zero for doNotRemindTextID hides the "do not remind" row. Zero for the negative code
		// makes the negative button return 0.
		launchPopup(activity, titleID, text,
				buttonPositive, buttonNegative, 0, 0, requestCode);
    }
    
    /**
     * Set the ID of the text & title resource & set the return codes for
     * the buttons 1 & 2 in the layout
     *
     * @param activity
     * @param titleID
     * @param text
     * @param buttonPositive : resource of the Positive button in the layout
     * @param buttonNegative : resource of the Negative button in the layout
     * @param doNotRemindTextID
     * @param buttonNegativeCode : The Negative action code to use in case of 
     * the Negative button
     * @param requestCode
     */
    public static void launchPopup(final android.app.Activity activity, final int titleID, final String text, 
			final int buttonPositive, final int buttonNegative, 
			final int doNotRemindTextID, final int buttonNegativeCode, final int requestCode) {

    	if(AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "launchPopup");
    	Intent intent = new Intent(activity, PopupActivity.class);
    
    	intent.putExtra(INTENT_TITLE, titleID);
    	// The text is always sent as a string under INTENT_TEXT_STR; INTENT_TEXT is never set
    	// here. So onCreate reads mTextResID as 0, and preference keys built from it end in "0".
    	intent.putExtra(INTENT_TEXT_STR, text);
    	intent.putExtra(INTENT_BUTTON_POSITIVE, buttonPositive);
    	intent.putExtra(INTENT_BUTTON_NEGATIVE, buttonNegative);
    	intent.putExtra(INTENT_TEXT_DO_NOT_REMIND, doNotRemindTextID);
    	intent.putExtra(INTENT_BUTTON_CODE_NEGATIVE, buttonNegativeCode);

    	activity.startActivityForResult(intent, requestCode);
    }
    
    public static void launchPopupNoTitle(final android.app.Activity activity, final int textID, 
			final int buttonPositive, final int buttonNegative,
			final int requestCode) {
		// A title of 0 makes onCreate hide the title view and its separator.
		launchPopup(activity, 0, textID,
				buttonPositive, buttonNegative, requestCode);
    }
    
    public static void launchPopupNoTitle(final android.app.Activity activity, final String textStr, 
			final int buttonPositive, final int buttonNegative,
			final int requestCode) {
		launchPopup(activity, 0, textStr,
				buttonPositive, buttonNegative, requestCode);
    }
    
    public static void launchPopupNoTitle(final android.app.Activity activity, final int textID, 
			final int buttonPositive, final int buttonNegative, final int doNotRemindTextID, 
			final int buttonCodeNegative,
			final int requestCode) {
		launchPopup(activity, 0, activity.getString(textID),
				buttonPositive, buttonNegative, doNotRemindTextID, buttonCodeNegative ,requestCode);
    }
    

    public static void launchPopupNoNegative(final android.app.Activity activity, 
			final int titleID, final int textID, 
			final int buttonPositiveID,
			final int requestCode) {
		// A negative label of 0 makes onCreate hide the negative button.
		launchPopup(activity, titleID, textID, buttonPositiveID, 0, requestCode);
    }

    @Override
    protected void onCreate(final Bundle icicle) {
        if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "onCreate");
        
        super.onCreate(icicle);
        // Must run before setContentView, otherwise the window feature request throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.popup_activity);
        
        Bundle b = getIntent().getExtras();
        if (b != null) {
            mTitleID = b.getInt(INTENT_TITLE);

            // Missing extras read as 0, so a string text is used only when no resource id was
            // supplied.
            mTextResID = b.getInt(INTENT_TEXT);
            if (mTextResID == 0) {
                mTextString = b.getString(INTENT_TEXT_STR);
            }

            mButtonPositiveResID = b.getInt(INTENT_BUTTON_POSITIVE);
            mButtonNegativeResID = b.getInt(INTENT_BUTTON_NEGATIVE);
            mTextDoNotReminfResID = b.getInt(INTENT_TEXT_DO_NOT_REMIND);
            mButtonCodeNegative = b.getInt(INTENT_BUTTON_CODE_NEGATIVE, 0);

            if (b.getBoolean(INTENT_HIDE_ICON, false)) {
            }
        } else {
            if (AppConfig.DEBUG) Log.e("VODAFONEBACKUP", TAG + "onCreate: no extras in intent");
        }
 
        mPopupTitleView = (TextView) findViewById(R.id.popup_title);
        
        if (mTitleID == 0) {
            mPopupTitleView.setVisibility(View.GONE);
            // The separator is hidden together with the title so that no divider is left above the
            // text.
            View vview = findViewById(R.id.popup_separator);
            vview.setVisibility(View.GONE);
        } else {
        	mPopupTitleView.setText(mTitleID);
        }

        mPopupTextView = (TextView) findViewById(R.id.popup_text);
        
        if (mTextResID > 0) {
            mPopupTextView.setText(mTextResID);
        } else if(mTextString != null){
            mPopupTextView.setText(mTextString);
        }
        else
        {
        	if (AppConfig.DEBUG) Log.e("VODAFONEBACKUP", TAG + "onCreate fail mPopupTextView");
        }
        
        mPositiveButton = (Button) findViewById(R.id.button_positive);
        mPositiveButton.setText(mButtonPositiveResID);
        mPositiveButton.setOnClickListener(this);
        
        
        mNegativeButton = (Button) findViewById(R.id.button_negative);
        if (mButtonNegativeResID > 0) {
            mNegativeButton.setText(mButtonNegativeResID);
            mNegativeButton.setOnClickListener(this);
        } else {
        	// INVISIBLE rather than GONE keeps the button's space in the layout, so the positive
        	// button stays in place.
        	mNegativeButton.setVisibility(View.INVISIBLE);
        }
        
        if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "onCreate: mPopupTitleView " + mPopupTitleView.getText());
        if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "onCreate: mPopupTextView " + mPopupTextView.getText());
        
        mDoNotRemind = (RelativeLayout) findViewById(R.id.popup_donotremind);
        
        mAccountMail = (EditText) findViewById(R.id.account_email);
        // A value of 0 or below means the caller did not ask for the "do not remind" option.
        if(mTextDoNotReminfResID <= 0)
        {
        	mDoNotRemind.setVisibility(View.GONE);
        }
      
      if(mTextDoNotReminfResID > 0)
      {
	      // a stored choice closes the popup at once with the remembered result
	      boolean doNotRemind = PreferencesManager.getBoolean(PopupActivity.this, "doNotRemind", PREFS_TEXT_ID + mTextResID, false);
	      if(doNotRemind)
	      {
	          // When no action was stored, the result is -1.
	          setResult(PreferencesManager.getInt(PopupActivity.this, "doNotRemind", PREFS_ACTION_ID + mTextResID, -1));
	    	  finish();
	      }
	}
    }

    @Override
    public void onBackPressed() {
        if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "onBackPressed");
    	// The result has to be set before finish so that the caller receives CANCEL_BUTTON instead
    	// of the default.
    	setResult(SplashScreenFlowController.CANCEL_BUTTON);
    	this.finish();
        super.onBackPressed();
    }

    public void onClick(final View v) {
        if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "onClick");
        switch (v.getId()) {
        	case R.id.button_positive:
        		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "onClick positive button");
        		// The choice is saved before finishing so that a later launch with the same text
        		// can return it without showing the popup.
        		updateDoNotRemind(Activity.RESULT_OK);
        		setResult(Activity.RESULT_OK);
        		finish();
        		break;
  
        	case R.id.button_negative:
        		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "onClick negative button");
        		// The negative button returns the caller-supplied code, which is 0 when none was
        		// given.
        		updateDoNotRemind(mButtonCodeNegative);
        		setResult(mButtonCodeNegative);
        		finish();
        		break;

        	default:
        		break;
        }
    }
    
    public void updateDoNotRemind(final int action)
    {
    	// The action, and the ticked "do not remind" box that skips the popup on later launches,
    	// are stored only when the option is enabled. The keys use mTextResID, which is 0 for
    	// string texts.
    	if(mTextDoNotReminfResID > 0)
    	{
    		PreferencesManager.setInt(PopupActivity.this, "doNotRemind", PREFS_ACTION_ID + mTextResID, action);
    		PreferencesManager.setBoolean(PopupActivity.this, "doNotRemind", PREFS_TEXT_ID + mTextResID, ((CheckBox) findViewById(R.id.do_not_show_again_checkbox)).isChecked());
    	}
    }

    /**
     * lock the requested orientation according to the current one
     */
    private void blockOrientation() {
      // Landscape is locked as sensor landscape, so either landscape side is allowed. Any other
      // orientation value locks to the natural orientation with the sensor ignored.
      switch (getResources().getConfiguration().orientation) {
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
}
