/*
 * Collects snapshot records from a reply into four parallel string lists (id, date, size, type)
 * plus a result code, and passes them to the caller as String arrays in an Intent. init must be
 * called before parsing because it creates the lists. startElement sets the inherited mCurrent to
 * the open element, dataElement appends that element's text to the matching list, and endElement
 * clears mCurrent. fillResponse runs after the parse and copies the lists and the error bundle.
 */
package com.dalvato.app.service.ws.responsehandler;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.webservice.BMainResponseHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GetSnapShotResponseHandler extends BMainResponseHandler {
	/** LOGS **/
	private static final String 	TAG 						= GetSnapShotResponseHandler.class.getName() + " - ";

	/** Return keys **/
	public static final String 		RETPARAM_SNAPSHOTIDLIST 	= "retparametersnapshotid";
	public static final String 		RETPARAM_SNAPSHOTDATELIST 	= "retparametersnapshotdate";
	public static final String 		RETPARAM_SNAPSHOTCONTACTSLIST= "retparametersnapshotcontacts";
	public static final String 		RETPARAM_SNAPSHOTTYPELIST 	= "retparametersnapshottype";
	
	
	
	/** XML elements **/
	private static final String 	ID_ELEMENT 					= "id";
	private static final String 	DATE_ELEMENT 				= "snapshotDate";
	private static final String 	CONTACTS_SIZE_ELEMENT 		= "snapshotSize";
	private static final String 	SNAPSHOT_TYPE_ELEMENT 		= "snapshotType";

	/** Attributes **/
	private		String mSnapShotId 			= "";
	private		String mSnapShotDate 		= "";
	private		String mSnapShotContacts 	= "";
	private		String mSnapShotType 		= "";

	
	
	
	/**
	 * These lists are filled in parse order. They are created in init, so a dataElement call
	 * before init throws NullPointerException.
	 */
	private	List	idList;
	private List	dateList;
	private List 	contactsList;
	private List	typeList;

	@SuppressWarnings("unchecked")
	@Override
	public void init() {
    	if(AppConfig.DEBUG) Log.d("CLOUDSAVE_SRV",TAG+"init");
    	super.init();
		mResult = -1;
		idList = new ArrayList();
		dateList = new ArrayList();
		contactsList = new ArrayList();
		typeList = new ArrayList();
		
        /*Error*/
        mHasError = false;
        mErrorType = -1;
        mErrorSubType = -1;
        mErrorMessage = "";

	}

	@SuppressWarnings("unchecked")
	@Override
	public void startElement(final String a_Name, final Map a_Attributes) {
		
		if(AppConfig.DEBUG) Log.d("CLOUDSAVE_SRV",TAG+"<"+a_Name+" attributes:"+a_Attributes+">");
        //"id"
		if (ID_ELEMENT.equalsIgnoreCase(a_Name)) {
			mCurrent = ID_ELEMENT;
        //"snapshotDate"
        } else if (DATE_ELEMENT.equalsIgnoreCase(a_Name)) {
            mCurrent = DATE_ELEMENT;
        //"snapshotSize"
        } else if (CONTACTS_SIZE_ELEMENT.equalsIgnoreCase(a_Name)) {
            mCurrent = CONTACTS_SIZE_ELEMENT;
        //"snapshotType"
        } else if (SNAPSHOT_TYPE_ELEMENT.equalsIgnoreCase(a_Name)) {
        	mCurrent = SNAPSHOT_TYPE_ELEMENT;
        //"error"
        } else if ("error".equalsIgnoreCase(a_Name)) {
            mCurrent = "error";
            mHasError   = true;
            
            // A missing or non-numeric type or subtype attribute makes Integer.parseInt throw
            // NumberFormatException.
            mErrorType = Integer.parseInt( (String) a_Attributes.get("type"));
            mErrorSubType = Integer.parseInt( (String) a_Attributes.get("subtype"));
        //"result"
        } else if ( "result".equalsIgnoreCase(a_Name) ) {
            mCurrent = "result";
        }
	}

	@Override
	public void endElement(final String a_Name) {
		// Clearing mCurrent keeps whitespace or other text between elements from being appended to
		// a list.
		mCurrent = null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void dataElement(final String a_Data) {
		if(AppConfig.DEBUG) Log.d("CLOUDSAVE_SRV",TAG+a_Data);
		//"id"
        if (ID_ELEMENT == mCurrent) {
        	mSnapShotId = a_Data;
        	idList.add(mSnapShotId);
        //"snapshotDate"
        } else if (DATE_ELEMENT == mCurrent) {
        	mSnapShotDate = a_Data;
        	dateList.add(mSnapShotDate);
        //"snapshotSize"
        } else if (CONTACTS_SIZE_ELEMENT == mCurrent) {
        	mSnapShotContacts = a_Data;
        	contactsList.add(mSnapShotContacts);
        //"snapshotType"
        } else if (SNAPSHOT_TYPE_ELEMENT == mCurrent) {
        	mSnapShotType = a_Data;
        	typeList.add(mSnapShotType);
        //"error"
        }else if ("error" == mCurrent) {
        	if(AppConfig.DEBUG) Log.d("CLOUDSAVE_SRV",TAG+"dataElement error : "+a_Data);
            mErrorMessage = a_Data;
        //"result"
        } else if ("result" == mCurrent) {
            // A non-numeric or null result text makes parseInt throw NumberFormatException.
            mResult = Integer.parseInt(a_Data);
        }
	}

	@SuppressWarnings("unchecked")
	@Override
	public void fillResponse(Intent pIntent) {
		if(AppConfig.DEBUG) Log.d("CLOUDSAVE_SRV",TAG+"fillResponse");
		// toArray fills an array sized to each list. With no snapshots, each extra is an empty
		// array rather than null.
		pIntent.putExtra("retparameterresult", mResult)
		.putExtra(RETPARAM_SNAPSHOTIDLIST, (String[])idList.toArray(new String[idList.size()]) )
		.putExtra(RETPARAM_SNAPSHOTDATELIST, (String[])dateList.toArray(new String[dateList.size()]) )
		.putExtra(RETPARAM_SNAPSHOTCONTACTSLIST, (String[])contactsList.toArray(new String[contactsList.size()]) )
		.putExtra(RETPARAM_SNAPSHOTTYPELIST, (String[])typeList.toArray(new String[typeList.size()]) );
		Bundle pError = new Bundle();
		fillError(pError);
		pIntent.putExtra("retparametererror", pError);
	}
}
