package com.ixvoza.lib.sec.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixvoza.lib.sec.network.SecProtocolException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.entity.ByteArrayEntity;

public final class ConnectivityHelper {

	private ConnectivityHelper() {
	}

	/**
	 * Checks that the connection allows sending: a connection at all, a mobile one when the
	 * network must enrich the request with the subscriber, and no roaming unless allowed.
	 */
	public static void checkConnection(Context context, boolean enrichmentRequired, boolean roamingEnabled)
			throws SecProtocolException {
		final NetworkInfo info = TelephonyUtils.getActiveNetwork(context);
		if (info == null || !info.isConnected()) {
			throw new SecProtocolException(SecProtocolException.Action.WAIT_FOR_INTERNET, null, "No connection");
		}
		final boolean mobile = info.getType() == ConnectivityManager.TYPE_MOBILE;
		if (enrichmentRequired && !mobile) {
			throw new SecProtocolException(SecProtocolException.Action.WAIT_FOR_MOBILE_INTERNET, null,
					"Mobile connection needed");
		}
		if (mobile && info.isRoaming() && !roamingEnabled) {
			throw new SecProtocolException(SecProtocolException.Action.WAIT_FOR_INTERNET, null, "Roaming not allowed");
		}
	}

	/**
	 * Sets the payload, gzip compressed, as the body of the request; returns it, or null for a
	 * request without payload.
	 */
	public static HttpEntity setCompressedEntity(Context context, String payload, HttpRequest request)
			throws IOException {
		if (payload == null || !(request instanceof HttpEntityEnclosingRequest)) {
			return null;
		}
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final GZIPOutputStream gzip = new GZIPOutputStream(bytes);
		try {
			gzip.write(payload.getBytes("UTF-8"));
		} finally {
			CloseUtils.close(gzip);
		}
		final ByteArrayEntity entity = new ByteArrayEntity(bytes.toByteArray());
		entity.setContentEncoding("gzip");
		request.setHeader("Content-Encoding", "gzip");
		((HttpEntityEnclosingRequest) request).setEntity(entity);
		return entity;
	}
}
