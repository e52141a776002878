/*
 * Prepares a client-version check call. prepareCall copies the vox key, MCC/MNC and language from
 * Intent extras. getCall then adds them to the parent's call as the cmd=checkClientVersion and
 * voxkey parameters plus the x-mccmnc and x-language headers, and names the call after the runtime
 * class. prepareCall must come before getCall, or the parameters and headers carry null.
 */
package com.dalvato.app.service.ws.connector;

import android.content.Intent;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.webservice.AWsConnector;
import com.dalvato.service.webservice.IWsCall;
import com.dalvato.service.webservice.SimpleParameter;

public class VersionConnector extends AWsConnector {

	/** Log tag */
	private static final String TAG = VersionConnector.class.getSimpleName() + " - ";

	private String mXVoxKey;
	private String mLanguage;
	private String mMCCMNC;

	
	@Override
	public IWsCall getCall() {
		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "getCall");
		String className = getClassName();
		IWsCall call = super.getCall().addParameter(SimpleParameter.get("cmd", "checkClientVersion")).addParameter(SimpleParameter.get("voxkey", mXVoxKey)).addHeader("x-mccmnc", mMCCMNC)
				.addHeader("x-language", mLanguage);
		call.setConnectorName(className);
		return call;
	}

	@Override
	public void prepareCall(Intent intent) {
		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "prepareCall");
		super.prepareCall(intent);
		mXVoxKey = intent.getStringExtra("xvoxkey");		
		mMCCMNC = intent.getStringExtra("MCCMNC");
		mLanguage = intent.getStringExtra("language");
	}
	
	@Override
	public String getContentType() {
		return "application/xml";
	}
	
	/**
	 * Reads the runtime class, so a subclass would tag its calls with its own simple name.
	 */
	public String getClassName() {
		return (getClass().getSimpleName());
	}


}
