/*
 * Connector for the sync engine that only receives conversation summaries from the server for one
 * page of a paged browsing view, and stores them in the conversation browsing content provider.
 * init reads the "UI" parameters and sets the capabilities, initConnector picks the database name,
 * and open arms a one-time wipe of the page. Each addEntry call then decodes one WbXml item
 * through BConversationMessageObjectParser into a TConversationMessage, picks a merge key from the
 * contacts, and inserts a row. The filter record and filter fields sent to the server are built
 * from the page, page size and favorite flag held in the parameters. The datastore offers
 * refresh-from-server as its only sync mode, and the enumeration, read and delete methods return
 * empty values.
 */
package com.dalvato.sync.client.connector.conversationsmsbrowsing.conversation;

import android.content.ContentValues;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.service.sync.conversationsmsbrowsing.ConversationSmsBrowsingContentProvider;
import com.dalvato.sync.client.connector.BConnectorFactory;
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

/**
 * init must run before open and addEntry, because mParameters and mContactAccess stay null until
 * then.
 */
public class BConversationBrowsingConnector implements IDataConnector {

    private static final String TAG = BConversationBrowsingConnector.class
            .getSimpleName() + " - ";

    /** Parameters */
    private TConversationConnectorParameters mParameters;

    /** Content-Type */
    private final static String CONTENT_TYPE = "application/conversation+wbxml";

    /** Content-Version */
    private final static String CONTENT_VERSION = "1.0";

    /** Sync Capabilities */
    private TConnectorCapabilities mCapabilities;

    /** contact access */
    private ContactAccess mContactAccess;

    /** dbname */
    private String _clientDbName;

    /** dbid */
    private int _DbId;

    /** true if the db must be emptyed */
    private boolean mMustDelete;

    /** the number of items recieved */
    private int mNbReceivedItems;

    @Override
    public void init(HashMap parameters, DataInputStream dataInput)
            throws SyncException {
        // The parameters are cast from the "UI" entry. If that entry is missing, mParameters is
        // null and the context access below throws NullPointerException.
        mParameters = (TConversationConnectorParameters) parameters.get("UI");

        mCapabilities = new TConnectorCapabilities();

        // Mapping is off here and in SendMapping, matching the server-mapping=false and
        // mapping=false query that getParameters returns.
        mCapabilities.UseHashCode = true;
        mCapabilities.UseMapping = false;
        mCapabilities.UseSoftDelete = false;
        mCapabilities.IsHierarchical = false;
        mCapabilities.SupportTruncatedItem = false;
        mCapabilities.OneItemPerPackage = false;
        mCapabilities.FolderContentType = null;
        mCapabilities.ContentType = CONTENT_TYPE;
        mCapabilities.SendMapping = false;

        // addEntry uses this access to look up the contact for each message's msisdn.
        mContactAccess = ContactAccessFactory.create(mParameters.context);
    }

    @Override
    public void initConnector(Object a_Param, int a_DbId,
            Map a_StrXMLParam, Object a_AdditionalParam) throws IOException {

        _DbId = a_DbId;

        // A non-empty DbName from the XML parameters wins. A null or empty one falls back to the
        // default name for this database id.
        final String strDbName = (String) a_StrXMLParam.get("DbName");
        if (!TextUtils.isEmpty(strDbName)) {
            _clientDbName = strDbName;
        } else {
            _clientDbName = BConnectorFactory.getVoxDefaultDataBaseName(_DbId);
        }
    }

    public boolean useNatifSyncAdapter() {
        return false;
    }

    @Override
    public final TConnectorCapabilities getCapabilities() {
        return mCapabilities;
    }

    @Override
    public void terminate() {
    }

    @Override
    public boolean open(int a_SyncMode) throws SyncException {
        if (AppConfig.DEBUG) {
            Log.d("SYNCBACKUP", TAG + "open a_SyncMode=" + a_SyncMode);
        }

        // This arms the one-time wipe, so the first accepted addEntry of this session clears the
        // current page before it inserts. The counter is only used in the close log.
        mMustDelete = true;
        mNbReceivedItems = 0;

        return true;
    }

    @Override
    public void close(DataOutputStream a_DataOutput) throws SyncException {
        if (AppConfig.DEBUG) {
            Log.d("SYNCBACKUP", TAG + "close mNbReceivedItems=" + mNbReceivedItems);
        }

        // This disarms the wipe. If no item arrived, the page's existing rows are left in place.
        mMustDelete = false;
    }

    @Override
    public TDataStore getDataStore() {

        final TDataStore datastore = new TDataStore();
        // SourceRef is the same local name that getLocalName returns.
        datastore.SourceRef = _clientDbName;
        datastore.EncodingPref = new TEncodingInf();
        datastore.EncodingPref.ContentType = CONTENT_TYPE;
        datastore.EncodingPref.Version = CONTENT_VERSION;
        // Decoding shares the encoding object, so a change to one also changes the other.
        datastore.DecodingPref = datastore.EncodingPref;
        datastore.FilterRx = new TEncodingInf();
        datastore.FilterRx.ContentType = "syncml:filtertype-cgi";
        datastore.FilterRx.Version = CONTENT_VERSION;
        datastore.FilterCapabilities = new TFilterCapabilities();
        datastore.FilterCapabilities.Type = "syncml:filtertype-cgi";
        datastore.FilterCapabilities.Version = CONTENT_VERSION;
        // The CGI filter takes the NUMBER and START keywords, which are the two keys
        // getFilterRecord emits.
        datastore.FilterCapabilities.KeyWords = new String[] {"NUMBER", "START"};
        // Refresh-from-server is the only mode offered. The local enumeration and read methods
        // below return nothing.
        datastore.SyncModes = new int[] {PARSERENUM.SyncMode.REFRESH_FROM_SERVER};
        datastore.SyncCapabilities = new TSyncCapabilities[] {getSyncCapabilities()};
        datastore.SupportHierarchicalSync = false;
        datastore.MaxGuidSize = 0;
        datastore.Memory = null;

        return datastore;
    }

    /**
     * Declares the five property names of the conversation content type, with field-level support.
     * Each TProperty has only its Name set.
     */
    private TSyncCapabilities getSyncCapabilities() {
        final TSyncCapabilities syncCapabilities = new TSyncCapabilities();
        syncCapabilities.ContentType = CONTENT_TYPE;
        syncCapabilities.Version = CONTENT_VERSION;
        syncCapabilities.FieldLevel = true;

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
    public void setDataStore(TDataStore a_DataStore) {
    }

    /**
     * No local id list is built. hasNextId, nextSyncId and nextId below report no ids.
     */
    @Override
    public void createListIds(boolean a_Slow, boolean a_NoDeleted, long a_LastAnchor)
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
    public boolean hasNextId() {
        return false;
    }

    @Override
    public TSyncId nextSyncId(boolean a_UseFolder) {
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
    public TSyncId addEntry(TSyncId a_FolderId, TSyncItem a_Entry)
            throws SyncException {

        // An item with a missing or different encoding type is rejected with code 9 before any
        // deletion, so a bad first item leaves the page intact.
        if (a_Entry.EncodingType == null || !a_Entry.EncodingType.equals(CONTENT_TYPE)) {
            throw new SyncException(9);
        }

        if (AppConfig.DEBUG) {
            Log.d("SYNCBACKUP", TAG + "addEntry ");
        }

        // The first accepted item of a session deletes only the current page's rows with
        // is_deleted=0. Rows of other pages and rows marked deleted survive. The flag is cleared
        // right away, so a failure later in this item does not repeat the delete.
        if (mMustDelete) {
            mParameters.context.getContentResolver()
                    .delete(
                            ConversationSmsBrowsingContentProvider.ConversationBrowsingColumns.CONTENT_URI,
                            "page=" + mParameters.page
                                    + " and is_deleted=0",
                            null);
            mMustDelete = false;
        }
        mNbReceivedItems++;

        final TConversationMessage decodedItem = new TConversationMessage();
        final BConversationMessageObjectParser parser = new BConversationMessageObjectParser(
                decodedItem);
        // The parser turns a WbXml IOException into SyncException 10. Fields whose tags never
        // appear keep their defaults: 0, null or false.
        parser.parse(a_Entry.Data);

        Uri uri = null;
        try {
            final ContentValues values = new ContentValues();
            values.put("server_id", decodedItem.conversationId);
            values.put("msisdn", decodedItem.msisdn);
            values.put("sent_date", decodedItem.sentDate);
            values.put("body", decodedItem.body);
            values.put("item_count", decodedItem.itemCount);
            values.put("is_favorite", decodedItem.isFavorite);
            // Storing the page here matches the delete condition above, so the next session on the
            // same page replaces these rows.
            values.put("page", mParameters.page);
            values.put("favorite_filter", mParameters.filterFavorite);
            values.put("is_deleted", false);

            final ContactHandle handler = mContactAccess.getContactHandleWithPhoneNumber(decodedItem.msisdn);
            // A ContactId of -1 means no contact matched. The Android caller-id min-match key of
            // the number then serves as the merge key, so rows for the same unknown number share
            // it. Matched numbers use the contact id as a string instead.
            if (handler.ContactId == -1L) {
                // No contact associate to the number, we use the mincode fonction
                values.put("merge_id",
                        PhoneNumberUtils.toCallerIDMinMatch(decodedItem.msisdn));
            } else {
                values.put("merge_id", String.valueOf(handler.ContactId));
            }

            uri = mParameters.context.getContentResolver().insert(
                    ConversationSmsBrowsingContentProvider.ConversationBrowsingColumns.CONTENT_URI, values);
        } catch (Exception e) {
            // Any failure in the lookup or the insert, runtime exceptions included, is rethrown as
            // SyncException 9 with the original message.
            throw new SyncException(9, e.getMessage());
        }

        // The last path segment of the inserted row's URI becomes the sync id. A null URI from the
        // provider yields null.
        return uri != null ? new TSyncId(uri.getLastPathSegment(), null) : null;
    }

    @Override
    public void deleteEntry(TSyncId a_Id) throws SyncException {
    }

    @Override
    public void deleteEntry(String a_GUID) throws SyncException {
    }

    @Override
    public void moveEntry(TSyncId a_Id, TSyncId a_FolderId) throws SyncException {
    }

    @Override
    public TSyncItem getEntry(TSyncId a_Id, int a_MaxSize, boolean a_DataOnly)
            throws SyncException {
        return null;
    }

    @Override
    public boolean hasMoreData() {
        return false;
    }

    @Override
    public void itemStatus(TSyncId a_Id, String a_GUID, int a_Status) {
    }

    @Override
    public String getLocalName() {
        return _clientDbName;
    }

    @Override
    public String getFilterRecord() {
        // Example: nbItemPerPage 20 and page 3 give NUMBER&EQ;20&AND;START&EQ;60. Page 0 therefore
        // starts at offset 0, which makes pages zero-based.
        final StringBuilder res = new StringBuilder(100);

        res.append("NUMBER&EQ;").append(mParameters.nbItemPerPage)
                .append("&AND;START&EQ;")
                .append(mParameters.nbItemPerPage * mParameters.page);

        return res.toString();
    }

    @Override
    public TProperty[] getFilterFields() {
        // A single favorite field carries the current favorite flag as its only allowed value,
        // "true" or "false".
        final TProperty[] filterFields = { new TProperty() };

        filterFields[0].Name = "favorite";
        filterFields[0].PropParams = new TPropParam[1];

        filterFields[0].PropParams[0] = new TPropParam();
        filterFields[0].PropParams[0].Name = "favorite";
        filterFields[0].PropParams[0].Type = "boolean";
        filterFields[0].PropParams[0].ValEnums = new String[] { String.valueOf(mParameters.filterFavorite) };

        return filterFields;
    }

    @Override
    public boolean sendDevInf() {
        return false;
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public String getParameters() {
        // A fixed query suffix with both mapping options false, in line with the capabilities set
        // in init.
        return "?server-mapping=false&mapping=false";
    }

    @Override
    public TSyncItem getEntry(String[] a_Ids, int a_Flags) throws SyncException {
        return null;
    }

}
