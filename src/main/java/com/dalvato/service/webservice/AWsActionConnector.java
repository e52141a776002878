/*
 * Connector that appends an "action" parameter to the call the base connector builds. The action
 * value is read from configuration in init, so init must run before getCall.
 */
package com.dalvato.service.webservice;

import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.IParameter;

public class AWsActionConnector extends AWsConnector {
	private static final String TAG = AWsActionConnector.class.getSimpleName() + " - "; //$NON-NLS-1$
	
	public static final String MAPPING_ACTION_NAME = "action";
	
	protected String mActionParam;

	public AWsActionConnector() {
		super();
	}
	
	@Override
	public void init(IParameter connectorParams, IParameter globalParams) {
		if(AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "init");
		super.init(connectorParams, globalParams);
		// Reads the value of the nested "action" block; when no value is set there, the string
		// "action" itself is the default.
		mActionParam = connectorParams.getP(MAPPING_ACTION_NAME).getString(MAPPING_ACTION_NAME);
	}

	@Override
	public IWsCall getCall() {
		if(AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "getCall");
		// Adds to the call built by AWsConnector, so the URL, method and headers set there are
		// kept.
		IWsCall wsCall = super.getCall().addParameter(SimpleParameter.get(MAPPING_ACTION_NAME, mActionParam));
		return wsCall;
	}
	
}
