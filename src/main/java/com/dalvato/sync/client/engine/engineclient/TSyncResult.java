package com.dalvato.sync.client.engine.engineclient;

/**
 * Synch client Status class
 *
 */
public class TSyncResult
{
	/** Error code */
	public int nError;
	/** LUID */
	public String Id;
	/** item display name */
	public String DisplayName;
	/** Action type */
	public int Type;
} // TSyncResult
