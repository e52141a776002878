/*
 * Serialises one TSMS into a WBXML byte array under the content type and version that
 * BSMSConnector advertises. One message element holds the folder, received time, sender and
 * subject, each written only when set. An attachments element follows, and it is written even when
 * there are no attachments.
 */
package com.dalvato.sync.client.connector.sms;

import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.parser.WbXmlWriter;
import com.dalvato.utils.BUtils;

import java.util.Iterator;

public class BSMSObjectEncoder {

	public static final String CONTENT_TYPE = "application/message+wbxml";
	public static final String CONTENT_VERSION = "1.0";	
	
	private TSMS mItem;
	
	public BSMSObjectEncoder(TSMS a_Item) {
		mItem = a_Item;
	}
	
	public byte[] encode(boolean a_Partial) throws SyncException {		
		WbXmlWriter writer = new WbXmlWriter(100);
		writer.startDocument(6, 4613, false);
		// message
		writer.startElement(212);
		if(mItem.mFolder != null) {
			writer.element(150, mItem.mFolder);
		}
		if(mItem.mReceived != 0) {
			// A received time of 0 counts as unset; any other value is written as UTC text.
			writer.element(213, BUtils.dateToUTC(mItem.mReceived));
		}
		if(mItem.mSender != null) {
			writer.element(214, mItem.mSender);
		}
		if(mItem.mSubject != null) {
			writer.element(215, mItem.mSubject);
		}
		
		// attachments
		
		writer.startElement(216);
		// The count and each attachment entry are written only when mNbAttachments is non-zero.
		// The loop then walks mAttachments itself, so the entries written follow that list, not
		// the count.
		if(mItem.mNbAttachments != 0) {
			writer.element(217, Integer.toString(mItem.mNbAttachments));
			
	        // Foreach attachment...
			Iterator<TSMS.TSMSAttachment> ite = mItem.mAttachments.iterator();
			while(ite.hasNext()) {
				TSMS.TSMSAttachment attachment = ite.next(); 
				writer.element(218);
		 		// Name, MIME type and body are each optional within an attachment entry; a null
		 		// part is skipped.
		 		if (attachment.Name != null) {
		 			writer.element(219, attachment.Name);
		 		} 
		 		if (attachment.MimeType != null) {
		 			writer.element(220, attachment.MimeType);
		 		} 
		 		if (attachment.Body != null) {
		 			writer.element(221, attachment.Body);		 				
		 		} 
	        }
		}
		writer.endElement(216);
	
		writer.endElement(212);		
		writer.endDocument();
		return writer.getData();
	}
}
