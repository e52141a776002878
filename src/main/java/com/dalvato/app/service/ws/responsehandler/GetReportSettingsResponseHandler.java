/*
 * Parses a report-settings reply from streamed element events into a frequency code, a report-type
 * code, a start time and a result code, then copies them into an Intent. init must run first to
 * restore the defaults. startElement records the open element in the inherited mCurrent,
 * dataElement converts that element's text, and endElement clears mCurrent so text outside a known
 * element is ignored. fillResponse runs last and also attaches the inherited error fields as a
 * bundle.
 */
package com.dalvato.app.service.ws.responsehandler;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.webservice.BMainResponseHandler;
import com.dalvato.tools.DateTools;

import java.util.Date;
import java.util.Map;

public class GetReportSettingsResponseHandler extends BMainResponseHandler {
	/** LOGS **/
	private static final String TAG = GetReportSettingsResponseHandler.class.getName() + " - ";
	
	/** Members **/
	private int		mFrequency		= 3;
	private int		mReportType		= 0;
	private long	mStartDate		= -1;

	@Override
	public void init() {
    	if(AppConfig.DEBUG) Log.d("CLOUDSAVE_SRV", TAG+"init");
		super.init();
		
		mResult			= -1;
		mFrequency		= 3;
		mReportType		= 0;
		mStartDate		= -1;
		
        /*Error*/
        mHasError		= false;
        mErrorType		= -1;
        mErrorSubType	= -1;
        mErrorMessage	= "";
	}

	@Override
	public void fillResponse(Intent pIntent) {
    	if(AppConfig.DEBUG) Log.d("CLOUDSAVE_SRV", TAG+"fillResponse");
        pIntent.putExtra("retparameterresult", mResult);
        pIntent.putExtra("retparameterfrequency", mFrequency);
        pIntent.putExtra("retparameterreporttype", mReportType);
        pIntent.putExtra("retparameterstardate", mStartDate);
        
        Bundle pError = new Bundle();
        fillError(pError);
        pIntent.putExtra("retparametererror", pError);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void startElement(final String a_Name, final Map pAttributtes) {
        //"error"
        if ("error".equalsIgnoreCase(a_Name)) {
            mCurrent    	= "error";
            mHasError   	= true;
            // A missing or non-numeric type or subtype attribute makes Integer.parseInt throw
            // NumberFormatException, so a malformed error element stops this handler's parse.
            mErrorType		= Integer.parseInt( (String) pAttributtes.get("type"));
            mErrorSubType	= Integer.parseInt( (String) pAttributtes.get("subtype"));
        //"result"
        } else if ( "result".equalsIgnoreCase(a_Name) ) {
            mCurrent    = "result";
        //"frequency"
        } else if ( "frequency".equalsIgnoreCase(a_Name) ) {
        	mCurrent	= "frequency";
        //"value"
        } else if ( "value".equalsIgnoreCase(a_Name) ) {
        	mCurrent	= "value";
        } else if ( "startDate".equalsIgnoreCase(a_Name) ) {
        	mCurrent	= "startDate";
        }
	}

	@Override
	public void endElement(final String a_Name) {
		mCurrent 	= null;
	}

	@Override
	public void dataElement(final String a_Data) {
	    // mCurrent is compared by reference. This works because startElement stores these same
	    // string literals, which Java interns, so any new branch must assign and test the
	    // identical literal.
	    if ("error" == mCurrent) {
	    	if(AppConfig.DEBUG) Log.d("CLOUDSAVE_SRV", TAG+"dataElement error : "+a_Data);
	        mErrorMessage = a_Data;
	    } else if ("result" == mCurrent) {
	        mResult = Integer.parseInt(a_Data);
	    } else if ("frequency" == mCurrent) {
	    	if ( null != a_Data ) {
	    		// WEEK, TWO_WEEKS and MONTH map to 3, 4 and 5; any other text leaves the previous
	    		// value, 3 by default.
	    		if("WEEK".equalsIgnoreCase(a_Data)) {
	    			mFrequency = 3;
	    		} else if("TWO_WEEKS".equalsIgnoreCase(a_Data)) {
	    			mFrequency = 4;
	    		} else if("MONTH".equalsIgnoreCase(a_Data)) {
	    			mFrequency = 5;
	    		}
	    	}	
	    } else if ("value" == mCurrent) {
	    	if ( null != a_Data ) {
	    		if("NOTIF".equalsIgnoreCase(a_Data)) {
	    			if(AppConfig.DEBUG) Log.d("CLOUDSAVE_SRV", TAG+"-----> GET NOTIF");
	    			// Report type builds up over several value elements. The first NOTIF gives 1
	    			// and the first EMAIL gives 2, and any later NOTIF or EMAIL turns it into 3,
	    			// so NOTIF then EMAIL goes 1, then 3. NONE never changes it.
	    			if(mReportType == 0) {
	    				mReportType = 1;
	    			} else {
	    				mReportType = 3;
	    			}
	    		} else if("EMAIL".equalsIgnoreCase(a_Data)) {
	    			if(AppConfig.DEBUG) Log.e("CLOUDSAVE_SRV", TAG+"-----> GET EMAIL");
	    			if(mReportType == 0) {
	    				mReportType = 2;
	    			} else {
	    				mReportType = 3;
	    			}
	    		} else if("NONE".equalsIgnoreCase(a_Data)) {
	    			if(AppConfig.DEBUG) Log.d("CLOUDSAVE_SRV", TAG+"-----> GET NONE");
	    			if(mReportType == 0) {
	    				mReportType = 0;
	    			}
	    		}
	    	}
	    } else if ("startDate" == mCurrent) {
	    	// The startDate text is an ISO 8601 date such as 2020-01-02T03:04:05.000Z, kept as
	    	// epoch milliseconds.
	    	if ( null != a_Data ) {
	    		Date date = DateTools.UTCToDate(a_Data);
	    		// When UTCToDate returns null, mStartDate keeps -1 or its earlier value.
	    		if ( null != date ) {
	    			mStartDate = date.getTime();
	    		}
	    	}
		}
	}

}
