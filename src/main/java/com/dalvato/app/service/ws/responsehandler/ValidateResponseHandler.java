/*
 * Combines an id taken from the x-crid response header with an integer result and an optional
 * error parsed from the body. fillResponse writes the result, the id and an error Bundle into the
 * Intent. init clears the error fields and the id before use. startElement records the open
 * element in mCurrent so dataElement knows where text belongs, and endElement clears it.
 */
package com.dalvato.app.service.ws.responsehandler;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.http.BHttpException;
import com.dalvato.service.webservice.BMainResponseHandler;
import com.dalvato.service.webservice.IWsResponse;

import java.util.Iterator;
import java.util.Map;

/**
 * Validate response handler
 *
 */
public class ValidateResponseHandler extends BMainResponseHandler {

    private static final String TAG = ValidateResponseHandler.class.getName() + " - ";

    private static final String CR_ID_HEADER = "x-crid";
    private static final String TOKEN_ELEMENT = "token";

    private String mCrid;

    @Override
    public void init() {
        if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "init");
        super.init();
        mHasError = false;
        mErrorType = -1;
        mErrorSubType = -1;
        mErrorMessage = "";
        // The id is an empty string so that fillResponse sends "" rather than null when the header
        // is absent.
        mCrid = "";
    }


    @Override
    public void handleHeaders(Map a_headers) {
        if (a_headers != null) {
            Iterator iter = a_headers.keySet().iterator();
            boolean done = false;
            // The done flag stops at the first key that matches when case is ignored, so any later
            // matching key is not read.
            while (iter.hasNext() && !done) {
                String key = (String) iter.next();
				/*
				 * Look for "x-crid"
				 */
                if (CR_ID_HEADER.equalsIgnoreCase(key)) {
                    mCrid = (String) a_headers.get(key);
                    done = true;
                }
            }
        } else {
            // With no header map the id keeps its init value of "".
            if (AppConfig.DEBUG) Log.w("VODAFONEBACKUP_SRV", TAG + " Header = null");
        }
    }

    @Override
    public void fillResponse(Intent intent) {
        if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "fillResponse");

        // putExtra returns the Intent, which lets the two calls chain.
        intent.putExtra("retparameterresult", mResult).
                putExtra("retparametercrid", mCrid);

        Bundle b = new Bundle();
        fillError(b);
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
            // A missing or non-numeric type or subtype attribute throws NumberFormatException.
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
        // Clearing on each closing tag keeps text outside the tracked elements from being stored.
        mCurrent = null;
    }

    @Override
    public void dataElement(String a_Data) {
        // Identity comparison works because mCurrent holds only the interned literals from
        // startElement. Non-numeric result text throws.
        if ("result" == mCurrent) {
            mResult = Integer.parseInt(a_Data);
        } else if ("error" == mCurrent) {
            if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "dataElement error : " + a_Data);
            mErrorMessage = a_Data;
        }
    }
}
