package com.ixvoza.lib.sec.interfaces;

import java.io.IOException;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

/**
 * A received HTTP response, its body read in full so that it stays readable after the connection
 * is released.
 */
public final class Response {

	private final StatusLine mStatusLine;
	private final Header[] mHeaders;
	private final HttpEntity mEntity;

	private Response(HttpResponse response) throws IOException {
		mStatusLine = response.getStatusLine();
		mHeaders = response.getAllHeaders();
		mEntity = response.getEntity() == null ? null : new BufferedHttpEntity(response.getEntity());
	}

	/**
	 * Sends the request to the host of the URI and returns its response.
	 */
	public static Response get(HttpParams params, HttpRequest request, URI uri) throws IOException {
		final DefaultHttpClient client = new DefaultHttpClient(params);
		try {
			final HttpHost host = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
			return new Response(client.execute(host, request));
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	public StatusLine getStatusLine() {
		return mStatusLine;
	}

	public Header[] getAllHeaders() {
		return mHeaders;
	}

	public Header getRetryAfterHeader() {
		if (mHeaders != null) {
			for (Header header : mHeaders) {
				if ("Retry-After".equalsIgnoreCase(header.getName())) {
					return header;
				}
			}
		}
		return null;
	}

	public HttpEntity getEntity() {
		return mEntity;
	}
}
