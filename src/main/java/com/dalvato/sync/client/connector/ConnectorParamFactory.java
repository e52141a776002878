package com.dalvato.sync.client.connector;

public class ConnectorParamFactory {

	/**
	 * Created on the first getInstance call, the only time its flag is loaded; later contexts are
	 * ignored.
	 */
	private static IConnectorParam mConnectorParams = null;

	public static IConnectorParam getInstance(Object a_Context) {
		
		if (mConnectorParams == null) {
			mConnectorParams = new ConnectorParam();
			mConnectorParams.updateExchangeDevInf(a_Context);
		}
		return mConnectorParams;
	}
}
