/*
 * Packages a batch of persisted events into one JSON upload. The constructor validates its
 * arguments and turns each event's payload map into a JSON object appended to an array. It stores
 * the array's text as the payload and builds the same header set as ConfigRequest. A non-null
 * payload makes SecProtocol.makeRequest send this request as an HTTP POST.
 */
package com.ixvoza.lib.sec.network;

import com.ixvoza.lib.sec.Configuration;
import com.ixvoza.lib.sec.interfaces.UserAgent;
import com.ixvoza.lib.sec.persistence.datatypes.PersistedEvent;
import com.ixvoza.lib.sec.service.Identifiers;
import com.ixvoza.lib.sec.utils.JsonUtils;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

public class SecEventRequest implements IRequest {

	private static final String CONTENT_TYPE = "application/json";

	/**
	 * Serialized once in the constructor; an empty events array yields "[]", which is still
	 * non-null, so an empty batch is also sent as a POST.
	 */
	private final String mPayload;

	private Map<String,String> mHeaders = new HashMap<String, String>();

	public SecEventRequest(PersistedEvent[] events, Configuration configuration, Identifiers identifiers, String user,
			String region) {
		if (null == events) {
			throw new InvalidParameterException("events must not be NULL");
		}
		if (null == configuration) {
			throw new InvalidParameterException("configuration must not be NULL");
		}
		if (null == identifiers) {
			throw new InvalidParameterException("identifiers must not be NULL");
		}
		JSONArray outgoingPayload = new JSONArray();
		// Each element's payload is read directly as event.payload, so every element of the array
		// must be non-null.
		for (PersistedEvent event : events) {
			appendEventPayload(event.payload, outgoingPayload);
		}
		mPayload = outgoingPayload.toString();
		mHeaders.put("x-vf-trace-source",         configuration.getAppId());
		mHeaders.put("x-vf-trace-source-version", configuration.getClientVersion());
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
		return mHeaders;
	}

	@Override
	public final String getPayload() {
		return mPayload;
	}

	@Override
	public final String getContentType() {
		return CONTENT_TYPE;
	}

	private static void appendEventPayload(Map<String, String> eventPayload, JSONArray jsonArray) {
		// JSONArray.put appends at the end, so the JSON elements keep the same order as the events
		// array.
		jsonArray.put(JsonUtils.mapToJsonObject(eventPayload));
	}
}
