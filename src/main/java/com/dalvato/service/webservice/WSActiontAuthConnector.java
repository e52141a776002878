/*
 * Builds a form-urlencoded login request body for an authentication action. init reads the form
 * field names for login and password from the connector configuration, prepareCall takes the
 * matching values from the Intent extras, and buildBody joins them with the inherited action
 * value. init and prepareCall must both run before buildBody, which reads the fields they set.
 */
package com.dalvato.service.webservice;

import android.content.Intent;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.IParameter;

import java.net.URLEncoder;

public class WSActiontAuthConnector extends AWsActionConnector {
	
	private static final String TAG = WSActiontAuthConnector.class.getName() + " - ";
	/**
	 * Form field name for the login, taken from the "login" child of the connector parameters;
	 * only values are encoded, not these names.
	 */
	private String mLoginParam;
	private String mPasswordParam;
	/**
	 * Taken from Intent extras in prepareCall, so null when the extra is absent.
	 */
	private String mLoginValue;
	private String mPasswordValue;
	
	
	public void init (IParameter a_ConnectorParam, IParameter a_GlobalParam) {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP_SRV", TAG + "init");
		}
		super.init(a_ConnectorParam, a_GlobalParam);
		mLoginParam = a_ConnectorParam.getP("login").getString("login");
		mPasswordParam = a_ConnectorParam.getP("password").getString("password");
	}

	public void prepareCall(Intent a_Intent) {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP_SRV", TAG + "prepareCall");
		}
		super.prepareCall(a_Intent);
		mLoginValue = a_Intent.getStringExtra("login");
		mPasswordValue = a_Intent.getStringExtra("password");
	}

	/**
	 * Produces action=A&L=V&P=W with only A, V and W encoded; e.g. field names user and pwd with
	 * password "p w" end in pwd=p+w. If any step throws, the error is logged and the text appended
	 * so far is returned.
	 */
	@Override
	public byte[] buildBody () {
		StringBuilder l_Buffer = new StringBuilder ();
		try {
			l_Buffer.append("action").append("=").append(URLEncoder.encode (mActionParam));
			l_Buffer.append("&");
			l_Buffer.append(mLoginParam).append("=").append(URLEncoder.encode (mLoginValue));
			l_Buffer.append("&");
			l_Buffer.append(mPasswordParam).append("=").append(URLEncoder.encode (mPasswordValue));
			
		} catch (Exception l_EX) {
			Log.e("VODAFONEBACKUP", TAG + "getInputStreamBody - Error: ", l_EX);
		}
		
		return l_Buffer.toString().getBytes();
	}

	@Override
	public String getContentType () {
		return "application/x-www-form-urlencoded";
	}
	
	@Override
	public IWsCall getCall () {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP_SRV", TAG + "getCall");
		}
		IWsCall l_Out = super.getCall();
		return l_Out;
	}
	
}
