package com.dalvato.sync.client.mapping;

import com.dalvato.sync.client.engine.engineclient.IMapping;
import com.dalvato.sync.client.mapping.android.BMapping;

public class BMappingFactory {
	/**
	 * Create a mapping instance table
	 * @param a_Context the context
	 * @param a_DbId the database id
	 * @param a_ModeServer if true then we are in server mode (server mode) else client mode
	 */
	public static final IMapping createInstance(Object a_Context, int a_DbId, boolean a_ModeServer) {
		
		// Always returns the Android implementation, so a_Context must be an
		// android.content.Context or the cast in BMapping fails.
		return new BMapping(a_Context, a_DbId, a_ModeServer);
	}
	
	/**
	 * Mapping table table update
	 * @param mContext the context
	 * @param dbId the database id
	 * @param id the client id
	 * @param aServerId the server id
	 */
	public static final void update(Object mContext, int dbId, String id, String aServerId) {
		
		// Only the syncId column of the matching row changes; hash, status and sync date are kept.
		BMapping.update(mContext, dbId, id, aServerId);
	}
}
