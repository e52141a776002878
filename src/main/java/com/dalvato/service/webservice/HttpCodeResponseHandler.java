/*
 * Judges a reply OK only when its HTTP status equals a configured code.
 */
package com.dalvato.service.webservice;

public class HttpCodeResponseHandler extends AWsResponseHandler {
	/**
	 * Stays 0 until setExpectedHttpCode is called, so an unset handler reports every real status
	 * as KO.
	 */
	private int expectedHttpCode;

	@Override
	public IWsResponse handleHttpCode(int httpCode) {
		IWsResponse response;
		if (expectedHttpCode == httpCode) {
			response = SimpleResponse.getOkResponse();
		} else {
			response = SimpleResponse.getKoResponse();
		}
		return response;
	}

	public void setExpectedHttpCode(int expectedHttpCode) {
		this.expectedHttpCode = expectedHttpCode;
	}
}
