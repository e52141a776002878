package com.dalvato.sync.client.engine.encoder.folder;

import com.dalvato.sync.client.engine.parser.BSyncMLCommonReader;
import com.dalvato.sync.client.engine.parser.IWbXmlEvent;
import com.dalvato.sync.client.engine.parser.SYNCMLENUM;
import com.dalvato.sync.client.engine.parser.TOutputStream;
import com.dalvato.sync.client.engine.parser.WbXmlParser;
import com.dalvato.utils.BUtils;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Specific object to decode only for FolderObject
 * 
 */
public class BFolderObjectParser extends BSyncMLCommonReader implements IWbXmlEvent {

	/*
	 * Fields
	 */
	private WbXmlParser _wbxmlParser;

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

	private int _currentTag;

	/*
	 * Methods
	 */

	/**
	 * Public constructor
	 */
	public BFolderObjectParser() {
		super();

		// Create the parser
		_wbxmlParser = new WbXmlParser(this, SYNCMLENUM.FolderExtension);
	}

	/**
	 * Get the name
	 */
	public String getName() {
		return _name;
	}

	/**
	 * Get the uid
	 */
	public String getUid() {
		return _uid;
	}

	/**
	 * Get the count
	 */
	public int getCount() {
		return _count;
	}

	/**
	 * Get the url thumbnail
	 */
	public String getUrlThumbnail() {
		return _urlThumbnail;
	}

	/**
	 * Get the uid thumbnail
	 */
	public String getUidThumbnail() {
		return _uidThumbnail;
	}

	/**
	 * Get the creation date
	 */
	public long getCreationDate() {
		return _creationDate;
	}

	/**
	 * Get the modification date
	 */
	public long getModificationDate() {
		return _modificationDate;
	}

	/**
	 * Get the role
	 */
	public int getRole() {
		return _role;
	}

	/**
	 * Get the access type
	 */
	public int getAccessType() {
		return _accessType;
	}

	/**
	 * Get the description
	 */
	public String getDescription() {
		return _description;
	}

	/**
	 * Parse the buffer
	 * 
	 * @param a_Data
	 * @throws IOException
	 */
	public void parse(byte[] a_Data) throws IOException {
		try {
			// The whole array is parsed; a null buffer throws NullPointerException rather than
			// IOException.
			_wbxmlParser.parseBuffer(a_Data, a_Data.length);
		} catch (IOException e) {
			// trace the exception and pass it on to the caller
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Callback from parsers (not to call directly)
	 * 
	 * @param a_tagId
	 */
	public void start(int a_tagId) {
		// Only the last opened tag is remembered, so data is attributed to the innermost element
		// and nesting is not tracked.
		_currentTag = a_tagId;
	}

	/**
	 * Callback from parsers (not to call directly)
	 * 
	 * @param a_tagId
	 */
	public void end(int a_tagId) {
		// Clearing the tag on any end makes text after a closing element fall into the default
		// case and be ignored.
		_currentTag = 0;
	}

	/**
	 * Callback from parsers (not to call directly)
	 * 
	 * @param a_Data
	 */
	public boolean data(String a_Data) {

		switch (_currentTag) {
		case 151: // name
			_name = a_Data;
			break;

		case 152: // modification date
			// Decode date from utc
			_modificationDate = BUtils.UTCToDate(a_Data).getTime();
			break;

		case 153: // uid
			_uid = a_Data;
			break;

		case 154: // count
			// A non-numeric count, role or access type throws NumberFormatException out of the
			// parse, since only IOException is caught.
			_count = Integer.parseInt(a_Data);
			break;

		case 155: // description
			_description = a_Data;
			break;

		case 156: // creation date
			// Decode date from utc
			_creationDate = BUtils.UTCToDate(a_Data).getTime();
			break;

		case 157: // url thumbnail
			_urlThumbnail = a_Data;
			break;

		case 158: // role
			_role = Integer.parseInt(a_Data);
			break;

		case 159: // access type
			_accessType = Integer.parseInt(a_Data);
			break;

		case 160: // uid thumbnail
			_uidThumbnail = a_Data;
			break;

		default:
			break;
		}

		// Always returns false; the value is passed back through dataElement.
		return false;
	}

	/*
	 * IWbXmlEvent methods
	 */
	@Override
	public TOutputStream startElement(int a_Ext, boolean a_rootExt, int a_Id, Hashtable a_Attributes)
			throws IOException {
		int syncMLId = SYNCMLENUM.TagTable.getSyncMlId(a_Ext, a_Id);
		// Tags that do not map to a SyncML id (id 0) do not change the current tag.
		if (syncMLId != 0) {
			start(syncMLId);
		}
		// No output stream is supplied, so element content arrives only through
		// dataElement(String).
		return null;
	}

	@Override
	public void endElement(int a_Ext, int a_Id) throws IOException {
		int syncMLId = SYNCMLENUM.TagTable.getSyncMlId(a_Ext, a_Id);
		if (syncMLId != 0) {
			end(syncMLId);
		}
	}

	@Override
	public boolean dataElement(String a_Data) throws IOException {
		// Empty or null text is skipped, so an empty element never overwrites a field.
		if (a_Data != null && a_Data.length() > 0) {
			return data(a_Data);
		}

		return false;
	}

	@Override
	public void dataElement(byte[] a_Data) throws IOException {
		// Nothing to do
	}

	@Override
	public void dataElement(byte[] a_Data, int a_Size) throws IOException {
		// Nothing to do
	}
}
