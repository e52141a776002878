package com.dalvato.sync.client.connector;

/**
 * Flag telling the next sync whether device information must be exchanged with the server; callers
 * pass an Android Context as Object.
 */
public interface IConnectorParam {
	/** 
	 * forceDevInfExchange - force the exchange of Device Informations at next sync
	 * between the MobileDevice and the sync server
	 */
	public void forceDevInfExchange(Object a_Context);
	
	/** 
	 * needDevInfExchange - request for the exchange of Device Informations at next sync
	 * between the MobileDevice and the sync server
	 * @return true if informations exchange is necessary, false otherwise.
	 */
	public boolean needDevInfExchange();
	
	/** 
	 * resetDevInfExchange - mentions for the not need for Device Informations exchange 
	 * at next sync between the MobileDevice and the sync server
	 */
	public void resetDevInfExchange(Object a_Context);
	
	/**
	 * Reloads the flag from stored preferences, overwriting the value held in memory.
	 */
	public void updateExchangeDevInf(Object a_Context);
}
