/*
 * Contract for building a web-service request; setters and adders return the call itself, so the
 * steps can be chained.
 */
package com.dalvato.service.webservice;

import java.util.List;
import java.util.Map;

public interface IWsCall {
	/**
	 * The two accepted verbs; GenericCall turns any other value into GET.
	 */
	public static final String METHOD_POST = "POST";
	public static final String METHOD_GET = "GET";

	public abstract String getMethodName();

	public abstract IWsCall setMethodName(String methodName);

	public IWsCall addParameter(IWsParameter param);

	public abstract List getParameters();

	public abstract int getParameterCount();

	public String getNamespace();

	public IWsCall setNamespace(String namespace);

	public String getMethod();

	public IWsCall setMethod(String method);

	public IWsCall addHeader(String key, String value);

	public Map getHeaders();

	public String getServiceName();

	public IWsCall setServiceName(String serviceName);

	public String getUrlPostString();

	public IWsCall setUrlPostString(String urlPostString);

	public Authentification getAuthentification();

	/**
	 * Credentials are a login, a password and an int mode, stored on the call as given.
	 */
	public IWsCall setAuthentification(String login, String password, int mode);

	public IWsCall setConnectorName(String connectorName);

	public String getConnectorName();

}
