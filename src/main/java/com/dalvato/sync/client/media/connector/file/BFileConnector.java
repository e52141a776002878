package com.dalvato.sync.client.media.connector.file;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.config.AndroidDBLogger;
import com.dalvato.sync.client.connector.BConnectorFactory;
import com.dalvato.sync.client.engine.encoder.file.BFileObjectEncoder;
import com.dalvato.sync.client.engine.encoder.file.TFileParams;
import com.dalvato.sync.client.engine.engineclient.IDataConnector;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.engineclient.TConnectorCapabilities;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.engineclient.TSyncItem;
import com.dalvato.sync.client.engine.parser.PARSERENUM;
import com.dalvato.sync.client.engine.parser.TDataStore;
import com.dalvato.sync.client.engine.parser.TEncodingInf;
import com.dalvato.sync.client.engine.parser.TFilterCapabilities;
import com.dalvato.sync.client.engine.parser.TProperty;
import com.dalvato.sync.client.engine.parser.TSyncCapabilities;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * Implementation of the file connector
 * 
 */
public class BFileConnector implements IDataConnector {

	/**
	 * The id of the synchronized item.
	 */
	private static final int ID_COLUMN_INDEX = 0;
	/**
	 * The modification date of the synchronized item.
	 */
	private static final int MODIF_DATE_COLUMN_INDEX = 1;
	/**
	 * The creation date of the synchronized item.
	 */
	private static final int ADD_DATE_COLUMN_INDEX = 2;
	/**
	 * The size of the synchronized item.
	 */
	private static final int SIZE_COLUMN_INDEX = 3;
	/**
	 * The file name of the synchronized item.
	 */
	private static final int NAME_COLUMN_INDEX = 4;
	/**
	 * The mime type of the synchronized item.
	 */
	private static final int TYPE_COLUMN_INDEX = 5;
	/**
	 * The data of the synchronized item.
	 */
	private static final int DATA_COLUMN_INDEX = 6;
	/**
	 * Projection used to create list ids.
	 */
	private static String[] LIST_ID_PROJECTION = { MediaStore.Images.Media._ID };
	/**
	 * Projection used to get file properties.
	 */
	private static String[] LOAD_PROJECTION = { MediaStore.Images.Media._ID,
			MediaStore.Images.Media.DATE_MODIFIED,
			MediaStore.Files.FileColumns.DATE_ADDED,
			MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DISPLAY_NAME,
			MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.DATA };
	/**
	 * Template filename to save a file.
	 */
	private static final String TMP_FILE_NAME = "download.tmp";

	/**
	 * The parameters DB, allow hierarchical items
	 */
	private static final String DB_PARAMETERS = "?hierachical=false";

	/**
	 * The Photos path on SDCard.
	 */
	public static final String PHOTO_PATH = Environment
			.getExternalStorageDirectory().getAbsolutePath() + "/photo/";
	/**
	 * The Music path on SDCard.
	 */
	public static final String MUSIC_PATH = Environment
			.getExternalStorageDirectory().getAbsolutePath() + "/audio/";

	/**
	 * The current last client id.
	 */
	private long _lastClientId;
	/**
	 * The current last server id.
	 */
	private String _lastServerId;
	/**
	 * The offset of the last id sent.
	 */
	private long _lastOffset;

	/**
	 * The size of the last data buffer sent.
	 */
	private long _lastSize;
	/**
	 * The last id.
	 */
	private long _lastIdValue;
	/**
	 * The last file name value (if resumed). NULL otherwise.
	 */
	private String _lastFileName;
	/**
	 * The last file guid value (if resumed). NULL otherwise.
	 */
	private String _lastFileGuid;
	/**
	 * The last file wbxml encoder
	 */
	private BFileObjectEncoder _fileEncoder;
	/**
	 * The current item guid process on the id list
	 */
	private TSyncId _currentId;
	/**
	 * The database id of this parser.
	 */
	private int _dbId;
	/**
	 * The connector capabilities.
	 */
	private TConnectorCapabilities _capabilities;
	/**
	 * Is restore mode.
	 */
	private boolean _restore;
	/**
	 * Sync mode.
	 */
	private int _syncMode;
	/**
	 * The resume mode.
	 */
	private boolean _resume;
	/**
	 * The current date
	 */
	private long _date;
	/**
	 * The file id list
	 */
	private LinkedList<TSyncId> _ids;
	/**
	 * The file id list enumeration
	 */
	private Iterator<TSyncId> _idsEnum;
	/**
	 * The list to build for restore operation
	 */
	private ArrayList<TFileId> _fileIds;
	/**
	 * The number of time to fill the listids
	 */
	private int _listIdCount;
	/**
	 * The file params
	 */
	private TFileParams _params;
	/**
	 * The local database name.
	 */
	private String _clientDbName;

	/**
	 * Constructor
	 */
	public BFileConnector() {
		_capabilities = new TConnectorCapabilities();
		_capabilities.UseHashCode = true;
		_capabilities.UseMapping = false;
		_capabilities.UseSoftDelete = false;
		_capabilities.IsHierarchical = false;
		_capabilities.SupportTruncatedItem = true;
		_capabilities.OneItemPerPackage = true;
		_capabilities.FolderContentType = null;
		_capabilities.ContentType = "application/vnd.omads-file+wbxml";
		_capabilities.ClearMappingIfNeeded = false;
	}

	/**
	 * Connector Initialization
	 * 
	 * @param a_Param
	 *            Context
	 * @param a_DbId
	 *            db id
	 * @param a_StrXMLParam
	 *            db params
	 * @param a_AdditionalParam
	 *            additional param
	 * @throws IOException 
	 */
	public void initConnector(Object a_Param, int a_DbId,
			Map a_StrXMLParam, Object a_AdditionalParam) throws IOException {
		_dbId = a_DbId;

		String strDbName = (String) a_StrXMLParam.get("DbName");
		if (!TextUtils.isEmpty(strDbName)) {
			_clientDbName = strDbName;
		} else {
			_clientDbName = BConnectorFactory.getVoxDefaultDataBaseName(_dbId);
		}
		
		String value = (String) a_StrXMLParam.get("SendMapping");
		if (value != null) {
			_capabilities.SendMapping = Boolean.parseBoolean(value);
		}
	}

	/**
	 * Indicates if a native Sync Adapter should be used
	 * 
	 * @return true if using native sync adapter
	 */
	public boolean useNatifSyncAdapter() {
		return false;
	}

	/**
	 * Get the connector capabilities
	 * 
	 * @return The connector capabilities.
	 */
	public final TConnectorCapabilities getCapabilities() {
		return _capabilities;
	}

	/**
	 * Initialize the data connection
	 * 
	 * @param a_Params
	 *            connector params
	 * @param a_DataInput
	 *            datas used to open the connection
	 * @throws SyncException
	 */
	public void init(HashMap a_Params, DataInputStream a_DataInput)
			throws SyncException {
		// Reset before any state is read, so a fresh session, or one whose saved state fails to
		// read, starts at offset 0 with no pending id (-1).
		_lastOffset = 0;
		_lastSize = 0;
		_lastIdValue = -1;
		_date = System.currentTimeMillis();
		_syncMode = 0;
		_params = (TFileParams) a_Params.get("UI");
		if (a_DataInput != null) {
			try {
				// The read order must match the write order in close() field for field: sync mode,
				// client id, server id, offset, size, last id, guid, name, file id count and
				// pairs, guid count and strings, exclude flag. Any change must be made on both
				// sides.
				_syncMode = a_DataInput.readInt();
				_lastClientId = a_DataInput.readLong();
				_lastServerId = a_DataInput.readUTF();
				_lastOffset = a_DataInput.readLong();
				_lastSize = a_DataInput.readLong();
				_lastIdValue = a_DataInput.readLong();
				_lastFileGuid = a_DataInput.readUTF();
				_lastFileName = a_DataInput.readUTF();
				int count = a_DataInput.readInt();
				if (count != 0) {
					_fileIds = new ArrayList<TFileId>(count);
					for (int i = 0; i < count; i++) {
						_fileIds.add(new TFileId(a_DataInput.readLong(),
								a_DataInput.readInt()));
					}
				}
				count = a_DataInput.readInt();
				if (count != 0) {
					_params.FileGuids = new String[count];
					for (int i = 0; i < count; i++) {
						_params.FileGuids[i] = a_DataInput.readUTF();
					}
				}
				_params.ExcludeFiles = a_DataInput.readBoolean();
				// close() writes "" for a missing guid and name, so an empty guid read back here
				// means no download was pending.
				if (_lastFileGuid.length() == 0) {
					_lastFileGuid = null;
					_lastFileName = null;
				}
			} catch (IOException e) {
				if (AppConfig.DEBUG) {
					AndroidDBLogger.error(e);
				}
				// A short or corrupt state stream drops the pending id, but fields read before the
				// failure keep their values.
				_lastIdValue = -1;
			}
		} else if (_params.ItemIds != null) {
			_fileIds = new ArrayList<TFileId>(_params.ItemIds.length);
			for (int i = 0; i < _params.ItemIds.length; i++) {
				_fileIds.add(_params.ItemIds[i]);
			}
		}
		Integer value = (Integer) a_Params.get("CR");
		// When "CR" is present and a download was pending, the partial temp file is removed
		// together with the pending download state.
		if (value != null && _lastFileName != null && _params != null) {
			if (AppConfig.DEBUG) {
				AndroidDBLogger.debug("Delete " + _lastFileName
						+ " because is not complete");
			}
			try {
				((Context) _params.mContext).deleteFile(TMP_FILE_NAME);
			} catch (Exception e) {
				if (AppConfig.DEBUG) {
					AndroidDBLogger.error(e);
				}
			}
			_lastFileGuid = null;
			_lastFileName = null;
			_lastSize = 0;
			_lastOffset = 0;
		}
	}

	/**
	 * Terminate the data connection
	 */
	public void terminate() {

	}

	/**
	 * Read if the device information should be exchanged
	 * 
	 * @return false
	 */
	public boolean sendDevInf() {
		return false;
	}

	/**
	 * Open the data synchronization.
	 * 
	 * @param a_SyncMode
	 *            sync mode.
	 * @return false
	 * @throws SyncException
	 */
	public boolean open(int a_SyncMode) throws SyncException {
		// init() must have received a "UI" TFileParams; without it every later call would
		// dereference null, so the sync is refused here.
		if (_params == null) {
			throw new SyncException(5);
		}
		_listIdCount = 0;
		if (a_SyncMode == 225) {
			_resume = true;
		}
		// A sync mode restored from saved state wins over the one passed in, so a resumed session
		// keeps its original direction.
		if (_syncMode == 0) {
			_syncMode = a_SyncMode;
		}
		if (PARSERENUM.SyncMode.isImportMode(_syncMode)) {
			_restore = true;
		}
		return false;
	}

	/**
	 * Open a file to save a reception
	 * 
	 * @param a_Path
	 *            the file path
	 * @param a_Mode
	 *            the open mode
	 * @return the file output stream
	 */
	private FileOutputStream openFile(String a_Path, int a_Mode) {
		FileOutputStream file = null;
		try {
			// Writes under the app's private files directory through Context.openFileOutput. A
			// FileNotFoundException yields null, and callers check for it.
			file = ((Context) _params.mContext).openFileOutput(a_Path, a_Mode);
		} catch (FileNotFoundException e) {
			if (AppConfig.DEBUG) {
				AndroidDBLogger.error(e);
			}
			file = null;
		}
		return file;
	}

	/**
	 * Close the data connection
	 * 
	 * @param a_DataOutput
	 *            to write the internal data
	 */
	public void close(DataOutputStream a_DataOutput) throws SyncException {
		// Everything written here is read back by init() in the same order. Null strings are
		// written as "" because writeUTF rejects null.
		if (a_DataOutput != null) {
			try {
				a_DataOutput.writeInt(_syncMode);
				a_DataOutput.writeLong(_lastClientId);
				if (_lastServerId != null) {
					a_DataOutput.writeUTF(_lastServerId);
				} else {
					a_DataOutput.writeUTF("");
				}
				a_DataOutput.writeLong(_lastOffset);
				a_DataOutput.writeLong(_lastSize);
				a_DataOutput.writeLong(_lastIdValue);
				if (_lastFileGuid != null) {
					a_DataOutput.writeUTF(_lastFileGuid);
					a_DataOutput.writeUTF(_lastFileName);
				} else {
					a_DataOutput.writeUTF("");
					a_DataOutput.writeUTF("");
				}
				if (_fileIds == null) {
					a_DataOutput.writeInt(0);
				} else {
					a_DataOutput.writeInt(_fileIds.size());
					for (TFileId id : _fileIds) {
						a_DataOutput.writeLong(id.id);
						a_DataOutput.writeInt(id.type);
					}
				}
				if (_params.FileGuids == null) {
					a_DataOutput.writeInt(0);
				} else {
					a_DataOutput.writeInt(_params.FileGuids.length);
					for (int i = 0; i < _params.FileGuids.length; i++) {
						a_DataOutput.writeUTF(_params.FileGuids[i]);
					}
				}
				a_DataOutput.writeBoolean(_params.ExcludeFiles);
			} catch (IOException e) {
				if (AppConfig.DEBUG) {
					AndroidDBLogger.error(e);
				}
			}
		}
		if (_fileEncoder != null) {
			_fileEncoder.close();
			_fileEncoder = null;
		}
		// _params is cleared at the end, so no call that reads _params may follow close() until
		// init() runs again.
		if (_params.EventHandler != null) {
			_params.EventHandler.end(false);
		}
		_params = null;
	}

	/**
	 * Create the list of identifiers of modified/deleted/added more
	 * 
	 * @param a_FastSlow
	 *            is fast/slow sync
	 * @param a_SyncAll
	 *            Place in the list all the entries even the unmodified ones
	 * @param a_LastAnc
	 *            Last anchor of last sync
	 * @throws SyncException
	 */
	public void createListIds(boolean a_FastSlow, boolean a_SyncAll,
			long a_LastAnc) throws SyncException {
		// An explicit file list takes priority. When only FileGuids are set, no local list is
		// built and the server-side filter in getFilterRecord() picks the items.
		if (_fileIds != null) {
			createSelectiveListIds(a_SyncAll);
		} else if (_params.FileGuids == null) {
			if (AppConfig.DEBUG) {
				AndroidDBLogger
						.debug("createSyncListIds - no file has been specified for backup or restore: listIds not created");
			}
			createSyncListIds(a_SyncAll);
		}
	}

	/**
	 * Close the id list, nothing to do here
	 * 
	 */
	public void closeListeIds() {

	}

	/**
	 * Disable the cache, nothing to do here
	 */
	public void disableCache() {
	}

	/**
	 * Set the file type prefix
	 * 
	 * @param a_FileType
	 *            type file
	 * @param a_ItemId
	 *            file id
	 * @return prefixed id
	 */
	public static String getPrefixedId(int a_FileType, long a_ItemId) {
		// Type 2 becomes "V:", type 4 becomes "P:", and any other type becomes "A:", for example
		// (4, 17) gives "P:17". itemStatus() parses the id back by its first letter and strips two
		// characters, so the prefix must stay two characters long.
		String id;
		switch (a_FileType) {
		case 2:
			id = "V:" + a_ItemId;
			break;
		case 4:
			id = "P:" + a_ItemId;
			break;
		default:
			id = "A:" + a_ItemId;
			break;
		}
		return id;
	}

	/**
	 * Get the id's list in case of selective restore
	 * 
	 * @param a_Refresh
	 *            refresh the cache
	 * @throws SyncException
	 */
	private void createSelectiveListIds(boolean a_Refresh) throws SyncException {
		// The list is built only on the first of every two calls, and the second call reuses it.
		// After the second call the list is dropped and the counter resets, so the next pair
		// rebuilds it.
		if (_listIdCount == 0) {
			_ids = new LinkedList<TSyncId>();
			for (TFileId id : _fileIds) {
				TSyncId item = new TSyncId(getPrefixedId(id.type, id.id), 1, id);
				_ids.add(item);
			}
			if (AppConfig.DEBUG) {
				AndroidDBLogger.debug(_ids.size() + " files");
			}
		}
		// _idsEnum is only replaced when the list is non-empty. An empty list leaves any previous
		// iterator in place.
		if (_ids != null && _ids.size() > 0) {
			_idsEnum = _ids.iterator();
		}
		_listIdCount++;
		if (_listIdCount == 2) {
			_ids = null;
			_listIdCount = 0;
		}
	}

	/**
	 * Test if an id is into a list
	 * 
	 * @param a_Id
	 *            the id to found
	 * @param a_Ids
	 *            the array of identifier
	 * @return true if the id is present in the list, false otherwise
	 */
	private boolean contains(Long a_Id, Long[] a_Ids) {
		if (a_Id != null && a_Ids != null && a_Ids.length != 0) {
			for (int i = 0; i < a_Ids.length; i++) {
				if (a_Ids[i] != null) {
					if (a_Id.longValue() == a_Ids[i].longValue()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Delete id of file in pending insertion/replacement
	 */
	private void deletePendingFile() {
		if (_lastIdValue > -1) {
			_lastIdValue = -1;
		}
	}

	/**
	 * Build the id list from the images and videos of the media store
	 * 
	 * @param a_SyncAll
	 *            Place in the list all the entries even the unmodified ones
	 * @throws SyncException
	 */
	private void createSyncListIds(boolean a_SyncAll) throws SyncException {
		Cursor cur;
		String select = null;
		// Images are queried first, then videos, into one list. Because ids are prefixed, the same
		// numeric id in both tables stays distinct, for example "P:5" and "V:5".
		if (_listIdCount == 0) {
			// RefreshSyncDate limits the list to media added on or after that value. Zero or a
			// negative value selects everything.
			if (_params.RefreshSyncDate > 0) {
				select = MediaStore.Files.FileColumns.DATE_ADDED + ">="
						+ Long.toString(_params.RefreshSyncDate);
			}
			if (AppConfig.DEBUG)
				Log.d("MEDIABACKUP_SRV",
						"BFileConnector.createSyncListIds: RefreshSyncDate = "
								+ _params.RefreshSyncDate);
			if (AppConfig.DEBUG)
				Log.d("MEDIABACKUP_SRV",
						"BFileConnector.createSyncListIds: MEDIA SELECTION = "
								+ select);
			cur = ((Context) _params.mContext).getContentResolver().query(
					TFileParams.getMediaUri(4),
					LIST_ID_PROJECTION, select, null, null);
			if (cur != null) {
				_ids = new LinkedList<TSyncId>();
				if (AppConfig.DEBUG)
					Log.d("MEDIABACKUP_SRV",
							"BFileConnector.createSyncListIds: IMAGES cursor != null");
				while (cur.moveToNext()) {
					long id = cur.getLong(0);
					if (AppConfig.DEBUG)
						Log.d("MEDIABACKUP_SRV",
								"BFileConnector.createSyncListIds: IMAGES id = "
										+ id);
					TFileId fid = new TFileId(id, 4);
					_ids.add(new TSyncId(getPrefixedId(fid.type, fid.id), 1,
							fid));
				}
				cur.close();
			}
			cur = ((Context) _params.mContext).getContentResolver().query(
					TFileParams.getMediaUri(2),
					LIST_ID_PROJECTION, select, null, null);
			if (cur != null) {
				// The list is created here too in case the image query returned no cursor.
				if (_ids == null) {
					_ids = new LinkedList<TSyncId>();
				}
				if (AppConfig.DEBUG)
					Log.d("MEDIABACKUP_SRV",
							"BFileConnector.createSyncListIds: VIDEO cursor != null");
				while (cur.moveToNext()) {
					long id = cur.getLong(0);
					if (AppConfig.DEBUG)
						Log.d("MEDIABACKUP_SRV",
								"BFileConnector.createSyncListIds: IMAGES id = "
										+ id);
					TFileId fid = new TFileId(id, 2);
					_ids.add(new TSyncId(getPrefixedId(fid.type, fid.id), 1,
							fid));
				}
				cur.close();
			}
		}
		// The same two-call rule as createSelectiveListIds applies: the list is built on the first
		// call and discarded after the second.
		if (_ids != null && _ids.size() > 0) {
			_idsEnum = _ids.iterator();
		}
		_listIdCount++;
		if (_listIdCount == 2) {
			_ids = null;
			_listIdCount = 0;
		}
	}

	/**
	 * Called to get the Local DB name.
	 * 
	 * @return the local database name.
	 */
	public String getLocalName() {
		return _clientDbName;
	}

	/**
	 * Return the filter for the record on the client side
	 * 
	 * @return return a string
	 */
	public String getFilterRecord() {
		// The filter is built as "size&LT;max", then "EXT&EQ;a,b", then "ID&EQ;" (or "ID&NE;" when
		// ExcludeFiles is set) followed by the guids. Parts are joined with "&AND;", and each part
		// is left out when it is not set. Example: SizeMax 500 and ext {jpg,png} give
		// "size&LT;500&AND;EXT&EQ;jpg,png".
		String[] ext = _params.getExt();
		StringBuilder temp = new StringBuilder(100);
		if (_params.SizeMax > 0) {
			temp.append("size&LT;");
			temp.append(Long.toString(_params.SizeMax));
		}
		if (ext != null && ext.length > 0) {
			if (temp.length() > 0) {
				temp.append("&AND;");
			}
			temp.append("EXT&EQ;");
			for (int i = 0; i < ext.length; i++) {
				if (i > 0) {
					temp.append(',');
				}
				temp.append(ext[i]);
			}
		}
		if (_params.FileGuids != null && _params.FileGuids.length > 0) {
			if (temp.length() > 0) {
				temp.append("&AND;");
			}
			if (_params.ExcludeFiles) {
				temp.append("ID&NE;");
			} else {
				temp.append("ID&EQ;");
			}
			for (int i = 0; i < _params.FileGuids.length; i++) {
				if (i > 0) {
					temp.append(',');
				}
				temp.append(_params.FileGuids[i]);
			}
		}
		return temp.toString();
	}

	/**
	 * Return the filter's fields on the client side
	 * 
	 * @return null
	 */
	public TProperty[] getFilterFields() {
		return null;
	}

	/**
	 * Gets the data store description. For SyncML only
	 * 
	 * @return the data store description
	 */
	public TDataStore getDataStore() {
		TDataStore datastore = new TDataStore();

		datastore.SourceRef = _clientDbName;
		datastore.DisplayName = datastore.SourceRef;
		datastore.EncodingPref = new TEncodingInf();
		datastore.EncodingPref.ContentType = "application/vnd.omads-file+wbxml";
		datastore.EncodingPref.Version = "1.2";
		datastore.DecodingPref = datastore.EncodingPref;
		datastore.FilterRx = new TEncodingInf();
		datastore.FilterRx.ContentType = "syncml:filtertype-cgi";
		datastore.FilterRx.Version = "1.0";
		datastore.FilterCapabilities = new TFilterCapabilities();
		datastore.FilterCapabilities.Type = "syncml:filtertype-cgi";
		datastore.FilterCapabilities.Version = "1.0";
		datastore.FilterCapabilities.PropNames = new String[] { "size" };
		datastore.SyncModes = new int[] { 3, 4, 6 };
		datastore.SyncCapabilities = new TSyncCapabilities[] { getSyncFileCapabilities() };
		// This overwrites the filter capabilities assigned a few lines above, so the datastore is
		// sent without them.
		datastore.FilterCapabilities = null;
		datastore.SupportHierarchicalSync = false;
		datastore.MaxGuidSize = 0;
		datastore.Memory = null;
		return datastore;
	}

	/**
	 * Set the data store for this connector (only for SyncML client)
	 * 
	 * @param a_DataStore
	 *            the datastore
	 */
	public void setDataStore(TDataStore a_DataStore) {

	}

	/**
	 * Return file sync capabilities
	 * 
	 * @return The file sync capabilities
	 */
	private TSyncCapabilities getSyncFileCapabilities() {
		TSyncCapabilities syncCapabilities = new TSyncCapabilities();

		syncCapabilities.ContentType = "application/vnd.omads-file+wbxml";
		syncCapabilities.Version = "1.2";
		syncCapabilities.FieldLevel = true;
		syncCapabilities.Properties = new TProperty[3];
		syncCapabilities.Properties[0] = new TProperty();
		syncCapabilities.Properties[0].Name = "name";
		syncCapabilities.Properties[1] = new TProperty();
		syncCapabilities.Properties[1].Name = "size";
		syncCapabilities.Properties[2] = new TProperty();
		syncCapabilities.Properties[2].Name = "body";

		return syncCapabilities;
	}

	/**
	 * Read if there are more data (to be call when there are large objects to
	 * send/receive)
	 * 
	 * @return true if more data
	 */
	public boolean hasMoreData() {
		return _fileEncoder == null ? false : _fileEncoder.moreData();
	}

	/**
	 * get the parameters sent to the server in case of restore
	 * 
	 * @return field name and value
	 */
	public String getParameters() {
		// Import and two-way modes start with "?hierachical=false". Each later part is appended
		// with "?" or "&" depending on whether anything came before it.
		String parameters = null;
		if (!PARSERENUM.SyncMode.isExportMode(_syncMode)) {
			parameters = DB_PARAMETERS;
		}
		if (_params.FolderGuid != null) {
			if (parameters == null) {
				parameters = "?folder=" + _params.FolderGuid;
			} else {
				parameters += "&folder=" + _params.FolderGuid;
			}
		}
		if (!_capabilities.SendMapping) {
			if (parameters == null) {
				parameters = "?server-mapping=temporary";
			} else {
				parameters += "&server-mapping=temporary";
			}
			// Both branches assume the "server-mapping" part above has already started the string.
			if (_restore) {
				parameters += "&mapping=false";
			} else {
				parameters += "&compare-items=false";
			}
		}
		return parameters;
	}

	/**
	 * Check if there's at least one guid in the folderId list
	 * 
	 * @return true if there's at least one element
	 */
	public boolean hasNextFolderId() {
		return false;
	}

	/**
	 * Get the folder guid
	 * 
	 * @return the folder guid
	 */
	public TSyncId nextFolderId() {
		return null;
	}

	/**
	 * Check if there's at least one guid in the list
	 * 
	 * @return true if there's at least one element
	 */
	public boolean hasNextId() {
		return _idsEnum == null ? false : _idsEnum.hasNext();
	}

	/**
	 * Get the next guid
	 * 
	 * @param a_ExitOnError
	 *            exit on error parameter
	 * @return the next guid
	 */
	public TSyncId nextSyncId(boolean a_ExitOnError) {
		// This call assumes hasNextId() returned true. With no iterator it throws
		// NullPointerException.
		return _idsEnum.next();
	}

	/**
	 * Get the next guid
	 * 
	 * @return Always null, not used here
	 */
	public String nextId() {
		return null;
	}

	/**
	 * Update an entry
	 * 
	 * @param a_Id
	 *            the entry id to update
	 * @param a_Entry
	 *            the entry to update
	 * @return 0
	 * @throws SyncException
	 */
	public long replaceEntry(TSyncId a_Id, TSyncItem a_Entry)
			throws SyncException {
		return 0;
	}

	/**
	 * Add an entry
	 * 
	 * @param a_ParentId
	 *            Id of the parent
	 * @param a_Entry
	 *            the entry to add
	 * @return the id of the added item, or null
	 * @throws SyncException
	 */
	public TSyncId addEntry(final TSyncId a_ParentId, final TSyncItem a_Entry)
			throws SyncException {
		// Only the first chunk of an item has to carry the file content type. Later chunks arrive
		// while _fileEncoder is still open.
		if (_fileEncoder == null
				&& (a_Entry.EncodingType == null || !a_Entry.EncodingType
						.equals("application/vnd.omads-file+wbxml"))) {
			throw new SyncException(9);
		}
		TSyncId retId = null;
		retId = addItemEntry(a_ParentId, a_Entry);
		return retId;
	}

	/**
	 * Add an entry
	 * 
	 * @param a_ParentId
	 *            Id of the parent
	 * @param a_Entry
	 *            the entry to add
	 * @return the id of the added item, or null
	 * @throws SyncException
	 */
	private TSyncId addItemEntry(TSyncId a_ParentId, TSyncItem a_Entry)
			throws SyncException {
		TSyncId retId = null;
		boolean resume = false;
		boolean ignore = false;
		Uri returnedUri = null;

		if (AppConfig.DEBUG) {
			AndroidDBLogger.debug("add file on " + _clientDbName);
		}

		// A null encoder means this is the first chunk of a new item. A non-null _lastFileGuid at
		// this point means a download was left pending by a saved session, so it continues from
		// _lastSize instead of decoding a new header.
		if (_fileEncoder == null) {
			_lastServerId = a_Entry.ServerId;
			_fileEncoder = new BFileObjectEncoder();
			try {
			long pos = 0;
			if (_lastFileGuid != null) {
				resume = true;
				pos = _lastSize;
				_fileEncoder.setName(_lastFileName);
			} else {
				_fileEncoder.decode(a_Entry.Data, false);
				_lastFileGuid = _fileEncoder.getUid();
				_lastFileName = _fileEncoder.getFileName();
				long supposedSize = _fileEncoder.getFileSize();
				// Checked before the temp file is opened so that a file too large for external
				// storage fails with code 18 without writing anything.
				if (!hasEnoughSpace(supposedSize)) {
					_fileEncoder = null;
					throw new SyncException(18);
				}
			}
			if (_lastFileName == null) {
				_fileEncoder = null;
				if (AppConfig.DEBUG) {
					AndroidDBLogger.debug("_lastFileName is null");
				}
				throw new SyncException(9);
			}
			FileOutputStream file = null;
			try {
				// On resume the temp file is appended to. A chunk whose offset equals the last one
				// recorded has already been written, so its data is decoded with the ignore flag.
				if (resume) {
					file = openFile(TMP_FILE_NAME, Context.MODE_APPEND);
					ignore = false;
					// check if yet processed
					if (a_Entry.Offset == _lastOffset) {
						ignore = true;
					}
				} else {
					// Mode 0 is Context.MODE_PRIVATE, which truncates any earlier temp file.
					file = openFile(TMP_FILE_NAME, 0);
				}
				if (file == null) {
					_fileEncoder = null;
					if (AppConfig.DEBUG) {
						AndroidDBLogger.debug("file is null");
					}
					throw new SyncException(9);
				}
				_fileEncoder.setOutput(file, pos);
				if (resume) {
					_fileEncoder.decode(a_Entry.Data, ignore);
				}
				_fileEncoder.decode();
				a_Entry.Display = _lastFileName;
				a_Entry.Folder = false;
				a_Entry.Output = _fileEncoder.getOutput();
			} catch (IllegalArgumentException iae) {
				_fileEncoder = null;
				if (AppConfig.DEBUG) {
					AndroidDBLogger.error(iae);
				}
				throw new SyncException(9);
			}
			} catch (SyncException e) {
				// A first chunk that fails leaves no half-built item behind
				_fileEncoder = null;
				throw e;
			}
		} else {
			a_Entry.Display = _fileEncoder.getFileName();
			a_Entry.Output = _fileEncoder.getOutput();
		}
		// This is recorded for every chunk, so a session that is closed and resumed can recognise
		// a repeated chunk.
		_lastOffset = a_Entry.Offset;
		// On the last chunk the encoder is closed and the pending state is cleared before the file
		// is moved into place. A failure after this point is only logged and the item is not
		// retried.
		if (!a_Entry.Truncated) {
			long supposedSize = _fileEncoder.getFileSizeReceive();
			_fileEncoder.closeOutput();
			_fileEncoder = null;
			_lastFileGuid = null;
			_lastSize = 0;
			try {
				File tmpFile = ((Context) _params.mContext)
						.getFileStreamPath(TMP_FILE_NAME);
				// Photos go to PHOTO_PATH when DirectoryName is set, otherwise to
				// MediaStore.Images. Videos always go to MediaStore.Video, and audio always goes
				// to MUSIC_PATH. A file of any other type is dropped when the temp file is
				// deleted.
				if (TFileParams.getFileType(_lastFileName) == 4) {

					if (_params.DirectoryName != null) {
						saveToFileSystem(tmpFile, PHOTO_PATH, _lastFileName);
					} else {
						String returnedURI = MediaStore.Images.Media.insertImage(
								((Context) _params.mContext).getContentResolver(),
								tmpFile.getPath(), _lastFileName, null);
						returnedUri = Uri.parse(returnedURI);
						if(returnedUri != null) {
							ContentValues cv = new ContentValues(2);
							cv.put(MediaStore.MediaColumns.SIZE, supposedSize);
							// The media store keeps DATE_MODIFIED in seconds, hence the division
							// by 1000.
							cv.put(MediaStore.MediaColumns.DATE_MODIFIED,
									System.currentTimeMillis() / 1000L);
							((Context) _params.mContext).getContentResolver().update(
									returnedUri, cv, null, null);
						}
					}
					if (AppConfig.DEBUG) {
						AndroidDBLogger.debug("addItemEntry - " + returnedUri);
					}
				} else if (TFileParams.getFileType(_lastFileName) == 2) {
					FileInputStream input = new FileInputStream(tmpFile);
					ContentValues cv = new ContentValues();
					cv.put(MediaStore.Video.Media.TITLE, _lastFileName);
					cv.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
					cv.put(MediaStore.Video.Media.SIZE, supposedSize);
					returnedUri = ((Context) _params.mContext).getContentResolver().insert(
							MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv);
					OutputStream outStream = ((Context) _params.mContext)
							.getContentResolver().openOutputStream(returnedUri);
					copyInputToOutput(input, outStream, 2000);
					outStream.close();
					input.close();
					if (AppConfig.DEBUG) {
						AndroidDBLogger.debug("addItemEntry - " + returnedUri);
					}

				} else if (TFileParams.getFileType(_lastFileName) == 1) {					
					saveToFileSystem(tmpFile, MUSIC_PATH, _lastFileName);
					if (AppConfig.DEBUG) {
						AndroidDBLogger.debug("addItemEntry - ");
					}
				}
				tmpFile.delete();
				if (returnedUri != null) {					
					// Only media store inserts produce an id. Files written straight to the file
					// system return null.
					retId = new TSyncId(returnedUri.getLastPathSegment(), null);
				}
			} catch (Exception e) {
				if (AppConfig.DEBUG) {
					AndroidDBLogger.error(e);
				}
			}
			_lastFileName = null;
		} else {
			// For a truncated item, the bytes received so far become the resume position stored by
			// close().
			_lastSize = _fileEncoder.getFileSizeReceive();
		}
		return retId;
	}

	/**
	 * Returns true when free external space covers the file plus two blocks. For example, with
	 * 4096-byte blocks a 10000-byte file needs at least 18192 bytes free.
	 */
	private boolean hasEnoughSpace(long a_FileSize) {
		StatFs stats = new StatFs(Environment.getExternalStorageDirectory()
				.getPath());
		long blockSize = stats.getBlockSize();
		long freeSpace = blockSize * stats.getAvailableBlocks();
		// keep two spare blocks
		if (freeSpace >= a_FileSize + (blockSize * 2)) {
			return true;
		} else {
			if (AppConfig.DEBUG) {
				AndroidDBLogger.warn("Not enough space, available "
						+ freeSpace + " and we need "
						+ (a_FileSize + (blockSize * 2)));
			}
			return false;
		}
	}

	/**
	 * Copies the temp file to a_DbDir + DirectoryName + "/" + a_Filename (straight into a_DbDir when
	 * DirectoryName is null), creating both directory levels if needed. Every failure is reported
	 * as SyncException code 14, including an empty copy.
	 */
	private void saveToFileSystem(File a_TmpFile, String a_DbDir,
			String a_Filename) throws SyncException, FileNotFoundException,
			IOException {
		if (a_DbDir == null) {
			throw new SyncException(14);
		}
		File rep = new File(a_DbDir);

		if (_params == null) {
			if (AppConfig.DEBUG) {
				AndroidDBLogger.error("_params is null");
			}
		} else {
			if (AppConfig.DEBUG) {
				AndroidDBLogger.error("DirectoryName: " + _params.DirectoryName);
			}
			if (AppConfig.DEBUG) {
				AndroidDBLogger.error("rep.canWrite(): " + rep.canWrite());
			}
		}

		if (_params == null) {
			throw new SyncException(14);
		}

		if (!rep.exists()) {
			if (!rep.mkdir()) {
				throw new SyncException(14);
			}
		}
		// Without a DirectoryName (audio on a plain import) the file goes straight into a_DbDir.
		if (_params.DirectoryName != null)
			a_DbDir = a_DbDir + _params.DirectoryName;
		rep = new File(a_DbDir);
		if (!rep.exists()) {
			if (!rep.mkdir()) {
				throw new SyncException(14);
			}
		}
		if (!rep.canWrite()) {
			throw new SyncException(14);
		}
		File destination = new File(a_DbDir + "/" + a_Filename);
		// The received name comes from the remote side. Canonical paths keep names such as "../x"
		// from writing outside the target folder.
		if (!isInsideFolder(rep, destination)) {
			throw new SyncException(14);
		}
		FileInputStream source = new FileInputStream(a_TmpFile);
		FileOutputStream output = new FileOutputStream(destination);
		long lengthRead = copyInputToOutput(source, output, 2048);
		output.close();
		source.close();
		if (lengthRead == 0) {
			throw new SyncException(14);
		}
	}

	private static boolean isInsideFolder(File a_Folder, File a_File)
			throws IOException {
		// Appending the separator stops a sibling such as "/a/photo2" from matching the base
		// "/a/photo".
		String base = a_Folder.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return a_File.getCanonicalPath().startsWith(base);
	}

	/**
	 * Delete an entry
	 * 
	 * @param a_Id
	 *            TSyncId
	 * @throws SyncException
	 */
	public void deleteEntry(TSyncId a_Id) throws SyncException {

	}

	/**
	 * Delete an entry
	 * 
	 * @param a_Id
	 *            String id of the entry to delete
	 * @throws SyncException
	 */
	public void deleteEntry(String a_Id) throws SyncException {
	}

	/**
	 * Get datas of an entry
	 * 
	 * @param a_Id
	 *            String id of the entry
	 * @param a_SizeMax
	 *            Max size of the buffer returned
	 * @return TSyncItem returned async item
	 * @throws SyncException
	 */
	public TSyncItem getEntry(String[] a_Id, int a_SizeMax)
			throws SyncException {
		return null;
	}

	/**
	 * Get datas of an entry
	 * 
	 * @param a_Id
	 *            TSyncId id of the entry
	 * @param a_SizeMax
	 *            Max size of the buffer returned
	 * @param a_Partial
	 *            only the file properties are encoded, without the body
	 * @return TSyncItem returned async item
	 * @throws SyncException
	 */
	private TSyncItem getItemEntry(TSyncId a_Id, int a_SizeMax, boolean a_Partial)
			throws SyncException {
		long index = -1;
		
		if (AppConfig.DEBUG) {
			AndroidDBLogger.debug("getItemEntry, " + a_Id.getId() + ", " + a_SizeMax + ", " + a_Partial);
		}
		// A non-zero _lastSize means the previous send of this item was not acknowledged, so the
		// same chunk size is used again for the retry.
		if (_lastSize != 0) {
			// last try failed, use the same size
			a_SizeMax = (int) _lastSize;
		}
		TSyncItem item = new TSyncItem();
		// The file is opened and its header set up only on the first chunk. Later chunks keep
		// streaming from the same encoder.
		if (_fileEncoder == null) {
			if (AppConfig.DEBUG) {
				AndroidDBLogger.debug("open file " + a_Id.getId());
			}
			TFileId id = (TFileId) a_Id.getParameters();
			if (_params.EventHandler != null) {
				_params.EventHandler.startFile(id.id, id.type);
			}
			TFileItem fileItem = new TFileItem(id.type);
			// load() returns false only when the query gives no cursor.
			if (!fileItem.load(id.id)) {
				if (AppConfig.DEBUG) {
					AndroidDBLogger.debug("open failed");
				}
				return null;
			}
			_fileEncoder = new BFileObjectEncoder();
			_fileEncoder.setName(fileItem.Name);
			try {
				_fileEncoder.setModificationDate(fileItem.Modified);
				_fileEncoder.setSize(fileItem.Size);
				if (!a_Partial) {
					if (AppConfig.DEBUG) {
						AndroidDBLogger.debug("load file " + fileItem.DataUri
								+ ", size = " + fileItem.Size);
					}
					// The body stream starts at _lastOffset, so a resumed upload skips the bytes
					// already acknowledged.
					_fileEncoder.setBody(((Context) _params.mContext)
							.getContentResolver().openInputStream(
									Uri.parse("file://" + fileItem.DataUri)),
							_lastOffset);
				}
			} catch (IOException e) {
				if (AppConfig.DEBUG) {
					AndroidDBLogger.error(e);
				}
				throw new SyncException(12);
			}
			index = id.id;
			_currentId = a_Id;
			item.EncodingType = "application/vnd.omads-file+wbxml";
			item.Size = _fileEncoder.getSize();
		}
		item.Display = _fileEncoder.getFileName();
		item.ClientId = a_Id.getId();
		if (a_Partial) {
			item.Data = _fileEncoder.encode();
			item.FieldLevel = true;
		} else {
			item.Offset = _lastOffset;
			_fileEncoder.setAvailableSize(a_SizeMax);
			item.Writer = _fileEncoder;
			item.FieldLevel = false;
		}
		if (_fileEncoder.moreData()) {
			// index is set only on the call that opened the file, so _lastIdValue records the item
			// whose upload is in progress.
			if (index != -1) {
				_lastIdValue = index;
			}
			item.Truncated = true;
		} else {
			item.Truncated = false;
			// In restore mode the encoder is dropped once fully read. Otherwise it stays open
			// until itemStatus() confirms the item.
			if (_restore) {
				_fileEncoder = null;
				_currentId = null;
			}
		}
		_lastSize = a_SizeMax;
		return item;
	}

	/**
	 * Get datas of an entry
	 * 
	 * @param a_Id
	 *            id of the entry, null for the current one
	 * @param a_SizeMax
	 *            Max size of the buffer returned
	 * @param a_Partial
	 *            only the file properties are encoded, without the body
	 * @return TSyncItem returned async item
	 * @throws SyncException
	 */
	public TSyncItem getEntry(TSyncId a_Id, int a_SizeMax, boolean a_Partial)
			throws SyncException {
		if (a_Id == null) {
			a_Id = _currentId;
		}
		return getItemEntry(a_Id, a_SizeMax, a_Partial);
	}

	/**
	 * Confirm the status of an item
	 * 
	 * @param a_Id
	 *            Id of the entry
	 * @param a_ServerId
	 *            Server id
	 * @param a_nError
	 *            Status error of the entry operation
	 */
	public void itemStatus(TSyncId a_Id, String a_ServerId, int a_nError) {
		if (AppConfig.DEBUG) {
			AndroidDBLogger.debug("itemStatus : " + a_Id.getId() + ", error = " + a_nError);
		}
		int type;
		// The type and numeric id are recovered from the "P:"/"V:"/"A:" prefix made by
		// getPrefixedId. An id without a numeric part after two characters throws
		// NumberFormatException from the parse below, outside the try.
		if (a_Id.getId().startsWith("P")) {
			type = 4;
		} else if (a_Id.getId().startsWith("V")) {
			type = 2;
		} else {
			type = 1;
		}
		long id = Long.parseLong(a_Id.getId().substring(2));
		if (a_Id.getState() == 3) { // delete
			try {
				((Context) _params.mContext).getContentResolver().delete(
						ContentUris.withAppendedId(
								TFileParams.getMediaUri(type), id), null, null);
			} catch (NumberFormatException e) {
				if (AppConfig.DEBUG) {
					AndroidDBLogger.debug(e);
				}
			}
		} else if (_fileEncoder != null && a_nError == 213) {
			_lastOffset = _fileEncoder.getOffset();
		} else if ((_restore && a_nError == 200 || !_restore
				&& a_nError != 200)
				&& a_nError != 201) {
			if (AppConfig.DEBUG) {
				AndroidDBLogger.debug("itemStatus : close");
			}
			if (_fileEncoder != null) {
				_fileEncoder.close();
			}
			_fileEncoder = null;
			_currentId = null;
			// A resumed restore keeps the position, so an interrupted download can continue from
			// it.
			if (!_restore || !_resume) {
				_lastIdValue = -1;
				_lastOffset = 0;
			}
			if (a_Id != null) {
				if (!a_Id.isFolder()) {
					if (_params.EventHandler != null) {
						_params.EventHandler.endFile(id, type, a_nError);
					}
				}
			}
		} else if (a_Id != null && !_restore && !a_Id.isFolder()) {
			if (AppConfig.DEBUG) {
				AndroidDBLogger.debug("setPublished : " + a_Id.getId());
			}
			if (_fileIds != null) {
				_fileIds.remove(a_Id.getParameters());
			}
			if (_params.EventHandler != null) {
				_params.EventHandler.endFile(id, type, a_nError);
			}

			if (_fileEncoder != null) {
				_fileEncoder.close();
				_fileEncoder = null;
			}
			_currentId = null;
			_lastIdValue = -1;
			_lastOffset = 0;
		}
		// Clearing this tells getItemEntry that the last chunk was acknowledged and not a retry.
		_lastSize = 0;
	}

	/**
	 * Move an entry
	 * 
	 * @param a_Id
	 *            Id of the entry to move
	 * @param a_NewParentId
	 *            Id of the new parent
	 * @throws SyncException
	 */
	public void moveEntry(TSyncId a_Id, TSyncId a_NewParentId)
			throws SyncException {

	}

	/**
	 * Is the data store empty
	 * 
	 * @return always true
	 */
	public boolean isEmpty() {
		return true;
	}

	/**
	 * Retourne le nonbre de fichiers dans la liste
	 * 
	 * @return le nombre de fichiers dans la liste
	 */
	public int getCount() {
		return _fileIds != null ? _fileIds.size() : 0;
	}

	/**
	 * Copy input stream to out put stream
	 * 
	 * @param a_InputStream
	 *            inputstream
	 * @param a_Output
	 *            outputstream
	 * @param a_Size
	 *            bloc size
	 * @return the number of bytes copied
	 * @throws IOException
	 */
	public static long copyInputToOutput(final InputStream a_InputStream,
			final OutputStream a_Output, final int a_Size) throws IOException {
		long total = 0;
		byte[] buffer = new byte[a_Size];
		int len;
		// The buffer is filled completely before each write, so every write except the last is
		// a_Size bytes. The loop stops once read returns -1.
		do {
			int bytesRead = 0;
			// fill the whole buffer unless the end of the stream is reached
			do {
				len = a_InputStream.read(buffer, bytesRead, buffer.length
						- bytesRead);
				if (len > 0) {
					bytesRead += len;
				}
			} while (len >= 0 && bytesRead < buffer.length);
			if (bytesRead > 0) {
				// The short final block is copied so that write(buffer) sends only the bytes
				// actually read. For example, 5000 bytes with a size of 2048 are written as 2048,
				// 2048 and 904.
				if (bytesRead < buffer.length) {
					// EOF, clean the buffer
					byte[] newbuf = new byte[bytesRead];
					System.arraycopy(buffer, 0, newbuf, 0, bytesRead);
					buffer = newbuf;
				}
				total += buffer.length;
				a_Output.write(buffer);
			}
		} while (len >= 0);
		return total;
	}

	/**
	 * Build the next versioned name of a file, name(n).ext
	 * 
	 * @param a_FileName
	 *            the current file name
	 * @return the new file name, null if the name has no extension
	 */
	private String getNewFileName(final String a_FileName) {
		// Example: "a.jpg" gives "a(1).jpg" and "a(3).jpg" gives "a(4).jpg". The split is at the
		// first dot, so "a.b.jpg" gives "a(1).b.jpg". A non-numeric "(x)" is kept and "(1)" is
		// appended after it.
		int dot = a_FileName.indexOf('.');
		String fileName = null;
		if (dot > -1) {
			String ext = a_FileName.substring(dot);
			String name = a_FileName.substring(0, dot);
			int open = name.lastIndexOf('(');
			int close = name.lastIndexOf(')');
			int version = -1;
			if (open != -1 && close != -1 && close > open && close + 1 == dot) {
				String cpt = name.substring(open + 1, close);
				try {
					version = Integer.parseInt(cpt);
				} catch (NumberFormatException e) {
					open = -1;
				}
			}
			if (version == -1) {
				version = 1;
			} else {
				version++;
			}
			if (open != -1) {
				name = name.substring(0, open);
			}
			fileName = name + "(" + Integer.toString(version) + ")" + ext;
		}
		return fileName;
	}

	/**
	 * Open a file to write data. If the file is already in the partition, a
	 * number is added in the name
	 * 
	 * @param a_FileName
	 *            the name of the file to open
	 * @return File The file opened
	 * @throws SyncException
	 * @throws IOException
	 */
	private File openNextFile(String a_FileName) throws SyncException,
			IOException {
		File parent = Environment.getExternalStorageDirectory();
		String fileName = a_FileName;
		// Tries versioned names in sequence under external storage until one does not exist, then
		// creates that file. A name without a dot fails with code 9.
		while (true) {
			String newFileName = getNewFileName(fileName);
			if (newFileName == null) {
				throw new SyncException(9);
			}
			File rep = new File(parent, newFileName);
			if (rep == null) {
				throw new SyncException(9);
			}
			if (!rep.exists()) {
				rep.createNewFile();
				return rep;
			}
			fileName = newFileName;
		}
	}

	/**
	 * File item
	 * 
	 */
	public class TFileItem {
		/**
		 * The file id
		 */
		public long Id;
		/**
		 * The file type
		 */
		public int Type;
		/**
		 * The file modified date
		 */
		public long Modified;
		/**
		 * The file creation date
		 */
		public long Created;
		/**
		 * The file size
		 */
		public long Size;
		/**
		 * The file name
		 */
		public String Name;
		/**
		 * The mime type
		 */
		public String MimeType;
		/**
		 * The uri of the data
		 */
		public String DataUri;
		/**
		 * The item uri
		 */
		public Uri ItemUri;

		/**
		 * Constructor
		 * 
		 * @param a_Type
		 *            item type
		 */
		public TFileItem(int a_Type) {
			Type = a_Type;
		}

		/**
		 * Load file properties
		 * 
		 * @param a_Id
		 *            the file id
		 * @return the success state of the operation
		 */
		public boolean load(long a_Id) {
			// found is true whenever the query returns a cursor, even when no row matched, so
			// fields may keep their defaults.
			boolean found = false;
			ItemUri = ContentUris.withAppendedId(TFileParams.getMediaUri(Type),
					a_Id);

			Cursor cur = ((Context) _params.mContext).getContentResolver()
					.query(ItemUri, LOAD_PROJECTION, null, null, null);
			if (cur != null) {
				if (cur.moveToFirst()) {
					Id = a_Id;
					Modified = cur.getLong(MODIF_DATE_COLUMN_INDEX);
					Created = cur.getLong(ADD_DATE_COLUMN_INDEX);
					Size = cur.getLong(SIZE_COLUMN_INDEX);
					Name = cur.getString(NAME_COLUMN_INDEX);
					MimeType = cur.getString(TYPE_COLUMN_INDEX);
					DataUri = cur.getString(DATA_COLUMN_INDEX);
				}
				cur.close();
				// When the media store reports no size, the length of the file on disk is used.
				// This is 0 if the file is missing.
				if (Size <= 0) {
					if (DataUri != null && DataUri.length() > 0) {
						File file = new File(DataUri);
						Size = file.length();
					}
				}
				found = true;
			}
			return found;
		}
	}

}
