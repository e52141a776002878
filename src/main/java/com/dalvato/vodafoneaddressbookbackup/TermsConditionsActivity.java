/*
 * Shows the terms and conditions without a title bar. The shared header is set to the terms
 * heading, and links inside the terms text can be tapped. Only the header gets the normal font
 * face.
 */
package com.dalvato.vodafoneaddressbookbackup;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;

import com.ixvoza.addressbook.R;
import com.dalvato.app.Activity;
import com.dalvato.app.AppConfig;
import com.dalvato.widget.Utilities;

public class TermsConditionsActivity extends Activity {

	/** Debug tag. */
	private static final String TAG = "TermsConditionsActivity - ";
	private TextView mTerms;

	/**
	 * activity launch
	 * 
	 * @param icicle
	 */
	@Override
	protected void onCreate(final Bundle icicle) {
		if (AppConfig.DEBUG)
			Log.d("VODAFONEBACKUP", TAG + "onCreate");
		super.onCreate(icicle);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.terms_conditions_activity);
		((TextView) findViewById(R.id.header_text2)).setText(R.string.terms_header);

		mTerms = (TextView) findViewById(R.id.terms_voda);
		// Without a LinkMovementMethod, links in the terms text would be drawn but would not
		// respond to taps.
		mTerms.setMovementMethod(LinkMovementMethod.getInstance());

		initFont();
	}

	private void initFont() {
		if (AppConfig.DEBUG)
			Log.d("VODAFONEBACKUP", TAG + "initFont");
		int a_Button[] = { R.id.header_text2 };
		Utilities.setNormalFontFace(this, a_Button);
	}

	@Override
	protected void onResume() {
		if (AppConfig.DEBUG)
			Log.d("VODAFONEBACKUP", TAG + "onResume");
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (AppConfig.DEBUG)
			Log.d("VODAFONEBACKUP", TAG + "onPause");
		super.onPause();
	}
}
