/*
 * Syncs text messages stored in the application's event content provider, where rows with _type
 * 101 are the messages. Messages go out to the server as WBXML built by BSMSObjectEncoder, and
 * incoming items are parsed into TSMS with BSMSObjectParser before being written as provider rows.
 * In fast-backup-only mode, mapping is turned off and each message the server acknowledges is
 * deleted locally. That mode also counts messages sent against statuses received; close stores
 * whether any status was missing, and getParameters uses that flag on the next run to choose the
 * server query. init must be called before any method that reaches the content resolver, because
 * the Context comes from mParameters.
 */
package com.dalvato.sync.client.connector.sms;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.dalvato.app.AppConfig;
import com.dalvato.service.event.Event;
import com.dalvato.service.event.TEvent;
import com.dalvato.sync.client.config.AndroidDBLogger;
import com.dalvato.sync.client.connector.BConnectorFactory;
import com.dalvato.sync.client.connector.TConnectorParameters;
import com.dalvato.sync.client.engine.engineclient.IDataConnector;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.engineclient.TConnectorCapabilities;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.engineclient.TSyncItem;
import com.dalvato.sync.client.engine.parser.PARSERENUM;
import com.dalvato.sync.client.engine.parser.TDataStore;
import com.dalvato.sync.client.engine.parser.TEncodingInf;
import com.dalvato.sync.client.engine.parser.TProperty;
import com.dalvato.tools.PreferencesManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BSMSConnector implements IDataConnector {
	private static final String TAG = "BSMSConnector - ";
	private int _DbId;
	
	/** Nom de la base serveur relative a cet adaptateur. */
	private String _clientDbName;

	/**
	 * Column order must match INDEX_ID and INDEX_MODIF_DATE, which read cursor columns by
	 * position.
	 */
	private static String[] SMS_ID_PROJECTION = new String [] { 
		"_id",
		"_modified"
	};
	
	private final static int INDEX_ID = 0;
	private final static int INDEX_MODIF_DATE = 1;	

	private TConnectorParameters mParameters;
	private TConnectorCapabilities mCapabilities = new TConnectorCapabilities();
	
	/**
	 * Counts createListIds calls in a cycle of two; only the first call of each pair reloads ids
	 * from the provider.
	 */
	private int mListIdCount;
	private Iterator<TSyncId> mIdsEnum;
	private List<TSyncId> mIds;
	
	private boolean mFastBackupOnly;
	/**
	 * Raised by each getEntry that builds an item and lowered by each itemStatus, so a positive
	 * value at close means some sent messages got no status.
	 */
	private int mExpectedStatusCount;
	
	public BSMSConnector() {
		// These are the defaults; initConnector overwrites UseMapping according to the fast-backup
		// setting.
		mCapabilities.UseHashCode = false;
		mCapabilities.UseMapping = true;
		mCapabilities.UseSoftDelete = false;
		mCapabilities.IsHierarchical = false;
		mCapabilities.OneItemPerPackage = false;
		mCapabilities.SupportTruncatedItem = false;
		mCapabilities.FolderContentType = null;
		mCapabilities.ContentType = BSMSObjectEncoder.CONTENT_TYPE;
	}

	@Override
	public void initConnector(Object a_Param, int a_DbId, Map a_StrXMLParam, Object a_AdditionalParam) throws IOException {
		// Boolean.parseBoolean yields false for a missing or non-"true" value, so fast-backup mode
		// is off unless the map holds "true" under this key. The map itself must not be null.
		mFastBackupOnly = Boolean.parseBoolean((String) a_StrXMLParam.get("valueFastBackupOnly"));
		mCapabilities.UseMapping = !mFastBackupOnly;
		mExpectedStatusCount = 0;
		
		_DbId = a_DbId;
		
		String strDbName = (String) a_StrXMLParam.get("DbName");
		// An empty or missing DbName falls back to the factory's default name for this database
		// id.
		if(!TextUtils.isEmpty(strDbName)) {
			_clientDbName = strDbName;
		}
		else {
			_clientDbName = BConnectorFactory.getVoxDefaultDataBaseName(_DbId);
		}
	}
	
	/**
	 * Gets a Boolean value indicating whether the dataconnector use a natif synchronization adapter or not.
	 * 
	 * @return false always.
	 */
	@Override
	public boolean useNatifSyncAdapter() {
	    return false;
	}
	
	@Override
	public final TConnectorCapabilities getCapabilities() {
		return mCapabilities;
	}

	@Override
	public void init(HashMap a_Parameters, DataInputStream a_DataInput) throws SyncException {
		// The "UI" entry supplies the Context used by every provider query, as well as the
		// first-sync flag read by getParameters.
		mParameters = (TConnectorParameters) a_Parameters.get("UI");
	}

	@Override
	public void terminate() {
	}

	@Override
	public boolean open(int a_SyncMode) throws SyncException {
		// The connector accepts only slow sync modes; any other mode makes open return false.
		return PARSERENUM.SyncMode.isSlowMode(a_SyncMode);
	}

	@Override
	public void close(DataOutputStream a_DataOutput) throws SyncException {
		// Example: three messages sent and two statuses received leave the count at 1, so the flag
		// is stored as true.
		if(mFastBackupOnly) {
			// On passe 'lastsmssyncfailed' a true si des messages ont ete envoyes & que le serveur n'a pas renvoye de status pour tous ces messages 
			PreferencesManager.setBoolean((Context)mParameters.mContext, PreferencesManager.PREFS_SRV_NAME, "lastsmssyncfailed", mExpectedStatusCount > 0);			
		}
	}

	@Override
	public TDataStore getDataStore() {
		TDataStore datastore = new TDataStore();
		datastore.SourceRef = getLocalName();
		datastore.EncodingPref = new TEncodingInf();
		datastore.EncodingPref.ContentType = BSMSObjectEncoder.CONTENT_TYPE;
		datastore.EncodingPref.Version = BSMSObjectEncoder.CONTENT_VERSION;
		// Both preferences point to the same TEncodingInf object, so changing one changes the
		// other.
		datastore.DecodingPref = datastore.EncodingPref;
		// Two-way is the only sync mode advertised here.
		datastore.SyncModes = new int [] { PARSERENUM.SyncMode.TWO_WAY };
		datastore.SupportHierarchicalSync = false;
		datastore.MaxGuidSize = 0;
		datastore.Memory = null;
		return datastore;
	}

	@Override
	public void setDataStore(TDataStore a_DataStore) {
		return;
	}
	
	private List<TSyncId> loadIds() {
		// Recupere les ids et les dates de modification de tous les sms
		List<TSyncId> ids = null;		
		// The filter _type=101 selects message rows; getCount uses the same filter and projection,
		// so both see the same set.
		Cursor cursor = ((Context)mParameters.mContext).getContentResolver().query(Event.CONTENT_URI,
				SMS_ID_PROJECTION,
				"_type=101",
				null,
				"");
		
		// The result is null when the cursor is null or has no rows, and callers treat that the
		// same as an empty list.
		if(cursor != null) {
			if(cursor.moveToFirst()) {
				ids = new ArrayList<TSyncId>(cursor.getCount());
				do {
					// In fast-backup mode every id carries the constant 1 instead of the row's
					// _modified value.
					if(mFastBackupOnly) {
						ids.add(new TSyncId(Long.toString(cursor.getLong(INDEX_ID)), 1, null));
					}
					else {
						ids.add(new TSyncId(Long.toString(cursor.getLong(INDEX_ID)), cursor.getLong(INDEX_MODIF_DATE), null));
					}
				} while(cursor.moveToNext());
				cursor.close();				
			}
			else {
				cursor.close();
			}
		}
		
		return ids;
	}
	
	@Override
	public void createListIds(boolean a_SlowSync, boolean a_Refresh, long a_LastSync) throws SyncException {
		
		// First call of a pair: the ids are loaded fresh from the provider.
		if(mListIdCount == 0) {
			mIds = loadIds();
			
		}

		// Les ids ne sont recharges qu'au premier de deux appels successifs
		
		if(mIds != null && mIds.size() > 0) {
			// A null or empty list leaves mIdsEnum as it was.
			mIdsEnum = mIds.iterator();			
		} 
		
		mListIdCount++;
		// After the second call the list is dropped, so the third call reloads. Example: calls one
		// and two iterate the same list, and call three queries again.
		if(mListIdCount == 2) {			
			mIds = null;
			mListIdCount = 0;
		}	
	}

	@Override
	public boolean hasNextFolderId() {
		return false;
	}

	@Override
	public TSyncId nextFolderId() {
		return null;
	}

	@Override
	public boolean hasNextId() {
		// Returns false until createListIds has produced an iterator.
		return mIdsEnum == null ? false : mIdsEnum.hasNext();
	}

	@Override
	public TSyncId nextSyncId(boolean a_ExitOnError) {
		return !hasNextId() ? null : mIdsEnum.next();
	}

	@Override
	public String nextId() {
		return null;
	}

	@Override
	public long replaceEntry(TSyncId a_Id, TSyncItem a_Entry) throws SyncException {
		// Items with a missing or different content type are rejected with SyncException code 9
		// before any parsing.
		if(a_Entry.EncodingType == null || !a_Entry.EncodingType.equals(BSMSObjectEncoder.CONTENT_TYPE)) {
			throw new SyncException(9);
		}
		
		TSMS sms = new TSMS();
		BSMSObjectParser parser = new BSMSObjectParser(sms);
		parser.parse(a_Entry.Data);
		parser.close();
		
		ContentValues values = new ContentValues();
		values.put("_status", sms.folderToStatus());
		values.put("_begin", sms.mReceived);
		values.put("_mergeid", TEvent.createMergeId(-1L, sms.mSender));
		values.put("_msisdn", sms.mSender);
		values.put("_data", sms.getSmsText());
		
		
		// The row to update is taken from the item's ClientId parsed as a long, not from a_Id. The
		// return value is the number of rows the provider updated.
		return ((Context)mParameters.mContext).getContentResolver().update(TEvent.eventUri(Long.valueOf(a_Entry.ClientId).longValue()),
				values, null, null);
	}

	@Override
	public TSyncId addEntry(TSyncId a_ParentId, TSyncItem a_Entry) throws SyncException {
		if(a_Entry.EncodingType == null || !a_Entry.EncodingType.equals(BSMSObjectEncoder.CONTENT_TYPE)) {
			throw new SyncException(9);
		}

		TSMS sms = new TSMS();
		BSMSObjectParser parser = new BSMSObjectParser(sms);
		parser.parse(a_Entry.Data);
		parser.close();
		
		Uri uri;
		
		try {
			ContentValues values = new ContentValues();
			values.put("_status", sms.folderToStatus());
			values.put("_begin", sms.mReceived);
			values.put("_mergeid", TEvent.createMergeId(-1L, sms.mSender));
			values.put("_msisdn", sms.mSender);
			// Setting _type to 101 makes the new row match the filter used by loadIds and
			// getCount.
			values.put("_type", 101);
			values.put("_data", sms.getSmsText());
			
			// Any exception while building the values or inserting becomes SyncException code 9.
			uri = ((Context)mParameters.mContext).getContentResolver().insert(Event.CONTENT_URI, values);
		} catch (Exception e) {
			throw new SyncException(9, "");
		}

		// The provider's new row id is taken from the last segment of the returned URI; a null URI
		// gives a null id.
		return (uri != null) ? new TSyncId(uri.getLastPathSegment(), null) : null;
	}

	@Override
	public void deleteEntry(TSyncId a_Id) throws SyncException {
		deleteEntry(a_Id._id);
	}
	
	@Override
	public void deleteEntry(String a_Id) throws SyncException {
		// Any failure, including an id that is not a number, is reported as SyncException code 11.
		try {
			((Context)mParameters.mContext).getContentResolver().delete(TEvent.eventUri(Long.valueOf(a_Id).longValue()),
					null, null);			
			if(AppConfig.DEBUG) {
				AndroidDBLogger.debug("BSMSConnector, deleteEntry, id = " + a_Id);
			}			
		} catch(Exception e) {
			if(AppConfig.DEBUG) {
				AndroidDBLogger.error(e);
			}
			throw new SyncException(11);
		}
	}

	@Override
	public void moveEntry(TSyncId a_Id, TSyncId a_ParentId) throws SyncException {
		// pas de dossier
	}

	@Override
	public TSyncItem getEntry(String[] a_Ids, int a_SizeMax) throws SyncException {
		return null;
	}

	@Override
	public TSyncItem getEntry(TSyncId a_Id, int a_SizeMax, boolean a_Partial) throws SyncException {
		TSyncItem item = null;

		// A null id is only logged, and the method returns null instead of throwing.
		if(a_Id == null) {
			AndroidDBLogger.debug("bad id");
		} else {
			// Charge le sms
			TSMS vSms = new TSMS();
			// A message that cannot be loaded from the provider becomes SyncException code 11.
			if(!vSms.load((Context)mParameters.mContext, a_Id.getId())) {
				throw new SyncException(11);
			}
			
			BSMSObjectEncoder encoder = new BSMSObjectEncoder(vSms);
			
			item = new TSyncItem();
			item.EncodingType = BSMSObjectEncoder.CONTENT_TYPE;
			item.ClientId = a_Id.getId();
			// The encoder is always called with true, whatever a_Partial says.
			item.Data = encoder.encode(true);
			
			// The count is raised only after the item is fully built, so failed loads never expect
			// a status.
			mExpectedStatusCount++;
		}

		return item;
	}

	@Override
	public boolean hasMoreData() {
		return false;
	}
	
	public void itemStatus(TSyncId a_Id, int a_nError) {
	}

	@Override
	public void itemStatus(TSyncId a_SyncId, String a_ServerId, int error) {
		AndroidDBLogger.debug(TAG + "itemStatus");
		
		// Every status call lowers the count, whether or not the message is then deleted.
		mExpectedStatusCount--;
		
		// en mode backup rapide, le sms acquitte par le serveur est supprime localement
		if((a_SyncId._state == 1) && (a_ServerId != null) && (mFastBackupOnly)) {
			// A failed local delete is only logged, so one bad row does not stop status handling.
			try {
				deleteEntry(a_SyncId);
			} catch (SyncException e) {
				if(AppConfig.DEBUG) {
					AndroidDBLogger.error("itemStatus - could not delete SMS with id = " + a_SyncId._id, e);
				}
			}			
		}
	}

	@Override
	public String getFilterRecord() {
		return null;
	}

	@Override
	public TProperty[] getFilterFields() {
		return null;
	}

	@Override
	public boolean sendDevInf() {
		return false;
	}

	@Override
	public String getParameters() {
		// si la backup rapide precedente n'a pas abouti ou que c'est la premiere synchro on repasse en mode backup total
		return mFastBackupOnly ? (!mParameters.DatabaseFirstSync && !PreferencesManager.getBoolean((Context)mParameters.mContext, PreferencesManager.PREFS_SRV_NAME, "lastsmssyncfailed", false)) ? "?server-mapping=false&compare-items=false" : "?server-mapping=false" : null;
	}

	@Override
	public int getCount() {
		int count = 0;
		
		Cursor cursor = ((Context)mParameters.mContext).getContentResolver().query(Event.CONTENT_URI,
				SMS_ID_PROJECTION,
				"_type=101",
				null,
				"");
		if(cursor != null) {
			// Returns 0 when the query yields no cursor.
			count = cursor.getCount();
			cursor.close();
		}
		
		return count;
	}

	@Override
	public String getLocalName() {
		return _clientDbName;
	}
}
