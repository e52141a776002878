/*
 * Parses the getReport reply into a result code, a contact count and a last-sync time, then writes
 * them into an Intent. init resets the state, and startElement chooses the open tag in the
 * inherited mCurrent. dataElement converts that tag's text, and endElement clears it. fillResponse
 * publishes the values, with -1 marking any count or date the reply omitted.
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

/**
 * Class for parsing getReport response
 */
public class GetReportResponseHandler extends BMainResponseHandler {

	/**
	 * className for Log
	 */
	private static final String TAG = GetReportResponseHandler.class.getName()
			+ " - ";

	/**
	 * -1 means the reply gave no count or no date. The date is held in milliseconds since the
	 * epoch.
	 */
	private int mNbContact = -1;
	private int mReportType = 0;
	private long mLastSyncDate = -1L;

	/**
	 * Default constructor
	 */
	public GetReportResponseHandler() {
		super();
	}

	@Override
	public void init() {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP_SRV", TAG + "init");
		}

		super.init();

		mResult = -1;
		mNbContact = -1;
		mReportType = 0;
		mLastSyncDate = -1;
		mHasError = false;
		mErrorType = -1;
		mErrorSubType = -1;
		mErrorMessage = "";
	}

	@Override
	public void fillResponse(final Intent intent) {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP_SRV", TAG + "fillResponse");
		}

		intent.putExtra("retparameterresult", mResult);
		intent.putExtra("retparameternbcontact", mNbContact);
		intent.putExtra("retparameterreporttype", mReportType);
		intent.putExtra("retparameterlastsyncdate", mLastSyncDate);

		final Bundle error = new Bundle();
		fillError(error);
		intent.putExtra("retparametererror", error);
	}

	@Override
	public void startElement(final String a_Name, final Map a_Attributes) {
		if ("error".equalsIgnoreCase(a_Name)) {
			mCurrent = "error";
			mHasError = true;
			// A missing or non-numeric type or subtype attribute makes parseInt throw
			// NumberFormatException.
			mErrorType = Integer.parseInt((String) a_Attributes
					.get("type"));
			mErrorSubType = Integer.parseInt((String) a_Attributes
					.get("subtype"));
		} else if ("result".equalsIgnoreCase(a_Name)) {
			mCurrent = "result";
		} else if ("nbContacts".equalsIgnoreCase(a_Name)) {
			mCurrent = "nbContacts";
		} else if ("lastSyncDate".equalsIgnoreCase(a_Name)) {
			mCurrent = "lastSyncDate";
		}
	}

	@Override
	public void endElement(final String a_Name) {
		mCurrent = null;
	}

	@Override
	public void dataElement(final String a_Data) {
		if ("error" == mCurrent) {
			if (AppConfig.DEBUG) {
				Log.d("VODAFONEBACKUP_SRV", TAG + "dataElement error : " + a_Data);
			}
			mErrorMessage = a_Data;
		} else if ("result" == mCurrent) {
			mResult = Integer.parseInt(a_Data);
		} else if ("nbContacts" == mCurrent) {
			// Count text that is not an integer throws NumberFormatException from parseInt.
			mNbContact = Integer.parseInt(a_Data);
		}else if ("lastSyncDate" == mCurrent) {
			if (AppConfig.DEBUG) {
				Log.d("VODAFONEBACKUP_SRV", TAG
						+ "dataElement: last sync date = " + a_Data);
			}

			// Removes every '-', ':' and '.' so the text reaches DateTools.UTCToDate in compact
			// form. The resulting Date is stored as milliseconds since the epoch.
			String date = a_Data.replaceAll("[-:.]", "");
			final Date d = DateTools.UTCToDate(date);
			mLastSyncDate = d.getTime();
		}
	}
}
