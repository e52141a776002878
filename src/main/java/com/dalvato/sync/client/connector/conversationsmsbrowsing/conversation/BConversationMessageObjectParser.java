/*
 * Decodes one conversation item from a WbXml buffer into the TConversationMessage passed to the
 * constructor, filling it in place. parse hands the bytes to a WbXmlParser, which calls back
 * startElement, dataElement and endElement on this object. The start and end callbacks track the
 * current SyncML tag id in the inherited _currentTag, and each text node is stored in the field
 * that tag selects. An instance writes into a single item, so the connector creates one parser per
 * entry.
 */
package com.dalvato.sync.client.connector.conversationsmsbrowsing.conversation;

import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.parser.BSyncMLCommonReader;
import com.dalvato.sync.client.engine.parser.IWbXmlEvent;
import com.dalvato.sync.client.engine.parser.SYNCMLENUM;
import com.dalvato.sync.client.engine.parser.TOutputStream;
import com.dalvato.sync.client.engine.parser.WbXmlParser;
import com.dalvato.utils.BSyncDBLogger;
import com.dalvato.utils.BUtils;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Parse the Conversation Message. A single conversation in SMS represents the
 * messages (sent / received ) between two contacts. This class is used to parse
 * the object <b>Conversation Message</b> and fill the {@link TConversationMessage}.
 */

public class BConversationMessageObjectParser extends BSyncMLCommonReader implements IWbXmlEvent {

    private static final String TAG = BConversationMessageObjectParser.class.getSimpleName()
            + " - ";

    private final WbXmlParser mWbxmlParser;

    private final TConversationMessage mItem;

    // ---------------------------------------------------------------------
    // Constructeurs
    // -------------------------------------------------------------------

    /**
     * Constructor
     */
    public BConversationMessageObjectParser(TConversationMessage item) {
        // This object receives the parser's element and data callbacks.
        mWbxmlParser = new WbXmlParser(this, SYNCMLENUM.ConversationExtension);
        mItem = item;
    }

    public TConversationMessage getItem() {
        return mItem;
    }

    public void parse(byte[] data) throws SyncException {
        try {
            // A null buffer throws NullPointerException here. An IOException is logged and becomes
            // SyncException 10.
            mWbxmlParser.parseBuffer(data, data.length);
        } catch (IOException e) {
            BSyncDBLogger.error(e);
            throw new SyncException(10);
        }
    }

    // ---------------------------------------------------------------------
    // Implementation IWbXmlEvent
    // ---------------------------------------------------------------------
    @Override
    public TOutputStream startElement(int a_Ext, boolean a_rootExt, int a_Id,
            Hashtable a_Attributes) throws IOException {

        // Only a non-zero mapped id replaces the current tag. A zero result leaves it unchanged.
        final int tag = SYNCMLENUM.TagTable.getSyncMlId(a_Ext, a_Id);
        if (tag != 0) {
            _currentTag = tag;
        }

        return null;
    }

    @Override
    public void endElement(int a_Ext, int a_Id) throws IOException {
        final int tag = SYNCMLENUM.TagTable.getSyncMlId(a_Ext, a_Id);
        // Closing a mapped element clears the current tag, so any text after it is ignored until
        // the next mapped start.
        if (tag != 0) {
            _currentTag = 0;
        }
    }

    @Override
    public boolean dataElement(String a_Data) throws IOException {
        // Null or empty text is skipped, so an empty element leaves its field at its previous
        // value.
        if (a_Data != null && a_Data.length() > 0) {

            // Ids 231 to 237 select the target field, and other tags are ignored. Malformed
            // numbers throw NumberFormatException, which parse does not catch. The flags become
            // true only for the exact text "1".
            switch (_currentTag) {
                case 231:
                    mItem.conversationId = Long.valueOf(a_Data);
                    break;

                case 232:
                    mItem.msisdn = a_Data;
                    break;

                case 233:
                    mItem.itemCount = Integer.valueOf(a_Data);
                    break;

                case 234:
                    mItem.body = a_Data;
                    break;

                case 235:
                    mItem.isFavorite = "1".equals(a_Data);
                    break;

                case 236:
                    mItem.sentDate = BUtils.UTCToDate(a_Data).getTime();
                    break;

                case 237:
                    mItem.isSent = "1".equals(a_Data);
                    break;
                default:
                    break;
            }
        }

        return false;
    }

    /**
     * Binary data callbacks are ignored. Only string content fills the item.
     */
    @Override
    public void dataElement(byte[] a_Data, int a_lenData) throws IOException {
    }

    @Override
    public void dataElement(byte[] a_Data) throws IOException {
    }

}
