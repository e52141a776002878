/*
 * Extracts account details (an id, a version, an address and a phone number) from a reply, and
 * reports success when either the address or the number is non-empty. init clears these values.
 * startElement selects the field and sets Type from the last msisdn or email element opened,
 * dataElement stores the text, and fillResponse derives the result code. handleHttpCode treats
 * only HTTP 201 as success.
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

import java.util.Map;

public class OpcoAccountResponseHandler extends BMainResponseHandler {
	/** LOGS **/
	private static final String TAG = VersionResponseHandler.class.getSimpleName() + " - ";

	/** XML elements **/
	private static final String INDIVIDUAL_ID_ELEMENT 	= "individualId";
	private static final String VERSION_ELEMENT 	= "version";
	public static final String ADDRESS_ELEMENT 	= "address";
	public static final String EMAILS_ELEMENT 	= "email";
	public static final String MSISDNS_ELEMENT 	= "msisdn";
	
	
    /** Return keys **/
    public static final String RETPARAM_ID 			= "retparamid";
    public static final String RETPARAM_VERSION 	= "retparamversion";
    public static final String RETPARAM_ADDRESS 	= "retparamaddress";
    public static final String RETPARAM_TYPE 	= "retparamtype";
    public static final String RETPARAM_MSISDN 	= "retparammsisdns";

	
	private String Id;
	private String Version;
	private String Address = "";
	private String Msisdn = "";
	/**
	 * Id, Version and Type are reset by init before each parse.
	 */
	private String Type;
	/**
	 * This result code is sent when neither an address nor a number was found; 0 is sent
	 * otherwise.
	 */
	public static final int	NO_RESPONSE=-1;
	/**
	 * A scratch value in fillResponse. It holds whichever of address or number is non-empty, and
	 * the number wins when both are.
	 */
	private String Common="";

	@SuppressWarnings("unchecked")
	@Override
	public void init() {
    	if(AppConfig.DEBUG) Log.d("CLOUDSAVE_SRV",TAG+"init");
		super.init();
		Address = "";
		Msisdn = "";
		Common="";
		Id = null; Version = null; Type = null;
	}

	@Override
	public void fillResponse(Intent pIntent) {
    	if(AppConfig.DEBUG) Log.d("CLOUDSAVE_SRV",TAG+"fillResponse"+Address+Msisdn);
    	// With Address "a" and Msisdn "", Common becomes "a" and the result is 0. With both empty,
    	// Common stays "" from init and the result is NO_RESPONSE.
    	if(Address!=null && !Address.equals(""))
    		Common=Address;
    	if(Msisdn!=null && !Msisdn.equals(""))
    		Common=Msisdn;
    	
	if(AppConfig.DEBUG) Log.d("CLOUDSAVE_SRV",TAG+"Common :::"+Common);
	
		pIntent.putExtra("retparameterresult", TextUtils.isEmpty(Common) ? NO_RESPONSE : 0)
		
		.putExtra(RETPARAM_TYPE, Type)
		.putExtra(RETPARAM_ADDRESS, Address)
		.putExtra(RETPARAM_MSISDN, Msisdn)
		.putExtra(RETPARAM_VERSION, Version)
		.putExtra(RETPARAM_ID, Id);

        // startElement here has no error branch, so this handler never sets the error fields
        // itself and the bundle carries whatever error state the base class holds.
        Bundle pError = new Bundle();
        fillError(pError);
		pIntent.putExtra("retparametererror", pError);
	}

	@Override
	public IWsResponse handleHttpCode(int a_code) {
		IWsResponse l_pResult;

		// Every code other than 201, including 200, yields the KO response.
		switch (a_code) {
			case 201:
				l_pResult = SimpleResponse.getOkResponse();
				break;

			default:
				l_pResult = SimpleResponse.getKoResponse();
		}

		return l_pResult;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void startElement(final String a_Name, final Map a_Attributes) {
		//"individualId"
        if (INDIVIDUAL_ID_ELEMENT.equalsIgnoreCase(a_Name) ) {
            mCurrent = INDIVIDUAL_ID_ELEMENT;
        //"version"
        } else if (VERSION_ELEMENT.equalsIgnoreCase(a_Name)) {
            mCurrent = VERSION_ELEMENT;
        } else if (ADDRESS_ELEMENT.equalsIgnoreCase(a_Name)) {
        	mCurrent = ADDRESS_ELEMENT; 
        } else if (MSISDNS_ELEMENT.equalsIgnoreCase(a_Name)) {
        	// Type records which kind of element opened last. An email element sets only Type and
        	// opens no field, so its own text is not stored; address text is captured by the
        	// address branch.
        	Type="msisdn";
        	mCurrent = MSISDNS_ELEMENT;
        } else if (EMAILS_ELEMENT.equalsIgnoreCase(a_Name)) {
        	Type="email";
        }
		
	}

	@Override
	public void endElement(final String a_Name) {
		mCurrent 	= null;
	}

	@Override
	public void dataElement(final String a_Data) {
        //"individualId"
        if (INDIVIDUAL_ID_ELEMENT == mCurrent) {
        	// Matching is by reference against the constants that startElement assigned; each
        	// field keeps only the last text seen.
        	Id = a_Data;
        } else if (VERSION_ELEMENT == mCurrent) {
        	Version = a_Data;
        } else if(ADDRESS_ELEMENT == mCurrent){
        	Address=a_Data;
        } else if (MSISDNS_ELEMENT == mCurrent) {
        	Msisdn=a_Data;
        }

	}

	protected void findError(final String a_Error) {

	}
}
