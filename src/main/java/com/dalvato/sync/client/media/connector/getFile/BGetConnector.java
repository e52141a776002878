/*
 * Receives file items pushed by the sync engine and stores each one as a thumbnail row through
 * Thumbnail.save, acting as a receive-only data connector. init reads TGetParameters from the "UI"
 * entry and must run before getFilterRecord, getFilterFields, getParameters and addEntry, which
 * all read those parameters. addEntry keeps the encoder, the item under construction and its id in
 * fields across calls, so a truncated item is assembled over several calls and saved only on its
 * last chunk. The outgoing side answers with empty results: no ids to iterate and no entries to
 * read.
 */
package com.dalvato.sync.client.media.connector.getFile;

import android.content.Context;
import android.text.TextUtils;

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
import com.dalvato.sync.client.engine.parser.TPropParam;
import com.dalvato.sync.client.engine.parser.TProperty;
import com.dalvato.sync.client.engine.parser.TSyncCapabilities;
import com.dalvato.utils.BSyncDBLogger;
import com.dalvato.utils.BUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Handle thumbnails
 */
public class BGetConnector implements IDataConnector {

	/**
	 * Object type handled
	 */
	public static final int ITEM 			= 101;
	
	
	/**
	 * Connector capabilities
	 */
	private TConnectorCapabilities 	_capabilities;
	
	/**
	 * Current serialized Id (in fact uid of object currently serializing)
	 */
	private TSyncId					_currentId;
	
	/**
	 * VoxSync package parameters
	 */
	private TGetParameters			_parameters;
	
	/**
	 * File encoder/decoder
	 */
	private BFileObjectEncoder		_fileEncoder;
	
	/**
	 * Buffer the decoder writes the body into for the item in progress; stays null when the header
	 * reports size 0, and is cleared between items.
	 */
	private ByteArrayOutputStream	_currentThumbnail;

	/**
	 * Set only by open and passed to Thumbnail.save as its a_BigThumbnail flag, which stores the
	 * body in the _screen column instead of _thumbnail.
	 */
	private boolean 				mGetMode; // false : Sync mode because data pushes from server
	
	/**
	 * Item under construction, kept from the first chunk until the last chunk saves it.
	 */
	private Thumbnail				_thumbnail;
	
	/**
	 * Position given to the next item; starts at the filter START value and rises by one per first
	 * chunk, so with Start 40 items get 40, 41, 42 in arrival order. Thumbnail.save uses it as
	 * _pos to match or insert rows.
	 */
	private int mCurrentPos;
	   
	private String _clientDbName;
	    
	/**
	 * Used here only to pick the default database name.
	 */
	private int				_dbId;
    
	@Override
	public void init(HashMap a_Parameters, DataInputStream a_Input)	throws SyncException {
		// The "UI" entry must hold a TGetParameters; a missing entry leaves _parameters null and
		// the Start read below throws.
		_parameters = (TGetParameters)a_Parameters.get("UI");

		_capabilities = new TConnectorCapabilities();
		_capabilities.UseHashCode 				= true;
		_capabilities.UseMapping 				= false;
		_capabilities.UseSoftDelete 			= false;
		_capabilities.IsHierarchical 			= false;
		_capabilities.SupportTruncatedItem 		= true;
		_capabilities.OneItemPerPackage			= false;
		_capabilities.FolderContentType			= null;
		_capabilities.ContentType 				= "application/vnd.omads-file+wbxml";
		_capabilities.SendMapping 				= false;
		
		mCurrentPos = _parameters.Start;
	}// init
	
	@Override
	public void initConnector(Object a_Param, int a_DbId, Map a_StrXMLParam, Object a_AdditionalParam) throws IOException {
		_dbId = a_DbId;
		
		// A non-empty DbName wins; otherwise the factory default for this database id is used, and
		// the name becomes both the datastore SourceRef and the local name.
		String strDbName = (String) a_StrXMLParam.get("DbName");
		
		if (!TextUtils.isEmpty(strDbName)) {
			_clientDbName = strDbName;
		} else {
			_clientDbName = BConnectorFactory.getVoxDefaultDataBaseName(_dbId);
		}
	}
    
	@Override
	public boolean useNatifSyncAdapter() {
		return false;
	}
	
	@Override
	public final TConnectorCapabilities getCapabilities() {
		return _capabilities;
	}// getCapabilities
	
	@Override
	public void terminate() {}// terminate
	
	@Override
	public boolean open(int a_SyncMode) throws SyncException {
		
		// Any other mode leaves mGetMode as it was, false unless an earlier open set it.
		if (a_SyncMode == 2001) {
			mGetMode = true;
		}
		return true;
	}// open
	
	@Override
	public void close(DataOutputStream a_DataOutput) throws SyncException {}// close

	@Override
	public TDataStore getDataStore() {
		
		TDataStore	datastore = new TDataStore();
		
		datastore.SourceRef = _clientDbName;
		
		datastore.EncodingPref 				= new TEncodingInf();
		datastore.EncodingPref.ContentType 	= "application/vnd.omads-file+wbxml";
		datastore.EncodingPref.Version 		= "1.2";
		// Decoding shares the same TEncodingInf object, so changing one changes both.
		datastore.DecodingPref 				= datastore.EncodingPref;
		/**
		 * Additionnal filter encoding infos
		 */
		datastore.FilterRx 					= new TEncodingInf();
		datastore.FilterRx.ContentType 		= "syncml:filtertype-cgi";
		datastore.FilterRx.Version 			= "1.0";
		
		datastore.FilterCapabilities 		= new TFilterCapabilities();
		datastore.FilterCapabilities.Type 	= "syncml:filtertype-cgi";
		datastore.FilterCapabilities.Version = "1.0";
		// These keywords are the ones getFilterRecord writes.
		datastore.FilterCapabilities.KeyWords = new String[] { "NUMBER", "START" };

		/**
		 * Supported SyncModes
		 */
		datastore.SyncModes = new int[] { PARSERENUM.SyncMode.REFRESH_FROM_SERVER };
		/**
		 * Supported SyncCapabilities
		 */
		datastore.SyncCapabilities = new TSyncCapabilities[1];
		/**
		 * Set Thumbnail as default capabilities
		 */
		datastore.SyncCapabilities[0] = getSyncFileCapabilities();
		
		/**
		 * Capabilities common to all sync modes
		 */
		datastore.SupportHierarchicalSync = false;// no hierarchical items
		datastore.MaxGuidSize = 0;				// not used (no mapping)
		datastore.Memory = null;				// not used (not in RxPref)
		
		return datastore;
	}// getDataStore
	
	/**
	 * Returns thumbnail sync capabilities 
	 * @return
	 */
	private TSyncCapabilities getSyncFileCapabilities() {
		
		/**
		 * Thumbnail object capabilities (supported properties)
		 */
		TSyncCapabilities syncCapabilities 	= new TSyncCapabilities();
		// Advertises five properties by name only, with no parameters or value lists.
		syncCapabilities.ContentType 		= "application/vnd.omads-file+wbxml";
		syncCapabilities.Version 			= "1.2";
		syncCapabilities.FieldLevel 		= true;
		/**
		 * List of sync properties
		 */
		syncCapabilities.Properties 	= new TProperty[5];
		syncCapabilities.Properties[0] 	= new TProperty();
		syncCapabilities.Properties[0].Name = "name";
		syncCapabilities.Properties[1] 	= new TProperty();
		syncCapabilities.Properties[1].Name = "size";
		syncCapabilities.Properties[2] 	= new TProperty();
		syncCapabilities.Properties[2].Name = "body";
		syncCapabilities.Properties[3] 	= new TProperty();
		syncCapabilities.Properties[3].Name = "thumbnailSize";
		syncCapabilities.Properties[4] 	= new TProperty();
		syncCapabilities.Properties[4].Name = "uid";
		
		return syncCapabilities;
	}// getSyncFileCapabilities
	
	@Override
	public void setDataStore(TDataStore a_DataStore) {}// setDataStore
	
	@Override
	public void createListIds(boolean firstSync, boolean onlyUpdate, long onlyModifiedSince) throws SyncException {}// createLitIds
	
	@Override
	public boolean hasNextFolderId() {
		// The folder and id iterators are empty, so the engine finds nothing local to send.
		return false;
	}// hasNextFolderId
	
	@Override
	public TSyncId nextFolderId() {
		return null;
	}// nextFolderId
	
	@Override
	public boolean hasNextId() {
		return false;
	}// hasNextId
	
    public boolean useHashCode() {
    	return false;
    }// useHashCode

	public boolean useMapping() {
		return false;
	}// useMapping
	
	@Override
	public TSyncId nextSyncId(boolean a_ExitOnError) {
		return null;
	}// nextSyncId
	
	@Override
	public String nextId() {
		return null;
	}// nextId
	
	public void closeListeIds() {}// closeListeIds
	
    public void disableCache() {}// disableCache
    
	@Override
	public long replaceEntry(TSyncId a_Id, TSyncItem a_Entry) throws SyncException {
		return 0;
	}// replaceEntry
	
	@Override
	public TSyncId addEntry(TSyncId a_ParentId, TSyncItem a_Entry) throws SyncException {
		TSyncId id = null;
		
		/** build the file object */
		if ( _fileEncoder == null ) {
			
			// The first chunk of each item must carry the file WBXML content type; anything else
			// fails before any state is created.
			if ( a_Entry.EncodingType == null || !a_Entry.EncodingType.equals("application/vnd.omads-file+wbxml") ) {
				throw new SyncException(9);
			}//if
	
			//new decode
			_fileEncoder = new BFileObjectEncoder();
			try {
			_fileEncoder.decode(a_Entry.Data, false);//just read header - Body reading will take place with next call
			
			String fname = _fileEncoder.getFileName();
			long size = _fileEncoder.getFileSize();
			String uid = _fileEncoder.getUid();
			Date d = BUtils.UTCToDate(_fileEncoder.getModified());
			long sizeBody = _fileEncoder.getBodySize();
			String urlThumbnail = _fileEncoder.getUrlThumbnail();
			String urlPreview = _fileEncoder.getUrlPreview();
			String urlPrivate = _fileEncoder.getUrlPrivate();
			String urlPublic = _fileEncoder.getUrlPublic();
			int type = _fileEncoder.getType();
			
			// Name and uid are required, the uid becoming the returned sync id; this throw reaches
			// the finally below, which discards the encoder because _currentId is still null.
			if ( fname == null || uid == null ) {
				throw new SyncException(9);
			}//if
			
			try {
				_thumbnail = new Thumbnail();
				_thumbnail.setName(fname);
				_thumbnail.setSize(sizeBody);
				_thumbnail.setUid(uid);
				_thumbnail.setUrlThumbnail(urlThumbnail);
				_thumbnail.setUrlPreview(urlPreview);
				_thumbnail.setUrlPrivate(urlPrivate);
				_thumbnail.setUrlPublic(urlPublic);
				_thumbnail.setCreated(d.getTime());
				// Post-increment: this item takes the current position and the next item gets one
				// more.
				_thumbnail.setPos(mCurrentPos++);
					
				// A decoded type of -1 is replaced by the type TFileParams derives from the file
				// name.
				if (type == -1) {
					type = TFileParams.getFileType(fname);
				}
				
				// Map the file type to the stored thumbnail type
				if (type == 4) {
					_thumbnail.setType(1);
				} else if (type == 2) {
					_thumbnail.setType(2);
				} else {
					_thumbnail.setType(4);
				}
					
				// The body is collected in memory only for a positive header size; with size 0 the
				// item is saved with no body.
				if (size > 0) {
					_currentThumbnail = new ByteArrayOutputStream();
					_fileEncoder.setOutput(_currentThumbnail);
					_fileEncoder.decode();
				}//if
				
				a_Entry.Display = fname;
				a_Entry.Folder = false;
				// Setting _currentId marks the first chunk as accepted, which the finally block
				// checks before discarding state.
				_currentId = new TSyncId(uid, null, 0,  false, true, null);
			} catch ( IllegalArgumentException e ) {
				if ( BSyncDBLogger.isInDebugMode() ) {
					BSyncDBLogger.error(e);
				}//if
				// Both exception kinds are logged only in debug mode and rethrown as
				// SyncException, code 9 for bad arguments and 1 for security.
				throw new SyncException(9);
			} catch ( SecurityException e ) {
				if ( BSyncDBLogger.isInDebugMode() ) {
					BSyncDBLogger.error(e);
				}//if
				throw new SyncException(1);
			}//catch
			} finally {
				// A first chunk that fails leaves no half-built item behind
				if ( _currentId == null ) {
					_fileEncoder = null;
					_thumbnail = null;
					_currentThumbnail = null;
				}//if
			}//finally
		} else {
			// Continuation chunk of a truncated item: the encoder set up by the first chunk
			// receives this data.
			a_Entry.Display = _fileEncoder.getFileName();
			_fileEncoder.decode(a_Entry.Data, false);
		}//if
		
		// Only the last chunk saves: the body is copied out, the row written and every per-item
		// field reset so the next call starts a new item; truncated chunks return null.
		if ( !a_Entry.Truncated ) {
			if ( _currentThumbnail != null ) {
				_thumbnail.setBody(_currentThumbnail.toByteArray());
				_currentThumbnail = null;
			}//if
			
			// A non-empty ItemLuid makes save update that thumbnail row instead of inserting, and
			// FolderGuid is the album guid matched when the item has a thumbnail URL.
			_thumbnail.save((Context) _parameters.Context, _parameters.ItemLuid, _parameters.FolderGuid, mGetMode);
			_thumbnail = null;
			
			id = _currentId;
			// The output is closed before the encoder is dropped; its bytes were already taken
			// above.
			_fileEncoder.closeOutput();
			_fileEncoder = null;
			_currentId = null;
		}//if
		
		return id;
	}// addEntry
	
	@Override
	public void deleteEntry(TSyncId a_Id) throws SyncException {
		
		// Deletes are only logged; nothing local is removed.
		if (BSyncDBLogger.isInDebugMode()) {
			BSyncDBLogger.debug("File deleted");
		}// if

	}// deleteEntry
	
	@Override
	public void moveEntry(TSyncId a_Id, TSyncId a_ParentId) throws SyncException {}// moveEntry
	
	@Override
	public TSyncItem getEntry(TSyncId a_Id, int a_SizeMax, boolean a_Partial) throws SyncException {
		return null;
	}// getEntry
	
	@Override
	public boolean hasMoreData() {
		return false;
	}// hasMoreData
	
	@Override
    public String getLocalName() {
	    return _clientDbName;
    }
    
	public void itemStatus(TSyncId a_Id, int a_nError) {}// itemStatus
	
	@Override
	public String getFilterRecord() {
		
		// For example Number 20, Start 40, Extensions {"jpg","png"}, SizeMax 500000 gives
		// NUMBER&EQ;20&AND;START&EQ;40&AND;EXT&EQ;jpg,png&AND;size&LT;500000.
		StringBuffer temp = new StringBuffer(100);
		
		temp.append("NUMBER");
		temp.append("&EQ;");
		temp.append(Integer.toString(_parameters.Number));
		
		temp.append("&AND;");
		temp.append("START");
		temp.append("&EQ;");
		temp.append(_parameters.Start);
		
		// EXT is added only for a non-empty array and size only for a positive SizeMax, so with
		// Extensions null and SizeMax 0 the record is just NUMBER&EQ;20&AND;START&EQ;40.
		if ((_parameters.Extensions != null) && (_parameters.Extensions.length > 0)) {
			temp.append("&AND;");
			temp.append("EXT");
			temp.append("&EQ;");
			for (int i = 0; i < _parameters.Extensions.length; i++) {
				if (i > 0) {
					temp.append(',');
				}// if
				temp.append(_parameters.Extensions[i]);
			}// for
		}// if
		
		if (_parameters.SizeMax > 0) {
			temp.append("&AND;");
			temp.append("size");
			temp.append("&LT;");
			temp.append(Long.toString(_parameters.SizeMax));
		}// if
		
		return temp.toString();
	}// getFilterRecord
	
	@Override
	public TProperty[] getFilterFields() {
		
		// With NoBody the request asks for body with a size parameter of 0 plus uid; otherwise it
		// asks for thumbnail with the configured Width and Height, say 120 and 90, plus uid.
		if (_parameters.NoBody) {
			
			TProperty[] a_FilterFields 		= new TProperty[2];
			
			a_FilterFields[0] 				= new TProperty();
			a_FilterFields[0].Name 			= "body";
			
			a_FilterFields[0].PropParams 	= new TPropParam[1];
			a_FilterFields[0].PropParams[0] = new TPropParam();
			a_FilterFields[0].PropParams[0].Name = "size";
			a_FilterFields[0].PropParams[0].Type = "int";
			String[] val = new String[1];
			val[0] = Integer.toString(0);
			a_FilterFields[0].PropParams[0].ValEnums = val;
			
			a_FilterFields[1] 				= new TProperty();
			a_FilterFields[1].Name 			= "uid";
			
			return a_FilterFields;
		} else {
			
			TProperty[] a_FilterFields 		= new TProperty[2];
			
			a_FilterFields[0] 				= new TProperty();
			a_FilterFields[0].Name 			= "thumbnail";
			
			a_FilterFields[0].PropParams 	= new TPropParam[2];
			
			a_FilterFields[0].PropParams[0] = new TPropParam();
			a_FilterFields[0].PropParams[0].Name = "width";
			a_FilterFields[0].PropParams[0].Type = "int";
			String[] val = new String[1];
			val[0] = Integer.toString(_parameters.Width);
			a_FilterFields[0].PropParams[0].ValEnums = val;
			
			a_FilterFields[0].PropParams[1] = new TPropParam();
			a_FilterFields[0].PropParams[1].Name = "height";
			a_FilterFields[0].PropParams[1].Type = "int";
			String[] val2 = new String[1];
			val2[0] = Integer.toString(_parameters.Height);
			a_FilterFields[0].PropParams[1].ValEnums = val2;
			
			a_FilterFields[1] 				= new TProperty();
			a_FilterFields[1].Name 			= "uid";
			
			return a_FilterFields;
		}// if else
	}// getFilterFields
	
	@Override
	public boolean sendDevInf() {
		return false;
	}// sendDevInf
	
	@Override
	public TSyncItem getEntry(String[] a_Ids, int a_SizeMax) throws SyncException {
		return null;
	}// getEntry
	
	@Override
	public String getParameters() {
		
		// FolderGuid is added as a folder query parameter: with DbParameters null and FolderGuid
		// g1 the result is ?folder=g1, with DbParameters ?a=1 it is ?a=1&folder=g1, and with no
		// FolderGuid DbParameters is returned unchanged, null included.
		String a_Params = _parameters.DbParameters;
		
		if (_parameters.FolderGuid != null) {
			if (a_Params == null) {
				a_Params = "?folder=" + _parameters.FolderGuid;
			} else {
				a_Params += "&folder=" + _parameters.FolderGuid;
			}// if else
		}// if
		
		return a_Params;
	}// getParameters

	public boolean isEmpty() {
		return true;
	}// isEmpty

	@Override
	public int getCount() {
		return 0;
	}// getCount

	@Override
	public void deleteEntry(String id) throws SyncException {}// deleteEntry

	@Override
	public void itemStatus(TSyncId id, String serverId, int error) {}// itemStatus

}// BGetConnector
