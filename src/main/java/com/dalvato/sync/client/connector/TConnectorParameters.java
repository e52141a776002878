/*
 * Holds a connector's context, first-sync flag and RefreshIfEmpty setting read from its
 * configuration map.
 */
package com.dalvato.sync.client.connector;

import java.util.Map;

/*
 * parameters read from the connector configuration
 */
public class TConnectorParameters {
	
	public boolean DatabaseFirstSync;
	public boolean RefreshIfEmpty;
	public Object mContext;
	
	public TConnectorParameters(Object a_Context, Map a_strParams) {
		mContext = a_Context;
		initConnectorParameters(a_strParams);
	}
	
	public TConnectorParameters(Object a_Context, boolean a_DatabaseFirstSync, Map a_strParams) {
		mContext = a_Context;
		DatabaseFirstSync = a_DatabaseFirstSync;
		initConnectorParameters(a_strParams);
	}
		
	
	public void initConnectorParameters(Map a_strParams) {
		if(a_strParams != null) 
		{
			// parseBoolean gives true only for "true" in any case; a missing entry yields false.
			RefreshIfEmpty = Boolean.parseBoolean((String) a_strParams.get("RefreshIfEmpty"));
		}
		
	}
}
