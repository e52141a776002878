/*
 * Connects a sync engine to a PIM list. It advertises the data store and the fields it supports,
 * walks the list's item ids, encodes items into sync data, and decodes incoming data into PIM
 * items that it commits. Subclasses supply the encoder, item creation, display names and hash
 * codes. The expected order is: initConnector, then init, then open (which initializes the encoder
 * and loads the field list), then createListIds. After that, nextSyncId and getEntry read items
 * while addEntry, replaceEntry and deleteEntry write them, and close and terminate release state.
 * _ids and _currentPimItem are shared iteration state, cleared when enumeration ends or after each
 * entry is encoded.
 */
package com.dalvato.sync.client.connector.pim;

import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.config.AndroidDBLogger;
import com.dalvato.sync.client.config.AppSyncConfig;
import com.dalvato.sync.client.connector.ConnectorParamFactory;
import com.dalvato.sync.client.engine.encoder.pim.BFields;
import com.dalvato.sync.client.engine.encoder.pim.BPimObjectEncoder;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.engineclient.TConnectorCapabilities;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.engineclient.TSyncItem;
import com.dalvato.sync.client.engine.parser.TDataStore;
import com.dalvato.sync.client.engine.parser.TEncodingInf;
import com.dalvato.sync.client.engine.parser.TPropParam;
import com.dalvato.sync.client.engine.parser.TProperty;
import com.dalvato.sync.client.engine.parser.TSyncCapabilities;
import com.dalvato.sync.client.engine.pim.api.PIMException;
import com.dalvato.sync.client.engine.pim.api.PIMItem;
import com.dalvato.sync.client.engine.pim.api.PIMList;
import com.dalvato.sync.client.engine.pim.api.UnsupportedFieldException;
import com.dalvato.sync.client.pim.ListIAdditionalPIM;
import com.dalvato.contact.HashUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Subclasses must assign _pimList and _revisionIndex before init runs, because init dereferences
 * the list and tests that index as the revision field.
 */
public abstract class BPimConnector {

	/**
	 * Prefix of a server property that lists the components of a compound field; setDataStore
	 * strips it, so "X-COMPOUND-N" is applied to field "N".
	 */
	private static final String COMPOUND = "X-COMPOUND-";
	
	/**
	 * Name of the property parameter that carries a field's allowed attribute values, both in the
	 * capabilities sent out and in those read back from the server.
	 */
	private static final String TYPE = "TYPE";

	/** Information we want to share between android and server */
	private TConnectorCapabilities _capabilities;

	/** client db name, ex: Contact */
	protected String _clientDbName;

	/** Database ID, set when the connector is initialized. */
	protected int _DbId;

	/**
	 * String settings handed to initConnector; a non-empty "DbName" entry replaces _clientDbName.
	 */
	protected Map _xmlStrParam;
	protected BPimObjectEncoder _pimObjectEncoder;
	protected String _encodingContentType;
	protected String _encodingVersion;

	/**
	 * Taken from the "UI" entry of the init map; while null, the group id and name settings are
	 * not applied and open never asks for a refresh.
	 */
	protected TPimConnectorParameters _parameters;

	/**
	 * Hashcode : true means, context doesn't have revision so we need to manage
	 * it manually. False means uses Revision field of PIM
	 */
	protected boolean _useHashCode;

	/** set when the fields list could not be loaded */
	private boolean _sendDevInf;

	/**
	 * Represents the Index of the revision fields in the pim list.
	 */
	protected int _revisionIndex;

	/**
	 * Makes the id-matching getEntry build the id list once, in non-slow mode, on its first call.
	 */
	private boolean _firstGet = true;

	/** number of items written, wrapped at 50 */
	private int _count = 0;

	/**
	 * Manages the sub pim objects for connectors who isn't able to do it by its
	 * own
	 * 
	 */
	protected ListIAdditionalPIM _ListIAdditionalPIM;

	/**
	 * Seeded with the current time and incremented on each use, so that placeholder ClientIds
	 * given to items that failed to write do not repeat within a session.
	 */
	private long _virtualId = System.currentTimeMillis();

	/**
	 * Slow-sync flag from the last createListIds call; getEntry fills in missing hash codes only
	 * while it is set.
	 */
	protected boolean mSlowSync;

	/**
	 * Enumeration of the current ids inside the list
	 */
	protected Enumeration _ids;

	/** Represents the current pim item */
	protected PIMItem _currentPimItem;

	/** Represents the list of all items */
	protected PIMList _pimList;

	/**
	 * Provide the connector capabilities according to engine sync.*
	 * 
	 * @return the capabilities
	 */
	public final TConnectorCapabilities getCapabilities() {
		return _capabilities;
	}

	/**
	 * Inits the connector.
	 * 
	 * @param a_Parameters
	 *            <br>
	 *            Optional
	 * @param a_DataInput
	 *            <br>
	 *            Optional
	 */
	public void init(HashMap a_Parameters, DataInputStream a_DataInput)
			throws SyncException {
		if (AppConfig.DEBUG) {
			AndroidDBLogger.debug("init() " + _clientDbName);
		}

		// The parameters map must be non-null; a map without a "UI" entry simply leaves
		// _parameters null.
		_parameters = (TPimConnectorParameters) a_Parameters.get("UI");

		if (_parameters != null) {
			// set groupID for ContractsList
			_pimList.setGroupId(_parameters.GroupId);
			_pimList.setDontReverseFormattedName(_parameters.DontReverseFormattedName);
		}

		// If the list supports the revision field, changes are detected through revisions;
		// otherwise hash codes from getHashCode are used instead, and this choice is copied into
		// the capabilities below.
		if (_pimList.isSupportedField(_revisionIndex)) {
			if (AppConfig.DEBUG) {
				AndroidDBLogger.debug("Revision, useHashCode=false");
			}
			_useHashCode = false;
		} else {
			if (AppConfig.DEBUG) {
				AndroidDBLogger.debug("No revision, useHashCode=true");
			}
			_useHashCode = true;
		}

		if (AppConfig.DEBUG) {
			AndroidDBLogger.debug("/init()");
		}

		_capabilities = new TConnectorCapabilities();
		_capabilities.UseHashCode = _useHashCode;
		// The engine keeps an id mapping only when the list itself cannot detect modifications.
		_capabilities.UseMapping = !_pimList.supportDetectionModifications();
		_capabilities.UseSoftDelete = false;
		_capabilities.IsHierarchical = false;
		_capabilities.SupportTruncatedItem = false;
		_capabilities.OneItemPerPackage = false;
		_capabilities.FolderContentType = null;
		_capabilities.ContentType = null;
	}

	public void terminate() {
		try {
			// A close failure is logged only in debug mode and then ignored; the list is dropped
			// either way, so the connector needs a new list before it can be used again.
			_pimList.close();

		} catch (PIMException e) {
			if (AppConfig.DEBUG) {
				AndroidDBLogger.debug(e);
			}
		}
		_pimList = null;
	}

	/**
	 * Close the connector target database.
	 * 
	 * @param a_DataOutput
	 *            The stream for storing the data from the connector that will
	 *            be available at the next session
	 */

	public void close(DataOutputStream a_DataOutput) throws SyncException {
		// Only the encoder and the id enumeration are released here; the PIM list stays open until
		// terminate.
		_pimObjectEncoder = null;
		_ids = null;
	}

	/**
	 * Constructs the ids list
	 */
	public void createListIds(boolean a_SlowSync, boolean a_Refresh,
			long a_LastSync) throws SyncException {
		mSlowSync = a_SlowSync;
		int mode;

		// Slow sync asks the list for mode 1 and a normal sync asks for mode 0. Both pass the
		// encoder's field list, so open must already have initialized the encoder.
		if (a_SlowSync) {
			mode = 1;

			if (AppConfig.DEBUG) {
				AndroidDBLogger.debug("createListIds - Mode Contact");
			}
		} else {
			mode = 0;

			if (AppConfig.DEBUG) {
				AndroidDBLogger.debug("createListIds - Mode Id");
			}
		}

		try {
			_ids = _pimList.ids(mode, _pimObjectEncoder.getFields());
		} catch (PIMException e) {
			// A PIM failure is reported as engine code 6 and a security denial as code 1.
			throw new SyncException(6);
		} catch (SecurityException e) {
			throw new SyncException(1);
		}

		if (AppConfig.DEBUG) {
			AndroidDBLogger.debug("/createListIds");
		}
	}

	/**
	 * Returns the number of ids managed by the connector
	 */
	public int getCount() {
		return _pimList.count();
	}

	/**
	 * Creates the TDataStore used by the synchronization engine
	 */
	public TDataStore getDataStore() {
		TDataStore datastore = new TDataStore();
		datastore.SourceRef = _clientDbName;
		datastore.EncodingPref = new TEncodingInf();
		datastore.EncodingPref.ContentType = _encodingContentType;
		datastore.EncodingPref.Version = _encodingVersion;
		// Only one encoding is offered, and the same array serves both encoding and decoding.
		datastore.Encoding = new TEncodingInf[1];
		datastore.Encoding[0] = datastore.EncodingPref;
		datastore.DecodingPref = datastore.EncodingPref;
		datastore.Decoding = datastore.Encoding;
		datastore.FilterRx = null;
		datastore.SyncModes = AppSyncConfig.SYNC_SUPPORTED_MODES;
		datastore.SyncCapabilities = new TSyncCapabilities[1];
		// This entry can be null when the encoder has no field list.
		datastore.SyncCapabilities[0] = getSyncCapabilities();
		datastore.FilterCapabilities = null;
		datastore.SupportHierarchicalSync = false;
		datastore.MaxGuidSize = AppSyncConfig.SYNC_MAX_GUIDSIZE;
		datastore.Memory = null;
		return datastore;
	}

	/**
	 * Tells if the list contains an id in the list
	 */
	public boolean hasNextFolderId() {
		return false;
	}

	/**
	 * Returns the next available id in the list, or null if not supported.
	 */
	public TSyncId nextFolderId() {
		return null;
	}

	/**
	 * Tells if the list contains an id in the list
	 */
	public boolean hasNextId() {
		boolean moreElements = false;

		// Once the ids are exhausted, the enumeration and the current item are cleared, so later
		// calls return false without touching the enumeration again.
		if (_ids != null) {
			moreElements = _ids.hasMoreElements();
			if (!moreElements) {
				if (AppConfig.DEBUG) {
					AndroidDBLogger.debug("hasNextId - no more elements");
				}
				_currentPimItem = null;
				_ids = null;
			}
		}

		return moreElements;
	}

	public String nextId() {
		return null;
	}

	/**
	 * Returns the next available TSyncId in the list
	 */
	public TSyncId nextSyncId(boolean a_ExitOnError) throws SyncException {
		// A NoSuchElementException is rethrown as code 9 when a_ExitOnError is set. Every other
		// failure skips to the next id, so a failure on the last id yields null, just as when no
		// ids remain.
		TSyncId id = null;

		if (hasNextId()) {
			boolean error;
			do {
				error = false;
				try {
					id = (TSyncId) _ids.nextElement();

					if (AppConfig.DEBUG) {
						AndroidDBLogger.debug("nextId()");
					}

					if (id == null) {
						if (AppConfig.DEBUG) {
							AndroidDBLogger.debug("nextId - id is null");
						}
						return null;
					}

					if (_ListIAdditionalPIM != null) {
						// A hash of zero means none has been computed yet and is left as is.
						// Otherwise the additional data is loaded and its hash is combined in, so
						// a change there also changes the id's hash.
						int hashcode = (int) id.getHashcode();
						if (hashcode != 0) {
							_ListIAdditionalPIM.loadForHashcodeOnly(id.getId());
							id.setHashcode(HashUtils.combineHash(hashcode,
									_ListIAdditionalPIM.hashCode()));
						}
					}

				} catch (final NoSuchElementException e) {
					if (a_ExitOnError) {
						throw new SyncException(9, e.getMessage());
					}

					if (AppConfig.DEBUG) {
						AndroidDBLogger.debug("nextId() - create new id");
					}
					error = true;
				} catch (final Throwable ex) {
					if (AppConfig.DEBUG) {
						AndroidDBLogger.debug(ex);
						AndroidDBLogger.debug("nextId() - create new id");
					}
					error = true;
				}
			} while (error && hasNextId());

			if (error) {
				if (AppConfig.DEBUG) {
					AndroidDBLogger.debug("nextId - error");
				}
				id = null;
			}
			return id;
		}

		if (AppConfig.DEBUG) {
			AndroidDBLogger.debug("nextId - no more id");
		}
		return null;
	}

	/**
	 * Returns the attributes of a field value, or 0 if they are not available
	 */
	public int getAttributes(PIMItem a_PimItem, int a_FieldId, int a_ValueIndex) {
		// Returns 0 when the value has no attributes, the index is out of range, or the field is
		// unsupported.
		int attributes = 0;

		try {
			attributes = a_PimItem.getAttributes(a_FieldId, a_ValueIndex);
		} catch (IllegalArgumentException e) {
			// no attributes for this value
		} catch (IndexOutOfBoundsException e) {
			// no attributes for this value
		} catch (UnsupportedFieldException e) {
			// not bother
		}

		return attributes;
	}

	/**
	 * Add an entry in the list. The connector should be able to define its own
	 * clientId.
	 */
	public TSyncId addEntry(TSyncId a_ParentId, TSyncItem a_SyncItem)
			throws SyncException {
		if (AppConfig.DEBUG) {
			AndroidDBLogger.debug("addEntry()");
		}

		try {
			// setPimItem creates the item and writes its new id into a_SyncItem.ClientId, which is
			// why ClientId is read only after this call.
			long hashCode = setPimItem(a_SyncItem, false);

			return new TSyncId(a_SyncItem.ClientId, null, hashCode, false, true);

		} catch (SyncException e) {
			if (AppConfig.DEBUG) {
				AndroidDBLogger.debug("problem adding item "
						+ new String(a_SyncItem.Data));
				AndroidDBLogger.debug(e);
			}
			throw e;
		} catch (Exception e) {
			if (AppConfig.DEBUG) {
				if (a_SyncItem == null || a_SyncItem.Data == null) {
					AndroidDBLogger
							.debug("problem adding item a_SyncItem.Data == null");
				} else {
					AndroidDBLogger.debug("problem adding item "
							+ new String(a_SyncItem.Data));
				}
				AndroidDBLogger.debug(e);
			}
			// Any failure other than SyncException becomes code 9.
			throw new SyncException(9);
		}
	}

	/**
	 * Replace an entry in the list.
	 */
	public long replaceEntry(TSyncId a_Id, TSyncItem a_SyncItem)
			throws SyncException {
		if (AppConfig.DEBUG) {
			AndroidDBLogger.debug("replaceEntry() ");
		}

		try {
			// The new hash code is stored on the caller's id so that the engine sees the item's
			// updated state.
			long hashcode = setPimItem(a_SyncItem, true);
			if (a_Id != null) {
				a_Id.setHashcode(hashcode);
			}

			return hashcode;
		} catch (SyncException e) {
			throw e;
		} catch (Exception e) {
			if (AppConfig.DEBUG) {
				AndroidDBLogger.debug("problem replacing item "
						+ new String(a_SyncItem.Data));
				AndroidDBLogger.debug(e);
			}
			throw new SyncException(9);
		}
	}

	/**
	 * Deletes an entry from a list.
	 */
	public void deleteEntry(TSyncId a_Id) throws SyncException {
		deleteEntry(a_Id.getId());
	}

	public void deleteEntry(String a_Id) throws SyncException {
		if (AppConfig.DEBUG) {
			AndroidDBLogger.debug("deleteEntry() - Id = " + a_Id);
		}

		// Any additional data stored under the same id is removed as well.
		_pimList.delete(a_Id);

		if (_ListIAdditionalPIM != null) {
			_ListIAdditionalPIM.delete(a_Id);
		}
	}

	protected PIMItem getPimItem(String a_sId, boolean a_Load) {
		// Ids must be decimal strings; anything else throws NumberFormatException.
		long id = Long.parseLong(a_sId);
		PIMItem item = _pimList.getItem(id, a_Load, _pimObjectEncoder.getFields());
		return item;
	}

	public void moveEntry(TSyncId a_Id, TSyncId a_ParentId)
			throws SyncException {
	}

	public boolean hasMoreData() {
		return false;
	}

	public String getParameters() {
		return null;
	}

	public String getLocalName() {
		return _clientDbName;
	}

	public String getFilterRecord() {
		return null;
	}

	public TProperty[] getFilterFields() {
		return null;
	}

	public void itemStatus(TSyncId a_Id, String a_ServerId, int a_nError) {
	}

	/**
	 * When the target content is general. Return <code>true</code> if the
	 * open() succeeds. Otherwise <code>false</code> is returned.
	 */
	public boolean open(int a_SyncMode) throws SyncException {
		boolean result = false;

		if (AppConfig.DEBUG) {
			AndroidDBLogger.debug("open()");
		}

		// The encoder must exist before getFields is called; initEncoder is also invoked from
		// getSyncCapabilities and setDataStore.
		initEncoder();

		BFields fields = _pimObjectEncoder.getFields();
		if (fields != null) {
			fields.load();

			// A field list that failed to load makes sendDevInf return true, so the device info is
			// sent.
			if (!fields.isLoadSuccessfully()) {
				// fields list hasn't been load successfully yet
				_sendDevInf = true;
			}
		}

		int nItems = _pimList.count();

		// Returns true only when the parameters ask to refresh an empty store and the list holds
		// zero items.
		if (_parameters != null && _parameters.RefreshIfEmpty && nItems == 0) {
			if (AppConfig.DEBUG) {
				AndroidDBLogger.debug("/open() return true");
			}
			result = true;
		} else {
			if (AppConfig.DEBUG) {
				AndroidDBLogger.debug("/open() return false");
			}
		}
		return result;
	}

	public boolean sendDevInf() {
		// Device info is exchanged when the local field list failed to load or when the shared
		// connector settings ask for it.
		return _sendDevInf
				|| ConnectorParamFactory.getInstance(_parameters.mContext)
						.needDevInfExchange();
	}

	protected TSyncCapabilities getSyncCapabilities() {
		TSyncCapabilities result = null;

		initEncoder();

		BFields fields = _pimObjectEncoder.getFields();
		if (fields != null) {
			// Init properties
			String[] fieldsName = fields.getFieldsList();
			// For example, field "N" with attributes {"HOME","WORK"} becomes a property named N
			// carrying one TYPE parameter that lists those two values.
			if (fieldsName != null && fieldsName.length >= 1) {
				result = new TSyncCapabilities();
				Vector properties = new Vector();

				result.ContentType = _encodingContentType;
				result.Version = _encodingVersion;
				result.FieldLevel = false;

				for (int i = 0; i < fieldsName.length; i++) {
					TProperty property = new TProperty();

					property.Name = fieldsName[i];

					String[] attributesName = fields
							.getAttributesList(fieldsName[i]);
					if (attributesName != null && attributesName.length > 0) {
						property.PropParams = new TPropParam[1];
						property.PropParams[0] = new TPropParam();
						property.PropParams[0].Name = TYPE;
						property.PropParams[0].ValEnums = attributesName;
					}

					properties.addElement(property);
				}

				if (properties.size() > 0) {
					result.Properties = new TProperty[properties.size()];
					properties.copyInto(result.Properties);
				}
			}
		}
		return result;
	}

	public void setDataStore(TDataStore a_DataStore) {
		initEncoder();

		BFields fields = _pimObjectEncoder.getFields();
		if (fields != null && a_DataStore != null
				&& a_DataStore.SyncCapabilities != null
				&& a_DataStore.SyncCapabilities.length >= 1
				&& a_DataStore.SyncCapabilities[0].Properties != null) {
			// reset
			fields.resetSupported();

			// set client's properties
			for (int i = 0; i < a_DataStore.SyncCapabilities[0].Properties.length; i++) {
				if (a_DataStore.SyncCapabilities[0].Properties[i] == null
						|| a_DataStore.SyncCapabilities[0].Properties[i].Name == null) {
					continue;
				}

				// A compound entry's ValEnums name the supported components, and such an entry
				// never sets a plain field or attributes.
				if (a_DataStore.SyncCapabilities[0].Properties[i].Name
						.startsWith(COMPOUND)) {
					// extended fields, such as X-COMPOUND-N
					if (a_DataStore.SyncCapabilities[0].Properties[i].ValEnums != null
							&& a_DataStore.SyncCapabilities[0].Properties[i].ValEnums.length > 0) {
						fields.setSupportedComponents(
								a_DataStore.SyncCapabilities[0].Properties[i].Name
										.substring(COMPOUND.length()),
								a_DataStore.SyncCapabilities[0].Properties[i].ValEnums);
					}
					continue;
				}

				// normal field
				fields.setSupportedField(a_DataStore.SyncCapabilities[0].Properties[i].Name);

				if (a_DataStore.SyncCapabilities[0].Properties[i].PropParams == null) {
					continue;
				}

				for (int j = 0; j < a_DataStore.SyncCapabilities[0].Properties[i].PropParams.length; j++) {
					if (a_DataStore.SyncCapabilities[0].Properties[i].PropParams[j] == null) {
						continue;
					}

					// Only a TYPE parameter with a non-empty value list sets attributes; every
					// other parameter is ignored.
					if (TYPE
							.equals(a_DataStore.SyncCapabilities[0].Properties[i].PropParams[j].Name)
							&& a_DataStore.SyncCapabilities[0].Properties[i].PropParams[j].ValEnums != null
							&& a_DataStore.SyncCapabilities[0].Properties[i].PropParams[j].ValEnums.length > 0) {
						fields.setSupportedAttributes(
								a_DataStore.SyncCapabilities[0].Properties[i].Name,
								a_DataStore.SyncCapabilities[0].Properties[i].PropParams[j].ValEnums);
					}
				}
			}

			// Save !
			fields.save();
		}
	}

	/**
	 * Encodes the item identified by a_SyncId into a TSyncItem.
	 */
	public TSyncItem getEntry(TSyncId a_SyncId, int a_SizeMax, boolean a_Partial)
			throws SyncException {
		if (AppConfig.DEBUG) {
			AndroidDBLogger.debug("getEntry()");
		}

		// A current item that is already set is used as is. Otherwise the item carried in the id's
		// parameters is taken and cleared so it is used only once, and failing that the item is
		// loaded fully from the list.
		if (_currentPimItem == null) {
			Object o = a_SyncId.getParameters();

			if (o != null) {
				_currentPimItem = (PIMItem) o;
				a_SyncId.setParameters(null);
			} else {
				_currentPimItem = getPimItem(a_SyncId.getId(), true);
			}

			if (_currentPimItem == null) {
				// Code 11 means the id no longer resolves to an item.
				throw new SyncException(11, "",
						a_SyncId.getId());
			} else {
				if (_ListIAdditionalPIM != null) {
					_ListIAdditionalPIM.load(_currentPimItem);
				}
			}
		}

		try {
			TSyncItem syncItem = new TSyncItem();

			syncItem.EncodingType = _encodingContentType;
			// The encoding version is fixed at "2.1", whatever _encodingVersion holds.
			syncItem.EncodingVersion = "2.1";
			syncItem.ClientId = a_SyncId.getId();
			syncItem.Display = getDisplayName(_currentPimItem);

			long time1 = System.currentTimeMillis();

			syncItem.Data = _pimObjectEncoder.encode(_currentPimItem);

			long time2 = System.currentTimeMillis();

			if (AppConfig.DEBUG) {
				Log.d("PIMBACKUP_SRV", "loadSync - encoding - due = "
						+ (time2 - time1));
			}

			// A hash is filled in only in hash-code mode during a slow sync, and only when the id
			// has none yet; it is computed with a_Update false.
			if (_useHashCode && mSlowSync && a_SyncId.getHashcode() == 0) {
				a_SyncId.setHashcode(getHashCode(_currentPimItem, false));

				if (AppConfig.DEBUG) {
					Log.d("PIMBACKUP_SRV",
							"loadSync - hashcode - due = "
									+ (System.currentTimeMillis() - time2));
				}
			}

			if (AppConfig.DEBUG) {
				AndroidDBLogger.debug("/getEntry()");
			}

			return syncItem;

		} catch (final SyncException ex) {
			if (AppConfig.DEBUG) {
				AndroidDBLogger.debug(ex);
			}
			throw ex;
		} catch (final Exception ex) {
			if (AppConfig.DEBUG) {
				AndroidDBLogger.debug(ex);
			}
			throw new SyncException(12);
		} finally {
			// Clearing the item here means the next call loads its own item instead of re-encoding
			// this one.
			_currentPimItem = null;
		}
	}

	public TSyncItem getEntry(String[] a_Ids, int a_SizeMax)
			throws SyncException {
		if (AppConfig.DEBUG) {
			AndroidDBLogger.debug("getEntry()");
		}

		boolean find = false;
		String id = null;
		int i;

		if (_firstGet) {
			_firstGet = false;
			// Builds the id list in non-slow mode on the first call only.
			createListIds(false, false, 0);
		}

		while (true) {
			// nextId in this class always returns null, so this method returns null unless a
			// subclass overrides nextId.
			id = nextId();
			if (id == null) {
				return null;
			}

			find = false;
			// Linear search; i keeps the matching index, which becomes the item's ClientId and
			// Pos.
			for (i = 0; i < a_Ids.length; i++) {
				if (a_Ids[i] != null && a_Ids[i].equals(id)) {
					find = true;
					break;
				}
			}

			if (find) {
				break;
			}
		}

		try {
			TSyncItem syncItem = new TSyncItem();

			syncItem.EncodingType = _encodingContentType;
			syncItem.ClientId = a_Ids[i];
			syncItem.Display = getDisplayName(_currentPimItem);
			syncItem.Data = _pimObjectEncoder.encode(_currentPimItem);
			syncItem.Pos = i;

			if (AppConfig.DEBUG) {
				AndroidDBLogger.debug("/getEntry()");
			}

			return syncItem;
		} catch (final SyncException ex) {
			if (AppConfig.DEBUG) {
				AndroidDBLogger.debug(ex);
			}
			throw ex;
		} catch (final Exception ex) {
			if (AppConfig.DEBUG) {
				AndroidDBLogger.debug(ex);
			}
			throw new SyncException(12);
		} finally {
			_currentPimItem = null;
		}
	}

	protected long setPimItem(TSyncItem a_Item, boolean a_Update)
			throws SyncException {
		PIMItem pimItem = null;
		long hashcode = 0;
		try {
			if (!a_Update) {
				if (AppConfig.DEBUG) {
					AndroidDBLogger.debug("setPimItem() - a_Update = "
							+ a_Update + " , so createItem()");
				}

				// New items come from the subclass. Updates fetch the existing item with a_Load
				// false, and decode then receives the update flag.
				pimItem = createItem();

				if (AppConfig.DEBUG) {
					AndroidDBLogger.debug("createItem() - OK");
				}

				if (_ListIAdditionalPIM != null) {
					_ListIAdditionalPIM.load(pimItem);
				}
			} else {
				if (AppConfig.DEBUG) {
					AndroidDBLogger.debug("setPimItem() - a_Update = "
							+ a_Update + " , so getItem()");
				}

				pimItem = getPimItem(a_Item.ClientId, false);

				if (AppConfig.DEBUG) {
					AndroidDBLogger.debug("getPimItem() - OK");
				}

				if (_ListIAdditionalPIM != null) {
					_ListIAdditionalPIM.load(pimItem);
				}
			}

			// Load fields values
			_pimObjectEncoder.decode(a_Update, a_Item.Data, pimItem);
			if (AppConfig.DEBUG) {
				AndroidDBLogger.debug("item decoded");
			}

			try {
				if (!a_Update) {
					pimItem.commit(_pimObjectEncoder.getFields());
				} else {
					pimItem.commit(_pimObjectEncoder.getFields());
				}
				if (_ListIAdditionalPIM != null) {
					try {
						_ListIAdditionalPIM.save(pimItem, a_Update);
					} catch (final Throwable ex) {
						Log.e("PIMBACKUP_SRV", "create contact", ex);
					}
				}
				a_Item.Display = getDisplayName(pimItem);

				if (AppConfig.DEBUG) {
					AndroidDBLogger.debug("item has been commited");
				}
			} catch (final OutOfMemoryError e) {
				if (AppConfig.DEBUG) {
					AndroidDBLogger.debug("setPimItem() - OutOfMemoryError reason = "
							+ e.getMessage() + " , database is full");
					AndroidDBLogger.debug(e);
				}

				// Before the error is thrown, the item gets a fresh placeholder ClientId; out of
				// memory is reported as code 18, meaning the database is full.
				a_Item.ClientId = Long.toString(_virtualId++);
				throw new SyncException(18,
						"the database " + _clientDbName + " is full.");
			} catch (final PIMException e) {
				AndroidDBLogger.error("setPimItem() - PIMException reason = "
						+ e.getReason() + ", msg = " + e.getMessage());

				if (AppConfig.DEBUG) {
					AndroidDBLogger.debug(e);
				}

				// A PIM reason of 9 maps to code 21 and leaves ClientId unchanged; any other
				// reason gets a placeholder id and code 14.
				if (e.getReason() == 9) {
					throw new SyncException(21);
				} else {
					a_Item.ClientId = Long.toString(_virtualId++);
					throw new SyncException(14);
				}
			} catch (final Exception e) {
				AndroidDBLogger.error("setPimItem() - Exception msg = "
						+ e.getMessage());

				if (AppConfig.DEBUG) {
					AndroidDBLogger.debug(e);
				}

				a_Item.ClientId = Long.toString(_virtualId++);

				throw new SyncException(14);
			}

			if (!a_Update) {
				try {
					// After the commit, a new item takes the list's id and uid; if reading them
					// fails, a placeholder id is used instead.
					a_Item.ClientId = pimItem.getId();
					a_Item.Uid = pimItem.getUid();
				} catch (final IndexOutOfBoundsException ex) {
					if (AppConfig.DEBUG) {
						AndroidDBLogger.debug(ex);
					}

					if (AppConfig.DEBUG) {
						AndroidDBLogger.debug("nextId() - create new id");
					}
					a_Item.ClientId = Long.toString(_virtualId++);
				}
			}

			// calculate hashcode
			if (_useHashCode && pimItem != null) {
				// In hash-code mode, the stored item's hash is computed with a_Update true.
				hashcode = getHashCode(pimItem, true);

				if (AppConfig.DEBUG) {
					AndroidDBLogger.debug("setPimItem() - Id = "
							+ a_Item.ClientId + ", Hash code = " + hashcode);
				}
			}
		} finally {
			pimItem = null;
		}

		// The counter wraps when it would pass 50, so after each call it holds a value from 0 to
		// 50; for example, the 51st call resets it to 0.
		_count++;

		if (_count > 50) {
			_count = 0;
		}

		return hashcode;
	}

	public void initConnector(Object a_Param, int a_DbId, Map a_XmlStrParam,
			Object a_AdditionalParam) throws IOException {
		_DbId = a_DbId;
		_xmlStrParam = a_XmlStrParam;

		// The settings map must be non-null; a missing or empty "DbName" keeps the current name.
		String strDbName = (String) a_XmlStrParam.get("DbName");
		if (!TextUtils.isEmpty(strDbName)) {
			_clientDbName = strDbName;
		}
	}

	protected abstract String getExtendedFieldValue(PIMItem item, int dbId);

	/**
	 * Must leave _pimObjectEncoder non-null, because open, getSyncCapabilities and setDataStore
	 * dereference it right after calling this, and it may be called several times per session.
	 */
	protected abstract void initEncoder();

	protected abstract String getDisplayName(PIMItem a_PimItem);

	protected abstract PIMItem createItem();

	protected abstract void deleteItem(final PIMItem a_PimItem)
			throws SyncException;

	protected abstract PIMItem convertItemAfterDecode(final int a_Conflict,
			final PIMItem a_PimItem) throws SyncException;

	/**
	 * Called with a_Update true after an item is written and false when getEntry fills in a
	 * missing hash.
	 */
	protected abstract long getHashCode(PIMItem a_PimItem, boolean a_Update)
			throws SyncException;

}
