/*
 * Reads a prepare reply: sync credentials, an email-missing flag and an error element from the
 * body, plus a request id from an x-crid response header. init clears all of these. handleHeaders
 * writes only mCrid, so it does not interact with the element callbacks. fillResponse decides
 * success from the credentials alone and then adds the error bundle.
 */
package com.dalvato.app.service.ws.responsehandler;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.webservice.BMainResponseHandler;
import com.dalvato.util.PlatformLib;

import java.util.Iterator;
import java.util.Map;

public class PrepareResponseHandler extends BMainResponseHandler {
	/** LOGS **/
	private static final String TAG = PrepareResponseHandler.class.getName() + " - ";
	
	/** Header **/
	private static final String CR_ID_HEADER = "x-crid";
	
	/** XML elements **/
	private static final String SYNC_USERNAME_ELEMENT = "SyncUsername";
	private static final String SYNC_PASSWORD_ELEMENT = "SyncPassword";
	private static final String EMAIL_MISSED_ELEMENT = "EmailMissed";
	
	/** Return keys **/
	public static final String RETPARAM_USERNAME 	= "retparameterusername";
	public static final String RETPARAM_PASSWORD 	= "retparameterpassword";
	public static final String RETPARAM_EMAIL_MISSING = "retparameteremailmissing";
	
	/** Values keys **/
	private boolean mEmailMissing=false;
	/**
	 * mCrid stays "" from init when the header is absent or the header map is null.
	 */
	private String mCrid;
	private String mSyncUsername;
	private String mSyncPassword;

	

	@SuppressWarnings("unchecked")
	@Override
	public void init() {
    	if(AppConfig.DEBUG) Log.d("CLOUDSAVE_SRV",TAG+"init");
		super.init();
        /*Error*/
        mHasError = false;
        mErrorType = -1;
        mErrorSubType = -1;
        mErrorMessage = "";
        
        mCrid="";
        mSyncUsername = null;
        mSyncPassword = null;
        mEmailMissing = false;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void handleHeaders(Map a_headers) {
		if(a_headers != null) {
	        boolean	done = false;
	
	        // Header names are matched case-insensitively and the loop stops at the first match.
	        // If two keys differ only in case, the one the iterator yields first wins.
	        for (Iterator iter = a_headers.keySet().iterator(); iter.hasNext() && !done;) {
	
	            String key = (String) iter.next();
	            if (CR_ID_HEADER.equalsIgnoreCase(key)) {
	            	mCrid = (String) a_headers.get(key);
	            		done = true;
	            }
	        }			
		} else {
			if(AppConfig.DEBUG) Log.w("CLOUDSAVE_SRV",TAG+" Header = null");
		}

	}
	
	@Override
	public void fillResponse(Intent pIntent) {
    	
    	//SUCCESS
		if ( !TextUtils.isEmpty(mSyncUsername)
				&& !TextUtils.isEmpty(mSyncPassword) ) {
			pIntent.putExtra("retparameterresult", 0)
			.putExtra(RETPARAM_USERNAME, mSyncUsername)
			.putExtra(RETPARAM_PASSWORD, mSyncPassword)
			.putExtra("retparametercrid", mCrid)
			.putExtra(RETPARAM_EMAIL_MISSING, mEmailMissing);
		//FAILURE
		} else {
			// On failure the credentials, crid and email flag are not added at all, so callers
			// reading them get the Intent's default values.
			pIntent.putExtra("retparameterresult", -1);
		}
		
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

		//"SyncUsername"
		} else if (SYNC_USERNAME_ELEMENT.equalsIgnoreCase(a_Name)) {
			mCurrent = SYNC_USERNAME_ELEMENT;
		//"SyncPassword"
		} else if (SYNC_PASSWORD_ELEMENT.equalsIgnoreCase(a_Name)) {
			mCurrent = SYNC_PASSWORD_ELEMENT;
		//"EmailMissed"
		} else if (EMAIL_MISSED_ELEMENT.equalsIgnoreCase(a_Name)) {
			mCurrent = EMAIL_MISSED_ELEMENT;
		}
	}

	
	@Override
	public void endElement(final String a_Name) {
		// Clearing mCurrent keeps text between elements from overwriting the credentials.
		mCurrent 	= null;
	}

	@Override
	public void dataElement(final String a_Data) {
        //"error"
        if ("error" == mCurrent) {
        	if(AppConfig.DEBUG) Log.d("CLOUDSAVE_SRV",TAG+"dataElement error : "+a_Data);
            mErrorMessage = a_Data;
		//"SyncUsername"
		} else if (SYNC_USERNAME_ELEMENT == mCurrent) {
			mSyncUsername = a_Data;
		//"SyncPassword"
		} else if (SYNC_PASSWORD_ELEMENT == mCurrent) {
			mSyncPassword = a_Data;
		//"EmailMissed"
		} else if (EMAIL_MISSED_ELEMENT == mCurrent) {
			// If the reply has no EmailMissed element, the flag stays false from init.
			mEmailMissing = PlatformLib.Boolean.parseBoolean(a_Data);
		} 
	}

}
