/*
 * Adapts one Android raw contact to the sync engine's Contact interface and holds each field in
 * memory between the device store and the engine. Reading runs createAndLoad, then load(Cursor)
 * for the raw id and starred flag, then loadOthers. loadOthers walks the ContactAccess field
 * iterator, filters typed values by the static type tables and the engine's IFields, and fills the
 * member arrays and strings. The engine reads values through getFields, countValues, getString,
 * getStringArray and getAttributes, and writes them through the add and set methods, which convert
 * engine attributes into Android type codes. commit calls save, which creates the contact when
 * _rawContactId is -1 and otherwise updates it; both paths build ContentValues in fillInValues and
 * pass them to ContactAccess.
 */
package com.dalvato.sync.client.pim20.contactaccess;

import android.accounts.Account;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;

import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccountFactory;
import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.sync.client.devices.DeviceFactory;
import com.dalvato.sync.client.engine.engineclient.IDevice;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.pim.api.Contact;
import com.dalvato.sync.client.engine.pim.api.IFields;
import com.dalvato.sync.client.engine.pim.api.PIMException;
import com.dalvato.sync.client.engine.pim.api.PIMList;
import com.dalvato.sync.client.pim.TDataType;
import com.dalvato.contact.HashUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Each instance is bound to one raw contact id, or -1 for a contact not yet created, and to the
 * BContactList that supplies the sync account manager and the device helpers.
 */
public class BContact implements Contact {

	/**
	 * Log TAG to identify traces
	 */
	private static final String TAG = "BContactOptim - ";

	/** Phones */
	private static final Integer[] phoneTypes = { new Integer(2), new Integer(1), new Integer(3), new Integer(4),
			new Integer(5), new Integer(6), new Integer(7), new Integer(20), new Integer(11), new Integer(14),
			new Integer(18), new Integer(19), new Integer(9), new Integer(10), new Integer(12), new Integer(15),
			new Integer(16), new Integer(17), new Integer(8), new Integer(13) };

	/** Emails */
	private static final Integer[] emailTypes = { new Integer(7), new Integer(1), new Integer(3), new Integer(2) };

	/** Addresses */
	private static final Integer[] addressTypes = { new Integer(7), new Integer(1), new Integer(3) };

	/** Im */
	private static final Integer[] imTypes = { new Integer(7), new Integer(1), new Integer(3) };

	/** Urls */
	private static final Integer[] urlTypes = { new Integer(4), new Integer(5), new Integer(6), new Integer(1),
			new Integer(3), new Integer(8), new Integer(7) };

	/**
	 * Fifteen field codes. getFields uses only the length of this array as the capacity of its
	 * result, and since it can emit at most fifteen codes, a fully populated contact fills the
	 * array without a trim.
	 */
	public final static int _supportedFields[] = { 117, 106, 107, 109, 116, 108, 115, 103, 100, 101, 119, 118, 110,
			1315, 1100 };

	// -1 to create a new one
	public long _rawContactId;
	/**
	 * Set in the constructor for a non-negative id, by load(Cursor) or by create. load(int,
	 * IFields) treats null as a new contact with nothing to read.
	 */
	protected Uri _contactUri;
	protected Context _context;
	/**
	 * Handle passed to every ContactAccess call for this contact. It is built from the raw id in
	 * the constructor, load(Cursor) or deleteContact, or returned by add in create; update and
	 * loadOthers rely on it being set.
	 */
	private ContactHandle mContactHandle;
	/** Types supported for phones */
	protected SparseBooleanArray mPhoneSupportedTypes;
	/** Types supported for emails */
	protected SparseBooleanArray mEmailSupportedTypes;
	/** Types supported for ims */
	protected SparseBooleanArray mImSupportedTypes;
	/** Types supported for addresses */
	protected SparseBooleanArray mAddrSupportedTypes;
	/** Types supported for urls */
	protected SparseBooleanArray mUrlSupportedTypes;
	/** Attached photo data */
	protected byte[] _photoData;
	/** Note (free text) associated with the contact (TAG NOTE) */
	protected String _note;
	/** Phone numbers (TAG phone) */
	protected TDataType[] _phones;
	/** List of emails (TAGs email) */
	protected TDataType[] _emails;
	/** List of addresses (TAG addr) */
	protected TDataType[] _address;
	/** List of Urls (TAG url) */
	protected TDataType[] mUrls;
	/** List of IM ids (with their protocol) */
	protected TDataType[] mIms;
	/** Company the person works in (TAG ORG) */
	protected String _org;
	/** title for that person (TAG TITLE) */
	protected String _title;
	/** What name the person wants to be called when speaking to them (TAG NICKNAME) */
	protected String mNickname;
	/** unique, non-reassigned identifier for the business card data (TAG UID) */
	protected String mUid;
	/** Date and time of the last modification of information about this person.(TAG REV) */
	protected String _revision;
	/** full name for that person (TAG FN) */
	protected String _formattedName;
	/** Structured name parts */
	protected TDataType mName;
	/** Birthday for that person (TAG BDAY). */
	protected String mBirthday;
	/** Anniversary for that person. */
	protected String mAnniversary;

	// if true this contact was created for update
	protected boolean _forUpdate;
	/** Length of the photo data set through addBinary */
	protected int mPhotoLengthHashCode = 0;
	/**
	 * Cached by getContactAccount on first use.
	 */
	private ContactAccount mContactAccount;
	/**
	 * Cached by getContactAccess on first use and shared by every operation on this instance.
	 */
	private ContactAccess mContactAccess;
	/** Favorite (1 is favorite) */
	protected int mStarred;
	/**
	 * Owning list: supplies the sync account manager for URIs and accounts, the device helper for
	 * date formats and field support, and the personal-adapter flag passed to add, update and
	 * delete.
	 */
	protected BContactList _pimList;

	/** Constructor */
	public BContact(Context a_Context, long a_Id, BContactList a_PimList) throws PIMException {
		_context = a_Context;
		_rawContactId = a_Id;
		_pimList = a_PimList;
		// Only an existing raw id gets a URI and a handle here. With -1 both stay null until
		// load(Cursor) or create fills them.
		if (_rawContactId >= 0) {
			_contactUri = BContact.contactUri(_rawContactId, _pimList);
			mContactHandle = ContactAccessFactory.create(-1, _rawContactId);
		}
		// Each static type list becomes a lookup keyed by Android type code. loadOthers queries
		// these with get(), which yields false for any code not listed: an email of type 4 is
		// dropped, while types 1, 2, 3 and 7 are kept.
		mPhoneSupportedTypes = new SparseBooleanArray(phoneTypes.length);
		for (int i = 0; i < phoneTypes.length; i++) {
			mPhoneSupportedTypes.put(phoneTypes[i], true);
		}

		mEmailSupportedTypes = new SparseBooleanArray(emailTypes.length);
		for (int i = 0; i < emailTypes.length; i++) {
			mEmailSupportedTypes.put(emailTypes[i], true);
		}

		mImSupportedTypes = new SparseBooleanArray(imTypes.length);
		for (int i = 0; i < imTypes.length; i++) {
			mImSupportedTypes.put(imTypes[i], true);
		}

		mAddrSupportedTypes = new SparseBooleanArray(addressTypes.length);
		for (int i = 0; i < addressTypes.length; i++) {
			mAddrSupportedTypes.put(addressTypes[i], true);
		}

		mUrlSupportedTypes = new SparseBooleanArray(urlTypes.length);
		for (int i = 0; i < urlTypes.length; i++) {
			mUrlSupportedTypes.put(urlTypes[i], true);
		}
	}

	/**
	 * Small holder pairing a data row id with its type and a used flag.
	 */
	class TDataId {
		public long Id;
		public int Type;
		public boolean Used;

		public TDataId(long a_id, int a_Type, boolean a_Used) {
			Id = a_id;
			Type = a_Type;
			Used = a_Used;
		}
	}

	/**
	 * Appends the raw id to the raw-contact URI of the list's sync account manager, so id 42
	 * yields that base URI with a trailing path segment 42.
	 */
	public static Uri contactUri(long a_Id, BContactList a_PimList) {
		return ContentUris.withAppendedId(a_PimList.getSyncAccountManager().getContactRawUri(), a_Id);
	}

	/**
	 * Inverse of contactUri: parses the last path segment, so a URI ending in 42 gives 42L. A
	 * non-numeric segment makes Long.parseLong throw NumberFormatException.
	 */
	public static long parseContactUri(Uri a_ContactUri) {
		return Long.parseLong(a_ContactUri.getLastPathSegment());
	}

	/**
	 * Stores the single-valued text fields selected by code after trimming: 117 uid, 105 formatted
	 * name, 107 nickname, 116 title, 108 note. a_Data must be non-null because trim is called on
	 * it, and any other code is ignored.
	 */
	private void setString(int a_Type, String a_Data) {
		switch (a_Type) {
		case 117:
			mUid = a_Data.trim();
			break;
		case 105:
			_formattedName = a_Data.trim();
			break;
		case 107:
			mNickname = a_Data.trim();
			break;
		case 116:
			_title = a_Data.trim();
			break;
		case 108:
			// Notes also get CRLF line breaks turned into LF, so " a\r\nb " is stored as "a\nb".
			_note = a_Data.trim().replace("\r\n", "\n");
			break;
		}
	}

	/**
	 * Reads back the same five codes that setString writes; any other code returns null.
	 */
	private String getString(int a_Type) {
		String returnData = null;
		switch (a_Type) {
		case 117:
			returnData = mUid;
			break;
		case 105:
			returnData = _formattedName;
			break;
		case 107:
			returnData = mNickname;
			break;
		case 116:
			returnData = _title;
			break;
		case 108:
			returnData = _note;
			break;
		}
		return returnData;
	}

	/**
	 * Birthday (101) and anniversary (119) are kept as device-format strings, produced by the
	 * device helper from the engine's long value. Other codes are ignored.
	 */
	public void setDate(int a_Type, long a_Date) {
		switch (a_Type) {
		case 101:
			mBirthday = _pimList.getIAndroidDevice().birthdayToDeviceFormat(a_Date);
			break;
		case 119:
			mAnniversary = _pimList.getIAndroidDevice().birthdayToDeviceFormat(a_Date);
			break;
		}
	}

	/**
	 * Converts the stored device-format strings back to the engine's long through the same device
	 * helper. Code 114 parses _revision as a decimal long, and every unlisted code returns 0.
	 */
	public long getDate(int a_Type) {
		long returnData = 0;
		switch (a_Type) {
		case 101:
			returnData = _pimList.getIAndroidDevice().birthdayFromDeviceFormat(mBirthday);
			break;
		case 114:
			returnData = Long.parseLong(_revision);
			break;
		case 119:
			returnData = _pimList.getIAndroidDevice().birthdayFromDeviceFormat(mAnniversary);
			break;
		}
		return returnData;
	}

	/**
	 * For the list fields 115, 103, 100, 118 and 1100 this returns Data1 of the entry at index, or
	 * null when the list is absent or index is past its end. For single-valued codes the index is
	 * ignored. Codes not listed here, such as 117 or 109, yield null.
	 */
	public String getString(int field, int index) {
		String value = null;
		switch (field) {
		case 115:
			TDataType[] datasPhone = getDataType(field);
			if ((datasPhone != null) && (datasPhone.length > index)) {
				value = datasPhone[index].Data1;
			}
			break;
		case 105:
		case 107:
		case 116:
			value = getString(field);
			break;
		case 108:
			value = getString(field);
			// The note passes through the device's filter before reaching the engine, so the
			// stored _note and the returned value can differ.
			value = DeviceFactory.getInstance().filterContactNote(value);
			break;
		case 103:
			TDataType[] datasEmail = getDataType(field);
			if ((datasEmail != null) && (datasEmail.length > index)) {
				value = datasEmail[index].Data1;
			}
			break;
		case 100:
			TDataType[] datasAddr = getDataType(field);
			if ((datasAddr != null) && (datasAddr.length > index)) {
				value = datasAddr[index].Data1;
			}
			break;
		case 118:
			TDataType[] datasUrl = getDataType(field);
			if ((datasUrl != null) && (datasUrl.length > index)) {
				value = datasUrl[index].Data1;
			}
			break;
		case 1100:
			TDataType[] datasIm = getDataType(field);
			if ((datasIm != null) && (datasIm.length > index)) {
				value = datasIm[index].Data1;
			}
			break;

		}
		return value;
	}

	/**
	 * Maps a list field code to its backing array: 103 emails, 100 addresses, 115 phones, 118
	 * URLs, 1100 IMs. Any other code returns null; setDataType is the matching writer.
	 */
	private TDataType[] getDataType(int a_Type) {
		TDataType[] dataType = null;
		switch (a_Type) {
		case 103:
			dataType = _emails;
			break;
		case 100:
			dataType = _address;
			break;
		case 115:
			dataType = _phones;
			break;
		case 118:
			dataType = mUrls;
			break;
		case 1100:
			dataType = mIms;
			break;
		}
		return dataType;
	}

	/**
	 * convert a PIM attribute to an Android constant for type
	 */
	private int getAndroidAttribute(int a_Field, int a_Attribute) {
		// Translates an engine attribute into an Android type code per field, and an unlisted
		// value leaves 0. For phones, 516 gives 4 and 36 gives 14, the same pairs that
		// getAttributeFromType produces in reverse.
		int attribute = 0;

		switch (a_Field) {
		case 103:
			switch (a_Attribute) {
			case 8:
				attribute = 1;
				break;
			case 16:
				attribute = 2;
				break;
			case 32:
				attribute = 7;
				break;
			case 512:
				attribute = 3;
				break;
			}
			break;

		case 115:
			switch (a_Attribute) {
			case 1:
				attribute = 8;
				break;
			case 2:
				attribute = 20;
				break;
			case 8:
				attribute = 1;
				break;
			case 12:
				attribute = 5;
				break;
			case 16:
				attribute = 2;
				break;
			case 32:
				attribute = 7;
				break;
			case 36:
				attribute = 14;
				break;
			case 64:
				attribute = 6;
				break;
			case 512:
				attribute = 3;
				break;
			case 516:
				attribute = 4;
				break;
			case 528:
				attribute = 18;
				break;
			case 576:
				attribute = 19;
				break;
			case 1024:
				attribute = 11;
				break;
			case 2048:
				attribute = 9;
				break;
			case 4096:
				attribute = 12;
				break;
			case 4608:
				attribute = 10;
				break;
			case 8192:
				attribute = 15;
				break;
			case 16384:
				attribute = 16;
				break;
			case 32768:
				attribute = 17;
				break;
			case 65536:
				attribute = 13;
				break;
			}
			break;

		case 1100:
			// IM attributes carry the type in the low 16 bits and the protocol in the high 16
			// bits, so only the low half is matched here. For example 0x800008 masks to 8 and
			// yields type 1; getAndroidProtocol reads the other half.
			int main = a_Attribute & 0xFFFF;
			switch (main) {
			case 8:
				attribute = 1;
				break;
			case 32:
				attribute = 7;
				break;
			case 512:
				attribute = 3;
				break;
			}
			break;

		case 100:
			switch (a_Attribute) {
			case 8:
				attribute = 1;
				break;
			case 32:
				attribute = 7;
				break;
			case 512:
				attribute = 3;
				break;
			}
			// no break: other address attributes use the URL mapping

		case 118:
			// Addresses reach this switch as well, so an address attribute of 1 ends as 4. The
			// values 8, 32 and 512 give the same 1, 7 and 3 in both switches.
			switch (a_Attribute) {
			case 1:
				attribute = 4;
				break;
			case 2:
				attribute = 5;
				break;
			case 4:
				attribute = 6;
				break;
			case 8:
				attribute = 1;
				break;
			case 16:
				attribute = 8;
				break;
			case 32:
				attribute = 7;
				break;
			case 512:
				attribute = 3;
				break;
			}
			break;
		}
		return attribute;
	}

	/**
	 * convert an Android type to a PIM attribute
	 */
	private int getAttributeFromType(int a_Field, int a_AndroidType) {
		// Reverse of getAndroidAttribute per field. It is used both when handing attributes to the
		// engine and when loadOthers asks IFields whether a stored type is wanted; an unknown type
		// gives 0. Phone type 4 gives 516 and type 14 gives 36.
		int attribute = 0;
		switch (a_Field) {
		case 103:
			switch (a_AndroidType) {
			case 1:
				attribute = 8;
				break;
			case 2:
				attribute = 16;
				break;
			case 3:
				attribute = 512;
				break;
			case 7:
				attribute = 32;
				break;
			}
			break;

		case 115:
			switch (a_AndroidType) {
			case 1:
				attribute = 8;
				break;
			case 2:
				attribute = 16;
				break;
			case 3:
				attribute = 512;
				break;
			case 4:
				attribute = 516;
				break;
			case 5:
				attribute = 12;
				break;
			case 6:
				attribute = 64;
				break;
			case 7:
				attribute = 32;
				break;
			case 8:
				attribute = 1;
				break;
			case 9:
				attribute = 2048;
				break;
			case 10:
				attribute = 4608;
				break;
			case 11:
				attribute = 1024;
				break;
			case 12:
				attribute = 4096;
				break;
			case 13:
				attribute = 65536;
				break;
			case 14:
				attribute = 36;
				break;
			case 15:
				attribute = 8192;
				break;
			case 16:
				attribute = 16384;
				break;
			case 17:
				attribute = 32768;
				break;
			case 18:
				attribute = 528;
				break;
			case 19:
				attribute = 576;
				break;
			case 20:
				attribute = 2;
				break;
			}
			break;

		case 100:
			switch (a_AndroidType) {
			case 1:
				attribute = 8;
				break;
			case 3:
				attribute = 512;
				break;
			case 7:
				attribute = 32;
				break;
			}
			// no break: other address types use the URL mapping

		case 118:
			// As in getAndroidAttribute, address types also run through this URL switch. Types 1,
			// 3 and 7, the only ones the address table admits, give the same results in both
			// switches.
			switch (a_AndroidType) {
			case 1:
				attribute = 8;
				break;
			case 3:
				attribute = 512;
				break;
			case 4:
				attribute = 1;
				break;
			case 5:
				attribute = 2;
				break;
			case 6:
				attribute = 4;
				break;
			case 7:
				attribute = 32;
				break;
			case 8:
				attribute = 16;
				break;
			}
			break;
		}
		return attribute;
	}

	/**
	 * convert the protocol part of a PIM IM attribute to an Android protocol
	 */
	private int getAndroidProtocol(int a_Attribute) {
		// Keeps only the high 16 bits and matches them against single protocol flags, so 0x800008
		// gives 0x800000 and thus protocol 1. A mix of flags, or no flag, falls to the default -1,
		// and that is what setString then stores in Protocol.
		int protocol = a_Attribute & (0xFFFF0000);
		switch (protocol) {
		case 0x80000000:
			protocol = 8;
			break;
		case 0x100000:
			protocol = 0;
			break;
		case 0x200000:
			protocol = 6;
			break;
		case 0x400000:
			protocol = 7;
			break;
		case 0x800000:
			protocol = 1;
			break;
		case 0x4000000:
			protocol = 2;
			break;
		case 0x10000000:
			protocol = 5;
			break;
		case 0x20000000:
			protocol = 4;
			break;
		case 0x40000000:
			protocol = 3;
			break;
		default:
			protocol = -1;
			break;
		}
		return protocol;
	}

	/**
	 * Builds the engine IM attribute from the Android type and protocol, the inverse of
	 * getAndroidAttribute combined with getAndroidProtocol: type 1 with protocol 1 gives 8 |
	 * 0x800000 = 0x800008. Unknown types default to 32 like type 7, and an unknown protocol such
	 * as -1 adds no flag.
	 */
	private int getAttributeFromTypeAndProtocol(int a_AndroidType, int a_Protocol) {
		int attribute = 0;
		switch (a_AndroidType) {
		case 1:
			attribute = 8;
			break;
		case 3:
			attribute = 512;
			break;
		case 7:
			attribute = 32;
			break;
		default:
			attribute = 32;
			break;
		}
		switch (a_Protocol) {
		case 0:
			attribute |= 0x100000;
			break;

		case 1:
			attribute |= 0x800000;
			break;

		case 2:
			attribute |= 0x4000000;
			break;

		case 3:
			attribute |= 0x40000000;
			break;

		case 4:
			attribute |= 0x20000000;
			break;

		case 5:
			attribute |= 0x10000000;
			break;

		case 6:
			attribute |= 0x200000;
			break;

		case 7:
			attribute |= 0x400000;
			break;

		case 8:
			attribute |= 0x800000;
			break;

		default:
			break;
		}
		return attribute;
	}

	/**
	 * Writer matching getDataType. For codes other than the five list fields, the given array is
	 * not stored anywhere.
	 */
	private void setDataType(int a_Field, TDataType[] a_DataTypes) {
		switch (a_Field) {
		case 103:
			_emails = a_DataTypes;
			break;
		case 115:
			_phones = a_DataTypes;
			break;
		case 100:
			_address = a_DataTypes;
			break;
		case 118:
			mUrls = a_DataTypes;
			break;
		case 1100:
			mIms = a_DataTypes;
			break;
		}
	}

	/**
	 * get the PIM attributes of the field
	 */
	public int getAttributes(int field, int index) {
		// For typed lists, the Android type of the entry is converted back to an engine attribute.
		// An index past the end, or an unknown field, gives 0.
		int attributes = 0;
		TDataType[] datas = null;

		switch (field) {
		case 100:
		case 118:
		case 103:
		case 115:
			datas = getDataType(field);
			if ((datas != null) && (datas.length > index)) {
				attributes = getAttributeFromType(field, datas[index].Type);
			}
			break;

		case 110:
			// The photo attribute depends on the data itself: 2 when isPngPhoto matches the
			// leading bytes, 1 for any other non-empty photo, and 0 when there is none.
			if (_photoData != null && _photoData.length > 0) {
				if (isPngPhoto()) {
					attributes = 2;
				} else {
					attributes = 1;
				}
			}
			break;

		case 1100:
			datas = getDataType(field);
			if ((datas != null) && (datas.length > index)) {
				attributes = getAttributeFromTypeAndProtocol(datas[index].Type, datas[index].Protocol);
			}
			break;
		}
		return attributes;
	}

	/**
	 * Compares the first eight bytes against a fixed signature; data shorter than eight bytes
	 * never matches.
	 */
	private boolean isPngPhoto() {
		if (_photoData != null && _photoData.length >= 8) {
			return ((_photoData[0] == (byte) 0x89) && (_photoData[1] == (byte) 0x50) && (_photoData[2] == (byte) 0x4E)
					&& (_photoData[3] == (byte) 0x47) && (_photoData[4] == (byte) 0x0D) && (_photoData[5] == (byte) 0x0A)
					&& (_photoData[6] == (byte) 0x1A) && (_photoData[7] == (byte) 0x0A));
		}
		return false;
	}

	/**
	 * get the contact fields
	 */
	public int[] getFields() {
		// Sized to the full field list, filled in a fixed order with only the fields that hold
		// data, then copied into an array of exactly j entries. A contact with a structured name
		// and one phone yields {106, 115, 1315}.
		int[] fields = new int[BContact._supportedFields.length];
		int j = 0;

		if ((_formattedName != null) && (_formattedName.length() > 0)) {
			fields[j++] = 105;
		}

		if (mName != null) {
			fields[j++] = 106;
		}

		if ((mNickname != null) && (mNickname.length() > 0)) {
			fields[j++] = 107;
		}

		if ((_org != null) && (_org.length() > 0)) {
			fields[j++] = 109;
		}

		if ((_title != null) && (_title.length() > 0)) {
			fields[j++] = 116;
		}

		if ((_phones != null) && (_phones.length > 0)) {
			fields[j++] = 115;
		}

		if ((_emails != null) && (_emails.length > 0)) {
			fields[j++] = 103;
		}

		if ((mIms != null) && (mIms.length > 0)) {
			fields[j++] = 1100;
		}

		if ((_note != null) && (_note.length() > 0)) {
			fields[j++] = 108;
		}

		if ((_address != null) && (_address.length > 0)) {
			fields[j++] = 100;
		}

		if ((mBirthday != null) && (mBirthday.length() > 0)) {
			fields[j++] = 101;
		}

		if ((mAnniversary != null) && (mAnniversary.length() > 0)) {
			fields[j++] = 119;
		}

		if ((mUrls != null) && (mUrls.length > 0)) {
			fields[j++] = 118;
		}

		if ((_photoData != null) && (_photoData.length > 0)) {
			fields[j++] = 110;
		}

		// favorite is always present
		fields[j++] = 1315;

		// The copy is skipped only when all fifteen slots were used, in which case the original
		// array is returned as is.
		if (j < fields.length) {
			int[] temp = new int[j];
			for (int i = 0; i < temp.length; i++) {
				temp[i] = fields[i];
			}
			fields = temp;
		}
		return fields;
	}

	/**
	 * number of values for this field.
	 */
	public int countValues(int a_Field) {
		// Single-valued fields count 1 when non-empty, and list fields return their array length.
		// 1315 always counts 1, matching getFields. Unlisted codes, including 117, return 0.
		int count = 0;
		switch (a_Field) {
		case 105:
			if ((_formattedName != null) && (_formattedName.length() != 0)) {
				count = 1;
			}
			break;

		case 106:
			if (mName != null) {
				count = 1;
			}
			break;

		case 107:
			if ((mNickname != null) && (mNickname.length() != 0)) {
				count = 1;
			}
			break;

		case 110:
			if ((_photoData != null) && (_photoData.length != 0)) {
				count = 1;
			}
			break;

		case 108:
			if ((_note != null) && (_note.length() != 0)) {
				count = 1;
			}
			break;

		case 103:
			count = ((_emails != null) && (_emails.length != 0)) ? _emails.length : 0;
			break;

		case 115:
			count = ((_phones != null) && (_phones.length != 0)) ? _phones.length : 0;
			break;

		case 100:
			count = ((_address != null) && (_address.length != 0)) ? _address.length : 0;
			break;

		case 119:
			if ((mAnniversary != null) && (mAnniversary.length() != 0)) {
				count = 1;
			}
			break;

		case 101:
			if ((mBirthday != null) && (mBirthday.length() != 0)) {
				count = 1;
			}
			break;

		case 114:
			if ((_revision != null) && (_revision.length() != 0)) {
				count = 1;
			}
			break;

		case 109:
			if ((_org != null) && (_org.length() != 0)) {
				count = 1;
			}
			break;

		case 116:
			if ((_title != null) && (_title.length() != 0)) {
				count = 1;
			}
			break;

		case 1100:
			count = (mIms == null) ? 0 : mIms.length;
			break;

		case 118:
			count = (mUrls == null) ? 0 : mUrls.length;
			break;

		case 1315:
			count = 1;
			break;
		}
		return count;
	}

	/**
	 * get contact id
	 */
	public String getId() {
		// The raw contact id as text; a contact not yet created reports "-1".
		return Long.toString(_rawContactId);
	}

	/**
	 * get contact uid
	 */
	public String getUid() {
		return mUid;
	}

	/**
	 * A null IFields means no restriction, so every check passes; create relies on this by passing
	 * null.
	 */
	private static boolean isSupported(IFields a_Fields, int a_Field, int a_Attribute) {
		if (a_Fields == null) {
			return true;
		}
		return a_Fields.isSupported(a_Field, a_Attribute);
	}

	/**
	 * Builds one ContentValues for the raw contact itself (starred, name, photo, birthday) plus
	 * one ContentValues per data row, each tagged with a kind under the key KING. Only starred,
	 * nickname, note, photo, birthday and anniversary consult a_Fields. Phones, emails, IMs,
	 * addresses, URLs and the organization row are written whenever present.
	 */
	private void fillInValues(ContentValues coreValues, List<ContentValues> dataValues, IFields a_Fields,
			boolean structuredName, boolean structuredPostal) {
		if (AppConfig.DEBUG)
			Log.d("PIMBACKUP_SRV", TAG + "fillInValues - start");

		// favorite
		if (isSupported(a_Fields, 1315, 0))
			coreValues.put("STARRED", mStarred);

		// With structured names, the five parts go out under separate keys in the order loadOthers
		// filled them: Data1 family, Data2 given, Data3 middle, Data4 prefix, Data5 suffix.
		// Otherwise only the formatted name is written, which may be null.
		if (structuredName) {
			if (mName != null) {
				coreValues.put("NAME_FAMILY_NAME", mName.Data1);
				coreValues.put("NAME_PREFIX", mName.Data4);
				coreValues.put("NAME_GIVEN_NAME", mName.Data2);
				coreValues.put("NAME_SUFFIX", mName.Data5);
				coreValues.put("NAME_MIDDLE_NAME", mName.Data3);
			}
		} else {
			coreValues.put("NAME_FORMATTED_NAME", _formattedName);
		}

		if ((mNickname != null) && (isSupported(a_Fields, 107, 0))) {
			ContentValues cv = new ContentValues();
			cv.put("KING", ContactAccess.KIND_NICKNAME);
			cv.put("NICKNAME", mNickname);
			dataValues.add(cv);
		}

		// One organization row covers both company and title, so either one alone is enough to
		// write it; its type is fixed at 3.
		if ((_org != null) || (_title != null)) {
			ContentValues cv = new ContentValues();
			cv.put("KING", ContactAccess.KIND_ORGANIZATION);
			cv.put("ORGANIZATION_COMPANY", _org);
			cv.put("ORGANIZATION_TITLE", _title);
			cv.put("CONTACT_ACCESS_TYPE", 3);
			dataValues.add(cv);
		}

		if ((_note != null) && (isSupported(a_Fields, 108, 0))) {
			ContentValues cv = new ContentValues();
			cv.put("KING", ContactAccess.KIND_NOTE);
			cv.put("NOTE", _note);
			dataValues.add(cv);
		}

		if (_phones != null) {
			for (TDataType phone : _phones) {
				ContentValues cv = new ContentValues();
				cv.put("KING", ContactAccess.KIND_PHONE);
				cv.put("PHONE_NUMBER", phone.Data1);
				cv.put("CONTACT_ACCESS_TYPE", phone.Type);
				dataValues.add(cv);
			}
		}

		if (_emails != null) {
			for (TDataType email : _emails) {
				ContentValues cv = new ContentValues();
				cv.put("KING", ContactAccess.KIND_EMAIL);
				cv.put("EMAIL_DATA", email.Data1);
				cv.put("CONTACT_ACCESS_TYPE", email.Type);
				dataValues.add(cv);
			}
		}

		if (mIms != null) {
			for (TDataType im : mIms) {
				ContentValues cv = new ContentValues();
				cv.put("KING", ContactAccess.KIND_IM);
				// Each IM row carries both the Android type and the protocol, the two halves that
				// setString splits from the engine attribute.
				cv.put("CONTACT_ACCESS_TYPE", im.Type);
				cv.put("IM_DATA", im.Data1);
				cv.put("IM_PROTOCOL", im.Protocol);
				dataValues.add(cv);
			}
		}

		if (_address != null) {
			for (TDataType address : _address) {
				ContentValues cv = new ContentValues();
				cv.put("KING", ContactAccess.KIND_POSTAL);
				cv.put("CONTACT_ACCESS_TYPE", address.Type);
				cv.put("POSTAL_POBOX", address.Data1);
				cv.put("POSTAL_NEIGHBORHOOD", address.Data2);
				cv.put("POSTAL_STREET", address.Data3);
				cv.put("POSTAL_CITY", address.Data4);
				cv.put("POSTAL_REGION", address.Data5);
				cv.put("POSTAL_POSTCODE", address.Data6);
				cv.put("POSTAL_COUNTRY", address.Data7);
				dataValues.add(cv);
			}
		}

		if ((_photoData != null) && (isSupported(a_Fields, 110, 0))) {
			coreValues.put("PHOTO", _photoData);
		}

		// Birthday goes into the core values rather than a data row. It is written only when the
		// device helper also reports field 101 as supported, the same gate loadOthers uses when
		// reading it.
		if ((mBirthday != null) && (isSupported(a_Fields, 101, 0))
				&& _pimList.getIAndroidDevice().supportField(101)) {
			// Save "birthday" field
			coreValues.put("BIRTHDAY", mBirthday);
		}

		// The anniversary is written as an other-event row of type 1, which is the only
		// other-event type loadOthers reads back as an anniversary.
		if ((mAnniversary != null) && (isSupported(a_Fields, 119, 0))) {
			ContentValues cv = new ContentValues();
			cv.put("KING", ContactAccess.KIND_OTHER_EVENT);
			cv.put("BIRTHDAY", mAnniversary);
			cv.put("CONTACT_ACCESS_TYPE", 1);
			dataValues.add(cv);
		}

		if (mUrls != null) {
			for (TDataType url : mUrls) {
				ContentValues cv = new ContentValues();
				cv.put("KING", ContactAccess.KIND_WEBSITE);
				cv.put("CONTACT_ACCESS_TYPE", url.Type);
				cv.put("URL", url.Data1);
				dataValues.add(cv);
			}
		}
		if (AppConfig.DEBUG)
			Log.d("PIMBACKUP_SRV", TAG + "fillInValues - end");
	}

	/** Creation of the contact */
	public void create() throws PIMException {
		if (AppConfig.DEBUG)
			Log.d("PIMBACKUP_SRV", TAG + "create - start");

		// fillInValues receives null as IFields here, which makes every field eligible for a new
		// contact.
		ContactAccess contactAccess = getContactAccess();
		ContactAccount contactAccount = getContactAccount();
		ContentValues coreValues = new ContentValues();
		List<ContentValues> datasValues = new ArrayList<ContentValues>();

		fillInValues(coreValues, datasValues, null, contactAccess.supportStructuredName(),
				contactAccess.supportStructuredPostal());

		if (AppConfig.DEBUG)
			Log.d("PIMBACKUP_SRV", TAG + "create - to CA");

		mContactHandle = contactAccess.add(contactAccount, coreValues, datasValues, false, _pimList.isPersonalAdapter());

		if (AppConfig.DEBUG)
			Log.d("PIMBACKUP_SRV", TAG + "create - from CA");

		// A null handle from add means nothing was created; the exception with code 1 leaves
		// _rawContactId and _contactUri unchanged.
		if (mContactHandle == null) {
			throw new PIMException("Can not create new contact", 1);
		}

		// From here the instance refers to the stored contact, so a later save takes the update
		// path.
		_rawContactId = mContactHandle.RawContactId;
		_contactUri = mContactHandle.getRawContactBasedUri();

		// Runs after the id and URI are set, using the same account the contact was added under.
		setAsVisible(mContactHandle, contactAccount);

		if (AppConfig.DEBUG)
			Log.d("PIMBACKUP_SRV", TAG + "create - end");
	}

	/**
	 * Asks the contact access to make the new contact visible when the device requires it.
	 * 
	 * @param a_ContactHandle
	 * @param a_ContactAccount
	 * @return always 0
	 */
	private int setAsVisible(ContactHandle a_ContactHandle, ContactAccount a_ContactAccount) {
		// Only a device whose IDevice reports forceContactAsVisible triggers the call; a null
		// device from DeviceFactory skips it.
		ContactAccess contactAccess = getContactAccess();

		IDevice device = DeviceFactory.getInstance();
		if (null != device && device.forceContactAsVisible()) {
			contactAccess.setAsVisible(a_ContactHandle, a_ContactAccount);
		}

		return 0;
	}

	/**
	 * update the contact in the phone with the contact info.
	 */
	public void update(IFields a_Fields) throws PIMException {
		// Unlike create, this passes the engine's IFields both to fillInValues and to
		// ContactAccess.update. The existing mContactHandle must already have been set by the
		// constructor or by a load.
		ContactAccess contactAccess = getContactAccess();
		ContentValues coreValues = new ContentValues();
		List<ContentValues> datasValues = new ArrayList<ContentValues>();

		fillInValues(coreValues, datasValues, a_Fields, contactAccess.supportStructuredName(),
				contactAccess.supportStructuredPostal());

		contactAccess.update(mContactHandle, coreValues, datasValues, false, a_Fields, false,
				_pimList.isPersonalAdapter());
	}

	/**
	 * save the contact i.e. create or update
	 */
	public boolean save(IFields a_Fields) throws PIMException {
		// Returns true only when a new contact was created; an update returns false even though it
		// ran. A _rawContactId of -1 is the sole test.
		boolean completed = false;
		if (_rawContactId == -1) {
			this.create();
			completed = true;
		} else {
			this.update(a_Fields);
		}
		return completed;
	}

	/**
	 * Create, fill-in and read a contact from the phone.
	 */
	public static BContact createAndLoad(Context a_Context, BContactList a_PimList, Cursor a_Cursor, IFields a_Fields)
			throws PIMException {
		// start for time check during debug
		long time = 0;
		if (AppConfig.DEBUG)
			time = System.currentTimeMillis();

		// The -1 id leaves _contactUri null, which lets load(Cursor) take the id and starred flag
		// from the cursor row. loadOthers then fills the data fields and throws PIMException code
		// 12 when the contact turns out empty.
		BContact contact = new BContact(a_Context, -1, a_PimList);
		contact.load(a_Cursor, true);
		contact.loadOthers(30, a_Fields);

		// end for time check during debug
		if (AppConfig.DEBUG) {
			Log.d("PIMBACKUP_SRV", "loadSync - createAndLoad, due = " + (System.currentTimeMillis() - time));
		}
		return contact;
	}

	/**
	 * Get the version and the id of a contact from a cursor row.
	 */
	public static TSyncId getVersionAndId(Context a_Context, BContactList a_PimList, Cursor a_Cursor) {
		// Reads the same row layout as load(Cursor): column 0 raw id, column 1 starred flag,
		// column 2 version. Mixing the starred flag into the version means a change of favorite
		// alone produces a different version, without loading the contact.
		int version = a_Cursor.getInt(2);
		version = HashUtils.combineHash(version, a_Cursor.getInt(1)); // contact is starred or not
		long contactId = a_Cursor.getLong(0); // rawcontactid
		return new TSyncId(Long.toString(contactId), 0, version);
	}

	/**
	 * load the basic fields of a contact
	 */
	private void load(Cursor a_Cursor, boolean a_ForHashCode) throws PIMException {
		// Runs only on a fresh instance whose URI is still null, so a contact constructed with an
		// id keeps that id. The cursor must already be positioned on the row to read.
		if (a_Cursor != null && _contactUri == null) {
			// Get raw contact id
			int index = 0;
			_rawContactId = a_Cursor.getLong(index++);
			mStarred = a_Cursor.getInt(index++);

			// Create ContactUri
			_contactUri = BContact.contactUri(_rawContactId, _pimList);

			// Retrieve access handle
			mContactHandle = ContactAccessFactory.create(-1, _rawContactId);
		}
	}

	/**
	 * load all the data values of a contact.
	 */
	protected void loadOthers(int a_Load, IFields a_Fields) throws PIMException {
		/** Phones */
		ArrayList<TDataType> phones = null;
		/** Emails */
		ArrayList<TDataType> emails = null;
		/** Ims */
		ArrayList<TDataType> ims = null;
		/** Addresses */
		ArrayList<TDataType> address = null;
		/** Urls */
		ArrayList<TDataType> urls = null;

		// Walks every data row of the contact once, sorting rows by kind into temporary lists or
		// single fields. a_Fields is used without a null check here, so callers must pass one.
		ContactAccess contactAccess = getContactAccess();
		ContactAccess.ContactFieldsIterator iterator = contactAccess.getFields(mContactHandle);

		// Check is contact is favorite
		mStarred = (contactAccess.isStarred(mContactHandle)) ? 1 : 0;

		ContactAccess.ContactField field;
		TDataType data;
		while (iterator.hasNext()) {
			field = iterator.next();
			switch (field.Kind) {
			case ContactAccess.KIND_PHONE:
				if (phones == null) {
					phones = new ArrayList<TDataType>();
				}
				// For list kinds, an entry is kept only when its Android type is in the matching
				// static table and the engine accepts the attribute derived from it. A phone of
				// type 4, for example, is checked as attribute 516.
				data = new TDataType();
				data.Type = field.Type;
				if (mPhoneSupportedTypes.get(data.Type)
						&& a_Fields.isSupported(115, getAttributeFromType(115, data.Type))) {
					data.Data1 = field.Data1;
					phones.add(data);
				}
				break;

			case ContactAccess.KIND_EMAIL:
				if (emails == null) {
					emails = new ArrayList<TDataType>();
				}
				data = new TDataType();
				data.Type = field.Type;
				if (mEmailSupportedTypes.get(data.Type)
						&& a_Fields.isSupported(103, getAttributeFromType(103, data.Type))) {
					data.Data1 = field.Data1;
					emails.add(data);
				}
				break;

			case ContactAccess.KIND_IM:
				if (ims == null) {
					ims = new ArrayList<TDataType>();
				}
				data = new TDataType();
				data.Type = field.Type;
				// IM filtering uses the combined type-and-protocol attribute, so a type 1 IM with
				// protocol 1 is checked as 0x800008.
				data.Protocol = field.Protocol;
				if (mImSupportedTypes.get(data.Type)
						&& a_Fields.isSupported(1100, getAttributeFromTypeAndProtocol(data.Type, data.Protocol))) {
					data.Data1 = field.Data1;
					ims.add(data);
				}
				break;

			case ContactAccess.KIND_POSTAL:
				if (address == null) {
					address = new ArrayList<TDataType>(1);
				}
				data = new TDataType();
				data.Type = field.Type;
				if (mAddrSupportedTypes.get(data.Type)
						&& a_Fields.isSupported(100, getAttributeFromType(100, data.Type))) {
					// The access layer's columns are reordered into the seven slots used by
					// getStringArray and setStringArray. fillInValues writes these slots back as
					// PO box, neighborhood, street, city, region, postcode and country.
					data.Data1 = field.Data3;
					data.Data2 = field.Data4;
					data.Data3 = field.Data2;
					data.Data4 = field.Data5;
					data.Data5 = field.Data6;
					data.Data6 = field.Data7;
					data.Data7 = field.Data8;
					address.add(data);
				}
				break;

			case ContactAccess.KIND_NAME:
				// Each name row replaces mName, so with several name rows the last one wins.
				mName = new TDataType();
				mName.Data1 = field.Data3; // Family Name
				mName.Data2 = field.Data2; // First Name
				mName.Data3 = field.Data5; // Middle name
				mName.Data4 = field.Data4; // Name prefix (title)
				mName.Data5 = field.Data6; // Name suffix
				break;

			case ContactAccess.KIND_NICKNAME:
				if (a_Fields.isSupported(107, 0)) {
					// Nickname, birthday, anniversary, note and photo keep the first accepted row;
					// later rows of the same kind are ignored.
					if (mNickname == null) {
						mNickname = field.Data1;
					}
				}
				break;

			case ContactAccess.KIND_BIRTHDAY:
				if (a_Fields.isSupported(101, 0)) {
					// Birthday rows also need the device helper to report field 101 as supported,
					// the same gate fillInValues uses when writing.
					if (mBirthday == null && _pimList.getIAndroidDevice().supportField(101)) {
						mBirthday = field.Data1;
					}
				}
				break;

			case ContactAccess.KIND_OTHER_EVENT: // anniversary
				// Only other-event rows of type 1 are taken as anniversaries. Any other type, or
				// an unsupported 119, leaves the row unread.
				if ((field.Type != 1) || !a_Fields.isSupported(119, 0))
					break;

				if (mAnniversary == null && _pimList.getIAndroidDevice().supportField(119)) {
					mAnniversary = field.Data1;
				}
				break;

			case ContactAccess.KIND_WEBSITE:
				if (urls == null) {
					urls = new ArrayList<TDataType>(0);
				}
				data = new TDataType();
				data.Type = field.Type;
				if (mUrlSupportedTypes.get(data.Type)
						&& a_Fields.isSupported(118, getAttributeFromType(118, data.Type))) {
					data.Data1 = field.Data1;
					urls.add(data);
				}
				break;

			case ContactAccess.KIND_NOTE:
				if (_note == null && a_Fields.isSupported(108, 0)) {
					_note = field.Data1;
				}
				break;

			case ContactAccess.KIND_PHOTO:
				if (a_Fields.isSupported(110, 0)) {
					if (_photoData == null) {
						_photoData = field.Blob;
					}
				}
				break;

			case ContactAccess.KIND_ORGANIZATION:
				// Organization is not filtered by a_Fields, and each row overwrites both company
				// and title, so the last row wins.
				_org = field.Data1;
				_title = field.Data2;
				break;

			default:
				break;
			}
		}

		// Phones
		if ((phones != null) && (phones.size() > 0)) {
			// The arrays are replaced only when at least one entry survived filtering; otherwise
			// the fields keep whatever they held, which is null on a fresh instance.
			_phones = new TDataType[phones.size()];
			phones.toArray(_phones);
		}

		// Emails
		if ((emails != null) && (emails.size() > 0)) {
			_emails = new TDataType[emails.size()];
			emails.toArray(_emails);
		}

		// ims
		if ((ims != null) && (ims.size() > 0)) {
			mIms = new TDataType[ims.size()];
			ims.toArray(mIms);
		}

		// Addresses
		if ((address != null) && (address.size() > 0)) {
			_address = new TDataType[address.size()];
			address.toArray(_address);
		}

		// Urls
		if ((urls != null) && (urls.size() > 0)) {
			mUrls = new TDataType[urls.size()];
			urls.toArray(mUrls);
		}

		// Check the coherence of the item
		checkItem();
	}

	private void checkItem() throws PIMException {
		// An item counts as empty when the name is absent or all five of its parts are empty,
		// every list is null or empty, and every single field is null. An empty but non-null
		// string in a single field still makes the item valid. An empty item raises PIMException
		// with code 12.
		if (((mName == null) || (mName != null
				&& (TextUtils.isEmpty(mName.Data1) && TextUtils.isEmpty(mName.Data2) && TextUtils.isEmpty(mName.Data3)
						&& TextUtils.isEmpty(mName.Data4) && TextUtils.isEmpty(mName.Data5))))
				&& ((_address == null) || (_address != null && (_address.length == 0)))
				&& ((_phones == null) || (_phones != null && (_phones.length == 0)))
				&& ((_emails == null) || (_emails != null && (_emails.length == 0)))
				&& ((mIms == null) || (mIms != null && (mIms.length == 0)))
				&& ((mUrls == null) || (mUrls != null && (mUrls.length == 0))) && (mAnniversary == null)
				&& (mBirthday == null) && (_photoData == null) && (_org == null) && (_title == null) && (_note == null)
				&& (mNickname == null)) {
			Log.e("PIMBACKUP_SRV", "loadOthers - empty item");
			throw new PIMException("This Item is invalid", 12);
		}
	}

	/**
	 * Load fields of a contact from data values read from the phone
	 */
	public void load(int a_Load, IFields a_Fields) throws PIMException {
		// nothing to load for a new contact
		if (_contactUri != null) {
			// Only contacts that already exist on the device are read; a_Load is passed through
			// unchanged.
			loadOthers(a_Load, a_Fields);
		}
	}

	/**
	 * get the DATA value for the specified type
	 */
	protected TDataType getData(TDataType[] a_DataType, int a_Pos, int a_Type) {
		// Returns the a_Pos-th entry, counting from 0, among those of type a_Type, skipping null
		// slots and other types. With types {2, 1, 2}, type 2 at position 1 gives the third entry;
		// no match gives null.
		int count = 0;
		TDataType data = null;

		if ((a_DataType != null) && (a_DataType.length != 0)) {
			for (int i = 0; i < a_DataType.length; i++) {
				if ((a_DataType[i] != null) && (a_DataType[i].Type == a_Type)) {
					if (count == a_Pos) {
						data = a_DataType[i];
						break;
					}
					count++;
				}
			}
		}
		return data;
	}

	/**
	 * Always appends. A null or empty array becomes a one-entry array; otherwise a copy one longer
	 * is made with the new entry last, so {a, b} becomes {a, b, new}. The caller must store the
	 * returned array, because the input is never grown in place.
	 */
	protected TDataType[] setData(TDataType[] a_DataType, int a_Type, String a_Data) {
		int index = -1;
		int i;

		if ((a_DataType == null) || (a_DataType.length == 0)) {
			a_DataType = new TDataType[1];
			a_DataType[0] = new TDataType();
			index = 0;
		}

		if (index == -1) {
			TDataType[] temp = new TDataType[a_DataType.length + 1];
			for (i = 0; i < a_DataType.length; i++) {
				temp[i] = a_DataType[i];
			}
			a_DataType = temp;
			index = i;
			a_DataType[index] = new TDataType();
		}
		a_DataType[index].Type = a_Type;
		a_DataType[index].Data1 = a_Data;
		return a_DataType;
	}

	/**
	 * Same append rule for seven-part values. a_Data must hold at least seven entries, which
	 * setStringArray checks before calling.
	 */
	protected TDataType[] setData(TDataType[] a_DataType, int a_Type, String[] a_Data) {
		int index = -1;
		int i;

		if ((a_DataType == null) || (a_DataType.length == 0)) {
			a_DataType = new TDataType[1];
			a_DataType[0] = new TDataType();
			index = 0;
		}

		if (index == -1) {
			TDataType[] temp = new TDataType[a_DataType.length + 1];
			for (i = 0; i < a_DataType.length; i++) {
				temp[i] = a_DataType[i];
			}
			a_DataType = temp;
			index = i;
			a_DataType[index] = new TDataType();
		}

		a_DataType[index].Type = a_Type;
		a_DataType[index].Data1 = a_Data[0];
		a_DataType[index].Data2 = a_Data[1];
		a_DataType[index].Data3 = a_Data[2];
		a_DataType[index].Data4 = a_Data[3];
		a_DataType[index].Data5 = a_Data[4];
		a_DataType[index].Data6 = a_Data[5];
		a_DataType[index].Data7 = a_Data[6];

		return a_DataType;
	}

	/**
	 * Get the PhoneNumber of corresponding type
	 */
	protected TDataType getPhoneNumber(int a_Type, int a_Pos) {
		return getData(_phones, a_Pos, a_Type);
	}

	/**
	 * Get the EmailAddress of corresponding type
	 */
	protected TDataType getEmail(int a_Type, int a_Pos) {
		return getData(_emails, a_Pos, a_Type);
	}

	/**
	 * Get the IM of corresponding type
	 */
	protected TDataType getIm(int a_Type, int a_Pos) {
		return getData(mIms, a_Pos, a_Type);
	}

	/**
	 * Get the address of corresponding type
	 */
	protected TDataType getAddress(int a_Type, int a_Pos) {
		return getData(_address, a_Pos, a_Type);
	}

	/**
	 * Get the URL of corresponding type
	 */
	protected TDataType getUrl(int a_Type, int a_Pos) {
		return getData(mUrls, a_Pos, a_Type);
	}

	/**
	 * Add an address of corresponding type
	 */
	protected void setAddress(int a_Type, String a_Data) {
		// Appends a single-string address, filling only Data1 of the new entry.
		_address = setData(_address, a_Type, a_Data);
	}

	/**
	 * delete the contact from the phone
	 */
	public void deleteContact() {
		// Deletes by this instance's own raw id.
		deleteContact(_context, _pimList, _rawContactId);
	}

	/**
	 * Delete the contact record with the given id.
	 * 
	 * @param a_Context
	 *            Application context
	 * @param a_PimList
	 *            The PIM list
	 * @param a_RawId
	 */
	public void deleteContact(Context a_Context, BContactList a_PimList, long a_RawId) {
		// An existing handle is reused, so a_RawId matters only when no handle has been built yet.
		if (mContactHandle == null) {
			mContactHandle = ContactAccessFactory.create(-1, a_RawId);
		}
		getContactAccess().delete(mContactHandle, false, _pimList.isPersonalAdapter());
	}

	// -------------------------------------------------------
	// Implementation of the Contact interface methods
	// -------------------------------------------------------

	/*
	 * (non-Javadoc)
	 * @see
	 * com.dalvato.sync.client.engine.pim.api.Contact#addBinary(int, int, byte[], int, int)
	 */
	public void addBinary(int a_Field, int a_Attributes, byte[] a_Value, int a_Offset, int a_Length) {

		switch (a_Field) {

		case 110:
			// The given array is stored as the photo and its length recorded in
			// mPhotoLengthHashCode. A null value clears the photo but leaves the previously
			// recorded length in place.
			_photoData = a_Value;
			if (_photoData != null) {
				mPhotoLengthHashCode = _photoData.length;
			}
			break;

		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.dalvato.sync.client.engine.pim.api.Contact#addBoolean(int, int, boolean)
	 */
	public void addBoolean(int a_Field, int a_Attributes, boolean a_Value) {
		// The add methods all delegate to the matching set method with index 0. For list fields
		// this still appends, since setString ignores the index.
		setBoolean(a_Field, 0, a_Attributes, a_Value);
	}

	/*
	 * (non-Javadoc)
	 * @see com.dalvato.sync.client.engine.pim.api.Contact#addDate(int, int, long)
	 */
	public void addDate(int a_Field, int a_Attributes, long a_Value) {
		setDate(a_Field, 0, a_Attributes, a_Value);
	}

	/*
	 * (non-Javadoc)
	 * @see com.dalvato.sync.client.engine.pim.api.Contact#addInt(int, int, int)
	 */
	public void addInt(int a_Field, int a_Attributes, int a_Value) {
		setInt(a_Field, 0, a_Attributes, a_Value);
	}

	/*
	 * (non-Javadoc)
	 * @see com.dalvato.sync.client.engine.pim.api.Contact#addString(int, int, java.lang.String)
	 */
	public void addString(int a_Field, int a_Attributes, String a_Value) {
		setString(a_Field, 0, a_Attributes, a_Value);
	}

	/*
	 * (non-Javadoc)
	 * @see com.dalvato.sync.client.engine.pim.api.Contact#addStringArray(int, int, java.lang.String[])
	 */
	public void addStringArray(int a_Field, int a_Attributes, String[] a_Value) {
		setStringArray(a_Field, 0, a_Attributes, a_Value);
	}

	/*
	 * (non-Javadoc)
	 * @see com.dalvato.sync.client.engine.pim.api.Contact#addToCategory(java.lang.String)
	 */
	public void addToCategory(String category) {
		// Nothing done
	}

	public void setForUpdate(boolean a_ForUpdate) {
		_forUpdate = a_ForUpdate;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dalvato.sync.client.engine.pim.api.PDInstance#commit(com.dalvato.sync.client.engine.pim.api.IFields)
	 */
	public void commit(IFields a_Fields) throws PIMException {
		// Delegates to save and discards whether a create or an update ran.
		save(a_Fields);
	}

	/*
	 * (non-Javadoc)
	 * @see com.dalvato.sync.client.engine.pim.api.Contact#getBinary(int, int)
	 */
	public byte[] getBinary(int a_Field, int a_Index) {
		// The index is ignored because a contact holds at most one photo.
		byte[] value = null;
		switch (a_Field) {
		case 110:
			value = _photoData;
			break;
		}
		return value;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dalvato.sync.client.engine.pim.api.Contact#getBoolean(int, int)
	 */
	public boolean getBoolean(int a_Field, int a_Index) {
		// Only field 1315 can be true, and only when mStarred is exactly 1.
		boolean value = true;
		switch (a_Field) {
		case 1315:
			if (mStarred != 1) {
				value = false;
			}
			break;
		default:
			value = false;
			break;
		}
		return value;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dalvato.sync.client.engine.pim.api.Contact#getCategories()
	 */
	public String[] getCategories() {
		return null; // Categories are not supported
	}

	/*
	 * (non-Javadoc)
	 * @see com.dalvato.sync.client.engine.pim.api.Contact#getDate(int, int)
	 */
	public long getDate(int a_Field, int a_Index) {
		// Index ignored; each date field holds a single value.
		return getDate(a_Field);
	}

	/*
	 * (non-Javadoc)
	 * @see com.dalvato.sync.client.engine.pim.api.Contact#getInt(int, int)
	 */
	public int getInt(int a_Field, int a_Index) {
		return 0;
	}

	public int getInt(int a_Field) {
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dalvato.sync.client.engine.pim.api.Contact#getPIMList()
	 */
	public PIMList getPIMList() {
		return _pimList;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dalvato.sync.client.engine.pim.api.Contact#getStringArray(int, int)
	 */
	public String[] getStringArray(int a_Field, int a_Index) {
		String[] retValue = null;
		TDataType[] datas = null;

		// 109 always returns a one-element array, holding null when no company is set. 106 always
		// returns five elements in family, given, middle, prefix, suffix order, all null when
		// there is no name. 100 returns the seven address slots, or null when a_Index is past the
		// end. Any other code returns null.
		if (a_Field == 109) {
			retValue = new String[1];
			if (_org != null) {
				retValue[0] = _org;
			}

		} else if (a_Field == 100) {
			datas = getDataType(a_Field);
			if ((datas != null) && (datas.length > a_Index)) {
				retValue = new String[] { datas[a_Index].Data1, datas[a_Index].Data2, datas[a_Index].Data3,
						datas[a_Index].Data4, datas[a_Index].Data5, datas[a_Index].Data6, datas[a_Index].Data7 };
			}
		} else if (a_Field == 106) {
			retValue = new String[5];
			if (mName != null) {
				retValue[0] = mName.Data1;
				retValue[1] = mName.Data2;
				retValue[2] = mName.Data3;
				retValue[3] = mName.Data4;
				retValue[4] = mName.Data5;
			}
		}
		return retValue;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dalvato.sync.client.engine.pim.api.Contact#isModified()
	 */
	public boolean isModified() {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dalvato.sync.client.engine.pim.api.Contact#maxCategories()
	 */
	public int maxCategories() {
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dalvato.sync.client.engine.pim.api.Contact#removeFromCategory(java.lang.String)
	 */
	public void removeFromCategory(String category) {
		// Field not supported
	}

	/*
	 * (non-Javadoc)
	 * @see com.dalvato.sync.client.engine.pim.api.Contact#removeValue(int, int)
	 */
	public void removeValue(int a_Field, int a_Index) {
		// Method must be managed
	}

	/*
	 * (non-Javadoc)
	 * @see com.dalvato.sync.client.engine.pim.api.Contact#setBinary(int, int, int, byte[], int, int)
	 */
	public void setBinary(int a_Field, int a_Index, int a_Attributes, byte[] a_Value, int a_Offset, int a_Length) {
		// Method must be managed
	}

	/*
	 * (non-Javadoc)
	 * @see com.dalvato.sync.client.engine.pim.api.Contact#setBoolean(int, int, int, boolean)
	 */
	public void setBoolean(int a_Field, int a_Index, int a_Attributes, boolean a_Value) {
		switch (a_Field) {
		case 1315:
			// Stored as 1 or 0, the same form loadOthers reads from ContactAccess and fillInValues
			// writes under STARRED.
			mStarred = (a_Value) ? 1 : 0;
			break;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.dalvato.sync.client.engine.pim.api.Contact#setDate(int, int, int, long)
	 */
	public void setDate(int a_Field, int a_Index, int a_Attributes, long a_Value) {
		// Index and attributes are ignored; the date replaces any earlier value.
		setDate(a_Field, a_Value);
	}

	public void setInt(int a_Field, int a_Value) {
	}

	/*
	 * (non-Javadoc)
	 * @see com.dalvato.sync.client.engine.pim.api.Contact#setInt(int, int, int, int)
	 */
	public void setInt(int a_Field, int a_Index, int a_Attributes, int a_Value) {
	}

	/*
	 * (non-Javadoc)
	 * @see com.dalvato.sync.client.engine.pim.api.Contact#setString(int, int, int, java.lang.String)
	 */
	public void setString(int a_Field, int a_Index, int a_Attributes, String a_Value) {
		// The index is ignored for every field. List fields get a new entry appended, with the
		// Android type derived from a_Attributes; single fields are overwritten through the
		// private setString, which trims them.
		TDataType[] existing, tDataType = null;
		switch (a_Field) {
		case 103:
		case 115:
		case 118:
			existing = getDataType(a_Field);
			tDataType = setData(existing, getAndroidAttribute(a_Field, a_Attributes), a_Value);
			setDataType(a_Field, tDataType);
			break;
		case 1100:
			existing = getDataType(a_Field);
			tDataType = setData(existing, getAndroidAttribute(a_Field, a_Attributes), a_Value);
			// The protocol is written into the last slot because setData always appends there; for
			// 0x800008 this stores type 1 and protocol 1.
			tDataType[tDataType.length - 1].Protocol = getAndroidProtocol(a_Attributes);
			setDataType(a_Field, tDataType);
			break;
		case 116:
		case 108:
		case 105:
		case 107:
		case 117:
			setString(a_Field, a_Value);
			break;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.dalvato.sync.client.engine.pim.api.Contact#setStringArray(int, int, int, java.lang.String[])
	 */
	public void setStringArray(int a_Field, int a_Index, int a_Attributes, String[] a_Values) {
		TDataType[] existing, tDataType = null;

		// 109 keeps only the first value as the company. 100 needs exactly seven values and
		// appends an address, and 106 needs exactly five and replaces the name in family, given,
		// middle, prefix, suffix order. Other lengths or codes change nothing.
		if ((a_Field == 109) && (a_Values != null)) {
			_org = a_Values[0];
		}
		else if ((a_Field == 100) && (a_Values != null) && (a_Values.length == 7)) {
			existing = getDataType(a_Field);
			tDataType = setData(existing, getAndroidAttribute(a_Field, a_Attributes), a_Values);
			setDataType(a_Field, tDataType);
		} else if ((a_Field == 106) && (a_Values != null) && (a_Values.length == 5)) {
			mName = new TDataType();
			mName.Data1 = a_Values[0];
			mName.Data2 = a_Values[1];
			mName.Data3 = a_Values[2];
			mName.Data4 = a_Values[3];
			mName.Data5 = a_Values[4];
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.dalvato.sync.client.engine.pim.api.Contact#getPreferredIndex(int)
	 */
	public int getPreferredIndex(int field) {
		return 0;
	}

	@Override
	public int hashCode() {
		// Delegates to ContactAccess for the stored contact, so the value depends on the device
		// data reachable through mContactHandle rather than on the fields held in this object.
		return getContactAccess().getHashCode(mContactHandle);
	}

	private ContactAccount getContactAccount() {
		if (mContactAccount == null) {
			// Built lazily from the sync account's name and type, then reused.
			Account acc = _pimList.getSyncAccountManager().getAccount();
			mContactAccount = ContactAccountFactory.create(_context, acc.name, acc.type);
		}
		return mContactAccount;
	}

	private ContactAccess getContactAccess() {
		if (mContactAccess == null) {
			// Created once per instance and reused by every later call.
			mContactAccess = ContactAccessFactory.create(_context);
		}

		return mContactAccess;
	}
}
