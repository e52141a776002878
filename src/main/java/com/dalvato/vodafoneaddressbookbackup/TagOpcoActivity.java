/*
 * Shows a full-screen notice whose single button just closes it. By default it shows the HTML
 * shutdown text with tappable links. When the starting intent has SplashScreen.NO_REGISTRATION set
 * to true, the button label, title and body switch to the no-registration strings and an extra
 * warning appears. Back returns CANCEL_BUTTON to the caller, while the button closes without
 * setting any result.
 */
package com.dalvato.vodafoneaddressbookbackup;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.ixvoza.addressbook.R;
import com.dalvato.app.Activity;
import com.dalvato.app.AppConfig;
import com.dalvato.app.service.ws.controller.SplashScreenFlowController;
import com.dalvato.widget.Utilities;

public class TagOpcoActivity extends Activity {

	private TextView mshutdownText, mshutdownTitle, mNoregisterWarning;
	private Button mTagButton;
	private Context mContext;

	/** Debug tag. */
	private static final String TAG = "TagOpcoActivity - ";

	private boolean mCloseRegistaration = false;

	/**
	 * activity launch
	 * 
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "onCreate");
		}
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tagopco_user_activity);

		// The guard is needed because getExtras is null when the intent carries no extras; a
		// missing key leaves the flag false.
		if (getIntent().getExtras() != null) {
			mCloseRegistaration = getIntent().getExtras().getBoolean(SplashScreen.NO_REGISTRATION);
		}
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "CloseRegistaration = " + mCloseRegistaration);
		}
		
		mContext = this.getApplicationContext();

		mshutdownText = (TextView) findViewById(R.id.tag_shutdownText);
		mshutdownTitle = (TextView) findViewById(R.id.tag_shutdownTitle);
		mNoregisterWarning = (TextView) findViewById(R.id.tag_noRegisterwarning);

		mTagButton = (Button) findViewById(R.id.tagopco);

		mshutdownText.setText(Html.fromHtml(mContext.getString(R.string.shutdowntext)));
		// LinkMovementMethod makes the links inside the HTML text respond to taps.
		mshutdownText.setMovementMethod(LinkMovementMethod.getInstance());


		// The warning stays hidden unless no-registration mode is on.
		mNoregisterWarning.setVisibility(View.GONE);

		if (mCloseRegistaration) {
			mTagButton.setText(R.string.noregisterbutton_next);
			mshutdownTitle.setText(R.string.noregistertitle);
			// This plain string replaces the HTML text set above, while the link movement method
			// stays on the view.
			mshutdownText.setText(R.string.noregistertext);
			mshutdownText.setClickable(true);
			mNoregisterWarning.setVisibility(View.VISIBLE);
		}
		mTagButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		initFont();
	}

	@Override
	public void onBackPressed() {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "onBackPressed");
		}
		setResult(SplashScreenFlowController.CANCEL_BUTTON);
		finish();
		super.onBackPressed();
	}

	private void initFont() {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "initFont");
		}
		int a_Button[] = { R.id.tagopco };
		Utilities.setBoldFontFace(this, a_Button);
		int a_TextView[] = { R.id.tag_shutdownText };
		Utilities.setNormalFontFace(this, a_TextView);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
