package com.dalvato.http;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.tools.IoUtils;
import com.dalvato.utils.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class manages HTTP connection and requests
 */
public class BHttpUtils
{
	static private final String TAG = BHttpUtils.class.getSimpleName() + " - ";

	private static final int HTTP_TIME_OUT = 30 * 1000; // milliseconds

	// Constants used for POST requests
	private static final String POST_BOUNDARY =  "--------------------------------boundary";	
	/**
	 * Each form part opens with two dashes plus the boundary; the closing marker at the end of the
	 * body adds two more dashes after it.
	 */
	private static final byte[] POST_SEPARATOR = ( "--" + POST_BOUNDARY + "\r\n").getBytes();
	private static final byte[] POST_CR_LF = ( "\r\n").getBytes();

	/**
	 * Return answer page http content in string result for given URL (HTTP GET).
	 * @param a_Url URL address String.
	 * @param aUserAgent User-Agent of the request.
	 * @return page html content as string.
	 * @throws IOException if an I/O error occurs.
	 */
	public static String get(String a_Url, String aUserAgent)
	throws IOException 
	{
		// Stays empty when the response is null or has no bytes, so callers never receive null.
		String sResult = "";

		byte[] result = getAsBytes(a_Url, aUserAgent);
		if (result != null && result.length > 0)
		{
			// Decodes with the platform default charset, so a non-default charset in the response
			// is not honoured.
			sResult = new String(result, 0, result.length);
		}

		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "GET result: " +  sResult);
		return sResult;
	}

	/**
	 * Return answer HTTP content in byte array for given URL (HTTP GET).
	 * @param a_Url URL address String
	 * @param aUserAgent User-Agent of the request
	 * @return answer content as byte array.
	 * @throws IOException if an I/O error occurs.
	 */
	public static byte[] getAsBytes(String a_Url, String aUserAgent)
	throws IOException
	{
		return getAsBytes(a_Url, aUserAgent, null);
	}

	/**
	 * Return answer HTTP content in byte array for given URL (HTTP POST).
	 * @param a_Url URL address String
	 * @param aUserAgent User-Agent of the request
	 * @param a_PostData Content of HTTP POST request
	 * @return answer content as byte array.
	 * @throws IOException if an I/O error occurs.
	 */
	public static byte[] getAsBytes(String a_Url, String aUserAgent, byte[] a_PostData)
	throws IOException
	{
		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "GET " + a_Url + (aUserAgent == null ? "" : " (with userAgent=" + aUserAgent + ")"));

		byte[] result = null;
		BBasicTransportParams httpParams = new BBasicTransportParams();
		if(!TextUtils.isEmpty(aUserAgent))
		{
			httpParams.setUserAgent(aUserAgent);
		}
		else
		{
			// An empty User-Agent is set explicitly rather than left unset when none is given.
			httpParams.setUserAgent("");
		}
		httpParams.setContentType("");
		// Allows an empty response body without treating it as an error.
		httpParams.setAllowEmptyResponse(true);
		httpParams.setConnectionRetries(3);
		httpParams.setConnectionTimeout(HTTP_TIME_OUT);
		// No context is passed, so the connection is created without one.
		result = getAsBytes(null , a_Url, httpParams, a_PostData);

		return result;
	}

	public static byte[] getAsBytes(Context aContext, String a_Url, ITransportParams a_Params, byte[] a_PostData)
	throws IOException
	{
		byte[] result = null;

		// A new connection is created for every call; nothing is reused between requests.
		BHttpConnection manager = BConnectionFactory.createConnection(aContext, null, a_Params);
		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + a_Url);
		int nResultLen = 0;
		try 
		{
			nResultLen = manager.sendRequest(a_Url, a_PostData);
		} 
		catch (BHttpException e)
		{
			if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "BHttpException: ", e);
			// The exception is rethrown unchanged here, while the multipart post wraps it in a
			// plain IOException.
			throw e;
		}

		// Any result of 32 KB or more is dropped and null is returned, with no exception; callers
		// must handle a null result.
		if (nResultLen < (32 * 1024) ) // 32K maximum response
		{
			result = manager.getResult();

			if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "GET result (bytes): " + nResultLen);
		} 
		else 
		{
			if (AppConfig.DEBUG) Log.e("VODAFONEBACKUP", TAG + "Error! The answer data is too big! Size(bytes):" + nResultLen);
		}

		return result;
	}

	/**
	 * Send an HTTP POST request with binary data, and return answer data as string.
	 * @param a_Url POST URL
	 * @param a_Data POST binary data
	 * @return answer content as UTF-encoded string.
	 * @throws IOException if an I/O error occurs.
	 */
	public static String post(String a_Url, byte[] a_Data)
	throws IOException
	{
		String sResult = "";

		// A null User-Agent falls through to the empty User-Agent set in getAsBytes.
		byte[] result = getAsBytes(a_Url, null, a_Data);
		if (result != null && result.length > 0)
		{
			sResult = new String(result, 0, result.length);
		}

		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "POST result: " +  sResult);
		return sResult;
	}

	/**
	 * Send an HTTP POST request with key-value parameters and binary data, and return answer data as string.
	 * @param 	urlBase 			POST URL
	 * @param 	a_Params 			HTTP POST parameters (key-value pairs)
	 * @param 	fileData 			Binary data to send
	 * @param 	aUserAgent 			Optional User-Agent
	 * @return 						answer content as UTF-encoded string.
	 * @throws IOException 			if an I/O error occurs.
	 */
	public static String post(String urlBase, Map a_Params, InputStream fileData
			, String fileContentType, String fileParameterName, String fileName, String aUserAgent
			, String login, String password)
	throws IOException
	{
		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "POST " + urlBase + ", params=" + a_Params + (aUserAgent == null ? "" : " (with userAgent=" + aUserAgent + ")"));

		BBasicTransportParams httpParams = new BBasicTransportParams();
		httpParams.setConnectionTimeout(HTTP_TIME_OUT);
		// The Content-Type must name the same boundary that separates the parts of the body, or
		// the server cannot split them.
		httpParams.setContentType("multipart/form-data; boundary=" + POST_BOUNDARY);
		// The User-Agent is passed through as given, even when null or empty.
		httpParams.setUserAgent(aUserAgent);
		httpParams.setConnectionRetries(3);

		return post(urlBase, httpParams, a_Params, fileData, fileContentType, fileParameterName, fileName, login, password);
	}	

	/**
	 * Send an HTTP POST request with key-value parameters and binary data, and return answer data as string.
	 * @param 	urlBase 			POST URL
	 * @param 	httpParams 			Transport parameters of the request
	 * @param 	a_Params 			HTTP POST parameters (key-value pairs)
	 * @param 	fileData 			Binary data to send
	 * @return						answer content as UTF-encoded string.
	 * @throws IOException 			if an I/O error occurs.
	 */
	public static String post(String urlBase, BBasicTransportParams httpParams, Map a_Params, InputStream fileData
			, String fileContentType, String fileParameterName, String fileName
			, String login, String password)
	throws IOException
	{
		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "POST " + urlBase + ", params=" + a_Params + ")");

		Map headerData = new HashMap();
		// Basic auth is added only when login is non-null; a null password becomes the text "null"
		// in the credentials.
		if(login != null)
		{
			final String loginInfo = login + ":" + password;
			final String encooded = new String(Base64.encodeBase64(loginInfo.getBytes()));

			headerData.put("Authorization", "Basic " + encooded);
		}
		String sResult = "";

		// Overwrites any content type already in httpParams so it always matches the multipart
		// body built below.
		httpParams.setContentType("multipart/form-data; boundary=" + POST_BOUNDARY);
		BHttpConnection manager = BConnectionFactory.createConnection(null, null, httpParams);

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

		if(a_Params != null)
		{
			Iterator iter = a_Params.entrySet().iterator();
			Map.Entry entry = null;

			while(iter.hasNext())
			{
				entry = (Map.Entry)iter.next();
				outputStream.write(POST_SEPARATOR);
				outputStream.write(("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n\r\n").getBytes("utf-8"));
				// Each value is cast to String, so a non-String value throws ClassCastException.
				outputStream.write(((String)entry.getValue()).getBytes("utf-8"));
				outputStream.write(POST_CR_LF);
			}
		}
		if(fileData != null)
		{
			outputStream.write(POST_SEPARATOR);
			outputStream.write(("Content-Disposition: form-data; name=\"" 
					+ (fileParameterName == null ? "data" : fileParameterName) + "\"; filename=\"" 
					+ (fileName == null ? "data" : fileName) + "\"\r\n").getBytes("utf-8"));	
			if(fileContentType != null)
			{
				outputStream.write(("Content-Type: " + fileContentType + "\r\n").getBytes("utf-8"));
			}
			outputStream.write(("\r\n").getBytes("utf-8"));

			// The whole stream is copied into memory before sending, so body size is limited by
			// available heap.
			long length = IoUtils.copy(fileData, outputStream);
			if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "POST fileData length: " + length + " bytes");

			// The closing boundary ends the body after the file part, or after the last parameter
			// when there is no file part.
			outputStream.write(("\r\n--" + POST_BOUNDARY + "--\r\n").getBytes("utf-8")); // very important to mark the end of the post !!!
		}
		else if(a_Params != null && !a_Params.isEmpty())
		{
			outputStream.write(("--" + POST_BOUNDARY + "--\r\n").getBytes("utf-8"));
		}

		outputStream.flush();
		byte[] postData = outputStream.toByteArray();
		outputStream.close();
		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "GET " + urlBase + ")");

		byte[] result = null;
		int nResultLen = 0;
		try 
		{
			nResultLen = manager.sendRequest(urlBase, postData);
		} 
		catch (BHttpException e)
		{
			if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "BHttpException: " + e.getMessage());
			throw new IOException(e.getMessage());
		}

		// Unlike getAsBytes, no size limit is applied to the response.
		result = manager.getResult();
		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "GET result (bytes): " + nResultLen);

		if (result != null && nResultLen > 0)
		{
			sResult = new String(result, 0, result.length);
		}

		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "POST result: " +  sResult);
		return sResult;
	}
	
	public static String post(String a_Url, BBasicTransportParams httpParams)
	throws IOException
	{
		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "POST " + a_Url + ")");

		// Sends only the content type and closing-free empty body, since no params or file are
		// given.
		return post(a_Url, httpParams, null, null, null, null, null, null, null);
	}
}
