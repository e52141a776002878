/*
 * Mutable pair of name and value strings that connectors add to a call.
 */
package com.dalvato.service.webservice;

/**
 * Representation d'un paramètre.
 */
public interface IWsParameter {
	public abstract void setName(String name);
	
	public abstract void setValue(String value);
	
	public abstract String getName();
	
	public abstract String getValue();
}
