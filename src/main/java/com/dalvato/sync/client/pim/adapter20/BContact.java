/*
 * Maps one contact between the sync engine's model and the Android contacts provider, for a raw
 * contact owned by the list's account. The engine's model uses numeric field ids and attribute
 * values, for example 115 for phones. Values come in through the add and set methods, which turn
 * attributes into Android types, or through createAndLoad, which reads the raw-contact row and
 * then every data row. save chooses between create and update. create sends one batch that inserts
 * a raw contact and all its data rows. update compares the stored data rows with the fields and
 * sends a batch of updates, deletes and inserts. Phones, emails and addresses are kept as
 * TDataType arrays keyed by Android type, every other kind holds a single value, and hashCode
 * returns the raw contact's provider version rather than a hash of the fields.
 */
package com.dalvato.sync.client.pim.adapter20;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;
import android.util.SparseBooleanArray;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.devices.DeviceFactory;
import com.dalvato.sync.client.engine.pim.api.Contact;
import com.dalvato.sync.client.engine.pim.api.IFields;
import com.dalvato.sync.client.engine.pim.api.PIMException;
import com.dalvato.sync.client.engine.pim.api.PIMList;
import com.dalvato.sync.client.pim.TDataType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * An instance of this class corresponds to one reference of a contact in the backup tree.
 *
 */

public class BContact implements Contact
{
    private final static String TAG = "BContact - ";

    public static final int loadInfo = 31;

    /**
     * Row id of the raw contact in the provider. A value of -1 means the contact has not been
     * stored yet, and save tests for exactly that to choose create. create and load(Cursor)
     * replace it with the real id.
     */
    public long _rawContactId;
    protected Context _context;
    /**
     * RawContacts URI built from _rawContactId, or null while the id is unknown. load(Cursor)
     * reads the cursor only while this is null. load(int, IFields) loads data rows only once it is
     * set.
     */
    protected Uri _contactUri;

    /**
     * Owning list, used for the account, for the sync-adapter decoration applied to every provider
     * URI, for the device object that converts birthdays and reports field support, and for the
     * version map read by hashCode.
     */
    protected BContactList _pimList;

    /**
     * When true, hashCode skips the list's version map and asks the provider for the current
     * version. It only matters while mContactVersion is still 0.
     */
    protected boolean _forUpdate;

    /**
     * Global uid, set only through setString with id 117 and returned by getUid. Neither create
     * nor update writes it to the provider.
     */
    protected String mUid;
    protected String mNickname;

    /**
     * Structured name: Data1 family, Data2 given, Data3 middle, Data4 prefix, Data5 suffix.
     * setStringArray and loadOthers fill the slots in that order, and create and update write them
     * to the matching StructuredName columns.
     */
    protected TDataType mName;

    protected String _formattedName;

    protected String _title;

    protected String _org;

    /**
     * Birthday in the device's string format, produced by birthdayToDeviceFormat and written
     * unchanged as the event start date. getDate turns it back into a long.
     */
    protected String mBirthday;

    /**
     * Addresses: Type holds a StructuredPostal type. Data1 is the PO box, Data3 the street, Data4
     * the city, Data5 the region, Data6 the postcode and Data7 the country, matching how create,
     * update and loadOthers map them.
     */
    protected TDataType[] _address;

    /**
     * Each phone entry keeps an Android Phone type in Type and the number in Data1. Several
     * entries may share a type; update then tells them apart by their order within that type.
     */
    protected TDataType[] _phones;

    /**
     * Emails use the same layout as phones, with an Email type in Type and the address in Data1.
     */
    protected TDataType[] _emails;

    protected String _note;

    protected String mUrl;

    /**
     * Read only by countValues and by getDate for field 114, which parses it as a decimal long.
     */
    protected String _revision;

    /**
     * Raw photo bytes as stored in the Photo row. getFields, countValues and getAttributes treat
     * an empty array as no photo, but create and update still write any non-null array.
     */
    protected byte[] _photoData;
    protected int mPhotoLengthHashCode = 0;

    /**
     * Starred flag. create copies it to RawContacts.STARRED, and update writes it only when the
     * field set supports id 1315.
     */
    protected int mStarred;

    /**
     * Provider version of the raw contact, read from column 5 of the loading cursor. A value of 0
     * means unknown and makes hashCode look the version up.
     */
    protected int mContactVersion;

    // the "Type" of phone, to how many of that "Type" belongs
    private static final Integer[] phoneTypes = new Integer[] {new Integer(Phone.TYPE_MOBILE),  new Integer(Phone.TYPE_HOME), new Integer(Phone.TYPE_WORK),
                                                                new Integer(Phone.TYPE_FAX_WORK), new Integer(Phone.TYPE_FAX_HOME), new Integer(Phone.TYPE_PAGER),
                                                                new Integer(Phone.TYPE_OTHER), new Integer(Phone.TYPE_CAR), new Integer(Phone.TYPE_ISDN),
                                                                new Integer(Phone.TYPE_OTHER_FAX), new Integer(Phone.TYPE_WORK_MOBILE), new Integer(Phone.TYPE_WORK_PAGER),
                                                                new Integer(Phone.TYPE_CALLBACK), new Integer(Phone.TYPE_COMPANY_MAIN), new Integer(Phone.TYPE_MAIN),
                                                                new Integer(Phone.TYPE_RADIO), new Integer(Phone.TYPE_TELEX), new Integer(Phone.TYPE_TTY_TDD),
                                                                new Integer(Phone.TYPE_ASSISTANT), new Integer(Phone.TYPE_MMS)};

    /**
     * Set of the Android phone types listed in phoneTypes, each mapped to true by the constructor.
     * Any other type reads as false, so rows of that type are skipped by loadOthers and never
     * deleted by update.
     */
    protected SparseBooleanArray mPhoneSupportedTypes;

    // the "Type" of email, to how many of that "Type" belongs
    private static final Integer[] emailTypes = new Integer[]{new Integer(Email.TYPE_OTHER), new Integer(Email.TYPE_HOME),
                                                            new Integer(Email.TYPE_WORK), new Integer(Email.TYPE_MOBILE)};

    /**
     * Same role as mPhoneSupportedTypes, for Email types. Email rows whose type column is null or
     * empty count as Email.TYPE_OTHER before this lookup.
     */
    protected SparseBooleanArray mEmailSupportedTypes;

    /**
     * Postal types (other, home and work) that mAddrSupportedTypes accepts. Address rows of any
     * other postal type are neither loaded nor deleted.
     */
    private static final Integer[] addressTypes = new Integer[]{new Integer(StructuredPostal.TYPE_OTHER), new Integer(StructuredPostal.TYPE_HOME),
            new Integer(StructuredPostal.TYPE_WORK)};

    protected SparseBooleanArray mAddrSupportedTypes;

    // uid, name, nickname, org, title, note, phones, emails, addresses, birthday, url, photo, starred
    public static final int[] _supportedFields = new int[] {
                        117, 106, 107, 109, 116, 108, 115, 103,
                        100, 101, 118, 110, 1315};

    /**
     * Construct a BContact.
     *
     * @param a_Context
     *          The current application Context;
     * @param a_Id
     *          The contact internal id for this contact.
     *
     * @throws PIMException
     *           If an error occurs.
     */
    private BContact(Context a_Context, long a_Id) throws PIMException
    {
        // Only a non-negative id gets a URI here. createAndLoad passes -1 so that load(Cursor)
        // finds a null URI and takes the id from the cursor instead.
        _context = a_Context;

        _rawContactId = a_Id;

        if (_rawContactId >= 0)
            _contactUri = contactUri(_rawContactId);

        // Each instance builds its own lookup sets from the static type arrays.
        // SparseBooleanArray.get returns false for any key not put here, which is how unlisted
        // types are filtered out.
        mPhoneSupportedTypes = new SparseBooleanArray(phoneTypes.length);
        for(int i=0; i<phoneTypes.length; i++)
            mPhoneSupportedTypes.put(phoneTypes[i], true);

        mEmailSupportedTypes = new SparseBooleanArray(emailTypes.length);
        for(int i=0; i<emailTypes.length; i++)
            mEmailSupportedTypes.put(emailTypes[i], true);

        mAddrSupportedTypes = new SparseBooleanArray(addressTypes.length);
        for(int i=0; i<addressTypes.length; i++)
            mAddrSupportedTypes.put(addressTypes[i], true);
    }

    /**
     * Construct a BContact.
     * @param a_Context
     *          The current application Context;
     * @param a_Id
     *          The contact internal id for this contact.
     * @param a_PimList
     *          The PIM list related to the contact.
     *
     * @throws PIMException
     *           If an error occurs.
     */
    public BContact(Context a_Context, long a_Id, BContactList a_PimList) throws PIMException
    {
        this(a_Context, a_Id);

        _pimList = a_PimList;
    }

    /**
     * @see RawContacts#CONTENT_URI
     */
    public static Uri contactUri(long a_Id)
    {
        // Appends the id as the last path segment, which parseContactUri reads back. For example,
        // id 42 gives RawContacts.CONTENT_URI followed by the segment 42.
        return ContentUris.withAppendedId(RawContacts.CONTENT_URI, a_Id);
    }

    /**
     * @see RawContacts#CONTENT_URI
     */
    public static long parseContactUri(Uri a_ContactUri)
    {
        // Long.parseLong throws NumberFormatException when the last segment is not a decimal
        // number, for example on the bare content URI.
        return Long.parseLong(a_ContactUri.getLastPathSegment());
    }

    /**
     * To set the string corresponding to the type of data in this contact.
     *
     * @param a_Type The type of string to set.
     * @param a_Data The string to set.
     */
    private void setString(int a_Type, String a_Data)
    {
        // Every value is trimmed before it is stored. Ids not listed, including the name and the
        // list fields, are ignored here.
        switch (a_Type)
        {
            case 109: // organization
                _org = a_Data.trim();
                break;

            case 116: // title
                _title = a_Data.trim();
                break;

            case 107: // nickname
                mNickname = a_Data.trim();
                break;

            case 108: // note
                _note = a_Data.trim();

                // Each CR LF pair becomes a single LF. A note read as a, CR LF, b is stored as a,
                // LF, b; a lone CR or a lone LF is left as it is.
                final String lf = "\r\n";
                final String lfReplacer = "\n";
                // in VCard we need _note to contain proper line separators
                _note = _note.replace(lf, lfReplacer);
                break;

            case 105: // formatted name
                _formattedName = a_Data.trim();
                break;

            case 117: // uid
                mUid = a_Data.trim();
                break;

            case 118: // url
                mUrl = a_Data.trim();
                break;
        }
    }

    /**
     * To get the string corresponding to the type of data in this contact.
     *
     * @param a_Type The type of string to get.
     *
     * @return String.
     */
    private String getString(int a_Type)
    {
        // Counterpart of setString for single-value fields. Uid is not returned here (getUid
        // serves it), and every other id yields null.
        switch (a_Type)
        {
            case 109:
                return _org;

            case 116:
                return _title;

            case 107:
                return mNickname;

            case 108:
                return _note;

            case 105:
                return _formattedName;

            case 118:
                return mUrl;
        }

        return null;
    }

    /**
     * To set the date corresponding to the type of data in this contact.
     *
     * @param a_Type The type of date to set.
     * @param a_Date The date to set.
     */
    public void setDate(int a_Type, long a_Date)
    {
        // Only the birthday id is handled. The device object turns the engine's long date into the
        // string kept in mBirthday; any other id is ignored.
        switch (a_Type)
        {
            case 101: // birthday
                mBirthday = _pimList.getIAndroidDevice().birthdayToDeviceFormat(a_Date);
                break;
        }
    }

    /**
     * To get the date corresponding to the type of data in this contact.
     *
     * @param a_Type The type of date to get.
     *
     * @return long.
     */
    public long getDate(int a_Type)
    {
        // Returns 0 for ids other than revision and birthday. Revision is _revision parsed as a
        // decimal long; birthday is mBirthday converted back by the device object.
        long ret = 0;

        switch (a_Type)
        {
            case 114: // revision
                ret = Long.parseLong(_revision);
                break;

            case 101: // birthday
                ret = _pimList.getIAndroidDevice().birthdayFromDeviceFormat(mBirthday);
                break;
        }

        return ret;
    }

    /**
     * Get a string.
     *
     * @param a_Field The item used to get the contact String
     * @param a_Index The index of the item
     *
     * @return the string field value
     */
    @Override
    public String getString(int a_Field, int a_Index)
    {
        // Single-value fields ignore a_Index. For the three list fields, the index is a position
        // in the whole stored array, not a position within one type, and an index past the end
        // returns null.
        String value = null;
        switch (a_Field)
        {
            case 109:
            case 116:
            case 107:
            case 105:
            case 118:
                value = getString(a_Field);
                break;

            case 108:
                // The note passes through the device factory's filter when it is read, while the
                // stored _note itself stays unfiltered.
                value = DeviceFactory.getInstance().filterContactNote(getString(a_Field));
                break;

            case 115:
            case 103:
            case 100:
                TDataType[] dataType = getDataType(a_Field);
                if (dataType != null && dataType.length > a_Index)
                {
                    // For addresses, Data1 is only the PO box slot; getStringArray returns the
                    // full address.
                    value = dataType[a_Index].Data1;
                }
                break;
        }
        return value;
    }

    /**
     * To get the TDataType corresponding to the type of data in this contact.
     *
     * @param a_Type The type of TDataType to get.
     *
     * @return TDataType.
     */
    private TDataType[] getDataType(int a_Type)
    {
        // Returns the live array, so a caller that changes its entries changes this contact. Ids
        // other than phones, emails and addresses return null.
        TDataType[] dataType = null;

        switch (a_Type)
        {
            case 115: // phones
                dataType = _phones;
                break;

            case 103: // emails
                dataType = _emails;
                break;

            case 100: // addresses
                dataType = _address;
                break;
        }

        return dataType;
    }

    /**
     * Convert a field attribute to an Android type
     *
     * @param a_Field
     *          the field id
     * @param a_Attribute
     *          the field attribute
     *
     * @return the android type
     */
    private int getAndroidAttribute(int a_Field, int a_Attribute)
    {
        // Turns the engine's attribute value for phone (115), email (103) or address (100) into an
        // Android type constant. Every pair is the exact inverse of getAttributeFromType: phone
        // attribute 528 gives Phone.TYPE_WORK_MOBILE, and that type maps back to 528. An unlisted
        // attribute or field returns 0.
        switch (a_Field)
        {
            case 103:
                switch (a_Attribute)
                {
                    case 8:
                        return Email.TYPE_HOME;

                    case 512:
                        return Email.TYPE_WORK;

                    case 32:
                        return Email.TYPE_OTHER;

                    case 16:
                        return Email.TYPE_MOBILE;
                }
                break;

            case 100:
                switch (a_Attribute)
                {
                    case 512:
                        return StructuredPostal.TYPE_WORK;

                    case 8:
                        return StructuredPostal.TYPE_HOME;

                    case 32:
                        return StructuredPostal.TYPE_OTHER;
                }
                break;

            case 115:
                switch(a_Attribute)
                {
                    case 8:
                        return Phone.TYPE_HOME;

                    case 16:
                        return Phone.TYPE_MOBILE;

                    case 512:
                        return Phone.TYPE_WORK;

                    case 12:
                        return Phone.TYPE_FAX_HOME;

                    case 516:
                        return Phone.TYPE_FAX_WORK;

                    case 64:
                        return Phone.TYPE_PAGER;

                    case 528:
                        return Phone.TYPE_WORK_MOBILE;

                    case 576:
                        return Phone.TYPE_WORK_PAGER;

                    case 36:
                        return Phone.TYPE_OTHER_FAX;

                    case 2048:
                        return Phone.TYPE_CALLBACK;

                    case 4608:
                        return Phone.TYPE_COMPANY_MAIN;

                    case 2:
                        return Phone.TYPE_CAR;

                    case 32:
                        return Phone.TYPE_OTHER;

                    case 1024:
                        return Phone.TYPE_ISDN;

                    case 4096:
                        return Phone.TYPE_MAIN;

                    case 1:
                        return Phone.TYPE_ASSISTANT;

                    case 65536:
                        return Phone.TYPE_MMS;

                    case 8192:
                        return Phone.TYPE_RADIO;

                    case 16384:
                        return Phone.TYPE_TELEX;

                    case 32768:
                        return Phone.TYPE_TTY_TDD;
                }
        }

        return 0;
    }

    /**
     * Convert an Android address, email or phone type to a field attribute
     *
     * @param a_Field
     *          The field id
     * @param a_AndroidType
     *          the Android type
     *
     * @return the associated attribute
     */
    private int getAttributeFromType(int a_Field, int a_AndroidType)
    {
        // Used by getAttributes and by the support checks in update and loadOthers, which pass
        // IFields.isSupported the attribute of a row's Android type. An unlisted type returns 0,
        // so the check is then made with attribute 0.
        switch(a_Field)
        {
            case 115:
                switch(a_AndroidType)
                {
                    case Phone.TYPE_HOME:
                        return 8;

                    case Phone.TYPE_MOBILE:
                        return 16;

                    case Phone.TYPE_WORK:
                        return 512;

                    case Phone.TYPE_FAX_HOME:
                        return 12;

                    case Phone.TYPE_FAX_WORK:
                        return 516;

                    case Phone.TYPE_PAGER:
                        return 64;

                    case Phone.TYPE_WORK_MOBILE:
                        return 528;

                    case Phone.TYPE_WORK_PAGER:
                        return 576;

                    case Phone.TYPE_OTHER_FAX:
                        return 36;

                    case Phone.TYPE_CALLBACK:
                        return 2048;

                    case Phone.TYPE_COMPANY_MAIN:
                        return 4608;

                    case Phone.TYPE_CAR:
                        return 2;

                    case Phone.TYPE_OTHER:
                        return 32;

                    case Phone.TYPE_ISDN:
                        return 1024;

                    case Phone.TYPE_MAIN:
                        return 4096;

                    case Phone.TYPE_ASSISTANT:
                        return 1;

                    case Phone.TYPE_MMS:
                        return 65536;

                    case Phone.TYPE_RADIO:
                        return 8192;

                    case Phone.TYPE_TELEX:
                        return 16384;

                    case Phone.TYPE_TTY_TDD:
                        return 32768;
                }
                break;

            case 103:
                switch(a_AndroidType)
                {
                    case Email.TYPE_HOME:
                        return 8;

                    case Email.TYPE_WORK:
                        return 512;

                    case Email.TYPE_OTHER:
                        return 32;

                    case Email.TYPE_MOBILE:
                        return 16;
                }
                break;

            case 100:
                switch(a_AndroidType)
                {
                    case StructuredPostal.TYPE_HOME:
                        return 8;

                    case StructuredPostal.TYPE_WORK:
                        return 512;

                    case StructuredPostal.TYPE_OTHER:
                        return 32;
                }
                break;
        }
        return 0;
    }

    /**
     * Set the TDataType corresponding to the type of data in this contact.
     *
     * @param a_Type The type of TDataType to set.
     * @param a_DataType The TDataType to set.
     */
    private void setDataType(int a_Type, TDataType[] a_DataType)
    {
        // Replaces the whole array reference for a list field; other ids are ignored. setData
        // returns a new array, so an appended entry takes effect only through this call.
        switch (a_Type)
        {
            case 115:
                _phones = a_DataType;
                break;

            case 103:
                _emails = a_DataType;
                break;

            case 100:
                _address = a_DataType;
                break;
        }
    }

    @Override
    public int getAttributes(int a_FieldId, int a_Index)
    {
        // For list fields, returns the attribute derived from the Android type of the entry at
        // a_Index. For the photo, returns the code given in the case comment. Otherwise, and when
        // the index or photo is missing, returns 0.
        int value = 0;
        switch (a_FieldId)
        {
            case 115:
            case 103:
            case 100:
                TDataType[] dataType = getDataType(a_FieldId);
                if (dataType != null && dataType.length > a_Index)
                {
                    value = getAttributeFromType(a_FieldId, dataType[a_Index].Type);
                }
                break;

            case 110: // photo: 2 for PNG, 1 for JPEG
                if (_photoData != null && _photoData.length > 0)
                    value = isPngPhoto() ? 2 : 1;
                break;
        }

        return value;
    }

    private boolean isPngPhoto()
    {
        // Compares the first eight bytes with a fixed signature. A null array or one shorter than
        // eight bytes gives false, and getAttributes then reports 1.
        return (_photoData != null && _photoData.length >= 8)
                && (_photoData[0] == (byte) 0x89 && _photoData[1] == (byte) 0x50
                && _photoData[2] == (byte) 0x4E && _photoData[3] == (byte) 0x47
                && _photoData[4] == (byte) 0x0D && _photoData[5] == (byte) 0x0A
                && _photoData[6] == (byte) 0x1A && _photoData[7] == (byte) 0x0A);
    }

    /**
     * Returns the ids of the fields that hold a value in this contact.
     */
    @Override
    public int[] getFields()
    {
        // Collects the ids of fields that hold a value, in a fixed order, into a buffer sized like
        // _supportedFields (13 slots). At most 12 ids can be added, so the buffer never overflows.
        // Uid, revision and starred are never listed. Example: a contact with a name, two phones
        // and nothing else yields [106, 115].
        int i = 0;
        int[] tmp = _supportedFields;
        int[] ret = new int[tmp.length];

        if (_formattedName != null && _formattedName.length() > 0)
            ret[i++] = 105;
        // The name counts as present whenever the object exists, even if all five parts are null.
        // The string fields, by contrast, must be non-empty.
        if (mName != null)
            ret[i++] = 106;
        if (mNickname != null && mNickname.length() > 0)
            ret[i++] = 107;
        if (_org != null && _org.length() > 0)
            ret[i++] = 109;
        if (_title != null && _title.length() > 0)
            ret[i++] = 116;
        if (_phones != null && _phones.length > 0)
            ret[i++] = 115;
        if (_emails != null && _emails.length > 0)
            ret[i++] = 103;
        if (_note != null && _note.length() > 0)
            ret[i++] = 108;
        if (_address != null && _address.length > 0)
            ret[i++] = 100;
        if (mBirthday != null && mBirthday.length() > 0)
            ret[i++] = 101;
        if (mUrl != null && mUrl.length() > 0)
            ret[i++] = 118;

        if (_photoData != null && _photoData.length > 0)
            ret[i++] = 110;

        // At most 12 ids are set, so this copy always runs and the result is exactly as long as
        // the number of ids found.
        if (i < ret.length)
        {
            tmp = new int[i];

            for (i = 0; i < tmp.length; i++)
                tmp[i] = ret[i];

            ret = tmp;
        }
        return ret;
    }

    /**
     * Returns the number of values held by the given field.
     */
    @Override
    public int countValues(int a_Field)
    {
        // Single-value fields count 1 when present, and list fields count their array length, so a
        // caller can walk indices from 0 to count minus one with getString, getAttributes or
        // getStringArray. Uid, starred and unknown ids count 0. Example: three stored emails give
        // 3 for field 103.
        int ret = 0;

        switch (a_Field)
        {
            case 108:
                if (_note != null && _note.length() != 0)
                    ret = 1;
                break;

            case 105:
                if (_formattedName != null && _formattedName.length() != 0)
                    ret = 1;
                break;

            case 107:
                if (mNickname != null && mNickname.length() != 0)
                    ret = 1;
                break;

            case 109:
                if (_org != null && _org.length() != 0)
                    ret = 1;
                break;

            case 116:
                if (_title != null && _title.length() != 0)
                    ret = 1;
                break;

            case 106:
                if (mName != null)
                    ret = 1;
                break;

            case 114:
                if (_revision != null && _revision.length() != 0)
                    ret = 1;
                break;

            case 115:
                if (_phones != null && _phones.length != 0)
                    ret = _phones.length;
                break;

            case 103:
                if (_emails != null && _emails.length != 0)
                    ret = _emails.length;
                break;

            case 100:
                if (_address != null && _address.length != 0)
                    ret = _address.length;
                break;

            case 110:
                if (_photoData != null && _photoData.length != 0)
                    ret = 1;
                break;

            case 118:
                if (mUrl != null && mUrl.length() != 0)
                    ret = 1;
                break;

            case 101:
                if (mBirthday != null && mBirthday.length() != 0)
                    ret = 1;
                break;

        }
        return ret;
    }

    /**
     * Returns the internal ID of this contact.
     *
     * @return The internal ID of this contact.
     */
    @Override
    public String getId()
    {
        // Decimal form of the raw contact id, which is -1 until create or load has set it.
        return Long.toString(_rawContactId);
    }

    /**
     * Returns the global UID of this contact.
     *
     * @return The global UID of this contact.
     */
    @Override
    public String getUid()
    {
        return mUid;
    }

    /**
     * Creates this contact from its internal properties.
     *
     * @throws PIMException
     *           If the contact can not be created.
     */
    public void create() throws PIMException
    {
        // Operation 0 inserts the raw contact under the list's account. Every later insert uses
        // withValueBackReference on RAW_CONTACT_ID with index 0, so the provider fills in the new
        // row id from result 0 when the batch runs. The raw-contact insert must therefore stay
        // first in the list.
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        operations.add(ContentProviderOperation.newInsert(
                _pimList.addCallerIsSyncAdapter(RawContacts.CONTENT_URI))
                .withValue(RawContacts.ACCOUNT_TYPE, _pimList.getAccount().type)
                .withValue(RawContacts.ACCOUNT_NAME, _pimList.getAccount().name)
                .withValue(RawContacts.STARRED, mStarred)
                .build());

        // Single-value kinds are inserted whenever their field is non-null; an empty string is
        // written as it is.
        if (mName != null)
        {
        operations.add(ContentProviderOperation.newInsert(
                _pimList.addCallerIsSyncAdapter(Data.CONTENT_URI))
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.FAMILY_NAME, mName.Data1)
                .withValue(StructuredName.GIVEN_NAME, mName.Data2)
                .withValue(StructuredName.MIDDLE_NAME, mName.Data3)
                .withValue(StructuredName.PREFIX, mName.Data4)
                .withValue(StructuredName.SUFFIX, mName.Data5)
                .build());
        }

        if (mNickname != null)
        {
            operations.add(ContentProviderOperation.newInsert(
                    _pimList.addCallerIsSyncAdapter(Data.CONTENT_URI))
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE)
                    .withValue(Nickname.NAME, mNickname)
                    .build());
        }

        // One Organization row carries both company and title. It is written when either is set,
        // and the other column may be null.
        if(_org != null || _title != null)
        {
            operations.add(ContentProviderOperation.newInsert(
                    _pimList.addCallerIsSyncAdapter(Data.CONTENT_URI))
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE)
                    .withValue(Organization.COMPANY, _org)
                    .withValue(Organization.TITLE, _title)
                    .build());
        }

        if (_note != null)
        {
            operations.add(ContentProviderOperation.newInsert(
                    _pimList.addCallerIsSyncAdapter(Data.CONTENT_URI))
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE)
                    .withValue(Note.NOTE, _note)
                    .build());
        }

        // One Phone row per entry, in array order, each carrying the entry's stored Android type.
        if (_phones != null)
        {
            for (int i = 0; i < _phones.length; i++)
            {
                operations.add(ContentProviderOperation.newInsert(
                        _pimList.addCallerIsSyncAdapter(Data.CONTENT_URI))
                        .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                        .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                        .withValue(Phone.NUMBER, _phones[i].Data1)
                        .withValue(Phone.TYPE, _phones[i].Type)
                        .build());
            }
        }

        if (_emails != null)
        {
            for (int i = 0; i < _emails.length; i++)
            {
                operations.add(ContentProviderOperation.newInsert(
                        _pimList.addCallerIsSyncAdapter(Data.CONTENT_URI))
                        .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                        .withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                        .withValue(Email.DATA, _emails[i].Data1)
                        .withValue(Email.TYPE, _emails[i].Type)
                        .build());
            }
        }

        // Address rows map Data1 to the PO box, Data3 to the street, and Data4 to Data7 to city,
        // region, postcode and country. Data2 is not sent.
        if (_address != null)
        {
            for (int i = 0; i < _address.length; i++)
            {
                operations.add(ContentProviderOperation.newInsert(
                        _pimList.addCallerIsSyncAdapter(Data.CONTENT_URI))
                        .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                        .withValue(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE)
                        .withValue(StructuredPostal.TYPE, _address[i].Type)
                        .withValue(StructuredPostal.STREET, _address[i].Data3)
                        .withValue(StructuredPostal.POBOX, _address[i].Data1)
                        .withValue(StructuredPostal.CITY, _address[i].Data4)
                        .withValue(StructuredPostal.REGION, _address[i].Data5)
                        .withValue(StructuredPostal.POSTCODE, _address[i].Data6)
                        .withValue(StructuredPostal.COUNTRY, _address[i].Data7)
                        .build());
            }
        }

        // The photo bytes go into Photo.PHOTO of a new row without any format check.
        if (_photoData != null)
        {
            operations.add(ContentProviderOperation.newInsert(
                    _pimList.addCallerIsSyncAdapter(Data.CONTENT_URI))
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE)
                    .withValue(Photo.PHOTO, _photoData)
                    .build());
        }

        if (mBirthday != null)
        {
            // The literal mime type equals Event.CONTENT_ITEM_TYPE, which update and loadOthers
            // match when reading rows back. The row is typed as a birthday, which is the only
            // event type those methods read.
            operations.add(ContentProviderOperation.newInsert(
                    _pimList.addCallerIsSyncAdapter(Data.CONTENT_URI))
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, "vnd.android.cursor.item/contact_event")
                    .withValue(ContactsContract.CommonDataKinds.Event.START_DATE, mBirthday)
                    .withValue(ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)
                    .build());
        }

        if (mUrl != null)
        {
            operations.add(ContentProviderOperation.newInsert(
                    _pimList.addCallerIsSyncAdapter(Data.CONTENT_URI))
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Website.DATA1, mUrl)
                    .build());
        }

        //To give ownership
        operations.add(ContentProviderOperation.newInsert(
                _pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/vnd.org.c99.SyncProviderDemo.profile")
                .withValue(ContactsContract.Data.DATA2, "Phonebackup")
                .withValue(ContactsContract.Data.DATA3, "Edit contact")
                .build());


        try
        {
            // applyBatch runs the operations in order and returns one result per operation. Result
            // 0 holds the URI of the new raw contact.
            ContentProviderResult[] results = _context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);

            // Success requires one result per operation. The new id is then parsed from the last
            // segment of result 0's URI and becomes this object's id, so a later save takes the
            // update path.
            if((results != null) && (results.length == operations.size()))
            {
                _contactUri = results[0].uri;
                if(_contactUri == null)
                {
                    // This PIMException is raised inside the try, so it is caught below and thrown
                    // again with the same message and code.
                    throw new PIMException("Can not create new contact", 1);
                }

                _rawContactId = Long.parseLong(_contactUri.getLastPathSegment());
            }
            else if((results != null) && (results.length > 1))
            {
                if(results[0].uri != null)
                    deleteContact(_context, _pimList, Long.parseLong(results[0].uri.getLastPathSegment()));
            }
        }
        catch(Exception e)
        {
            // Any failure, including RemoteException or OperationApplicationException from
            // applyBatch, is reported as PIMException with code 1, and the cause is not attached.
            throw new PIMException("Can not create new contact", 1);
        }
    }

    /**
     * Compares the provider's current data rows for _rawContactId with this object's fields and
     * sends one batch. For each single-value kind, the first matching row is updated when it
     * differs, and its done flag keeps later rows of that kind from being touched. List kinds pair
     * rows with entries by type and occurrence. After the pass, kinds still not done and list
     * entries that matched no row are inserted with an explicit RAW_CONTACT_ID.
     */
    public void update(IFields a_Fields) throws PIMException
    {
        boolean nameDone = false;
        boolean nicknameDone = false;
        boolean orgDone = false;
        boolean noteDone = false;
        boolean urlDone = false;
        boolean photoDone = false;

        // Counters of how many stored rows of each Android type have been seen so far in this
        // call. They select the n-th local entry of that type.
        Map<Integer, Integer> phoneTypesCount = new HashMap<Integer, Integer>(phoneTypes.length);
        Map<Integer, Integer> emailTypesCount = new HashMap<Integer, Integer>(emailTypes.length);
        Map<Integer, Integer> addrTypesCount = new HashMap<Integer, Integer>(addressTypes.length);

        // The cursor is closed when moveToFirst fails, or after the loop.
        Cursor oldCont = _context.getContentResolver().query(
                _pimList.addCallerIsSyncAdapter(Data.CONTENT_URI),
                null,
                ContactsContract.Data.RAW_CONTACT_ID + "=?",
                new String[] { String.valueOf(_rawContactId) }, null);

        // With no cursor, or no data rows at all, the method falls back to create, which inserts a
        // whole new raw contact and replaces _rawContactId with its id.
        if(oldCont == null)
        {
            create();
        }
        else if(!oldCont.moveToFirst())
        {
            oldCont.close();
            create();
        }
        else
        {
            // Local entries that paired with a stored row are recorded here so that the insert
            // pass after the loop skips them.
            ArrayList<TDataType> alreadyExistingDatas = new ArrayList<TDataType>(oldCont.getCount());
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

            // When the device does not support the birthday field, birthdayDone starts true.
            // Existing birthday rows are then never changed or deleted, and none is inserted.
            boolean birthdayDone = (!_pimList.getIAndroidDevice().supportField(101)) ? true : false;

            do
            {
                // Each row's mime type selects one branch. The single-value branches are guarded
                // by done flags, so once a kind is done its later rows match no branch and stay
                // untouched.
                final String mime = oldCont.getString(oldCont.getColumnIndex(ContactsContract.Data.MIMETYPE));
                final int type;

                // Organization
                if(!orgDone && Organization.CONTENT_ITEM_TYPE.equalsIgnoreCase(mime))
                {
                    final long id = oldCont.getLong(oldCont.getColumnIndex(ContactsContract.Data._ID));

                    // With neither company nor title set, the first Organization row is deleted
                    // and orgDone is set, so any further Organization rows remain.
                    if(_org == null && _title == null)
                    {
                        operations.add(ContentProviderOperation.newDelete(
                                _pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, id)))
                                .build());
                        orgDone = true;
                    }
                    else
                    {
                        final String org = oldCont.getString(oldCont.getColumnIndex(ContactsContract.Data.DATA1));
                        final String title = oldCont.getString(oldCont.getColumnIndex(ContactsContract.Data.DATA4));
                        // Each column is compared null-safely: it differs when either side is
                        // non-null and the two are not equal. Example: local _org "Sales" with
                        // stored null gives true and an update; both null gives false; stored
                        // "Sales" with local null gives true.
                        if(((_org != null || org != null) && (org == null || !org.equals(_org))) || ((_title != null || title != null) && (title == null || !title.equals(_title))))
                        {
                            operations.add(ContentProviderOperation.newUpdate(
                                    _pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, id)))
                                    .withValue(Organization.COMPANY, _org)
                                    .withValue(Organization.TITLE, _title)
                                    .build());
                        }
                        orgDone = true;
                    }
                 }
                // Nick Name
                 else if(!nicknameDone && Nickname.CONTENT_ITEM_TYPE.equalsIgnoreCase(mime))
                 {
                     final long id = oldCont.getLong(oldCont.getColumnIndex(ContactsContract.Data._ID));
                     if(mNickname != null)
                     {

                          final String nickname = oldCont.getString(oldCont.getColumnIndex(ContactsContract.Data.DATA1));
                          if(nickname == null || !nickname.equals(mNickname))
                          {
                              operations.add(ContentProviderOperation.newUpdate(
                                      _pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, id)))
                                      .withValue(Nickname.NAME, mNickname)
                                      .build());
                          }
                          nicknameDone = true;
                     }
                     else if(a_Fields.isSupported(107, 0))
                     {
                         // Without a local nickname, the row is deleted only when the field set
                         // supports nickname. nicknameDone stays false in that case, so every
                         // Nickname row of the contact is deleted.
                         operations.add(ContentProviderOperation.newDelete(
                                 _pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, id)))
                                 .build());
                     }
                 }
                 // Note
                 else if(!noteDone && Note.CONTENT_ITEM_TYPE.equalsIgnoreCase(mime))
                 {
                     final long id = oldCont.getLong(oldCont.getColumnIndex(ContactsContract.Data._ID));
                     // A missing local note deletes Note rows without asking the field set, and
                     // because noteDone stays false, each Note row is deleted.
                     if(_note != null)
                     {
                         final String note = oldCont.getString(oldCont.getColumnIndex(ContactsContract.Data.DATA1));
                         if(note == null || !note.equals(_note))
                         {
                             operations.add(ContentProviderOperation.newUpdate(
                                     _pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, id)))
                                     .withValue(Note.NOTE, _note)
                                     .build());
                         }
                         noteDone = true;
                     }
                     else
                     {
                         operations.add(ContentProviderOperation.newDelete(
                                 _pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, id)))
                                 .build());
                     }
                 }
                 // Name
                 else if(!nameDone && StructuredName.CONTENT_ITEM_TYPE.equalsIgnoreCase(mime))
                 {
                     final long id = oldCont.getLong(oldCont.getColumnIndex(ContactsContract.Data._ID));
                     if(mName != null)
                     {
                         // Columns follow StructuredName's layout: DATA2 given, DATA3 family,
                         // DATA4 prefix, DATA5 middle, DATA6 suffix.
                         final String family = oldCont.getString(oldCont.getColumnIndex(ContactsContract.Data.DATA3));
                         final String given = oldCont.getString(oldCont.getColumnIndex(ContactsContract.Data.DATA2));
                         final String middle = oldCont.getString(oldCont.getColumnIndex(ContactsContract.Data.DATA5));
                         final String prefix = oldCont.getString(oldCont.getColumnIndex(ContactsContract.Data.DATA4));
                         final String suffix = oldCont.getString(oldCont.getColumnIndex(ContactsContract.Data.DATA6));
                         if(((mName.Data1 != null || family != null) && (family == null || !family.equals(mName.Data1))) ||
                                 ((mName.Data2 != null || given != null) && (given == null || !given.equals(mName.Data2))) ||
                                 ((mName.Data3 != null || middle != null) && (middle == null || !middle.equals(mName.Data3))) ||
                                 ((mName.Data4 != null || prefix != null) && (prefix == null || !prefix.equals(mName.Data4))) ||
                                 ((mName.Data5 != null || suffix != null) && (suffix == null || !suffix.equals(mName.Data5))))
                         {
                             operations.add(ContentProviderOperation.newUpdate(
                                     _pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, id)))
                                     .withValue(StructuredName.FAMILY_NAME, mName.Data1)
                                     .withValue(StructuredName.GIVEN_NAME, mName.Data2)
                                     .withValue(StructuredName.MIDDLE_NAME, mName.Data3)
                                     .withValue(StructuredName.PREFIX, mName.Data4)
                                     .withValue(StructuredName.SUFFIX, mName.Data5)
                                     .build());
                         }
                         nameDone = true;
                     }
                     else
                     {
                         // Without a local name, each StructuredName row is deleted, since
                         // nameDone stays false.
                         operations.add(ContentProviderOperation.newDelete(
                                 _pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, id)))
                                 .build());
                     }
                 }
                 // Photo
                 else if(!photoDone && Photo.CONTENT_ITEM_TYPE.equalsIgnoreCase(mime))
                 {
                     final long id = oldCont.getLong(oldCont.getColumnIndex(ContactsContract.Data._ID));
                     // The photo is rewritten whenever local data exists, with no byte comparison,
                     // so each update that carries a photo sends one Photo update.
                     if(_photoData != null)
                     {
                         operations.add(ContentProviderOperation.newUpdate(
                                 _pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, id)))
                                 .withValue(Photo.PHOTO, _photoData)
                                 .build());
                         photoDone = true;
                     }
                     else
                     {
                        operations.add(ContentProviderOperation.newDelete(
                                _pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, id)))
                                .build());
                     }

                }
                // Birthday
                else if(!birthdayDone && Event.CONTENT_ITEM_TYPE.equalsIgnoreCase(mime))
                {
                    final long id = oldCont.getLong(oldCont.getColumnIndex(ContactsContract.Data._ID));
                    type = oldCont.getInt(oldCont.getColumnIndex(ContactsContract.Data.DATA2));
                    // Only birthday events are considered. Other event rows are skipped and do not
                    // set birthdayDone.
                    if(type == Event.TYPE_BIRTHDAY)
                    {
                        if(mBirthday != null)
                        {
                            final String birthday = oldCont.getString(oldCont.getColumnIndex(ContactsContract.Data.DATA1));
                            // Dates are compared as strings, ignoring case, so the same day
                            // written in a different format still counts as a change.
                            if(birthday == null || !birthday.equalsIgnoreCase(mBirthday))
                            {
                                operations.add(ContentProviderOperation.newUpdate(
                                        _pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, id)))
                                        .withValue(Event.START_DATE, mBirthday)
                                        .build());
                            }
                            birthdayDone = true;
                        }
                        else if(a_Fields.isSupported(101, 0))
                        {
                            operations.add(ContentProviderOperation.newDelete(
                                    _pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, id)))
                                    .build());
                            birthdayDone = true;
                        }

                    }
                }
                // URL
                else if(!urlDone && Website.CONTENT_ITEM_TYPE.equalsIgnoreCase(mime))
                {
                    final long id = oldCont.getLong(oldCont.getColumnIndex(ContactsContract.Data._ID));
                    if(mUrl != null)
                    {
                        final String url = oldCont.getString(oldCont.getColumnIndex(ContactsContract.Data.DATA1));
                        // URLs are compared ignoring case, so a change only in letter case is not
                        // written.
                        if(url == null || !url.equalsIgnoreCase(mUrl))
                        {
                            operations.add(ContentProviderOperation.newUpdate(
                                    _pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, id)))
                                    .withValue(Website.DATA1, mUrl)
                                    .build());
                        }
                        urlDone = true;
                    }
                    else if(a_Fields.isSupported(118, 0))
                    {
                        operations.add(ContentProviderOperation.newDelete(
                                _pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, id)))
                                .build());
                    }
                }
                // Phones
                else if(Phone.CONTENT_ITEM_TYPE.equalsIgnoreCase(mime))
                {
                    final long id = oldCont.getLong(oldCont.getColumnIndex(ContactsContract.Data._ID));
                    type = oldCont.getInt(oldCont.getColumnIndex(ContactsContract.Data.DATA2));
                    // Stored rows pair with local phones by type and occurrence. Example: local
                    // [mobile A, home B, mobile C] and stored rows mobile X and mobile Y. X is the
                    // first mobile and pairs with A, Y pairs with C, and B stays unpaired and is
                    // inserted after the loop. A third stored mobile row would find no entry and
                    // is deleted if its type and attribute are supported.
                    if(_phones != null && _phones.length > 0)
                     {
                         Integer key = new Integer(type);
                         Integer value = phoneTypesCount.get(key);
                         if(value == null)
                             value = new Integer(1);
                         else
                             value = new Integer(value.intValue()+1);
                         phoneTypesCount.put(key, value);
                         // getPhoneNumber takes a zero-based position, hence the count minus one.
                         TDataType dataType = getPhoneNumber(type, value.intValue() -1);

                         if(dataType != null)
                         {
                             alreadyExistingDatas.add(dataType);
                             String number = oldCont.getString(oldCont.getColumnIndex(ContactsContract.Data.DATA1));
                             // Only the number is updated; the type already matches because
                             // pairing is by type.
                             if(number == null || !number.equalsIgnoreCase(dataType.Data1))
                             {
                                 operations.add(ContentProviderOperation.newUpdate(
                                         _pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, id)))
                                         .withValue(Phone.NUMBER, dataType.Data1)
                                         .build());
                             }
                         }
                         else if((mPhoneSupportedTypes.get(type)) && a_Fields.isSupported(115, getAttributeFromType(115, type)))
                         {
                             operations.add(ContentProviderOperation.newDelete(
                                     _pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, id)))
                                     .build());
                         }
                     }
                     else if((mPhoneSupportedTypes.get(type)) && a_Fields.isSupported(115, getAttributeFromType(115, type)))
                     {
                         // With no local phones, each stored row of a supported type whose
                         // attribute the field set supports is deleted, and all other rows stay.
                         operations.add(ContentProviderOperation.newDelete(
                                 _pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, id)))
                                 .build());
                     }
                }
                // Emails
                else if(Email.CONTENT_ITEM_TYPE.equalsIgnoreCase(mime))
                {
                    final long id = oldCont.getLong(oldCont.getColumnIndex(ContactsContract.Data._ID));
                    // A null or empty type column is read as Email.TYPE_OTHER, the same rule
                    // loadOthers applies, so pairing and loading agree on the type.
                    final String tmp = oldCont.getString(oldCont.getColumnIndex(ContactsContract.Data.DATA2));
                    if(tmp != null && tmp.length() != 0)
                        type = oldCont.getInt(oldCont.getColumnIndex(ContactsContract.Data.DATA2));
                    else
                        type = ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
                    if(_emails != null && _emails.length > 0)
                    {
                        Integer key = new Integer(type);
                        Integer value = emailTypesCount.get(key);
                        if(value == null)
                            value = new Integer(1);
                        else
                            value = new Integer(value.intValue()+1);
                        emailTypesCount.put(key, value);
                        TDataType dataType = getEmail(type, value.intValue() -1);

                        if(dataType != null)
                        {
                            alreadyExistingDatas.add(dataType);
                            final String mail = oldCont.getString(oldCont.getColumnIndex(ContactsContract.Data.DATA1));
                            if(mail == null || !mail.equalsIgnoreCase(dataType.Data1))
                            {
                                operations.add(ContentProviderOperation.newUpdate(
                                        _pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, id)))
                                        .withValue(Email.DATA, dataType.Data1)
                                        .build());
                            }
                        }
                        else if((mEmailSupportedTypes.get(type)) && a_Fields.isSupported(103, getAttributeFromType(103, type)))
                        {
                            operations.add(ContentProviderOperation.newDelete(
                                    _pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, id)))
                                    .build());
                        }
                    }
                    else if((mEmailSupportedTypes.get(type)) && a_Fields.isSupported(103, getAttributeFromType(103, type)))
                    {
                        operations.add(ContentProviderOperation.newDelete(
                                _pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, id)))
                                .build());
                    }
                }
                // Address
              else if (StructuredPostal.CONTENT_ITEM_TYPE.equalsIgnoreCase(mime))
              {
                  final long id = oldCont.getLong(oldCont.getColumnIndex(ContactsContract.Data._ID));
                  type = oldCont.getInt(oldCont.getColumnIndex(ContactsContract.Data.DATA2));

                  // Addresses pair like phones, by type and occurrence. An update rewrites all six
                  // written columns when any one of them differs, using the same null-safe
                  // comparison as the name.
                  if (_address != null && _address.length > 0)
                  {
                      Integer key = new Integer(type);
                      Integer value = addrTypesCount.get(key);
                      if (value == null)
                          value = new Integer(1);
                      else
                          value = new Integer(value.intValue() + 1);
                      addrTypesCount.put(key, value);
                      TDataType dataType = getAddress(type, value.intValue() - 1);

                      if (dataType != null)
                      {
                          alreadyExistingDatas.add(dataType);
                          // Columns follow StructuredPostal's layout: DATA4 street, DATA5 PO box,
                          // DATA7 city, DATA8 region, DATA9 postcode, DATA10 country.
                          final String pobox = oldCont.getString(oldCont.getColumnIndex(ContactsContract.Data.DATA5));
                          final String street = oldCont.getString(oldCont.getColumnIndex(ContactsContract.Data.DATA4));
                          final String city = oldCont.getString(oldCont.getColumnIndex(ContactsContract.Data.DATA7));
                          final String state = oldCont.getString(oldCont.getColumnIndex(ContactsContract.Data.DATA8));
                          final String zip = oldCont.getString(oldCont.getColumnIndex(ContactsContract.Data.DATA9));
                          final String country = oldCont.getString(oldCont.getColumnIndex(ContactsContract.Data.DATA10));

                          if (((dataType.Data1 != null || pobox != null) && (pobox == null || !pobox.equals(dataType.Data1)))
                                  || ((dataType.Data3 != null || street != null) && (street == null || !street.equals(dataType.Data3)))
                                  || ((dataType.Data4 != null || city != null) && (city == null || !city.equals(dataType.Data4)))
                                  || ((dataType.Data5 != null || state != null) && (state == null || !state.equals(dataType.Data5)))
                                  || ((dataType.Data6 != null || zip != null) && (zip == null || !zip.equals(dataType.Data6)))
                                  || ((dataType.Data7 != null || country != null) && (country == null || !country.equals(dataType.Data7))))
                          {
                              operations.add(ContentProviderOperation.newUpdate(
                                      _pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, id)))
                                      .withValue(StructuredPostal.POBOX, dataType.Data1)
                                      .withValue(StructuredPostal.STREET, dataType.Data3)
                                      .withValue(StructuredPostal.CITY, dataType.Data4)
                                      .withValue(StructuredPostal.REGION, dataType.Data5)
                                      .withValue(StructuredPostal.POSTCODE, dataType.Data6)
                                      .withValue(StructuredPostal.COUNTRY, dataType.Data7)
                                      .build());
                          }
                      }
                      else if ((mAddrSupportedTypes.get(type)) && a_Fields.isSupported(100, getAttributeFromType(100, type)))
                      {
                          operations.add(ContentProviderOperation.newDelete(
                                  _pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, id)))
                                  .build());
                      }
                  }
                  else if ((mAddrSupportedTypes.get(type)) && a_Fields.isSupported(100, getAttributeFromType(100, type)))
                  {
                      operations.add(ContentProviderOperation.newDelete(
                              _pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, id)))
                              .build());
                  }
              }
            } while (oldCont.moveToNext());
            oldCont.close();

            // The raw contact already exists here, so the inserts below set RAW_CONTACT_ID
            // directly instead of using a back reference.
            if(!nameDone && mName != null)
            {
                operations.add(ContentProviderOperation.newInsert(
                        _pimList.addCallerIsSyncAdapter(Data.CONTENT_URI))
                        .withValue(Data.RAW_CONTACT_ID, _rawContactId)
                        .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(StructuredName.FAMILY_NAME, mName.Data1)
                        .withValue(StructuredName.GIVEN_NAME, mName.Data2)
                        .withValue(StructuredName.MIDDLE_NAME, mName.Data3)
                        .withValue(StructuredName.PREFIX, mName.Data4)
                        .withValue(StructuredName.SUFFIX, mName.Data5)
                        .build());
            }

            if(!nicknameDone && mNickname != null)
            {
                operations.add(ContentProviderOperation.newInsert(
                        _pimList.addCallerIsSyncAdapter(Data.CONTENT_URI))
                        .withValue(Data.RAW_CONTACT_ID, _rawContactId)
                        .withValue(Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE)
                        .withValue(Nickname.NAME, mNickname)
                        .build());
            }


            if(!orgDone && (_org != null || _title != null))
            {
                operations.add(ContentProviderOperation.newInsert(
                        _pimList.addCallerIsSyncAdapter(Data.CONTENT_URI))
                        .withValue(Data.RAW_CONTACT_ID, _rawContactId)
                        .withValue(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE)
                        .withValue(Organization.COMPANY, _org)
                        .withValue(Organization.TITLE, _title)
                        .build());
            }

            if(!noteDone && _note != null)
            {
                operations.add(ContentProviderOperation.newInsert(
                        _pimList.addCallerIsSyncAdapter(Data.CONTENT_URI))
                        .withValue(Data.RAW_CONTACT_ID, _rawContactId)
                        .withValue(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE)
                        .withValue(Note.NOTE, _note)
                        .build());

            }

            if(!photoDone && _photoData != null)
            {
                operations.add(ContentProviderOperation.newInsert(
                        _pimList.addCallerIsSyncAdapter(Data.CONTENT_URI))
                        .withValue(Data.RAW_CONTACT_ID, _rawContactId)
                        .withValue(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE)
                        .withValue(Photo.PHOTO, _photoData).build());
            }

            if(!birthdayDone && mBirthday != null)
            {
                operations.add(ContentProviderOperation.newInsert(
                        _pimList.addCallerIsSyncAdapter(Data.CONTENT_URI))
                        .withValue(Data.RAW_CONTACT_ID, _rawContactId)
                        .withValue(Data.MIMETYPE, "vnd.android.cursor.item/contact_event")
                        .withValue(ContactsContract.CommonDataKinds.Event.START_DATE, mBirthday)
                        .withValue(ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)
                        .build());
            }

            if(!urlDone && mUrl != null)
            {
                operations.add(ContentProviderOperation.newInsert(
                        _pimList.addCallerIsSyncAdapter(Data.CONTENT_URI))
                        .withValue(Data.RAW_CONTACT_ID, _rawContactId)
                        .withValue(Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Website.DATA1, mUrl)
                        .build());
            }

            if(_phones != null)
            {
                for (int i = 0; i < _phones.length; i++)
                {
                    // Phones that were neither paired nor have a null number are inserted with
                    // their stored type.
                    if(!alreadyExistingDatas.contains(_phones[i]) && _phones[i].Data1 != null)
                    {
                        operations.add(ContentProviderOperation.newInsert(
                                _pimList.addCallerIsSyncAdapter(Data.CONTENT_URI))
                                .withValue(Data.RAW_CONTACT_ID, _rawContactId)
                                .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                                .withValue(Phone.NUMBER, _phones[i].Data1)
                                .withValue(Phone.TYPE, _phones[i].Type)
                                .build());
                    }
                }
            }

            if(_emails != null)
            {
                for (int i = 0; i < _emails.length; i++)
                {
                    // Emails follow the same rule as phones: unpaired entries with a non-null
                    // address are inserted.
                    if(!alreadyExistingDatas.contains(_emails[i]) && _emails[i].Data1 != null)
                    {
                        operations.add(ContentProviderOperation.newInsert(
                                _pimList.addCallerIsSyncAdapter(Data.CONTENT_URI))
                                .withValue(Data.RAW_CONTACT_ID, _rawContactId)
                                .withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                                .withValue(Email.DATA, _emails[i].Data1)
                                .withValue(Email.TYPE, _emails[i].Type)
                                .build());
                    }
                }
            }

            if(_address != null)
            {
                for (int i = 0; i < _address.length; i++)
                {
                    // An address is inserted only if it is unpaired and at least one of its six
                    // written parts is non-null.
                    if(!alreadyExistingDatas.contains(_address[i]) && (_address[i].Data1 != null || _address[i].Data3 != null || _address[i].Data4 != null
                            || _address[i].Data5 != null || _address[i].Data6 != null || _address[i].Data7 != null))
                    {
                        operations.add(ContentProviderOperation.newInsert(
                                _pimList.addCallerIsSyncAdapter(Data.CONTENT_URI))
                            .withValue(Data.RAW_CONTACT_ID, _rawContactId)
                            .withValue(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE)
                            .withValue(StructuredPostal.TYPE, _address[i].Type)
                            .withValue(StructuredPostal.POBOX, _address[i].Data1)
                            .withValue(StructuredPostal.STREET, _address[i].Data3)
                            .withValue(StructuredPostal.CITY, _address[i].Data4)
                            .withValue(StructuredPostal.REGION, _address[i].Data5)
                            .withValue(StructuredPostal.POSTCODE, _address[i].Data6)
                            .withValue(StructuredPostal.COUNTRY, _address[i].Data7)
                            .build());
                    }
                }
            }

            // starred flag
            if (a_Fields.isSupported(1315, 0))
            {
    			// Starred belongs to the raw-contact row, not to a data row, so it is updated
    			// through the RawContacts URI. It is written on every supported update, whether it
    			// changed or not.
    			operations.add(
                    ContentProviderOperation.newUpdate(
                            _pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(RawContacts.CONTENT_URI, _rawContactId)))
                            .withValue(RawContacts.STARRED, mStarred)
                            .build());
            }

            try
            {
                // The batch is submitted even when no operation was added.
                _context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
            }
            catch(Exception e)
            {
                throw new PIMException("Can not update contact", 1);
            }
        }
    }

    /**
     * this method may update or create a contact based on the datas
     *
     * @return whether the contact was created
     * */
    public boolean save(IFields a_Fields) throws PIMException
    {
        // An id of -1 means the raw contact was never stored. Any other id goes to update, which
        // may itself fall back to create when the provider has no data rows; false is still
        // returned in that case.
        if(_rawContactId == -1)
        {
            create();
            return true;
        }

        update(a_Fields);
        return false;
    }

    /**
     * Creates a new BContact and loads it with data.
     *
     * @throws PIMException
     *           If any problem occurs.
     */
    public static BContact createAndLoad(Context a_Context, BContactList a_PimList, Cursor a_Cursor, IFields a_Fields) throws PIMException
    {
    	long time = 0;
    	// Elapsed time is measured and logged only when the debug flag is set.
    	if (AppConfig.DEBUG)
    	{
	    	time = System.currentTimeMillis();
    	}
        // Passing -1 leaves _contactUri null, which makes load(Cursor) take the id, starred flag
        // and version from the cursor's current row.
        BContact bcontact = new BContact(a_Context, -1, a_PimList);
        bcontact.load(a_Cursor, true);
        // a_Fields decides which phone, email and address rows are kept while the data rows are
        // read.
        bcontact.loadOthers(30, a_Fields);
    	if (AppConfig.DEBUG)
    	{
	    	time = System.currentTimeMillis() - time;
	    	Log.d("VODAFONEBACKUP_SRV", "loadSync - createAndLoad, due = " + time);
    	}
    	return bcontact;
    }

    /**
     * To load less unuseful informations.
     * For now, to be able to do a "hashCode", we must load some infos.
     *
     * @throws PIMException
     *           If any problem occurs.
     */
    private void load(Cursor a_Cursor, boolean a_ForHashCode) throws PIMException
    {
        // A null cursor returns at once and leaves the id unchanged.
        if(a_Cursor == null)
        {
            return;
        }

        if(_contactUri == null)
        {
            // Columns are read by position: 0 is the raw contact id, 4 starred and 5 the version.
            // The caller's cursor must use that projection and be positioned on the row to load.
            _rawContactId = a_Cursor.getLong(0);
            mStarred = a_Cursor.getInt(4);
            mContactVersion = a_Cursor.getInt(5);
            _contactUri = contactUri(_rawContactId);
        }
    }

    /**
     * Load other infos.
     */
    protected void loadOthers(int a_Load, IFields a_Fields)
    {

        ArrayList<TDataType> phones = null;
        ArrayList<TDataType> emails = null;
        ArrayList<TDataType> address = null;

        // Reads every data row of the raw contact in one query. A single-value kind is filled only
        // while it is still null, so the first row seen wins and values already set on this object
        // are kept. List kinds collect each row that passes the type checks.
        Cursor cur = _context.getContentResolver().query(
                _pimList.addCallerIsSyncAdapter(Data.CONTENT_URI),
                null,
                ContactsContract.Data.RAW_CONTACT_ID + "=?",
                new String[] { String.valueOf(_rawContactId) },
                null);

        if(cur != null)
        {
            if(cur.moveToFirst())
            {
                do
                {
                    final String mime = cur.getString(cur.getColumnIndex(ContactsContract.Data.MIMETYPE));

                    if (StructuredName.CONTENT_ITEM_TYPE.equalsIgnoreCase(mime))
                    {
                        if(mName == null)
                        {
                            mName = new TDataType();

                            mName.Data1 = cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA3));
                            mName.Data2 = cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA2));
                            mName.Data3   = cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA5));
                            mName.Data4 = cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA4));
                            mName.Data5 = cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA6));
                        }
                    }
                    else if (Nickname.CONTENT_ITEM_TYPE.equalsIgnoreCase(mime))
                    {
                        if (mNickname == null)
                        {
                            mNickname = cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA1));
                        }
                    }
                    else if(Organization.CONTENT_ITEM_TYPE.equalsIgnoreCase(mime))
                    {
                        // Company and title are taken together from the first Organization row,
                        // and only while both are still null.
                        if(_org == null && _title == null)
                        {
                            _org =  cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA1));
                            _title =  cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA4));
                        }
                    }
                    else if (Note.CONTENT_ITEM_TYPE.equalsIgnoreCase(mime))
                    {
                        if (_note == null)
                        {
                            _note = cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA1));
                        }
                    }
                    else if (Phone.CONTENT_ITEM_TYPE.equalsIgnoreCase(mime))
                    {
                        // The list is created for any phone row, even one filtered out below. The
                        // cursor's total row count serves as an upper bound for its capacity.
                        if(phones == null)
                            phones = new ArrayList<TDataType>(cur.getCount());
                        TDataType dataType = new TDataType();

                        dataType.Type = cur.getInt(cur.getColumnIndex(ContactsContract.Data.DATA2));

                        // A phone row is kept only when its type is in mPhoneSupportedTypes and
                        // the field set supports the attribute mapped from that type. Rejected
                        // rows never reach _phones.
                        if((mPhoneSupportedTypes.get(dataType.Type)) && a_Fields.isSupported(115, getAttributeFromType(115, dataType.Type)))
                        {
                            dataType.Data1 = cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA1));
                            phones.add(dataType);
                        }
                    }
                    else if (Email.CONTENT_ITEM_TYPE.equalsIgnoreCase(mime))
                    {
                        if(emails == null)
                            emails = new ArrayList<TDataType>(cur.getCount());
                        TDataType dataType = new TDataType();

                        final String tmp = cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA2));
                        if(tmp != null && tmp.length() != 0)
                            dataType.Type = cur.getInt(cur.getColumnIndex(ContactsContract.Data.DATA2));
                        else
                            dataType.Type = ContactsContract.CommonDataKinds.Email.TYPE_OTHER;

                        if((mEmailSupportedTypes.get(dataType.Type)) && a_Fields.isSupported(103, getAttributeFromType(103, dataType.Type)))
                        {
                            dataType.Data1 = cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA1));
                            emails.add(dataType);
                        }
                    }
                    else if (StructuredPostal.CONTENT_ITEM_TYPE.equalsIgnoreCase(mime))
                    {
                        if(address == null)
                            address = new ArrayList<TDataType>(cur.getCount());
                        TDataType dataType = new TDataType();

                        dataType.Type = cur.getInt(cur.getColumnIndex(ContactsContract.Data.DATA2));

                        if((mAddrSupportedTypes.get(dataType.Type)) && a_Fields.isSupported(100, getAttributeFromType(100, dataType.Type)))
                        {
                            dataType.Data1 = cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA5));
                            dataType.Data3 = cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA4));
                            dataType.Data4 = cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA7));
                            dataType.Data5 = cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA8));
                            dataType.Data6 = cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA9));
                            dataType.Data7 = cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA10));
                            address.add(dataType);
                        }
                    }
                    else if(Photo.CONTENT_ITEM_TYPE.equalsIgnoreCase(mime))
                    {
                        if(_photoData == null)
                        {
                            // DATA15 is the Photo.PHOTO column, which is the blob that create and
                            // update write.
                            _photoData = cur.getBlob(cur.getColumnIndex(ContactsContract.Data.DATA15));
                        }
                    }
                    else if (Website.CONTENT_ITEM_TYPE.equalsIgnoreCase(mime))
                    {
                        if(mUrl == null)
                        {
                            mUrl = cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA1));
                        }
                    }
                    else if (Event.CONTENT_ITEM_TYPE.equalsIgnoreCase(mime))
                    {
                        int nType = cur.getInt(cur.getColumnIndex(ContactsContract.Data.DATA2));
                        if (nType == Event.TYPE_BIRTHDAY)
                        {
                            // The birthday comes only from a birthday-typed event, and only when
                            // the device supports the field, matching the birthdayDone rule in
                            // update.
                            if(mBirthday == null && _pimList.getIAndroidDevice().supportField(101))
                            {
                                mBirthday = cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA1));
                            }
                        }
                    }
                } while(cur.moveToNext());
            }
            // The cursor is closed whether or not it had rows.
            cur.close();

            // Arrays are replaced only when at least one row was kept. A contact with no kept rows
            // keeps whatever arrays it already had, which may be null.
            if(phones != null && phones.size() > 0)
            {
                _phones = new TDataType[phones.size()];
                phones.toArray(_phones);
            }

            if(emails != null && emails.size() > 0)
            {
                _emails = new TDataType[emails.size()];
                emails.toArray(_emails);
            }

            if(address != null && address.size() > 0)
            {
                _address = new TDataType[address.size()];
                address.toArray(_address);
            }
        }
    }

    /**
     * Update the contact with extra informations.
     */
    public void load(int a_Load, IFields a_Fields)
    {
        // Data rows are loaded only for a contact whose URI is known, meaning the id came from the
        // constructor or from load(Cursor).
        if(_contactUri != null)
            loadOthers(a_Load, a_Fields);
    }

    /**
     * Returns the a_Pos-th entry, counting from zero, among the non-null entries whose Type equals
     * a_Type. Example: types [2, 1, 2] with a_Type 2 give index 0 for a_Pos 0, index 2 for a_Pos
     * 1, and null for a_Pos 2.
     */
    protected TDataType getData(TDataType[] a_DataType, int a_Pos, int a_Type)
    {
        if(a_DataType == null || a_DataType.length == 0)
            return null;

        int cpt = 0;
        for (int i = 0; i < a_DataType.length; i++)
        {
            if (a_DataType[i] != null && a_DataType[i].Type == a_Type)
            {
                if (cpt == a_Pos)
                    return a_DataType[i];
                else
                    cpt++;
            }
        }
        return null;
    }

    /**
     * Get a list of this contact email addresses.
     *
     * @return The list of this contact email addresses.
     */
    public String[] getEmails()
    {
        // Returns null rather than an empty array when no emails are held. Entries are each Data1
        // in stored order and may be null.
        if(_emails == null || _emails.length == 0)
            return null;

        String[] addresses = new String[_emails.length];
        for(int i = 0; i < _emails.length; i++)
            addresses[i] = _emails[i].Data1;
        return addresses;
    }



    /**
     * Always appends a new entry at the end and returns the new array; an existing entry of the
     * same type is never replaced. Example: an array of length 2 becomes a copy of length 3 with
     * the new entry at index 2, and a null or empty array becomes an array of length 1. The caller
     * must store the returned array, as setDataType does.
     */
    protected TDataType[] setData(TDataType[] a_DataType, int a_Type, String a_Data)
    {
        int idx = -1;

        if(a_DataType == null || a_DataType.length == 0)
        {
            a_DataType = new TDataType[1];
            idx = 0;
            a_DataType[0] = new TDataType();
        }

        if(idx == -1)
        {
            TDataType[] tdataType = new TDataType[a_DataType.length + 1];
            int i = 0;
            for(i = 0; i < a_DataType.length; i++)
                tdataType[i] = a_DataType[i];
            a_DataType = tdataType;
            idx = i;
            a_DataType[idx] = new TDataType();
        }

        a_DataType[idx].Type = a_Type;
        a_DataType[idx].Data1 = a_Data;

        return a_DataType;
    }

    /**
     * Same append rule as the single-string form. a_Data must hold at least seven elements, copied
     * in order into Data1 to Data7; setStringArray ensures this by requiring exactly seven.
     */
    protected TDataType[] setData(TDataType[] a_DataType, int a_Type, String[] a_Data)
    {
        int idx = -1;

        if(a_DataType == null || a_DataType.length == 0)
        {
            a_DataType = new TDataType[1];
            idx = 0;
            a_DataType[0] = new TDataType();
        }

        if(idx == -1)
        {
            TDataType[] tdataType = new TDataType[a_DataType.length + 1];
            int i = 0;
            for(i = 0; i < a_DataType.length; i++)
                tdataType[i] = a_DataType[i];
            a_DataType = tdataType;
            idx = i;
            a_DataType[idx] = new TDataType();
        }

        a_DataType[idx].Type = a_Type;
        a_DataType[idx].Data1 = a_Data[0];
        a_DataType[idx].Data2 = a_Data[1];
        a_DataType[idx].Data3 = a_Data[2];
        a_DataType[idx].Data4 = a_Data[3];
        a_DataType[idx].Data5 = a_Data[4];
        a_DataType[idx].Data6 = a_Data[5];
        a_DataType[idx].Data7 = a_Data[6];

        return a_DataType;
    }

    /**
     * To get the list of phone numbers in this contact.
     *
     * @return String[].
     */
    public String[] getPhoneNumbers()
    {
        // As with getEmails, null stands for no phones, and the numbers keep the stored order.
        if (_phones == null || _phones.length == 0)
        {
            return null;
        }
        else
        {
            String []phoneData = new String[_phones.length];
            int lenght = _phones.length;
            for (int i=0;i<lenght;i++)
            {
                phoneData[i] = _phones[i].Data1;
            }
            return phoneData;
        }
    }

    /**
     * To get the phone number of the contact corresponding to the type.
     *
     * @param a_Type The type of phone to get.
     * @param a_Pos The position among the phones of that type.
     *
     * @return TDataType.
     */
    protected TDataType getPhoneNumber(int a_Type, int a_Pos)
    {
        // Finds the a_Pos-th phone of Android type a_Type, counting from zero, which is how update
        // pairs stored rows with local entries.
        return getData(_phones, a_Pos, a_Type);
    }

    /**
     * To get the email of the contact corresponding to the type.
     *
     * @param a_Type The type of email to get.
     * @param a_Pos The position among the emails of that type.
     *
     * @return TDataType.
     */
    protected TDataType getEmail(int a_Type, int a_Pos)
    {
        return getData(_emails, a_Pos, a_Type);
    }

    /**
     * To get the address of the contact corresponding to the type of address.
     *
     * @param a_Type The type of address to get.
     * @param a_Pos The position among the addresses of that type.
     *
     * @return TDataType.
     */

    protected TDataType getAddress(int a_Type, int a_Pos)
    {
        return getData(_address, a_Pos, a_Type);
    }

    /**
     * To set the address in the contact corresponding to the type of address.
     *
     * @param a_Type The type of address to set.
     * @param a_Data The address to set.
     */
    protected void setAddress(int a_Type, String a_Data)
    {
        // Appends an address with only Data1, the PO box slot, set; every other part stays null.
        _address = setData(_address, a_Type, a_Data);
    }

    /**
     * Delete object from phone
     */
    public void deleteContact()
    {
        // Removes the raw contact named by this object's current id, through the static form
        // below.
        deleteContact(_context, _pimList, _rawContactId);
    }

    /**
     * Delete object from phone
     */
    public static void deleteContact(Context a_Context, BContactList a_PimList, long a_ContactId)
    {
        // Deletes through the RawContacts URI with the list's sync-adapter decoration. The
        // selection is empty, so only the row named by the id is targeted.
        a_Context.getContentResolver().delete(
            a_PimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, a_ContactId)),
            null, null);
    }

    @Override
    public void addBinary(int a_FieldId, int a_Attributes, byte[] a_Value, int a_Index, int a_Len)
    {
        switch (a_FieldId)
        {
            case 110: // photo
                // Keeps the array reference as given and ignores a_Index and a_Len. A non-null
                // value also records its length in mPhotoLengthHashCode; a null value clears the
                // photo but leaves that length unchanged.
                _photoData = a_Value;

                if(_photoData != null)
                    mPhotoLengthHashCode = _photoData.length;
                break;
        }
    }

    @Override
    public void addBoolean(int a_FieldId, int a_Attributes, boolean a_Value)
    {
    }

    @Override
    public void addDate(int a_FieldId, int a_Attributes, long a_Value)
    {
        // The add methods delegate to the four-argument set forms with index 0, passing the
        // attributes along.
        setDate(a_FieldId, 0, a_Attributes, a_Value);
    }

    @Override
    public void addInt(int a_FieldId, int a_Attributes, int a_Value)
    {
        setInt(a_FieldId, 0, a_Attributes, a_Value);
    }

    @Override
    public void addString(int a_FieldId, int a_Attributes, String a_Value)
    {
        // For phones and emails this appends a new entry, because the four-argument setString
        // always appends.
        setString(a_FieldId, 0, a_Attributes, a_Value);
    }

    @Override
    public void addStringArray(int a_FieldId, int a_Attributes, String[] a_Value)
    {
        setStringArray(a_FieldId, 0, a_Attributes, a_Value);
    }

    @Override
    public void addToCategory(String category)
    {
    }

    /**
     * Toggle contact version to force hash code calculation
     *
     * @param a_ForUpdate
     *          must be true for update or delete
     */
    public void setForUpdate(boolean a_ForUpdate)
    {
        // Takes effect only while mContactVersion is 0. hashCode then skips the version map and
        // may query the provider directly.
        _forUpdate = a_ForUpdate;
    }

    @Override
    public void commit(IFields a_Fields) throws PIMException
    {
        // The created-or-updated result of save is discarded.
        save(a_Fields);
    }

    @Override
    public byte[] getBinary(int a_FieldId, int a_Index)
    {
        byte[] value = null;
        switch (a_FieldId)
        {
            case 110: // photo
                // Returns the stored array itself, so changes made by the caller reach this
                // contact.
                value = _photoData;
                break;
        }
        return value;
    }

    @Override
    public boolean getBoolean(int field, int index)
    {
        return false;
    }

    @Override
    public String[] getCategories()
    {
        return null;
    }

    @Override
    public long getDate(int a_FieldId, int a_Index)
    {
        // The index is ignored; only revision and birthday give non-zero results.
        return getDate(a_FieldId);
    }

    @Override
    public int getInt(int a_FieldId, int a_Index)
    {
        int value = 0;
        switch (a_FieldId)
        {
            case 1315: // starred
                // Only the starred field has an integer value; every other id gives 0.
                value = mStarred;
                break;
        }
        return value;
    }

    public int getInt(int a_Field)
    {
        return 0;
    }

    @Override
    public PIMList getPIMList()
    {
        return _pimList;
    }

    @Override
    public String[] getStringArray(int a_FieldId, int a_Index)
    {
        String[] value = null;
        switch (a_FieldId)
        {
            // Returns the seven slots Data1 to Data7 in order, the same layout setStringArray
            // accepts. An index out of range returns null.
            case 100: // addresses
                TDataType[] dataType = getDataType(a_FieldId);
                if (dataType != null && dataType.length > a_Index)
                {
                    value = new String[7];
                    value[0] = dataType[a_Index].Data1;
                    value[1] = dataType[a_Index].Data2;
                    value[2] = dataType[a_Index].Data3;
                    value[3] = dataType[a_Index].Data4;
                    value[4] = dataType[a_Index].Data5;
                    value[5] = dataType[a_Index].Data6;
                    value[6] = dataType[a_Index].Data7;
                }
                break;

            // The name always yields a five-element array in the order family, given, middle,
            // prefix, suffix, filled with nulls when no name is set.
            case 106: // name
                value = new String[5];
                if (mName != null)
                {
                    value[0] = mName.Data1;
                    value[1] = mName.Data2;
                    value[2] = mName.Data3;
                    value[3] = mName.Data4;
                    value[4] = mName.Data5;
                }
                break;
        }
        return value;
    }

    @Override
    public boolean isModified()
    {
        return false;
    }

    @Override
    public int maxCategories()
    {
        return 0;
    }

    @Override
    public void removeFromCategory(String category)
    {
    }

    @Override
    public void removeValue(int a_Field, int a_Index)
    {
    }

    @Override
    public void setBinary(int a_Field, int a_Index, int a_Attributes, byte[] a_Value, int a_Offset, int a_Length)
    {
    }

    @Override
    public void setBoolean(int field, int index, int attributes, boolean value)
    {
    }

    @Override
    public void setDate(int a_FieldId, int a_Index, int a_Attributes, long a_Value)
    {
        // Drops the index and attributes; only the birthday id changes any state.
        setDate(a_FieldId, a_Value);
    }

    public void setInt(int a_FieldId, int a_Value)
    {
        switch (a_FieldId)
        {
            case 1315: // starred
                mStarred = a_Value;
                break;
        }
    }

    @Override
    public void setInt(int field, int index, int attributes, int value)
    {
    }

    @Override
    public void setString(int a_FieldId, int a_Index, int a_Attributes, String a_Value)
    {
        // Phones and emails gain a new entry whose Type is the Android type mapped from
        // a_Attributes; an unmapped attribute gives Type 0. a_Index is ignored, so repeated calls
        // add more entries. Single-value ids go to the private setString, which trims them.
        switch (a_FieldId)
        {
            case 115:
            case 103:
                TDataType[] dataType = getDataType(a_FieldId);
                int l_Attributes = getAndroidAttribute(a_FieldId, a_Attributes);
                TDataType[] dataType2 = setData(dataType, l_Attributes, a_Value);
                setDataType(a_FieldId, dataType2);
                break;

            case 105:
            case 109:
            case 116:
            case 107:
            case 108:
            case 118:
            case 117:
                setString(a_FieldId, a_Value);
                break;
        }
    }

    @Override
    public void setStringArray(int a_FieldId, int a_Index, int a_Attributes, String[] a_Value)
    {
        // Addresses need exactly seven parts and are appended the way phones are. Names need
        // exactly five parts and replace the whole name. Any other id or array shape is ignored.
        if (a_FieldId == 100 && a_Value != null && a_Value.length == 7)
        {
            TDataType[] dataType = getDataType(a_FieldId);
            int l_Attributes = getAndroidAttribute(a_FieldId, a_Attributes);
            TDataType[] dataType2 = setData(dataType, l_Attributes, a_Value);
            setDataType(a_FieldId, dataType2);
        }
        else if (a_FieldId == 106 && a_Value != null && a_Value.length == 5)
        {
            mName = new TDataType();
            mName.Data1 = a_Value[0]; //Family
            mName.Data2 = a_Value[1]; //Given
            mName.Data3 = a_Value[2]; //Other(Middle)
            mName.Data4 = a_Value[3]; //Prefix
            mName.Data5 = a_Value[4]; //Suffix
        }
    }

    @Override
    public int getPreferredIndex(int field)
    {
        return 0;
    }

    @Override
    public int hashCode()
    {
        // The hash is the raw contact's provider version, and a non-zero cached version is
        // returned directly. Otherwise, unless _forUpdate is set, the list's version map is
        // consulted and its answer cached in mContactVersion. If the version is still 0,
        // RawContacts.VERSION is queried and returned without caching, and 0 is returned if the
        // query finds no row.
        int hashcode = mContactVersion;
        if(mContactVersion == 0)
        {
            if(!_forUpdate)
            {
                if(_pimList.mVersionMap != null)
                    mContactVersion = _pimList.mVersionMap.get((int)_rawContactId);
            }

            hashcode = mContactVersion;
            if(mContactVersion == 0)
            {
                Cursor cur = _context.getContentResolver().query(
                    ContentUris.withAppendedId(RawContacts.CONTENT_URI, _rawContactId),
                    new String[]{ContactsContract.RawContacts.VERSION}, null, null, null);

                if(cur != null)
                {
                    // Column 0 is the only one requested, the raw contact's VERSION.
                    if(cur.moveToFirst())
                        hashcode = cur.getInt(0);

                    cur.close();
                }
            }
        }
        return hashcode;
    }

    /**
     * Sorts in place by descending Type: each pass finds the largest Type from position x onward
     * and swaps it into x. Example: types [1, 3, 2] become [3, 2, 1]. Entries with equal types may
     * change their relative order, and every entry must be non-null.
     */
    protected void order(TDataType[] a_Array)
    {
        for (int x = 0; x < a_Array.length; x++)
        {
            // Find position of the largest Type
            int index_of_min = x;
            for (int y = x; y < a_Array.length; y++)
            {
                if (a_Array[index_of_min].Type < a_Array[y].Type)
                {
                    index_of_min = y;
                }
            }

            // swap
            TDataType temp = a_Array[x];
            a_Array[x] = a_Array[index_of_min];
            a_Array[index_of_min] = temp;
        }
    }
}
