/*
 * Maps one Android raw contact onto the sync engine's Contact interface. Values come in through
 * the add and set methods, are kept in plain fields and TDataType arrays, and go out through the
 * get methods. Reading runs createAndLoad, then load(Cursor) for the raw-contact columns, then
 * loadOthers: it walks the raw contact's data rows, keeps those whose type is in the
 * supported-type tables and accepted by IFields, and throws PIMException through checkItem when
 * nothing is kept. Writing runs commit, then save, which calls create when _rawContactId is -1 and
 * update otherwise; each builds a list of ContentProviderOperation and applies it with one
 * applyBatch call. getAndroidAttribute and getAttributeFromType translate between sync attribute
 * bits and Android type codes, and hashCode combines the raw-contact version with the starred
 * flag.
 */
package com.dalvato.sync.client.pim20;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.devices.DeviceFactory;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.pim.api.Contact;
import com.dalvato.sync.client.engine.pim.api.ContactEx;
import com.dalvato.sync.client.engine.pim.api.IFields;
import com.dalvato.sync.client.engine.pim.api.PIMException;
import com.dalvato.sync.client.engine.pim.api.PIMList;
import com.dalvato.sync.client.pim.TDataType;
import com.dalvato.contact.HashUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * An instance is in one of two states. A contact not yet in the provider has _rawContactId -1 and
 * a null _contactUri. A contact that was created or loaded has a real raw-contact id and its URI.
 * save, load(int, IFields) and load(Cursor) all branch on these two values.
 */
public class BContact implements Contact {

    /**
     * Result of getImData. Value is the address with any protocol prefix removed, AndroidProtocol
     * is the provider protocol code or -1, and CustomLabel is the prefix text when the old
     * encoding names an unlisted protocol. setString copies the three into Data1, Data2 (as a
     * decimal string) and Data3 of the new IM entry.
     */
    private class TImData {
        public TImData(String a_Value) {
            Value = a_Value;
        }

        String Value;

        int AndroidProtocol;

        String CustomLabel;

    }

    /**
     * Bookkeeping that update keeps for each stored postal-address row: Id is the data row id,
     * Type its address type code, and Used records whether the row is already matched, overwritten
     * or queued for deletion. The "New Address" pass and the "Delete remaining" pass read Used, so
     * each row gets at most one operation.
     */
    class TDataId {
        public long Id;

        public TDataId(long a_id, int a_Type, boolean a_Used) {
            this.Id = a_id;
            this.Type = a_Type;
            this.Used = a_Used;
        }

        public boolean Used;

        public int Type;
    }

    private static final String TAG = "BContact - ";

    /**
     * Phone type codes this class syncs. The constructor copies them into mPhoneSupportedTypes,
     * and update sizes its per-type counters from this length. loadOthers skips phone rows whose
     * type is not listed, and update never deletes such rows.
     */
    private static final Integer[] phoneTypes = { new Integer(2), new Integer(1), new Integer(3),
            new Integer(4), new Integer(5), new Integer(6), new Integer(7), new Integer(9),
            new Integer(11), new Integer(13), new Integer(17), new Integer(18), new Integer(8),
            new Integer(10), new Integer(12), new Integer(14), new Integer(15), new Integer(16),
            new Integer(19), new Integer(20), new Integer(0) };

    /**
     * Email type codes accepted by loadOthers and eligible for deletion in update, through
     * mEmailSupportedTypes.
     */
    private static final Integer[] emailTypes = { new Integer(3), new Integer(1), new Integer(2),
            new Integer(4), new Integer(0) };

    /**
     * Postal-address type codes. Rows of other types are neither loaded nor deleted by type,
     * although update may still overwrite one through getDataId when an in-memory address carries
     * the same type.
     */
    private static final Integer[] addressTypes = { new Integer(3), new Integer(1), new Integer(2),
            new Integer(0) };

    /**
     * IM type codes. getAndroidAttribute returns 0 for an IM attribute with no home, work or other
     * bit, and 0 is not listed, so such rows are not loaded back.
     */
    private static final Integer[] imTypes = { new Integer(3), new Integer(1), new Integer(2) };

    /**
     * Website type codes accepted by loadOthers and eligible for deletion in update, through
     * mUrlSupportedTypes.
     */
    private static final Integer[] urlTypes = { new Integer(1), new Integer(2), new Integer(3),
            new Integer(4), new Integer(5), new Integer(6), new Integer(7) };

    /**
     * Fields which can be manage for this Contact.
     */
    public static final int[] _supportedFields = { Contact.UID, Contact.NAME, Contact.NICKNAME,
            Contact.ORG, Contact.TITLE, Contact.NOTE, Contact.TEL, Contact.EMAIL, Contact.ADDR,
            Contact.BIRTHDAY, Contact.ANNIVERSARY, Contact.URL, Contact.PHOTO,
            ContactEx.X_FAVORITE, ContactEx.IM, ContactEx.X_LABEL, ContactEx.X_ABLABEL };

    /**
     * Postal addresses. Data1 to Data7 hold PO box, neighborhood, street, city, region, postcode
     * and country, in the order of the seven-element ADDR string array and of the components from
     * IFields.getSupportedComponents(ADDR).
     */
    protected TDataType[] _address;

    /**
     * Email entries. Data1 holds the address, Type the Android type code and IsPrimary the
     * IS_PRIMARY flag. Label holds the DATA3 text, which loadOthers reads only for type 0 and
     * setStringArray takes from the second array element.
     */
    protected TDataType[] _emails;

    protected boolean _forUpdate;

    /**
     * Formatted name, set only through setString. create and update never write it to the
     * provider, and loadOthers never fills it.
     */
    protected String _formattedName;

    /**
     * Note text. setString changes its line breaks to LF, and update compares it exactly against
     * the stored note.
     */
    protected String _note;

    /**
     * Organization name. It shares one organization row with _title, so the two are always written
     * and loaded together.
     */
    protected String _org;

    /**
     * Phone entries, laid out like _emails with Data1 holding the number.
     */
    protected TDataType[] _phones;

    /**
     * Picture of Contact.
     */
    protected byte[] _photoData;

    protected String _revision;

    /**
     * Organization Job title.
     */
    protected String _title;

    /**
     * Birthday and anniversary are kept as the provider's START_DATE text. setDate and getDate
     * convert between milliseconds and that text through the owning list's device object. create,
     * update and loadOthers move the string unchanged.
     */
    protected String mAnniversary;
    protected String mBirthday;

    /**
     * IM entries. Data1 holds the address, Data2 the protocol code as a decimal string, Data3 the
     * custom protocol label, and Type the Android IM type.
     */
    protected TDataType[] mIms;
    /**
     * Structured name: Data1 family, Data2 given, Data3 middle, Data4 prefix and Data5 suffix, the
     * same order as the five-element NAME string array.
     */
    protected TDataType mName;
    protected String mNickname;
    /**
     * Website entries: Data1 holds the URL and Type the website type code.
     */
    protected TDataType[] mUrls;
    /**
     * This ContactList which contains this Contact.
     */
    protected BContactList _pimList;
    /**
     * Starred flag as stored in the provider. getBoolean reports true only for 1, and create,
     * update and hashCode use the value as is.
     */
    protected int mStarred;

    /**
     * UID, set only through setString and trimmed there. loadOthers never reads it from the
     * provider, so a loaded contact lists no UID field.
     */
    protected String mUid;
    protected int mPhotoLengthHashCode = 0;

    protected Context _context = null;

    /**
     * -1 marks a contact not yet saved, and save relies on this to pick create. create replaces it
     * with the id parsed from the new raw contact's URI.
     */
    public long _rawContactId;
    protected Uri _contactUri;

    /**
     * Membership sets built from the static tables. get(type) returns false for any unlisted type,
     * and that false is how loadOthers drops rows and update spares them from deletion.
     */
    protected SparseBooleanArray mPhoneSupportedTypes;
    protected SparseBooleanArray mEmailSupportedTypes;
    protected SparseBooleanArray mImSupportedTypes;
    protected SparseBooleanArray mAddrSupportedTypes;
    protected SparseBooleanArray mUrlSupportedTypes;

    /** Raw contact version used for hashCode management. */
    private int mRawContactVersion;

    /**
     * Constructor.
     *
     * @param a_Context
     * @param a_Id
     *            raw contact id, negative for a new contact.
     * @param a_PimList
     *            Owner list.
     * @throws PIMException
     */
    public BContact(Context a_Context, long a_Id, BContactList a_PimList) throws PIMException {
        _context = a_Context;
        _rawContactId = a_Id;
        _pimList = a_PimList;
        // The URI is built only for an existing id. For -1 it stays null until create or
        // load(Cursor) sets it, and load(int, IFields) skips loading while it is null.
        if (_rawContactId >= 0) {
            _contactUri = contactUri(_rawContactId, _pimList);
        }

        // Each static table becomes a SparseBooleanArray, so loadOthers and update can test a type
        // by key lookup for every row.
        mPhoneSupportedTypes = new SparseBooleanArray(phoneTypes.length);
        int i = 0;
        for (i = 0; i < phoneTypes.length; i++) {
            mPhoneSupportedTypes.put(phoneTypes[i], true);
        }

        mEmailSupportedTypes = new SparseBooleanArray(emailTypes.length);
        for (i = 0; i < emailTypes.length; i++) {
            mEmailSupportedTypes.put(emailTypes[i], true);
        }

        mImSupportedTypes = new SparseBooleanArray(imTypes.length);
        for (i = 0; i < imTypes.length; i++) {
            mImSupportedTypes.put(imTypes[i], true);
        }

        mAddrSupportedTypes = new SparseBooleanArray(addressTypes.length);
        for (i = 0; i < addressTypes.length; i++) {
            mAddrSupportedTypes.put(addressTypes[i], true);
        }

        mUrlSupportedTypes = new SparseBooleanArray(urlTypes.length);
        for (i = 0; i < urlTypes.length; i++) {
            mUrlSupportedTypes.put(urlTypes[i], true);
        }
    }

    /**
     * Appends the raw-contact id to the account manager's raw-contact URI as the last path
     * segment; for example, id 42 gives that URI followed by /42.
     */
    public static Uri contactUri(long a_Id, BContactList a_PimList) {
        return ContentUris.withAppendedId(a_PimList.getSyncAccountManager().getContactRawUri(),
                a_Id);
    }

    /**
     * Reverses contactUri by parsing the last path segment. A non-numeric segment makes
     * Long.parseLong throw NumberFormatException.
     */
    public static long parseContactUri(Uri a_ContactUri) {
        return Long.parseLong(a_ContactUri.getLastPathSegment());
    }

    /**
     * Stores a single-valued text field after trimming it. For NOTE every CRLF pair also becomes
     * LF, so "a\r\nb " is kept as "a\nb". A null a_Data throws NullPointerException from trim, and
     * unlisted field codes are ignored.
     */
    private void setString(int a_Type, String a_Data) {
        switch (a_Type) {
        case Contact.FORMATTED_NAME:
            _formattedName = a_Data.trim();
            break;
        case Contact.UID:
            mUid = a_Data.trim();
            break;
        case Contact.TITLE:
            _title = a_Data.trim();
            break;
        case Contact.NICKNAME:
            mNickname = a_Data.trim();
            break;
        case Contact.NOTE:
            _note = a_Data.trim().replace("\r\n", "\n");
            break;
        }
    }

    /**
     * Returns the stored value unchanged, or null for any field not listed. Filtering the note
     * happens only in the public getString.
     */
    private String getString(int a_Type) {
        String ret = null;
        switch (a_Type) {
        case Contact.FORMATTED_NAME:
            ret = _formattedName;
            break;
        case Contact.UID:
            ret = mUid;
            break;
        case Contact.TITLE:
            ret = _title;
            break;
        case Contact.NICKNAME:
            ret = mNickname;
            break;
        case Contact.NOTE:
            ret = _note;
            break;
        }
        return ret;
    }

    /**
     * Converts milliseconds into the device's START_DATE text through the owning list's device
     * object. Other field codes are ignored.
     */
    public void setDate(int a_Type, long a_Date) {
        switch (a_Type) {
        case Contact.BIRTHDAY:
            mBirthday = _pimList.getIAndroidDevice().birthdayToDeviceFormat(a_Date);
            break;
        case Contact.ANNIVERSARY:
            mAnniversary = _pimList.getIAndroidDevice().birthdayToDeviceFormat(a_Date);
            break;
        }
    }

    /**
     * Returns 0 for field codes not listed. Birthday and anniversary are converted back from the
     * stored text by the device object.
     */
    public long getDate(int a_Type) {
        long ret = 0;
        switch (a_Type) {
        case Contact.BIRTHDAY:
            ret = _pimList.getIAndroidDevice().birthdayFromDeviceFormat(mBirthday);
            break;
        case Contact.ANNIVERSARY:
            ret = _pimList.getIAndroidDevice().birthdayFromDeviceFormat(mAnniversary);
            break;
        case Contact.REVISION:
            ret = Long.parseLong(_revision);
            break;
        }
        return ret;
    }

    /**
     * For single-valued fields a_Index is ignored. For multi-valued fields it returns Data1 of
     * entry a_Index, or null once the index is past the end. Under the old encoding an IM value
     * gets its protocol prefix back, so an entry with Data2 equal to Im.PROTOCOL_JABBER and Data1
     * "bob" reads as "JABBER:bob".
     */
    @Override
    public String getString(int a_Field, int a_Index) {
        String ret = null;
        switch (a_Field) {
        case Contact.FORMATTED_NAME:
        case Contact.UID:
        case Contact.TITLE:
        case Contact.NICKNAME:
            ret = getString(a_Field);
            break;
        case Contact.NOTE:
            // The note passes through the device filter on every read; the stored _note itself is
            // not changed.
            ret = DeviceFactory.getInstance().filterContactNote(getString(a_Field));
            break;
        case Contact.ADDR:
        case Contact.TEL:
        case Contact.EMAIL:
        case Contact.URL:
            TDataType[] data = getDataType(a_Field);
            // Only the upper bound is checked, so callers are expected to stay below
            // countValues(a_Field).
            if (data != null && data.length > a_Index) {
                ret = data[a_Index].Data1;
            }
            break;
        case ContactEx.IM:
            data = getDataType(a_Field);
            if (data != null && data.length > a_Index) {
                if (DeviceFactory.getInstance().oldEncoding()) {
                    ret = getProtocolName(data[a_Index].Data2, data[a_Index].Data3)
                            + data[a_Index].Data1;
                } else {
                    ret = data[a_Index].Data1;
                }
            }
            break;
        }
        return ret;
    }

    /**
     * Maps a multi-valued field to its backing array and returns null for any other field. The
     * array itself is also null while no value has been loaded or added.
     */
    private TDataType[] getDataType(int a_Type) {
        TDataType[] ret = null;
        switch (a_Type) {
        case Contact.ADDR:
            ret = _address;
            break;
        case Contact.TEL:
            ret = _phones;
            break;
        case Contact.EMAIL:
            ret = _emails;
            break;
        case Contact.URL:
            ret = mUrls;
            break;
        case ContactEx.IM:
            ret = mIms;
            break;
        }

        return ret;
    }

    /**
     * Converts a sync attribute bit set into an Android type code. The ATTR_PREFERRED bit marks the
     * primary value and is masked off first, so 0x88 and 0x08 both give 1 for the field stored in
     * _emails.
     * For the IM field only the low 16 bits are looked at, because getImData reads the protocol
     * from the high bits (IM_PROTOCOL_MASK) of the same value.
     */
    private int getAndroidAttribute(int a_Field, int a_Attribute) {
        final int withoutPrimary = a_Attribute & ~Contact.ATTR_PREFERRED;

        switch (a_Field) {
        case Contact.EMAIL:
            switch (withoutPrimary) {
            case Contact.ATTR_HOME:
                return 1;
            case Contact.ATTR_MOBILE:
                return 4;
            case Contact.ATTR_OTHER:
                return 3;
            case Contact.ATTR_WORK:
                return 2;
            case Contact.ATTR_CUSTOM:
                return 0;
            default:
                return 0;
            }
        case Contact.TEL:
            switch (withoutPrimary) {
            case Contact.ATTR_ASST:
                return 19;
            case Contact.ATTR_AUTO:
                return 9;
            case Contact.ATTR_HOME:
                return 1;
            // Several phone attributes are bit combinations without a named constant here. Each
            // must mirror getAttributeFromType so a value keeps its type on the round trip; for
            // example, 12 maps to type 5, and type 5 maps back to 12.
            case 12:
                return 5;
            case Contact.ATTR_MOBILE:
                return 2;
            case Contact.ATTR_OTHER:
                return 7;
            case 36:
                return 13;
            case Contact.ATTR_PAGER:
                return 6;
            case Contact.ATTR_WORK:
                return 3;
            case 516:
                return 4;
            case 528:
                return 17;
            case 576:
                return 18;
            case Contact.ATTR_ISDN:
                return 11;
            case Contact.ATTR_CALLBACK:
                return 8;
            case Contact.ATTR_MAIN:
                return 12;
            case 4608:
                return 10;
            case Contact.ATTR_RADIO:
                return 14;
            case Contact.ATTR_TELEX:
                return 15;
            case Contact.ATTR_TTYTDD:
                return 16;
            case Contact.ATTR_MMS:
                return 20;
            case Contact.ATTR_CUSTOM:
                return 0;
            default:
                return 0;
            }
        case ContactEx.IM:
            switch (withoutPrimary & 0xFFFF) {
            case Contact.ATTR_HOME:
                return 1;
            case Contact.ATTR_OTHER:
                return 3;
            case Contact.ATTR_WORK:
                return 2;
            default:
                return 0;
            }
        case Contact.ADDR:
            switch (withoutPrimary) {
            case Contact.ATTR_HOME:
                return 1;
            case Contact.ATTR_OTHER:
                return 3;
            case Contact.ATTR_WORK:
                return 2;
            case Contact.ATTR_CUSTOM:
                return 0;
            }
            // unmatched address attributes continue with the URL mapping
        case Contact.URL:
            switch (withoutPrimary) {
            case 1:
                return 1;
            case Contact.ATTR_BLOG:
                return 2;
            case Contact.ATTR_PROFILE:
                return 3;
            case Contact.ATTR_HOME:
                return 4;
            case Contact.ATTR_FTP:
                return 6;
            case Contact.ATTR_OTHER:
                return 7;
            case Contact.ATTR_WORK:
                return 5;
            }
            break;
        default:
            return 0;
        }
        return 0;
    }

    /**
     * Reverses getAndroidAttribute. It is applied to rows read from the provider so IFields can
     * accept or reject them, and getAttributes also uses it to report them. It never sets
     * ATTR_PREFERRED; getAttributes adds that bit from IsPrimary. Types matched by no table return
     * 0.
     */
    private int getAttributeFromType(int a_Field, int a_AndroidType) {
        switch (a_Field) {
        case Contact.EMAIL:
            switch (a_AndroidType) {
            case 0:
                return Contact.ATTR_CUSTOM;
            case 1:
                return Contact.ATTR_HOME;
            case 2:
                return Contact.ATTR_WORK;
            case 3:
                return Contact.ATTR_OTHER;
            case 4:
                return Contact.ATTR_MOBILE;
            default:
                return 0;
            }
        case Contact.TEL:
            switch (a_AndroidType) {
            case 0:
                return Contact.ATTR_CUSTOM;
            case 1:
                return Contact.ATTR_HOME;
            case 2:
                return Contact.ATTR_MOBILE;
            case 3:
                return Contact.ATTR_WORK;
            case 4:
                return 516;
            case 5:
                return 12;
            case 6:
                return Contact.ATTR_PAGER;
            case 7:
                return Contact.ATTR_OTHER;
            case 8:
                return Contact.ATTR_CALLBACK;
            case 9:
                return Contact.ATTR_AUTO;
            case 10:
                return 4608;
            case 11:
                return Contact.ATTR_ISDN;
            case 12:
                return Contact.ATTR_MAIN;
            case 13:
                return 36;
            case 14:
                return Contact.ATTR_RADIO;
            case 15:
                return Contact.ATTR_TELEX;
            case 16:
                return Contact.ATTR_TTYTDD;
            case 17:
                return 528;
            case 18:
                return 576;
            case 19:
                return Contact.ATTR_ASST;
            case 20:
                return Contact.ATTR_MMS;
            default:
                return 0;
            }
        case Contact.ADDR:
            switch (a_AndroidType) {
            case 0:
                return Contact.ATTR_CUSTOM;
            case 1:
                return Contact.ATTR_HOME;
            case 2:
                return Contact.ATTR_WORK;
            case 3:
                return Contact.ATTR_OTHER;
            }
            // unmatched address types continue with the URL mapping
        case Contact.URL:
            switch (a_AndroidType) {
            case 1:
                return 1;
            case 2:
                return Contact.ATTR_BLOG;
            case 3:
                return Contact.ATTR_PROFILE;
            case 4:
                return Contact.ATTR_HOME;
            case 5:
                return Contact.ATTR_WORK;
            case 6:
                return Contact.ATTR_FTP;
            case 7:
                return Contact.ATTR_OTHER;
            }
            // unmatched types continue with the organization mapping
        case Contact.ORG:
            // Because of the chained cases, a URL row of type 0 finds no URL case, reaches this
            // table and gets ATTR_CUSTOM.
            switch (a_AndroidType) {
            case 0:
                return Contact.ATTR_CUSTOM;
            case 1:
                return Contact.ATTR_WORK;
            case 2:
                return Contact.ATTR_OTHER;
            }
            // unmatched types continue with the nickname mapping
        case Contact.NICKNAME:
            switch (a_AndroidType) {
            case 0:
                return Contact.ATTR_CUSTOM;
            case 1:
                return 1;
            case 2:
                return Contact.ATTR_OTHERNAME;
            case 3:
                return Contact.ATTR_MAIDENNAME;
            case 4:
                return Contact.ATTR_SHORTNAME;
            case 5:
                return Contact.ATTR_INITIALS;
            }
            break;
        default:
            return 0;
        }
        return 0;
    }

    /**
     * Fill TImData from string.
     */
    private TImData getImData(int a_Attribute, String a_Value) {
        TImData ret;
        // The device factory chooses one of two encodings for all contacts. In the old one the
        // protocol travels as a text prefix before the first colon: "JABBER:bob" gives Value "bob"
        // with PROTOCOL_JABBER, "Foo:bob" gives PROTOCOL_CUSTOM with CustomLabel "Foo", and both
        // ":bob" and "bob" give Value "bob" with protocol -1. In the new one the value is kept
        // whole and the protocol comes from the IM_PROTOCOL_MASK bits of a_Attribute.
        if (DeviceFactory.getInstance().oldEncoding()) {
            final int index = a_Value.indexOf(':');
            if (index != -1) {
                ret = new TImData(a_Value.substring(index + 1));
            } else {
                ret = new TImData(a_Value);
            }

            if (index > 0) {
                final String protocol = a_Value.substring(0, index);

                if (protocol.equalsIgnoreCase("AIM")) {
                    ret.AndroidProtocol = Im.PROTOCOL_AIM;
                } else if (protocol.equalsIgnoreCase("GTALK")) {
                    ret.AndroidProtocol = Im.PROTOCOL_GOOGLE_TALK;
                } else if (protocol.equalsIgnoreCase("ICQ")) {
                    ret.AndroidProtocol = Im.PROTOCOL_ICQ;
                } else if (protocol.equalsIgnoreCase("JABBER")) {
                    ret.AndroidProtocol = Im.PROTOCOL_JABBER;
                } else if (protocol.equalsIgnoreCase("MSN")) {
                    ret.AndroidProtocol = Im.PROTOCOL_MSN;
                } else if (protocol.equalsIgnoreCase("QQ")) {
                    ret.AndroidProtocol = Im.PROTOCOL_QQ;
                } else if (protocol.equalsIgnoreCase("SKYPE")) {
                    ret.AndroidProtocol = Im.PROTOCOL_SKYPE;
                } else if (protocol.equalsIgnoreCase("YMSGR")) {
                    ret.AndroidProtocol = Im.PROTOCOL_YAHOO;
                } else {
                    ret.AndroidProtocol = Im.PROTOCOL_CUSTOM;
                    ret.CustomLabel = protocol;
                }
            } else {
                // setString stores this -1 as the string "-1" in Data2. Being non-null, that
                // string passes the insert check in update and is written to Im.PROTOCOL by create
                // and update.
                ret.AndroidProtocol = -1;
            }
        } else {
            // Only the protocol bits are read here. setString gets the IM type separately from
            // getAndroidAttribute on the same attribute value.
            final int protocol = a_Attribute & ContactEx.IM_PROTOCOL_MASK;

            ret = new TImData(a_Value);

            switch (protocol) {
            case ContactEx.IM_ATTR_NETMEETING:
                ret.AndroidProtocol = Im.PROTOCOL_NETMEETING;
                break;
            case ContactEx.IM_ATTR_AIM:
                ret.AndroidProtocol = Im.PROTOCOL_AIM;
                break;
            case ContactEx.IM_ATTR_ICQ:
                ret.AndroidProtocol = Im.PROTOCOL_ICQ;
                break;
            case ContactEx.IM_ATTR_JABBER:
                ret.AndroidProtocol = Im.PROTOCOL_JABBER;
                break;
            case ContactEx.IM_ATTR_MSN:
                ret.AndroidProtocol = Im.PROTOCOL_MSN;
                break;
            case ContactEx.IM_ATTR_YAHOO:
                ret.AndroidProtocol = Im.PROTOCOL_YAHOO;
                break;
            case ContactEx.IM_ATTR_GOOGLE_TALK:
                ret.AndroidProtocol = Im.PROTOCOL_GOOGLE_TALK;
                break;
            case ContactEx.IM_ATTR_QQ:
                ret.AndroidProtocol = Im.PROTOCOL_QQ;
                break;
            case ContactEx.IM_ATTR_SKYPE:
                ret.AndroidProtocol = Im.PROTOCOL_SKYPE;
                break;
            default:
                ret.AndroidProtocol = -1;
                break;
            }
        }

        return ret;
    }

    /**
     * Builds the sync attribute of a stored IM row. The IM type contributes ATTR_HOME, ATTR_WORK
     * or ATTR_OTHER, and, in the new encoding only, the protocol adds its IM_ATTR_ bit. a_Protocol
     * must be null or a decimal number, otherwise Integer.parseInt throws NumberFormatException.
     * Netmeeting rows come back with the MSN bit, which getImData turns into PROTOCOL_MSN on the
     * way in. update also uses the result as the key of its per-kind IM counter.
     */
    private int getAttributeFromTypeAndProtocol(int a_AndroidType, String a_Protocol) {
        int attribute = 0;

        // Type
        switch (a_AndroidType) {
        case Im.TYPE_HOME:
            attribute = Contact.ATTR_HOME;
            break;
        case Im.TYPE_WORK:
            attribute = Contact.ATTR_WORK;
            break;
        case Im.TYPE_OTHER:
            attribute = Contact.ATTR_OTHER;
            break;
        }

        // protocol
        if (a_Protocol != null && !DeviceFactory.getInstance().oldEncoding()) {
            final int protocolId = Integer.parseInt(a_Protocol);

            switch (protocolId) {
            case Im.PROTOCOL_AIM:
                attribute |= ContactEx.IM_ATTR_AIM;
                break;
            case Im.PROTOCOL_MSN:
                attribute |= ContactEx.IM_ATTR_MSN;
                break;
            case Im.PROTOCOL_YAHOO:
                attribute |= ContactEx.IM_ATTR_YAHOO;
                break;
            case Im.PROTOCOL_SKYPE:
                attribute |= ContactEx.IM_ATTR_SKYPE;
                break;
            case Im.PROTOCOL_QQ:
                attribute |= ContactEx.IM_ATTR_QQ;
                break;
            case Im.PROTOCOL_GOOGLE_TALK:
                attribute |= ContactEx.IM_ATTR_GOOGLE_TALK;
                break;
            case Im.PROTOCOL_ICQ:
                attribute |= ContactEx.IM_ATTR_ICQ;
                break;
            case Im.PROTOCOL_JABBER:
                attribute |= ContactEx.IM_ATTR_JABBER;
                break;
            case Im.PROTOCOL_NETMEETING:
                attribute |= ContactEx.IM_ATTR_MSN;
                break;
            }
        }

        return attribute;
    }

    /**
     * Builds the old-encoding prefix, which always ends in a colon, as the reverse of the parsing
     * in getImData. A custom protocol gives its label plus ":", MSN and Netmeeting both give
     * "MSN:", and a null or unlisted code gives ":". An entry with protocol "-1" and no label
     * therefore reads back as ":bob", and getImData then parses that as no protocol.
     */
    private String getProtocolName(String a_Protocol, String a_CustomLabel) {
        if (a_Protocol != null) {
            final int protocolId = Integer.parseInt(a_Protocol);

            switch (protocolId) {
            case Im.PROTOCOL_CUSTOM:
                return a_CustomLabel == null ? ":" : a_CustomLabel + ":";
            case Im.PROTOCOL_AIM:
                return "AIM:";
            case Im.PROTOCOL_MSN:
            case Im.PROTOCOL_NETMEETING:
                return "MSN:";
            case Im.PROTOCOL_YAHOO:
                return "YMSGR:";
            case Im.PROTOCOL_SKYPE:
                return "SKYPE:";
            case Im.PROTOCOL_QQ:
                return "QQ:";
            case Im.PROTOCOL_GOOGLE_TALK:
                return "GTALK:";
            case Im.PROTOCOL_ICQ:
                return "ICQ:";
            case Im.PROTOCOL_JABBER:
                return "JABBER:";
            }
        }
        return ":";
    }

    /**
     * Writes a rebuilt array back into the field that getDataType reads. setData returns a new
     * array on every call, so skipping this step would lose the value just added.
     */
    private void setDataType(int a_Field, TDataType[] a_DataTypes) {
        switch (a_Field) {
        case Contact.ADDR:
            _address = a_DataTypes;
            break;
        case Contact.TEL:
            _phones = a_DataTypes;
            break;
        case Contact.EMAIL:
            _emails = a_DataTypes;
            break;
        case Contact.URL:
            mUrls = a_DataTypes;
            break;
        case ContactEx.IM:
            mIms = a_DataTypes;
            break;
        }
    }

    /**
     * The attributes of entry a_Index come from its type through getAttributeFromType, or for IM
     * from type and protocol, with ATTR_PREFERRED added for a primary entry; for example, a
     * primary phone of type 3 gives ATTR_WORK | ATTR_PREFERRED. PHOTO reports PNG or JPEG from the
     * image bytes. Other fields, an index past the end and an empty photo give 0.
     */
    @Override
    public int getAttributes(int a_Field, int a_Index) {
        int attributes = 0;
        TDataType[] dataType = null;
        switch (a_Field) {
        case Contact.ADDR:
        case Contact.TEL:
        case Contact.EMAIL:
        case Contact.URL:
            dataType = getDataType(a_Field);
            if (dataType != null && dataType.length > a_Index) {
                attributes = getAttributeFromType(a_Field, dataType[a_Index].Type);
                if (dataType[a_Index].IsPrimary) {
                    attributes |= Contact.ATTR_PREFERRED;
                }
            }
            break;
        case ContactEx.IM:
            dataType = getDataType(a_Field);
            if (dataType != null && dataType.length > a_Index) {
                attributes = getAttributeFromTypeAndProtocol(dataType[a_Index].Type,
                        dataType[a_Index].Data2);
                if (dataType[a_Index].IsPrimary) {
                    attributes |= Contact.ATTR_PREFERRED;
                }
            }
            break;
        case Contact.PHOTO:
            if (_photoData != null && _photoData.length > 0) {
                if (isPngPhoto()) {
                    attributes = Contact.ATTR_PNG;
                } else {
                    attributes = Contact.ATTR_JPEG;
                }
            }
            break;
        }

        return attributes;
    }

    /**
     * Compares the first eight bytes of the photo with a fixed signature. Data that is null or
     * shorter than eight bytes never matches, so getAttributes reports ATTR_JPEG for any non-empty
     * photo that fails the check.
     */
    private boolean isPngPhoto() {
        return _photoData != null && (_photoData.length >= 8)
                && (_photoData[0] == (byte) 0x89)
                && (_photoData[1] == (byte) 0x50)
                && (_photoData[2] == (byte) 0x4e)
                && (_photoData[3] == (byte) 0x47)
                && (_photoData[4] == (byte) 0x0d)
                && (_photoData[5] == (byte) 0x0a)
                && (_photoData[6] == (byte) 0x1a)
                && (_photoData[7] == (byte) 0x0a);
    }

    /**
     * Return the set of all non-empty fields.
     */
    @Override
    public int[] getFields() {
        // The array is sized for the worst case. Each non-empty field adds its code in a fixed
        // order, and at most 16 codes can be added against the 17 slots of _supportedFields, so
        // pos never runs past the end.
        int[] fields = new int[_supportedFields.length];
        int pos = 0;

        // On ne déclare que les fields qui ont une valeur vailde !

        if (_formattedName != null && _formattedName.length() > 0) {
            fields[pos++] = Contact.FORMATTED_NAME;
        }

        if (mName != null) {
            fields[pos++] = Contact.NAME;
        }

        if (mNickname != null && mNickname.length() > 0) {
            fields[pos++] = Contact.NICKNAME;
        }

        if (_org != null && _org.length() > 0) {
            fields[pos++] = Contact.ORG;
        }
        if (_title != null && _title.length() > 0) {
            fields[pos++] = Contact.TITLE;
        }

        if (_phones != null && _phones.length > 0) {
            fields[pos++] = Contact.TEL;
        }

        if (_emails != null && _emails.length > 0) {
            fields[pos++] = Contact.EMAIL;
        }

        if (mIms != null && mIms.length > 0) {
            fields[pos++] = ContactEx.IM;
        }

        if (_note != null && _note.length() > 0) {
            fields[pos++] = Contact.NOTE;
        }

        if (_address != null && _address.length > 0) {
            fields[pos++] = Contact.ADDR;
        }

        if (mBirthday != null && mBirthday.length() > 0) {
            fields[pos++] = Contact.BIRTHDAY;
        }

        if (mAnniversary != null && mAnniversary.length() > 0) {
            fields[pos++] = Contact.ANNIVERSARY;
        }

        if (mUrls != null && mUrls.length > 0) {
            fields[pos++] = Contact.URL;
        }

        if (_photoData != null && _photoData.length > 0) {
            fields[pos++] = Contact.PHOTO;
        }

        if (mUid != null && mUid.length() > 0) {
            fields[pos++] = Contact.UID;
        }

        // X_FAVORITE is added every time, matching countValues, which always reports 1 for it
        // because the starred flag always holds a value.
        fields[pos++] = ContactEx.X_FAVORITE;

        // Copies the codes into an array of exact length. For a contact with a name, one phone and
        // nothing else, pos is 3 and the result is NAME, TEL, X_FAVORITE.
        if (pos < fields.length) {
            int[] tmp = new int[pos];
            for (int i = 0; i < tmp.length; i++)
                tmp[i] = fields[i];
            fields = tmp;
        }

        return fields;
    }

    /**
     * Give the number of item in this field for this Contact.
     *
     * @param a_Field
     *            Field to get
     * @return number of item found for this field.
     */
    @Override
    public int countValues(int a_Field) {
        // Multi-valued fields return their array length, and single-valued fields return 1 or 0
        // depending on whether the value is empty; an empty string counts as absent. Any field not
        // listed returns 0.
        int ret = 1;
        switch (a_Field) {
        case Contact.ADDR:
            ret = _address == null || _address.length == 0 ? 0 : _address.length;
            break;
        case Contact.TEL:
            ret = _phones == null || _phones.length == 0 ? 0 : _phones.length;
            break;
        case Contact.EMAIL:
            ret = _emails == null || _emails.length == 0 ? 0 : _emails.length;
            break;
        case Contact.BIRTHDAY:
            ret = mBirthday == null || mBirthday.length() == 0 ? 0 : 1;
            break;
        case Contact.PHOTO:
            ret = _photoData == null || _photoData.length == 0 ? 0 : 1;
            break;
        case Contact.NOTE:
            ret = _note == null || _note.length() == 0 ? 0 : 1;
            break;
        case Contact.REVISION:
            ret = _revision == null || _revision.length() == 0 ? 0 : 1;
            break;
        case Contact.TITLE:
            ret = _title == null || _title.length() == 0 ? 0 : 1;
            break;
        case Contact.UID:
            ret = mUid == null || mUid.length() == 0 ? 0 : 1;
            break;
        case ContactEx.IM:
            ret = mIms == null ? 0 : mIms.length;
            break;
        case Contact.URL:
            ret = mUrls == null ? 0 : mUrls.length;
            break;
        case Contact.FORMATTED_NAME:
            ret = _formattedName == null || _formattedName.length() == 0 ? 0 : 1;
            break;
        case Contact.NAME:
            ret = mName == null ? 0 : 1;
            break;
        case Contact.ANNIVERSARY:
            ret = mAnniversary == null || mAnniversary.length() == 0 ? 0 : 1;
            break;
        case Contact.NICKNAME:
            ret = mNickname == null || mNickname.length() == 0 ? 0 : 1;
            break;
        case Contact.ORG:
            ret = _org == null || _org.length() == 0 ? 0 : 1;
            break;
        case ContactEx.X_FAVORITE:
            ret = 1;
            break;
        default:
            ret = 0;
            break;
        }
        return ret;
    }

    /**
     * Return current Contact ID.
     *
     * @return raw contact id as a string.
     */
    @Override
    public String getId() {
        // Gives "-1" until the contact is created or loaded.
        return Long.toString(_rawContactId);
    }

    /**
     * Return UID of this contact, null or empty if not set.
     *
     * @return UID of this contact or <code>null</code>
     */
    @Override
    public String getUid() {
        return mUid;
    }

    /**
     * @return Raw contact version.
     */
    public int getRawContactVersion() {
        return mRawContactVersion;
    }

    /**
     * Only phones and emails pass through isSupportedFieldForAttribute here. IMs, addresses, URLs
     * and the single-valued fields are written whenever present. After the batch the new id is
     * taken from the first result, and the contact is added to the account's group through
     * setAsVisible.
     */
    public void create(IFields a_Fields) throws PIMException {
        // Index 0 of this list must stay the raw-contact insert. Every data insert below sets
        // RAW_CONTACT_ID by back reference to index 0, and the result handling reads res[0].
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        // RawContact
        ops.add(ContentProviderOperation.newInsert(_pimList
                .addCallerIsSyncAdapter(_pimList.getSyncAccountManager().getContactRawUri()))
                .withValue(RawContacts.STARRED, Integer.valueOf(mStarred)).build());

        // the Contacts
        if (mName != null) {
            ops.add(ContentProviderOperation.newInsert(_pimList.addCallerIsSyncAdapter(Data.CONTENT_URI))
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(StructuredName.FAMILY_NAME, mName.Data1)
                    .withValue(StructuredName.GIVEN_NAME, mName.Data2)
                    .withValue(StructuredName.MIDDLE_NAME, mName.Data3)
                    .withValue(StructuredName.PREFIX, mName.Data4)
                    .withValue(StructuredName.SUFFIX, mName.Data5)
                    .build());
        }

        if (mNickname != null) {
            ops.add(ContentProviderOperation.newInsert(_pimList.addCallerIsSyncAdapter(Data.CONTENT_URI))
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Nickname.NAME, mNickname).build());
        }

        // Organization and title share one row, written as TYPE_WORK. Either value alone is enough
        // to create the row.
        if (_org != null || _title != null) {
            ops.add(ContentProviderOperation.newInsert(_pimList.addCallerIsSyncAdapter(Data.CONTENT_URI))
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Organization.DATA, _org)
                    .withValue(CommonDataKinds.Organization.TITLE, _title)
                    .withValue(CommonDataKinds.Organization.TYPE,
                            Integer.valueOf(CommonDataKinds.Organization.TYPE_WORK))
                    .build());
        }

        if (_note != null) {
            ops.add(ContentProviderOperation.newInsert(_pimList.addCallerIsSyncAdapter(Data.CONTENT_URI))
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Note.NOTE, _note)
                    .build());
        }

        TDataType[] items = null;
        TDataType item = null;

        if (_phones != null) {
            items = _phones;
            for (int i = 0; i < items.length; i++) {
                item = items[i];
                // The phone type is turned back into a sync attribute so IFields can reject it. A
                // custom-typed number also needs a grouping field, as isSupportedFieldForAttribute
                // checks.
                if (isSupportedFieldForAttribute(a_Fields, Contact.TEL, getAttributeFromType(Contact.TEL, item.Type))) {
                    Builder builder = ContentProviderOperation
                            .newInsert(_pimList.addCallerIsSyncAdapter(Data.CONTENT_URI))
                            .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                            .withValue(Data.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(CommonDataKinds.Phone.NUMBER, item.Data1)
                            .withValue(CommonDataKinds.Phone.TYPE, item.Type)
                            .withValue(Data.IS_PRIMARY, item.IsPrimary ? 1 : 0)
                            .withValue(Data.IS_SUPER_PRIMARY, item.IsPrimary ? 1 : 0);

                    // DATA3 is set only for a non-empty label; otherwise the column is left out of
                    // the insert.
                    if (item.Label != null && item.Label.length() > 0) {
                        builder.withValue(Data.DATA3, item.Label);
                    }
                    ops.add(builder.build());
                }
            }
        }

        if (_emails != null) {
            items = _emails;
            for (int i = 0; i < items.length; i++) {
                item = items[i];
                if (isSupportedFieldForAttribute(a_Fields, Contact.EMAIL, getAttributeFromType(Contact.EMAIL, item.Type))) {
                    Builder builder = ContentProviderOperation
                            .newInsert(_pimList.addCallerIsSyncAdapter(Data.CONTENT_URI))
                            .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                            .withValue(Data.MIMETYPE, CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                            .withValue(CommonDataKinds.Email.DATA, item.Data1)
                            .withValue(CommonDataKinds.Email.TYPE, item.Type)
                            .withValue(Data.IS_PRIMARY, item.IsPrimary ? 1 : 0)
                            .withValue(Data.IS_SUPER_PRIMARY, item.IsPrimary ? 1 : 0);

                    if (item.Label != null && item.Label.length() > 0) {
                        builder.withValue(Data.DATA3, item.Label);
                    }
                    ops.add(builder.build());
                }
            }
        }

        if (mIms != null) {
            items = mIms;
            for (int i = 0; i < items.length; i++) {
                item = items[i];
                // Data2 holds the decimal protocol string produced by getImData and Data3 the
                // custom label. They go into PROTOCOL and CUSTOM_PROTOCOL without any IFields
                // check.
                ops.add(ContentProviderOperation.newInsert(_pimList.addCallerIsSyncAdapter(Data.CONTENT_URI))
                        .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                        .withValue(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE)
                        .withValue(Im.TYPE, Integer.valueOf(item.Type))
                        .withValue(Im.DATA, item.Data1)
                        .withValue(Im.PROTOCOL, item.Data2)
                        .withValue(Data.IS_PRIMARY, Integer.valueOf(item.IsPrimary ? 1 : 0))
                        .withValue(Data.IS_SUPER_PRIMARY, Integer.valueOf(item.IsPrimary ? 1 : 0))
                        .withValue(Im.CUSTOM_PROTOCOL, item.Data3).build());
            }
        }

        // Each address is written with its type and all seven parts, whatever components the peer
        // supports.
        if (_address != null) {
            items = _address;
            for (int i = 0; i < items.length; i++) {
                item = items[i];
                ops.add(ContentProviderOperation.newInsert(_pimList.addCallerIsSyncAdapter(Data.CONTENT_URI))
                        .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                        .withValue(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE)
                        .withValue(StructuredPostal.TYPE, Integer.valueOf(item.Type))
                        .withValue(StructuredPostal.POBOX, item.Data1)
                        .withValue(StructuredPostal.NEIGHBORHOOD, item.Data2)
                        .withValue(StructuredPostal.STREET, item.Data3)
                        .withValue(StructuredPostal.CITY, item.Data4)
                        .withValue(StructuredPostal.REGION, item.Data5)
                        .withValue(StructuredPostal.POSTCODE, item.Data6)
                        .withValue(StructuredPostal.COUNTRY, item.Data7)
                        .withValue(Data.IS_PRIMARY, Integer.valueOf(item.IsPrimary ? 1 : 0))
                        .withValue(Data.IS_SUPER_PRIMARY, Integer.valueOf(item.IsPrimary ? 1 : 0)).build());
            }
        }

        if (_photoData != null) {
            ops.add(ContentProviderOperation.newInsert(_pimList.addCallerIsSyncAdapter(Data.CONTENT_URI))
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE)
                    .withValue(Photo.PHOTO, _photoData)
                    .build());
        }

        // START_DATE receives the device-format text built by setDate.
        if (mBirthday != null) {
            ops.add(ContentProviderOperation.newInsert(_pimList.addCallerIsSyncAdapter(Data.CONTENT_URI))
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, CommonDataKinds.Event.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Event.START_DATE, mBirthday)
                    .withValue(CommonDataKinds.Event.TYPE,
                            Integer.valueOf(CommonDataKinds.Event.TYPE_BIRTHDAY))
                    .build());
        }

        if (mAnniversary != null) {
            ops.add(ContentProviderOperation.newInsert(_pimList.addCallerIsSyncAdapter(Data.CONTENT_URI))
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, CommonDataKinds.Event.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Event.START_DATE, mAnniversary)
                    .withValue(CommonDataKinds.Event.TYPE,
                            Integer.valueOf(CommonDataKinds.Event.TYPE_ANNIVERSARY)).build());
        }

        if (mUrls != null) {
            items = mUrls;
            for (int i = 0; i < items.length; i++) {
                item = items[i];
                ops.add(ContentProviderOperation.newInsert(_pimList.addCallerIsSyncAdapter(Data.CONTENT_URI))
                        .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                        .withValue(Data.MIMETYPE, Website.CONTENT_ITEM_TYPE)
                        .withValue(Website.URL, item.Data1)
                        .withValue(Website.TYPE, Integer.valueOf(item.Type))
                        .withValue(Data.IS_PRIMARY, Integer.valueOf(item.IsPrimary ? 1 : 0))
                        .withValue(Data.IS_SUPER_PRIMARY, Integer.valueOf(item.IsPrimary ? 1 : 0)).build());
            }
        }

        // Every exception, from the batch, from parsing the id, or the PIMException raised just
        // below for a missing URI, ends as a new PIMException with code 1.
        try {
            final ContentProviderResult[] res = _context.getContentResolver().applyBatch(
                    ContactsContract.AUTHORITY, ops);
            // A result for every operation means the whole batch ran. res[0] belongs to the
            // raw-contact insert, and the last segment of its URI is the new id; for example, a
            // URI ending in 57 gives _rawContactId 57.
            if (res != null && res.length == ops.size()) {
                _contactUri = res[0].uri;
                if (_contactUri == null) {
                    throw new PIMException("Can not create new contact", 1);
                }

                // Create contact ok, get contacts ID.
                _rawContactId = Long.parseLong(_contactUri.getLastPathSegment());

                // Set this contact as visible
                setAsVisible(_rawContactId);
            } else if (res != null && res.length > 1 && res[0].uri != null) {
                // the batch did not complete, delete the created contact
                deleteContact(_context, _pimList, Long.parseLong(res[0].uri.getLastPathSegment()));
            }
        } catch (Exception e) {
            throw new PIMException("Can not create new contact", 1);
        }
    }

    /**
     * Inserts a GroupMembership data row that links the raw contact to the account manager's group
     * id, then returns 1. It returns 0 without writing anything when there is no account or the
     * group id is -1. The insert runs outside create's batch, on the plain Data URI, and its
     * result is not checked.
     */
    private int setAsVisible(long a_RawContactId) {
        int ret = 0;
        long groupID = _pimList.getSyncAccountManager().getGroupId();
        if (_pimList.getSyncAccountManager().getAccount() == null || (groupID == -1)) {
            return 0;
        }
        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP", TAG + "Adding to visible group : " + groupID);

        ContentValues data = new ContentValues();
        data.put(GroupMembership.RAW_CONTACT_ID, Long.valueOf(a_RawContactId));
        data.put(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
        data.put(GroupMembership.GROUP_ROW_ID, Long.valueOf(groupID));
        _context.getContentResolver().insert(Data.CONTENT_URI, data);

        ret = 1;
        return ret;
    }

    /**
     * Compares the stored data rows of this raw contact with the in-memory values and applies one
     * batch. One pass over the rows updates rows that differ, deletes rows whose value is gone,
     * and records what matched: done_ flags for single-valued kinds, supportedTypes for paired
     * phone, email, IM and URL entries, and TDataId entries for addresses. The insert phase then
     * adds every unmatched value and deletes leftover address rows. With no readable rows it calls
     * create, which makes a new raw contact.
     */
    public void update(IFields a_Fields) throws PIMException {
        // Field which are updated
        boolean done_nickname = false;
        boolean done_organization = false;
        boolean done_note = false;
        boolean done_name = false;
        boolean done_birthday = false;
        boolean done_anniversary = false;
        boolean done_photo = false;
        // Per-type counters that shadow the static tables of the same names. The nth stored row of
        // a type is paired with the nth in-memory entry of that type; with two stored rows of one
        // phone type, the first is compared with getPhoneNumber(type, 0) and the second with index
        // 1.
        final Map<Integer, Integer> phoneTypes = new HashMap<Integer, Integer>(BContact.phoneTypes.length);
        final Map<Integer, Integer> emailTypes = new HashMap<Integer, Integer>(BContact.emailTypes.length);
        final Map<Integer, Integer> imTypes = new HashMap<Integer, Integer>(BContact.imTypes.length);
        final Map<Integer, Integer> urlTypes = new HashMap<Integer, Integer>(BContact.urlTypes.length);
        // Flags for which of the seven address parts and five name parts the peer supports.
        // Unsupported parts are neither compared nor overwritten on an existing row. The arrays
        // must have at least seven and five elements.
        boolean[] addr_sup_comps = a_Fields.getSupportedComponents(Contact.ADDR);
        boolean[] name_sup_comps = a_Fields.getSupportedComponents(Contact.NAME);

        // Reads every data row of this raw contact, with all columns, in provider order.
        Cursor oldCont = _context.getContentResolver().query(
                _pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI), null,
                "raw_contact_id=?", new String[] { String.valueOf(_rawContactId) }, null);
        // A null cursor or an empty one is treated as a contact whose data is gone, so the contact
        // is rebuilt with create, which assigns a new _rawContactId.
        if (oldCont == null) {
            create(a_Fields);
        } else if (!oldCont.moveToFirst()) {
            oldCont.close();
            create(a_Fields);
        } else {
            // Holds the in-memory entries already paired with a stored row; the insert phase skips
            // these.
            final ArrayList<TDataType> supportedTypes = new ArrayList<TDataType>(oldCont.getCount());
            // Holds the stored address rows with their match state, for the address insert pass
            // and the delete pass.
            ArrayList<TDataId> dataIds = new ArrayList<TDataId>(4);
            // Every change is queued here, and all of them are applied in one applyBatch call at
            // the end.
            final ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

            // When the device does not support birthdays or anniversaries, the flag starts true, so
            // those rows are left alone and no such value is inserted.
            done_birthday = !_pimList.getIAndroidDevice().supportField(Contact.BIRTHDAY);
            done_anniversary = !_pimList.getIAndroidDevice().supportField(Contact.ANNIVERSARY);

            do {
                // The MIME type routes each row. Event rows reach the birthday and anniversary
                // branch at the bottom only while one of the two is still undone. Every other
                // kind, and events after both are done, enter the "check others" branch, where the
                // multi-valued kinds are handled and anything else is ignored.
                String mimetype = oldCont.getString(oldCont.getColumnIndex(Data.MIMETYPE));

                if (!done_organization
                        && CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimetype)) {
                    long dataId = oldCont.getLong(oldCont.getColumnIndex(BaseColumns._ID));
                    int type = oldCont.getInt(oldCont.getColumnIndex(CommonDataKinds.Organization.TYPE));

                    // hasAttributes false means IFields does not filter organizations by type, so
                    // every organization row qualifies.
                    if (!a_Fields.hasAttributes(Contact.ORG)
                            || a_Fields.isSupported(Contact.ORG, getAttributeFromType(Contact.ORG, type))) {
                        if (_org == null && _title == null) {
                            operationList.add(ContentProviderOperation.newDelete(
                                    _pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                            ContactsContract.Data.CONTENT_URI, dataId))).build());
                            done_organization = true;
                        } else {
                            String curOrg = oldCont.getString(oldCont
                                    .getColumnIndex(CommonDataKinds.Organization.DATA));
                            String curTitle = oldCont.getString(oldCont
                                    .getColumnIndex(CommonDataKinds.Organization.TITLE));

                            // The row is rewritten when either part differs; null equals only
                            // null, so clearing _org while keeping _title still updates the row.
                            // Only the first qualifying row is handled, and later organization
                            // rows are ignored once done_organization is set.
                            if (((_org != null || curOrg != null) && (curOrg == null || !curOrg.equals(_org)))
                                    || ((_title != null || curTitle != null) && (curTitle == null || !curTitle
                                            .equals(_title)))) {
                                operationList.add(ContentProviderOperation
                                        .newUpdate(_pimList.addCallerIsSyncAdapter(ContentUris
                                                .withAppendedId(Data.CONTENT_URI, dataId)))
                                        .withValue(CommonDataKinds.Organization.DATA, _org)
                                        .withValue(CommonDataKinds.Organization.TITLE, _title)
                                        .withValue(CommonDataKinds.Organization.TYPE,
                                                Integer.valueOf(CommonDataKinds.Organization.TYPE_WORK)).build());
                            }
                            done_organization = true;
                        }
                    }
                } else if (!done_nickname
                        && CommonDataKinds.Nickname.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimetype)
                        && a_Fields.isSupported(Contact.NICKNAME, Contact.ATTR_NONE)) {
                    // A row is rewritten when the nickname text differs and deleted when mNickname
                    // is null. A deletion leaves done_nickname false, so every further accepted
                    // nickname row is deleted too.
                    long dataId = oldCont.getLong(oldCont.getColumnIndex(BaseColumns._ID));
                    int type = oldCont.getInt(oldCont.getColumnIndex(CommonDataKinds.Nickname.TYPE));

                    if (!a_Fields.hasAttributes(Contact.NICKNAME)
                            || a_Fields.isSupported(Contact.NICKNAME, getAttributeFromType(Contact.NICKNAME, type))) {
                        if (mNickname != null) {
                            String curNickName = oldCont.getString(oldCont
                                    .getColumnIndex(CommonDataKinds.Nickname.NAME));
                            if (curNickName == null || !curNickName.equals(mNickname)) {
                                // NickName are different
                                operationList.add(ContentProviderOperation
                                        .newUpdate(_pimList.addCallerIsSyncAdapter(ContentUris
                                                .withAppendedId(Data.CONTENT_URI, dataId)))
                                        .withValue(CommonDataKinds.Nickname.NAME, mNickname).build());
                            }
                            done_nickname = true;
                        } else {
                            operationList.add(ContentProviderOperation
                                    .newDelete(_pimList.addCallerIsSyncAdapter(ContentUris
                                            .withAppendedId(Data.CONTENT_URI, dataId))).build());
                        }
                    }
                } else if (!done_note
                        && CommonDataKinds.Note.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimetype)
                        && a_Fields.isSupported(Contact.NOTE, Contact.ATTR_NONE)) {
                    // With _note null every note row is deleted. Otherwise the first note row is
                    // updated if its text differs, and later note rows are left unchanged.
                    long dataId = oldCont.getLong(oldCont.getColumnIndex(BaseColumns._ID));
                    if (_note != null) {
                        String note = oldCont.getString(oldCont.getColumnIndex(CommonDataKinds.Note.NOTE));
                        if (note == null || !note.equals(_note)) {
                            operationList.add(ContentProviderOperation
                                    .newUpdate(_pimList.addCallerIsSyncAdapter(ContentUris
                                            .withAppendedId(Data.CONTENT_URI, dataId)))
                                    .withValue(CommonDataKinds.Note.NOTE, _note).build());
                        }
                        done_note = true;
                    } else {
                        operationList.add(ContentProviderOperation
                                .newDelete(_pimList.addCallerIsSyncAdapter(ContentUris
                                        .withAppendedId(Data.CONTENT_URI, dataId))).build());
                    }
                } else if (!done_name && StructuredName.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimetype)) {
                    // With mName null every structured-name row is deleted. Otherwise only the
                    // first row is compared and updated, and later name rows are ignored.
                    long dataId = oldCont.getLong(oldCont.getColumnIndex(BaseColumns._ID));
                    if (mName != null) {
                        // Check if name are different
                        String curFamilyName = oldCont
                                .getString(oldCont.getColumnIndex(StructuredName.FAMILY_NAME));
                        String curGivenName = oldCont
                                .getString(oldCont.getColumnIndex(StructuredName.GIVEN_NAME));
                        String curMiddleName = oldCont
                                .getString(oldCont.getColumnIndex(StructuredName.MIDDLE_NAME));
                        String curPrefixName = oldCont
                                .getString(oldCont.getColumnIndex(StructuredName.PREFIX));
                        String curSuffixName = oldCont
                                .getString(oldCont.getColumnIndex(StructuredName.SUFFIX));

                        // A part counts as changed only when the peer supports it and the values
                        // differ, with null equal only to null. For example, a stored given name
                        // "Ann" against a null in-memory given name is a change, and the update
                        // writes null into GIVEN_NAME.
                        if ((name_sup_comps[0] && ((mName.Data1 != null || curFamilyName != null) && (curFamilyName == null || !curFamilyName
                                .equals(mName.Data1))))
                                || (name_sup_comps[1] && ((mName.Data2 != null || curGivenName != null) && (curGivenName == null || !curGivenName
                                        .equals(mName.Data2))))
                                || (name_sup_comps[2] && ((mName.Data3 != null || curMiddleName != null) && (curMiddleName == null || !curMiddleName
                                        .equals(mName.Data3))))
                                || (name_sup_comps[3] && ((mName.Data4 != null || curPrefixName != null) && (curPrefixName == null || !curPrefixName
                                        .equals(mName.Data4))))
                                || (name_sup_comps[4] && ((mName.Data5 != null || curSuffixName != null) && (curSuffixName == null || !curSuffixName
                                        .equals(mName.Data5))))) {
                            // The update writes every supported part, not just the changed ones,
                            // and leaves the unsupported parts as stored.
                            final Builder builder = ContentProviderOperation
                                    .newUpdate(_pimList.addCallerIsSyncAdapter(ContentUris
                                            .withAppendedId(Data.CONTENT_URI, dataId)));

                            if (name_sup_comps[0]) {
                                builder.withValue(StructuredName.FAMILY_NAME, mName.Data1);
                            }

                            if (name_sup_comps[1]) {
                                builder.withValue(StructuredName.GIVEN_NAME, mName.Data2);
                            }

                            if (name_sup_comps[2]) {
                                builder.withValue(StructuredName.MIDDLE_NAME, mName.Data3);
                            }

                            if (name_sup_comps[3]) {
                                builder.withValue(StructuredName.PREFIX, mName.Data4);
                            }

                            if (name_sup_comps[4]) {
                                builder.withValue(StructuredName.SUFFIX, mName.Data5);
                            }

                            operationList.add(builder.build());
                        }

                        done_name = true;
                    } else {
                        operationList.add(ContentProviderOperation
                                .newDelete(_pimList.addCallerIsSyncAdapter(ContentUris
                                        .withAppendedId(Data.CONTENT_URI, dataId))).build());
                    }
                } else if (!done_photo && Photo.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimetype)
                        && a_Fields.isSupported(Contact.PHOTO, Contact.ATTR_NONE)) {
                    // The photo row is rewritten whenever a photo is present, without comparing
                    // bytes. With no photo every photo row is deleted.
                    long dataId = oldCont.getLong(oldCont.getColumnIndex(BaseColumns._ID));
                    if (_photoData != null) {
                        operationList.add(ContentProviderOperation
                                .newUpdate(_pimList.addCallerIsSyncAdapter(ContentUris
                                        .withAppendedId(Data.CONTENT_URI, dataId)))
                                .withValue(Photo.PHOTO, _photoData).build());
                        done_photo = true;
                    } else {
                        operationList.add(ContentProviderOperation
                                .newDelete(_pimList.addCallerIsSyncAdapter(ContentUris
                                        .withAppendedId(Data.CONTENT_URI, dataId))).build());
                    }
                } else if ((done_birthday && done_anniversary)
                        || !CommonDataKinds.Event.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimetype)) {
                    // check others
                    if (Website.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimetype)) {
                        // Website rows whose type IFields rejects are still paired by type when
                        // URLs exist in memory; the supported-type and IFields checks only guard
                        // deletion.
                        long dataId = oldCont.getLong(oldCont.getColumnIndex(BaseColumns._ID));
                        TDataType curEntry = null;
                        int type;
                        String typeS = oldCont.getString(oldCont.getColumnIndex(Website.TYPE));
                        // An empty TYPE gets the same default as in loadOthers, so both passes
                        // pair rows by the same type.
                        if (typeS == null || typeS.length() == 0) {
                            // No type -> other
                            type = 7;
                        } else {
                            type = oldCont.getInt(oldCont.getColumnIndex(Website.TYPE));
                        }

                        // With URLs in memory the row is paired by type and occurrence. A paired
                        // row is rewritten if its URL (compared ignoring case) or its primary flag
                        // differs, and an unpaired row is deleted if its type is in the table and
                        // accepted by IFields. With no URLs in memory the same deletion rule
                        // applies to every row.
                        if (mUrls != null && mUrls.length > 0) {
                            // One or more url saved on contact, check if
                            // saved values are equals to values on Android
                            // contact
                            Integer android_type = new Integer(type);
                            Integer counter = urlTypes.get(android_type);
                            if (counter == null) {
                                counter = new Integer(1);
                            } else {
                                counter = new Integer(counter.intValue() + 1);
                            }
                            urlTypes.put(android_type, counter);
                            // getUrl returns null once the stored rows of this type outnumber the
                            // in-memory entries of that type, and the extra rows then fall to
                            // deletion.
                            curEntry = getUrl(type, counter.intValue() - 1);
                            if (curEntry != null) {
                                supportedTypes.add(curEntry);

                                String curData1 = oldCont.getString(oldCont.getColumnIndex(Website.URL));
                                boolean isPrimary = false;
                                int primaryInt = oldCont.getInt(oldCont.getColumnIndex(Data.IS_PRIMARY));
                                if (primaryInt == 1) {
                                    isPrimary = true;
                                }

                                // Equality ignores case, so a change only in letter case is not
                                // written back.
                                if (!(curData1 != null && curData1.equalsIgnoreCase(curEntry.Data1)
                                        && isPrimary == curEntry.IsPrimary)) {
                                    // Update item
                                    operationList.add(ContentProviderOperation
                                            .newUpdate(_pimList.addCallerIsSyncAdapter(ContentUris
                                                    .withAppendedId(Data.CONTENT_URI, dataId)))
                                            .withValue(Website.URL, curEntry.Data1)
                                            .withValue(Data.IS_PRIMARY, Integer.valueOf(curEntry.IsPrimary ? 1 : 0))
                                            .withValue(Data.IS_SUPER_PRIMARY, Integer.valueOf(curEntry.IsPrimary ? 1 : 0))
                                            .build());
                                }
                            } else if (mUrlSupportedTypes.get(type)
                                    && a_Fields.isSupported(Contact.URL, getAttributeFromType(Contact.URL, type))) {
                                operationList.add(ContentProviderOperation
                                        .newDelete(_pimList.addCallerIsSyncAdapter(ContentUris
                                                .withAppendedId(Data.CONTENT_URI, dataId))).build());
                            }
                        } else if (mUrlSupportedTypes.get(type)
                                && a_Fields.isSupported(Contact.URL, getAttributeFromType(Contact.URL, type))) {
                            operationList.add(ContentProviderOperation.newDelete(
                                    _pimList.addCallerIsSyncAdapter(ContentUris
                                            .withAppendedId(Data.CONTENT_URI, dataId))).build());
                        }
                    } else if (CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimetype)) {
                        // Phone rows go through the same type-and-occurrence pairing as websites,
                        // with the differences noted below.
                        long dataId = oldCont.getLong(oldCont.getColumnIndex(BaseColumns._ID));
                        TDataType curEntry = null;
                        int type;
                        String typeS = oldCont.getString(oldCont.getColumnIndex(CommonDataKinds.Phone.TYPE));
                        // A missing TYPE becomes the default chosen here only when the list
                        // manages empty phone types; otherwise the column is read as an int as is.
                        // loadOthers uses the same rule, so both passes compute the same type.
                        if (typeS != null && typeS.length() != 0 || !_pimList.mManageEmptyPhoneType) {
                            type = oldCont.getInt(oldCont.getColumnIndex(CommonDataKinds.Phone.TYPE));
                        } else {
                            // No type -> mobile
                            type = 2;
                        }

                        // A phone row whose mapped attribute is rejected is skipped entirely,
                        // neither paired nor deleted. Inside, the table check decides deletion
                        // only.
                        if (isSupportedFieldForAttribute(a_Fields, Contact.TEL, getAttributeFromType(Contact.TEL, type))) {
                            if (_phones != null && _phones.length > 0) {
                                // One or more phone number saved on contact,
                                // check if saved values are equals to values on
                                // Android contact
                                Integer android_type = new Integer(type);
                                Integer counter = phoneTypes.get(android_type);
                                if (counter == null) {
                                    counter = new Integer(1);
                                } else {
                                    counter = new Integer(counter.intValue() + 1);
                                }
                                phoneTypes.put(android_type, counter);
                                curEntry = getPhoneNumber(type, counter.intValue() - 1);
                                if (curEntry != null) {
                                    supportedTypes.add(curEntry);

                                    String curData1 = oldCont.getString(oldCont
                                            .getColumnIndex(CommonDataKinds.Phone.NUMBER));

                                    boolean isPrimary = false;
                                    int primaryInt = oldCont.getInt(oldCont.getColumnIndex(Data.IS_PRIMARY));
                                    if (primaryInt == 1) {
                                        isPrimary = true;
                                    }

                                    String label = oldCont.getString(oldCont.getColumnIndex(Data.DATA3));

                                    // The row matches when number (ignoring case), primary flag
                                    // and label all agree, with two null labels counting as equal.
                                    // Otherwise the number and both primary flags are rewritten,
                                    // plus the label when it is non-empty. TYPE is not written,
                                    // because pairing already required equal types.
                                    if (!(curData1 != null && curData1.equalsIgnoreCase(curEntry.Data1)
                                            && isPrimary == curEntry.IsPrimary && (((label == null && curEntry.Label == null)) || (label != null && label.equalsIgnoreCase(curEntry.Label))))) {
                                        // values are different, perform update
                                        // of values
                                        Builder builder = ContentProviderOperation
                                                .newUpdate(_pimList.addCallerIsSyncAdapter(ContentUris
                                                        .withAppendedId(Data.CONTENT_URI, dataId)))
                                                .withValue(CommonDataKinds.Phone.NUMBER, curEntry.Data1)
                                                .withValue(Data.IS_PRIMARY, curEntry.IsPrimary ? 1 : 0)
                                                .withValue(Data.IS_SUPER_PRIMARY, curEntry.IsPrimary ? 1 : 0);

                                        if (curEntry.Label != null && curEntry.Label.length() > 0) {
                                            builder.withValue(Data.DATA3, curEntry.Label);
                                        }

                                        operationList.add(builder.build());
                                    }
                                } else if (mPhoneSupportedTypes.get(type)) {
                                    // A stored number with no in-memory counterpart is deleted
                                    // only for types in the phone table.
                                    operationList.add(ContentProviderOperation
                                            .newDelete(_pimList.addCallerIsSyncAdapter(ContentUris
                                                    .withAppendedId(Data.CONTENT_URI, dataId))).build());
                                }
                            } else if (mPhoneSupportedTypes.get(type)) {
                                operationList.add(ContentProviderOperation.newDelete(
                                        _pimList.addCallerIsSyncAdapter(ContentUris
                                                .withAppendedId(Data.CONTENT_URI, dataId))).build());
                            }
                        }
                    } else if (CommonDataKinds.Email.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimetype)) {
                        // Email rows follow the phone rules, except that an empty TYPE always
                        // takes the default also used by loadOthers, and the label is compared
                        // through DATA3.
                        long dataId = oldCont.getLong(oldCont.getColumnIndex(BaseColumns._ID));
                        TDataType curEntry = null;
                        int type;
                        String typeS = oldCont.getString(oldCont.getColumnIndex(CommonDataKinds.Email.TYPE));
                        if (typeS == null || typeS.length() == 0) {
                            // No type -> other
                            type = 3;
                        } else {
                            type = oldCont.getInt(oldCont.getColumnIndex(CommonDataKinds.Email.TYPE));
                        }

                        if (isSupportedFieldForAttribute(a_Fields, Contact.EMAIL, getAttributeFromType(Contact.EMAIL, type))) {
                            if (_emails != null && _emails.length > 0) {
                                // One or more email saved on contact, check if
                                // saved values are equals to values on Android
                                // contact
                                Integer android_type = new Integer(type);
                                Integer counter = emailTypes.get(android_type);
                                if (counter == null) {
                                    counter = new Integer(1);
                                } else {
                                    counter = new Integer(counter.intValue() + 1);
                                }
                                emailTypes.put(android_type, counter);
                                curEntry = getEmail(type, counter.intValue() - 1);
                                if (curEntry != null) {
                                    supportedTypes.add(curEntry);

                                    String curData1 = oldCont.getString(oldCont
                                            .getColumnIndex(CommonDataKinds.Email.DATA));

                                    String curData3 = oldCont.getString(oldCont.getColumnIndex(Data.DATA3));

                                    boolean isPrimary = false;
                                    int primaryInt = oldCont.getInt(oldCont.getColumnIndex(Data.IS_PRIMARY));
                                    if (primaryInt == 1) {
                                        isPrimary = true;
                                    }

                                    if (!(curData1 != null && curData1.equalsIgnoreCase(curEntry.Data1)
                                            && isPrimary == curEntry.IsPrimary && (((curData3 == null && curEntry.Label == null)) || (curData3 != null && curData3.equalsIgnoreCase(curEntry.Label))))) {
                                        // values are different, perform update
                                        // of values
                                        Builder builder = ContentProviderOperation
                                                .newUpdate(_pimList.addCallerIsSyncAdapter(ContentUris
                                                        .withAppendedId(Data.CONTENT_URI, dataId)))
                                                .withValue(CommonDataKinds.Email.DATA, curEntry.Data1)
                                                .withValue(Data.IS_PRIMARY, curEntry.IsPrimary ? 1 : 0)
                                                .withValue(Data.IS_SUPER_PRIMARY, curEntry.IsPrimary ? 1 : 0);

                                        if (curEntry.Label != null && curEntry.Label.length() > 0) {
                                            builder.withValue(Data.DATA3, curEntry.Label);
                                        }

                                        operationList.add(builder.build());
                                    }
                                } else if (mEmailSupportedTypes.get(type)) {
                                    operationList.add(ContentProviderOperation
                                            .newDelete(_pimList.addCallerIsSyncAdapter(ContentUris
                                                    .withAppendedId(Data.CONTENT_URI, dataId))).build());
                                }
                            } else if (mEmailSupportedTypes.get(type)) {
                                operationList.add(ContentProviderOperation.newDelete(
                                        _pimList.addCallerIsSyncAdapter(ContentUris
                                                .withAppendedId(Data.CONTENT_URI, dataId))).build());
                            }
                        }
                    } else if (Im.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimetype)) {
                        // IM rows are counted per type-and-protocol attribute, but getIm looks
                        // them up by type and exact protocol string. Two stored rows of one type
                        // and protocol therefore pair with the first and second in-memory entries
                        // of that type and protocol. TYPE is read without an empty-type default,
                        // as in loadOthers.
                        long dataId = oldCont.getLong(oldCont.getColumnIndex(BaseColumns._ID));
                        TDataType curEntry = null;
                        int type = oldCont.getInt(oldCont.getColumnIndex(Im.TYPE));
                        String protocol = oldCont.getString(oldCont.getColumnIndex(Im.PROTOCOL));

                        if (mIms != null && mIms.length > 0) {
                            // One or more ims saved on contact, check
                            // if saved values are equals to values on
                            // Android contact
                            Integer android_type = new Integer(getAttributeFromTypeAndProtocol(type, protocol));
                            Integer counter = imTypes.get(android_type);
                            if (counter == null) {
                                counter = new Integer(1);
                            } else {
                                counter = new Integer(counter.intValue() + 1);
                            }
                            imTypes.put(android_type, counter);

                            curEntry = getIm(type, protocol, counter.intValue() - 1);

                            if (curEntry != null) {
                                supportedTypes.add(curEntry);

                                String curData1 = oldCont.getString(oldCont.getColumnIndex(Im.DATA));

                                String curCustomProtocol = oldCont.getString(oldCont
                                        .getColumnIndex(Im.CUSTOM_PROTOCOL));

                                boolean isPrimary = false;
                                int primaryInt = oldCont.getInt(oldCont.getColumnIndex(Data.IS_PRIMARY));
                                if (primaryInt == 1) {
                                    isPrimary = true;
                                }

                                // A paired row is rewritten unless address (ignoring case),
                                // protocol string, custom label and primary flag all agree. A
                                // stored row with a null protocol never counts as unchanged.
                                if (!(curData1 != null && curData1.equalsIgnoreCase(curEntry.Data1)
                                        && (protocol != null && protocol.equals(curEntry.Data2)) && ((curCustomProtocol != null && curCustomProtocol
                                        .equals(curEntry.Data3)) || (curCustomProtocol == null && curEntry.Data3 == null)) && isPrimary == curEntry.IsPrimary)) {
                                    // values are different, perform update
                                    // of values
                                    operationList.add(ContentProviderOperation
                                            .newUpdate(_pimList.addCallerIsSyncAdapter(ContentUris
                                                    .withAppendedId(Data.CONTENT_URI, dataId)))
                                            .withValue(Im.DATA, curEntry.Data1)
                                            .withValue(Im.PROTOCOL, curEntry.Data2)
                                            .withValue(Data.IS_PRIMARY, Integer.valueOf(curEntry.IsPrimary ? 1 : 0))
                                            .withValue(Data.IS_SUPER_PRIMARY, Integer.valueOf(curEntry.IsPrimary ? 1 : 0))
                                            .withValue(Im.CUSTOM_PROTOCOL, curEntry.Data3)
                                            .build());
                                }
                            } else if (mImSupportedTypes.get(type)
                                    && a_Fields.isSupported(ContactEx.IM, getAttributeFromTypeAndProtocol(type, protocol))) {
                                operationList.add(ContentProviderOperation.newDelete(
                                        _pimList.addCallerIsSyncAdapter(ContentUris
                                                .withAppendedId(Data.CONTENT_URI, dataId))).build());
                            }
                        } else if (mImSupportedTypes.get(type)
                                && a_Fields.isSupported(ContactEx.IM, getAttributeFromTypeAndProtocol(type, protocol))) {
                            operationList.add(ContentProviderOperation.newDelete(
                                    _pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                            Data.CONTENT_URI, dataId))).build());
                        }
                    } else if (StructuredPostal.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimetype)) {
                        // Addresses are matched by content, not by position. The row pairs with
                        // the first unused in-memory address of the same type whose supported
                        // parts all equal the row's, and that address is marked Used. Every row,
                        // matched or not, is recorded in dataIds for the later passes. With no
                        // addresses in memory, rows of supported types that IFields accepts are
                        // deleted at once.
                        boolean compared = false;
                        long dataId = oldCont.getLong(oldCont.getColumnIndex(BaseColumns._ID));
                        final int type = oldCont.getInt(oldCont.getColumnIndex(StructuredPostal.TYPE));

                        if (_address != null && _address.length > 0) {
                            final String postof = oldCont.getString(oldCont
                                    .getColumnIndex(StructuredPostal.POBOX));
                            final String neighborhood = oldCont.getString(oldCont
                                    .getColumnIndex(StructuredPostal.NEIGHBORHOOD));
                            final String street = oldCont.getString(oldCont
                                    .getColumnIndex(StructuredPostal.STREET));
                            final String city = oldCont.getString(oldCont
                                    .getColumnIndex(StructuredPostal.CITY));
                            final String region = oldCont.getString(oldCont
                                    .getColumnIndex(StructuredPostal.REGION));
                            final String postcode = oldCont.getString(oldCont
                                    .getColumnIndex(StructuredPostal.POSTCODE));
                            final String country = oldCont.getString(oldCont
                                    .getColumnIndex(StructuredPostal.COUNTRY));

                            // perform address compare. All supported
                            // components must be equals
                            for (TDataType type2 : _address) {
                                // Parts are compared case-sensitively here, unlike phone numbers
                                // and emails, and null equals only null.
                                if (!type2.Used
                                        && ((type2.Type == type))
                                        && (!addr_sup_comps[0] || (type2.Data1 == null && postof == null) || (postof != null && postof
                                                .equals(type2.Data1)))
                                        && (!addr_sup_comps[1] || (type2.Data2 == null && neighborhood == null) || (neighborhood != null && neighborhood
                                                .equals(type2.Data2)))
                                        && (!addr_sup_comps[2] || (type2.Data3 == null && street == null) || (street != null && street
                                                .equals(type2.Data3)))
                                        && (!addr_sup_comps[3] || (type2.Data4 == null && city == null) || (city != null && city
                                                .equals(type2.Data4)))
                                        && (!addr_sup_comps[4] || (type2.Data5 == null && region == null) || (region != null && region
                                                .equals(type2.Data5)))
                                        && (!addr_sup_comps[5] || (type2.Data6 == null && postcode == null) || (postcode != null && postcode
                                                .equals(type2.Data6)))
                                        && (!addr_sup_comps[6] || (type2.Data7 == null && country == null) || (country != null && country
                                                .equals(type2.Data7)))) {
                                    compared = true;
                                    type2.Used = true;
                                    break;
                                }
                            }

                            // The match result becomes Used. A matched row needs no more work, and
                            // an unmatched one may be overwritten in the "New Address" pass or
                            // deleted in the "Delete remaining" pass.
                            dataIds.add(new TDataId(dataId, type, compared));

                        } else if (mAddrSupportedTypes.get(type)
                                && a_Fields.isSupported(Contact.ADDR, getAttributeFromType(Contact.ADDR, type))) {
                            // Recorded as Used at once, so the delete pass does not queue a second
                            // delete for the same row.
                            dataIds.add(new TDataId(dataId, type, true));
                            operationList.add(ContentProviderOperation.newDelete(
                                    _pimList.addCallerIsSyncAdapter(ContentUris
                                            .withAppendedId(Data.CONTENT_URI, dataId))).build());
                        }
                    }
                } else {
                    // This is Birthday or Anniversary
                    long dataId = oldCont.getLong(oldCont.getColumnIndex(BaseColumns._ID));

                    // Only the first supported birthday event is handled. Its START_DATE is
                    // replaced when it differs ignoring case, or the row is deleted when mBirthday
                    // is null; done_birthday is set either way, so later birthday rows are left
                    // unchanged.
                    if (!done_birthday
                            && oldCont.getInt(oldCont.getColumnIndex(CommonDataKinds.Event.TYPE)) == CommonDataKinds.Event.TYPE_BIRTHDAY
                            && a_Fields.isSupported(Contact.BIRTHDAY, Contact.ATTR_NONE)) {
                        if (mBirthday != null) {
                            // check if birthday are equals
                            String curValue = oldCont.getString(oldCont
                                    .getColumnIndex(CommonDataKinds.Event.START_DATE));
                            if (!(curValue != null && curValue.equalsIgnoreCase(mBirthday))) {
                                // birthday on contact are different, change it
                                operationList.add(ContentProviderOperation
                                        .newUpdate(_pimList.addCallerIsSyncAdapter(ContentUris
                                                .withAppendedId(Data.CONTENT_URI, dataId)))
                                        .withValue(CommonDataKinds.Event.START_DATE, mBirthday)
                                        .build());
                            }
                            done_birthday = true;

                        } else {
                            operationList.add(ContentProviderOperation
                                    .newDelete(_pimList.addCallerIsSyncAdapter(ContentUris
                                            .withAppendedId(Data.CONTENT_URI, dataId))).build());
                            done_birthday = true;
                        }
                    } else if (!done_anniversary
                            && oldCont.getInt(oldCont.getColumnIndex(CommonDataKinds.Event.TYPE)) == CommonDataKinds.Event.TYPE_ANNIVERSARY
                            && a_Fields.isSupported(Contact.ANNIVERSARY, Contact.ATTR_NONE)) {
                        // The first supported anniversary event follows the same rule as the
                        // birthday.
                        if (mAnniversary != null) {
                            // check if anniversary are equals
                            String curValue = oldCont.getString(oldCont
                                    .getColumnIndex(CommonDataKinds.Event.START_DATE));
                            if (!(curValue != null && curValue.equalsIgnoreCase(mAnniversary))) {
                                // anniversary on contact are different,
                                // change it
                                operationList.add(ContentProviderOperation
                                        .newUpdate(_pimList.addCallerIsSyncAdapter(ContentUris
                                                .withAppendedId(Data.CONTENT_URI, dataId)))
                                        .withValue(CommonDataKinds.Event.START_DATE, mAnniversary)
                                        .build());
                            }
                            done_anniversary = true;

                        } else {
                            operationList.add(ContentProviderOperation
                                    .newDelete(_pimList.addCallerIsSyncAdapter(ContentUris
                                            .withAppendedId(Data.CONTENT_URI, dataId))).build());
                            done_anniversary = true;
                        }
                    }
                }
            } while (oldCont.moveToNext());
            // The insert phase below works only from the in-memory values and the bookkeeping
            // gathered during the scan, so the cursor is no longer needed.
            oldCont.close();

            // Doing complete with new items
            if (!done_name && mName != null) {
                // Single-valued kinds with no matching row are inserted now, using the known
                // _rawContactId directly instead of a back reference.
                operationList.add(ContentProviderOperation.newInsert(
                        _pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                        .withValue(ContactsContract.Data.RAW_CONTACT_ID, Long.valueOf(_rawContactId))
                        .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(StructuredName.FAMILY_NAME, mName.Data1)
                        .withValue(StructuredName.GIVEN_NAME, mName.Data2)
                        .withValue(StructuredName.MIDDLE_NAME, mName.Data3)
                        .withValue(StructuredName.PREFIX, mName.Data4)
                        .withValue(StructuredName.SUFFIX, mName.Data5)
                        .build());
            }

            if (!done_nickname && mNickname != null) {
                operationList.add(ContentProviderOperation.newInsert(
                        _pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                        .withValue(ContactsContract.Data.RAW_CONTACT_ID, Long.valueOf(_rawContactId))
                        .withValue(Data.MIMETYPE, CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
                        .withValue(CommonDataKinds.Nickname.NAME, mNickname)
                        .build());
            }

            if (!done_organization && (_org != null || _title != null)) {
                operationList.add(ContentProviderOperation.newInsert(
                        _pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                        .withValue(ContactsContract.Data.RAW_CONTACT_ID, Long.valueOf(_rawContactId))
                        .withValue(Data.MIMETYPE, CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                        .withValue(CommonDataKinds.Organization.DATA, _org)
                        .withValue(CommonDataKinds.Organization.TITLE, _title)
                        .withValue(CommonDataKinds.Organization.TYPE,
                                Integer.valueOf(CommonDataKinds.Organization.TYPE_WORK)).build());
            }

            if (!done_note && _note != null) {
                operationList.add(ContentProviderOperation.newInsert(
                        _pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                        .withValue(ContactsContract.Data.RAW_CONTACT_ID, Long.valueOf(_rawContactId))
                        .withValue(Data.MIMETYPE, CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                        .withValue(CommonDataKinds.Note.NOTE, _note).build());
            }

            if (!done_photo && _photoData != null) {
                operationList.add(ContentProviderOperation.newInsert(
                        _pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                        .withValue(ContactsContract.Data.RAW_CONTACT_ID, Long.valueOf(_rawContactId))
                        .withValue(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE)
                        .withValue(Photo.PHOTO, _photoData).build());
            }

            if (!done_birthday && mBirthday != null) {
                operationList.add(ContentProviderOperation.newInsert(
                        _pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                        .withValue(Data.RAW_CONTACT_ID, Long.valueOf(_rawContactId))
                        .withValue(Data.MIMETYPE, CommonDataKinds.Event.CONTENT_ITEM_TYPE)
                        .withValue(CommonDataKinds.Event.START_DATE, mBirthday)
                        .withValue(CommonDataKinds.Event.TYPE,
                                Integer.valueOf(CommonDataKinds.Event.TYPE_BIRTHDAY)).build());
            }

            if (!done_anniversary && mAnniversary != null) {
                operationList.add(ContentProviderOperation.newInsert(
                        _pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                        .withValue(Data.RAW_CONTACT_ID, Long.valueOf(_rawContactId))
                        .withValue(Data.MIMETYPE, CommonDataKinds.Event.CONTENT_ITEM_TYPE)
                        .withValue(CommonDataKinds.Event.START_DATE, mAnniversary)
                        .withValue(CommonDataKinds.Event.TYPE,
                                Integer.valueOf(CommonDataKinds.Event.TYPE_ANNIVERSARY))
                        .build());
            }

            // The insert passes below run in this order: phones, emails, IMs, addresses, the
            // address delete pass, then URLs.
            int i = 0;

            // New Phones
            if (_phones != null) {
                for (i = 0; i < _phones.length; i++) {
                    // contains relies on TDataType.equals. Entries paired during the scan were
                    // added as the same objects, so they are skipped and only unpaired entries are
                    // inserted.
                    if (!supportedTypes.contains(_phones[i])) {
                        final String value = _phones[i].Data1;
                        // A null number is never inserted, and the type is checked against IFields
                        // as in create.
                        if (value != null
                                && isSupportedFieldForAttribute(a_Fields, Contact.TEL,
                                        getAttributeFromType(Contact.TEL, _phones[i].Type))) {
                            Builder builder = ContentProviderOperation
                                    .newInsert(_pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, _rawContactId)
                                    .withValue(Data.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                    .withValue(CommonDataKinds.Phone.NUMBER, _phones[i].Data1)
                                    .withValue(CommonDataKinds.Phone.TYPE, _phones[i].Type)
                                    .withValue(Data.IS_PRIMARY, _phones[i].IsPrimary ? 1 : 0)
                                    .withValue(Data.IS_SUPER_PRIMARY, _phones[i].IsPrimary ? 1 : 0);

                            if (_phones[i].Label != null && _phones[i].Label.length() > 0) {
                                builder.withValue(Data.DATA3, _phones[i].Label);
                            }

                            operationList.add(builder.build());
                        }
                    }
                }
            }

            // New emails
            if (_emails != null) {
                for (i = 0; i < _emails.length; i++) {
                    if (!supportedTypes.contains(_emails[i])) {
                        final String value = _emails[i].Data1;
                        if (value != null
                                && isSupportedFieldForAttribute(a_Fields, Contact.EMAIL,
                                        getAttributeFromType(Contact.EMAIL, _emails[i].Type))) {
                            Builder builder = ContentProviderOperation
                                    .newInsert(_pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, _rawContactId)
                                    .withValue(Data.MIMETYPE, CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                                    .withValue(CommonDataKinds.Email.DATA, _emails[i].Data1)
                                    .withValue(CommonDataKinds.Email.TYPE, _emails[i].Type)
                                    .withValue(Data.IS_PRIMARY, _emails[i].IsPrimary ? 1 : 0)
                                    .withValue(Data.IS_SUPER_PRIMARY, _emails[i].IsPrimary ? 1 : 0);

                            if (_emails[i].Label != null && _emails[i].Label.length() > 0) {
                                builder.withValue(Data.DATA3, _emails[i].Label);
                            }

                            operationList.add(builder.build());
                        }
                    }
                }
            }

            // New IMs
            if (mIms != null) {
                for (i = 0; i < mIms.length; i++) {
                    if (!supportedTypes.contains(mIms[i])) {
                        final String value = mIms[i].Data1;
                        // An IM needs both a value and a protocol string. setString always
                        // supplies a protocol, even "-1", while entries loaded from a row with a
                        // null protocol are not inserted.
                        if (value != null && mIms[i].Data2 != null) {
                            operationList.add(ContentProviderOperation.newInsert(
                                    _pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, Long.valueOf(_rawContactId))
                                    .withValue(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE)
                                    .withValue(Im.TYPE, Integer.valueOf(mIms[i].Type))
                                    .withValue(Im.DATA, mIms[i].Data1)
                                    .withValue(Im.PROTOCOL, mIms[i].Data2)
                                    .withValue(Data.IS_PRIMARY, Integer.valueOf(mIms[i].IsPrimary ? 1 : 0))
                                    .withValue(Data.IS_SUPER_PRIMARY, Integer.valueOf(mIms[i].IsPrimary ? 1 : 0))
                                    .withValue(Im.CUSTOM_PROTOCOL, mIms[i].Data3).build());
                        }
                    }
                }
            }

            // New Address
            if (_address != null) {
                for (i = 0; i < _address.length; i++) {
                    // An unmatched in-memory address first reuses an unmatched stored row of the
                    // same type, overwriting only the supported parts and keeping that row's type
                    // and primary flags. Only when no such row is left is a new row inserted, and
                    // only if at least one supported part is non-null.
                    if (!_address[i].Used) {
                        TDataId dataId = getDataId(dataIds, _address[i].Type);
                        if (dataId != null) {
                            final Builder builder = ContentProviderOperation
                                    .newUpdate(_pimList.addCallerIsSyncAdapter(ContentUris
                                            .withAppendedId(Data.CONTENT_URI, dataId.Id)));

                            if (addr_sup_comps[0]) {
                                builder.withValue(StructuredPostal.POBOX, _address[i].Data1);
                            }

                            if (addr_sup_comps[1]) {
                                builder.withValue(StructuredPostal.NEIGHBORHOOD, _address[i].Data2);
                            }

                            if (addr_sup_comps[2]) {
                                builder.withValue(StructuredPostal.STREET, _address[i].Data3);
                            }

                            if (addr_sup_comps[3]) {
                                builder.withValue(StructuredPostal.CITY, _address[i].Data4);
                            }

                            if (addr_sup_comps[4]) {
                                builder.withValue(StructuredPostal.REGION, _address[i].Data5);
                            }

                            if (addr_sup_comps[5]) {
                                builder.withValue(StructuredPostal.POSTCODE, _address[i].Data6);
                            }

                            if (addr_sup_comps[6]) {
                                builder.withValue(StructuredPostal.COUNTRY, _address[i].Data7);
                            }

                            operationList.add(builder.build());

                            // Marking the reused row keeps it from being picked for another
                            // address and from the delete pass below.
                            dataId.Used = true;
                        } else if ((addr_sup_comps[0] && _address[i].Data1 != null)
                                || (addr_sup_comps[1] && _address[i].Data2 != null)
                                || (addr_sup_comps[2] && _address[i].Data3 != null)
                                || (addr_sup_comps[3] && _address[i].Data4 != null)
                                || (addr_sup_comps[4] && _address[i].Data5 != null)
                                || (addr_sup_comps[5] && _address[i].Data6 != null)
                                || (addr_sup_comps[6] && _address[i].Data7 != null)) {
                            // A new address row receives all seven parts and both primary flags,
                            // unlike the partial overwrite above.
                            operationList.add(ContentProviderOperation.newInsert(
                                    _pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, Long.valueOf(_rawContactId))
                                    .withValue(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE)
                                    .withValue(StructuredPostal.TYPE, Integer.valueOf(_address[i].Type))
                                    .withValue(StructuredPostal.POBOX, _address[i].Data1)
                                    .withValue(StructuredPostal.NEIGHBORHOOD, _address[i].Data2)
                                    .withValue(StructuredPostal.STREET, _address[i].Data3)
                                    .withValue(StructuredPostal.CITY, _address[i].Data4)
                                    .withValue(StructuredPostal.REGION, _address[i].Data5)
                                    .withValue(StructuredPostal.POSTCODE, _address[i].Data6)
                                    .withValue(StructuredPostal.COUNTRY, _address[i].Data7)
                                    .withValue(Data.IS_PRIMARY, Integer.valueOf(_address[i].IsPrimary ? 1 : 0))
                                    .withValue(Data.IS_SUPER_PRIMARY, Integer.valueOf(_address[i].IsPrimary ? 1 : 0))
                                    .build());
                        }
                    }
                }
            }

            // Delete remaining
            for (TDataId dataId : dataIds) {
                // Stored rows that matched nothing and were not reused are deleted, limited to
                // types in the table that IFields accepts. For example, with two stored home
                // addresses and one new home address that differs from both, the first row is
                // overwritten and the second deleted.
                if (!dataId.Used && mAddrSupportedTypes.get(dataId.Type)
                        && a_Fields.isSupported(Contact.ADDR, getAttributeFromType(Contact.ADDR, dataId.Type))) {
                    operationList.add(ContentProviderOperation.newDelete(
                            _pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                    ContactsContract.Data.CONTENT_URI, dataId.Id))).build());
                }
            }

            // New urls
            if (mUrls != null) {
                for (i = 0; i < mUrls.length; i++) {
                    if (!supportedTypes.contains(mUrls[i])) {
                        final String value = mUrls[i].Data1;
                        // New URLs need only a non-null value; there is no IFields check, unlike
                        // phones and emails.
                        if (value != null) {
                            operationList.add(ContentProviderOperation.newInsert(
                                    _pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, Long.valueOf(_rawContactId))
                                    .withValue(Data.MIMETYPE, Website.CONTENT_ITEM_TYPE)
                                    .withValue(Website.URL, mUrls[i].Data1)
                                    .withValue(Website.TYPE, Integer.valueOf(mUrls[i].Type))
                                    .withValue(Data.IS_PRIMARY, Integer.valueOf(mUrls[i].IsPrimary ? 1 : 0))
                                    .withValue(Data.IS_SUPER_PRIMARY, Integer.valueOf(mUrls[i].IsPrimary ? 1 : 0))
                                    .build());
                        }
                    }
                }
            }

            // The starred flag goes onto the raw contact itself through the raw-contact URI, only
            // when IFields lists X_FAVORITE. It is written without comparing against the stored
            // value.
            if (a_Fields.isSupported(ContactEx.X_FAVORITE, Contact.ATTR_NONE)) {
                if (AppConfig.DEBUG) {
                    Log.d("VODAFONEBACKUP_SRV", TAG + "update - set RawContact " + _rawContactId
                            + " favorite status to : " + mStarred);
                }
                operationList.add(ContentProviderOperation.newUpdate(
                        _pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                _pimList.getSyncAccountManager().getContactRawUri(), _rawContactId)))
                        .withValue(RawContacts.STARRED, Integer.valueOf(mStarred)).build());
            }

            // Nothing reaches the provider before this call; everything queued above is submitted
            // together. Any failure is logged and becomes PIMException code 1.
            try {
                _context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
            } catch (Exception e) {
                Log.e("VODAFONEBACKUP_SRV", TAG, e);
                throw new PIMException("Can not update contact", 1);
            }
        }
    }

    /**
     * Returns the first unused entry of the given type in row order, or null when the list is
     * empty or holds none. The caller marks the returned entry Used.
     */
    private TDataId getDataId(ArrayList<TDataId> a_DataIds, int a_Type) {
        if (a_DataIds == null || a_DataIds.isEmpty()) {
            return null;
        }

        TDataId ret = null;

        // Take the first unused entry with the same type
        for (int i = 0; i < a_DataIds.size(); i++) {
            final TDataId dataId = a_DataIds.get(i);
            if (dataId != null && !dataId.Used) {
                if (dataId.Type == a_Type) {
                    ret = dataId;
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Saves the contact to the contacts provider.
     *
     * @return true if the save is a real add, false if it is an update.
     */
    public boolean save(IFields a_Fields) throws PIMException {
        // -1 means the contact is not yet in the provider. update falls back to create when no
        // data rows are found, and save still returns false in that case.
        boolean ret = true;

        if (_rawContactId == -1) {
            create(a_Fields);
        } else {
            update(a_Fields);
            ret = false;
        }

        return ret;
    }

    /**
     * Builds a contact from a raw-contacts cursor positioned on a row whose columns 0, 1 and 2 are
     * id, starred and version, then loads its data rows. a_Fields decides which kinds and types
     * are kept, and the PIMException from checkItem propagates when nothing is kept.
     */
    public static BContact createAndLoad(Context a_Context, BContactList a_PimList, Cursor a_Cursor, IFields a_Fields) throws PIMException {
        long startTime = 0;
        if (AppConfig.DEBUG) startTime = System.currentTimeMillis();

        BContact contact = new BContact(a_Context, -1, a_PimList);
        // raw contact columns first, then the data rows
        contact.load(a_Cursor, true);
        contact.loadOthers(30, a_Fields);

        if (AppConfig.DEBUG)
            Log.d("VODAFONEBACKUP_SRV", "loadSync - createAndLoad, due = "
                    + (System.currentTimeMillis() - startTime));
        return contact;
    }

    /**
     * Builds the sync id without loading the contact: the id comes from column 0, and the hash
     * from the version in column 2 combined with the starred value in column 1. These are the same
     * inputs hashCode uses, so the two agree for the same version and starred value.
     */
    public static TSyncId getVersionAndId(Context a_Context, BContactList a_PimList, Cursor a_Cursor, boolean a_Requery) {

        // raw contact columns : "_id", "starred" and "version"
        int hashCode = a_Cursor.getInt(2);
        long rawContactId = a_Cursor.getLong(0);

        if (a_Requery) {
            final Cursor cursor = a_Context.getContentResolver().query(
                    RawContacts.CONTENT_URI,
                    RawIdEnumeration.PROJ_RAW_CONTACTS,
                    RawContacts._ID + " =?",
                    new String[] { Long.toString(rawContactId) }, null);

            // With a_Requery the version is read again from index 2 of the fresh row, while the
            // starred value still comes from a_Cursor. If the row is not found, the version from
            // a_Cursor is kept.
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    hashCode = cursor.getInt(2);
                }
                cursor.close();
            }
        }

        // starred column "starred"
        hashCode = HashUtils.combineHash(hashCode, a_Cursor.getInt(1));

        final TSyncId syncId = new TSyncId(Long.toString(rawContactId), 0L, hashCode);

        return syncId;
    }

    /**
     * Takes id, starred and version from the raw-contact cursor only while the URI is unset. A
     * contact built with an existing id keeps its constructor values, and a second call changes
     * nothing.
     */
    private void load(Cursor a_Cursor, boolean a_ForHashCode) throws PIMException {
        if (a_Cursor != null && _contactUri == null) {
            _rawContactId = a_Cursor.getLong(0);
            mStarred = a_Cursor.getInt(1);
            mRawContactVersion = a_Cursor.getInt(2);
            _contactUri = contactUri(_rawContactId, _pimList);
        }
    }

    /**
     * For the ATTR_CUSTOM attribute of the email and phone fields, a grouping field must also exist
     * in a_Fields. Without one, such values are treated as not synced.
     */
    private boolean isSupportedFieldForAttribute(IFields a_Fields, int a_Field, int a_Attribute) {
        boolean ret = a_Fields.isSupported(a_Field, a_Attribute);
        // Callers pass attributes mapped by getAttributeFromType, so this narrowing applies to
        // stored phone and email rows of type 0.
        if (ret && a_Attribute == Contact.ATTR_CUSTOM) {
            switch (a_Field) {
            case Contact.EMAIL:
            case Contact.TEL: {
                int grouperField = _pimList.getGroupingField(a_Field, a_Fields);
                if (grouperField != -1) {
                    ret = true;
                } else {
                    ret = false;
                }
                break;
            }
            }
        }
        return ret;
    }

    /**
     * Loads the data rows of this raw contact.
     */
    protected void loadOthers(int a_Load, IFields a_Fields) throws PIMException {
        // Rows are gathered into per-kind lists and copied into arrays only after the scan, so a
        // kind with no kept row leaves its array unchanged. For single-valued kinds the first
        // accepted row wins. checkItem runs last even when the cursor is null or empty, so such a
        // contact ends in PIMException.
        ArrayList<TDataType> tmpPhones = null;
        ArrayList<TDataType> tmpEmails = null;
        ArrayList<TDataType> tmpAddress = null;
        ArrayList<TDataType> tmpIms = null;
        ArrayList<TDataType> tmpUrls = null;
        boolean firstTime = true;

        Cursor cur = _context.getContentResolver().query(
                _pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI), null,
                "raw_contact_id=?", new String[] { String.valueOf(_rawContactId) }, null);

        if (cur != null) {
            if (cur.moveToFirst()) {
                if (firstTime) {
                    // mStarred is overwritten from the starred column of the first data row,
                    // replacing the value taken from the raw-contact cursor.
                    mStarred = cur.getInt(cur.getColumnIndex(RawContacts.STARRED));
                }

                do {
                    String mimetype = cur.getString(cur.getColumnIndex(ContactsContract.Data.MIMETYPE));
                    if (StructuredName.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimetype)) {
                        // The name comes from the first structured-name row, whatever a_Fields
                        // says.
                        if (mName == null) {
                            mName = new TDataType();
                            mName.Data1 = cur.getString(cur.getColumnIndex(StructuredName.FAMILY_NAME));
                            mName.Data2 = cur.getString(cur.getColumnIndex(StructuredName.GIVEN_NAME));
                            mName.Data3 = cur.getString(cur.getColumnIndex(StructuredName.MIDDLE_NAME));
                            mName.Data4 = cur.getString(cur.getColumnIndex(StructuredName.PREFIX));
                            mName.Data5 = cur.getString(cur.getColumnIndex(StructuredName.SUFFIX));
                        }
                    } else if (CommonDataKinds.Nickname.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimetype)
                            && a_Fields.isSupported(Contact.NICKNAME, Contact.ATTR_NONE)) {
                        if (mNickname == null) {
                            // When IFields filters nicknames by attribute, the row's type (the
                            // default when empty) must map to an accepted attribute. Later rows
                            // are tried only while no nickname has been kept.
                            if (a_Fields.hasAttributes(Contact.NICKNAME)) {
                                boolean store = false;
                                int type;
                                String typeS = cur.getString(cur
                                        .getColumnIndex(CommonDataKinds.Nickname.TYPE));

                                if (typeS != null && typeS.length() != 0) {
                                    type = cur.getInt(cur.getColumnIndex(CommonDataKinds.Nickname.TYPE));
                                } else {
                                    // No type -> default
                                    type = CommonDataKinds.Nickname.TYPE_DEFAULT;
                                }

                                // Get attribute with type
                                store = a_Fields.isSupported(Contact.NICKNAME, getAttributeFromType(Contact.NICKNAME, type));

                                if (store) {
                                    mNickname = cur.getString(cur
                                            .getColumnIndex(CommonDataKinds.Nickname.NAME));
                                }
                            } else {
                                mNickname = cur.getString(cur
                                        .getColumnIndex(CommonDataKinds.Nickname.NAME));
                            }
                        }
                    } else if (CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimetype)) {
                        // Organization and title come from one row and are taken only while both
                        // are still null. An empty TYPE counts as work when IFields filters by
                        // type.
                        if (_org == null && _title == null) {
                            boolean store = false;
                            if (a_Fields.hasAttributes(Contact.ORG)) {
                                int type;
                                String typeS = cur.getString(cur
                                        .getColumnIndex(CommonDataKinds.Organization.TYPE));
                                if (typeS != null && typeS.length() != 0) {
                                    type = cur.getInt(cur.getColumnIndex(CommonDataKinds.Organization.TYPE));
                                } else {
                                    // No type -> work
                                    type = CommonDataKinds.Organization.TYPE_WORK;
                                }

                                // check if type bypass filter type
                                store = a_Fields.isSupported(Contact.ORG, getAttributeFromType(Contact.ORG, type));
                            } else {
                                store = true;
                            }

                            if (store) {
                                _org = cur.getString(cur.getColumnIndex(CommonDataKinds.Organization.DATA));
                                _title = cur.getString(cur.getColumnIndex(CommonDataKinds.Organization.TITLE));
                            }
                        }
                    } else if (CommonDataKinds.Note.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimetype)
                            && a_Fields.isSupported(Contact.NOTE, Contact.ATTR_NONE)) {
                        // Only the first note row is kept.
                        if (_note == null)
                            _note = cur.getString(cur.getColumnIndex(CommonDataKinds.Note.NOTE));
                    } else if (CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimetype)) {
                        // The list is sized to the whole cursor count, an upper bound for any one
                        // kind.
                        if (tmpPhones == null) {
                            tmpPhones = new ArrayList<TDataType>(cur.getCount());
                        }

                        TDataType tmpPhone = new TDataType();

                        int type;
                        String typeS = cur.getString(cur.getColumnIndex(CommonDataKinds.Phone.TYPE));
                        // Uses the same empty-type rule as update, so a row loaded here is paired
                        // under the same type there.
                        if (typeS != null && typeS.length() != 0 || !_pimList.mManageEmptyPhoneType) {
                            type = cur.getInt(cur.getColumnIndex(CommonDataKinds.Phone.TYPE));
                        } else {
                            // No type -> mobile
                            type = 2;
                        }

                        tmpPhone.Type = type;

                        // A phone is kept only when its type is in the table and its mapped
                        // attribute passes isSupportedFieldForAttribute. The label is read from
                        // DATA3 only for type 0, the type mapped to ATTR_CUSTOM.
                        if (mPhoneSupportedTypes.get(type)
                                && isSupportedFieldForAttribute(a_Fields, Contact.TEL, getAttributeFromType(Contact.TEL, type))) {
                            tmpPhone.IsPrimary = cur.getInt(cur.getColumnIndex(Data.IS_PRIMARY)) == 1;
                            tmpPhone.Data1 = cur.getString(cur.getColumnIndex(CommonDataKinds.Phone.NUMBER));
                            if (type == 0) {
                                tmpPhone.Label = cur.getString(cur.getColumnIndex(Data.DATA3));
                            }

                            tmpPhones.add(tmpPhone);
                        }
                    } else if (CommonDataKinds.Email.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimetype)) {
                        if (tmpEmails == null)
                            tmpEmails = new ArrayList<TDataType>(cur.getCount());

                        TDataType tmpEmail = new TDataType();

                        int type;
                        String typeS = cur.getString(cur.getColumnIndex(CommonDataKinds.Email.TYPE));
                        // An empty TYPE gets the same default as in update, so both passes pair
                        // rows identically.
                        if (typeS != null && typeS.length() != 0) {
                            type = cur.getInt(cur.getColumnIndex(CommonDataKinds.Email.TYPE));
                        } else {
                            // No type -> other
                            type = 3;
                        }

                        tmpEmail.Type = type;

                        if (mEmailSupportedTypes.get(type)
                                && isSupportedFieldForAttribute(a_Fields, Contact.EMAIL, getAttributeFromType(Contact.EMAIL, type))) {
                            tmpEmail.IsPrimary = cur.getInt(cur.getColumnIndex(Data.IS_PRIMARY)) == 1;
                            tmpEmail.Data1 = cur.getString(cur.getColumnIndex(CommonDataKinds.Email.DATA));
                            if (type == 0) {
                                tmpEmail.Label = cur.getString(cur.getColumnIndex(Data.DATA3));
                            }
                            tmpEmails.add(tmpEmail);
                        }
                    } else if (Im.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimetype)) {
                        if (tmpIms == null)
                            tmpIms = new ArrayList<TDataType>(cur.getCount());

                        TDataType tmpIm = new TDataType();

                        // Protocol and custom label stay as the provider's strings, so Data2 has
                        // the decimal form that getImData produces and that update compares.
                        int type = cur.getInt(cur.getColumnIndex(Im.TYPE));
                        tmpIm.Type = type;
                        tmpIm.Data2 = cur.getString(cur.getColumnIndex(Im.PROTOCOL));
                        tmpIm.Data3 = cur.getString(cur.getColumnIndex(Im.CUSTOM_PROTOCOL));

                        // An IM is kept only when its type is in the table and IFields accepts its
                        // type-and-protocol attribute.
                        if (mImSupportedTypes.get(type)
                                && a_Fields.isSupported(ContactEx.IM, getAttributeFromTypeAndProtocol(type, tmpIm.Data2))) {
                            tmpIm.IsPrimary = cur.getInt(cur.getColumnIndex(Data.IS_PRIMARY)) == 1;
                            tmpIm.Data1 = cur.getString(cur.getColumnIndex(Im.DATA));
                            tmpIms.add(tmpIm);
                        }
                    } else if (StructuredPostal.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimetype)) {
                        if (tmpAddress == null)
                            tmpAddress = new ArrayList<TDataType>(cur.getCount());

                        TDataType tmpAddr = new TDataType();

                        // The address type is read as an int with no empty-type default.
                        int type = cur.getInt(cur.getColumnIndex(StructuredPostal.TYPE));
                        tmpAddr.Type = type;

                        if (mAddrSupportedTypes.get(type)
                                && a_Fields.isSupported(Contact.ADDR, getAttributeFromType(Contact.ADDR, type))) {
                            tmpAddr.IsPrimary = cur.getInt(cur.getColumnIndex(Data.IS_PRIMARY)) == 1;
                            tmpAddr.Data1 = cur.getString(cur.getColumnIndex(StructuredPostal.POBOX));
                            tmpAddr.Data2 = cur.getString(cur.getColumnIndex(StructuredPostal.NEIGHBORHOOD));
                            tmpAddr.Data3 = cur.getString(cur.getColumnIndex(StructuredPostal.STREET));
                            tmpAddr.Data4 = cur.getString(cur.getColumnIndex(StructuredPostal.CITY));
                            tmpAddr.Data5 = cur.getString(cur.getColumnIndex(StructuredPostal.REGION));
                            tmpAddr.Data6 = cur.getString(cur.getColumnIndex(StructuredPostal.POSTCODE));
                            tmpAddr.Data7 = cur.getString(cur.getColumnIndex(StructuredPostal.COUNTRY));

                            tmpAddress.add(tmpAddr);
                        }
                    } else if (Photo.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimetype)
                            && a_Fields.isSupported(Contact.PHOTO, Contact.ATTR_NONE)) {
                        // Only the first photo row is read, as the stored bytes.
                        if (_photoData == null) {
                            _photoData = cur.getBlob(cur.getColumnIndex(Photo.PHOTO));
                        }
                    } else if (Website.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimetype)
                            && a_Fields.isSupported(Contact.URL, Contact.ATTR_NONE)) {
                        if (tmpUrls == null)
                            tmpUrls = new ArrayList<TDataType>(cur.getCount());

                        TDataType tmpUrl = new TDataType();

                        int type;
                        String typeS = cur.getString(cur.getColumnIndex(Website.TYPE));
                        if (typeS != null && typeS.length() != 0) {
                            type = cur.getInt(cur.getColumnIndex(Website.TYPE));
                        } else {
                            // No type -> other
                            type = 7;
                        }

                        tmpUrl.Type = type;

                        // URLs are kept only when IFields lists the URL field at all and then
                        // accepts the mapped type.
                        if (mUrlSupportedTypes.get(type)
                                && a_Fields.isSupported(Contact.URL, getAttributeFromType(Contact.URL, type))) {
                            tmpUrl.IsPrimary = cur.getInt(cur.getColumnIndex(Data.IS_PRIMARY)) == 1;
                            tmpUrl.Data1 = cur.getString(cur.getColumnIndex(Website.URL));
                            tmpUrls.add(tmpUrl);
                        }
                    } else if (CommonDataKinds.Event.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimetype)) {
                        // A date is kept only when both IFields and the device support the field,
                        // and only from the first matching row. The START_DATE text is stored
                        // unchanged for getDate to convert.
                        if (cur.getInt(cur.getColumnIndex(CommonDataKinds.Event.TYPE)) == CommonDataKinds.Event.TYPE_BIRTHDAY
                                && a_Fields.isSupported(Contact.BIRTHDAY, Contact.ATTR_NONE)) {
                            if (mBirthday == null && _pimList.getIAndroidDevice().supportField(Contact.BIRTHDAY)) {
                                mBirthday = cur.getString(cur.getColumnIndex(CommonDataKinds.Event.START_DATE));
                            }
                        } else if (cur.getInt(cur.getColumnIndex(CommonDataKinds.Event.TYPE)) == CommonDataKinds.Event.TYPE_ANNIVERSARY
                                && a_Fields.isSupported(Contact.ANNIVERSARY, Contact.ATTR_NONE)
                                && mAnniversary == null
                                && _pimList.getIAndroidDevice().supportField(Contact.ANNIVERSARY)) {
                            mAnniversary = cur.getString(cur.getColumnIndex(CommonDataKinds.Event.START_DATE));
                        }
                    }
                } while (cur.moveToNext());

                // Now, from temporary ArrayList, initialize arrays
                if (tmpPhones != null && tmpPhones.size() > 0) {
                    // toArray fills the given array of exact size, so the field holds no trailing
                    // nulls.
                    _phones = new TDataType[tmpPhones.size()];
                    tmpPhones.toArray(_phones);
                }

                if (tmpEmails != null && tmpEmails.size() > 0) {
                    _emails = new TDataType[tmpEmails.size()];
                    tmpEmails.toArray(_emails);
                }

                if (tmpIms != null && tmpIms.size() > 0) {
                    mIms = new TDataType[tmpIms.size()];
                    tmpIms.toArray(mIms);
                }

                if (tmpAddress != null && tmpAddress.size() > 0) {
                    _address = new TDataType[tmpAddress.size()];
                    tmpAddress.toArray(_address);
                }

                if (tmpUrls != null && tmpUrls.size() > 0) {
                    mUrls = new TDataType[tmpUrls.size()];
                    tmpUrls.toArray(mUrls);
                }
            }
            cur.close();
        }

        checkItem();
    }

    /**
     * Check validity of the contact
     */
    private void checkItem() throws PIMException {
        // An item without any data is rejected
        if ((mName == null || (TextUtils.isEmpty(mName.Data1) && TextUtils.isEmpty(mName.Data2)
                && TextUtils.isEmpty(mName.Data3) && TextUtils.isEmpty(mName.Data4) && TextUtils
                .isEmpty(mName.Data5)))
                && (_address == null || _address.length == 0)
                && (_phones == null || _phones.length == 0)
                && (_emails == null || _emails.length == 0)
                && (mIms == null || mIms.length == 0)
                && (mUrls == null || mUrls.length == 0)
                && mAnniversary == null && mBirthday == null
                && _photoData == null && _org == null && _title == null
                && _note == null && mNickname == null) {
            Log.e("VODAFONEBACKUP_SRV", "loadOthers - empty item");
            // Thrown with code 12. The name counts as empty only when all five parts are null or
            // empty, while every other text field counts as empty only when null, so an empty note
            // string still keeps the item.
            throw new PIMException("This Item is invalid", 12);
        }
    }

    /**
     * Reloads data rows only for a contact that already has a URI; a new contact is left as is.
     * loadOthers fills single-valued fields only while they are null, but it replaces the array of
     * every kind it finds rows for.
     */
    public void load(int a_Load, IFields a_Fields) throws PIMException {
        if (_contactUri != null)
            loadOthers(a_Load, a_Fields);
    }

    /**
     * Returns the entry at 0-based position a_Pos among those of the given type, in array order,
     * or null. For example, types [2, 1, 2] with a_Type 2 and a_Pos 1 give the third entry. Null
     * slots are skipped.
     */
    protected TDataType getData(TDataType[] a_DataType, int a_Pos, int a_Type) {
        TDataType tmpData = null;
        TDataType et = null;
        int pos = 0;
        if (a_DataType != null && a_DataType.length != 0) {
            for (int i = 0; i < a_DataType.length; i++) {
                et = a_DataType[i];
                if (et != null && et.Type == a_Type) {
                    // Match
                    if (pos == a_Pos) {
                        tmpData = et;
                        break;
                    } else {
                        pos++;
                    }
                }
            }
        }
        return tmpData;
    }

    /**
     * Always returns a new array one longer than the input, with the new entry last, or a
     * one-element array for null or empty input. The caller must store the result with
     * setDataType. It never merges with an existing entry, so adding the same value twice gives
     * two entries.
     */
    protected TDataType[] setData(TDataType[] a_DataType, int a_Type, String a_Data,
            boolean a_IsPrimary,
            String a_Label) {
        TDataType[] ret = a_DataType;

        int pos = -1;
        if (ret == null || ret.length == 0) {
            ret = new TDataType[1];
            ret[0] = new TDataType();
            pos = 0;
        }

        if (pos == -1) {
            // tmp array
            TDataType[] tmpDatas = new TDataType[ret.length + 1];
            int i;
            for (i = 0; i < ret.length; i++) {
                tmpDatas[i] = ret[i];
            }
            ret = tmpDatas;

            pos = i;
            ret[pos] = new TDataType();
        }

        ret[pos].Type = a_Type;
        ret[pos].Data1 = a_Data;
        ret[pos].IsPrimary = a_IsPrimary;
        ret[pos].Label = a_Label;

        return ret;
    }

    /**
     * Same append rule for seven-part addresses. a_Data must have at least seven elements, which
     * setStringArray checks before calling.
     */
    protected TDataType[] setData(TDataType[] a_DataType, int a_Type, String[] a_Data) {
        TDataType[] ret = a_DataType;

        int pos = -1;
        if (ret == null || ret.length == 0) {
            ret = new TDataType[1];
            ret[0] = new TDataType();
            pos = 0;
        }

        if (pos == -1) {
            // tmp array
            TDataType[] tmpDatas = new TDataType[ret.length + 1];
            int i;
            for (i = 0; i < ret.length; i++) {
                tmpDatas[i] = ret[i];
            }
            ret = tmpDatas;

            pos = i;
            ret[pos] = new TDataType();
        }

        ret[pos].Type = a_Type;
        ret[pos].Data1 = a_Data[0];
        ret[pos].Data2 = a_Data[1];
        ret[pos].Data3 = a_Data[2];
        ret[pos].Data4 = a_Data[3];
        ret[pos].Data5 = a_Data[4];
        ret[pos].Data6 = a_Data[5];
        ret[pos].Data7 = a_Data[6];

        return ret;
    }

    /**
     * Lookups by type and occurrence, used by update to pair stored rows with in-memory entries.
     */
    protected TDataType getPhoneNumber(int a_Type, int a_Pos) {
        return getData(_phones, a_Pos, a_Type);
    }

    protected TDataType getEmail(int a_Type, int a_Pos) {
        return getData(_emails, a_Pos, a_Type);
    }

    /**
     * Works like getData, but the protocol string must also match exactly; entries with a null
     * protocol never match.
     */
    protected TDataType getIm(int a_Type, String a_Protocol, int a_Pos) {
        TDataType ret = null;
        int pos = 0;
        if (mIms != null && mIms.length != 0) {
            for (int i = 0; i < mIms.length; i++) {
                if (mIms[i] != null
                        && mIms[i].Type == a_Type
                        && (mIms[i].Data2 != null && mIms[i].Data2.equals(a_Protocol))) {
                    // Match
                    if (pos == a_Pos) {
                        ret = mIms[i];
                        break;
                    } else {
                        pos++;
                    }
                }
            }
        }

        return ret;
    }

    protected TDataType getAddress(int a_Type, int a_Pos) {
        return getData(_address, a_Pos, a_Type);
    }

    protected TDataType getUrl(int a_Type, int a_Pos) {
        return getData(mUrls, a_Pos, a_Type);
    }

    public void deleteContact() {
        deleteContact(_context, _pimList, _rawContactId);
    }

    /**
     * Deletes the raw contact through the sync-adapter URI. create also calls this static form to
     * remove a contact whose batch returned an incomplete result set.
     */
    public static void deleteContact(Context a_Context, BContactList a_PimList, long a_RawId) {
        a_Context.getContentResolver().delete(
                a_PimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(a_PimList
                        .getSyncAccountManager().getContactRawUri(), a_RawId)),
                null, null);
    }

    /**
     * Only PHOTO is handled. The array is stored as given, and a_Offset and a_Length are ignored.
     */
    @Override
    public void addBinary(int a_Field, int a_Attributes, byte[] a_Value, int a_Offset, int a_Length) {
        switch (a_Field) {
        case Contact.PHOTO:
            _photoData = a_Value;
            if (_photoData != null) {
                mPhotoLengthHashCode = _photoData.length;
            }
            break;
        }
    }

    /**
     * The add methods forward to the set methods with index 0. For multi-valued fields the set
     * methods always append, so each add call adds one more entry.
     */
    @Override
    public void addBoolean(int a_Field, int a_Attributes, boolean a_Value) {
        setBoolean(a_Field, 0, a_Attributes, a_Value);
    }

    @Override
    public void addDate(int a_Field, int a_Attributes, long a_Value) {
        setDate(a_Field, 0, a_Attributes, a_Value);
    }

    @Override
    public void addInt(int field, int attributes, int value) {
        setInt(field, 0, attributes, value);
    }

    @Override
    public void addString(int a_Field, int a_Attributes, String a_Value) {
        setString(a_Field, 0, a_Attributes, a_Value);
    }

    @Override
    public void addStringArray(int a_Field, int a_Attributes, String[] a_Value) {
        setStringArray(a_Field, 0, a_Attributes, a_Value);
    }

    @Override
    public void addToCategory(String category) {

    }

    public void setForUpdate(boolean a_ForUpdate) {
        _forUpdate = a_ForUpdate;
    }

    /**
     * Saves through save and drops its created-or-updated result.
     */
    @Override
    public void commit(IFields a_Fields) throws PIMException {
        save(a_Fields);
    }

    @Override
    public byte[] getBinary(int a_Field, int a_Index) {

        switch (a_Field) {
        case Contact.PHOTO:
            return _photoData;

        }

        return null;
    }

    /**
     * Only X_FAVORITE is answered; any starred value other than 1 reads as false.
     */
    @Override
    public boolean getBoolean(int a_Field, int index) {
        boolean ret = false;
        switch (a_Field) {
        case ContactEx.X_FAVORITE:
            if (mStarred == 1) {
                ret = true;
            } else {
                ret = false;
            }
            break;
        }
        return ret;
    }

    @Override
    public String[] getCategories() {
        return null;
    }

    /**
     * The index is ignored, as these fields hold one value.
     */
    @Override
    public long getDate(int a_Field, int a_Index) {
        return getDate(a_Field);
    }

    @Override
    public int getInt(int a_Field, int a_Index) {
        return 0;
    }

    public int getInt(int a_Field) {
        return 0;
    }

    @Override
    public PIMList getPIMList() {
        return _pimList;
    }

    /**
     * TEL and EMAIL give [value, label], ORG a one-element array without the title, ADDR seven
     * parts and NAME five, in the order setStringArray accepts. TEL, EMAIL, ORG and NAME return an
     * array of nulls when no value exists, ADDR returns null, and other fields return null.
     */
    @Override
    public String[] getStringArray(int a_Field, int a_Index) {
        String[] ret = null;
        if (a_Field == Contact.TEL || a_Field == Contact.EMAIL) {
            ret = new String[2];

            TDataType[] data = getDataType(a_Field);
            if (data != null && data.length > a_Index) {
                ret[0] = data[a_Index].Data1;
                ret[1] = data[a_Index].Label;
            }
        } else if (a_Field == Contact.ORG) {
            ret = new String[1];
            if (_org != null) {
                ret[0] = _org;
            }
        } else if (a_Field == Contact.ADDR) {
            TDataType[] data = getDataType(a_Field);
            if (data != null && data.length > a_Index) {
                ret = new String[7];
                // Use index to determine required address if present
                ret[0] = data[a_Index].Data1;
                ret[1] = data[a_Index].Data2;
                ret[2] = data[a_Index].Data3;
                ret[3] = data[a_Index].Data4;
                ret[4] = data[a_Index].Data5;
                ret[5] = data[a_Index].Data6;
                ret[6] = data[a_Index].Data7;
            }
        } else if (a_Field == Contact.NAME) {

            ret = new String[5];
            if (mName != null) {
                ret[0] = mName.Data1;
                ret[1] = mName.Data2;
                ret[2] = mName.Data3;
                ret[3] = mName.Data4;
                ret[4] = mName.Data5;
            }
        }
        return ret;
    }

    @Override
    public boolean isModified() {
        return false;
    }

    @Override
    public int maxCategories() {
        return 0;
    }

    @Override
    public void removeFromCategory(String category) {

    }

    @Override
    public void removeValue(int a_Field, int a_Index) {}

    @Override
    public void setBinary(int a_Field, int a_Index, int a_Attributes, byte[] a_Value, int a_Offset,
            int a_Length) {}

    /**
     * Only X_FAVORITE is stored, as 1 for true and 0 for false.
     */
    @Override
    public void setBoolean(int a_Field, int a_Index, int a_Attributes, boolean a_Value) {
        switch (a_Field) {
        case ContactEx.X_FAVORITE:
            if (a_Value) {
                mStarred = 1;
            } else {
                mStarred = 0;
            }
            break;
        }
    }

    @Override
    public void setDate(int a_Field, int a_Index, int a_Attributes, long a_Value) {
        setDate(a_Field, a_Value);
    }

    public void setInt(int field, int value) {}

    @Override
    public void setInt(int field, int index, int attributes, int value) {}

    /**
     * For multi-valued fields a new entry is appended, with its type from getAndroidAttribute and
     * its primary flag from the ATTR_PREFERRED bit; for example, EMAIL with ATTR_WORK |
     * ATTR_PREFERRED appends a primary entry of type 2. IM also writes the parsed protocol and
     * label onto the entry just appended, which setData always puts last. a_Index is not used.
     */
    @Override
    public void setString(int a_Field, int a_Index, int a_Attributes, String a_value) {
        switch (a_Field) {
        case Contact.EMAIL:
        case Contact.TEL:
        case Contact.URL: {
            TDataType[] data = getDataType(a_Field);
            data = setData(data,
                    getAndroidAttribute(a_Field, a_Attributes),
                    a_value, (a_Attributes & Contact.ATTR_PREFERRED) > 0, null);
            setDataType(a_Field, data);
            break;
        }
        case ContactEx.IM: {
            TDataType[] data = getDataType(a_Field);
            final TImData imData = getImData(a_Attributes, a_value);
            data = setData(data, getAndroidAttribute(a_Field, a_Attributes), imData.Value,
                    (a_Attributes & Contact.ATTR_PREFERRED) > 0, null);
            data[data.length - 1].Data2 = String.valueOf(imData.AndroidProtocol);
            data[data.length - 1].Data3 = imData.CustomLabel;
            setDataType(a_Field, data);
            break;
        }
        case Contact.NICKNAME:
        case Contact.NOTE:
        case Contact.TITLE:
        case Contact.FORMATTED_NAME:
        case Contact.UID:
            setString(a_Field, a_value);
            break;
        }
    }

    /**
     * ORG keeps only the first element and leaves the title alone. ADDR needs exactly seven parts
     * and NAME exactly five, and other lengths are ignored. TEL and EMAIL take the value and an
     * optional label from the second element. NAME replaces the previous name, while the others
     * append.
     */
    @Override
    public void setStringArray(int a_Field, int a_Index, int a_Attributes, String[] a_Values) {
        if (a_Field == Contact.ORG) {
            if (a_Values != null) {
                _org = a_Values[0];
            }
        } else if (a_Field == Contact.ADDR) {
            if (a_Values != null && a_Values.length == 7) {
                TDataType[] data = getDataType(a_Field);
                data = setData(data, getAndroidAttribute(a_Field, a_Attributes), a_Values);
                setDataType(a_Field, data);

            }
        } else if (a_Field == Contact.NAME) {
            if (a_Values != null && a_Values.length == 5) {
                mName = new TDataType();
                mName.Data1 = a_Values[0];
                mName.Data2 = a_Values[1];
                mName.Data3 = a_Values[2];
                mName.Data4 = a_Values[3];
                mName.Data5 = a_Values[4];

            }
        } else if (a_Field == Contact.TEL || a_Field == Contact.EMAIL) {
            if (a_Values != null && a_Values.length >= 1) {
                TDataType[] data = getDataType(a_Field);
                data = setData(data, getAndroidAttribute(a_Field, a_Attributes), a_Values[0],
                        (a_Attributes & Contact.ATTR_PREFERRED) > 0, a_Values.length > 1 ? a_Values[1] : null);
                setDataType(a_Field, data);
            }
        }
    }

    @Override
    public int getPreferredIndex(int field) {
        return 0;
    }

    /**
     * Combines the raw-contact version with the starred flag. While no version is loaded (0), both
     * are read from the provider by _rawContactId, and the result stays 0 when that row cannot be
     * read. Once a version is loaded, the in-memory mStarred is used, so changing the favorite
     * flag changes the hash before saving.
     */
    @Override
    public int hashCode() {
        int code = mRawContactVersion;
        if (mRawContactVersion == 0) {
            final Cursor cursor = _context.getContentResolver().query(
                    ContentUris.withAppendedId(RawContacts.CONTENT_URI, _rawContactId),
                    new String[] { RawContacts.VERSION, RawContacts.STARRED }, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    code = cursor.getInt(0);
                    code = HashUtils.combineHash(code, cursor.getInt(1));
                }
                cursor.close();
            }
        } else {
            code = HashUtils.combineHash(code, mStarred);
        }

        return code;
    }
}
