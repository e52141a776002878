/*
 * Parses the create-snapshot web service reply into a numeric result and optional error details,
 * then writes them into an Intent. init resets the state, the start, data and end element
 * callbacks fill it while the reply is read, and fillResponse publishes it. The currently open tag
 * lives in the inherited mCurrent between startElement and endElement.
 */
package com.dalvato.app.service.ws.responsehandler;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.webservice.BMainResponseHandler;

import java.util.Map;

/**
 * Class for analyzing createSnapShot response
 */
public class CreateSnapShotResponseHandler extends BMainResponseHandler {

	/**
	 * className for Log
	 */
	private static final String TAG = CreateSnapShotResponseHandler.class
			.getName() + " - ";

	/**
	 * Default constructor
	 */
	public CreateSnapShotResponseHandler() {
		super();
	}

	@Override
	public void init() {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP_SRV", TAG + "init");
		}

		super.init();

		// Resets the inherited parse state so a reused handler carries nothing over from an
		// earlier reply. A value of -1 marks a result or error code that the reply never supplied.
		mResult = -1;
		mHasError = false;
		mErrorType = -1;
		mErrorSubType = -1;
		mErrorMessage = "";
	}

	@Override
	public void startElement(final String a_Name, final Map a_Attributes) {
		if ("result".equalsIgnoreCase(a_Name)) {
			mCurrent = "result";
		} else if ("error".equalsIgnoreCase(a_Name)) {
			mCurrent = "error";
			mHasError = true;
			// Both attributes must be present and numeric, or parseInt throws
			// NumberFormatException.
			mErrorType = Integer.parseInt((String) a_Attributes
					.get("type"));
			mErrorSubType = Integer.parseInt((String) a_Attributes
					.get("subtype"));
		}
	}

	@Override
	public void endElement(final String a_Name) {
		mCurrent = null;
	}

	@Override
	public void dataElement(final String a_Data) {
		// Text outside a result or error element, or text after endElement has cleared mCurrent,
		// matches neither branch and is dropped.
		if ("error" == mCurrent) {
			if (AppConfig.DEBUG) {
				Log.d("VODAFONEBACKUP_SRV", TAG + "dataElement error : " + a_Data);
			}
			mErrorMessage = a_Data;
		} else

		if ("result" == mCurrent) {
			mResult = Integer.parseInt(a_Data);
		}
	}

	@Override
	public void fillResponse(final Intent intent) {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP_SRV", TAG + "fillResponse");
		}

		// mResult is still -1 here if the reply contained no result element.
		intent.putExtra("retparameterresult", mResult);

		final Bundle error = new Bundle();
		fillError(error);
		intent.putExtra("retparametererror", error);
	}
}
