/*
 * Reads a migration reply into a result code, a token string and a numeric code, then copies them
 * and the inherited error fields into an Intent. init resets the token to null and the code to -1.
 * The start, data and end element callbacks fill these values during the parse, and fillResponse
 * is called afterwards.
 */
package com.dalvato.app.service.ws.responsehandler;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.webservice.BMainResponseHandler;

import java.util.Map;

public class MigrationResponseHandler extends BMainResponseHandler {
	/** LOGS **/
	private static final String TAG = MigrationResponseHandler.class.getName() + " - ";

	/** Attributes **/
	public static final String RETPARAM_SSO = "retparametersso";
	public static final String RETPARAM_CODE = "code";

	/** XML elements **/
	private static final String SSO_ELEMENT = "ssotoken";
	
	/** Values variables **/
	private String	mSSOToken;
	private int	   	mCode;

	@Override
	public void init() {
        if(AppConfig.DEBUG) Log.d("CLOUDSAVE_SRV",TAG+"init");
        super.init();
        mHasError = false;
        mErrorType = -1;
        mErrorSubType = -1;
        mErrorMessage = "";
        
        // The values -1 and null reach the Intent unchanged when the reply has no code or ssotoken
        // element.
        mCode = -1;
        mSSOToken = null;
	}

	@Override
	public void fillResponse(Intent pIntent) {
        if(AppConfig.DEBUG) Log.d("CLOUDSAVE_SRV",TAG+"migration code "+mCode);
		pIntent.putExtra("retparameterresult", mResult)
		.putExtra(RETPARAM_SSO, mSSOToken)
		.putExtra(RETPARAM_CODE, mCode);
        Bundle pError = new Bundle();
        fillError(pError);
        pIntent.putExtra("retparametererror", pError);		
	}

	@SuppressWarnings("unchecked")
	@Override
	public void startElement(final String a_Name, final Map a_Attributes) {
		//"error"
        if ("error".equalsIgnoreCase(a_Name)) {
            mCurrent = "error";
            mHasError   = true;
            
            // A missing or non-numeric type or subtype attribute makes Integer.parseInt throw
            // NumberFormatException.
            mErrorType = Integer.parseInt( (String) a_Attributes.get("type"));
            mErrorSubType = Integer.parseInt( (String) a_Attributes.get("subtype"));
		//"ssotoken"
		} else if (SSO_ELEMENT.equalsIgnoreCase(a_Name)) {
			mCurrent = SSO_ELEMENT;
        //"code"
        } else if ("code".equalsIgnoreCase(a_Name)) {
            mCurrent = "code";
        //"result"
        } else if ( "result".equalsIgnoreCase(a_Name) ) {
            mCurrent = "result";
         }
	}

	@Override
	public void endElement(final String a_Name) {
		mCurrent = null;
	}

	@Override
	public void dataElement(final String a_Data) {
		// Each branch matches by reference against the literal or constant that startElement
		// stored. Text that arrives after endElement matches no branch because mCurrent is then
		// null.
		if ("result" == mCurrent) {
			mResult = Integer.parseInt(a_Data);
		} else if (SSO_ELEMENT == mCurrent) {
			mSSOToken = a_Data;
		} else if ("code" == mCurrent) {
			// A non-numeric code text makes parseInt throw, just as it does for result.
			mCode = Integer.parseInt(a_Data);
		//"error"
        } else if ("error" == mCurrent) {
        	if(AppConfig.DEBUG) Log.d("CLOUDSAVE_SRV",TAG+"dataElement error : "+a_Data);
            mErrorMessage = a_Data;
        }
	}

}
