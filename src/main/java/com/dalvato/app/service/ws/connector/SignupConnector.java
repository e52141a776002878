/*
 * Builds the XML sign-up request for a new individual, with the CONTACTS service, a password
 * credential, one verified MSISDN with a country attribute, an optional unverified email, and
 * language and channel attributes. prepareCall reads these values from Intent extras after the SSO
 * base class has read its own. Headers such as the timestamp and the optional PIN come from
 * SsoConnector.getCall, and this getCall only adds the connector name.
 */
package com.dalvato.app.service.ws.connector;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.webservice.IWsCall;
import com.dalvato.vodafoneaddressbookbackup.tools.VodafonePasscodeGenerator;

public class SignupConnector extends SsoConnector {

	private static final String TAG = SignupConnector.class.getSimpleName() + " - ";

	private String mPasswordValue;
	private String mMsisdnValue;
	private String mEmailValue;
	private String mOpCoValue;
	private String mLocaleValue;

	@Override
	public void prepareCall(Intent i) {
	    if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP_SRV", TAG + "prepareCall");
        }
		super.prepareCall(i);
		mEmailValue = i.getStringExtra("email");
		mPasswordValue = i.getStringExtra("password");
		// The MSISDN comes from the same "identifier" extra that the base class stores as
		// mIdentifierValue, so the body and the identifier header carry the same number.
		mMsisdnValue = i.getStringExtra("identifier");
		mOpCoValue = i.getStringExtra("opco");
		mLocaleValue = i.getStringExtra("locale");
	}

	@Override
	public byte[] buildBody() {
		final StringBuilder builder = new StringBuilder();

		builder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		// The username element is always empty, and only the password is XML-escaped. MSISDN, opco
		// and locale are inserted as they are, so any XML special characters in them pass through
		// unchanged.
		builder.append(
				"<lifecycle:individual xmlns:lifecycle=\"http://www.operator.example/vf/gig/lifecycle/types/v1_0\" xmlns:core=\"http://www.operator.example/vf/core_common/types/v0_4\">")
				.append("<services>").append("<service><name>CONTACTS</name></service>").append("</services>")
				.append("<credentials><credential>").append("<username>" + "" + "</username>")
				.append("<password>" + VodafonePasscodeGenerator.escapePasswordForXml(mPasswordValue) + "</password>")
				.append("</credential></credentials>").append("<msisdns><msisdn>")
				.append("<msisdn>" + mMsisdnValue + "</msisdn>").append("<attributes>").append("<attribute>")
				.append("<core:name>verified</core:name>").append("<core:value>true</core:value>").append("</attribute>")
				.append("<attribute>").append("<core:name>country</core:name>")
				.append("<core:value>" + mOpCoValue + "</core:value>").append("</attribute>").append("</attributes>")
				.append("</msisdn></msisdns>");

		// The emails block is left out when the extra is null or empty. Uri.encode percent-encodes
		// every character except the unreserved ones and "@", so a plus sign becomes "%2B".
		if (mEmailValue != null && !mEmailValue.equals("")) {
			builder.append("<emails><email>").append("<address>" + Uri.encode(mEmailValue, "@") + "</address>")
					.append("<attributes><attribute>").append("<core:name>verified</core:name>")
					.append("<core:value>false</core:value>").append("</attribute></attributes>")
					.append("</email></emails>");
		}

		builder.append("<attributes>").append("<attribute>").append("<core:name>language</core:name>")
				.append("<core:value>" + mLocaleValue + "</core:value>").append("</attribute>").append("<attribute>")
				.append("<core:name>channel</core:name>").append("<core:value>MOBILE</core:value>")
				.append("</attribute>").append("</attributes>").append("</lifecycle:individual>");

		// The XML declaration names utf-8, and on Android the default charset used by getBytes is
		// UTF-8.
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
		return "application/xml";
	}

	public String getClassName() {
		return this.getClass().getSimpleName();
	}

}
