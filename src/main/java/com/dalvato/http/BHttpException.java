/*
 * IOException carrying a numeric error type, an optional HTTP status code and optional error
 * content, so callers can branch on getExceptionType instead of the message.
 */
package com.dalvato.http;

import java.io.IOException;

public class BHttpException extends IOException {
	/**
	 * Error type codes passed to the constructors and returned by getExceptionType.
	 */
	public static final int CONNECTION_ERROR = 16;
	public static final int CONNECTION_TIME_OUT = 22;
	public static final int CONNECTION_NO_RETRY = 23;
	public static final int HTTP_REDIRECT = 24;
	public static final int UNAUTHORIZED = 25;
	public static final int FORBIDDEN = 26;
	public static final int HTTP_CONNECTION_ERROR = 27;
	public static final int SSL_PEER_UNVERIFIED_ERROR = 28;
	public static final int PRECONDITION_FAILED = 29;
	
	/**
	 * Stays 0 with the one-argument constructor and is -1 with the type-and-message constructor.
	 */
	private int _nStatusCode;
	private String _errorContent;
	private int _exceptionType;

	public BHttpException(int a_ErrorType) {
		super();
		_exceptionType = a_ErrorType;
		// Every constructor except the last sets empty content, so getErrorContent is non-null
		// unless null is passed explicitly.
		_errorContent = new String();
	}
	
	public BHttpException(int a_ErrorType, int a_StatusCode) {
		super();
		_exceptionType = a_ErrorType;
		_nStatusCode = a_StatusCode;
		_errorContent = new String();
	}

	public BHttpException(int a_ErrorType, String message) {
		super(message);
		_exceptionType = a_ErrorType;
		_nStatusCode = -1;
		_errorContent = new String();
	} 
	
	public BHttpException(int a_ErrorType, int a_StatusCode, String message) {
		super(message);
		_exceptionType = a_ErrorType;
		_nStatusCode = a_StatusCode;
		_errorContent = new String();
	} 

	public BHttpException(int a_ErrorType, int a_StatusCode, String message, String a_error_content) {
		super(message);
		_exceptionType = a_ErrorType;
		_nStatusCode = a_StatusCode;
		_errorContent = a_error_content;
	} 
	
	public int getExceptionType(){
		return _exceptionType;
	}

	public int getStatusCode() {
		return _nStatusCode;
	}
	
	public String getErrorContent() {
		return _errorContent;
	}
}
