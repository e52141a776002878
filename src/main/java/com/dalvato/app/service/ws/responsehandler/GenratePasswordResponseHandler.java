/*
 * Reads the password-generation reply, which gives an individual id, a version and a contact entry
 * that is either an msisdn or an email address. Success is decided by the HTTP status code alone.
 * fillResponse derives the numeric result from whether any contact value was parsed. The start,
 * data and end element callbacks share the open tag through the inherited mCurrent, and endElement
 * clears it after each element.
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

public class GenratePasswordResponseHandler extends BMainResponseHandler {
	private final static String TAG = GenratePasswordResponseHandler.class
			.getName() + " - ";

	public static final String EMAILS_ELEMENT = "email";
	public static final String MSISDNS_ELEMENT = "msisdn";

	public static final String ADDRESS_ELEMENT = "address";

	/**
	 * Extra keys written by fillResponse alongside retparameterresult and retparametererror.
	 */
	public final static String RETPARAM_ADDRESS = "retparamaddress";

	public final static String RETPARAM_MSISDN = "retparammsisdns";

	public final static String RETPARAM_VERSION = "retparamversion";
	public final static String RETPARAM_ID = "retparamid";

	public final static String RETPARAM_TYPE = "retparamtype";

	/**
	 * no response
	 */
	public static final int NO_RESPONSE = -1;

	private static final String VERSION_ELEMENT = "version";
	private static final String INDIVIDUAL_ID_ELEMENT = "individualId";
	private String Version;
	private String Id;

	private String Address = "";
	private String Msisdn = "";
	private String Type;
	private String Common = "";
	/**
	 * Default constructor
	 */
	public GenratePasswordResponseHandler() {
		super();
	}

	@Override
	public void init() {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP_SRV", TAG + "init");
		}

		// Only Address, Msisdn and Common are reset here; the other fields keep whatever value
		// they last held.
		super.init();

		Address = "";
		Msisdn = "";
		Common = "";
	}

	@Override
	public IWsResponse handleHttpCode(int httpCode) {
		// Only HTTP status 201 produces the OK response. Any other code, including 200, produces
		// the KO response.
		return 201==httpCode ? SimpleResponse.getOkResponse(): SimpleResponse.getKoResponse();
	}

	protected void findError(String a_Error) {
	}

	@Override
	public void fillResponse(final Intent intent) {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP_SRV", TAG + "fillResponse" + Address + Msisdn);
		}

		// Common takes the address, and the msisdn overwrites it when both are non-empty. For
		// example, address "a" with an empty msisdn gives Common "a" and result 0. Both empty give
		// NO_RESPONSE, which is -1.
		if (Address != null && !Address.equals("")) {

			Common = Address;
		}
		if (Msisdn != null && !Msisdn.equals("")) {

			Common = Msisdn;
		}
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP_SRV", TAG + "Common :::" + Common);
		}
		intent.putExtra("retparameterresult", TextUtils
				.isEmpty(Common) ? NO_RESPONSE : 0);

		intent.putExtra(RETPARAM_TYPE, Type);

		intent.putExtra(RETPARAM_ADDRESS, Address);

		intent.putExtra(RETPARAM_MSISDN, Msisdn);

		intent.putExtra(RETPARAM_VERSION, Version);
		intent.putExtra(RETPARAM_ID, Id);
		final Bundle error = new Bundle();
		fillError(error);
		intent.putExtra("retparametererror", error);
	}

	@Override
	public void startElement(final String a_Name, final Map a_Attributes) {
		if (INDIVIDUAL_ID_ELEMENT.equalsIgnoreCase(a_Name)) {
			mCurrent = INDIVIDUAL_ID_ELEMENT;
		} else if (VERSION_ELEMENT.equalsIgnoreCase(a_Name)) {
			mCurrent = VERSION_ELEMENT;
		} else if (ADDRESS_ELEMENT.equalsIgnoreCase(a_Name)) {
			mCurrent = ADDRESS_ELEMENT;
		} else if (MSISDNS_ELEMENT.equalsIgnoreCase(a_Name)) {
			// Type records which kind of entry was opened. For msisdn the element's own text is
			// captured, but email only sets Type. Text directly inside an email element is
			// therefore not stored, while a nested address element is.
			Type = MSISDNS_ELEMENT;
			mCurrent = MSISDNS_ELEMENT;
		} else if (EMAILS_ELEMENT.equalsIgnoreCase(a_Name)) {
			Type = EMAILS_ELEMENT;
		}
	}

	@Override
	public void endElement(final String a_Name) {
		mCurrent = null;
	}

	@Override
	public void dataElement(final String a_Data) {
		// Compares mCurrent by reference against the same constants that startElement stored; text
		// for any other tag is ignored.
		if (INDIVIDUAL_ID_ELEMENT == mCurrent) {
			Id = a_Data;
		} else if (VERSION_ELEMENT == mCurrent) {
			Version = a_Data;
		}  else if (ADDRESS_ELEMENT == mCurrent) {
			Address = a_Data;
		} else if (MSISDNS_ELEMENT == mCurrent) {
			Msisdn = a_Data;
		}

	}
}
