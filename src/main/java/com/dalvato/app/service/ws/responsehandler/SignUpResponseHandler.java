/*
 * Gathers sign-up output from two sources: an auth token read from a response header, and a
 * username and individual id read from body elements. The result code sent by fillResponse depends
 * only on whether that token was found: 0 if it is non-empty and -1 otherwise, whatever the body
 * held. handleHttpCode turns the HTTP status into an OK or KO response, and 201 is the only
 * success.
 */
package com.dalvato.app.service.ws.responsehandler;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.webservice.BMainResponseHandler;
import com.dalvato.service.webservice.IWsResponse;
import com.dalvato.service.webservice.SimpleResponse;

import java.util.Iterator;
import java.util.Map;

/**
 * SignUp response handler
 *
 */
public class SignUpResponseHandler extends BMainResponseHandler {

    private static final String TAG = SignUpResponseHandler.class.getName() + " - ";
    private static final String TOKEN_HEADER = "x-vf-sso-auth-token";
    private static final String USERNAME_ELEMENT = "username";
    private static final String CR_ID = "individualId";

    public static final String RETPARAM_USERNAME = "retparameterusername";

    private String mToken;
    private String mUserName;

    private String mCrid;


    @Override
    public void init() {
        if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "init");
        super.init();
        // The token is cleared for each request, so a token from an earlier call cannot make a
        // later call look successful.
        mToken = "";
        mCrid="";
    }

    @Override
    public void fillResponse(Intent intent) {
        if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "fillResponse");

        // For example, an empty token gives -1 and any non-empty header value gives 0.
        intent.putExtra("retparameterresult", TextUtils.isEmpty(mToken) ? -1 : 0);
        intent.putExtra("retparametervalue", mToken);
        intent.putExtra(RETPARAM_USERNAME, mUserName);
        intent.putExtra("retparametercrid", mCrid);

        Bundle b = new Bundle();
        fillError(b);
        intent.putExtra("retparametererror", b);
    }

    /**
     * Empty body, so error text passed here changes no state of this handler.
     */
    protected void findError(String a_Error) {
    }


    @Override
    public void handleHeaders(Map a_headers) {
        if (a_headers != null) {
            Iterator iter = a_headers.keySet().iterator();
            while (iter.hasNext()) {
                // The loop does not stop at a match. If several keys equal TOKEN_HEADER when case
                // is ignored, the last one iterated sets mToken.
                String key = (String) iter.next();
                // Look for "x-vf-sso-auth-token" (TOKEN identifier)
                if (TOKEN_HEADER.equalsIgnoreCase(key)) {
                    mToken = (String) a_headers.get(key);
                }
            }
        } else {
            // With no header map the token stays empty, so fillResponse reports -1.
            if (AppConfig.DEBUG) Log.w("VODAFONEBACKUP_SRV", TAG + " Header = null");
        }
    }

    /**
     * 201 result ok
     */
    @Override
    public IWsResponse handleHttpCode(int httpCode) {
        IWsResponse response = null;

        // Only 201 counts as success. For example, 200 or 204 both yield the KO response.
        if (201 == httpCode) {
            response = SimpleResponse.getOkResponse();
        }
        else {
            response = SimpleResponse.getKoResponse();
        }
        return response;
    }

    public void startElement(String a_Name, Map a_Attributes) {
        if (USERNAME_ELEMENT.equalsIgnoreCase(a_Name)) {
            mCurrent = USERNAME_ELEMENT;
        }
        // These are two separate ifs, but a name can equal at most one constant, so at most one
        // assignment happens.
        if (CR_ID.equalsIgnoreCase(a_Name)) {
            mCurrent = CR_ID;
        }
    }

    public void endElement(String a_Name) {
        // Resetting on every closing tag drops text outside the two tracked elements.
        mCurrent = null;
    }

    public void dataElement(String a_Data) {
        if (AppConfig.DEBUG) Log.w("VODAFONEBACKUP_SRV", TAG + "signup body key/value " + mCurrent + " = " + a_Data);

        // mCurrent holds these same constant references, so identity comparison matches them.
        if (USERNAME_ELEMENT == mCurrent) {
            mUserName = a_Data;
        }
        else if (CR_ID == mCurrent) {
            mCrid= a_Data;
        }
    }
}
