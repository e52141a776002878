package com.dalvato.sync.client.connector.conversationsmsbrowsing.conversation;

import android.content.Context;

/**
 * Filled by the UI and handed to the connector under the "UI" key.
 */
public class TConversationConnectorParameters {
    /** Application context */
    public Context context;

    /** Current page */
    public int page;

    /** Number of items per page */
    public int nbItemPerPage;

    /** Filter favorite */
    public boolean filterFavorite;
}
