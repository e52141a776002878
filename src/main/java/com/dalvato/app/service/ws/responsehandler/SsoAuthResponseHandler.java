/*
 * Extracts a token from the text of a token element. fillResponse reports success as 0 when that
 * token is non-empty and -1 otherwise, and sends the token itself as the value. init clears the
 * token so a reused handler does not report an earlier one. HTTP exceptions also mark the handler
 * as having an error.
 */
package com.dalvato.app.service.ws.responsehandler;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.http.BHttpException;
import com.dalvato.service.webservice.BMainResponseHandler;
import com.dalvato.service.webservice.IWsResponse;

import java.util.Map;

/**
 * SsoAuth response handler
 *
 */
public class SsoAuthResponseHandler extends BMainResponseHandler {

    private static final String TAG = SsoAuthResponseHandler.class.getName() + " - ";

    private static final String TOKEN_ELEMENT = "token";

    private String mToken = "";



    @Override
    public void init() {
        if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "init");
        super.init();
        // Resetting to an empty string means a reply without a token element reports -1.
        mToken  = "";
    }

    @Override
    public void fillResponse(Intent intent) {
        if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "fillResponse");

        // For example, an empty token gives -1 and any text gives 0.
        intent.putExtra("retparameterresult", TextUtils.isEmpty(mToken) ? -1 : 0);
        intent.putExtra("retparametervalue", mToken);

        Bundle b = new Bundle();
        fillError(b);
        intent.putExtra("retparametererror", b);
    }

    protected void findError(String a_Error) {
    }


    @Override
    public IWsResponse handleHttpException(BHttpException a_Exception) {
        // The flag is set before delegating, so the error state is marked even though no error
        // element was parsed.
        mHasError = true;
        return super.handleHttpException(a_Exception);
    }

    public void startElement(String a_Name, Map a_Attributes) {
        if (TOKEN_ELEMENT.equalsIgnoreCase(a_Name)) {
            mCurrent = TOKEN_ELEMENT;
        }
    }

    public void endElement(String a_Name) {
        // Clearing mCurrent means only text while a token element is open is kept.
        mCurrent = null;
    }

    public void dataElement(String a_Data) {
        // A second token element overwrites the first. Identity comparison works because mCurrent
        // holds the same constant reference.
        if (TOKEN_ELEMENT == mCurrent) {
            mToken = a_Data;
        }
    }
}
