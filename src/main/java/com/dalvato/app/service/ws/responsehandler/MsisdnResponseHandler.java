/*
 * Parses a reply about a phone number: a result code, the number's text, whether an account
 * exists, and an optional error element. init resets the three values, the element callbacks set
 * them during the parse, and fillResponse places them and the error bundle in an Intent.
 */
package com.dalvato.app.service.ws.responsehandler;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.webservice.BMainResponseHandler;
import com.dalvato.util.PlatformLib;

import java.util.Map;

public class MsisdnResponseHandler extends BMainResponseHandler {
	/** LOG **/
	private static final String TAG = MsisdnResponseHandler.class.getName() + " - ";
	
	/** Return keys **/
	public static final String RETPARAM_EXISTS = "retparameterexists";
	
	/** XML elements **/
	private static final String	MSISDN_ELEMENT		= "msisdn";
	private static final String EXISTS_ELEMENT		= "accountExists";
	
	/** Attributes **/
	private String mMsisdn = "";
	
	/**
	 * init resets mExists but never the error fields, so a reused instance can keep an
	 * error from an earlier reply.
	 */
	private boolean mExists = false;
	
	@Override
	public void init() {
        if(AppConfig.DEBUG) Log.d("CLOUDSAVE_SRV",TAG+"init");
		super.init();
		mResult = -1;
		mMsisdn = "";
		mExists = false;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void startElement(final String a_Name, final Map pAttributtes) {
        //"result"
        if ( "result".equalsIgnoreCase(a_Name) ) {
            mCurrent = "result";
        //"msisdn"
        } else if (MSISDN_ELEMENT.equalsIgnoreCase(a_Name)) {
        	mCurrent = MSISDN_ELEMENT;
        //"accountExists"
        } else if (EXISTS_ELEMENT.equalsIgnoreCase(a_Name)) {
        	mCurrent = EXISTS_ELEMENT;
        //"error"
        } else if ("error".equalsIgnoreCase(a_Name)) {
            mCurrent = "error";
            mHasError   = true;
            
            // A missing or non-numeric type or subtype attribute makes Integer.parseInt throw
            // NumberFormatException.
            mErrorType = Integer.parseInt( (String) pAttributtes.get("type"));
            mErrorSubType = Integer.parseInt( (String) pAttributtes.get("subtype"));
        }
	}

	@Override
	public void endElement(final String a_Name) {
		// Clearing mCurrent keeps text between elements out of the stored fields.
		mCurrent 	= null;
	}

	@Override
	public void dataElement(final String a_Data) {
        //"result"
		if ("result" == mCurrent) { 
			// Matching is by reference against the literal or constant that startElement stored; a
			// non-numeric result text throws.
			mResult = Integer.parseInt(a_Data);
		//"msisdn"
		} else if (MSISDN_ELEMENT == mCurrent) {
			mMsisdn = a_Data;
        //"accountExists"
		} else if (EXISTS_ELEMENT == mCurrent) {
		    // The text goes to PlatformLib's parser. If the reply has no accountExists element,
		    // the flag stays false from init.
		    mExists = PlatformLib.Boolean.parseBoolean(a_Data);
        } else if ("error" == mCurrent) {
        	if(AppConfig.DEBUG) Log.d("CLOUDSAVE_SRV",TAG+"dataElement error : "+a_Data);
            mErrorMessage = a_Data;
        } 
	}

	@Override
	public void fillResponse(Intent pIntent) {
        if(AppConfig.DEBUG) Log.d("CLOUDSAVE_SRV",TAG+"fillResponse");
		pIntent.putExtra("retparameterresult", mResult);
		pIntent.putExtra(RETPARAM_EXISTS, mExists);
		// The number is sent under the generic key retparametervalue. It is an empty string when
		// the reply carries no msisdn element.
		pIntent.putExtra("retparametervalue", mMsisdn);
		
        Bundle pError = new Bundle();
        fillError(pError);
        pIntent.putExtra("retparametererror", pError);		
	}

}
