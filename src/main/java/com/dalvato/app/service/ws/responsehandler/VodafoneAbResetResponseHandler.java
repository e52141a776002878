/*
 * Turns the XML reply of a reset request into an Intent result. The startElement, dataElement and
 * endElement callbacks share mCurrent to route tag text: "result" text becomes mResult, and
 * "error" text becomes mErrorMessage, with the type and subtype taken from its attributes.
 * fillResponse then copies mResult and an error bundle into the Intent. An HTTP 500 body is parsed
 * through the same callbacks.
 */
package com.dalvato.app.service.ws.responsehandler;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.http.BHttpException;
import com.dalvato.service.webservice.BMainResponseHandler;
import com.dalvato.service.webservice.IWsResponse;
import com.dalvato.service.webservice.SimpleResponse;

import java.util.Map;

public class VodafoneAbResetResponseHandler extends BMainResponseHandler {
    private final static String TAG = "VodafoneAbResetResponseHandler - ";

    /**
     * {@inheritDoc}
     */
    @Override
    public void init() {
        // The base class initializes first, so these defaults override whatever it sets.
        super.init();

        // Initialization
        mResult = -1;
        mHasError = false;
        mErrorType = -1;
        mErrorSubType = -1;
        mErrorMessage = "";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fillResponse(final Intent a_Response) {
        if(AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "fillResponse");

        // Stays -1 unless a result tag with a number was parsed.
        a_Response.putExtra("retparameterresult", mResult);

        // Create the error bundle
        final Bundle l_Error = new Bundle();
        fillError(l_Error);

        // Put it in response
        a_Response.putExtra("retparametererror", l_Error);
    }

    /**
     * @param a_Name
     *            tag name
     * @param a_Attributes
     *            attributes list
     */
    @Override
    public void startElement(final String a_Name, final Map a_Attributes) {
        if("error".equalsIgnoreCase(a_Name)) {
            mHasError = true;
            // An error discards any result parsed before it.
            mResult = -1;
            mCurrent = "error";

            // Integer.parseInt throws NumberFormatException if either attribute is missing or not
            // a number.
            mErrorType = Integer.parseInt((String)a_Attributes.get("type"));
            mErrorSubType = Integer.parseInt((String)a_Attributes.get("subtype"));

        } else if("result".equalsIgnoreCase(a_Name)) {
            mCurrent = "result";
        }
    }

    /**
     * @param a_Name
     *            tag name
     */
    @Override
    public void endElement(final String a_Name) {
        // Clearing mCurrent makes dataElement ignore any text outside the error and result tags.
        mCurrent = null;
    }

    /**
     * @param a_Data
     *            data of the current tag
     */
    @Override
    public void dataElement(final String a_Data) {
        // The identity check works only because mCurrent is set from the same interned literals.
        if("error" == mCurrent) {
            if(AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "dataElement error : " + a_Data);
            mErrorMessage = a_Data;
        } else if("result" == mCurrent) {
            mResult = Integer.parseInt(a_Data);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IWsResponse handleHttpException(final BHttpException a_Exception) {
        IWsResponse ret = null;

        final int l_StatusCode = a_Exception.getStatusCode();
        if(500 == l_StatusCode) {
            // The reply counts as an error even when its body holds no error tag.
            mHasError = true;

            // Parse the response body
            handleInput(a_Exception.getMessage());

            ret = SimpleResponse.getKoResponse();

        } else {
            ret = super.handleHttpException(a_Exception);
        }
        return ret;
    }
}
