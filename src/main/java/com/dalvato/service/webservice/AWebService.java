/*
 * Base web-service implementation that keeps a table from server ids to URLs. newCall hands out a
 * fresh GenericCall, and getUrl resolves an id against the table, falling back to the MAIN_URL
 * entry.
 */
package com.dalvato.service.webservice;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public abstract class AWebService implements IWebService {
	
	public static final String HTTP_PREFIX = "http://";
	public static final String HTTPS_PREFIX = "https://";

	// Table des urls de WebServices
	protected Map mServerUrls = new HashMap();

	protected AWebService() {
	}
	
	public IWsCall newCall() {
		return new GenericCall();
	}

	/**
	 * Ids are looked up in lower case, so only lower-case keys from addUrl can match. A null or
	 * empty id, or one not in the table, yields the MAIN_URL entry, which is null if none was
	 * added.
	 */
	public String getUrl(final String aServerId) {
		if(!TextUtils.isEmpty(aServerId) && mServerUrls.containsKey(aServerId.toLowerCase()))
			return (String) mServerUrls.get(aServerId.toLowerCase());
		else
			return (String) mServerUrls.get(IWebService.MAIN_URL);
	}

	public void addUrl(String aServerId, String aStringUrl) {
		mServerUrls.put(aServerId, aStringUrl);
		
	}
}
