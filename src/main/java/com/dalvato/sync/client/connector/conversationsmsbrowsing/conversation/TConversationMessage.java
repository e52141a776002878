/*
 * A plain holder for one decoded conversation, filled by BConversationMessageObjectParser and read
 * by the connector's insert.
 */
package com.dalvato.sync.client.connector.conversationsmsbrowsing.conversation;

public class TConversationMessage {
    public long conversationId;

    public String msisdn;

    public long sentDate;

    public String body;

    public int itemCount;

    public boolean isFavorite;

    public boolean isSent;
}
