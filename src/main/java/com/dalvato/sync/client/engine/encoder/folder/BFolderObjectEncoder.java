package com.dalvato.sync.client.engine.encoder.folder;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.parser.WbXmlWriter;
import com.dalvato.utils.BSyncDBLogger;
import com.dalvato.utils.BUtils;

import java.io.IOException;

/**
 * FolderObject encode/decode
 * 
 */
public class BFolderObjectEncoder {
	/*
	 * Fields
	 */
	private String _name;

	private String _uid;

	private int _count;

	private String _urlThumbnail;

	private String _uidThumbnail;

	private long _creationDate;

	private long _modificationDate;

	private int _role;

	private int _accessType;

	private String _description;

	/*
	 * Constants
	 */
	public final static String CONTENT_TYPE = "application/vnd.omads-folder+wbxml";

	public final static String CONTENT_VERSION = "1.2";

	/*
	 * Methods
	 */
	public String getName() {
		return _name;
	}

	public void setName(String a_Name) {
		_name = a_Name;
	}

	public String getUid() {
		return _uid;
	}

	public void setUid(String a_Uid) {
		_uid = a_Uid;
	}

	public int getCount() {
		return _count;
	}

	public void setCount(int a_Count) {
		_count = a_Count;
	}

	public String getUrlThumbnail() {
		return _urlThumbnail;
	}

	public void setUrlThumbnail(String a_UrlThumbnail) {
		_urlThumbnail = a_UrlThumbnail;
	}

	public String getUidThumbnail() {
		return _uidThumbnail;
	}

	public void setUidThumbnail(String a_UidThumbnail) {
		_uidThumbnail = a_UidThumbnail;
	}

	public long getCreationDate() {
		return _creationDate;
	}

	public void setCreationDate(long a_CreationDate) {
		_creationDate = a_CreationDate;
	}

	public long getModificationDate() {
		return _modificationDate;
	}

	public void setModificationDate(long a_ModificationDate) {
		_modificationDate = a_ModificationDate;
	}

	public int getRole() {
		return _role;
	}

	public void setRole(int a_Role) {
		_role = a_Role;
	}

	public int getAccessType() {
		return _accessType;
	}

	public void setAccessType(int a_AccessType) {
		_accessType = a_AccessType;
	}

	public String getDescription() {
		return _description;
	}

	public void setDescription(String a_Description) {
		_description = a_Description;
	}

	/**
	 * Decode a wbxml buffer
	 * 
	 * @param a_Data
	 *            wbxml to decode
	 * @throws SyncException
	 */
	public void decode(byte[] a_Data) throws SyncException {
		// A null buffer leaves every field unchanged and raises no error.
		if (a_Data != null) {
			try {
				BFolderObjectParser folderParser = new BFolderObjectParser();
				folderParser.parse(a_Data);

				_name = folderParser.getName();
				_uid = folderParser.getUid();
				_count = folderParser.getCount();
				_urlThumbnail = folderParser.getUrlThumbnail();
				_uidThumbnail = folderParser.getUidThumbnail();
				_creationDate = folderParser.getCreationDate();
				_modificationDate = folderParser.getModificationDate();
				_role = folderParser.getRole();
				_accessType = folderParser.getAccessType();
				_description = folderParser.getDescription();
			} catch (IOException e) {
				// The IOException is only logged in debug builds, then reported to the caller as
				// sync error 10.
				if (AppConfig.DEBUG) {
					/* trace */
					BSyncDBLogger.debug(e);
				}

				throw new SyncException(10);
			}
		}
	}

	/**
	 * Encode in a wbxml buffer
	 * 
	 * @return wbxml buffer
	 */
	public byte[] encode() {
		// The tag numbers below must match the cases in BFolderObjectParser.data, or decoded
		// fields are lost.
		final WbXmlWriter encoder = new WbXmlWriter(100);

		// XML header
		encoder
				.startDocument(4,
						4612, false);

		// Folder
		encoder.startElement(150);
		// Set the folder name
		encoder.element(151, _name);

		// Uid, thumbnails and description are optional and omitted when null, while count, role
		// and access type are always written, as 0 if never set.
		if (_uid != null) {
			// Set the uid
			encoder.element(153, _uid);
		}

		// Set the count
		encoder.element(154, Integer.toString(_count));

		if (_urlThumbnail != null) {
			// Set the url thumbnail
			encoder.element(157, _urlThumbnail);
		}

		if (_uidThumbnail != null) {
			// Set the uid thumbnail
			encoder.element(160, _uidThumbnail);
		}

		// Set the creation date (UTC)
		encoder.element(156, BUtils.dateToUTC(_creationDate));

		// Set the modification date (UTC); tag 152 is read by the parser as the modification
		// date, and tag 156 as the creation date.
		encoder.element(152, BUtils.dateToUTC(_modificationDate));

		// Set the role
		encoder.element(158, Integer.toString(_role));

		// Set the access type
		encoder.element(159, Integer.toString(_accessType));

		if (_description != null) {
			// Set the description
			encoder.element(155, _description);
		}

		// The closing tag must match the opening 150 so the folder element nests correctly.
		encoder.endElement(150);

		// Get the buffer
		return encoder.getData();
	}
}
