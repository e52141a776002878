package com.dalvato.sync.client.connector.sms;

import android.content.Context;
import android.database.Cursor;

import com.dalvato.service.event.TEvent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * A short message as exchanged with the server: its folder, date, sender, subject, and
 * attachments, the text of the message being its text/plain attachment.
 */
public class TSMS {

	public static final String FOLDER_INBOX = "inbox";
	public static final String FOLDER_SENT = "sent";

	public static final String TEXT_MIME_TYPE = "text/plain";

	private static final String[] PROJECTION = {"_status", "_begin", "_msisdn", "_data"};

	public static class TSMSAttachment {
		public String Name;
		public String MimeType;
		public byte[] Body;
	}

	public String mFolder;
	public long mReceived;
	public String mSender;
	public String mSubject;
	public int mNbAttachments;
	public List<TSMSAttachment> mAttachments;
	public boolean isFavorite;
	public long conversationId;
	public long serverId;

	/**
	 * Loads the message from the events table; false when the row does not exist.
	 */
	public boolean load(Context a_Context, String a_Id) {
		boolean loaded = false;
		Cursor cursor = a_Context.getContentResolver().query(TEvent.eventUri(Long.parseLong(a_Id)), PROJECTION,
				null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				mFolder = cursor.getInt(0) == TEvent.STATUS_SENT ? FOLDER_SENT : FOLDER_INBOX;
				mReceived = cursor.getLong(1);
				mSender = cursor.getString(2);
				setSmsText(cursor.getString(3));
				loaded = true;
			}
			cursor.close();
		}
		return loaded;
	}

	/**
	 * The text of the message: its text/plain attachments, or the subject when it has none.
	 */
	public String getSmsText() {
		StringBuilder text = null;
		if (mAttachments != null) {
			for (TSMSAttachment attachment : mAttachments) {
				if (attachment.Body != null && attachment.MimeType != null
						&& attachment.MimeType.toLowerCase().startsWith(TEXT_MIME_TYPE)) {
					if (text == null) {
						text = new StringBuilder();
					}
					try {
						text.append(new String(attachment.Body, "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						text.append(new String(attachment.Body));
					}
				}
			}
		}
		return text != null ? text.toString() : mSubject;
	}

	/**
	 * Sets the text of the message as its only attachment.
	 */
	public void setSmsText(String a_Text) {
		mAttachments = new ArrayList<TSMSAttachment>(1);
		if (a_Text != null) {
			TSMSAttachment attachment = new TSMSAttachment();
			attachment.MimeType = TEXT_MIME_TYPE;
			try {
				attachment.Body = a_Text.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				attachment.Body = a_Text.getBytes();
			}
			mAttachments.add(attachment);
		}
		mNbAttachments = mAttachments.size();
	}

	/**
	 * The status of the events table for the folder: sent, or received.
	 */
	public int folderToStatus() {
		return folderToIsSent() ? TEvent.STATUS_SENT : TEvent.STATUS_RECEIVED;
	}

	public boolean folderToIsSent() {
		return FOLDER_SENT.equalsIgnoreCase(mFolder);
	}
}
