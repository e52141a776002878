/*
 * Fills a TSMS item from a WBXML buffer. parse hands the bytes to a WbXmlParser that uses this
 * object as its event sink and calls back startElement, dataElement and endElement. The element
 * callbacks turn extension and id pairs into tag ids and keep the open tag in _currentTag, so each
 * text or byte value is stored in the matching item field. Attachment-count text allocates the
 * attachment list, and each attachment-start tag advances mCurrentAttachment so that later name,
 * type and body data land in that entry.
 */
package com.dalvato.sync.client.connector.sms;

import android.util.Log;

import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.parser.BSyncMLCommonReader;
import com.dalvato.sync.client.engine.parser.IWbXmlEvent;
import com.dalvato.sync.client.engine.parser.SYNCMLENUM;
import com.dalvato.sync.client.engine.parser.TOutputStream;
import com.dalvato.sync.client.engine.parser.WbXmlParser;
import com.dalvato.utils.BSyncDBLogger;
import com.dalvato.utils.BUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

public class BSMSObjectParser extends BSyncMLCommonReader implements IWbXmlEvent {

    private final static String TAG = "BSMSObjectParser - ";

    private WbXmlParser mWbxmlParser;

    private TSMS mItem;

    /**
     * Index of the attachment receiving data; it is set to -1 when the list is allocated, so the
     * first attachment-start tag moves it to 0.
     */
    private int mCurrentAttachment;

    /**
     * Length of the buffer being parsed, used as an upper bound on the attachment count.
     */
    private int mDataLength;

    public BSMSObjectParser(TSMS aItem) {

        // The parser reports its events back to this instance and resolves tags with the
        // MessageExtension table.
        mWbxmlParser = new WbXmlParser(this, SYNCMLENUM.MessageExtension);

        mItem = aItem;

    }

    public TSMS getItem() {
        return mItem;
    }

    public void close() {

    }

    public void parse(byte[] aData) throws SyncException {
        try {
            // Stored before parsing so that the count check in data sees this buffer's length.
            mDataLength = aData.length;
            mWbxmlParser.parseBuffer(aData, aData.length);
        } catch (IOException e) {
            BSyncDBLogger.error(e);
            // Any IOException from the parser is logged and reported as SyncException code 10.
            throw new SyncException(10);
        }
    }

    public void start(int aTagId) {
        _currentTag = aTagId;

        // a new attachment starts
        if (_currentTag == 218) {
            // Without a prior count tag the list is null and the index is not advanced.
            if (mItem.mAttachments != null) {
                mCurrentAttachment++;

                // An index past the end is only logged; the handlers below skip writes when the
                // index is not below the list size.
                if (mCurrentAttachment >= mItem.mAttachments.size()) {
                    Log.e("VODAFONEBACKUP_SRV", TAG + "Too many attachements! NbAtt=" + mItem.mAttachments.size() + " and index=" + mCurrentAttachment);
                }

            }
        }

    }

    public void end(int aTagId) {
        // Reset to 0 so that text after a closing tag matches no case in data.
        _currentTag = 0;

    }

    public boolean data(String aData) {
        switch (_currentTag) {
            case 150:
                mItem.mFolder = aData;
                break;

            case 213:
                mItem.mReceived = BUtils.toLong(aData);
                break;

            case 214:
                mItem.mSender = aData;
                break;

            case 215:
                mItem.mSubject = aData;
                break;

            case 217:
                // Integer.parseInt throws NumberFormatException on non-numeric text.
                mItem.mNbAttachments = Integer.parseInt(aData);

                // each attachment takes at least one byte of the parsed buffer
                if (mItem.mNbAttachments > 0 && mItem.mNbAttachments <= mDataLength) {
                    mCurrentAttachment = -1;
                    mItem.mAttachments = new ArrayList<TSMS.TSMSAttachment>(mItem.mNbAttachments);

                    for (int i = 0; i < mItem.mNbAttachments; i++) {
                        mItem.mAttachments.add(i, new TSMS.TSMSAttachment());
                    }
                }

                break;

            case 219:
                if (mItem.mAttachments != null) {
                    if (mCurrentAttachment < mItem.mAttachments.size()) {
                        mItem.mAttachments.get(mCurrentAttachment).Name = aData;
                    }
                }
                break;

            case 220:
                if (mItem.mAttachments != null) {
                    if (mCurrentAttachment < mItem.mAttachments.size()) {
                        mItem.mAttachments.get(mCurrentAttachment).MimeType = aData;
                    }
                }
                break;

            case 222:
                // Only the exact text "1" marks the item as favorite.
                mItem.isFavorite = "1".equals(aData) ? true : false;
                break;

            case 223:
                mItem.conversationId = Long.valueOf(aData);
                break;

            case 224:
                mItem.serverId = Long.valueOf(aData);
                break;

        }

        // Returns false for every tag.
        return false;
    }

    public TOutputStream startElement(int a_Ext, boolean a_rootExt, int a_Id, Hashtable a_Attributes) throws IOException {
        int lTagId = SYNCMLENUM.TagTable.getSyncMlId(a_Ext, a_Id);
        // A result of 0 means the pair has no mapping, so the element is ignored.
        if (lTagId != 0) {
            start(lTagId);
        }
        return null;
    }

    public void endElement(int a_Ext, int a_Id) throws IOException {
        int lTagId = SYNCMLENUM.TagTable.getSyncMlId(a_Ext, a_Id);
        if (lTagId != 0) {
            end(lTagId);
        }
    }

    public boolean dataElement(String a_Data) throws IOException {
        // Null or empty text is dropped here, so data never receives it.
        if ((a_Data != null) && (a_Data.length() > 0)) {
            return data(a_Data);
        }
        return false;
    }

    public void dataElement(byte[] a_Data) throws IOException {
        if ((a_Data != null) && (a_Data.length > 0)) {
            dataElement(a_Data, a_Data.length);
        }
    }

    public void dataElement(byte[] a_Data, int a_Size) throws IOException {
        if ((a_Data != null) && (a_Size > 0)) {

            switch (_currentTag) {
                // attachment body
                case 221:
                    if (mItem.mAttachments != null) {
                        if (mCurrentAttachment < mItem.mAttachments.size()) {
                            // The array reference itself is stored, not a copy.
                            mItem.mAttachments.get(mCurrentAttachment).Body = a_Data;
                        }
                    }
                    break;
            }

        }
    }

}
