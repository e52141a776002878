/*
 * Exposes the device's raw contacts as a ContactList for the sync engine. The constructor reads
 * its settings from the XML parameter map: the sync adapter flag, empty phone type handling and
 * the database name. It then builds the supported-field set from BContact's field list, filtered
 * by the device. Enumeration is done by RawIdEnumeration. Single contacts are BContact objects
 * bound to this list, and they can read its settings back through the getters. The category and
 * label methods are stubs that return null, false or zero.
 */
package com.dalvato.sync.client.pim20.contactaccess;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;

import com.dalvato.app.AppConfig;
import com.dalvato.service.devices.IAndroidDevice;
import com.dalvato.service.sync.SyncAccountManager;
import com.dalvato.sync.client.connector.BConnectorFactory;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.pim.api.Contact;
import com.dalvato.sync.client.engine.pim.api.ContactList;
import com.dalvato.sync.client.engine.pim.api.IFields;
import com.dalvato.sync.client.engine.pim.api.PIMException;
import com.dalvato.sync.client.engine.pim.api.PIMItem;
import com.dalvato.sync.client.pim.ListIAdditionalPIM;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Map;

public class BContactList implements ContactList {

    /** Log prefix for this class */
    private static final String TAG = "BContactList - ";

    protected Context mContext;

    protected SyncAccountManager mAccountManager;
    
    /**
     * Set from "valueSyncAdapter". Boolean.parseBoolean gives false for a missing key or for any
     * value other than "true" (case-insensitive). It drives addCallerIsSyncAdapter and
     * deleteContactExtraInfo.
     */
    protected boolean mUsePersonalSyncAdapter = false;
    
    protected boolean mManageEmptyPhoneType = true;

    protected int[] mSupportedFields;

	/**
	 * Filled by buildSupportedFields. Only fields the device reports as supported get an entry.
	 */
	protected SparseBooleanArray mSupportedFieldsMap;

	protected String mClientDbName;

	protected int mDbId;

	protected Map<String, String> mStrXMLParam;

	protected IAndroidDevice mIAndroidDevice;

	protected ListIAdditionalPIM mListIAdditionalPIM;

	/**
	 * The constructor never sets it, so it stays false until setDontReverseFormattedName is
	 * called.
	 */
	protected boolean mDontReverseFormattedName;

    /**
     * a_Param must be a Context, or the cast throws ClassCastException. a_strXMLParam must not be
     * null, because get is called on it directly.
     */
    public BContactList(int a_DbId, Object a_Param, Map<String, String> a_strXMLParam, IAndroidDevice a_AndroidDevice,
    		ListIAdditionalPIM a_ListIAdditionalPIM) throws IOException {

        mContext = (Context) a_Param;
        mDbId = a_DbId;
        mStrXMLParam = a_strXMLParam;
        mIAndroidDevice = a_AndroidDevice;
        mListIAdditionalPIM = a_ListIAdditionalPIM;

        mUsePersonalSyncAdapter = Boolean.parseBoolean(mStrXMLParam.get("valueSyncAdapter"));
        
        // Manage empty phone type : by default, true (empty phone types are managed) 
        String strManageEmptyPhoneType = mStrXMLParam.get("manageEmptyPhoneType");
        // An absent or empty value keeps the default of true. Passing it to parseBoolean would
        // turn it into false instead.
        if( !TextUtils.isEmpty(strManageEmptyPhoneType) ) {
	        mManageEmptyPhoneType = Boolean.parseBoolean(strManageEmptyPhoneType);
        }
        
        mAccountManager = new SyncAccountManager(mContext);
        // Get the name of the database 
        String strDbName = a_strXMLParam.get("DbName");
        if( !TextUtils.isEmpty(strDbName) ) {
        	mClientDbName = strDbName;
        } else {
        	// Without an explicit "DbName", the name falls back to the connector's default for
        	// this database id.
        	mClientDbName = BConnectorFactory.getVoxDefaultDataBaseName(mDbId);
        }
        
        // Runs last because it needs mIAndroidDevice, which is set above. Without this call,
        // isSupportedField would fail on a null mSupportedFieldsMap.
        buildSupportedFields();
    }

    protected boolean isPersonalAdapter() {
    	return mUsePersonalSyncAdapter;
    }
    
	/**
	 * Appends caller_is_syncadapter=true only when the personal sync adapter flag is on. For
	 * example, a raw contacts URI gains "?caller_is_syncadapter=true", and the contacts provider
	 * then treats the call as coming from a sync adapter. Otherwise the same Uri object is
	 * returned unchanged.
	 */
	protected Uri addCallerIsSyncAdapter(Uri uri) {
		Uri newUri = uri;
		if( mUsePersonalSyncAdapter ) {
			newUri = uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
		}
		return newUri;
	}

    // =================== Contact List Interface ===========================
    public void addCategory(String a_Category) {
        // NA
    }

    /** Closes the ContactList. */
    public void close() {
        // NA
    }

    public void deleteCategory(String a_Category, boolean a_DeleteUnassignedItems) {
        // NA
    }

    /** @return The label of the array element, or null */
    public String getArrayElementLabel(int a_Field, int a_ArrayIndex) {
    	return null;
    }

    /**
     * Get the label of the attribute
     * 
     * @return The associated label of the attribute, or null if none exist
     */
    public String getAttributeLabel(int a_Attribute) {
    	return null;
    }

    public String[] getCategories() {
        return null;
    }

    /** @return The supported data type */
    public int getFieldDataType(int a_Field) {
        // Maps each field id to a data type code through a fixed table. Any field not listed, such
        // as 103, falls to the default of 4.
        switch (a_Field) {
            case 100:
            case 106:
            case 109:
                return 5;

            case 101:
            case 114:
            case 119:
                return 2;

            case 102:
                return 3;

            case 110:
                return 0;

            case 1315:
                return 1;

            default:
                return 4;
        }
    }

    /** Return the field label for the contact */
    public String getFieldLabel(int a_Field) {
        return null;
    }

    public String getName() {
    	return mClientDbName;
    }

    /** Return the indexes of the items of the array supported by the device */
    public int[] getSupportedArrayElements(int a_ArrayField) {
    	return null;
    }

    /** Return the supported attributes of a field */
    public int[] getSupportedAttributes(int a_Field) {
        // Returns a fixed attribute set for the listed fields only. Every other field, for example
        // 101, gets null rather than an empty array.
        switch (a_Field) {
            case 100:
                return new int[] { 32, 8, 512 };

            case 103:
                return new int[] { 32, 8, 512, 16 };

            case 110:
                return new int[] { 1, 2 };

            case 115:
                return new int[] { 8, 16, 512, 516, 12, 64, 32, 2, 1024, 36, 528, 576, 2048, 4608, 4096, 8192,
                        16384, 32768, 1, 65536 };

            case 1100:
                return new int[] { 1048608, 2097184, 4194336, 8388640, 16777248, 33554464, 67108896, 134217760,
                        1073741856, 268435488, 536870944, 536870944, 1048584, 2097160, 4194312, 8388616, 16777224,
                        33554440, 67108872, 134217736, 1073741832, 268435464, 536870920, 536870920, 1049088, 2097664,
                        4194816, 8389120, 16777728, 33554944, 67109376, 134218240, 1073742336, 268435968, 536871424,
                        536871424, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432, 67108864, 134217728,
                        1073741824, 268435456, 536870912 };

            default:
                return null;
        }
    }

    public void buildSupportedFields() {
    	// Shares BContact's static array by reference. getSupportedFields therefore always returns
    	// the full list, even when the device supports only part of it.
    	mSupportedFields = BContact._supportedFields;
		mSupportedFieldsMap = new SparseBooleanArray(mSupportedFields.length);
		for( int field : mSupportedFields ) {
			// With a null device nothing is put in the map, so isSupportedField returns false for
			// every field.
			if( mIAndroidDevice != null ) {
				if( mIAndroidDevice.supportField(field) ) {
					mSupportedFieldsMap.put(field, true);
				}
			}
		}
    }
    
    /** Return all the fields supported by the ContactList implementation. */
    public int[] getSupportedFields() {
        return mSupportedFields;
    }

    /** Use to check if a category is an existing category. */
    public boolean isCategory(String a_Category) {
        return false;
    }

    /** @return true if the array element is supported */
    public boolean isSupportedArrayElement(int a_Field, int a_ArrayIndex) {
        return false;
    }

    /** Check the support of an attribute for a field. */
    public boolean isSupportedAttribute(int a_Field, int a_Attribute) {
        return false;
    }

    public boolean isSupportedField(int a_Field) {
        // SparseBooleanArray.get returns false for keys it doesn't hold, so unknown fields count
        // as unsupported.
        return mSupportedFieldsMap.get(a_Field);
    }

    public Enumeration<PIMItem> items() {
        return null;
    }

    public Enumeration<TSyncId> ids(int a_FillMode, IFields a_Fields) throws PIMException {
        // Each call builds a new enumeration, which queries the contacts provider at once in its
        // constructor.
        return new RawIdEnumeration(mContext, this, a_FillMode, a_Fields, mListIAdditionalPIM);
    }

    public Enumeration<PIMItem> items(PIMItem a_MatchingItem) {
        return null;
    }

    public Enumeration<PIMItem> items(String a_Category) {
        return null;
    }

    public Enumeration<PIMItem> itemsByCategory(String a_Category) {
        return null;
    }

    public int maxCategories() {
        return 0;
    }

    public int maxValues(int a_Field) {
    	return 0;
    }

    public void renameCategory(String a_CurrentCategory, String a_NewCategory) {
        // NA
    }

    /** Returns the total number of elements of a String array */
    public int stringArraySize(int a_Field) {
        switch (a_Field) {
            case 100:
                return 7;

            case 106:
                return 5;

            case 109:
                return 1;

            default:
                return 0;
        }
    }

	public void setGroupId(String groupId) {
	}

	/**
	 * Give group Id to add contact
	 * @return always null
	 */
	public String getGroupId() {
		return null;
	}

	public boolean supportDetectionModifications() {
		return false;
	}

    public Contact createContact() {
    	try {
			// -1 marks a contact that doesn't exist yet. A PIMException is logged only in debug
			// builds, and null is returned.
			return createContact(-1L);
		} catch (PIMException e) {
			if (AppConfig.DEBUG) {
				Log.d("VODAFONEBACKUP_SRV", TAG + " createContact", e);
			}
		}    	
    	return null;
    }
    
    public Contact createContact(long a_RawContactId) throws PIMException {
    	// Every contact keeps a reference to this list and can read its settings through the
    	// getters.
    	return new BContact(mContext, a_RawContactId, this);
    }
    
    public BContact importContact(Contact contact) {
        return null;
    }

    public void removeContact(Contact a_Contact) throws PIMException {
    	// Only BContact instances are accepted; any other Contact throws ClassCastException.
    	BContact contact = (BContact) a_Contact;
    	contact.deleteContact();
    }

	public void delete(String a_Id) {
		try {
			// a_Id must be a decimal raw contact id. A NumberFormatException from parseLong is not
			// caught here; only PIMException is logged.
			Contact contactToDelete = createContact(Long.parseLong(a_Id));
			((BContact) contactToDelete).deleteContact();
		} catch (PIMException e) {
			Log.e("VODAFONEBACKUP_SRV", TAG, e);
		}
	}
	
	public void updateContactUID(String a_Id, String a_ServerId) {
	}
    
	public void deleteContactExtraInfo(String a_Id) {
		// Deletes the raw contact only when the personal sync adapter is used; otherwise this does
		// nothing.
		if( mUsePersonalSyncAdapter ) {
			delete(a_Id);
		}
	}
	
    public int count() {
    	// Runs the same query as the enumeration, so the count matches what ids() will walk. A
    	// null cursor counts as 0, and the cursor is closed once it has been counted.
    	Cursor contacts = RawIdEnumeration.getList(mContext, this);
        if (contacts == null) {
            return 0;
        } else {
	        int count = contacts.getCount();
	        contacts.close();
	        return count;
        }
    }
    
	public SyncAccountManager getSyncAccountManager() {
		return mAccountManager;
	}
	
	public PIMItem getItem(long rawid, boolean full, IFields fields) {
    	BContact contact = null;
    	try {
			// If getContact throws, the assignment never happens, so a failed create or load
			// returns null.
			contact = getContact(rawid, full, fields);
		} catch (PIMException e) {
			if (AppConfig.DEBUG) {
				Log.d("VODAFONEBACKUP_SRV", TAG + "getItem ", e);
			}
		}
        return contact;
    }
    
	public BContact getContact(long rawid, boolean full, IFields fields) throws PIMException {
    	BContact contact = (BContact)createContact(rawid);
		// A full request loads the contact's fields. Otherwise the contact is only flagged for
		// update and is not loaded.
		if( full ) {
			contact.load(0, fields);
		} else {
			contact.setForUpdate(true);
		}
    	return contact;
    }

	public boolean usePersonalSyncAdapter() {
		return mUsePersonalSyncAdapter;
	}

	public IAndroidDevice getIAndroidDevice() {
		return mIAndroidDevice;
	}

	public boolean isGroupingField(int field) {
		return false;
	}

	public int getGroupingField(int mainField, IFields mFields) {
		return -1;
	}

	public int groupingArrayPos(int mainField, int groupingField, IFields mFields) {
		return -1;
	}

	/**
	 * Returns the Context that the constructor received as a_Param.
	 */
	public Object getParameters() {
		return mContext;
	}

	public int getDbId() {
		return mDbId;
	}

	public boolean getDontReverseFormattedName() {
		return mDontReverseFormattedName;
	}

	/**
	 * The parameter shadows the field, which is why this. is needed.
	 */
	public void setDontReverseFormattedName(boolean mDontReverseFormattedName) {
		this.mDontReverseFormattedName = mDontReverseFormattedName;
	}

}
