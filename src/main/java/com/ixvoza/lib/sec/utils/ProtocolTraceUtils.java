package com.ixvoza.lib.sec.utils;

import com.ixvoza.lib.sec.interfaces.Response;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;

/**
 * Debug trace of the requests sent and the responses received.
 */
public final class ProtocolTraceUtils {

	private ProtocolTraceUtils() {
	}

	public static void traceRequest(HttpRequest request, HttpEntity entity) {
		LogUtils.d("Request " + request.getRequestLine());
		for (Header header : request.getAllHeaders()) {
			LogUtils.d("  " + header.getName() + ": " + header.getValue());
		}
		if (entity != null) {
			LogUtils.d("  body of " + entity.getContentLength() + " bytes");
		}
	}

	public static void traceResponse(Response response) {
		if (response != null) {
			LogUtils.d("Response " + response.getStatusLine());
		}
	}
}
