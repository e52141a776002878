/*
 * Builds a form-encoded POST body with four values: MSISDN, OpCo, sync user name and sync
 * password. init reads the four field names from the connector configuration, and prepareCall
 * reads the matching values from the Intent extras. buildBody then joins names and values, so both
 * setup methods must run before it. A missing value makes URLEncoder.encode throw. getCall tags
 * the call with this class's runtime simple name as its connector name.
 */
package com.dalvato.app.service.ws.connector;

import android.content.Intent;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.IParameter;
import com.dalvato.service.webservice.AWsConnector;
import com.dalvato.service.webservice.IWsCall;

import java.net.URLEncoder;

public class VanilaMigrationConnector extends AWsConnector {
	/** Log tag */
	private static final String TAG = VanilaMigrationConnector.class.getSimpleName() + " - ";

	/**
	 * Form field names, set in init; each is read from the sub-parameter with the same key it is
	 * looked up by.
	 */
	private String mOpCoParam; 
	private String mSyncUserNameParam;
	private String mSyncPasswordParam; 
	private String mMsisdnParam;

	/**
	 * Values for those fields, copied from Intent extras in prepareCall; any is null when its
	 * extra is absent.
	 */
	private String mOpCoValue;
	private String mSyncUserValue;
	private String mMsisdnValue; 
	private String mSyncPasswordValue;


	@Override
	public void prepareCall(Intent intent) {
		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "prepareCall");
		super.prepareCall(intent);

		mSyncUserValue = intent.getStringExtra("SyncUsername");
		mMsisdnValue = intent.getStringExtra("MSISDN");
		mSyncPasswordValue = intent.getStringExtra("SyncPwd");
		mOpCoValue = intent.getStringExtra("OpCo");
	}

	@Override
	public IWsCall getCall() {
		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "getCall");
		String className = getClassName();
		IWsCall call = super.getCall().setConnectorName(className);
		return call;
	}


	@Override
	public byte[] buildBody() {
		StringBuilder body = new StringBuilder();
		// Pairs are joined with & in the order MSISDN, OpCo, user name, password. Only the values
		// are encoded, so the configured names must already be form-safe. Example: name msisdn
		// with value "+33 6" gives msisdn=%2B33+6.
		body.append(mMsisdnParam).append("=").append(URLEncoder.encode(mMsisdnValue));
		body.append("&");
		body.append(mOpCoParam).append("=").append(URLEncoder.encode(mOpCoValue));
		body.append("&");
		body.append(mSyncUserNameParam).append("=").append(URLEncoder.encode(mSyncUserValue));
		body.append("&");
		body.append(mSyncPasswordParam).append("=").append(URLEncoder.encode(mSyncPasswordValue));		
		
		// getBytes() with no argument encodes with the platform default charset.
		return body.toString().getBytes();
	}

	@Override
	public void init(IParameter connectorParam, IParameter globalParam) {
		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "init");
		super.init(connectorParam, globalParam);

		mSyncUserNameParam = connectorParam.getP("SyncUsername").getString("SyncUsername");
		mSyncPasswordParam = connectorParam.getP("SyncPwd").getString("SyncPwd");
		mMsisdnParam = connectorParam.getP("MSISDN").getString("MSISDN");
		mOpCoParam = connectorParam.getP("OpCo").getString("OpCo");
	}

	@Override
	public String getContentType() {
		return "application/x-www-form-urlencoded";
	}
	
	/**
	 * Uses the runtime class, so a subclass reports its own simple name.
	 */
	public String getClassName() {
		return (getClass().getSimpleName());
	}
}
