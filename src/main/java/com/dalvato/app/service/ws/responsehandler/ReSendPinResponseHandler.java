/*
 * Parses a reply that holds an integer result element and an optional error element, then writes
 * the result and an error Bundle into an Intent. startElement records the open element in
 * mCurrent, dataElement uses it to decide where the text goes, and endElement clears it.
 * fillResponse only reads what the parse callbacks stored, so it belongs after parsing.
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
 * ResendPin response handler
 *
 */
public class ReSendPinResponseHandler extends BMainResponseHandler {

    private static final String TAG = ReSendPinResponseHandler.class.getName() + " - ";
    public static final int NO_RESPONSE = -1;

    @Override
    public void fillResponse(Intent intent) {
        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP_SRV", TAG + "fillResponse");

        // If no result element was parsed, whatever mResult already held is what gets sent.
        intent.putExtra("retparameterresult", mResult);

        Bundle b = new Bundle();
        fillError(b);
        // Error details travel in their own Bundle under a separate key, so the receiver can read
        // the result and the error independently.
        intent.putExtra("retparametererror", b);
    }

    @Override
    public IWsResponse handleHttpException(BHttpException a_Exception) {
        return super.handleHttpException(a_Exception);
    }

    @Override
    public void startElement(String a_Name, Map a_Attributes) {
        if ("error".equalsIgnoreCase(a_Name)) {
            mCurrent = "error";
            mHasError = true;
            // Both attributes must be present decimal integers. A missing or non-numeric type or
            // subtype makes Integer.parseInt throw NumberFormatException.
            mErrorType = Integer.parseInt((String) a_Attributes
                    .get("type"));
            mErrorSubType = Integer.parseInt((String) a_Attributes
                    .get("subtype"));
        } else if ("result".equalsIgnoreCase(a_Name)) {
            mCurrent = "result";
        }
    }

    @Override
    public void endElement(String a_Name) {
        // Clearing mCurrent on every closing tag keeps text that follows an element from being
        // routed into the result or the error.
        mCurrent = null;
    }

    @Override
    public void dataElement(String a_Data) {
        // Identity comparison works because mCurrent only ever holds the string literals assigned
        // in startElement, and Java interns literals. Result text that is not numeric throws
        // NumberFormatException.
        if ("result" == mCurrent) {
            mResult = Integer.parseInt(a_Data);
        } else if ("error" == mCurrent) {
            if (AppConfig.DEBUG)
                Log.d("VODAFONEBACKUP_SRV", TAG + "dataElement error : " + a_Data);
            mErrorMessage = a_Data;
        }
    }
}
