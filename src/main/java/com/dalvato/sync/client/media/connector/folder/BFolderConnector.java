package com.dalvato.sync.client.media.connector.folder;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.config.AndroidDBLogger;
import com.dalvato.sync.client.connector.BConnectorFactory;
import com.dalvato.sync.client.engine.encoder.folder.BFolderObjectEncoder;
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
import com.dalvato.sync.client.media.provider.MediaTables;
import com.dalvato.utils.BSyncDBLogger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * It is the implementation of the data connector on the Folders.
 *
 */
public class BFolderConnector implements IDataConnector {

	private static String[] LIST_ID_PROJECTION = {
		"_id",
		"_modification_date"
	};

    private static String[] GET_ENTRY_PROJECTION = {
		"_id",
		"_modification_date",
		"_name",
		"_guid",
		"_files_count",
		"_url_thumbnail",
		"_uid_thumbnail",
		"_creation_date",
	    "_role",
	    "_access_type",
	    "_description"
	};

	/**
	 * Column indexes follow the order of GET_ENTRY_PROJECTION; adding, removing or reordering a
	 * projection entry shifts every index after it.
	 */
	private static final int ID_COLUMN_INDEX = 0;
	private static final int MODIFICATION_DATE_COLUMN_INDEX = 1;
	private static final int NAME_COLUMN_INDEX = 2;
	private static final int GUID_COLUMN_INDEX = 3;
    private static final int FILES_COUNT_COLUMN_INDEX = 4;
    private static final int URL_THUMBNAIL_COLUMN_INDEX = 5;
    private static final int UID_THUMBNAIL_COLUMN_INDEX = 6;
    private static final int CREATION_DATE_COLUMN_INDEX = 7;
    private static final int ROLE_COLUMN_INDEX = 8;
    private static final int ACCESS_TYPE_COLUMN_INDEX = 9;
    private static final int DESCRIPTION_COLUMN_INDEX = 10;



    /** Id of database to use. */
	private int _dbId;

	/** Name of client database. */
	private String _clientDbName;
	// pour identifier quelle base cliente on utilise

	 /** array contenant la liste des ids -> sert dans le createlistid pour get nextId et hasnext */
    private ArrayList<TSyncId> _ids;

	/** enumeration sur _ids */
	private Iterator<TSyncId> _idsEnum;

	/** Number of IDs returned by createListId. */
	private int _listIdCount;

	/** Connector capabilities. */
	private TConnectorCapabilities _capabilities;

	/** Connector parameters object. */
	private TFolderParameters _parameters;


	// indique si on a fait ou pas un purge dans open
	private boolean mCleaned;

	/**
	 * Call at the beginig of synchronisation.
	 * Initialise all field of the object from the configuration parameters.
	 *
	 * @param a_Params the configuration parameters
	 * @param a_DataInput the data input
	 */
	public void init(HashMap a_Params, DataInputStream a_DataInput)
		throws SyncException {

		// Get parameters object
		_parameters = (TFolderParameters) a_Params.get("UI");

		// init engine capabilities
		_capabilities = new TConnectorCapabilities ();
		// These flags tell the engine how to track items: server id mapping is used, and hash
		// codes and soft delete are not.
		_capabilities.UseHashCode = false;

		_capabilities.UseMapping = true;

		_capabilities.UseSoftDelete = false;

		// Support of hierarchical folders.
		_capabilities.IsHierarchical = false;

		// Support of truncate item not support for id !
		_capabilities.SupportTruncatedItem = false;
		_capabilities.OneItemPerPackage = false;

		_capabilities.FolderContentType = null;

		_capabilities.ContentType = "application/vnd.omads-folder+wbxml";

	}

	/**
	 * @param a_Param is the current context
	 * @param a_DbId internal id of the database
	 * @param a_StrXMLParam mapping of the client contained in the transport plugin
	 * @param a_AdditionalParam contain information about authentification, mode administration,...
	 */
	public void initConnector(Object a_Param, int a_DbId,
			Map a_StrXMLParam, Object a_AdditionalParam) throws IOException
	{
		_dbId = a_DbId;
		// An empty or missing DbName falls back to the factory default for this database id.
		String strDbName = (String) a_StrXMLParam.get("DbName");
		if(!TextUtils.isEmpty(strDbName)){
			_clientDbName = strDbName;
		}else{
			_clientDbName = BConnectorFactory.getVoxDefaultDataBaseName(_dbId);
		}
	}

	/**
	 * Indicate if the connector use or not the native sync adapter.
	 *
	 * @return <code>true</code> if the connector use the native sync adapter,
	 *  <code>false</code> otherwize
	 */
	public boolean useNatifSyncAdapter() {
		// on utilise pas le nat sync adapter
		return false;
	}

	/**
	 * Indicates the capabilities of connector.
	 *
	 * @return the capabilities of connector
	 */
	public final TConnectorCapabilities getCapabilities() {
		return _capabilities;
	}

	 /**
	 * Open the client database.
	 * @return true if the database is empty else false
	 */
	public boolean open(int a_SyncMode) throws SyncException {

		// Slow sync: purge all albums
		if (PARSERENUM.SyncMode.isSlowMode(a_SyncMode)) {
			 // _parameters must be set by init before open, or this fails on null.
			 Context ctx = (Context)_parameters.Context;
			 ctx.getContentResolver().delete( MediaTables.Albums.CONTENT_URI, null, null);
			 // Slow sync wipes every album before the item exchange, so all albums are rebuilt
			 // from the server; the flag records that the purge ran.
			 mCleaned = true;
		 }
		// Always reports a non-empty database, even right after the purge.
		return false;
	}

	 /**
	 * Close the database
	 * @param a_DataOutput the data output
	 * @throws SyncException
	 */
	public void close(DataOutputStream a_DataOutput) throws SyncException
	{
	}

	/**
	 * Terminate the synchronisation.
	 */
	public void terminate() {
   }

	/**
	 * Gives information to the property of the item and the synchronization's Mode.
	 * @return informations of synchronisation's data base
	 */
	public TDataStore getDataStore()
	{
		TDataStore datastore = new TDataStore ();
		datastore.SourceRef = _clientDbName;
		datastore.EncodingPref = new TEncodingInf();

	    // ContentType that the DataStore wants to receive.
	    datastore.EncodingPref.ContentType = "application/vnd.omads-folder+wbxml";
	    // Version of the DataStore Object
	    datastore.EncodingPref.Version = "1.2";
	    datastore.DecodingPref= datastore.EncodingPref;

	    datastore.FilterRx = new TEncodingInf();
	    datastore.FilterRx.ContentType = "syncml:filtertype-cgi";
	    datastore.FilterRx.Version = "1.0";

	    datastore.FilterCapabilities = new TFilterCapabilities ();
	    datastore.FilterCapabilities.Type = "syncml:filtertype-cgi";
	    datastore.FilterCapabilities.Version = "1.0";

	    // Sync modes offered to the server, advertised as given.
	    datastore.SyncModes = new int [] {
	    	PARSERENUM.SyncMode.TWO_WAY,
	    	PARSERENUM.SyncMode.REFRESH_FROM_SERVER
	    };

	 // Sync capabilities for folder data type
	 datastore.SyncCapabilities = new TSyncCapabilities[] {
		 getSyncFolderCapabilities()
	 };

	 // not supported
	 datastore.SupportHierarchicalSync = false;
	 // max lenght of Guid
	 datastore.MaxGuidSize = 0;

     datastore.Memory = null;

     return datastore;
	}

	/**
	 * Get the capabilities of Folders for OMADS Folder
	 * @return TSyncCapabilities
	 */
	private TSyncCapabilities getSyncFolderCapabilities() {
		TSyncCapabilities syncCapabilities = new TSyncCapabilities();
		syncCapabilities.ContentType = "application/vnd.omads-folder+wbxml";
		syncCapabilities.Version = "1.2";

		// The array size must match the nine property names filled below.
		syncCapabilities.Properties = new TProperty[9];

		syncCapabilities.Properties[0] = new TProperty ();
		syncCapabilities.Properties[0].Name = "name";

		syncCapabilities.Properties[1] = new TProperty();
		syncCapabilities.Properties[1].Name = "uid";

		syncCapabilities.Properties[2] = new TProperty();
		syncCapabilities.Properties[2].Name = "item-count";

		syncCapabilities.Properties[3] = new TProperty();
		syncCapabilities.Properties[3].Name = "description";

		syncCapabilities.Properties[4] = new TProperty();
		syncCapabilities.Properties[4].Name = "modified";

		syncCapabilities.Properties[5] = new TProperty();
		syncCapabilities.Properties[5].Name = "created";

		syncCapabilities.Properties[6] = new TProperty();
		syncCapabilities.Properties[6].Name = "url-thumbnail";

		syncCapabilities.Properties[7] = new TProperty();
		syncCapabilities.Properties[7].Name = "role";

		syncCapabilities.Properties[8] = new TProperty();
		syncCapabilities.Properties[8].Name = "access-type";

		return syncCapabilities;
	}

	/**
	 * description of client store in the wap mobile
	 */
	public void setDataStore(TDataStore a_DataStore) {
		// not implemented
	}

	// LIST ID

	/**
	 * Creates the list of identifiers in the data store.
	 * each item has two attributes, an Id and a modification date
	 *
	 * @param slowSync indicates whether this is a slow sync
	 * @param a_Refresh tells whether listeId should be refreshed
	 * @param a_Last date of last sync
	 */
	public void createListIds ( boolean slowSync, boolean a_Refresh, long a_Last )
	  throws SyncException{


		 String filter = null;

		// The type filter must match the _type values setFolder writes: 4 for music; 1 or 2 for
		// photo/video, where setFolder writes 1. Any other folder type lists every album.
		switch (_parameters.FolderType) {
		case TFolderParameters.TYPE_MUSIC:
			filter = "_type=4";
			break;
		case TFolderParameters.TYPE_PHOTO_VIDEO:
			filter = "_type=1 OR _type=2";
			break;
		default:
			break;
		}


		Context context = (Context) _parameters.Context;
		ContentResolver resolver = context.getContentResolver();

		// interroge le provider avec filtres (type)
		Cursor cursor = resolver.query(MediaTables.Albums.CONTENT_URI, LIST_ID_PROJECTION, filter , null, null);

		// si la cursor n' est pas nulle..
		if (cursor != null)  {

			// allocation de l 'array qui va contenir la liste des nodes
	 	 	_ids = new ArrayList<TSyncId>(cursor.getCount());

			// parcourt de la cursor
			while(cursor.moveToNext())
			{

				// recuperation de id et de la date
				long id = cursor.getLong(0);
				// Columns 0 and 1 follow LIST_ID_PROJECTION order: the id, then the modification
				// date.
				long lastModDate = cursor.getLong(1);
				// ajout du sync id
				_ids.add(new TSyncId(Long.toString(id), lastModDate, 0L ));
			}
			cursor.close();
			// With an empty result _idsEnum is left unchanged, so hasNextId still reports any
			// iterator left from an earlier call; with a null cursor neither _ids nor _idsEnum
			// changes.
			if (_ids.size() > 0) {
			  // Copy the list pour enumeration
				_idsEnum = _ids.iterator();
			}
		}
  }

	/**
	 * Returns a boolean value indicating whether the current list of folder identifier is empty or not.
	 * @return true if current list of folder identifier has more element
	 * when iterating using the nextFolder method.
	 *
	 */
	public boolean hasNextFolderId () {
		return false;
	}

	/**
	 * return the next folder identifier in the current list of folder identifier.
	 *
	 * @return the next folder identifier in the current list of folder identifier
	 */
	public TSyncId nextFolderId (){
		return null;
	}

	/**
	 * Returns a boolean value indicating whether the current list of identifier is empty or not.
	 * @return true if current list of identifier has more element when iterating using the nextId method.
	 */
	 public boolean hasNextId () {
		// Before createListIds has produced any id, _idsEnum is null and the list reads as empty.
		return (_idsEnum == null) ? false : _idsEnum.hasNext();
	 }

	/**
	 * Indicates the next identifier and modification date of the item in the client store.
	 *
	 * @param a_ExitOnError exit if an error occurs and bExitOnEror is set
	 * @return The next identifier and modification date of the item
	 */
	public TSyncId nextSyncId( boolean a_ExitOnError) {
		// Returns null once the list is exhausted or was never built; callers must stop on null.
		return !hasNextId() ? null : _idsEnum.next();
	}

	 /**
	 * Indicates the next identifier and modification date of the item into the client store .
	 *
	 * @return The next identifier of item
	 */
	public String nextId () {
		return null;
	}

	 /**
	 * release/delete some ressource or some memory
	 * not used
	 */
	 public void closeListeIds() {
	 }

    	/**
	 * This fonction is used in the case of server mapping to disable cache in SocketConnection
	 */
	public void disableCache(){
	}

	/**
	 * Replaces an entry.
	 *
	 * @param a_Id identifier of entry on client
	 * @param a_Entry new entry
	 * @return new modification date
	 */
	public long replaceEntry( TSyncId a_Id, TSyncItem a_Entry)
		throws SyncException {

		// Updates the Folder in the store.
		setFolder(a_Entry, true);
		// The returned modification date is always 0 here.
		return 0;
	}

	/**
	 * Inserts an entry.
	 *
	 * @param a_ParentId ID of folder containing new entry
	 * @param a_Entry new entry
	 * @return new TSyncId containing local ID of new entry
	 */
	public TSyncId addEntry(TSyncId a_ParentId, TSyncItem a_Entry)
		throws SyncException {

		// setFolder must run first, because it writes the new local id into a_Entry.ClientId,
		// which the returned TSyncId uses.
		setFolder(a_Entry, false);
		// Add a Folder to the store.
		return new TSyncId(a_Entry.ClientId, null, 0L, false, true);
	}

	/**
	 * Inserts or updates an entry.
	 *
	 * @param a_Entry new entry
	 * @param a_Update tells whether this is an update of an existing entry
	 */
	protected void setFolder(TSyncItem a_Entry, boolean a_Update)
		throws SyncException {
		// Only the folder content type is accepted; any other or missing type is rejected with
		// code 9 before decoding.
		if ((a_Entry.EncodingType == null) || !(a_Entry.EncodingType.equals("application/vnd.omads-folder+wbxml") )) throw new SyncException(9);
		// Utilise l'encodeur pour decoder le folders
		BFolderObjectEncoder encoder = new BFolderObjectEncoder ();
		// decodage
		encoder.decode (a_Entry.Data);

		// recup des valeurs a inserer
		String name = encoder.getName ();
		String guid = encoder.getUid ();

		// test si un des champs les + importants est vide
		if (name == null || guid == null) {
			if (BSyncDBLogger.isInDebugMode()) BSyncDBLogger.error("Invalid item - name = " + name + " - uid = " + guid);
			throw new SyncException(9);
		}

		try {
			long lastModDate = 0;
			Uri uri = null;

			// si c'est un update on recupere la date de la derniere modif pour updater le flag
			if (a_Update) {
				// on recupere l 'uri
				uri = ContentUris.withAppendedId( MediaTables.Albums.CONTENT_URI, Long.valueOf(a_Entry.ClientId));
				// on fait une requete pour recuperer la date de derniere modif
				Cursor cursor = ((Context)_parameters.Context).getContentResolver().query(uri, new String[] { "_modification_date" }, null, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						lastModDate = cursor.getLong( 0);
					}
					cursor.close();
				}
			}


			// Creates a map with values.
			ContentValues contentValues = new ContentValues(12);
			// Rows stored under an unknown folder type get no _type, so they match neither type
			// filter in createListIds.
			switch (_parameters.FolderType) {
			case TFolderParameters.TYPE_MUSIC:
				contentValues.put("_type", 4);
				break;
			case TFolderParameters.TYPE_PHOTO_VIDEO:
				contentValues.put("_type", 1);
				break;
			default:
				break;
			}


			// _updated is 1 only when the incoming date is strictly newer than the stored one; on
			// insert the stored date stays 0, so any positive incoming date marks the row updated,
			// e.g. incoming 1000 against stored 0 gives 1.
			if(encoder.getModificationDate() > lastModDate) {
				contentValues.put( "_updated", 1);
			} else {
				contentValues.put( "_updated", 0);
			}

			contentValues.put( "_name", name);
			contentValues.put( "_guid", guid);
			contentValues.put( "_files_count", encoder.getCount());
			contentValues.put( "_url_thumbnail", encoder.getUrlThumbnail());
			contentValues.put( "_uid_thumbnail", encoder.getUidThumbnail());
			contentValues.put( "_creation_date", Long.valueOf(encoder.getCreationDate()));
			contentValues.put( "_modification_date", Long.valueOf(encoder.getModificationDate()));
			contentValues.put( "_role", encoder.getRole());
			contentValues.put( "_access_type", encoder.getAccessType());
			contentValues.put( "_description", encoder.getDescription());

			// On update the uri was built above from ClientId; on insert it is replaced by the uri
			// the provider returns.
			if (a_Update) {
     				((Context)_parameters.Context).getContentResolver().update( uri, contentValues, null, null);
			} else {
				uri = ((Context)_parameters.Context).getContentResolver().insert( MediaTables.Albums.CONTENT_URI, contentValues);
				// The new row id becomes the client id; addEntry reads it back from a_Entry once
				// this returns.
				a_Entry.ClientId = uri.getLastPathSegment();
			}

			// On renvoie l'item mit a jour
			a_Entry.Display = name;
			a_Entry.Folder = false;
		} catch (SecurityException e) {
			if (BSyncDBLogger.isInDebugMode()) BSyncDBLogger.error(e);

			throw new SyncException(1);
		} catch (Exception e) {
			if (BSyncDBLogger.isInDebugMode()) BSyncDBLogger.error(e);

			throw new SyncException(9);
		}
	}

    /**
	 * Deletes an entry.
	 *
	 * @param a_Id identifier of entry to delete
	 */
	public void deleteEntry(TSyncId a_Id) throws SyncException {
		// Delegates to the string form with the local id.
		this.deleteEntry(a_Id.getId());
	}

	 /**
	 * Deletes an entry.
	 *
	 * @param a_Id identifier of entry to delete
	 */
	public void deleteEntry(String a_Id) throws SyncException {
		try {
			// Delete the item
			((Context)_parameters.Context).getContentResolver().delete(
				Uri.withAppendedPath( MediaTables.Albums.CONTENT_URI, a_Id), null, null);
		} catch (Exception e) {
			if (BSyncDBLogger.isInDebugMode()) BSyncDBLogger.error(e);

      throw new SyncException(9);
		}
  }

	/**
	 * Move an item.
	 *
	 * @param a_Id identifier of entry to move
	 * @param a_ParentId identifier of new parent parent
	 */
	public void moveEntry ( TSyncId a_Id, TSyncId a_ParentId) throws SyncException{
		// non supporte
	}


	/**
 	 *	Indicates the item corresponding to the definit identifier.
 	 * @param a_Id the definit identifier
	 * @return the item corresponding to the definit identifier
 	 */
	public TSyncItem getEntry(TSyncId a_Id, int a_SizeMax, boolean a_Partial)
	    throws SyncException {
		 if (AppConfig.DEBUG) AndroidDBLogger.debug("getEntry - Id = " + a_Id.getId());

		 // Requete SQL qui va nous rapporter les valeurs concernees
		 Cursor cursor = ((Context)_parameters.Context).getContentResolver().query(
				ContentUris.withAppendedId( MediaTables.Albums.CONTENT_URI, Long.valueOf(a_Id.getId()).longValue()),
				GET_ENTRY_PROJECTION, null, null, null);

		 // A null cursor fails with code 12; a cursor with no row instead yields an item built
		 // from an empty encoder.
		 if (cursor == null) {
			 if (AppConfig.DEBUG) AndroidDBLogger.debug("getEntry - cursor is null");
			 throw new SyncException(12);
		 }

		 BFolderObjectEncoder encoder = new BFolderObjectEncoder ();
		 // tant qu 'il y a un item suivant dans la cursor
		 while (cursor.moveToNext()) {
			 // Set the name
			 encoder.setName (cursor.getString(NAME_COLUMN_INDEX));
			 // Set the guid
			 encoder.setUid (cursor.getString (GUID_COLUMN_INDEX));
			 // set file count
			 encoder.setCount (cursor.getInt (FILES_COUNT_COLUMN_INDEX));
			 // Set the urlthumbnail
			 encoder.setUrlThumbnail (cursor.getString (URL_THUMBNAIL_COLUMN_INDEX));
			 // Set the uid thumbnail
			 encoder.setUidThumbnail (cursor.getString (UID_THUMBNAIL_COLUMN_INDEX));
			 // set creation date
			 encoder.setCreationDate(cursor.getLong(CREATION_DATE_COLUMN_INDEX));
			 // Set the modification date
			 encoder.setModificationDate (cursor.getLong (MODIFICATION_DATE_COLUMN_INDEX));
			 // Set the role
			 encoder.setRole (cursor.getInt (ROLE_COLUMN_INDEX));
			 // Set the access type
			 encoder.setAccessType (cursor.getInt (ACCESS_TYPE_COLUMN_INDEX));
			 // Set the description
			 encoder.setDescription (cursor.getString (DESCRIPTION_COLUMN_INDEX));
       }
	   cursor.close();

         // on cree le sync item qu on va renvoyer
	   TSyncItem syncItem = new TSyncItem ();
	   syncItem.EncodingType = "application/vnd.omads-folder+wbxml";
	   // The item keeps the requested id even when no row was found.
	   syncItem.ClientId = a_Id.getId ();

		   // l'element est en display bizarerement faut le mettre
        syncItem.Display = encoder.getName ();
		     // On renvoie la data encodee
        syncItem.Data = encoder.encode ();

        return syncItem;
	}

    /**
	 * Indicates the items corresponding to several identifiers.
	 *
	 * @param a_Ids an array of definite identifiers
	 * @param a_SizeMax maximum size
	 * @return the items corresponding to several identifiers
	 */
	public TSyncItem getEntry ( String [] a_Ids, int a_SizeMax )throws SyncException {
		// non support par plus d 'un item
		return null;
  }

	/**
	 * Specifies whether there are more data available.
	 *
	 * @return true if more data is available to save storage requirements.
	 */
	public boolean hasMoreData() {
		return false;
	}

	/**
	 * used to replace the local device name in the addatomic command .
	 *
	 * @return Get the real local identifier of the datastore.
	 */
	public String getLocalName() {
		return _clientDbName;
	}

	/**
	 * Not used.
	 */
	public void itemStatus( TSyncId a_SyncId, int a_nError) {
	}

  /**
    * Retrieve the filter record during sync in order to send only the filed
    * conforming to the filters value.
    *
    * @return "size&LT;345&AND;EXT&EQ;UID,GIF,BMP"
    */
    public String getFilterRecord (){
        // Example: SizeMax 345 and extensions UID, GIF, BMP give
        // "size&LT;345&AND;EXT&EQ;UID,GIF,BMP"; with neither set the result is an empty string.
        StringBuffer temp = new StringBuffer();
		if (_parameters.SizeMax > 0) {
			temp.append("size&LT;");
			temp.append(Long.toString(_parameters.SizeMax));
		}
		if (_parameters.Extensions != null && _parameters.Extensions.length > 0) {
			// The &AND; separator is added only when a size clause was written first.
			if (temp.length() > 0) {
				temp.append("&AND;");
			}
			temp.append("EXT&EQ;");
			for (int i =0; i < _parameters.Extensions.length; i++) {
				if (i > 0) {
					temp.append(',');
				}
				temp.append(_parameters.Extensions[i]);
			}
		}
		return temp.toString();

    }

     /**
	 * Send Filter fields in order to request from the server Thumbnail
	 *
	 * @return Thumnail property information
	 */
	public TProperty[] getFilterFields (){
		// on prepare le champ thumbnail pour indiquer la taille qu 'on veut dans la reponse
		TProperty [] props = null;
		// No thumbnail size is requested unless both width and height are positive; then null is
		// returned.
		if (_parameters.Width > 0  && _parameters.Height > 0) {
			props = new TProperty [1];
			props [0] = new TProperty ();
			props [0].Name = "thumbnail";
			props [0].PropParams = new TPropParam [2];
			props [0].PropParams [0] = new TPropParam ();
			props [0].PropParams [0].Name = "width";
			props [0].PropParams [0].Type = "int";
			props [0].PropParams [0].ValEnums = new String [] {Integer.toString(_parameters.Width) };
			props [0].PropParams [1] = new TPropParam ();
			props [0].PropParams [1].Name = "height";
			props [0].PropParams [1].Type = "int";
			props [0].PropParams [1].ValEnums = new String [] {Integer.toString(_parameters.Height) };
		}
		return props;
	}


	/**
	 * Get the  specific device information from a specific datastore content type
	 *
	 * @return true or false if dev inf should be send for this datastore
	 */
	public boolean sendDevInf () {
		return false;
	}

	public String getParameters() {
		return null;
	}

	public boolean isEmpty() {
		return true;
	}

	public int getCount() {
		return 0;
	}

	@Override
	public void itemStatus(TSyncId a_SyncId, String a_ServerId, int a_nError) {
		if (AppConfig.DEBUG) AndroidDBLogger.debug("itemStatus");
		try {
			// Store the server id of an added item if it was created.
			if ((a_SyncId._state == 1) && (a_ServerId != null) && (a_nError == 201)) {
				ContentValues values = new ContentValues(1);
				values.put( "_guid", a_ServerId);

				((Context)_parameters.Context).getContentResolver().update(
						ContentUris.withAppendedId( MediaTables.Albums.CONTENT_URI, Long.valueOf(a_SyncId._id).longValue()),
						values, null, null);
			}

		} catch (Exception e) {
			if (BSyncDBLogger.isInDebugMode()) BSyncDBLogger.error(e);
		}
	}
}
