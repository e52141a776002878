package com.ixvoza.lib.sec.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Helpers to fill event payloads.
 */
public final class EventUtils {

	private EventUtils() {
	}

	/** Puts the value under the key; a null value adds nothing */
	public static void add(Map<String, String> payload, String key, String value) {
		if (value != null) {
			payload.put(key, value);
		}
	}

	public static void add(Map<String, String> payload, String key, long value) {
		payload.put(key, String.valueOf(value));
	}

	/** Puts each entry of the values under the prefix followed by the entry's name */
	public static void add(Map<String, String> payload, String prefix, Map<String, String> values) {
		if (values != null) {
			for (Map.Entry<String, String> entry : values.entrySet()) {
				add(payload, prefix + entry.getKey(), entry.getValue());
			}
		}
	}

	/** Splits "a=1&b=x%20y" into its decoded names and values; null for a null query */
	public static Map<String, String> decodeQuery(String query) {
		if (query == null) {
			return null;
		}
		final Map<String, String> values = new LinkedHashMap<String, String>();
		for (String pair : query.split("&")) {
			if (pair.length() > 0) {
				final int index = pair.indexOf('=');
				final String name = index < 0 ? pair : pair.substring(0, index);
				final String value = index < 0 ? "" : pair.substring(index + 1);
				values.put(decode(name), decode(value));
			}
		}
		return values;
	}

	public static String generateCorrelationId() {
		return UUID.randomUUID().toString();
	}

	private static String decode(String value) {
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		} catch (IllegalArgumentException e) {
			return value;
		}
	}
}
