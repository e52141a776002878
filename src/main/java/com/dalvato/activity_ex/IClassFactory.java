package com.dalvato.activity_ex;

/**
 * Interface for a factory pattern to launch association to a class
 */
public interface IClassFactory 
{
	/** @internal */
	public String getClassName();
}
