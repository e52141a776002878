package com.dalvato.sync.client.connection;

import android.content.Context;

import com.dalvato.http.BHttpConnection;
import com.dalvato.http.ITransportParams;
import com.dalvato.sync.client.engine.engineclient.BSyncInfos;
import com.dalvato.sync.client.engine.engineclient.ISyncEvent;

/**
 * Builds sync connections already initialized, so callers never get a connection that skipped
 * initConnection.
 */
public class BSyncConnectionFactory {

	/**
	 * *********************************************************************************
	 * public static final BHttpConnection createConnection(Context aCtx, BSyncInfos a_SyncInfos, byte[] a_Buffer, ISyncEvent a_SyncEvent, ITransportParams a_HttpParams)
	 * --------------------------
	 * @param aCtx
	 * @param a_SyncInfos
	 * @param a_Buffer
	 * @param a_SyncEvent
	 * @param a_HttpParams
	 * @return the initialized HttpConnection
	 */
	public static final BHttpConnection createConnection(Context aCtx, BSyncInfos a_SyncInfos, byte[] a_Buffer, ISyncEvent a_SyncEvent, ITransportParams a_HttpParams) {

		BSyncHttpConnection oBSyncHttpConnection = new BSyncHttpConnection(aCtx, a_SyncInfos, a_Buffer, a_SyncEvent, a_HttpParams);
		// initConnection runs after construction completes, so it sees the sync infos, event
		// listener and HTTP params set by the subclass constructor.
		oBSyncHttpConnection.initConnection();

		return oBSyncHttpConnection;
	}
}
