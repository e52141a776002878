/*
 * Abstract base for the SSO connectors that stamps every call with a fixed set of request headers.
 * prepareCall stores the "identifier" and "pin" extras. getCall adds the constant headers, the
 * identifier and a fresh timestamp, plus PIN token headers when a PIN was given and basic
 * authentication when both shared static credentials are set. Subclasses call super in both
 * methods and then add their own body or parameters.
 */
package com.dalvato.app.service.ws.connector;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.webservice.AWsConnector;
import com.dalvato.service.webservice.IWsCall;
import com.dalvato.utils.BUtils;

public abstract class SsoConnector extends AWsConnector {

	private static final String TAG = SsoConnector.class.getName() + " - ";

	protected static final String PARAM_CONTENT = "Content-Type";
	protected static final String PARTERN_CONTENT_VALUE = "application/xml";

	protected static final String PARAM_PARTERN_ID = "x-vf-audit-partner-id";
	protected static final String PARTERN_ID_VALUE = "CONTACTS";

	protected static final String PARAM_IDENTITY_ID = "vf-gig-ti-identity-id";
	protected static final String IDENTITY_ID_VALUE = "nwab_mob";

	protected static final String PARAM_TIMESTAMP = "vf-gig-ti-timestamp";

	protected static final String PARAM_IDENTIFIER = "vf-gig-ci-identifier";
	protected static final String PARAM_REFERENCE = "vf-gig-ti-reference-id";
	protected static final String REFERENCE_VALUE = "12345";

	protected static final String PARAM_SERVICE_VERSION = "vf-gig-ti-service-version";
	protected static final String SERVICE_VERSION_VALUE = "1.0";

	private static final String SECURITY_TOKEN_TYPE = "vf-gig-security-token-type";
	private static final String SECURITY_TOKEN_VALUE = "vf-gig-security-token-value";
	private static final String PIN_PARAM = "PIN";

	protected static final String PARAM_APPLICATION_ID = "vf-gig-ti-application-id";
	protected static final String APPLICATION_ID_VALUE = "CONTACTS";

	protected static final String PARAM_SERVICE_ID = "vf-gig-ti-service-id";
	protected static final String SERVICE_ID_VALUE = "/lifecycle/individual";

	protected static final String PARAM_TYPE = "vf-gig-ci-type";
	protected static final String TYPE_VALUE = "MSISDN";

	protected static final String PARAM_AUTHORIZATION = "Authorization";

	/**
	 * Static, so one pair of basic-auth credentials is shared by every SSO connector instance in
	 * the process; setting either one to null turns basic authentication off for all of them.
	 */
	public static String mBasicAuthLogin;
	public static String mBasicAuthPassword;

	/**
	 * Protected so subclasses can reuse the identifier, as the auth connector does in its body.
	 */
	protected String mIdentifierValue;
	private String mPinValue;

	@Override
	public void prepareCall(Intent i) {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP_SRV", TAG + "prepareCall");
        }
		super.prepareCall(i);
		mIdentifierValue = i.getStringExtra("identifier");
		mPinValue = i.getStringExtra("pin");
	}

	@Override
	public IWsCall getCall() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP_SRV", TAG + "getCall");
        }
		// Taken when the call is built, so each call carries the time getCall ran rather than when
		// prepareCall ran.
		final String timestamp = BUtils.dateToUTC(System.currentTimeMillis(), false, true, false);

		final IWsCall call = super.getCall();
		// The type, reference id, service version, application id, service id, identity id and
		// partner id headers are constants, sent unchanged on every call.
		call.addHeader(PARAM_TYPE, TYPE_VALUE);
		call.addHeader("Accept", "application/xml");
		call.addHeader(PARAM_REFERENCE, REFERENCE_VALUE);
		call.addHeader(PARAM_SERVICE_VERSION, SERVICE_VERSION_VALUE);
		call.addHeader(PARAM_APPLICATION_ID, APPLICATION_ID_VALUE);
		call.addHeader(PARAM_SERVICE_ID, SERVICE_ID_VALUE);
		call.addHeader(PARAM_IDENTIFIER, mIdentifierValue);
		call.addHeader(PARAM_TIMESTAMP, timestamp);
		call.addHeader(PARAM_IDENTITY_ID, IDENTITY_ID_VALUE);
		call.addHeader(PARAM_PARTERN_ID, PARTERN_ID_VALUE);
		call.addHeader(PARAM_CONTENT, PARTERN_CONTENT_VALUE);

		// PIN headers go in as a pair, the token type PIN and the token value; an absent or empty
		// pin sends neither.
		if ((mPinValue != null) && !TextUtils.isEmpty(mPinValue)) {
			call.addHeader(SECURITY_TOKEN_TYPE, PIN_PARAM);
			call.addHeader(SECURITY_TOKEN_VALUE, mPinValue);
		}

		// Both values must be non-null; with only one set, no authentication is configured.
		if ((mBasicAuthLogin != null) && (mBasicAuthPassword != null)) {
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP_SRV", TAG + "BASIC AUTH LOGIN = " + mBasicAuthLogin);
            }
			// 1 selects basic authentication
			call.setAuthentification(mBasicAuthLogin, mBasicAuthPassword, 1);
		}
		
		return call;
	}
}
