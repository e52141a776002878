package com.dalvato.sync.client.pim20;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;

import com.dalvato.account.ContactAccountParserConfig;
import com.dalvato.app.AppConfig;
import com.dalvato.service.devices.IAndroidDevice;
import com.dalvato.service.sync.SyncAccountManager;
import com.dalvato.sync.client.connector.BConnectorFactory;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.pim.api.Contact;
import com.dalvato.sync.client.engine.pim.api.ContactEx;
import com.dalvato.sync.client.engine.pim.api.ContactList;
import com.dalvato.sync.client.engine.pim.api.IFields;
import com.dalvato.sync.client.engine.pim.api.PIMException;
import com.dalvato.sync.client.engine.pim.api.PIMItem;
import com.dalvato.sync.client.pim.ListIAdditionalPIM;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Map;

/**
 * Gives information about the contact list database.
 */
public class BContactList implements ContactList {

	/**
     * Debug TAG
     */
	private static final String TAG = "BContactList - ";
	/**
	 * Database ID
	 */
    protected int mDbId;

    /**
	 * Context passed to every contact created by this list.
	 */
	protected Context mContext = null;

	/** List of IAdditionalPim parameter and interface */
	protected ListIAdditionalPIM mListIAdditionalPIM = null;

	protected boolean mDontReverseFormattedName;
	protected Map<String, String> mStrXMLParam = null;
	protected IAndroidDevice mIAndroidDevice = null;
	
	
	/**
	 * Whether contacts are synchronized through the application's own sync adapter.
	 */
	protected boolean mUsePersonalSyncAdapter = false;

	/**
	 * Boolean used to determine if an empty phone type must be replace by OTHER
	 */
	protected boolean mManageEmptyPhoneType = true;

	
	/**
	 * Account Manager
	 */
	protected SyncAccountManager mAccountManager = null;
	
	/**
	 * Client database name
	 */
	protected String mClientDbName;
	
	/**
	 * Contact list of excluded account list
	 */
	protected ContactAccountParserConfig mExcludedContactAccountConfig = null;
	
	/** Fields supported by contacts */
	protected int[] mSupportedFields;
	/**
	 * Fields supported by the device, keyed by field id
	 */
	protected SparseBooleanArray mSupportedFieldsMap = null;
	
	/**
	 * Configuration parameter for this list of Fields 
	 */
	protected String mCustomLabelFields;
	/**
	 * Constructor
	 * 
	 * @param a_DbId Database ID
	 * @param a_Param Constructor parameters
	 * @param a_AndroidDevice Android device informations
	 * @param a_ListIAdditionalPIM List of Additional PIM parameter and
	 *            interface
	 * @throws IOException
	 */
	public BContactList(int a_DbId, Object a_Param, Map<String, String> a_strXMLParam,
			IAndroidDevice a_AndroidDevice, ListIAdditionalPIM a_ListIAdditionalPIM)
			throws IOException {
		mContext = (Context) a_Param;
		mDbId = a_DbId;
		mStrXMLParam = a_strXMLParam;
		mIAndroidDevice = a_AndroidDevice;
		mListIAdditionalPIM = a_ListIAdditionalPIM;

		// A missing or unparsable "valueSyncAdapter" value yields false, so the personal sync
		// adapter is off unless the parameter says "true".
		mUsePersonalSyncAdapter = Boolean.parseBoolean(mStrXMLParam.get("valueSyncAdapter"));
		// The default of true is kept when the parameter is absent or empty; any non-empty text
		// other than "true" turns the feature off.
		String strManageEmptyPhoneType = mStrXMLParam.get("manageEmptyPhoneType");
		if (!TextUtils.isEmpty(strManageEmptyPhoneType)) {
			mManageEmptyPhoneType = Boolean.parseBoolean(strManageEmptyPhoneType);
		}
		
		// The account manager is created before any query, because RawIdEnumeration.getList reads
		// the account state through it.
		mAccountManager = new SyncAccountManager(mContext);

		// A non-empty "DbName" parameter overrides the default name derived from the database id.
		String strDbName = a_strXMLParam.get("DbName");
		if (!TextUtils.isEmpty(strDbName)) {
			mClientDbName = strDbName;
		} else {
			mClientDbName = BConnectorFactory.getVoxDefaultDataBaseName(mDbId);
		}
		
		mCustomLabelFields = a_strXMLParam.get("CustomLabelFields");
		// This runs last, after mIAndroidDevice is set, because building the map consults the
		// device; calling it earlier would leave every field unsupported.
		buildSupportedFields();
	}
	

	@Override
	public boolean usePersonalSyncAdapter() {
		return mUsePersonalSyncAdapter;
	}

	@Override
	public int getDbId() {
		return mDbId;
	}

	@Override
	public Object getParameters() {
		return (Object) mContext;
	}

	public IAndroidDevice getIAndroidDevice() {
		return mIAndroidDevice;
	}

	
	@Override
	public boolean getDontReverseFormattedName() {
		return mDontReverseFormattedName;
	}

	@Override
	public void setDontReverseFormattedName(boolean a_DontReverseFormattedName) {
		mDontReverseFormattedName = a_DontReverseFormattedName;
	}

	@Override
	public void close() {
	}

	@Override
	public int count() {
		// The cursor is opened only to be counted and is closed at once. A null cursor, from a
		// failed query, counts as zero contacts.
		Cursor mC = RawIdEnumeration.getList(mContext, this);
		if (mC == null) {
			return 0;
		} else {
			int count = mC.getCount();
			mC.close();
			return count;
		}
	}
	
	
	@Override
	public void addCategory(String a_Category) {
		// Nothing to do
	}

	@Override
	public void deleteCategory(String a_Category, boolean a_DeleteUnassignedItems) {
		// Nothing to do
	}

	@Override
	public Contact createContact() {
		Contact c;
		try {
			// An id of -1 marks a contact that has no raw contact row yet.
			c = createContact(-1);
		} catch (PIMException e) {
			// A failure is logged in debug builds only, and callers get null instead of an
			// exception.
			if (AppConfig.DEBUG) {
				Log.d("CLOUDBACKUP_SRV", TAG + " createContact", e);
			}
			c = null;
		}
		return c;
	}

	/**
	 * Creates an empty Contact item with rawContactId
	 * 
	 * @return Contact
	 * @throws PIMException
	 */
	public Contact createContact(long rawContactId) throws PIMException {
		return new BContact(mContext, rawContactId, this);
	}

	@Override
	public BContact importContact(Contact a_Contact) {
		return null;
	}

	@Override
	public void removeContact(Contact a_Contact) throws PIMException {
		BContact contact = (BContact) a_Contact;
		contact.deleteContact();
	}

	@Override
	public void delete(String a_Id) {
		// Throws NumberFormatException if the id is not a decimal long.
		BContact.deleteContact(mContext, this, Long.parseLong(a_Id));
	}

	@Override
	public void updateContactUID(String a_Id, String a_ServerId) {
		// Not specific thing to do
	}

	@Override
	public void deleteContactExtraInfo(String a_id) {
		// Extra information is removed only when the personal sync adapter owns the contacts;
		// otherwise the rows are left in place.
		if (mUsePersonalSyncAdapter) {
			delete(a_id);
		}
	}
	@Override
	public int getFieldDataType(int a_Field) {
		int dataType;

		// Maps each field id to its data type
		switch (a_Field) {
		case Contact.ADDR:
		case Contact.EMAIL:
		case Contact.NAME:
		case Contact.ORG:
		case Contact.TEL:
			dataType = 5;
			break;
		case Contact.BIRTHDAY:
		case Contact.REVISION:
		case Contact.ANNIVERSARY:
			dataType = 2;
			break;
		case Contact.CLASS:
			dataType = 3;
			break;
		case Contact.PHOTO:
			dataType = 0;
			break;
		case ContactEx.X_FAVORITE:
			dataType = 1;
			break;
		default:
			// Any field id not listed above, including unknown ones, falls back to type 4.
			dataType = 4;
			break;
		}
		return dataType;
	}
	
	@Override
	public String getFieldLabel(int a_Field) {
		return null;
	}
	
	@Override
	public String getName() {
		return mClientDbName;
	}

	@Override
	public Enumeration<PIMItem> items() {
		return null;
	}
	
	@Override
	public Enumeration<TSyncId> ids(int a_FillMode, IFields a_Fields) throws PIMException {
		return new RawIdEnumeration(mContext, this, a_FillMode, a_Fields, mListIAdditionalPIM);
	}

	@Override
	public Enumeration<PIMItem> items(PIMItem a_MatchingItem) {
		return null;
	}

	@Override
	public Enumeration<PIMItem> items(String a_MatchingValue) {
		return null;
	}

	@Override
	public Enumeration<PIMItem> itemsByCategory(String a_Category) {
		return null;
	}

	@Override
	public String[] getCategories() {
		return null;
	}

	@Override
	public boolean isCategory(String a_Category) {
		return false;
	}

	@Override
	public int maxCategories() {
		return 0;
	}

	/**
	 * Builds the map of the supported fields the device can handle.
	 */
	public void buildSupportedFields() {
		mSupportedFields = BContact._supportedFields;
		mSupportedFieldsMap = new SparseBooleanArray(mSupportedFields.length);

		// When no device is known, the loop adds nothing, so isSupportedField returns false for
		// every field while getSupportedFields still returns the full list.
		for (int supported : mSupportedFields) {
			if (mIAndroidDevice == null) {
				continue;
			} else if (mIAndroidDevice.supportField(supported)) {
				mSupportedFieldsMap.put(supported, true);
			}
		}
	}

	@Override
	public int[] getSupportedFields() {
		return mSupportedFields;
	}

	@Override
	public boolean isSupportedField(int a_Field) {
		// Ids missing from the map give SparseBooleanArray's default of false.
		return mSupportedFieldsMap.get(a_Field);
	}

	@Override
	public int maxValues(int a_FieldId) {
		return 0;
	}

	@Override
	public String getAttributeLabel(int a_Attribute) {
		return null;
	}

	@Override
	public int[] getSupportedAttributes(int a_Field) {
		int[] returnValueforRichEditor = null;

		switch(a_Field) {
		case Contact.ADDR:
			returnValueforRichEditor = new int[]{ Contact.ATTR_OTHER, Contact.ATTR_HOME, Contact.ATTR_WORK,
					Contact.ATTR_CUSTOM };
			break;

		case Contact.EMAIL:
			returnValueforRichEditor = new int[]{ Contact.ATTR_OTHER, Contact.ATTR_HOME, Contact.ATTR_WORK,
					Contact.ATTR_MOBILE, Contact.ATTR_CUSTOM };
			break;

		case Contact.NICKNAME:
			returnValueforRichEditor = new int[]{ 1, Contact.ATTR_OTHERNAME, Contact.ATTR_MAIDENNAME,
					Contact.ATTR_SHORTNAME, Contact.ATTR_INITIALS, Contact.ATTR_CUSTOM };
			break;

		case Contact.ORG:
			returnValueforRichEditor = new int[]{ Contact.ATTR_WORK, Contact.ATTR_OTHER, Contact.ATTR_CUSTOM };
			break;

		case Contact.PHOTO:
			returnValueforRichEditor = new int[]{ Contact.ATTR_JPEG, Contact.ATTR_PNG };
			break;

		case Contact.TEL:
			returnValueforRichEditor = new int[]{ Contact.ATTR_HOME, Contact.ATTR_MOBILE, Contact.ATTR_WORK,
					516, 12, Contact.ATTR_PAGER, Contact.ATTR_OTHER, Contact.ATTR_AUTO, Contact.ATTR_ISDN, 36,
					528, 576, Contact.ATTR_CALLBACK, 4608, Contact.ATTR_MAIN, Contact.ATTR_RADIO,
					Contact.ATTR_TELEX, Contact.ATTR_TTYTDD, Contact.ATTR_ASST, Contact.ATTR_MMS,
					Contact.ATTR_CUSTOM };
			break;

		case Contact.URL:
			returnValueforRichEditor = new int[]{ 1, Contact.ATTR_BLOG, Contact.ATTR_PROFILE, Contact.ATTR_HOME,
					Contact.ATTR_WORK, Contact.ATTR_FTP, Contact.ATTR_OTHER };
			break;

		case ContactEx.IM:
			returnValueforRichEditor = new int[]{ 1048608, 2097184, 4194336, 8388640, 16777248, 33554464, 67108896,
					134217760, 1073741856, 268435488, 536870944, 536870944, 1048584, 2097160, 4194312, 8388616,
					16777224, 33554440, 67108872, 134217736, 1073741832, 268435464, 536870920, 536870920, 1049088,
					2097664, 4194816, 8389120, 16777728, 33554944, 67109376, 134218240, 1073742336, 268435968,
					536871424, 536871424, ContactEx.IM_ATTR_AIM, ContactEx.IM_ATTR_ICQ,
					ContactEx.IM_ATTR_JABBER, ContactEx.IM_ATTR_MSN, ContactEx.IM_ATTR_SSIP,
					ContactEx.IM_ATTR_WVILLAGE, ContactEx.IM_ATTR_YAHOO, ContactEx.IM_ATTR_OTHER,
					ContactEx.IM_ATTR_SKYPE, ContactEx.IM_ATTR_GOOGLE_TALK, ContactEx.IM_ATTR_QQ,
					Contact.ATTR_OTHER, Contact.ATTR_HOME, Contact.ATTR_WORK };
			break;
		}

		// Fields not listed return null, not an empty array, so callers must check for null.
		return returnValueforRichEditor;
	}

	@Override
	public boolean isSupportedAttribute(int a_Field, int a_Attribute) {
		return false;
	}

	@Override
	public int stringArraySize(int a_StringArrayField) {
		switch (a_StringArrayField) {
		case Contact.ADDR:
			return 7;

		case Contact.EMAIL:
		case Contact.ORG:
		case Contact.TEL:
			return 1;

		case Contact.NAME:
			return 5;
		}
		// Fields that are not string arrays, or are unknown, report a size of 0.
		return 0;
	}

	@Override
	public int[] getSupportedArrayElements(int a_StringArrayField) {
		return null;
	}

	@Override
	public String getArrayElementLabel(int a_StringArrayField, int a_ArrayElement) {
		return null;
	}

	@Override
	public boolean isSupportedArrayElement(int a_stringArrayField, int a_arrayElement) {
		return false;
	}

	@Override
	public void renameCategory(String a_currentCategory, String a_newCategory) {
		// Nothing to do
	}

    @Override
    public PIMItem getItem(long a_RawContactId, boolean a_Reuse, IFields a_RequiredFields) {
        BContact c;
        try {
            c = getContact(a_RawContactId, a_Reuse, a_RequiredFields);
        } catch (PIMException e) {
            if (AppConfig.DEBUG) {
                Log.d("CLOUDBACKUP_SRV", TAG + "getItem ", e);
            }
            c = null;
        }
        return c;
	}
    
    public BContact getContact(long a_RawContactId, boolean a_Reuse, IFields a_RequiredFields) throws PIMException {
		BContact c;
	    c = (BContact) createContact(a_RawContactId);
	    // With reuse, the existing row is loaded now. Otherwise the contact is only marked for
	    // update and is not read.
	    if (a_Reuse) {
	        c.load(0, a_RequiredFields);
	    } else {
	    	c.setForUpdate(true);
	    }
		return c;
	}
    
    /**
     * @return true if contacts are synchronized through the application's own sync adapter
     */
    protected boolean isPersonalAdapter() {
        return mUsePersonalSyncAdapter;
    }

	/**
	 * Return a Uri specific to Contact syncadapter when the personal sync adapter is used
	 * @param uri
	 * @return non modified Uri or modified ones for the particular case of syncadapter
	 */
	protected Uri addCallerIsSyncAdapter(Uri uri) {
        // When the personal adapter is used, the Contacts provider is told the caller is a sync
        // adapter, so that deletes remove rows instead of only flagging them as deleted.
        return (mUsePersonalSyncAdapter) ? uri.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER,
                        "true").build() : uri;
    }

	/**
	 * @return the syncManager
	 */
	public SyncAccountManager getSyncAccountManager() {
		return mAccountManager;
	}
	
	@Override
	public boolean supportDetectionModifications() {
	    return false;
	}

	
    /**
     * Return the list contact account from the contact account configuration file
     * @return The list of excluded contact account
     */
    public ContactAccountParserConfig getExcludedContactAccountParserConfig() {
        // The account file is parsed once, on first use, and the result is cached for the life of
        // the list.
        if (mExcludedContactAccountConfig == null) {
            mExcludedContactAccountConfig = new ContactAccountParserConfig();
            mExcludedContactAccountConfig.loadAndParse(mContext, "res/xml/excluded_account.xml");
        }
        return mExcludedContactAccountConfig;
    }

	@Override
	public boolean isGroupingField(int field) {
		switch(field) {
		case ContactEx.X_LABEL:
		case ContactEx.X_ABLABEL:
			return true;
		default:
			return false;
		}
	}

	private boolean isFieldSupportGrouping(int a_field, IFields a_fields) {
		// Check if group field is defined
		String fieldName = a_fields.getFieldName(a_field);
		// Grouping is allowed only when the field's name appears somewhere in the
		// "CustomLabelFields" text. This is a substring match, so a name contained in a longer
		// configured name also matches. A null name or a null configuration disables grouping.
		return (fieldName != null && mCustomLabelFields != null) ? mCustomLabelFields
				.contains(fieldName) : false;
	}

	@Override
	public int groupingArrayPos(int a_field, int a_groupingId, IFields a_fields) {
		// Check if normal field is supported
		if (!isFieldSupportGrouping(a_field, a_fields)) {
			return -1;// -1 to indicate that the field is not supported
		}
		
		switch(a_groupingId) {
		case ContactEx.X_LABEL:
		case ContactEx.X_ABLABEL:
			// The grouping position is one past the field's last array element. For example, ADDR
			// has 7 elements, so its grouping value sits at index 7.
			return stringArraySize(a_field);
		default:
			return -1;
		}
	}
	
	@Override
	public int getGroupingField(int a_field, IFields a_fields) {
		// Check if normal field is supported
		if (!isFieldSupportGrouping(a_field, a_fields)) {
			return -1; // -1 to indicate that the field is not supported
		}
		
		// X_ABLABEL is preferred over X_LABEL when both are supported.
		if (a_fields.isSupported(ContactEx.X_ABLABEL, Contact.ATTR_NONE)) {
			return ContactEx.X_ABLABEL;
		} else if (a_fields.isSupported(ContactEx.X_LABEL, Contact.ATTR_NONE)) {
			return ContactEx.X_LABEL;
		} else {
			return -1; // -1 to indicate that the field is not supported
		}
	}

	@Override
	public void setGroupId(String a_GroupId) {
	}

	public String getGroupId() { return null; }
}
