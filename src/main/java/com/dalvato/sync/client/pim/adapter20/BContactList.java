/*
 * Exposes the Android raw contacts of the first account of the sync adapter's account type as a
 * ContactList for the sync engine. The constructor resolves that account and builds the
 * supported-field map. Enumeration and counting go through ContactIdEnumeration, which filters by
 * that account, while single contacts are created, loaded, flagged for update or deleted through
 * BContact. Most category, label and matching-item methods do nothing and return null, false, 0 or
 * -1.
 */
package com.dalvato.sync.client.pim.adapter20;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.dalvato.app.AppConfig;
import com.dalvato.service.devices.IAndroidDevice;
import com.dalvato.sync.client.ab_provider.pim20.ABSyncAdapter;
import com.dalvato.sync.client.engine.engineclient.BConnectorFactoryBase;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.pim.api.Contact;
import com.dalvato.sync.client.engine.pim.api.ContactList;
import com.dalvato.sync.client.engine.pim.api.IFields;
import com.dalvato.sync.client.engine.pim.api.PIMException;
import com.dalvato.sync.client.engine.pim.api.PIMItem;

import java.util.Enumeration;

/**
 * Contact list backed by the Android raw contacts of the sync account.
 */
public class BContactList implements ContactList
{
	/**
	 * Prefix put in front of the debug log messages written by this class.
	 */
	private static final String TAG = "BContactList - "; //$NON-NLS-1$

	protected Context _context;

	protected String _clientDbName;

	protected int mDbId;

	protected int[] mSupportedFields;

	/**
	 * Holds true only for those fields of mSupportedFields that the device reports as supported; a
	 * key that is absent reads as false.
	 */
	protected SparseBooleanArray mSupportedFieldsMap;
	
	protected SparseIntArray mVersionMap;

	protected IAndroidDevice mIAndroidDevice;

	/** the sync account */
    protected Account mAccount;

	/**
	 * Only stored and returned through the getter and setter here; nothing in this class reads it.
	 */
	protected boolean mDontReverseFormattedName;

	/**
	 * Constructor of the BContactList class.
	 * @param a_DbId The database identifier.
	 * @param a_Param The context is used to access the ContentProvider.
	 */
	public BContactList(int a_DbId, Object a_Param, IAndroidDevice a_IAndroidDevice)
	{
        // The parameter must be a Context, or this cast throws ClassCastException; it is kept for
        // content resolver access and passed to every BContact and ContactIdEnumeration built from
        // this list.
        _context = (Context) a_Param;
        mDbId = a_DbId;
        mIAndroidDevice = a_IAndroidDevice;
        AccountManager accountManager = AccountManager.get(_context);
        Account[] accs = accountManager.getAccountsByType(ABSyncAdapter.ACCOUNT_TYPE);
        // When no account of this type exists, mAccount stays null.
        if (accs != null && accs.length > 0)
        {
            // Just use the first account
            mAccount = accs[0];
        }
		_clientDbName = BConnectorFactoryBase.getVoxDefaultDataBaseName(mDbId);

		// Runs last because it reads mIAndroidDevice, which must already be assigned; if it ran
		// earlier, no field would be marked as supported.
		buildSupportedFields();
	}

	public boolean usePersonalSyncAdapter()
	{
		return false;
	}

	public int getDbId()
	{
		return mDbId;
	}

    public Object getParameters()
    {
        return _context;
    }

	public IAndroidDevice getIAndroidDevice()
	{
		return mIAndroidDevice;
	}

	public boolean getDontReverseFormattedName()
	{
		return mDontReverseFormattedName;
	}

	public void setDontReverseFormattedName(boolean a_DontReverseFormattedName)
	{
		mDontReverseFormattedName = a_DontReverseFormattedName;
	}

	/**
	 * Not use in BAndroid
	 */
	public void setGroupId(String a_GroupId)
	{
	}

    /**
     * Not use in BAndroid
     */
	public String getGroupId()
	{
		return null;
	}

	public void addCategory(String a_Category)
	{
	}

	public void close()
	{
	}

	public void deleteCategory(String x_Category, boolean x_Forced)
	{
	}

	public String getArrayElementLabel(int a_StringArrayField, int a_ArrayElement)
	{
		return null;
	}

	public String getAttributeLabel(int x_Attribute)
	{
		return null;
	}

	public String[] getCategories()
	{
		return null;
	}

	public int getFieldDataType(int a_Field)
	{
		// Any field not listed below gets type 4; for example fields 101 and 114 yield 2, field
		// 102 yields 3 and field 110 yields 0.
		int type = 4;
		switch(a_Field)
		{
		case 100:
		case 106:
			type = 5;
			break;
		case 101:
		case 114:
			type = 2;
			break;
		case 102:
			type = 3;
			break;
		case 110:
			type = 0;
			break;
		}
		return type;
	}

	public String getFieldLabel(int x_Field)
	{
		return null;
	}

	/**
	 * @return the Android database name
	 */
	public String getName()
	{
		return _clientDbName;
	}

	public int[] getSupportedArrayElements(int x_Field)
	{
		return null;
	}

	public int[] getSupportedAttributes(int field)
	{
		// Only fields 100, 103, 115 and 110 have attribute lists, with 3, 4, 20 and 2 entries; any
		// other field returns null, so callers must check for null.
		int[] attributes = null;
		switch (field)
		{
		case 100:
			attributes = new int[3];
			attributes[0] = 32;
			attributes[1] = 8;
			attributes[2] = 512;
			break;
		case 103:
			attributes = new int[4];
			attributes[0] = 32;
			attributes[1] = 8;
			attributes[2] = 512;
			attributes[3] = 16;
			break;
		case 115:
			attributes = new int[20];
			attributes[0] = 8;
			attributes[1] = 16;
			attributes[2] = 512;
			attributes[3] = 516;
			attributes[4] = 12;
			attributes[5] = 64;
			attributes[6] = 32;
			attributes[7] = 2;
			attributes[8] = 1024;
			attributes[9] = 36;
			attributes[10] = 528;
			attributes[11] = 576;
			attributes[12] = 2048;
			attributes[13] = 4608;
			attributes[14] = 4096;
			attributes[15] = 8192;
			attributes[16] = 16384;
			attributes[17] = 32768;
			attributes[18] = 1;
			attributes[19] = 65536;
			break;
		case 110:
			attributes = new int[2];
			attributes[0] = 1;
			attributes[1] = 2;
			break;
		default:
			break;
		}
		return attributes;
	}

    public void buildSupportedFields()
    {
    	// The shared array from BContact is used as it is, so getSupportedFields returns every
    	// field BContact lists, whether or not the device supports it.
    	mSupportedFields = BContact._supportedFields;
        mSupportedFieldsMap = new SparseBooleanArray(mSupportedFields.length);
        for (int field : mSupportedFields)
        {
            // With no device object nothing is added, and isSupportedField then returns false for
            // every field.
            if (mIAndroidDevice != null && mIAndroidDevice.supportField(field))
            {
                mSupportedFieldsMap.put(field, true);
            }
        }
    }

	public int[] getSupportedFields()
	{
		return mSupportedFields;
	}

	public boolean isCategory(String a_Category)
	{
		return false;
	}

	public boolean isSupportedArrayElement(int a_StringArrayField, int a_ArrayElement)
	{
		return false;
	}

	public boolean isSupportedAttribute(int x_Field, int x_Attribute)
	{
		return false;
	}

	public boolean isSupportedField(int a_Field)
	{
        // Answers from the device-filtered map, not from mSupportedFields.
        return mSupportedFieldsMap.get(a_Field);
	}

	public Enumeration<PIMItem> items()
	{
		return null;
	}

	public Enumeration<TSyncId> ids(int a_FillMode, IFields a_Fields)	throws PIMException
	{
		// Each call builds a new enumeration that runs its own query; ContactIdEnumeration decides
		// which rows each fill mode selects.
		return new ContactIdEnumeration(_context, this, a_FillMode, a_Fields);
	}

	public Enumeration<PIMItem> items(PIMItem a_MatchingItem)
	{
		return null;
	}

	public BContact getContact(long a_RawContactId, boolean a_Load, IFields a_Fields) throws PIMException
	{
		// Only builds the object for the given raw contact id; no row data is read at this point.
		BContact contact = (BContact)createContact(a_RawContactId);
		if(a_Load)
		{
			// When loading is requested, the data is read now with the fixed mode value 31 and the
			// requested fields; otherwise the contact stays unloaded and is only flagged for
			// update.
			contact.load(31, a_Fields);
		}
		else
		{
			contact.setForUpdate(true);
		}
		return contact;
	}

	public Enumeration<PIMItem> items(String a_MatchingValue)
	{
		return null;
	}

	public Enumeration<PIMItem> itemsByCategory(String a_Category)
	{
		return null;
	}

	public int maxCategories()
	{
		return 0;
	}

	public int maxValues(int a_Field)
	{
		return 0;
	}

	/**
	 * not in Android
	 */
	public void renameCategory(String a_CurrentCategory, String a_NewCategory)
	{
	}

	public int stringArraySize(int x_StringArrayField)
	{
		int size = 0;
		switch(x_StringArrayField)
		{
		// Field 100 has 7 elements and field 106 has 5; every other field reports 0.
		case 100:
			size = 7;
			break;
		case 106:
			size = 5;
			break;
		default:
			// not implemented by default
			break;
		}

		return size;
	}

	/**
	 * @see ContactList#createContact()
	 */
	public Contact createContact()
	{
		Contact createContact = null;
		try
		{
			// Passes -1 as the raw contact id; if construction throws, the error is logged only
			// when AppConfig.DEBUG is set, and null is returned.
			createContact = createContact(-1);
		}
		catch (PIMException e)
		{
            if (AppConfig.DEBUG)
            	Log.d("VODAFONEBACKUP_SRV", TAG + " createContact", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return createContact;
	}

	public Contact createContact(long a_RawContactId) throws PIMException
	{
		return new BContact(_context, a_RawContactId, this);
	}

	public BContact importContact(Contact a_Contact)
	{
		return null;
	}

	public void removeContact(Contact a_Contact) throws PIMException
	{
		// The contact must be a BContact; any other Contact type makes this cast fail.
		BContact contact = (BContact)a_Contact;
		contact.deleteContact();
	}

	public void delete(String a_Id)
	{
        // The id is the decimal raw contact id, as ContactIdEnumeration produces it; a non-numeric
        // string makes Long.parseLong throw NumberFormatException.
        BContact.deleteContact(_context, this, Long.parseLong(a_Id));
	}

	public void updateContactUID(String a_Id, String a_UID)
	{
	}

	public void deleteContactExtraInfo(String a_Id)
	{
		// Removes the whole raw contact, exactly as delete does.
		delete(a_Id);
	}

	public boolean supportDetectionModifications()
	{
		return true;
	}

	public boolean isGroupingField(int field)
	{
		return false;
	}

	public int groupingArrayPos(int attrField, int attr, IFields a_Fields)
	{
		return -1;
	}

	public int getGroupingField(int a_AttrField, IFields a_Fields)
	{
		return -1;
	}

	public int count()
	{
		// Counts every row of the account, including rows flagged deleted, because getCount
		// applies no selection.
		return ContactIdEnumeration.getCount(_context, this);
	}

	/*
	 * @see com.dalvato.sync.client.engine.pim.api.ContactList#getItem(long,
	 *      boolean, com.dalvato.sync.client.engine.pim.api.IFields)
	 */
    @Override
    public PIMItem getItem(long a_RawContactId, boolean a_Load, IFields a_Fields)
    {
        PIMItem item = null;
        try
        {
            // A PIMException is swallowed here, so a null result means that creating or loading
            // the contact failed.
            item = getContact(a_RawContactId, a_Load, a_Fields);
        }
        catch (PIMException e)
        {
			if (AppConfig.DEBUG)
				Log.d("VODAFONEBACKUP_SRV", TAG + "getItem ", e); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return item;
    }

    /**
     * Adds the caller is sync adapter.
     *
     * @param uri the uri
     * @return the uri
     */
    protected Uri addCallerIsSyncAdapter(Uri uri)
    {
		// Marks the request as coming from a sync adapter through the ContactsContract query
		// parameter, so the provider does not flag the changed rows as dirty.
		return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
	}

    /**
     * Gets the sync account.
     *
     * @return the sync account
     */
    public Account getAccount()
    {
        // Null when no account of the sync adapter type existed when the list was constructed.
        return mAccount;
    }
}
