/*
 * Sends an SSO reset request carrying an MSISDN and a type as call parameters rather than as a
 * body. init reads the two parameter names from the configuration, and prepareCall reads the
 * "msisdn" and "type" extras. getCall adds both pairs on top of the headers set by
 * SsoConnector.getCall.
 */
package com.dalvato.app.service.ws.connector;

import android.content.Intent;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.IParameter;
import com.dalvato.service.webservice.IWsCall;
import com.dalvato.service.webservice.SimpleParameter;

public class SsoResetConnector extends SsoConnector {

	private static final String TAG = SsoResetConnector.class.getSimpleName() + " - ";

	private String mMsisdnParam;
	private String mMsisdnValue;

	private String mTypeParam;
	private String mTypeValue;

	@Override
	public void init(IParameter connector, IParameter ws) {
	    if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP_SRV", TAG + "init");
        }
		super.init(connector, ws);
		mMsisdnParam = connector.getP("msisdn").getString("msisdn");
		mTypeParam = connector.getP("type").getString("type");
	}

	@Override
	public void prepareCall(Intent i) {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP_SRV", TAG + "prepareCall");
        }
		super.prepareCall(i);
		mMsisdnValue = i.getStringExtra("msisdn");
		mTypeValue = i.getStringExtra("type");

	}

	@Override
	public IWsCall getCall() {
        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP_SRV", TAG + "getCall");
        }
		// addParameter returns the call, so the two pairs chain; the extras are passed on without
		// a null check.
		final IWsCall call = super.getCall()
				.addParameter(SimpleParameter.get(mMsisdnParam, mMsisdnValue))
				.addParameter(SimpleParameter.get(mTypeParam, mTypeValue));
		return call;
	}

}
