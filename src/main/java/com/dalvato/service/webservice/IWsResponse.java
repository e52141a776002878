/*
 * Outcome of a call: a success flag and a message.
 */
package com.dalvato.service.webservice;

public interface IWsResponse {
	
	public abstract boolean isOK();
	
	public abstract String getMessage();
}
