/*
 * Builds a form-encoded request that restores a snapshot, carrying a snapshot id, a login and a
 * password. init fetches the three field names from the connector configuration, and prepareCall
 * fetches the values from the Intent extras "snapshotId", "login" and "password". buildBody pairs
 * names with values, and getCall only names the call after the class.
 */
package com.dalvato.app.service.ws.connector;

import android.content.Intent;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.IParameter;
import com.dalvato.service.webservice.AWsConnector;
import com.dalvato.service.webservice.IWsCall;

import java.net.URLEncoder;

public class RestoreSnapShotConnector extends AWsConnector {

	private static final String TAG = RestoreSnapShotConnector.class.getSimpleName() + " - ";

	private String mLoginValue;
	private String mPasswordValue;
	private String mSnapShotIdValue;

	/**
	 * Wire names come from the configuration in init, so renaming a field there needs no code
	 * change here.
	 */
	private String mLoginParam;
	private String mPasswordParam;
	private String mSnapShotIdParam;

	@Override
	public void prepareCall(Intent i) {
	    if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP_SRV", TAG + "prepareCall");
        }
		super.prepareCall(i);
		mLoginValue = i.getStringExtra("login");
		mPasswordValue = i.getStringExtra("password");
		mSnapShotIdValue = i.getStringExtra("snapshotId");
	}

	@Override
	public void init(IParameter connector, IParameter ws) {
	    if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP_SRV", TAG + "init");
        }
		super.init(connector, ws);

		mLoginParam = connector.getP("login").getString("login");
		mPasswordParam = connector.getP("password").getString(
		        "password");
		mSnapShotIdParam = connector.getP("snapshotId").getString(
		        "snapshotId");
	}

	@Override
	public byte[] buildBody() {
		final StringBuilder builder = new StringBuilder();
		// Order is snapshot id, login, password, e.g. "id=7&user=a&pass=b". Each value passes
		// through URLEncoder.encode, which throws NullPointerException when its extra was absent.
		builder.append(mSnapShotIdParam).append("=").append(URLEncoder.encode(mSnapShotIdValue));
		builder.append("&");
		builder.append(mLoginParam).append("=").append(URLEncoder.encode(mLoginValue));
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

	/**
	 * Returns the runtime class's simple name, so a subclass would report its own name.
	 */
	public String getClassName() {
		return this.getClass().getSimpleName();
	}

}
