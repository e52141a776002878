package com.dalvato.sync.client.connector.conversationsmsbrowsing.sms;

import android.content.Context;

/**
 * Plain holder filled by the caller and handed to the SMS browsing connector under the "UI" key
 * before a session.
 */
public class TSmsCacheConnectorParameters {

	/** Application context */
	public Context context;

	/** number of sms items per page */
	public int nbItemPerPage;

	/** page index */
	public int page;
	
	/** value of the favorite filter sent to the server */
	public boolean filterFavorite;

	/** conversation ids used as filter */
	public String filterConversationIds;
}
