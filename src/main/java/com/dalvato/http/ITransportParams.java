/*
 * Declares the settings an HTTP transport reads and the hooks it calls around a request: user
 * agent, content type, retries, timeouts, size limits, authentication, cookies, and the response
 * code and headers handed back through setters.
 */
package com.dalvato.http;

import android.content.Context;

import java.util.Map;

/**
 * Parameters and callbacks used to set up an HTTP transport.
 */
public interface ITransportParams 
{
	/**
	 * Values for transportType(), with 0 meaning any transport.
	 */
	public static final int TRANSPORT_ANY		= 0;
	public static final int TRANSPORT_WIFI		= 1;
	public static final int TRANSPORT_CELLULAR	= 2;
	
	/**
	 * Authentication kinds, with 0 meaning none.
	 */
	public static final int AUTHENTICATION_NONE		= 0;
	public static final int AUTHENTICATION_BASIC	= 1;
	public static final int AUTHENTICATION_DIGEST	= 2;
	
	public String getUserAgent();
	public int transportType();

	public String getContentType();

	public boolean getForcePOST();
	public boolean getForcePUT();
	
	public boolean allowsEmptyResponse();
	
	public boolean isCompressionEnabled();
	public boolean areCookiesEnabled();
	public boolean requireResponseHeaders();
	public boolean isProxyManagementEnabled();
	
	public int getMaxAuthAttempts();
	public int getResponseCode();
	public Map getResponseHeaders();
	
	/**
	 * Connections are typed as Object here, so each implementation works with its own concrete
	 * connection type.
	 */
	public boolean			allowRetryNow(Context a_Context, Object a_Connection);
	public long 			getRoundTripTime();
	public int				getMaxSize();
	public int				getMaxSizeWifi();
	public int				getConnectionRetries();
	public int				getConnectionTimeout();
	public int				getConnectionTimeoutWifi();
	public int				getRetryDelay();
	public int				getSocketTimeout();
	
	public Map				getHeaders();
	
	public void				setupAuthentication(Context a_Context, Object a_Connection);
	public void				setupRequest(Context a_Context, String a_Url);
	/**
	 * Only this hook declares BHttpException, so it is where a response code can turn into a
	 * transport error.
	 */
	public void				setupResponse(Context a_Context, Object a_Connection, int a_ResponseCode) throws BHttpException;
	
	public void				setCookies(Context a_Context, Object a_Connection);
	public void				saveCookies(Context a_Context);
	public void				loadCookies(Context a_Context);
	
	public void				setResponseHeaders(Map a_Headers);
	public void setUpRoundTripTime(long l);
}
