/*
 * Performs one HTTP call for a connector. callWs takes the call description from the connector,
 * builds the URL, copies content type, timeout, credentials and headers into one
 * transport-parameter object, sends the request and passes the response headers, body and status
 * code to the connector's response handler. When SMAPI is enabled it also creates a request event
 * and adds version and transaction id headers. mHttpParams and requestEvent are instance fields
 * reused across calls, and mContext is set only through setContext.
 */
package com.dalvato.service.webservice.rest;

import android.content.Context;
import android.util.Log;

import com.ixvoza.lib.sec.Event;
import com.ixvoza.seclib.smapi.SmapiLog;
import com.dalvato.app.AppConfig;
import com.dalvato.http.BBasicTransportParams;
import com.dalvato.http.BHttpException;
import com.dalvato.http.BHttpUtils;
import com.dalvato.service.webservice.AWebService;
import com.dalvato.service.webservice.Authentification;
import com.dalvato.service.webservice.IWsCall;
import com.dalvato.service.webservice.IWsConnector;
import com.dalvato.service.webservice.IWsParameter;
import com.dalvato.service.webservice.IWsResponse;
import com.dalvato.service.webservice.IWsResponseHandler;
import com.dalvato.service.webservice.SimpleResponse;
import com.dalvato.tools.VersionTools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

public class RestWebService extends AWebService {
	private static final String TAG = RestWebService.class.getName() + " - ";
	protected static final String PARAM_SMAPI_TRACE_SOURCE_VERSION = "x-vf-trace-source-version";
	protected static final String PARAM_SMAPI_TRACE_TRANSACTION_ID = "x-vf-trace-transaction-id";
	/**
	 * Shared by every call: the constructor sets options common to all calls and callWs overwrites
	 * the per-call ones. Login, password and authentication mode are written only when a call
	 * supplies them, so otherwise they keep earlier values.
	 */
	private final BBasicTransportParams mHttpParams = new BBasicTransportParams();
	private Context mContext;

	/**
	 * Set in callWs when SMAPI is enabled, then read by setTransactionidInHeaders and handed to
	 * the response handler.
	 */
	Event requestEvent = null;

	public RestWebService () {

		mHttpParams.setAllowEmptyResponse(true);
		mHttpParams.setProxyManagementEnabled(true);
		// Response headers must be captured so callWs can give them to the handler through
		// getResponseHeaders.
		mHttpParams.requireResponseHeaders(true);
	}

	@Override
	public IWsResponse callWs (IWsConnector a_Connector) {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP_SRV", TAG + "callWs");
		}

		byte[] l_InDatas;
		byte[] l_OutDatas = null;

		IWsCall l_Call = a_Connector.getCall();

		String l_Url = buildUrl (l_Call);
		if (AppConfig.DEBUG) {
			Log.i("VODAFONEBACKUP_SRV", TAG + "========== ResWebService.callWs ==========");
			Log.i("VODAFONEBACKUP_SRV", TAG + "callWs url = " + l_Url);
		}

		mHttpParams.setContentType(a_Connector.getContentType());
		mHttpParams.setUserAgent(BBasicTransportParams.getUserAgent("RestWebService"));
		// Zero or a negative value keeps the transport's current timeout.
		int l_TmpTimeout = a_Connector.getConnectionTimeout();
		if (l_TmpTimeout > 0) {
			mHttpParams.setConnectionTimeout(l_TmpTimeout);
		}

		Authentification l_Auth = l_Call.getAuthentification ();
		// Mode 0 means no authentication; credentials are applied only for a nonzero mode with
		// both login and password non-null.
		if (l_Auth._mode != 0) {
			if (l_Auth._login != null && l_Auth._password != null) {
				mHttpParams.setLogin (l_Auth._login);
				mHttpParams.setPassword (l_Auth._password);
				mHttpParams.setAuthenticationMode (l_Auth._mode);
			}
		}

		if (AppConfig.DEBUG) {
			String l_HeaderKey;
			String l_HeaderValue;
			Map<String, String> l_Headers = l_Call.getHeaders();
			Iterator<String> l_KeyIter = l_Headers.keySet().iterator();
			while (l_KeyIter.hasNext()) {
				l_HeaderKey = l_KeyIter.next();
				l_HeaderValue = l_Headers.get(l_HeaderKey);
				if (AppConfig.DEBUG) {
					Log.i("VODAFONEBACKUP_SRV", TAG + "callWs header " + l_HeaderKey + " = " + l_HeaderValue);
				}
			}
		}

		// Only POST sends a body; any other method sends null, and GET carries its parameters in
		// the URL built by buildUrl.
		String l_Method = l_Call.getMethod();
		if ("POST".equals(l_Method)) {
			l_InDatas = a_Connector.buildBody();
		} else {
			l_InDatas = null;
		}

		// The event is created before the headers are set so that setTransactionidInHeaders can
		// take its transaction id.
		if (AppConfig.ENABLE_SMAPI) {
			requestEvent = SmapiLog.createRequestEventforId(mContext, l_Call.getConnectorName(), l_Url, l_InDatas,
					l_Method);
		}

		setVersionInHeaders(l_Call);
		setTransactionidInHeaders(l_Call);

		// Copied after the two SMAPI headers are added, so they are sent with the request.
		mHttpParams.setHeaders (l_Call.getHeaders());

		if (AppConfig.DEBUG) {
			if (l_InDatas != null) {
				if (AppConfig.DEBUG) {
					Log.i("VODAFONEBACKUP_SRV", TAG + "callWs body " + new String(l_InDatas));
				}
			}
			if (AppConfig.DEBUG) {
				Log.i("VODAFONEBACKUP_SRV", TAG + "==========================================");
			}
		}

		try {
			// The response headers and status code are read back from mHttpParams below; a null
			// body becomes a failure response without consulting the handler.
			l_OutDatas = BHttpUtils.getAsBytes (mContext, l_Url, mHttpParams, l_InDatas);
			if (l_OutDatas == null) {
				if (AppConfig.DEBUG) {
					Log.e("VODAFONEBACKUP_SRV", TAG + "Error retrieving data from HTTP answer!");
				}
				return SimpleResponse.getKoResponse(TAG + "Error retrieving data from HTTP answer!");
			}
		} catch (final BHttpException l_Ex) {
			// l_OutDatas is still null here, so the handler records SMAPI values with no data and
			// the exception's status code before turning the exception into a response.
			Log.e("VODAFONEBACKUP_SRV", TAG, l_Ex);
			IWsResponseHandler l_Handler = a_Connector.getResponseHandler();
			l_Handler.smapiRequestEventValues(l_Call, requestEvent, l_OutDatas, mHttpParams, l_Ex.getStatusCode());
			return l_Handler.handleHttpException(l_Ex);
		} catch (IOException l_Ex) {
			// Any other I/O error becomes a failure response carrying the exception message,
			// bypassing the handler.
			Log.e("VODAFONEBACKUP_SRV", TAG, l_Ex);
			return SimpleResponse.getKoResponse(l_Ex.getMessage());
		}

		ByteArrayInputStream l_In = new ByteArrayInputStream(l_OutDatas);

		// Order matters to the handler: headers, then body stream, then SMAPI values, and finally
		// the response decided from the status code.
		IWsResponseHandler l_Handler = a_Connector.getResponseHandler();
		l_Handler.handleHeaders (mHttpParams.getResponseHeaders());
		l_Handler.handleInput(l_In);
		l_Handler.smapiRequestEventValues(l_Call, requestEvent, l_OutDatas, mHttpParams, mHttpParams.getResponseCode());
		return l_Handler.handleHttpCode(mHttpParams.getResponseCode());

	}

	/**
	 * URL is the service base plus the optional post string, a "/" if not already ending in one,
	 * the method name, and for GET a query; e.g. base "B/", post string "p", method "m",
	 * parameters a=1 and b="x y" give "B/p/m?a=1&b=x+y". A parameter with a null name or value is
	 * logged and left out, but its "&" is still written, so a=1, null, c=2 gives "?a=1&&c=2".
	 */
	private String buildUrl (IWsCall a_Call) {
		String l_Method = a_Call.getMethod();
		StringBuilder l_Out = new StringBuilder ();
		String l_Tmp;
		if (a_Call.getUrlPostString() != null) {
			l_Tmp = getUrl(a_Call.getServiceName());
			l_Tmp = l_Tmp + a_Call.getUrlPostString().toString();
		} else {
			l_Tmp = getUrl(a_Call.getServiceName());
		}

		l_Out.append(l_Tmp);
		if (!l_Tmp.endsWith("/")) {
			l_Out.append("/");
		}
		l_Out.append(a_Call.getMethodName());
		if ("GET".equals(l_Method) && a_Call.getParameterCount() > 0) {
			l_Out.append("?");
			boolean l_First = true;
			Iterator<IWsParameter> l_Iter = a_Call.getParameters().iterator();
			while (l_Iter.hasNext()) {
				IWsParameter l_Param = l_Iter.next();
				if (l_First) {
					l_First = false;
				} else {
					l_Out.append("&");
				}

				if (l_Param.getName() != null && l_Param.getValue() != null) {
					l_Out.append(l_Param.getName()).append("=").append(URLEncoder.encode (l_Param.getValue()));
				} else {
					Log.e("VODAFONEBACKUP", TAG + "param.getName() " + l_Param.getName() + " param.getValue() " + l_Param.getValue());
				}
				
			}
		}

		return l_Out.toString();
	}

	/**
	 * Takes Object and casts, so an argument that is not a Context throws ClassCastException.
	 */
	public void setContext (Object a_Context) {
		mContext = (Context) a_Context;
	}

	/**
	 * The version name comes from mContext, so the context must already be set when SMAPI is
	 * enabled.
	 */
	public void setVersionInHeaders(IWsCall a_Call) {
		if (AppConfig.ENABLE_SMAPI) {
			// Add version of client : param x-vf-trace-source-version
			a_Call.addHeader(PARAM_SMAPI_TRACE_SOURCE_VERSION, VersionTools
					.getVersionName(mContext));
		}
	}

	/**
	 * Depends on requestEvent created earlier in callWs; without an event no transaction id header
	 * is added.
	 */
	public void setTransactionidInHeaders(IWsCall a_Call) {
		if (AppConfig.ENABLE_SMAPI && requestEvent != null) {
			// x-vf-trace-transaction-id
			a_Call.addHeader(PARAM_SMAPI_TRACE_TRANSACTION_ID,
					requestEvent.getTransactionId());
			if (AppConfig.DEBUG) {
				Log.d("VODAFONEBACKUP_SRV", TAG + "requestEvent.getTransactionId()="
						+ requestEvent.getTransactionId());
			}
		}
	}

}
