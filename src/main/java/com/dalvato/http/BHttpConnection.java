/*
 * Sends one HTTP request per send() call through Apache HttpClient and turns the status and body
 * into a result buffer or a typed BHttpException. initConnection must run first: it builds
 * _Client, and _registry when certificate checking is on, with proxy, timeouts and protocol
 * settings. The instance registers itself as the client's redirect handler and response
 * interceptor, so redirects are not followed; process stores the Location value and send reports
 * it as an HttpRedirectException. Request and response bodies can also be written to numbered
 * files on external storage, paired by a persisted counter.
 */
package com.dalvato.http;

import android.content.Context;
import android.net.Proxy;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.sync.client.config.AndroidDBLogger;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.utils.BSyncDBLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.ProtocolException;
import org.apache.http.StatusLine;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

public class BHttpConnection extends BAbstractHttpConnection implements
		RedirectHandler, HttpResponseInterceptor {

	private static final String TAG = "BHttpConnection - ";

	private static final String REDIRECT_HEADER = "Location";

	private int _offset;
	private int _size;
	private int _packageCount;
	private int _packagePos;
	/**
	 * Null until initConnection runs; send and getClient depend on it.
	 */
	protected DefaultHttpClient _Client;
	/**
	 * Starts as the buffer given to the constructor and is replaced when setWritableBuffer is
	 * called with true.
	 */
	private byte[] _response;
	/**
	 * Holds the body of a non-2xx response, used to build the exception message in send.
	 */
	private byte[] _error;

	/**
	 * Set by send when request logging is on and reused by logPacket, so a request file and its
	 * response file share a number.
	 */
	private int _packetCounter;
	/**
	 * The request in flight during send, kept so closeHttpConnection can abort it; the finally
	 * block in send resets it to null.
	 */
	private HttpRequestBase _nativeRequest;
	/**
	 * Filled by process from the Location header of a 301, 302 or 307 response.
	 */
	private String mRedirectUrl;

	SSLSocketFactory _socketFactory;
	/**
	 * Only created when certificate checking is on; send registers the http and https schemes in
	 * it for each request's port.
	 */
	SchemeRegistry _registry;

	public BHttpConnection(Context aContext, byte[] a_Buffer,
			ITransportParams a_HttpParams) {
		super(aContext, a_HttpParams);
		_response = a_Buffer;
	}

	@Override
	public void initConnection() {
		super.initConnection();
		HttpParams httpParams = new BasicHttpParams();
		// With no context the proxy check always runs; with a context it runs only when the
		// network is not Wi-Fi.
		boolean bCheckProxy = true;
		if (_context != null) {
			bCheckProxy = !PhoneStateManager.isWifiNetWork(_context);
		}
		if (bCheckProxy && isProxyManagementEnabled()) {

			String proxyHost = Proxy.getDefaultHost();
			int proxyport = Proxy.getDefaultPort();
			// The system proxy is used only if it has a non-empty host and a positive port.
			if (!TextUtils.isEmpty(proxyHost) && (proxyport > 0)) {
				if (AppConfig.DEBUG) {
					AndroidDBLogger
							.debug("BHttpConnection use proxy : " + proxyHost
									+ " proxy port " + proxyport);
				}
				HttpHost proxy = new HttpHost(proxyHost, proxyport);
				httpParams.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
			}
		}
		// The connection timeout comes from the transport params when present, otherwise it falls
		// back to the socket timeout.
		HttpConnectionParams.setConnectionTimeout(httpParams,
				_httpParams != null ? _httpParams.getConnectionTimeout()
						: getSocketTimeout());
		HttpConnectionParams.setSoTimeout(httpParams, getSocketTimeout());
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
		// Turning off Expect: 100-continue sends the body at once without waiting for an interim
		// 100 response.
		httpParams.setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE,
				false);

		if (!AppConfig.DISABLE_SSL_CERTIFICATE_CHECK) {
			this._registry = new SchemeRegistry();

			ClientConnectionManager cm = new ThreadSafeClientConnManager(
					httpParams, _registry);
			_Client = new DefaultHttpClient(cm, httpParams);
		} else {
			_Client = new DefaultHttpClient(httpParams);
			// Retries up to 5 times; false means a request whose body was already sent is not
			// retried.
			_Client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(5, false));
		}
	}

	@Override
	protected Object getClient() {
		return _Client;
	}

	@Override
	public byte[] getResult() {
		return _response;
	}

	public byte[] getError() {
		return _error;
	}

	@Override
	protected void closeHttpConnection() {
		if (_nativeRequest != null)
			_nativeRequest.abort();
	}

	@Override
	protected void addHTTPHeaderField(String a_Name, String a_Value) {
		// Needs a non-null _nativeRequest, so it only works inside send after the request object
		// is created.
		_nativeRequest.setHeader(a_Name, a_Value);
	}
	
	public static void removeAllCookies(Context aContext) {
		// Passes a new client made just for this call, not one built by initConnection.
		new BCookiesManager().removeAllCookies(aContext, new DefaultHttpClient());
	}

	@Override
	protected int send(String a_Url, byte[] a_Data) throws IOException,
			BHttpException {
		int bytesRead = 0;
		try {
			// A stopped connection returns 0 bytes before building any request.
			if (_stop)
				return 0;
			int postLen = 0;

			if (a_Data != null && a_Data.length > 0) {
				postLen = a_Data.length;
				if (AppConfig.LOG_HTTP_PACKETS) {
					try {
						_packetCounter = getNextPacketCounter();

						File folder = new File(Environment
								.getExternalStorageDirectory().getPath(),
								"phonebackup");
						if (!folder.exists()) {
							folder.mkdir();
						}
						if (AppConfig.DEBUG)
							AndroidDBLogger
									.debug("BHttpConnection.send(): logging client request "
											+ _packetCounter);
						// The counter is padded to three digits, e.g. packet 7 is written as
						// logClient_007.wbxml under the phonebackup folder.
						FileOutputStream tmp = new FileOutputStream(getFile(
								"logClient", _packetCounter));
						tmp.write(a_Data);
						tmp.close();
					} catch (IOException e) {
						if (AppConfig.DEBUG)
							AndroidDBLogger.error(e);
					}
				}
			}
			// Forced PUT takes priority; otherwise any body or forced POST gives POST, and only an
			// empty body without forcing gives GET. A PUT or POST with no data gets no entity.
			if ((_httpParams != null) && (_httpParams.getForcePUT()))
				_nativeRequest = new HttpPut(a_Url);
			else if ((postLen > 0)
					|| ((_httpParams != null) && (_httpParams.getForcePOST())))
				_nativeRequest = new HttpPost(a_Url);
			else {
				postLen = 0;
				_nativeRequest = new HttpGet(a_Url);
			}
			// Sets the read timeout on the request itself as well as on the client.
			_nativeRequest.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, getSocketTimeout());
			// Runs after the request object exists because addHTTPHeaderField writes into
			// _nativeRequest.
			setHTTPHeaderFields(postLen);
			_sizeSent += postLen;

			if (postLen > 0) {
				((HttpEntityEnclosingRequestBase) _nativeRequest)
						.setEntity(new ByteArrayEntity(a_Data));
			}

			HttpResponse httpResponse;
			URI uri;
			long startTime;
			try {
				// Registered on every call so process can capture redirect targets and
				// getLocationURI/isRedirectRequested stop the client from following them.
				_Client.addResponseInterceptor(this);
				_Client.setRedirectHandler(this);
				uri = _nativeRequest.getURI();
				int port;
				String scheme;

				port = uri.getPort();
				scheme = uri.getScheme();

				startTime = System.currentTimeMillis();
				if (!AppConfig.DISABLE_SSL_CERTIFICATE_CHECK) {
					HttpHost host;
					if (scheme.equalsIgnoreCase("https")) {
						if (port == -1) {
							port = 443;
						}
						_registry
								.register(new Scheme("https",
										SSLSocketFactory.getSocketFactory(),
										port));
						_registry
								.register(new Scheme("http",
										PlainSocketFactory.getSocketFactory(),
										port));

						if (AppConfig.DEBUG)
							Log.d("ACMEBACKUP", TAG + "send scheme & port => "
									+ scheme + " : " + port);
						host = new HttpHost(uri.getHost(), port, scheme);
						httpResponse = _Client.execute(host, _nativeRequest);

					} else {
						// Plain http with no port becomes 80 before registering the scheme.
						if (port == -1) {
							port = 80;
						}
						_registry.register(new Scheme("http",
								PlainSocketFactory.getSocketFactory(), port));
						httpResponse = _Client.execute(_nativeRequest);
					}
				} else {

					// Without certificate checking, only https with no explicit port gets an
					// explicit host on 443; every other URL executes as is.
					if (scheme.equalsIgnoreCase("https") && (port == -1)) {

						if (AppConfig.DEBUG)
							Log.d("ACMEBACKUP", TAG + "send scheme & port => "
									+ scheme + " : " + port);
						HttpHost host = new HttpHost(uri.getHost(), 443, scheme);
						httpResponse = _Client.execute(host, _nativeRequest);
					} else {
						httpResponse = _Client.execute(_nativeRequest);
					}
				}
			} catch (SSLException ex) {
				android.util.Log.e("ACMEBACKUP_SRV", TAG
						+ "send() SSLException.", ex);
				// SSL failures use code 28, the same number as SSL_PEER_UNVERIFIED_ERROR.
				throw new SyncException(28, ex.toString());
			} catch (Exception ex) {
				// Any other failure while executing becomes CONNECTION_ERROR.
				android.util.Log.e("ACMEBACKUP_SRV", TAG
						+ "send() Exception.", ex);
				throw new BHttpException(BHttpException.CONNECTION_ERROR,
						ex.toString());
			}

			// Checked again after the response arrives, so a stop during the request discards the
			// body and returns 0.
			if (_stop)
				return 0;
			long roundTripTime = System.currentTimeMillis() - startTime;
			StatusLine status = httpResponse.getStatusLine();
			HttpEntity entity = httpResponse.getEntity();

			String encoding = null;
			Header header = entity.getContentEncoding();
			if (header != null)
				encoding = header.getValue();
			String contentSize = null;
			// A custom contentSize response header is passed to readResponse alongside the entity
			// length and encoding.
			header = httpResponse.getFirstHeader("contentSize");
			if (header != null)
				contentSize = header.getValue();

			if (status != null) {
				int ret = status.getStatusCode();
				if (AppConfig.DEBUG) {
					android.util.Log.d("ACMEBACKUP_SRV", TAG
							+ "Response code has been get = " + ret);
				}

				// Round-trip time and status are passed to the params before any status check, so
				// they are recorded for failed responses too.
				if (_httpParams != null) {
					_httpParams.setUpRoundTripTime(roundTripTime);
					_httpParams.setupResponse(getContext(), getClient(), ret);
					// Response headers are copied only when the params ask for them or cookies are
					// enabled.
					if (_httpParams.requireResponseHeaders()
							|| _httpParams.areCookiesEnabled()) {
						setResponseHTTPHeaderFields(httpResponse);
					}
				}

				// Any status outside 200–299 reads the body with the error flag, aborts the
				// request and always ends in a throw.
				if (ret < 200 || ret >= 300) {
					if (AppConfig.DEBUG)
						android.util.Log.d("ACMEBACKUP_SRV", TAG
								+ "Http retcode : " + ret);
					InputStream responseContent = entity.getContent();
					readResponse(responseContent,
							(int) entity.getContentLength(), contentSize,
							encoding, false); // read error response
					_nativeRequest.abort();
					_nativeRequest = null;
					String sError = "";
					if (_error != null)
						sError = new String(_error);

					// A redirect is reported only if process captured a Location; a 302 without
					// one falls through to the generic CONNECTION_ERROR with status 302.
					if (mRedirectUrl != null
							&& (ret == HttpStatus.SC_TEMPORARY_REDIRECT
									|| ret == HttpStatus.SC_MOVED_TEMPORARILY || ret == HttpStatus.SC_MOVED_PERMANENTLY)) {
						throw new HttpRedirectException(
								BHttpException.HTTP_REDIRECT, mRedirectUrl);

					} else if (ret == HttpStatus.SC_UNAUTHORIZED) {
						// A 401 is reported with the generic CONNECTION_ERROR type, carrying
						// status 401 and the error body.
						throw new BHttpException(
								BHttpException.CONNECTION_ERROR, ret,
								"Commnunication error: " + ret + ", content="
										+ sError);
					} else if (ret == HttpStatus.SC_FORBIDDEN) {
						throw new BHttpException(
								BHttpException.FORBIDDEN,
								ret,
								"Forbidden (" + ret + ") , content=" + sError);

					} else if (ret == HttpStatus.SC_PRECONDITION_FAILED) {
						throw new BHttpException(
								BHttpException.PRECONDITION_FAILED,
								ret,
								"PRECONDITION_FAILED (" + ret + ") , content="
										+ sError);

					} else if (ret == HttpStatus.SC_INTERNAL_SERVER_ERROR
							|| ret == HttpStatus.SC_BAD_GATEWAY
							|| ret == HttpStatus.SC_SERVICE_UNAVAILABLE
							|| ret == HttpStatus.SC_GATEWAY_TIMEOUT) {
						throw new BHttpException(
								BHttpException.HTTP_CONNECTION_ERROR,
								ret,
								"Forbidden (" + HttpStatus.SC_INTERNAL_SERVER_ERROR + ", "
										+ HttpStatus.SC_BAD_GATEWAY + ", " 
										+ HttpStatus.SC_SERVICE_UNAVAILABLE + ", "
										+ HttpStatus.SC_GATEWAY_TIMEOUT + "), content="
										+ sError);
					}
					// Every other non-2xx status, e.g. 404, ends here.
					throw new BHttpException(
							BHttpException.CONNECTION_ERROR, ret,
							"Commnunication error: " + ret + ", content="
									+ sError);
				}
			}
			onRequestSuccess();

			InputStream responseContent = entity.getContent();
			// read valid response
			bytesRead = readResponse(responseContent,
					(int) entity.getContentLength(), contentSize, encoding, true);
		} catch (BHttpException e) {
			throw e;
		} catch (IOException e) {
			android.util.Log.e("ACMEBACKUP_SRV", TAG
					+ "IOException", e);
			throw new BHttpException(BHttpException.CONNECTION_NO_RETRY, e
					.toString());
		} catch (Throwable e) {
			android.util.Log.e("ACMEBACKUP_SRV", TAG
					+ "UnknownException.", e);
			throw new BHttpException(BHttpException.CONNECTION_ERROR,
					e.toString());
		} finally {
			if (AppConfig.DEBUG)
				android.util.Log.d("ACMEBACKUP_SRV", TAG
						+ "BHttpConnection.send(): bytesRead = " + bytesRead);
			_nativeRequest = null;
		}
		return bytesRead;
	}

	@Override
	protected byte[] getReadableBuffer(boolean a_bNoError) {
		// Only the success buffer is exposed; asking for the error side returns null.
		return a_bNoError ? _response : null;
	}

	@Override
	protected void setWritableBuffer(boolean a_bNoError, byte[] buffer) {
		if (a_bNoError) {
			_response = buffer;
		} else {
			_error = buffer;
		}
	}

	private int getNextPacketCounter() {
		// The counter is kept in preferences, starts at 1 and is increased on each call, so
		// numbering continues across runs.
		int n = PreferencesManager.getInt(_context,
				PreferencesManager.PREFS_SRV_NAME, "httppacketcounter", 1);
		PreferencesManager.setInt(_context,
				PreferencesManager.PREFS_SRV_NAME, "httppacketcounter", n + 1);
		return n;
	}

	private File getFile(String a_Prefix, int a_PacketCounter) {
		// %1$03d pads to at least three digits: 7 gives 007, while 1234 stays 1234.
		String s = String.format("%1$03d", a_PacketCounter);
		return new File(Environment.getExternalStorageDirectory(),
				"phonebackup/" + a_Prefix + "_" + s + ".wbxml");

	}

	protected int getOffset() {
		return _offset;
	}

	protected int getSize() {
		return _size;
	}

	protected int getPacketCount() {
		return _packageCount;
	}

	protected int getPacketPos() {
		return _packagePos;
	}

	/**
	 * Redirects are never followed by the client; always returns null.
	 */
	public URI getLocationURI(HttpResponse response, HttpContext context)
			throws ProtocolException {
		if (AppConfig.VERBOSE)
			BSyncDBLogger.debug("BHttpConnection getLocationURI return null");
		return null;
	}

	/**
	 * Redirects are never followed by the client; the redirect target is
	 * captured in {@link #process} and reported to the caller instead.
	 * 
	 * @return always {@code false}
	 */
	public boolean isRedirectRequested(HttpResponse response,
			HttpContext context) {
		if (AppConfig.VERBOSE)
			BSyncDBLogger.debug("BHttpConnection isRedirectRequested return false");
		return false;
	}

	/**
	 * Remembers the Location header of a redirect response.
	 */
	public void process(HttpResponse response, HttpContext context)
			throws HttpException, IOException {
		if (AppConfig.VERBOSE)
			BSyncDBLogger.debug("BHttpConnection process response");
		// Sees every response because the instance is a response interceptor; only 307, 302 and
		// 301 are acted on.
		final int status = response.getStatusLine().getStatusCode();
		if (status == HttpStatus.SC_TEMPORARY_REDIRECT
				|| status == HttpStatus.SC_MOVED_TEMPORARILY
				|| status == HttpStatus.SC_MOVED_PERMANENTLY) {
			if (AppConfig.DEBUG)
				BSyncDBLogger.debug("BHttpConnection process redirect response");
			final Header locationHeader = response
					.getFirstHeader(REDIRECT_HEADER);
			// A redirect without a Location header leaves any earlier mRedirectUrl as it was.
			if (locationHeader != null) {
				mRedirectUrl = locationHeader.getValue();
				if (AppConfig.DEBUG)
					BSyncDBLogger.debug("BHttpConnection process redirect url is "
							+ mRedirectUrl);
			}
		}
	}

	/**
	 * Called only when _httpParams is non-null. Repeated header names keep the last value, and a
	 * response with no headers leaves the params unchanged.
	 */
	protected void setResponseHTTPHeaderFields(HttpResponse response) {
		Map<String, String> outputHeaders;
		Header[] aOutHeaders = response.getAllHeaders();
		if (aOutHeaders != null && aOutHeaders.length > 0) {
			outputHeaders = new HashMap<String, String>();
			for (int i = 0; i < aOutHeaders.length; i++) {
				Header h = aOutHeaders[i];
				outputHeaders.put(h.getName(), h.getValue());
			}
			_httpParams.setResponseHeaders(outputHeaders);
		}
	}

	@Override
	protected void logPacket(int bytesRead, byte[] buffer) {
		try {
			// Uses the counter set by send, so the server reply for request 7 goes to
			// logServeur_007.wbxml; only the first bytesRead bytes are written.
			FileOutputStream tmp = new FileOutputStream(getFile("logServeur",
					_packetCounter));
			tmp.write(buffer, 0, bytesRead);
			tmp.close();
		} catch (IOException e) {
			if (AppConfig.DEBUG)
				AndroidDBLogger.error(e);
		}
	}
}
