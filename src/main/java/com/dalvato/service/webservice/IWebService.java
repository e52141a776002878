package com.dalvato.service.webservice;

public interface IWebService {
	/**
	 * Key of the fallback URL used by getUrl for unknown ids.
	 */
	String MAIN_URL = "mainserviceurl";

	/* Creer un appel du webservice */
	public IWsCall newCall();

	/* Envoyer l'appel au web service donné par la fabrique newCall */
	public IWsResponse callWs(IWsConnector service);

	/* intercaller un contexte. */
	public void setContext(Object context);

	public String getUrl(String aServerId);

	void addUrl(String aServerId, String aStringUrl);
}
