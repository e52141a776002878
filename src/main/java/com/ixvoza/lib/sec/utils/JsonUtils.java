package com.ixvoza.lib.sec.utils;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils {

	private JsonUtils() {
	}

	public static JSONObject mapToJsonObject(Map<String, String> map) {
		return new JSONObject(map);
	}

	public static String mapToJsonString(Map<String, String> map) {
		return mapToJsonObject(map).toString();
	}

	/** The JSON object of the body, or null when there is no body */
	public static JSONObject entityToJsonObject(HttpEntity entity) throws JSONException {
		if (entity == null) {
			return null;
		}
		final String content;
		try {
			content = EntityUtils.toString(entity, "UTF-8");
		} catch (IOException e) {
			throw new JSONException("Unreadable body: " + e.getMessage());
		}
		return content.trim().length() == 0 ? null : new JSONObject(content);
	}

	/** The "href" of the link of the given relation, or null when there is none */
	public static String getHref(JSONObject links, String relation) {
		final JSONObject link = links.optJSONObject(relation);
		return link == null ? null : link.optString("href", null);
	}
}
