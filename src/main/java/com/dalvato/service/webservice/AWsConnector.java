package com.dalvato.service.webservice;

import android.content.Intent;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.IParameter;

/**
 * Base connector that reads method, URL, handler and timeout settings from configuration and
 * builds a GenericCall from them.
 */
public abstract class AWsConnector implements IWsConnector {

	private static final String TAG = AWsConnector.class.getSimpleName() + " - "; //$NON-NLS-1$

	protected String mServiceName;

	/** Type de méthode (GET / POST) à utiliser pour cet appel */
	protected String mMethod;
	/** Nom de la méthode à appeler sur le service */
	protected String mMethodName;

	/** Nom du ResponseHandler défini pour cet appel */
	private String mResponseHandlerClassName;

	/** Delai de time out de la connexion. */
	private int mConnectionTimeout;

	/** Le code HTTP attendu dans la réponse. Si c'est différent le ResponseHandler déclarera la réponse fausse.
	 * Par défaut le code 200 (= OK) est définit.
	 * @see HttpCodeResponseHandler */
	private int mExpectedHttpCode;

	/** La classe de gestion de la réponse HTTP */
	protected IWsResponseHandler mResponseHandler;

	/** Permet de savoir si le connector doit faire une boost request ou non */
	private boolean mCanLock;


	
	protected static final String TRACE_SOURCE_VERSION_VALUE = "3.2"; //$NON-NLS-1$
	/**
	 * SMAPI - Define the Vodafone Android client trace source.
	 */
	protected static final String TRACE_SOURCE_VALUE_ANDROID = "vf-contact-client-android"; //$NON-NLS-1$
	protected static final String PARAM_SMAPI_TRACE_SOURCE = "x-vf-trace-source"; //$NON-NLS-1$
	/**
	 * SMAPI - Header carrying the subject's region.
	 */
	protected static final String PARAM_SMAPI_TRACE_SUBJECT_REGION = "x-vf-trace-subject-region"; //$NON-NLS-1$
	/**
	 * SMAPI - Header carrying the subject's identifier.
	 */
	protected static final String PARAM_SMAPI_SUBJECT_ID = "x-vf-trace-subject-id"; //$NON-NLS-1$
	/**
	 * SMAPI - values to set in the headers
	 */
	public static String mOpco;
	/**
	 * Shared static values written by other code; headers carry whatever they hold when the call
	 * is built, null included.
	 */
	public static String mCrid;

	@Override
	public void init(IParameter connectorParams, IParameter globalParams) {
		// Connector-level settings override the global ones. The handler class and timeout fall
		// back to the global value first.
		String defaultResponseHandlerClassName = globalParams.getP(MAPPING_HANDLER_CLASS).getString(null);

		mMethodName = connectorParams.getP(MAPPING_METHOD_NAME).getString("");
		mMethod = connectorParams.getP(MAPPING_METHOD_TYPE).getString(IWsCall.METHOD_GET);

		mServiceName = connectorParams.getP(MAPPING_URL).getString(null);

		// récupération de la classe de gestion de la réponse spécifique au connector.
		mResponseHandlerClassName = connectorParams.getP(MAPPING_HANDLER_CLASS).getString(defaultResponseHandlerClassName);
		
		mCanLock = connectorParams.getP(MAPPING_CAN_LOCK).getBoolean(false);

		// -1 is kept when neither level sets a timeout.
		int defaultConnectionTimeout = globalParams.getP(MAPPING_CONNECTION_TIEMOUT).getInt(-1);
		mConnectionTimeout = connectorParams.getP(MAPPING_CONNECTION_TIEMOUT).getInt(defaultConnectionTimeout);

		// HTTP 200 is expected unless configured, and this is used only by an
		// HttpCodeResponseHandler.
		mExpectedHttpCode = connectorParams.getP(MAPPING_EXPECTED_HTTP_CODE).getInt(200);
	}

	@Override
	public void prepareCall(Intent intent) {
		if(AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "prepareCall");
		// Resets the handler's per-call state before each call, because the same handler instance
		// is reused.
		getResponseHandler().init();
	}

	@Override
	public IWsCall getCall() {
		if(AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "getCall");
		GenericCall wsCall = new GenericCall();

		String postUrl = getUrlPostString();
		// Only set when a subclass returns a non-null post string; the base version always returns
		// null.
		if (postUrl != null)
			wsCall.setUrlPostString(getUrlPostString());

		wsCall.setMethodName(mMethodName);
		wsCall.setServiceName(mServiceName);
		wsCall.setMethod(mMethod);
		// Headers are added last and only when SMAPI is enabled.
		setSmapiHeaders(wsCall);
		return wsCall;
	}

	@Override
	public byte[] buildBody() {
		if(AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "buildBody");
		return null;
	}

	@Override
	public String getContentType() {
		return null;
	}

	@Override
	public IWsResponseHandler getResponseHandler() {
		// Created lazily once and then cached, so the expected code is applied only at first
		// creation.
		if (mResponseHandler == null) {
			try {
				// The configured class must implement IWsResponseHandler and have a public
				// no-argument constructor.
				Class handlerClass = Class.forName(mResponseHandlerClassName).asSubclass(IWsResponseHandler.class);
				mResponseHandler = (IWsResponseHandler) handlerClass.newInstance();
			} catch (ClassNotFoundException e) {
				// On any load or instantiation failure, falls back to DefaultResponseHandler,
				// which accepts only HTTP 200.
				Log.e("VODAFONEBACKUP_SRV",TAG,e); //$NON-NLS-1$
				mResponseHandler = new DefaultResponseHandler();
			} catch (IllegalAccessException e) {
				Log.e("VODAFONEBACKUP_SRV",TAG,e); //$NON-NLS-1$
				mResponseHandler = new DefaultResponseHandler();
			} catch (InstantiationException e) {
				Log.e("VODAFONEBACKUP_SRV",TAG,e); //$NON-NLS-1$
				mResponseHandler = new DefaultResponseHandler();
			} catch (NullPointerException e) {
				Log.e("VODAFONEBACKUP_SRV",TAG,e); //$NON-NLS-1$
				mResponseHandler = new DefaultResponseHandler();
			} catch (ClassCastException e) {
				Log.e("VODAFONEBACKUP_SRV",TAG,e); //$NON-NLS-1$
				mResponseHandler = new DefaultResponseHandler();
			}
			if (mResponseHandler instanceof HttpCodeResponseHandler) {
				((HttpCodeResponseHandler)mResponseHandler).setExpectedHttpCode(mExpectedHttpCode);
			}
		}
		
		return mResponseHandler;
	}

	@Override
	public boolean canLock() {
		return mCanLock;
	}

	@Override
	public boolean hasFailed() {
		return false;
	}

	@Override
	public int getConnectionTimeout() {
		return mConnectionTimeout;
	}

	@Override
	public String getUrlPostString() {
		return null;
	}

	/**
	 * Ajout les paramètres SMAPI aux headers de l'appel HTTP si SMAPI est activé.
	 * @param wsCall
	 */
	public void setSmapiHeaders(IWsCall wsCall) {
		if (AppConfig.ENABLE_SMAPI){
			wsCall.addHeader(PARAM_SMAPI_SUBJECT_ID, mCrid)
			.addHeader(PARAM_SMAPI_TRACE_SUBJECT_REGION, mOpco)
			.addHeader(PARAM_SMAPI_TRACE_SOURCE, TRACE_SOURCE_VALUE_ANDROID);
		}
	}
}
