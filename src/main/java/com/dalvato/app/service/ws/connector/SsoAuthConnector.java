/*
 * Sends the SSO authentication request as a name=value body. The body is made of the identifier
 * read by the base class, an optional URI-encoded password, the opco, a fixed MOBILE channel and
 * the service. init reads the username, password and opco field names from the configuration,
 * prepareCall reads the values, and the SSO headers come from SsoConnector.getCall. Failure is
 * decided by the response handler.
 */
package com.dalvato.app.service.ws.connector;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.app.service.ws.responsehandler.VodafoneSsoAuthResponseHandler;
import com.dalvato.service.IParameter;
import com.dalvato.service.webservice.IWsCall;

public class SsoAuthConnector extends SsoConnector {

	private static final String TAG = SsoAuthConnector.class.getSimpleName() + " - ";

	private String mUsernameValue;
	private String mPasswordValue;
	private String mOpCoValue;
	private String mServiceValue;

	private String mUsernameParam;
	private String mPasswordParam;
	private String mOpCoParam;

	@Override
	public void init(IParameter connector, IParameter ws) {
	    if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP_SRV", TAG + "init");
        }
		super.init(connector, ws);
		mUsernameParam = connector.getP("username").getString("username");
		mPasswordParam = connector.getP("password").getString("password");
		mOpCoParam = connector.getP("opco").getString("opco");
	}

	@Override
	public void prepareCall(Intent i) {
		super.prepareCall(i);
		mUsernameValue = i.getStringExtra("username");
		mPasswordValue = i.getStringExtra("password");
		mOpCoValue = i.getStringExtra("opco");
		mServiceValue = i.getStringExtra("service");
	}

	@Override
	public byte[] buildBody() {

		final StringBuilder builder = new StringBuilder();

		// The username field carries the base class's identifier, not the "username" extra stored
		// in mUsernameValue, and it is appended without encoding.
		builder.append(mUsernameParam).append("=").append(mIdentifierValue);

		builder.append("&");

		// Without a password, both the pair and its "&" are left out, e.g.
		// "user=123&op=xx&channel=MOBILE&service=s".
		if ((mPasswordValue != null) && !TextUtils.isEmpty(mPasswordValue)) {
			builder.append(mPasswordParam).append("=").append(Uri.encode(mPasswordValue));
			builder.append("&");
		}

		if ((mOpCoValue != null) && !TextUtils.isEmpty(mOpCoValue)) {
			builder.append(mOpCoParam).append("=").append(mOpCoValue);
		}

		builder.append("&");

		builder.append("channel").append("=").append("MOBILE");

		builder.append("&");

		builder.append("service").append("=").append(mServiceValue);

		return builder.toString().getBytes();
	}

	@Override
	public String getContentType() {
		return "application/xml";
	}

	@Override
	public boolean hasFailed() {
		// Casts the handler, so this connector must be configured with the SSO auth response
		// handler type, or hasFailed throws ClassCastException.
		return ((VodafoneSsoAuthResponseHandler) mResponseHandler).hasError();
	}

	@Override
	public IWsCall getCall() {
	    if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP_SRV", TAG + "getCall");
        }
		final IWsCall call = super.getCall();
		call.setConnectorName(getClassName());
		return call;
	}

	public String getClassName() {
		return this.getClass().getSimpleName();
	}

}
