/*
 * Contract for one configured web-service endpoint, plus the keys used to read its configuration.
 * A connector is set up once by init from its own and global parameters. Then, for each request,
 * prepareCall receives the triggering intent, getCall and buildBody supply the request, and
 * getResponseHandler supplies the object that reads the reply.
 */
package com.dalvato.service.webservice;

import android.content.Intent;

import com.dalvato.service.IParameter;

public interface IWsConnector {
	/**
	 * Keys looked up in the connector's parameter block. In AWsConnector, handler and
	 * connectionTimeout fall back to the global block when absent; the others take fixed defaults,
	 * such as GET for method, false for canLock and 200 for expectedResponse.
	 */
	static final String MAPPING_URL = "ServiceUrl";
	static final String MAPPING_HTTPS = "https";
	static final String MAPPING_SERVICE_TYPE = "service";
	static final String MAPPING_METHOD_NAME = "methodName";
	static final String MAPPING_HANDLER_CLASS = "handler";
	static final String MAPPING_CONNECTION_TIEMOUT = "connectionTimeout";
	static final String MAPPING_CONNECTOR_NAME = "connectorName";
	static final String MAPPING_METHOD_TYPE = "method";
	static final String MAPPING_CAN_LOCK = "canLock";
	static final String MAPPING_EXPECTED_HTTP_CODE = "expectedResponse";
	static final String MAPPING_MULTI_URL = "serviceUrls";

	// parametres de connexions
	static final String MAPPING_VOXKEY_PARAMETER = "xvoxkey";
	static final String MAPPING_OPCO_PARAMETER = "opco";
	static final String MAPPING_ID_PARAMETER = "id";
	static final String MAPPING_MSISDN_PARAMETER = "msisdn";
	static final String MAPPING_WIFI_PARAMETER = "wifi";
	static final String MAPPING_USERNAME_PARAMETER = "username";
	static final String MAPPING_PASSWORD_PARAMETER = "password";
	static final String MAPPING_TOKEN_PARAMETER = "token";
	static final String MAPPING_LOCALE_PARAMETER = "locale";

	static final String MAPPING_EMAIL_PARAMETER_FIRST_CAP = "Email";
	static final String MAPPING_EMAIL_PARAMETER = "email";


	static final String MAPPING_IDENTIFIER_PARAMETER = "identifier";
	static final String MAPPING_MIGRATION_PARAMETER = "migration";
	static final String MAPPING_MIGRATION_OPCO_PARAMETER = "OpCo";
	static final String MAPPING_MIGRATION_MSISDN_PARAMETER = "MSISDN";
	static final String MAPPING_MIGRATION_USERNAME_PARAMETER = "SyncUsername";
	static final String MAPPING_MIGRATION_PASSWORD_PARAMETER = "SyncPwd";
	static final String MAPPING_PIN_PARAMETER = "pin";
	static final String MAPPING_TYPE_PARAMETER = "type";
	static final String MAPPING_LANGUAGE_PARAMETER = "language";
	static final String MAPPING_LOGIN_PARAMETER = "login";
	static final String MAPPING_PURPOSE_PARAMETER = "purpose";
	static final String MAPPING_EMAILNEEDED_PARAMETER = "emailNeeded";
	static final String MAPPING_MCCMNC_PARAMETER = "MCCMNC";
	//paramètre de déclencheur aplicatif
	static final String MAPPING_DISCOVER_WIFI_PARAMETER = "x-wifi";
	static final String MAPPING_DISCOVER_MSISDN_PARAMETER = "x-global-msisdn";
	static final String MAPPING_DISCOVER_LANGUAGE_PARAMETER = "x-language";

	/**
	 * Must run before the other methods, since they use the fields it fills. In AWsConnector the
	 * handler class named here is later loaded by reflection, falling back to
	 * DefaultResponseHandler if loading fails.
	 */
	public abstract void init(IParameter connectorParams, IParameter globalParams);

	/** Prépare l'appel à partir de l'intent reçu. */
	public void prepareCall(Intent intent);
	
	public IWsCall getCall();

	/** Retourne null si on ne construit pas le corps manuellement */
	public byte[] buildBody();

	/** Retourne null si pas définit. */
	public String getContentType();

	/**
	 * AWsConnector creates its handler once and reuses it, so prepareCall resets it through init
	 * before each call.
	 */
	public IWsResponseHandler getResponseHandler();

	/**
	 * In AWsConnector, -1 means neither parameter block set a timeout.
	 */
	public int getConnectionTimeout();

	public String getUrlPostString();

	/**
	 * In AWsConnector this is the canLock setting, false unless configured.
	 */
	public boolean canLock();

	public boolean hasFailed();
}
