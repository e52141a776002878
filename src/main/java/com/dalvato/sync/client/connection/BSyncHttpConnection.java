/*
 * Adapts the generic HTTP connection for sync requests by storing the sync info and event listener
 * and overriding its hooks. The hooks add sync headers, tag URLs with a message id, and supply
 * timeout and delay values. When no sync info is set, each hook falls back to the inherited
 * behavior.
 */
package com.dalvato.sync.client.connection;

import android.content.Context;

import com.dalvato.http.BHttpConnection;
import com.dalvato.http.ITransportParams;
import com.dalvato.sync.client.engine.engineclient.BSyncInfos;
import com.dalvato.sync.client.engine.engineclient.ISyncEvent;

public class BSyncHttpConnection extends BHttpConnection {

	protected BSyncInfos _syncInfos;
	protected ISyncEvent _syncEvent;

	/**
	 * *********************************************************************************
	 * Constructor
	 * --------------------------
	 * @param aContext
	 * @param a_SyncInfos
	 * @param a_Buffer
	 * @param a_SyncEvent
	 * @param a_HttpParams
	 */
	public BSyncHttpConnection(Context aContext, BSyncInfos a_SyncInfos, byte[] a_Buffer, ISyncEvent a_SyncEvent, ITransportParams a_HttpParams) {

		super(aContext, a_Buffer, a_HttpParams);
		_syncInfos = a_SyncInfos;
		_syncEvent = a_SyncEvent;

		// Transport parameters carried by the sync info replace the ones passed in; when it has
		// none, the constructor's parameters stay in effect.
		if(_syncInfos.getHttpParams() != null) _httpParams = _syncInfos.getHttpParams();
	}

	
	/**
	 * *********************************************************************************
	 * protected void setHTTPHeaderFields(int a_ContentLength)
	 * --------------------------
	 */
	@Override
	protected void setHTTPHeaderFields(int a_ContentLength) {


		// Without sync info no custom header is added and only the inherited header fields are
		// set.
		if(_syncInfos != null) {
			addHTTPHeaderField("x-vox-key", _syncInfos.getXVoxKey());			
			if(_syncType != null) addHTTPHeaderField("x-vox-synctype", _syncType);
			if(_resume) addHTTPHeaderField("x-vox-resume", "TRUE");
			if(_syncInfos.isFirstSync())addHTTPHeaderField("x-vox-first-use", "true");


			addHTTPHeaderField("x-vox-transport", _syncInfos.getNetworkType());
			final String temp = _syncInfos.getAuthToken();
			// The auth token is sent only over Wi-Fi and only when it is non-empty; a null or ""
			// token skips the header.
			if( _syncInfos.isWifi() && !(temp==null || temp.length()==0)) {
				addHTTPHeaderField("x-vox-auth-token", temp);
			}
			if(_syncInfos.isWifiAuthByToken()) { // Token authentification must be activate
				addHTTPHeaderField("x-vox-token-enabled", "true");
			}
		}

		super.setHTTPHeaderFields(a_ContentLength);
	}

	
	/**
	 * *********************************************************************************
	 * protected String getNextUrl( String a_Url, int cpt )
	 * --------------------------
	 * @param a_Url
	 * @param cpt
	 * @return
	 */
	@Override
	protected String getNextUrl( String a_Url, int cpt ) {
		
		if(_syncInfos != null && _syncInfos.addsMsgIdParameter()) {

			// The separator depends on whether a query string already exists: for "/sync?a=1" and
			// cpt 3 the result is "/sync?a=1&msgId=" followed by the message id and "-3", while
			// "/sync" gets "?msgId=" instead.
			if(a_Url.indexOf('?') == -1) {
				
				a_Url += "?msgId=" + _msgId+ "-" + cpt;
			}
			else {
				
				a_Url += "&msgId=" + _msgId+ "-" + cpt;
			}
		}

		return a_Url;
	}


	/**
	 * *********************************************************************************
	 * protected Integer getSocketTimeout()
	 * --------------------------
	 * @return the time out to be used or NULL to keep already defined time out
	 */
	@Override
	protected Integer getSocketTimeout() {

		// With sync info present its connection timeout always overrides, so a null (keep the
		// current timeout) can only come from the inherited method.
		return (_syncInfos != null ? new Integer(_syncInfos.getConnectionTimeout()) : super.getSocketTimeout());
	}


	/**
	 * HttpConnection Success
	 */
	protected void onRequestSuccess() {
		if(_syncEvent != null) {
			// Clearing the listener after the first call makes the success event fire at most once
			// per connection.
			_syncEvent.event(2, 0, null);
			_syncEvent = null;
		}
	}	

	
    /**
     * *********************************************************************************
     * protected int getRetryDelay()
     * (non-Javadoc)
     * @see com.dalvato.http.BHttpConnection#getRetryDelay()
     * --------------------------
     * @return 
     */
    protected int getRetryDelay() {

        // No sync info means a retry delay of 0.
        return (_syncInfos != null ? _syncInfos.getRetryDelay() : 0);
    }

    
	/**
	 * *********************************************************************************
	 * protected int getAdaptativeDelay() 
	 * (non-Javadoc)
	 * @see com.dalvato.http.BHttpConnection#getAdaptativeDelay()
	 * --------------------------
	 * @return 
	 */
	protected int getAdaptativeDelay() { 

		int adaptativeDelay;
		// Only a positive adaptive delay from the sync info wins; 0 or a negative value falls
		// through to the inherited delay.
		if(_syncInfos != null && (adaptativeDelay = _syncInfos.getAdaptativeDelay()) > 0) {

			return adaptativeDelay;
		}

		return super.getAdaptativeDelay();
	}

}
