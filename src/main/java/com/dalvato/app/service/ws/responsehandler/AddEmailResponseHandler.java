/*
 * Parses the add-email web service reply and copies its outcome into an Intent. startElement
 * records the open tag in the inherited mCurrent and reads error attributes. dataElement stores
 * that tag's text, and endElement clears the tag again, so the three callbacks must arrive in that
 * order for each element. fillResponse runs after parsing and publishes the numeric result and a
 * Bundle of error details.
 */
package com.dalvato.app.service.ws.responsehandler;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.http.BHttpException;
import com.dalvato.service.webservice.BMainResponseHandler;
import com.dalvato.service.webservice.IWsResponse;

import java.util.Map;

/**
 * Class for add email web service response
 */
public class AddEmailResponseHandler extends BMainResponseHandler {

	/**
	 * className for Log
	 */
	private static final String TAG = AddEmailResponseHandler.class.getName()
			+ " - ";

	/**
	 * no response
	 */
	public static final int NO_RESPONSE = -1;

	public AddEmailResponseHandler() {
		super();
	}

	@Override
	public void fillResponse(Intent intent) {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP_SRV", TAG + "fillResponse");
		}

		intent.putExtra("retparameterresult", mResult);

		final Bundle error = new Bundle();
		fillError(error);
		intent.putExtra("retparametererror", error);
	}

	@Override
	public IWsResponse handleHttpException(final BHttpException a_Exception) {
		// Adds nothing to the base class handling: the response built by BMainResponseHandler is
		// returned unchanged.
		IWsResponse response = super.handleHttpException(a_Exception);

		return response;
	}

	@Override
	public void startElement(final String a_Name, final Map a_Attributes) {
		if ("error".equalsIgnoreCase(a_Name)) {
			mCurrent = "error";
			mHasError = true;
			// A missing or non-numeric type or subtype attribute makes Integer.parseInt throw
			// NumberFormatException, which ends the parse.
			mErrorType = Integer.parseInt((String) a_Attributes
					.get("type"));
			mErrorSubType = Integer.parseInt((String) a_Attributes
					.get("subtype"));
		} else if ("result".equalsIgnoreCase(a_Name)) {
			mCurrent = "result";
		}
	}

	@Override
	public void endElement(final String a_Name) {
		// Clearing the tag means any text arriving after a closing tag, such as whitespace between
		// elements, matches no branch in dataElement.
		mCurrent = null;
	}

	@Override
	public void dataElement(final String a_Data) {
		// Comparing by reference works because mCurrent is only ever assigned these same interned
		// string literals. A result text that is not an integer throws from parseInt.
		if ("result" == mCurrent) {
			mResult = Integer.parseInt(a_Data);
		} else if ("error" == mCurrent) {
			mErrorMessage = a_Data;
		}
	}
}
