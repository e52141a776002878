package com.dalvato.sync.client.pim16;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.SparseBooleanArray;

import com.dalvato.sync.client.connector.BConnectorFactory;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.pim.api.Contact;
import com.dalvato.sync.client.engine.pim.api.ContactList;
import com.dalvato.sync.client.engine.pim.api.IFields;
import com.dalvato.sync.client.engine.pim.api.PIMException;
import com.dalvato.sync.client.engine.pim.api.PIMItem;
import com.dalvato.sync.client.pim.ListIAdditionalPIM;

import java.util.Enumeration;
import java.util.Map;

/**
 * Contact list backed by the legacy Contacts.People provider. Supported fields are held both as an
 * array and as a lookup map.
 */
public class BContactList implements ContactList {

    /**
     * If true, the formatted name is not reversed.
     */
    protected boolean mDontReverseFormattedName;

    /**
     * Supported fields, as array and as lookup map.
     */
    protected int[] mSupportedFields;
    protected SparseBooleanArray mSupportedFieldsMap;

    /**
     * Internal Android's context for Data Access.
     */
    protected Context _context;

    /**
     * Android's group ID of the current list.
     */
    protected String _groupId; // currently selected group id

    /**
     * Database ID.
     */
    protected int mDbId;

    /**
     * Client's DB Name according to the XML device.
     */
    protected String _clientDbName;

    /**
     * Android specific settings.
     */
    protected Map<String, String> mStrXMLParam;

    /**
     * Additional PIM lists.
     */
    protected ListIAdditionalPIM mListIAdditionalPIM;

    /**
     * 
     * @param a_DbId
     * @param a_Param
     * @param a_strXMLParam
     * @param a_ListIAdditionalPIM
     */
    public BContactList(int a_DbId, Object a_Param, Map<String, String> a_strXMLParam, ListIAdditionalPIM a_ListIAdditionalPIM) {
        // The parameter object must be an Android Context, or this cast throws ClassCastException.
        this._context = (Context) a_Param;
        this.mDbId = a_DbId;
        this.mStrXMLParam = a_strXMLParam;
        this.mListIAdditionalPIM = a_ListIAdditionalPIM;

        // set name according to devices XML
        String strDbName = a_strXMLParam.get("DbName");
        // A null or empty "DbName" falls back to the default name for this database id.
        if (!TextUtils.isEmpty(strDbName)) {
            this._clientDbName = strDbName;
        } else {
            this._clientDbName = BConnectorFactory.getVoxDefaultDataBaseName(mDbId);
        }

        // This must run in the constructor, because isSupportedField reads the map and would throw
        // NullPointerException if it were still null.
        buildSupportedFields();
    }

    /**
     * Use personal sync adapter.
     * @return false.
     */
    public boolean usePersonalSyncAdapter(){
        return false;
    }

    /**
     * Accessor for the field mDbId .
     * 
     * @return the mDbId (type int)
     */
    public int getDbId() {
        return mDbId;
    }

    /**
     * Get the Android context.
     */
    public Object getParameters() {
        return _context;
    }

    /**
     * {@inheritDoc}
     */
    public boolean getDontReverseFormattedName() {
        return mDontReverseFormattedName;
    }

    /**
     * {@inheritDoc}
     */
    public void setDontReverseFormattedName(boolean dontReverseForamttedName) {
        this.mDontReverseFormattedName = dontReverseForamttedName;
    }

    /**
     * {@inheritDoc}
     */
    public void setGroupId(String groupId) {
        this._groupId = groupId;
    }

    /**
     * Get the Group ID of the current list, or null if none has been set.
     * @return
     */
    public String getGroupId() {
        return _groupId;
    }

    /**
     * {@inheritDoc} <br>
     * <br>
     * Not implemented.
     */
    public void addCategory(String category) {}

    /**
     * 
     * @see PIMList#close()
     */
    public void close() {}

    /**
     * {@inheritDoc} <br>
     * <br>
     * Not implemented.
     */
    public void deleteCategory(String category, boolean deleteUnassignedItems) {}

    /**
     * {@inheritDoc} <br>
     * <br>
     * Not implemented.
     */
    public String getArrayElementLabel(int stringArrayField, int arrayElement) {
        return null;
    }

    /**
     * {@inheritDoc} <br>
     * <br>
     * Not implemented.
     */
    public String getAttributeLabel(int attribute) {
        return null;
    }

    /**
     * {@inheritDoc} <br>
     * <br>
     * Not implemented.
     */
    public String[] getCategories() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public int getFieldDataType(int a_Field) {
        int res;

        // Fields 100 and 106 map to 5, fields 101 and 114 to 2, 102 to 3, 110 to 0 and 1315 to 1.
        // All other fields map to 4.
        switch (a_Field) {
        case 100:
        case 106:
            res = 5;
            break;

        case 101:
        case 114:
            res = 2;
            break;

        case 102:
            res = 3;
            break;

        case 110:
            res = 0;
            break;

        case 1315:
            res = 1;
            break;

        default:
            res = 4;
            break;
        }

        return res;
    }

    /**
     * {@inheritDoc} <br>
     * <br>
     * Not implemented.
     */
    public String getFieldLabel(int field) {
        return null;
    }

    /**
     * {@inheritDoc} <br>
     * <br>
     * Get the name of the BContactList.
     */
    public String getName() {
        return _clientDbName;
    }

    /**
     * {@inheritDoc} <br>
     * <br>
     * Not implemented.
     */
    public int[] getSupportedArrayElements(int stringArrayField) {
        return null;
    }

    /**
     * {@inheritDoc} <br>
     * <br>
     * Get the supported attributes of a field.
     */
    public int[] getSupportedAttributes(int a_Field) {
        int[] attributes;

        // Each call returns a new array. Fields that are not listed return null rather than an
        // empty array.
        switch (a_Field) {
        case 100: {
            attributes = new int[] {
                32,
                8,
                512
            };
            break;
        }

        case 103: {
            attributes = new int[] {
                32,
                8,
                512
            };
            break;

        }

        case 110: {
            attributes = new int[] {
                1,
                2
            };
            break;
        }

        case 115:
            attributes = new int[] {
                8,
                16,
                512,
                64,
                32,
                516,
                12
            };
            break;

        default:
            attributes = null;
            break;

        }

        return attributes;
    }

    /**
     * The array is shared with BContact, not copied. The map is filled from it once, so later
     * changes to the array do not reach isSupportedField.
     */
    public void buildSupportedFields(){
        mSupportedFields = BContact._supportedFields;
        mSupportedFieldsMap = new SparseBooleanArray(mSupportedFields.length);

        for (int field: mSupportedFields) {
            mSupportedFieldsMap.put(field, true);
        }
    }

    public int[] getSupportedFields() {
        return mSupportedFields;
    }

    /**
     * {@inheritDoc} <br>
     * <br>
     * Not implemented.
     */
    public boolean isCategory(String category) {
        return false;
    }

    /**
     * {@inheritDoc} <br>
     * <br>
     * Not implemented.
     */
    public boolean isSupportedArrayElement(int stringArrayField, int arrayElement) {
        return false;
    }

    /**
     * {@inheritDoc} <br>
     * <br>
     * Not implemented.
     */
    public boolean isSupportedAttribute(int field, int attribute) {
        // Always returns false, even for the attributes that getSupportedAttributes lists.
        return false;
    }

    /**
     * {@inheritDoc} <br>
     * <br>
     * True if we support this field.
     */
    public boolean isSupportedField(int a_Field) {
        // SparseBooleanArray returns false for any field that was never added.
        return mSupportedFieldsMap.get(a_Field);
    }

    /**
     * {@inheritDoc} <br>
     * <br>
     * Not implemented.
     */
    public Enumeration<PIMItem> items() {
        return null;
    }

    /**
     * 
     * @param a_FillMode
     * @param a_Fields
     */
    public Enumeration<TSyncId> ids(int a_FillMode, IFields a_Fields) throws PIMException {
        return new ContactIdEnumeration(_context, this, a_FillMode, a_Fields, mListIAdditionalPIM);
    }

    /**
     * {@inheritDoc} <br>
     * <br>
     * Not implemented.
     */
    public Enumeration<PIMItem> items(PIMItem matchingItem) {
        return null;
    }

    /**
     * 
     * @param a_Id
     * @param a_Load
     * @param a_Fields
     */
    public BContact getContact(long a_Id, boolean a_Load, IFields a_Fields) {
        // The cast holds because createContact always builds a BContact.
        BContact contact = (BContact) createContact(a_Id);

        // A loaded contact reads with mask 31. An unloaded one is flagged for update instead.
        if (a_Load) {
            contact.load(31, a_Fields);
        } else {
            contact.setForUpdate(true);
        }
        return contact;
    }

    /**
     * {@inheritDoc} <br>
     * <br>
     * Not implemented.
     */
    public Enumeration<PIMItem> items(String matchingValue) {
        return null;
    }

    /**
     * {@inheritDoc} <br>
     * <br>
     * Not implemented.
     */
    public Enumeration<PIMItem> itemsByCategory(String category) {
        return null;
    }

    /**
     * {@inheritDoc} <br>
     * <br>
     * Not implemented.
     */
    public int maxCategories() {
        return 0;
    }

    /**
     * {@inheritDoc} <br>
     * <br>
     * Not implemented.
     */
    public int maxValues(int field) {
        return 0;
    }

    /**
     * {@inheritDoc} <br>
     * <br>
     * Not implemented.
     */
    public void renameCategory(String currentCategory, String newCategory) {}

    public int stringArraySize(int a_StringArrayField) {
        int size;

        // Field 100 has 7 array elements and field 106 has 5. All others report 0.
        switch (a_StringArrayField) {
        case 100:
            size = 7;
            break;

        case 106:
            size = 5;
            break;

        default:
            size = 0;
        }

        return size;
    }

    /**
     * 
     * @see com.dalvato.sync.client.engine.pim.PIMList#createContact()
     */
    public Contact createContact() {
        return createContact(-1);
    }

    /**
     * 
     * @param a_Id
     */
    public Contact createContact(long a_Id) {
        return new BContact(_context, a_Id, this);
    }

    /**
     * Not implemented.
     * 
     * @see PIMList#importContact(Contact)
     */
    public BContact importContact(Contact contact) {
        return null;
    }

    /**
     * 
     * @throws PIMException
     */
    public void removeContact(Contact a_Contact) throws PIMException {
        BContact bcontact = (BContact) a_Contact;

        bcontact.deleteContact();
    }

    /**
     * 
     * @param a_Id
     */
    public void delete(String a_Id) {
        // The id must be a decimal long, or parseLong throws NumberFormatException. Null throws as
        // well.
        BContact.deleteContact(_context, Long.parseLong(a_Id));
    }

    /**
     * Not implemented.
     */
    public void updateContactUID(String a_SyncId, String a_ServerId) {}

    /**
     * Deletes the contact with this list.
     */
    public void deleteContactExtraInfo(String a_Id) {
        // Unlike delete, this passes the list to BContact.deleteContact.
        BContact.deleteContact(_context, this, Long.parseLong(a_Id));
    }

    /**
     * 
     * @see com.dalvato.sync.client.engine.pim.PIMList#count()
     */
    public int count() {
        // Counting opens a full query over the contacts and closes it right away. A null cursor
        // counts as 0.
        Cursor managedCursor = ContactIdEnumeration.getList(_context, this, getGroupId());

        int size;

        if (managedCursor == null) {
            size = 0;
        } else {
            size = managedCursor.getCount();
            managedCursor.close();
        }
        return size;
    }

    /**
     * 
     * @param a_Id
     * @param a_Load
     * @param a_Fields
     */
    public PIMItem getItem(long a_Id, boolean a_Load, IFields a_Fields) {
        return getContact(a_Id, a_Load, a_Fields);
    }

    /**
     * 
     * @see com.dalvato.sync.client.engine.pim.PIMList#supportDetectionModifications()
     */
    public boolean supportDetectionModifications() {
        return false;
    }

    public boolean isGroupingField(int mainField) {
        return false;
    }
    
    public int groupingArrayPos(int mainField, int groupingField, IFields  a_Fields){
        return -1;
    }

    public int getGroupingField(int mainField, IFields a_Fields) {
        return -1;
    }
}
