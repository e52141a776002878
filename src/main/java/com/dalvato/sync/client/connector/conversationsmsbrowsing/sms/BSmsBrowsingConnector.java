/*
 * Receives one page of SMS messages from the server in a one-way refresh and stores them as rows
 * of the SMS browsing content provider. The TSmsCacheConnectorParameters object passed under "UI"
 * to init supplies the context, page size, page index, conversation ids and favorite flag.
 * getFilterRecord, getFilterFields and getParameters turn these values into the request, and
 * addEntry writes each returned item. open arms a flag so that the first addEntry of a session
 * deletes the stored rows for the same conversation ids and page before inserting, and close
 * disarms it. The methods that would send local items return false, null or 0, or do nothing.
 */
package com.dalvato.sync.client.connector.conversationsmsbrowsing.sms;

import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.sync.conversationsmsbrowsing.ConversationSmsBrowsingContentProvider.SmsBrowsingColumns;
import com.dalvato.sync.client.connector.BConnectorFactory;
import com.dalvato.sync.client.connector.sms.BSMSObjectParser;
import com.dalvato.sync.client.connector.sms.TSMS;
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

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class BSmsBrowsingConnector implements IDataConnector {

	private static final String TAG = BSmsBrowsingConnector.class
			.getSimpleName()
			+ " - ";

	/**
	 * Counts the entries passed to addEntry since the last open. It is reset by open and only
	 * logged by close.
	 */
	private int mNbReceivedItems;

	private String _clientDbName;

	private int _DbId;

	private TConnectorCapabilities mCapabilities;

	private TSmsCacheConnectorParameters mParameters;

	/**
	 * Set by open and cleared by the first delete in addEntry or by close, so the stored rows of
	 * the page are removed at most once per session.
	 */
	private boolean mMustDelete;

	@Override
	public void init(HashMap a_Param, DataInputStream a_DataInput)
			throws SyncException {

		// The "UI" entry must hold a TSmsCacheConnectorParameters. addEntry, getFilterRecord,
		// getFilterFields and getParameters all read its fields.
		mParameters = (TSmsCacheConnectorParameters) a_Param.get("UI");

		mCapabilities = new TConnectorCapabilities();
		mCapabilities.UseHashCode = true;
		mCapabilities.UseMapping = false;
		mCapabilities.UseSoftDelete = false;
		mCapabilities.IsHierarchical = false;
		mCapabilities.SupportTruncatedItem = false;
		mCapabilities.OneItemPerPackage = false;
		mCapabilities.FolderContentType = null;
		// This is the only content type that addEntry accepts, and getDataStore advertises the
		// same value.
		mCapabilities.ContentType = "application/message+wbxml";
		mCapabilities.SendMapping = false;
	}

	@Override
	public void terminate() {
	}

	@Override
	public void initConnector(Object a_Param, int a_DbId, Map a_StrXMLParam,
			Object a_AdditionalParam) throws IOException {
		_DbId = a_DbId;
		String strDbName = (String) a_StrXMLParam.get("DbName");
		// TextUtils.isEmpty is true for both null and "". An absent or blank "DbName" therefore
		// falls back to the default name for this database id.
		if (!TextUtils.isEmpty(strDbName)) {
			_clientDbName = strDbName;
		} else {
			// set default dbname
			_clientDbName = BConnectorFactory.getVoxDefaultDataBaseName(_DbId);
		}
	}

	@Override
	public boolean useNatifSyncAdapter() {
		return false;
	}

	@Override
	public final TConnectorCapabilities getCapabilities() {
		return mCapabilities;
	}

	@Override
	public void setDataStore(TDataStore a_ShellDataStore) {
	}

	@Override
	public boolean open(int a_SyncMode) throws SyncException {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "open a_SyncMode=" + a_SyncMode);
		}
		// Arms the one-time delete of the current page, so a repeated refresh of the same page
		// replaces its rows instead of adding them again.
		mMustDelete = true;
		mNbReceivedItems = 0;
		return true;
	}

	@Override
	public void close(DataOutputStream a_DataOutput) throws SyncException {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "close mNbReceivedItems=" + mNbReceivedItems);
		}
		mMustDelete = false;
	}

	@Override
	public void createListIds(boolean slowSync, boolean refresh, long lastSync)
			throws SyncException {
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
	public TDataStore getDataStore() {
		TDataStore datastore = new TDataStore();
		// This is the name chosen in initConnector, and getLocalName returns the same value.
		// initConnector must run first, or the name is null.
		datastore.SourceRef = _clientDbName;
		datastore.EncodingPref = new TEncodingInf();
		datastore.EncodingPref.ContentType = "application/message+wbxml";
		datastore.EncodingPref.Version = "1.0";
		// Encoding and decoding share one TEncodingInf object, so changing one also changes the
		// other.
		datastore.DecodingPref = datastore.EncodingPref;

		datastore.FilterRx = new TEncodingInf();
		datastore.FilterRx.ContentType = "syncml:filtertype-cgi";
		datastore.FilterRx.Version = "1.0";

		datastore.FilterCapabilities = new TFilterCapabilities();
		datastore.FilterCapabilities.Type = "syncml:filtertype-cgi";
		datastore.FilterCapabilities.Version = "1.0";
		// These keywords are the ones written by getFilterRecord.
		datastore.FilterCapabilities.KeyWords = new String[] {
				"NUMBER", "START" };

		// one way from server, replacing all client data
		datastore.SyncModes = new int[] {
				PARSERENUM.SyncMode.REFRESH_FROM_SERVER,
		};

		datastore.SyncCapabilities = new TSyncCapabilities[] { getSyncCapabilities() };
		datastore.SupportHierarchicalSync = false;
		datastore.MaxGuidSize = 0;
		datastore.Memory = null;
		return datastore;
	}

	/**
	 * Syncml capabilities
	 * @return TSyncCapabilities
	 */
	private TSyncCapabilities getSyncCapabilities() {
		TSyncCapabilities syncCapabilities = new TSyncCapabilities();
		syncCapabilities.ContentType = "application/message+wbxml";
		syncCapabilities.Version = "1.0";
		syncCapabilities.FieldLevel = true;
		// The array is sized for exactly five properties. Adding a property means enlarging it, or
		// the new index throws ArrayIndexOutOfBoundsException.
		syncCapabilities.Properties = new TProperty[5];
		syncCapabilities.Properties[0] = new TProperty();
		syncCapabilities.Properties[0].Name = "id";

		syncCapabilities.Properties[1] = new TProperty();
		syncCapabilities.Properties[1].Name = "msisdn";
		
		syncCapabilities.Properties[2] = new TProperty();
		syncCapabilities.Properties[2].Name = "itemCount";
		
		syncCapabilities.Properties[3] = new TProperty();
		syncCapabilities.Properties[3].Name = "body";
		
		syncCapabilities.Properties[4] = new TProperty();
		syncCapabilities.Properties[4].Name = "favorite";
		
		return syncCapabilities;
	}

	@Override
	public boolean hasNextId() {
		return false;
	}

	@Override
	public TSyncId nextSyncId(boolean a_ExitOnError) {
		return null;
	}

	@Override
	public String nextId() {
		return null;
	}

	@Override
	public long replaceEntry(TSyncId a_Id, TSyncItem a_Entry)
			throws SyncException {
		return 0;
	}

	@Override
	public TSyncId addEntry(TSyncId parentId, TSyncItem a_Entry)
			throws SyncException {
		// A missing or different content type is rejected with error 9 before the delete step. A
		// bad first item therefore leaves the stored page as it was.
		if(a_Entry.EncodingType == null || !a_Entry.EncodingType.equals("application/message+wbxml")) {
			throw new SyncException(9);
		}
		// The conversation ids are passed as a bound argument, while the int page number is
		// written into the selection. Rows with is_deleted set are kept.
		if(mMustDelete) {
			// Delete old entries
			mParameters.context.getContentResolver().delete(SmsBrowsingColumns.CONTENT_URI,
					"conversation_ids=? and " +
					"page=" +mParameters.page +" and " +
					"is_deleted=0",
					new String[] { String.valueOf(mParameters.filterConversationIds) });
			mMustDelete = false;
		}
		// The counter is incremented before parsing and insertion, so it also counts items whose
		// insert later throws.
		mNbReceivedItems++;
		// Add a new entry
		TSMS sms = new TSMS();
		BSMSObjectParser parser = new BSMSObjectParser(sms);
		// The parser fills the fields of sms from the raw item data. These fields then supply the
		// sender, date, text, sent flag and favorite flag of the row.
		parser.parse(a_Entry.Data);
		Uri uri = null;
		try {
			ContentValues values = new ContentValues();
			values.put("msisdn", sms.mSender);
			values.put("sent_date", sms.mReceived);
			values.put("body", sms.getSmsText());
			values.put("is_sent", sms.folderToIsSent());
			values.put("is_favorite", sms.isFavorite);
			
			values.put("conversation_ids", mParameters.filterConversationIds);
			values.put("page", mParameters.page);
			values.put("is_deleted", false);
			// The conversation ids string is written both to conversation_ids and to server_id.
			values.put("server_id", mParameters.filterConversationIds);
			
			uri = mParameters.context.getContentResolver().insert(SmsBrowsingColumns.CONTENT_URI, values);
		} catch (Exception e) {
			// Any failure while building or inserting the row is reported as SyncException 9,
			// carrying the original message.
			throw new SyncException(9, e.getMessage());
		}
		// The returned id is the last path segment of the inserted row's URI, for example "42"
		// from ".../42". The method returns null if the provider returned no URI.
		return (uri != null) ? new TSyncId(uri.getLastPathSegment(), null) : null;
	}

	@Override
	public void deleteEntry(TSyncId a_Id) throws SyncException {
	}

	@Override
	public void deleteEntry(String id) throws SyncException {
	}

	@Override
	public void moveEntry(TSyncId a_Id, TSyncId a_ParentId)
			throws SyncException {
	}

	@Override
	public TSyncItem getEntry(TSyncId a_Id, int a_SizeMax, boolean a_Partial)
			throws SyncException {
		return null;
	}

	@Override
	public boolean hasMoreData() {
		return false;
	}

	@Override
	public String getLocalName() {
		return _clientDbName;
	}

	@Override
	public String getFilterRecord() {
		// NUMBER&EQ;10&AND;START&EQ;0
		StringBuilder res = new StringBuilder(100);
		res.append("NUMBER");
		res.append("&EQ;");
		res.append(mParameters.nbItemPerPage);
		res.append("&AND;");
		res.append("START");
		res.append("&EQ;");
		// START is the offset of the first item on the page. For example, 10 items per page and
		// page 2 give "NUMBER&EQ;10&AND;START&EQ;20".
		res.append(mParameters.nbItemPerPage * mParameters.page);
		return res.toString();
	}

	@Override
	public TProperty[] getFilterFields() {
		// A single filter field, favorite, is sent with one boolean value, either "true" or
		// "false", taken from filterFavorite.
		TProperty[] filterFields = new TProperty[] { new TProperty() };
		filterFields[0].Name = "favorite";
		filterFields[0].PropParams = new TPropParam[1];
		filterFields[0].PropParams[0] = new TPropParam();
		filterFields[0].PropParams[0].Name = "favorite";
		filterFields[0].PropParams[0].Type = "boolean";
		filterFields[0].PropParams[0].ValEnums = new String[]{String.valueOf(mParameters.filterFavorite)};
		
		return filterFields;
	}

	@Override
	public boolean sendDevInf() {
		return false;
	}

	@Override
	public TSyncItem getEntry(String[] a_Ids, int a_SizeMax)
			throws SyncException {
		return null;
	}

	@Override
	public String getParameters() {
		// For example, conversation ids "7" give "?server-mapping=false&mapping=false&folders=7".
		return "?server-mapping=false&mapping=false&folders="+mParameters.filterConversationIds;
	}

	@Override
	public int getCount() {
		return 0;
	}
	
	@Override
	public void itemStatus(TSyncId a_SyncId, String a_ServerId, int a_nError) {
	}
}
