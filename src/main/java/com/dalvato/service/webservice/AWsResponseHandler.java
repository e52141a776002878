/*
 * Default, mostly empty implementation of the response handler contract, so subclasses override
 * only the steps they need. Left as is, it judges a reply by HTTP status alone, treats every
 * transport exception as a failure and ignores the body and headers.
 */
package com.dalvato.service.webservice;

import android.content.Context;
import android.content.Intent;

import com.ixvoza.lib.sec.Event;
import com.dalvato.http.BBasicTransportParams;
import com.dalvato.http.BHttpException;

import java.io.InputStream;
import java.util.Map;

// implémentations de l'interface IWsResponseHandler pour ne pas avoir à tout implémenter.
public abstract class AWsResponseHandler implements IWsResponseHandler {

	public void init() {
	}
	
	public IWsResponse handleHttpCode(int httpCode) {
		IWsResponse response;
		// Only exactly 200 counts as OK. For example, 201 or 204 yield the KO response;
		// HttpCodeResponseHandler overrides this to compare against a configured code.
		if (200 == httpCode) {
			response = SimpleResponse.getOkResponse();
		} else {
			response = SimpleResponse.getKoResponse();
		}
		return response;
	}

	public IWsResponse handleHttpException(BHttpException aHttpException) {
		// Every exception, whatever its type, maps to KO.
		return SimpleResponse.getKoResponse();
	}

	public void handleInput(InputStream input) {
	}

	public void handleHeaders(Map headers) {
	}

	@Override
	public void fillResponse(Intent response) {
	};

	@Override
	public void smapiRequestEventValues(IWsCall call, Event request,
			byte[] outData, BBasicTransportParams httpParams,
			int responseCode) {
	}

	@Override
	public void callSmapiRequestEvents(Context context) {
	}
}
