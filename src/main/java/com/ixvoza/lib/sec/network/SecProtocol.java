/*
 * Sends one IRequest over HTTP and turns every failure into a SecProtocolException whose action
 * tells the caller what to do next. makeRequest validates its arguments, uses HTTP/1.1 with a 30 s
 * connect timeout and a 60 s read timeout, and picks GET or POST from the payload. It then adds
 * the headers and the compressed entity and traces the request and the response. checkStatus maps
 * the status code and the Retry-After header to RESET, WAIT or SLEEP. Responses that pass this
 * check, including ignored 4xx codes, are returned to the caller.
 */
package com.ixvoza.lib.sec.network;

import android.content.Context;

import com.ixvoza.lib.sec.interfaces.Response;
import com.ixvoza.lib.sec.interfaces.SystemTime;
import com.ixvoza.lib.sec.utils.ConnectivityHelper;
import com.ixvoza.lib.sec.utils.LogUtils;
import com.ixvoza.lib.sec.utils.ProtocolTraceUtils;
import com.ixvoza.lib.sec.utils.TelephonyUtils;

import java.io.IOException;
import java.net.URI;
import java.security.InvalidParameterException;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * {@link ISecProtocol} implementation that performs the HTTP requests and maps
 * the HTTP status of the response to {@link SecProtocolException} actions.
 */
public final class SecProtocol implements ISecProtocol {

	/**
	 * Milliseconds per second, used for the timeouts and to convert Retry-After seconds; for
	 * example, 30 * SECOND gives 30000 ms.
	 */
	private static final long SECOND = 1000;
	/**
	 * Exclusive upper bound of the 5xx range, so codes 500 through 599 lead to WAIT.
	 */
	private static final int HTTP_RETRY_LATER_RANGE_MAX = 600;

	@Override
	public Response makeRequest(Context context, IRequest request, String url)
			throws SecProtocolException {

		if (null == context) {
			throw new InvalidParameterException("context must not be NULL");
		}
		if (null == request) {
			throw new InvalidParameterException("request must not be NULL");
		}
		if (null == url) {
			throw new InvalidParameterException("url must not be NULL");
		}

		final HttpParams httpParams = new BasicHttpParams();
		httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
				HttpVersion.HTTP_1_1);
		HttpConnectionParams.setConnectionTimeout(httpParams, (int) (30 * SECOND));
		HttpConnectionParams.setSoTimeout(httpParams, (int) (60 * SECOND));

		// Request
		final HttpRequest httpRequest;
		// A null payload, as from ConfigRequest, gives a GET; any other payload, even an empty
		// JSON array, gives a POST.
		if (null == request.getPayload()) {
			httpRequest = new HttpGet(url);
		}
		else {
			httpRequest = new HttpPost(url);
		}

		// These two headers are set before populateHeaders, which uses addHeader, so a request
		// header with the same name is added as a second value rather than replacing them.
		httpRequest.setHeader("content-type", request.getContentType());
		httpRequest.setHeader("x-vf-trace-network-bearer", TelephonyUtils.getConnectivityInfo(context));
 
		populateHeaders(httpRequest, request.getHeaders());

		try {
			HttpEntity requestEntity = ConnectivityHelper.setCompressedEntity(context, request.getPayload(), httpRequest);

			ProtocolTraceUtils.traceRequest(httpRequest,requestEntity);
			// Response
			final Response httpResponse = Response.get(httpParams, httpRequest,URI.create(url));
			ProtocolTraceUtils.traceResponse(httpResponse);

			checkStatus(httpResponse);

			return httpResponse;
		}
		catch (final SecProtocolException spe) {
			throw spe;
		}
		catch (final ClientProtocolException cpe) {
			LogUtils.w("ClientProtocolException - " + cpe.getMessage());
			throw new SecProtocolException(SecProtocolException.Action.WAIT,
					21600000L, "ClientProtocolException at [" + SystemTime.currentTimeMillis() + "]");
		}
		catch (final IOException ioe) {
			// Any other I/O failure is treated as a connectivity problem and maps to
			// WAIT_FOR_INTERNET with no duration.
			LogUtils.w("IOException - " + ioe.getMessage());
			throw new SecProtocolException(SecProtocolException.Action.WAIT_FOR_INTERNET,
					null, "IOException so wait for working internet at [" + SystemTime.currentTimeMillis() + "]");
		}
		catch (final Exception e) {
			LogUtils.w("Unexpected exception - " + e.getMessage());
			throw new SecProtocolException(SecProtocolException.Action.WAIT,
					21600000L, "Unknown Exception at [" + SystemTime.currentTimeMillis() + "]");
		}
	}

	private static void populateHeaders(final HttpRequest httpRequest, final Map<String, String> headers) {
		if (null != headers) {
			for (String key : headers.keySet()) {
				httpRequest.addHeader(key, headers.get(key));
			}
		}
	}

	/**
	 * A null response means SLEEP for 86400000 ms, one day. The Retry-After value is parsed before
	 * the code is checked, and only the WAIT branches use it.
	 */
	private static void checkStatus(final Response response) throws SecProtocolException {

		if (null == response) {
			throw new SecProtocolException(SecProtocolException.Action.SLEEP,
					86400000L, "Empty HTTP Response at [" + SystemTime.currentTimeMillis() + "]");
		}

		final StatusLine statusLine = response.getStatusLine();
		checkStatus(statusLine.getStatusCode(), getSleepDuration(response));
	}

	private static void checkStatus(int httpStatusCode, Long retryAfter)
			throws SecProtocolException {

		// Covers 204 and every code from 200 through 299; returning normally lets makeRequest hand
		// the response back.
		if ((HttpStatus.SC_NO_CONTENT == httpStatusCode)
				|| ((HttpStatus.SC_OK <= httpStatusCode) && (HttpStatus.SC_MULTIPLE_CHOICES > httpStatusCode))) {
			return;
		}

		// 404 asks the caller to RESET with no duration; other codes from 400 to 499, such as 429,
		// hit the empty branch below and return normally.
		if (HttpStatus.SC_NOT_FOUND == httpStatusCode) {
			throw new SecProtocolException(SecProtocolException.Action.RESET, null, "Reset remote configuraiton due to [" + httpStatusCode + "]");
		}

		else if ((HttpStatus.SC_BAD_REQUEST <= httpStatusCode) && (HttpStatus.SC_INTERNAL_SERVER_ERROR > httpStatusCode)) {
			// Other client errors are ignored
		}
		else if (HttpStatus.SC_SERVICE_UNAVAILABLE == httpStatusCode) {
			// 503 is tested before the general 5xx range but yields the same WAIT; retryAfter is
			// null when the header is absent or cannot be parsed.
			throw new SecProtocolException(SecProtocolException.Action.WAIT, retryAfter, "Waiting due to HTTP Code [" + httpStatusCode + "] with duration[" + retryAfter + "] at [" + SystemTime.currentTimeMillis() + "]" );
		}
		else if ((HttpStatus.SC_INTERNAL_SERVER_ERROR <= httpStatusCode) && (HTTP_RETRY_LATER_RANGE_MAX > httpStatusCode)) {//HTTP Status code 5XX
			throw new SecProtocolException(SecProtocolException.Action.WAIT, retryAfter, "Waiting due to HTTP Code [" + httpStatusCode + "] with duration[" + retryAfter + "] at [" + SystemTime.currentTimeMillis() + "]" );
		}
		else {
			// Reached for 1xx, 3xx and codes of 600 or more; for example, 302 throws SLEEP for
			// 86400000 ms regardless of Retry-After.
			LogUtils.i("Unexpected status code [" + httpStatusCode + "]");
			throw new SecProtocolException(SecProtocolException.Action.SLEEP,
					86400000L, "Sleeping due to HTTP Code [" + httpStatusCode + "] with duration[" + retryAfter + "] at [" + SystemTime.currentTimeMillis() + "]");
		}
	}
	
	/**
	 *
	 * @param response can be NULL
	 * @return sleep duration in milliseconds taken from the Retry-After header, or {@code null} if there is none
	 */
	private static Long getSleepDuration(final Response response) {

		Long sleepDuration = null;

		if (null != response) {
			final Header retryAfterHeader = response.getRetryAfterHeader();
			if (null != retryAfterHeader) {
				try {
					// Reads the value as whole seconds, so "120" gives 120000 ms; a non-numeric
					// value such as an HTTP date throws NumberFormatException and leaves the
					// result null.
					sleepDuration = Long.valueOf(retryAfterHeader.getValue()) * SECOND;
				}
				catch (NumberFormatException nfe) {
					LogUtils.w("Unable to parse Header with value [" + retryAfterHeader.getValue()+ "]");
				}
			}
		}

		return sleepDuration;
	}
}
