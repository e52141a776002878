/*
 * Holds the fixed header set for a configuration fetch. The constructor rejects a null
 * configuration or identifiers, then copies the app id, client version, user agent, device,
 * install and SIM identifiers, locale and region into one map. Because getPayload returns null,
 * SecProtocol.makeRequest sends this request as an HTTP GET that carries only these headers.
 */
package com.ixvoza.lib.sec.network;

import com.ixvoza.lib.sec.Configuration;
import com.ixvoza.lib.sec.interfaces.UserAgent;
import com.ixvoza.lib.sec.service.Identifiers;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ConfigRequest implements IRequest {

	private static final String CONTENT_TYPE = "application/json";

	private Map<String,String> mHeaders = new HashMap<String, String>();

	public ConfigRequest(Configuration configuration, Identifiers identifiers, String user, String region) {
		if (null == configuration) {
			throw new InvalidParameterException("configuration must not be NULL");
		}
		if (null == identifiers) {
			throw new InvalidParameterException("identifiers must not be NULL");
		}
		mHeaders.put("x-vf-trace-source",         configuration.getAppId());
		mHeaders.put("x-vf-trace-source-version", configuration.getClientVersion());
		// The subject and roaming headers are added only when their values are non-null; every
		// other entry is put unconditionally.
		if (null != user) {
			mHeaders.put("x-vf-trace-subject-id", user);
		}
		mHeaders.put("User-Agent",                UserAgent.getUserAgent());
		mHeaders.put("x-vf-trace-device-id",      identifiers.getDevice());
		mHeaders.put("seclib-client-version",     "SecLib-0.0.01.0009");
        mHeaders.put("Locale",                    Locale.getDefault().toString());
		mHeaders.put("install-id",                identifiers.getInstall());
		mHeaders.put("x-vf-trace-sim-id",         identifiers.getSim());
		if (null != identifiers.getRoaming()) {
			mHeaders.put("x-vf-trace-sim-roaming", identifiers.getRoaming());
		}
        mHeaders.put("x-vf-trace-subject-region", region);
	}

	@Override
	public final Map<String, String> getHeaders() {
		// Returns the field itself, so a caller that changes this map changes the headers of this
		// request.
		return mHeaders;
	}

	@Override
	public final String getPayload() {
		return null;
	}

	@Override
	public final String getContentType() {
		return CONTENT_TYPE;
	}
}
