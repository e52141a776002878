/*
 * A BHttpException subtype whose constructors only pass the error type and optional message to the
 * parent.
 */
package com.dalvato.http;

public class HttpRedirectException extends BHttpException {
	private static final long serialVersionUID = 2L;

	public HttpRedirectException(int a_ErrorType, String arg0)
	{
		super(a_ErrorType, arg0);
	}

	public HttpRedirectException(int a_ErrorType)
	{
		super(a_ErrorType);
	}
}
