/*
 * Plain mutable description of one web-service request: its service, method name, HTTP verb,
 * parameters, headers, optional POST URL string and credentials. Every setter and adder returns
 * this, so connectors can chain the steps of building it. The getters return the live list and
 * map, so a caller that changes them changes the call.
 */
package com.dalvato.service.webservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GenericCall implements IWsCall {
	private String namespace;
	private String methodName;
	/**
	 * Defaults to GET, so a call whose verb is never set reports GET.
	 */
	private String method = IWsCall.METHOD_GET;
	/**
	 * Kept in insertion order; duplicate names are allowed because add does no check.
	 */
	private List parameters = new ArrayList();
	/**
	 * Keyed by header name, so adding the same name twice keeps only the last value.
	 */
	private Map headers = new HashMap();
	private String connectorName;

	// Un seul service web
	private String serviceName;
	private String postUrlString;
	/**
	 * Created up front, so getAuthentification never returns null; setAuthentification overwrites
	 * its fields in place.
	 */
	private Authentification _authentification = new Authentification();

	@Override
	public String getMethodName() {
		return methodName;
	}

	@Override
	public IWsCall setMethodName(String methodName) {
		this.methodName = methodName;
		return this;
	}

	@Override
	public IWsCall addParameter(IWsParameter param) {
		parameters.add(param);
		return this;
	}

	@Override
	public List getParameters() {
		return parameters;
	}

	@Override
	public int getParameterCount() {
		return parameters.size();
	}

	@Override
	public String getNamespace() {
		return namespace;
	}

	@Override
	public IWsCall setNamespace(String namespace) {
		this.namespace = namespace;
		return this;
	}

	@Override
	public String getMethod() {
		return method;
	}

	@Override
	public IWsCall setMethod(String method) {
		// Any value other than POST, in any letter case, becomes GET; for example, "put" gives GET
		// and "post" gives POST. A null argument throws NullPointerException here.
		if (method.equalsIgnoreCase(METHOD_POST))
			this.method = METHOD_POST;
		else
			this.method = METHOD_GET;
		return this;
	}

	@Override
	public IWsCall addHeader(String key, String value) {
		headers.put(key, value);
		return this;
	}

	@Override
	public Map getHeaders() {
		return headers;
	}

	@Override
	public String getServiceName() {
		return serviceName;
	}

	@Override
	public IWsCall setServiceName(String serviceName) {
		this.serviceName = serviceName;
		return this;
	}

	@Override
	public String getUrlPostString() {
		return postUrlString;
	}

	@Override
	public IWsCall setUrlPostString(String urlPostString) {
		this.postUrlString = urlPostString;
		return this;
	}

	@Override
	public Authentification getAuthentification() {
		return this._authentification;
	}

	@Override
	public IWsCall setAuthentification(String login, String password, int mode) {
		this._authentification._login = login;
		this._authentification._password = password;
		this._authentification._mode = mode;
		return this;
	}

	@Override
	public IWsCall setConnectorName(String connectorName) {
		this.connectorName = connectorName;
		return this;
	}

	@Override
	public String getConnectorName() {
		return connectorName;
	}
}
