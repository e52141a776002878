/*
 * Sends a login and password check as a form-encoded body. init reads both field names from the
 * configuration, prepareCall reads the "login" and "password" extras, and buildBody joins them.
 * getCall only names the call after the class.
 */
package com.dalvato.app.service.ws.connector;

import android.content.Intent;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.IParameter;
import com.dalvato.service.webservice.AWsConnector;
import com.dalvato.service.webservice.IWsCall;

import java.net.URLEncoder;

public class ValidateConnector extends AWsConnector {

	/**
	 * Uses the fully qualified class name, unlike the simple names most other connectors use, so
	 * log lines show the package.
	 */
	private static final String TAG = ValidateConnector.class.getName() + " - ";

	private String mloginValue;
	private String mPasswordValue;

	private String mloginParam;
	private String mPasswordParam;

	@Override
	public void init(IParameter connector, IParameter ws) {
	    if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP_SRV", TAG + "init");
        }
		super.init(connector, ws);
		mloginParam = connector.getP("login").getString("login");
		mPasswordParam = connector.getP("password").getString(
		        "password");
	}

	@Override
	public void prepareCall(Intent i) {
		super.prepareCall(i);
		mloginValue = i.getStringExtra("login");
		mPasswordValue = i.getStringExtra("password");
	}

	@Override
	public byte[] buildBody() {
		final StringBuilder builder = new StringBuilder();

		// Produces "login=a&password=b" for configured names login and password. URLEncoder.encode
		// turns a space into "+" and throws NullPointerException on a missing extra.
		builder.append(mloginParam).append("=").append(URLEncoder.encode(mloginValue));

		builder.append("&");

		builder.append(mPasswordParam).append("=").append(URLEncoder.encode(mPasswordValue));

		return builder.toString().getBytes();
	}

	@Override
	public IWsCall getCall() {
	    if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP_SRV", TAG + "getCall");
        }
		final IWsCall call = super.getCall().setConnectorName(getClassName());
		return call;
	}

	@Override
	public String getContentType() {
		return "application/x-www-form-urlencoded";
	}

	public String getClassName() {
		return this.getClass().getSimpleName();
	}

}
