/*
 * Parses the discover web service reply, which describes the account tied to the caller, and
 * exposes every field as Intent extras. startElement maps a case-insensitive tag name to one of
 * the element constants stored in mCurrent. dataElement then converts the text for that tag into a
 * field: it decrypts and strips the msisdn, reads flags as booleans and turns the account type
 * name into a code. endElement clears the tag. init must run before a parse so that tags absent
 * from the reply publish their defaults in fillResponse.
 */
package com.dalvato.app.service.ws.responsehandler;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.webservice.BMainResponseHandler;
import com.dalvato.tools.PhoneNumberTools;
import com.dalvato.tools.encryption.BlowFishTool;
import com.dalvato.util.PlatformLib;

import java.util.Map;

/**
 * The Class DiscoverResponseHandler.
 */
public class DiscoverResponseHandler extends BMainResponseHandler {

	/**
	 * className for Log
	 */
	private static final String TAG = DiscoverResponseHandler.class.getName()
			+ " - ";

	/**
	 * These element names are matched case-insensitively in startElement. The same constant
	 * objects are stored in mCurrent, so dataElement can compare them by reference.
	 */
	private static final String MSISDN_ELEMENT = "encryptedMsisdn";

	private static final String EXISTS_ELEMENT = "accountExists";

	private static final String OPCO_ELEMENT = "opco";

	private static final String ACCEPTED_ELEMENT = "tcAccepted";

	private static final String CHECKBOX_ELEMENT = "tcCheckbox";

	private static final String ACCOUNT_TYPE_ELEMENT = "AccountType";

	private static final String TOKEN_ELEMENT = "token";
	private static final String ID_ELEMENT = "id";
	private static final String IMPLICIT_ELEMENT = "implicit";
	private static final String EMAIL_NEEDED_ELEMENT = "emailneeded";
	private static final String PWDGEN_ELEMENT = "pwdgen";

	private static final String ACCOUNT_BLOCKED_ELEMENT = "accountBlocked";

	/**
	 * Extra keys used by fillResponse, for callers that read the discover result from the Intent.
	 */
	public final static String RETPARAM_MSISDN = "retparametermsisdn";

	public final static String RETPARAM_EXISTS = "retparameterexists";

	public final static String RETPARAM_OPCO = "retparameteropco";

	public final static String RETPARAM_TC_ACCEPTED = "retparametertcaccpted";

	public final static String RETPARAM_TC_CHECKBOX = "retparametertccheckbox";

	public final static String RETPARAM_ACCOUNT_BLOCKED = "retparameteraccountblocked";

	public final static String RETPARAM_IMPLICIT = "retparameterimplicit";

	public final static String RETPARAM_EMAIL_NEEDED = "retparameteremailneeded";

	public final static String RETPARAM_PWDGEN = "retparameterpwdgen";

	public final static String RETPARAM_USERNAME = "retparameterusername";

	public final static String RETPARAM_TOKEN = "retparametertoken";

	public final static String RETPARAM_ID = "retparameterid";

	public final static String RETPARAM_PASSCODE_SENT = "retparameterpasscodesent";

	/** The m msisdn. */
	private String mMsisdn = "";

	/** The m exists. */
	private boolean mExists = false;

	/** The m opCo. */
	private String mOpCo = "";

	/** The m tcaccepted. */
	private boolean mTcAccepted = false;

	/** The m tccheckbox. */
	private boolean mTcCheckBox = false;

	/** The m type. */
	private int mAccountType = 0;

	private boolean mAccountBlocked = false;

	private boolean mImplicit = false;
	private boolean mEmailNeeded = false;
	private boolean mPwdgen = false;

	private String mToken = "";
	private String mId = "";

	/**
	 * Instantiates a new discover response handler.
	 * 
	 */
	public DiscoverResponseHandler() {
		super();
	}

	@Override
	public void init() {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP_SRV", TAG + "init");
		}

		super.init();

		// Returns every parsed field to its default, so a reused handler starts each reply empty:
		// strings become "", flags false, the account type 0 and the error codes -1.
		mResult = -1;
		mMsisdn = "";
		mExists = false;
		mOpCo = "";
		mTcAccepted = false;
		mTcCheckBox = false;
		mAccountType = 0;
		mAccountBlocked = false;
		mImplicit = false;
		mEmailNeeded = false;
		mPwdgen = false;
		mToken = "";
		mId = "";
		mHasError = false;
		mErrorType = -1;
		mErrorSubType = -1;
		mErrorMessage = "";
	}

	@Override
	public void fillResponse(Intent intent) {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP_SRV", TAG + "fillResponse");
		}

		// Every field is written even when its tag was missing, so the reader sees the init
		// default for it. The account type is stored under the literal key retparametertype.
		intent.putExtra("retparameterresult", mResult);
		intent.putExtra(RETPARAM_EXISTS, mExists);
		intent.putExtra(RETPARAM_MSISDN, mMsisdn);
		intent.putExtra(RETPARAM_OPCO, mOpCo);
		intent.putExtra(RETPARAM_TC_ACCEPTED, mTcAccepted);
		intent.putExtra(RETPARAM_TC_CHECKBOX, mTcCheckBox);
		intent.putExtra("retparametertype", mAccountType);
		intent.putExtra(RETPARAM_ACCOUNT_BLOCKED, mAccountBlocked);
		intent.putExtra(RETPARAM_IMPLICIT, mImplicit);
		intent.putExtra(RETPARAM_EMAIL_NEEDED, mEmailNeeded);
		intent.putExtra(RETPARAM_PWDGEN, mPwdgen);
		intent.putExtra(RETPARAM_TOKEN, mToken);
		intent.putExtra(RETPARAM_ID, mId);

		final Bundle error = new Bundle();
		fillError(error);
		intent.putExtra("retparametererror", error);
	}

	@Override
	public void startElement(final String a_Name, final Map a_Attributes) {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP_SRV",
					TAG + "<" + a_Name + " attributes:" + a_Attributes + ">");
		}
		// The names in this chain all differ, so at most one branch can match any tag.
		if ("error".equalsIgnoreCase(a_Name)) {
			mCurrent = "error";
			mHasError = true;
			mErrorType = Integer.parseInt((String) a_Attributes
					.get("type"));
			mErrorSubType = Integer.parseInt((String) a_Attributes
					.get("subtype"));
		} else if ("result".equalsIgnoreCase(a_Name)) {
			mCurrent = "result";
		} else if (MSISDN_ELEMENT.equalsIgnoreCase(a_Name)) {
			mCurrent = MSISDN_ELEMENT;
		} else if (EXISTS_ELEMENT.equalsIgnoreCase(a_Name)) {
			mCurrent = EXISTS_ELEMENT;
		} else if (OPCO_ELEMENT.equalsIgnoreCase(a_Name)) {
			mCurrent = OPCO_ELEMENT;
		} else if (ACCEPTED_ELEMENT.equalsIgnoreCase(a_Name)) {
			mCurrent = ACCEPTED_ELEMENT;
		} else if (CHECKBOX_ELEMENT.equalsIgnoreCase(a_Name)) {
			mCurrent = CHECKBOX_ELEMENT;
		} else if (ACCOUNT_TYPE_ELEMENT.equalsIgnoreCase(a_Name)) {
			mCurrent = ACCOUNT_TYPE_ELEMENT;
		} else if (ACCOUNT_BLOCKED_ELEMENT.equalsIgnoreCase(a_Name)) {
			mCurrent = ACCOUNT_BLOCKED_ELEMENT;
		} else if (EMAIL_NEEDED_ELEMENT.equalsIgnoreCase(a_Name)) {
			mCurrent = EMAIL_NEEDED_ELEMENT;
		} else if (PWDGEN_ELEMENT.equalsIgnoreCase(a_Name)) {
			mCurrent = PWDGEN_ELEMENT;
		} else if (IMPLICIT_ELEMENT.equalsIgnoreCase(a_Name)) {
			mCurrent = IMPLICIT_ELEMENT;
		}

		// token and id are tested outside the chain. No chained name equals either of them, so
		// each call still sets mCurrent at most once.
		if (TOKEN_ELEMENT.equalsIgnoreCase(a_Name)) {
			mCurrent = TOKEN_ELEMENT;
		}

		if (ID_ELEMENT.equalsIgnoreCase(a_Name)) {
			mCurrent = ID_ELEMENT;
		}
	}

	@Override
	public void endElement(String a_Name) {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP_SRV", TAG + "<\\" + a_Name + ">");
		}
		// Clearing the tag keeps text between elements from overwriting the last field read.
		mCurrent = null;
	}

	@Override
	public void dataElement(String a_Data) {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP_SRV", TAG + a_Data);
		}

		// Each branch compares mCurrent to the constant that startElement stored, by reference, so
		// a tag not recognised there leaves all fields untouched.
		if ("error" == mCurrent) {
			if (AppConfig.DEBUG) {
				Log.d("VODAFONEBACKUP_SRV", TAG + "dataElement error : " + a_Data);
			}
			mErrorMessage = a_Data;
		} else

		if ("result" == mCurrent) {
			mResult = Integer.parseInt(a_Data);
		} else

		// Encrypted MSISDN tag
		if (MSISDN_ELEMENT == mCurrent) {
			// The text is decrypted with BlowFishTool using the key from AppConfig, then
			// PhoneNumberTools removes the prefix. The prefix can only be removed after
			// decryption, so these steps must stay in this order.
			mMsisdn = BlowFishTool.decrypt(a_Data,
					AppConfig.BLOWFISH_PRIVATE_KEY);
			// Strip prefix
			mMsisdn = PhoneNumberTools.removePrefix(mMsisdn);
		} else // AccountExists tag
		if (EXISTS_ELEMENT == mCurrent) {
			// PlatformLib.Boolean.parseBoolean decides which texts count as true; the same parser
			// is used for every flag below.
			mExists = PlatformLib.Boolean.parseBoolean(a_Data);
		} else

		// OpCo tag
		if (OPCO_ELEMENT == mCurrent) {
			mOpCo = a_Data;
		} else

		// TcAccepted tag
		if (ACCEPTED_ELEMENT == mCurrent) {
			mTcAccepted = PlatformLib.Boolean.parseBoolean(a_Data);
		} else

		// TcCheckbox tag
		if (CHECKBOX_ELEMENT == mCurrent) {
			mTcCheckBox = PlatformLib.Boolean.parseBoolean(a_Data);
		} else

		// Type tag
		if (ACCOUNT_TYPE_ELEMENT == mCurrent) {
			// Maps the type name to a code, ignoring case. VANILLA gives 0, GROUP_FEDERATED and
			// GROUP give 1, WEB_FEDERATED 2, FULL_FEDERATED 3, GROUP_MSISDN 4 and R2WEB_FEDERATED
			// 5. For example, the text "group" yields 1.
			if (a_Data.equalsIgnoreCase("VANILLA")) {
				mAccountType = 0;
			} else if (a_Data
					.equalsIgnoreCase("GROUP_FEDERATED")) {
				mAccountType = 1;
			} else if (a_Data
					.equalsIgnoreCase("WEB_FEDERATED")) {
				mAccountType = 2;
			} else if (a_Data
					.equalsIgnoreCase("FULL_FEDERATED")) {
				mAccountType = 3;

			} else if (a_Data
					.equalsIgnoreCase("GROUP_MSISDN")) {
				mAccountType = 4;

			} else if (a_Data.equalsIgnoreCase("GROUP")) {
				mAccountType = 1;

			} else if (a_Data.equalsIgnoreCase("R2WEB_FEDERATED")) {
				mAccountType = 5;

			} else {
				// An unrecognised name leaves mAccountType at its previous value, 0 after init,
				// and is only logged in debug builds.
				if (AppConfig.DEBUG) {
					Log.e("VODAFONEBACKUP_SRV", TAG + "TYPE '" + a_Data
							+ "' UNKNOWN");
				}
			}
		} else if (ACCOUNT_BLOCKED_ELEMENT == mCurrent) {
			mAccountBlocked = PlatformLib.Boolean.parseBoolean(a_Data);
		} else if (IMPLICIT_ELEMENT == mCurrent) {
			mImplicit = PlatformLib.Boolean.parseBoolean(a_Data);
		} else if (EMAIL_NEEDED_ELEMENT == mCurrent) {
			mEmailNeeded = PlatformLib.Boolean.parseBoolean(a_Data);
		} else if (PWDGEN_ELEMENT == mCurrent) {
			mPwdgen = PlatformLib.Boolean.parseBoolean(a_Data);
		} else if (TOKEN_ELEMENT == mCurrent) {
			// Token and id text is stored exactly as received, without decoding.
			mToken = a_Data;
		} else if (ID_ELEMENT == mCurrent) {
			mId = a_Data;
		}
	}
}
