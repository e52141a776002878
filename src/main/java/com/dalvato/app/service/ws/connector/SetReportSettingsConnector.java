/*
 * Sends the user's report settings as a form-encoded body with a fixed action, one or two report
 * type pairs, a login and a password. prepareCall maps the integer "reportType" extra to report
 * type strings, and init reads the field names from the configuration. buildBody skips any report
 * type left empty, and getCall only labels the call with the class name.
 */
package com.dalvato.app.service.ws.connector;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.IParameter;
import com.dalvato.service.webservice.AWsConnector;
import com.dalvato.service.webservice.IWsCall;

import java.net.URLEncoder;

public class SetReportSettingsConnector extends AWsConnector {

	private static final String TAG = SetReportSettingsConnector.class.getSimpleName() + " - ";

	private final String mFrequencyValue = "WEEK";
	/**
	 * Both report type fields are overwritten in prepareCall, so these starting values only hold
	 * before the first call.
	 */
	private String mReportTypeValue = "EMAIL";
	private String mReportTypeValue2 = null;
	private String mLoginValue;
	private String mPasswordValue;

	private String mFrequencyParam;
	private String mReportTypeParam;
	private String mLoginParam;
	private String mPasswordParam;

	@Override
	public void prepareCall(Intent i) {
		super.prepareCall(i);
		mLoginValue = i.getStringExtra("login");
		mPasswordValue = i.getStringExtra("password");
		// 0 = none, 1 = notification, 2 = e-mail, 3 = notification and e-mail
		int reportType = i.getIntExtra("reportType", 2);

		// Both are cleared first so a value from an earlier call on this instance cannot leak in.
		// Any reportType other than 0 to 3 leaves both null, and then no report type pair is sent.
		mReportTypeValue = null;
		mReportTypeValue2 = null;

		// A missing extra defaults to 2, which maps to EMAIL.
		switch (reportType) {
		case 0:
		    if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP_SRV", TAG + "-----> NONE");
            }
			mReportTypeValue = "NONE";
			break;
		case 2:
		    if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP_SRV", TAG + "-----> SET EMAIL");
            }
			mReportTypeValue = "EMAIL";
			break;
		case 1:
		    if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP_SRV", TAG + "-----> SET NOTIF");
            }
			mReportTypeValue = "NOTIF";
			break;
		case 3:
		    if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP_SRV", TAG + "-----> SET NOTIF & EMAIL");
            }
			// Both values later become separate pairs under the same field name, so the server
			// receives that field twice.
			mReportTypeValue = "NOTIF";
			mReportTypeValue2 = "EMAIL";
			break;
		}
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
		mReportTypeParam = connector.getP("reportType").getString(
		        "reportType");
	}

	@Override
	public byte[] buildBody() {

		final StringBuilder builder = new StringBuilder();

		// The action pair always comes first, and its name is a literal rather than a configured
		// name.
		builder.append("action").append("=")
		        .append(URLEncoder.encode("vrpsetReportSettings"));
		builder.append("&");

		if (!TextUtils.isEmpty(mReportTypeValue)) {
			builder.append(mReportTypeParam).append("=").append(URLEncoder.encode(mReportTypeValue));
			builder.append("&");
		}

		// Example for reportType 3 and names rt, u and p:
		// "action=vrpsetReportSettings&rt=NOTIF&rt=EMAIL&u=...&p=...". Each kept pair ends with
		// "&", so the login pair follows directly.
		if (!TextUtils.isEmpty(mReportTypeValue2)) {
			builder.append(mReportTypeParam).append("=").append(URLEncoder.encode(mReportTypeValue2));
			builder.append("&");
		}

		// Login and password are encoded without a check, so their extras must be present.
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
		final IWsCall call = super.getCall();
		call.setConnectorName(getClassName());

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
