package com.dalvato.service.webservice;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.ixvoza.lib.sec.Event;
import com.ixvoza.seclib.smapi.SmapiLog;
import com.dalvato.app.AppConfig;
import com.dalvato.http.BBasicTransportParams;
import com.dalvato.http.BHttpException;

import java.util.Map;

/**
 * XML handler for main web service replies that records the result, any error details, and the
 * SMAPI request data for event logging.
 */
public abstract class BMainResponseHandler extends AXmlResponseHandler {
	private static final String TAG = BMainResponseHandler.class.getName() + " - ";

	// Nom des tags XML de réponse utilisés
	protected static final String RESULT_ELEMENT = "result"; //$NON-NLS-1$
	protected static final String VALUE_ELEMENT = "value"; //$NON-NLS-1$
	protected static final String ERROR_ELEMENT = "error"; //$NON-NLS-1$
	protected static final String ERROR_TYPE_ATTR = "type"; //$NON-NLS-1$
	protected static final String ERROR_SUBTYPE_ATTR = "subtype"; //$NON-NLS-1$
	
	/** Résultat de la réponse au webservice */
	protected int mResult = -1;
	
	/** Valeur "" de la réponse au webservice lorsque le traitement s'est bien passé */
	protected String mValue = ""; //$NON-NLS-1$

	/** Vrai si il y a des erreurs renvoyées par le webservice */
	protected boolean mHasError = false;

	/** Type d'erreur envoyé par le web service */
	protected int mErrorType;
	/** SousType d'erreur envoyé par le web service */
	protected int mErrorSubType;
	/** Message d'erreur éventuel pour le service web */
	protected String mErrorMessage = ""; //$NON-NLS-1$
	
	// smapi attributes
	/** Nom du connector appelé */
	protected String mConnectorName = "";
	/** Url de l'Appel */
	protected String mRequestUrl = "";
	/** Méthode utilisée dans la requête HTTP */
	protected String mMethodName = "";
	/** durée de la requête. */
	protected long mRoundTripTime;
	/** Headers de l'appel */
	protected Map<String, String> mConnectorHeaders;
	/** headers de la réponse */
	protected Map<String, String> mResponseHeaders;
	/** Flux de réponse en byte */
	protected byte[] mInData = null;
	/** Flux de réponse */
	protected String mSmapiResponsebody = "";
	/** Code HTTP de la réponse */
	protected int mResponseCode;
	/** Appel SMAPI */
	Event mRequest = null;
	
	public BMainResponseHandler() {
		super();
	}

	@Override
	public void init() {
		if(AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "init");
		super.init();

		// Réinitialisation des valeurs de réponses
		mResult = -1;
		mValue = ""; //$NON-NLS-1$
		mHasError = false;

		mErrorType = -1;
		mErrorSubType = -1;
		mErrorMessage = ""; //$NON-NLS-1$
		
		mConnectorName = "";
		mRequestUrl = "";
		mMethodName = "";
		mRoundTripTime = -1;
		mInData = null;
		mSmapiResponsebody = "";
		mResponseCode = -1;
		mRequest = null;
		mConnectorHeaders = null;
		mResponseHeaders = null;
	}
	
	public int getResult() {
		return mResult;
	}

	/**
	 * Writes error details into the bundle only when an error was recorded; otherwise the bundle
	 * is left untouched.
	 */
	protected void fillError(Bundle aBundle) {
		if(AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "fillError");
		if (mHasError) {
			if(AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "fillError has error type : " + mErrorType + ", subtype : "
					+ mErrorSubType + ", msg : " + mErrorMessage); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			aBundle.putInt("retparametererrortype", mErrorType);
			aBundle.putInt("retparametererrorsubtype", mErrorSubType);
			aBundle.putString("retparametererrormessage", mErrorMessage);
		}
	}

	@Override
	public IWsResponse handleHttpException(BHttpException aHttpException) {
		if(AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "fillError");
		final int ERROR_TYPE_HTTPEXCEPTION = 999;
		final int ERROR_SUBTYPE_HTTP_EXCEPTION_USER_INTER = 300;
		final int ERROR_SUBTYPE_HTTP_EXCEPTION_BOOST_EXPIRED = 301;
		final int ERROR_SUBTYPE_HTTP_EXCEPTION_LOCK_DENIED = 303;
		final int ERROR_SUBTYPE_HTTP_EXCEPTION_USER_NOT_MAINTAINED = 302;
		final int ERROR_SUBTYPE_HTTP_EXCEPTION_CONNECTION_FAILED = 2004;

		// Maps transport exception types to subtypes under error type 999. Types 16, 22, 23 and
		// any other unlisted type all map to 2004.
		final int httpExceptionType = aHttpException.getExceptionType();
		if (28 == httpExceptionType) {
			mHasError = true;
			mErrorType = ERROR_TYPE_HTTPEXCEPTION;
			mErrorSubType = ERROR_SUBTYPE_HTTP_EXCEPTION_USER_INTER;
		} else if (26 == httpExceptionType) {
			mHasError = true;
			mErrorType = ERROR_TYPE_HTTPEXCEPTION;
			mErrorSubType = ERROR_SUBTYPE_HTTP_EXCEPTION_BOOST_EXPIRED;
		} else if (25 == httpExceptionType) {
			mHasError = true;
			mErrorType = ERROR_TYPE_HTTPEXCEPTION;
			mErrorSubType = ERROR_SUBTYPE_HTTP_EXCEPTION_LOCK_DENIED;
		} else if (29 == httpExceptionType) {
			mHasError = true;
			mErrorType = ERROR_TYPE_HTTPEXCEPTION;
			mErrorSubType = ERROR_SUBTYPE_HTTP_EXCEPTION_USER_NOT_MAINTAINED;
		} else if ( 16 == httpExceptionType
				|| 22 == httpExceptionType
				|| 23 == httpExceptionType) {
			mHasError = true;
			mErrorType = ERROR_TYPE_HTTPEXCEPTION;
			mErrorSubType = ERROR_SUBTYPE_HTTP_EXCEPTION_CONNECTION_FAILED;
		} else {
			mHasError = true;
			mErrorType = ERROR_TYPE_HTTPEXCEPTION;
			mErrorSubType = ERROR_SUBTYPE_HTTP_EXCEPTION_CONNECTION_FAILED;
		}
		// Always KO, and mHasError is always set here.
		return SimpleResponse.getKoResponse();
	}

	@Override
	public void smapiRequestEventValues (IWsCall call, Event request, byte[] outData, BBasicTransportParams httpParams, int responseCode) {
		// Captures request and response data only when SMAPI is enabled. The body stays "" when
		// outData is null.
		if (AppConfig.ENABLE_SMAPI) {
			mResponseCode = responseCode;
			mConnectorName = call.getConnectorName();
			mMethodName = call.getMethod();
			mRoundTripTime = httpParams.getRoundTripTime();
			mConnectorHeaders = httpParams.getHeaders();
			mResponseHeaders = httpParams.getResponseHeaders();
			mRequest = request;
			if (outData != null) {
				// Decoded with the platform default charset.
				mSmapiResponsebody = new String(outData);
			}
		}
	}

	@Override
	public void callSmapiRequestEvents(Context context) {
		if (AppConfig.ENABLE_SMAPI) {
			// Reports whatever the fields hold, so it must run after smapiRequestEventValues and
			// the error handling for the data to be current.
			SmapiLog.createRequestEvent(context, mRequest, mConnectorName, mSmapiResponsebody, mHasError, mErrorType, mErrorSubType, mErrorMessage, 
					mRoundTripTime, mResponseCode, mConnectorHeaders , mResponseHeaders, null, null);
		}
	}
	
	/**
	 * Replaces any captured body with the exception message.
	 */
	public void setHttpExceptionResponseBody (BHttpException exception) {
		if (AppConfig.ENABLE_SMAPI) {
			mSmapiResponsebody = exception.getMessage();
		}
	}
	
}
