package com.dalvato.sync.client.pim16;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.Contacts;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.devices.DeviceFactory;
import com.dalvato.sync.client.engine.pim.api.Contact;
import com.dalvato.sync.client.engine.pim.api.IFields;
import com.dalvato.sync.client.engine.pim.api.PIMException;
import com.dalvato.sync.client.engine.pim.api.PIMList;
import com.dalvato.sync.client.pim.TDataType;
import com.dalvato.contact.HashUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements a Contact
 *
 */
public class BContact implements Contact
{

	/**
	 * HTC specific email types
	 */
	private static final int HTC_TYPE_EMAIL1 = 1001;
	private static final int HTC_TYPE_EMAIL2 = 1002;
	private static final int HTC_TYPE_EMAIL3 = 1003;

	/**
	 * log tag
	 */
	private static final String TAG = "BContact - ";
	
	/**
	 *  Load everything
	 */
	public static final int loadInfo = 0x1F;
	
	/**
	 * phone preferred method
	 */
	private static final Integer[] phoneTypes = new Integer[] {
		new Integer(Contacts.Phones.TYPE_MOBILE),
		new Integer(Contacts.Phones.TYPE_HOME),
		new Integer(Contacts.Phones.TYPE_WORK),
		new Integer(Contacts.Phones.TYPE_FAX_WORK),
		new Integer(Contacts.Phones.TYPE_FAX_HOME),
		new Integer(Contacts.Phones.TYPE_PAGER),
		new Integer(Contacts.Phones.TYPE_OTHER)};

	/**
	 * email preferred method
	 */
	private static final Integer[] emailTypes = new Integer[] {
		new Integer(Contacts.ContactMethods.TYPE_OTHER),
		new Integer(Contacts.ContactMethods.TYPE_HOME),
		new Integer(Contacts.ContactMethods.TYPE_WORK)};

	/**
	 * address preferred method
	 */
	private static final Integer[] addressTypes = new Integer[] {
		new Integer(Contacts.ContactMethods.TYPE_OTHER),
		new Integer(Contacts.ContactMethods.TYPE_HOME),
		new Integer(Contacts.ContactMethods.TYPE_WORK)};
	
	/**
	 * Projection for people
	 */
	public static final String[] projectionPeople = new String[] {
		Contacts.People._ID,
		Contacts.People.NAME,
		Contacts.People.NOTES,
		"starred"
		};
	
	/**
	 * Projection for orgnaization
	 */
	private static final String[] projectionOrg = new String[] {
		Contacts.Organizations.COMPANY,
		Contacts.Organizations.TITLE
		};
	
	/**
	 * Projection for photo
	 */
	private static final String[] projectionPhoto = new String[] {
		Contacts.Photos.DATA
		};

	/**
	 * Projection for phone
	 */
	private static final String[] projectionPhone = new String[] {
		Contacts.Phones.TYPE,
		Contacts.Phones.NUMBER
		};
	
	/**
	 * Projection for phone, with raw Id
	 */
	private static final String[] projectionSavePhone = new String[] {
		Contacts.Phones._ID,
		Contacts.Phones.TYPE,
		Contacts.Phones.NUMBER
		};
	
	/**
	 * Projection for method
	 */
	private static final String[] projectionMethod = new String[] {
		Contacts.ContactMethods.KIND,
		Contacts.ContactMethods.TYPE,
		Contacts.ContactMethods.DATA
		};

	/**
	 * Projection for method, with raw Id
	 */
	private static final String[] projectionSaveMethod = new String[] {
		Contacts.ContactMethods._ID,
		Contacts.ContactMethods.KIND,
		Contacts.ContactMethods.TYPE,
		Contacts.ContactMethods.DATA
		};
	
	/**
	 * Supported fields: uid, formatted name, org, title, note, tel, email, addr, photo, starred
	 */
	public static final int[] _supportedFields = { 
		117, 
		105, 
		109,
		116, 
		108,
		115, 
		103,
		100,
		110,
		1315
		};
	
	/**
	 * Photo hascode store
	 */
	protected int mPhotoLengthHashCode = 0;
	
	/**
	 * android context
	 */
	protected Context _context;
	
	/**
	 * current raw id
	 */
	public long _id;
	
	/**
	 * current contact URI
	 */
	protected Uri _contactUri;
	
	/**
	 * Associated list
	 */
	protected BContactList _pimList;
	
	/**
	 * Associated UID
	 */
	protected String mUid;
	
	/**
	 * Formatted name
	 */
	protected String _formattedName;
	
	/**
	 * Contact notes
	 */
	protected String _note;
	/**
	 * Revision date
	 */
	protected String _revision;
	/**
	 * Photo data
	 */
	protected byte[] _photoData;
	/**
	 * only for update 
	 */
	protected boolean _forUpdate;
	/**
	 * Organization
	 */
	protected String _org;
	/**
	 * Title
	 */
	protected String _title;
	/**
	 * Birthday
	 */
	protected String _mBirthday;
	/**
	 * phone numbers
	 */
	protected TDataType[] _phones;
	/**
	 * add. stamp (STARRED in Android)
	 */
	protected int mStarred;
	/**
	 * email
	 */
	protected TDataType[] _emails;
	/**
	 * address
	 */
	protected TDataType[] _address;
	
	
	/**
	 *  Constructor 
	 * @param a_Id Raw Id of contact 
	 */
	private BContact(Context a_Context, long a_Id) {
		_context = a_Context;
		_id = a_Id;
		// A negative id leaves _contactUri null. load(Cursor) then takes the id from the cursor,
		// and save() creates a new contact when the id is -1.
		if (_id >= 0) {
			_contactUri = contactUri(_id);
		}
	}
	
	/**
	 * Unique constructor
	 * @param a_Context 
	 * @param a_Id id of contact
	 * @param a_PimList associated list 
	 */
	public BContact(Context a_Context, long a_Id, BContactList a_PimList) {
		this(a_Context, a_Id);
		_pimList = a_PimList;
	}
	
	/**
	 * return the Uri from a raw id
	 * @param a_Id 
	 * @return contact uri
	 */
	public static Uri contactUri(long a_Id) {
		return ContentUris.withAppendedId(Contacts.People.CONTENT_URI, a_Id);
	}
	
	/**
	 * parse a contact uri
	 * @param a_ContactUri contact uri
	 * @return return raw contact id
	 */
	public static long parseContactUri(Uri a_ContactUri) {
		// Throws NumberFormatException if the last segment is not a number.
		return Long.parseLong(a_ContactUri.getLastPathSegment());
	}
	
	/**
	 * Set a string field
	 * @param a_Type field 
	 * @param a_Data string data
	 */
	public void setString(int a_Type, String a_Data) {
		switch(a_Type) {
			case 116: // title
				// a_Data must not be null, because it is trimmed right away.
				_title = a_Data.trim();
				break;
			case 109: // org
				_org = a_Data.trim();
				break;
			case 105: // formatted name
				_formattedName = a_Data.trim();
				break;
			case 108: // note
				// Notes are stored with Unix line ends, so "a\r\nb" becomes "a\nb".
				_note = a_Data.trim().replace("\r\n", "\n");
				break;
			case 117: // uid
				mUid = a_Data.trim();
				break;
		}
	}
	
	/**
	 * Get a string field
	 * @param a_Type field 
	 * @return string data
	 */
	public String getString(int a_Type) {
		String data = null;
		switch(a_Type) {
			case 116: // title
				data =  _title;
				break;
			case 109: // org
				data = _org;
				break;
			case 105: // formatted name
				data =  _formattedName;
				break;
			case 108: // note
				data = _note;
				break;
		}
		return data;
	}
	
	/**
	 * Set a date field
	 * @param a_Type field
	 * @param a_Data date
	 */
	public void setDate(int a_Type, long a_Data) {
		switch(a_Type) {
			case 101: // birthday
				_mBirthday = toString( a_Data );
				break;
		}
	}
	/**
	 * Get date
	 * @param a_Type field
	 * @return date
	 */
	public long getDate(int a_Type) {
		long date = 0;
		switch(a_Type) {
			case 114: // revision
				// Throws if _revision is null or not a number.
				date = Long.parseLong(_revision);
				break;
			case 101: // birthday
				date = toDate( _mBirthday );
				break;
		}
		return date;
	}

	/**
	 * convert date a string format
	 * @param lTime date
	 * @return string
	 */
	public static String toString (long lTime)
	    {
	        // Formats as day, month and year, each zero-padded to at least 2 digits. The month is
	        // Calendar.MONTH plus 1, so it counts from 1. For example, 5 March 2001 gives "05032001".
	        Calendar cal = Calendar.getInstance();
	        String dateInString ="";

	        StringBuilder sb = new StringBuilder (8);

	        cal.setTimeInMillis(lTime);
	        sb.append(toString(cal.get (Calendar.DAY_OF_MONTH), 2));
	        sb.append(toString(cal.get (Calendar.MONTH) + 1, 2));
	        sb.append(toString(cal.get (Calendar.YEAR), 2));

	        dateInString = sb.toString();

	        return dateInString;
	    }

	    /**
	     * convert integer to string
	     * @param iVal integer
	     * @param iDig number of digits
	     * @return string
	     */
	    public static String toString (int iVal, int iDig)
	    {
	        // Pads with leading zeros to iDig characters and never truncates, so toString(7, 2)
	        // gives "07" and toString(2001, 2) gives "2001".
	        StringBuilder sb = new StringBuilder (iDig);
	        sb.append (iVal);
	        int iLenNum = sb.length();
	        for (int i = 0; i < (iDig-iLenNum); i++)
	        {
	            sb.insert (0, '0');
	        }
	        return (sb.toString());
	    }
	    /**
	     * Parse a date string
	     * @param date string date
	     * @return date in long format
	     */
	public static long toDate( String date )
	{
		long lDate = 0;
		String sTemp = "";

		if ( AppConfig.DEBUG ) {
			Log.d ("SAMPLESYNC_SRV", "toDate - date = " + date );
		}

		// Only an 8-character string is parsed, as two day digits, two month digits and a
		// four-digit year. Anything else gives 0. Non-digits throw NumberFormatException.
		if ( date == null || date.length() != 8 ) {
			return 0;
		}
			
		Calendar calendar = Calendar.getInstance();
		sTemp = date.substring(0, 2);
		if ( sTemp == null || sTemp.length() <= 0 ) {
			return(0);
		}
		else {
			int iDate  = Integer.parseInt(sTemp);

			sTemp = date.substring(2,4);
			if ( sTemp == null || sTemp.length() <= 0 ) 
			{
				return 0;
			}
			else {
				// The month in the string counts from 1, so subtracting 1 turns it into a Calendar
				// month.
				int iMonth = Integer.parseInt ( sTemp ) - 1;

				sTemp = date.substring(4);
				if ( sTemp == null || sTemp.length() <= 0 ) 
				{
					return 0;
				}
				else {
					int iYears = Integer.parseInt ( sTemp );
					// Years before 1970 are clamped to 1970 with the same day and month. The time
					// of day comes from the current time, since the calendar is not cleared.
					if (iYears < 1970) 
					{
						calendar.set(1970, iMonth, iDate);
					}
					else 
					{
						calendar.set(iYears, iMonth, iDate);
					}
					lDate = calendar.getTimeInMillis();
				}
			}
		}

		return lDate;
	}
	

	/**
	 * Set a string field
	 * @param a_Type string field
	 * @param a_Attribute attribute
	 * @param a_Data text data
	 */
	public void setString(int a_Type, int a_Attribute, String a_Data) {
		switch(a_Type) {
			case 115: // tel
				switch(a_Attribute) {
					case 8:
						setPhoneNumber(Contacts.Phones.TYPE_HOME, a_Data);
						break;
					case 12:
						setPhoneNumber(Contacts.Phones.TYPE_FAX_HOME, a_Data);
						break;
					case 16:
						setPhoneNumber(Contacts.Phones.TYPE_MOBILE, a_Data);
						break;
					case 32:
						setPhoneNumber(Contacts.Phones.TYPE_OTHER, a_Data);
						break;
					case 64:
						setPhoneNumber(Contacts.Phones.TYPE_PAGER, a_Data);
						break;
					case 512:
						setPhoneNumber(Contacts.Phones.TYPE_WORK, a_Data);
						break;
					case 516:
						setPhoneNumber(Contacts.Phones.TYPE_FAX_WORK, a_Data);
						break;
				}
				break;
			case 103: // email
				switch(a_Attribute) {
					case 8:
						setEmail(Contacts.ContactMethods.TYPE_HOME, a_Data);
						break;
					case 32:
						setEmail(Contacts.ContactMethods.TYPE_OTHER, a_Data);
						break;
					case 512:
						setEmail(Contacts.ContactMethods.TYPE_WORK, a_Data);
						break;
				}
				break;
			case 100: // addr
				switch(a_Attribute) {
					case 8:
						setAddress(Contacts.ContactMethods.TYPE_HOME, a_Data);
						break;
					case 32:
						setAddress(Contacts.ContactMethods.TYPE_OTHER, a_Data);
						break;
					case 512:
						setAddress(Contacts.ContactMethods.TYPE_WORK, a_Data);
						break;
				}
				break;
		}
	}
	

	/**
	 * Get a string field
	 * @param a_Field string field
	 * @param a_Index index
	 * @return  text data
	 */
	@Override
	public String getString(int a_Field, int a_Index) {
		String data = null;
		switch(a_Field) {
		case 116: // title
		case 109: // org
		case 105: // formatted name
			data = getString(a_Field);
			break;
		case 108: // note
			data = getString(a_Field);
			// The note passes through the device-specific filter on export only. getString(int)
			// returns it unfiltered.
			data = DeviceFactory.getInstance().filterContactNote(data);
			break;
			case 103: // email
			case 115: // tel
			case 100: // addr
				TDataType[] dataType = getDataType(a_Field);
				// Out-of-range indices return null rather than throwing.
				if ( dataType != null && dataType.length > a_Index ) {
					data = dataType[a_Index].Data1;
				}
				break;
		}
		return data;
	}
	
	/**
	 * Get a phone, address, mail field
	 * @param a_Type phone, address, mail field
	 * @return field data
	 */
	public TDataType[] getDataType(int a_Type) {
		switch(a_Type) {
			case 100: // addr
				return _address;
			case 103: // email
				return _emails;
			case 115: // tel
				return _phones;
		}
		return null;
	}
	
	/**
	 * Android attribute
	 * @param a_Field phone, address, mail field
	 * @param a_Attribute pim attribute
	 * @return android attribute
	 */
	public int getAndroidAttribute(int a_Field, int a_Attribute) {

		switch(a_Field) {
			case 115: // tel
				switch(a_Attribute) {
					case 8:
						return Contacts.Phones.TYPE_HOME;
					case 12:
						return Contacts.Phones.TYPE_FAX_HOME;
					case 16:
						return Contacts.Phones.TYPE_MOBILE;
					case 32:
						return Contacts.Phones.TYPE_OTHER;
					case 64:
						return Contacts.Phones.TYPE_PAGER;
					case 512:
						return Contacts.Phones.TYPE_WORK;
					case 516:
						return Contacts.Phones.TYPE_FAX_WORK;
					// Unknown attributes map to 0, and setData then stores that type as it is.
					default:
						return 0;
				}
			case 103: // email
				switch(a_Attribute) {
					case 8:
						return Contacts.ContactMethods.TYPE_HOME;
					case 32:
						return Contacts.ContactMethods.TYPE_OTHER;
					case 512:
						return Contacts.ContactMethods.TYPE_WORK;
					default:
						return 0;
				}
			case 100: // addr
				switch(a_Attribute) {
					case 8:
						return Contacts.ContactMethods.TYPE_HOME;
					case 32:
						return Contacts.ContactMethods.TYPE_OTHER;
					case 512:
						return Contacts.ContactMethods.TYPE_WORK;
					default:
						return 0;
				}
		}
		return 0;
	}

	/**
	 * set dataType
	 * @param a_Field phone, address, mail field
	 * @param a_DataTypes field data
	 */
	public void setDataType(int a_Field, TDataType[] a_DataTypes) {
		switch(a_Field) {
			case 115: // tel
				_phones = a_DataTypes;
				break;
			case 100: // addr
				_address = a_DataTypes;
				break;
			case 103: // email
				_emails = a_DataTypes;
				break;
		}
	}

	
	
	/**
	 * PIM attribute
	 * @param a_Field phone, address, mail field
	 * @param a_Index index
	 * @return pim attribute
	 */	
	@Override
	public int getAttributes(int a_Field, int a_Index) {

		// Maps the Android type back to the PIM attribute, inverting getAndroidAttribute. Unknown
		// types give 0.
		switch(a_Field) {
			case 103: // email
			case 100: // addr
				{
					TDataType[] dataType = getDataType(a_Field);
					if ( dataType != null && dataType.length > a_Index ) {
						// The email and address cases return from inside the block, or break out
						// of the switch, so they never fall through into the phone case.
						switch(dataType[a_Index].Type) {
							case Contacts.ContactMethods.TYPE_HOME:
								return 8;
							case Contacts.ContactMethods.TYPE_WORK:
								return 512;
							case Contacts.ContactMethods.TYPE_OTHER:
								return 32;
						}
					}
					break;
				}
			case 115: // tel
				{
					TDataType[] dataType = getDataType(a_Field);
					if ( dataType != null && dataType.length > a_Index ) {
						switch(dataType[a_Index].Type) {
							case Contacts.Phones.TYPE_HOME:
								return 8;
							case Contacts.Phones.TYPE_MOBILE:
								return 16;
							case Contacts.Phones.TYPE_WORK:
								return 512;
							case Contacts.Phones.TYPE_FAX_WORK:
								return 516;
							case Contacts.Phones.TYPE_FAX_HOME:
								return 12;
							case Contacts.Phones.TYPE_PAGER:
								return 64;
							case Contacts.Phones.TYPE_OTHER:
								return 32;
						}
					}
					break;
				}
			case 110: // photo
				if ( _photoData != null && _photoData.length > 0 ) {
					// Photo attribute: 2 when the data carries the PNG signature, 1 for any other
					// non-empty photo, and 0 when there is no photo.
					return isPngPhoto() ? 2 : 1;
				}
				break;
		}
		return 0;
	}
	
	/**
	 * Check if photo is png
	 * @return true if png, false otherwise
	 */
	private boolean isPngPhoto() {
		// Compares the first 8 bytes with the PNG file signature. Shorter data is never treated as
		// PNG.
		return ((_photoData != null && _photoData.length >= 8) &&
		(_photoData[0] == (byte) 0x89 &&
		_photoData[1] == (byte) 0x50 &&
		_photoData[2] == (byte) 0x4E &&
		_photoData[3] == (byte) 0x47 &&
		_photoData[4] == (byte) 0x0D &&
		_photoData[5] == (byte) 0x0A &&
		_photoData[6] == (byte) 0x1A &&
		_photoData[7] == (byte) 0x0A));
	}
	
	/**
	 * Get list of fields
	 * @return list of fields
	 * @see Contact#getFields()
	 */
	@Override
	public int[] getFields() {
		// Fields are listed in a fixed order, and only when they hold data. Starred is always
		// listed. The array is trimmed to the count. At most 9 of the 10 slots are used, because
		// the uid is never listed, so the trimmed copy is always taken.
		int size = 0;
		int[] fields = _supportedFields;
		int[] tempFields = new int[fields.length];
		
		if ( _formattedName != null && _formattedName.length() > 0 ) {
			tempFields[size++] = 105;
		}
		if ( _org != null && _org.length() > 0 ) {
			tempFields[size++] = 109;
		}
		if ( _title != null && _title.length() > 0 ) {
			tempFields[size++] = 116;
		}
		if ( _phones != null && _phones.length > 0 ) {
			tempFields[size++] = 115;
		}
		if ( _emails != null && _emails.length > 0 ) {
			tempFields[size++] = 103;
		}
		if ( _note != null && _note.length() > 0 ) {
			tempFields[size++] = 108;
		}
		if ( _address != null && _address.length > 0 ) {
			tempFields[size++] = 100;
		}
		if ( _photoData != null && _photoData.length > 0 ) {
			tempFields[size++] = 110;
		}
		// Starred is always reported, matching countValues, which returns 1 for it.
		tempFields[size++] = 1315;
		
		if ( size < tempFields.length ) {
			fields = new int[size];
			for(int i=0; i<fields.length; i++) {
				fields[i] = tempFields[i];
			}
		}
		else {
			fields = tempFields;
		}
		return fields;
	}
	

	/**
	 * Number of values for field
	 * @param a_Field field
	 * @return number of values
	 *@see Contact#countValues(int)
	 */
	@Override
	public int countValues(int a_Field) {
		int count = 0;
		switch(a_Field) {
			case 105: // formatted name
				count = _formattedName != null && _formattedName.length() != 0 ? 1 : 0;
				break;
			case 108: // note
				count = _note != null && _note.length() != 0 ? 1 : 0;
				break;
			case 109: // org
				count = _org != null && _org.length() != 0 ? 1 : 0;
				break;
			case 116: // title
				count = _title != null && _title.length() != 0 ? 1 : 0;
				break;
			case 114: // revision
				count = _revision != null && _revision.length() != 0 ? 1 : 0;
				break;
			case 103: // email
				count = _emails != null && _emails.length != 0 ? _emails.length : 0;
				break;
			case 115: // tel
				count = _phones != null && _phones.length != 0 ? _phones.length  : 0;
				break;
			case 100: // addr
				count = _address != null && _address.length != 0 ? _address.length : 0;
				break;
			case 110: // photo
				count = _photoData != null && _photoData.length != 0 ? 1 : 0;
				break;
			case 1315: // starred
				count = 1;
				break;
		}
		return count;
	}

	/**
	 * get contact id
	 * @see Contact#getId()
	 */
	@Override
	public String getId() {
		return Long.toString(_id);
	}

	@Override
	public String getUid() {
		return mUid;
	}

	/**
	 * Save contact
	 * @see Contact#save(IFields)
	 */
	public boolean save(IFields a_Fields) throws PIMException {
		Uri contactUri;
		boolean created = false;
		// An id of -1 marks a contact not yet in the provider. The new raw id is taken from the
		// last path segment of the returned uri.
		if ( _id == -1 ) {
			contactUri = createBody();
			if ( contactUri == null ) {
				throw new PIMException("impossible to create contact", 1);
			}
			String rawIdStr = contactUri.getLastPathSegment();
			_id = Long.parseLong(rawIdStr);
			created = true;
			_contactUri = contactUri;
		}
		else {
			contactUri = saveBody(a_Fields);
		}
		// Any failure while saving the organization, phones or methods is logged and reported as a
		// PIMException. A contact created in this call is then deleted again, so a half-written new
		// contact does not remain. An existing contact keeps whatever was written before the failure.
		try {
			saveOthers(contactUri, created, a_Fields);
		}
		catch (Throwable e) {
			Log.e("SAMPLESYNC_SRV", TAG, e);
			
			if ( created && _id > 0 && _contactUri != null ) {
				deleteContact(_context, _id);
			}
			throw new PIMException("impossible to save contact", 1);
		}
		// Returns true only when a new people row was created and fully saved.
		return created;
	}
	
	/**
	 * Create and load contact
	 * @param a_Context android context
	 * @param a_PimList associated list
	 * @param a_Cursor current cursor
	 * @param a_Fields fields to load
	 * @return new contact
	 */
	public static BContact createAndLoad(Context a_Context, BContactList a_PimList, Cursor a_Cursor, IFields a_Fields) 
	{
		long dbgTime = System.currentTimeMillis();

		BContact contact = new BContact(a_Context, -1, a_PimList);
		contact.load(a_Cursor, true);
		// Bit 0x1, the People row, is masked out because load(Cursor) has already filled name,
		// note and starred from the list cursor.
		contact.loadOthers(BContact.loadInfo & ~0x1, a_Fields);
		
		if ( AppConfig.DEBUG ) {
			Log.d("SAMPLESYNC_SRV", "loadSync - createAndLoad, due = " + ( System.currentTimeMillis() - dbgTime) );
		}

		return contact;
	}
	
	/**
	 * Load contact from cursor
	 * @param a_Cursor current cursor
	 * @param a_ForHashCode for hashcode 
	 */
	protected void load(Cursor a_Cursor, boolean a_ForHashCode) {
		if (a_Cursor != null) {
			// first round
			if (_contactUri == null) { 
				// Column order follows projectionPeople: id, name, notes and starred.
				_id = a_Cursor.getLong(0);
				_contactUri = contactUri(_id);
			}
			_formattedName = a_Cursor.getString(1);
			_note = a_Cursor.getString(2);
			mStarred = a_Cursor.getInt(3);
		}
	}
	
	/**
	 * Load other contact
	 * @param a_Load load flag
	 * @param a_Fields fields to load
	 */
	protected void loadOthers(int a_Load, IFields a_Fields) 
	{
		Cursor cur = null;

		// photo
		if ( ( a_Load & 0x8 ) > 0 )
		{
			cur = _context.getContentResolver().query(Contacts.Photos.CONTENT_URI, projectionPhoto, 
					Contacts.Photos.PERSON_ID+"="+_id, null, null);
			if ( cur != null )
			{
				if(cur.moveToFirst())
				{
					_photoData = cur.getBlob(0);
					cur.close();
				}
				else 
				{
					cur.close();
				}
				cur = null;
			}
		}
		
		// read organization
		if (( a_Load & 0x10 ) > 0 ) 
		{					
			cur = _context.getContentResolver().query(Contacts.Organizations.CONTENT_URI, projectionOrg, 
					Contacts.Organizations.PERSON_ID+"="+_id, null, null);
			if ( cur != null ){
				if (!cur.moveToFirst()){
					cur.close();
				}
				else {
					_org = cur.getString(0);
					_title = cur.getString(1);
					cur.close();
					cur = null;
				}
			}
		}

		// read contact phone
		if ( (a_Load & 0x2) > 0 ) 
		{
			// Rows of TYPE_CUSTOM are excluded here and again when saving. Custom phones and
			// methods are therefore neither loaded nor matched, so a save neither deletes nor
			// changes them.
			cur = _context.getContentResolver().query(Contacts.Phones.CONTENT_URI, projectionPhone, 
					Contacts.Phones.PERSON_ID+"=? AND "+Contacts.Phones.TYPE+"<>?", 
					new String[] {
						String.valueOf(_id), String.valueOf(Contacts.Phones.TYPE_CUSTOM) }, null);
			if ( cur != null ) {
				if (cur.moveToFirst()) {
					_phones = new TDataType[cur.getCount()];
					int i = 0;
					do {
						_phones[i] = new TDataType();
						_phones[i].Type = cur.getInt(0);
						_phones[i].Data1 = cur.getString(1);
						i++;
					} while (cur.moveToNext() && i < _phones.length);
					cur.close();
					cur = null;
				}
				else {
					cur.close();
				}
			}			
		}
		
		// read contact method
		if ( (a_Load & 0x4) > 0 ) 
		{
			cur = _context.getContentResolver().query(Contacts.ContactMethods.CONTENT_URI, projectionMethod, 
					Contacts.ContactMethods.PERSON_ID+"=? AND "+Contacts.ContactMethods.TYPE+"<>?", 
					new String[] { 
						String.valueOf(_id), String.valueOf(Contacts.ContactMethods.TYPE_CUSTOM) }, null);
			if ( cur != null ) {
				if (cur.moveToFirst()) {
					ArrayList <TDataType> address = new ArrayList <TDataType> (cur.getCount());
					ArrayList <TDataType> emails = new ArrayList <TDataType> (cur.getCount());
					TDataType dataType;
					int kind;
					do {
						kind = cur.getInt(0);
						dataType = new TDataType();
						dataType.Type = cur.getInt(1);
						dataType.Data1 = cur.getString(2);

						// Rows of other kinds are dropped. _emails and _address stay as they were
						// when no row of their kind is found.
						if (kind == Contacts.KIND_EMAIL) {

							// map HTC specific email types to the standard ones
							switch ( dataType.Type ) {
							// The extended email types 1001, 1002 and 1003 are folded into home,
							// work and other, so they can be matched and synced like the standard
							// types.
							case HTC_TYPE_EMAIL1: 
								dataType.Type = Contacts.ContactMethods.TYPE_HOME;
								break;
							case HTC_TYPE_EMAIL2: 
								dataType.Type = Contacts.ContactMethods.TYPE_WORK;
								break;
							case HTC_TYPE_EMAIL3: 
								dataType.Type = Contacts.ContactMethods.TYPE_OTHER;
								break;
							}

							emails.add(dataType);
						}
						else if (kind == Contacts.KIND_POSTAL) {
							address.add(dataType);
						}
					} while(cur.moveToNext());
					cur.close();
					cur = null;
					
					if (emails.size() > 0) {
						_emails = new TDataType[emails.size()];
						emails.toArray(_emails);
					}
					if (address.size() > 0) {
						_address = new TDataType[address.size()];
						address.toArray(_address);
					}
				}
			}			
		}
	}
	
	/**
	 * Load contact
	 * @param a_Load load flag
	 * @param a_Fields fields to load
	 */
	public void load(int a_Load, IFields a_Fields) {
		if ( _contactUri != null ) {
			// load People table first
			if ((a_Load & 0x1) > 0) {
				Cursor people = _context.getContentResolver().query(_contactUri, projectionPeople, null, null, null);
				// If the contact row no longer exists, loading stops and the other tables are not
				// read.
				if ( !people.moveToFirst() ) {
					people.close();
					return;
				}
				load(people, false);
				people.close();
				people = null;
			}
			
			loadOthers(a_Load, a_Fields);
		}
	}
	
	/**
	 * get field tdataType
	 * @param a_DataType field dataType
	 * @param a_Pos position of item 
	 * @param a_Type dataType to get
	 */
	protected TDataType getData(TDataType[] a_DataType, int a_Pos, int a_Type)
	{
		// Returns the a_Pos-th entry of type a_Type, counted only among entries of that type and
		// starting at 0. It returns null when there are fewer.
		TDataType dataType = null;
		int pos = 0;
		
		if ( a_DataType == null || a_DataType.length == 0 ) {
			return dataType;
		}
		else {
			for(int i=0; i<a_DataType.length; i++) {
				if ( a_DataType[i] != null && a_DataType[i].Type == a_Type ) {
					if ( pos == a_Pos ) {
						dataType = a_DataType[i];
						break;
					}
					else {
						pos++;
					}
				}
			}
		}
		
		return dataType;
	}
	
	/**
	 * Get emails of contact
	 * @return emails
	 */
	public String[] getEmails()
	{
		String[] emails = null;
		if (_emails != null && _emails.length != 0)
		{
			emails = new String[_emails.length];
			for (int i = 0; i < _emails.length; i++) 
			{
				emails[i] = _emails[i].Data1;
			}
		}
		return emails;
	}
	
	/**
	 * set field tdataType
	 * @param a_DataType field dataType
	 * @param a_Type dataType to set
	 * @param a_Data data
	 * @return dataType
	 */	
	protected TDataType[] setData(TDataType[] a_DataType, int a_Type, String a_Data)
	{
		// The value is always appended. When the array is null or empty, a one-element array is
		// created instead. Existing entries are never replaced, and a new array is returned each
		// time.
		int pos = -1;
		
		if ( a_DataType == null || a_DataType.length == 0 ) {
			a_DataType = new TDataType[1];
			a_DataType[0] = new TDataType();
			pos = 0;
		}
		
		if ( pos == -1 ) {
			TDataType[] tmpPhone = new TDataType[a_DataType.length+1];
			for(pos = 0; pos < a_DataType.length; pos++) {
				tmpPhone[pos] = a_DataType[pos];
			}
			a_DataType = tmpPhone;
			a_DataType[pos] = new TDataType();
		}
		
		a_DataType[pos].Type = a_Type;
		a_DataType[pos].Data1 = a_Data;
		
		return a_DataType;
	}
	
	/**
	 * get phone number
	 * @return phone number
	 */
	public String[] getPhoneNumbers()
	{
		String[] phoneNumbers = null;
		if (_phones == null || _phones.length == 0)
		{
			return phoneNumbers;
		}

		phoneNumbers = new String[_phones.length];
		for ( int i = 0; i < _phones.length; i++ ) {
			phoneNumbers[i] = _phones[i].Data1;
		}
		return phoneNumbers;
	}

	/**
	 * get a phone number
	 * @param a_Type phone type
	 * @param a_Pos phone pos
	 * @return tdatatype
	 */
	protected TDataType getPhoneNumber(int a_Type, int a_Pos) {
		return getData(_phones, a_Pos, a_Type);
	}
	
	/**
	 * set a phone number
	 * @param a_Type phone type
	 * @param a_Data phone number
	 */
	private void setPhoneNumber(int a_Type, String a_Data)
	{
		_phones = setData(_phones, a_Type, a_Data);
	}
	
	/**
	 * get email
	 * @param a_Type email type
	 * @param a_Pos email pos
	 * @return tdatatype
	 */
	protected TDataType getEmail(int a_Type, int a_Pos)
	{
		return getData(_emails, a_Pos, a_Type);
	}

	/**
	 * set email
	 * @param a_Type email type
	 * @param a_Data email data
	 */
	private void setEmail(int a_Type, String a_Data)
	{
		_emails = setData(_emails, a_Type, a_Data);
	}

	/**
	 * get address
	 * @param a_Type address type
	 * @param a_Pos address pos
	 * @return tdatatype
	 */
	protected TDataType getAddress(int a_Type, int a_Pos)
	{
		return getData(_address, a_Pos, a_Type);
	}

	/**
	 * set address
	 * @param a_Type address type
	 * @param a_Data address data
	 */
	protected void setAddress(int a_Type, String a_Data)
	{
		_address = setData(_address, a_Type, a_Data);
	}
	
	/**
	 * Update a column of the cursor's row; empty values are written only when forced
	 * @return true if the value is empty
	 */
	protected boolean setString(ContentResolver a_ContentResolver, Uri a_Uri, Cursor a_Cursor, 
			String a_Column, String a_Value, boolean a_ForceEmpty)
	{
		// Null and empty values count the same. The return value tells the caller the value was
		// empty, so it can delete the row.
		boolean nullValue = a_Value == null || a_Value.length() == 0;

		if ( a_ForceEmpty || !nullValue ) {
			ContentValues cv = new ContentValues(1);
			
			cv.put(a_Column, a_Value);
			
			updateRow(a_Uri, a_Cursor, cv);
		}
		
		return nullValue;
	}	
	
	/**
	 * Update a column of the cursor's row; empty values are written only when forced
	 * @return true if the value is empty
	 */
	protected boolean setString(Uri a_Uri, Cursor a_Cursor, 
			String a_Column, String a_Value, boolean a_ForceEmpty)
	{
		boolean nullValue = a_Value == null || a_Value.length() == 0;

		if ( a_ForceEmpty || !nullValue ) {
			ContentValues cv = new ContentValues(1);
			
			cv.put(a_Column, a_Value);
			
			updateRow(a_Uri, a_Cursor, cv);
		}
		
		return nullValue;
	}
	
	/**
	 * Insert a row with up to two data columns; nothing is inserted if both are empty
	 */
	protected void insertString(Uri a_Uri, 
			String a_ColumnType, Integer a_Type, 
			String a_ColumnData1, String a_Data1,
			String a_ColumnData2, String a_Data2)
	{
		ContentValues cv = new ContentValues(3);
		if ( a_Data1 != null && a_Data1.length() > 0 ) {
			cv.put(a_ColumnData1, a_Data1);
		}
		if ( a_Data2 != null && a_Data2.length() > 0 ) {
			cv.put(a_ColumnData2, a_Data2);
		}
		// The type column is added only when at least one data column is present, so a row with a
		// type alone is never inserted.
		if ( cv.size() > 0 ) {
			cv.put(a_ColumnType, a_Type);
			_context.getContentResolver().insert(a_Uri, cv);
		}
		cv = null;
	}
	
	/**
	 * Insert a typed row if the data is not empty
	 */
	protected void insertString(Uri a_Uri, 
			String a_ColumnType, Integer a_Type, 
			String a_ColumnData, String a_Data)
	{
		if ( a_Data != null && a_Data.length() > 0 ) {
			ContentValues cv = new ContentValues(2);
			cv.put(a_ColumnType, a_Type);
			cv.put(a_ColumnData, a_Data);
			_context.getContentResolver().insert(a_Uri, cv);
			cv = null;
		}
	}

	/**
	 * Insert a row with two type columns if the data is not empty
	 */
	protected void insertString(Uri a_Uri, 
			String a_ColumnType1, Integer a_Type1,
			String a_ColumnType2, Integer a_Type2,
			String a_ColumnData, String a_Data)
	{
		if ( a_Data != null && a_Data.length() > 0 ) {
			ContentValues cv = new ContentValues(3);
			cv.put(a_ColumnType1, a_Type1);
			cv.put(a_ColumnType2, a_Type2);
			cv.put(a_ColumnData, a_Data);
			_context.getContentResolver().insert(a_Uri, cv);
			cv = null;
		}
	}
	
	/**
	 * Insert a row with two type columns and a label if the data is not empty
	 */
	protected void insertString(Uri a_Uri, 
			String a_ColumnType1, Integer a_Type1,
			String a_ColumnType2, Integer a_Type2,
			String a_ColumnLabel, String a_Label,
			String a_ColumnData, String a_Data)
	{
		if ( a_Data != null && a_Data.length() > 0 ) {
			ContentValues cv = new ContentValues(4);
			cv.put(a_ColumnType1, a_Type1);
			cv.put(a_ColumnType2, a_Type2);
			cv.put(a_ColumnLabel, a_Label);
			cv.put(a_ColumnData, a_Data);
			_context.getContentResolver().insert(a_Uri, cv);
			cv = null;
		}
	}

	/**
	 * Insert a row with two type columns, a label and auxiliary data if the data is not empty
	 */
	protected void insertString(Uri a_Uri, 
			String a_ColumnType1, Integer a_Type1,
			String a_ColumnType2, Integer a_Type2,
			String a_ColumnLabel, String a_Label,
			String a_ColumnAuxData, String a_AuxData,
			String a_ColumnData, String a_Data)
	{
		if ( a_Data != null && a_Data.length() > 0 ) {
			ContentValues cv = new ContentValues(5);
			cv.put(a_ColumnType1, a_Type1);
			cv.put(a_ColumnType2, a_Type2);
			cv.put(a_ColumnLabel, a_Label);
			cv.put(a_ColumnAuxData, a_AuxData);
			cv.put(a_ColumnData, a_Data);
			_context.getContentResolver().insert(a_Uri, cv);
			cv = null;
		}
	}

	/**
	 * Insert a named row if the data is not empty
	 */
	protected void insertString(Context a_Context, Uri a_Uri, 
			String a_ColumnName, String a_Name,
			String a_ColumnData, String a_Data)
	{
		if ( a_Data != null && a_Data.length() > 0 )
		{
			ContentValues cv = new ContentValues(2);
			cv.put(a_ColumnName, a_Name);
			cv.put(a_ColumnData, a_Data);
			a_Context.getContentResolver().insert(a_Uri, cv);
			cv = null;
		}
	}

	/**
	 * Store the photo of the contact and release it
	 * @param a_ContactUri contact uri
	 */
	protected void savePhoto(Uri a_ContactUri)
	{
		if ( a_ContactUri != null ) 
		{
			// The photo buffer is released after writing. A later getBinary returns null until the
			// photo is reloaded.
			Contacts.People.setPhotoData(_context.getContentResolver(), a_ContactUri, _photoData);
			_photoData = null;
		}
	}
	
	/**
	 * Create the people row
	 * @return new contact uri
	 */
	protected Uri createBody()
	{
		ContentValues cv = new ContentValues(3);
		cv.put(Contacts.People.NAME, _formattedName);
		cv.put(Contacts.People.NOTES, _note);
		cv.put(Contacts.People.STARRED, mStarred);
		// The new person is added to the My Contacts group. The photo is written right after,
		// because only this call yields the uri.
		Uri contactUri = Contacts.People.createPersonInMyContactsGroup(_context.getContentResolver(), cv);
		cv = null;

		// now photo: there is no other operation
		if ( _photoData != null ) {
			savePhoto(contactUri);
		}
		
		return contactUri;
	}

	/**
	 * Update the people row
	 * @param a_Fields supported fields
	 * @return contact uri
	 */
	protected Uri saveBody(IFields a_Fields)
	{
		ContentValues cv = new ContentValues(3);
		cv.put(Contacts.People.NAME, _formattedName);
		cv.put(Contacts.People.NOTES, _note);
		// Starred is written on update only when the field set supports it, so a starred flag
		// stored on the device is not reset. createBody always writes it.
		if ( a_Fields.isSupported(1315, 0) ) {
			cv.put(Contacts.People.STARRED, mStarred);
		}
		_context.getContentResolver().update(_contactUri, cv, null, null);
		cv = null;
		
		// now photo: there is no other operation
		savePhoto(_contactUri);
		
		return _contactUri;
	}
	
	/**
	 * Delete the cursor's row, or the uri itself without cursor
	 * @param a_Uri
	 * @param a_Cursor
	 */
	protected void deleteRow(Uri a_Uri, Cursor a_Cursor)
	{
		Uri uri;
		
		if ( a_Cursor != null ) {
			// With a cursor, the row uri is the base uri plus the cursor's _ID column. Without
			// one, the given uri is used as it is.
			uri = ContentUris.withAppendedId(a_Uri, a_Cursor.getLong(a_Cursor.getColumnIndexOrThrow(BaseColumns._ID)));
		}
		else {
			uri = a_Uri;
		}
		_context.getContentResolver().delete(uri, null, null);
	}
	
	/**
	 * Update the cursor's row, or the uri itself without cursor
	 * @param a_Uri
	 * @param a_Cursor
	 * @param a_Values
	 */
	protected void updateRow(Uri a_Uri, Cursor a_Cursor, ContentValues a_Values)
	{
		Uri uri;
		
		if ( a_Cursor != null ) {
			uri = ContentUris.withAppendedId(a_Uri, a_Cursor.getLong(a_Cursor.getColumnIndexOrThrow(BaseColumns._ID)));
		}
		else {
			uri = a_Uri;
		}
		_context.getContentResolver().update(uri, a_Values, null, null);
	}
	 
	/**
	 * Save organization, phones and contact methods
	 * @param a_ContactUri contact uri
	 * @param a_NewContact true for a new contact
	 * @param a_Fields supported fields
	 */
	protected void saveOthers(Uri a_ContactUri, boolean a_NewContact, IFields a_Fields)
	{
		Cursor c;
		Uri uri;
		// These maps count how many existing rows of each type have been seen so far. The n-th row
		// of a type is matched with the n-th in-memory value of the same type. For example, a
		// second TYPE_HOME phone row is compared with getPhoneNumber(TYPE_HOME, 1).
		Map<Integer, Integer> phoneTypesCount = new HashMap<Integer, Integer>(BContact.phoneTypes.length);
		Map<Integer, Integer> emailTypesCount = new HashMap<Integer, Integer>(BContact.emailTypes.length);
		Map<Integer, Integer> addrTypesCount = new HashMap<Integer, Integer>(BContact.addressTypes.length);
		ArrayList<ContentValues> bulkCv = null;
		boolean insertCompany = false;

		//----------------------------------
		// organization
		//----------------------------------	
		uri = a_ContactUri.buildUpon().appendPath("organizations").build();
		if ( !a_NewContact ) {
			
			// first get all current entries
			c = _context.getContentResolver().query(uri, 
					null, null, null, null);
			
			// Only the first organization row is updated or deleted. insertCompany is set here, so
			// no second row is inserted, even when both values are empty and the row is deleted.
			if ( c.moveToFirst() ) {
				int setNull = 0;

				insertCompany = true;
				if ( setString(Contacts.Organizations.CONTENT_URI, c, Contacts.Organizations.TITLE, _title, true) ) {
					setNull++;
				}
				if ( setString(Contacts.Organizations.CONTENT_URI, c, Contacts.Organizations.COMPANY, _org, true) ) {
					setNull++;
				}
				
				// If both title and company are empty, both were still written as empty, and then
				// the row is removed.
				if ( setNull == 2 ) {
					deleteRow(Contacts.Organizations.CONTENT_URI, c);
				}
			}
			
			c.close();
			c = null;
	    }
		
		if ( !insertCompany ) {
			insertString(uri,
					Contacts.Organizations.TYPE, Contacts.Organizations.TYPE_WORK,
					Contacts.Organizations.TITLE, _title,
					Contacts.Organizations.COMPANY, _org);
		}
		
		//---------------------------------
		// phone
		//---------------------------------
		uri = a_ContactUri.buildUpon().appendPath("phones").build();
		ArrayList<TDataType> savedPhones = new ArrayList<TDataType>(BContact.phoneTypes.length);
		if ( !a_NewContact ) {
			
			// first get all current entries
			c = _context.getContentResolver().query(
					uri, 
					projectionSavePhone, 
					Contacts.Phones.TYPE+"<>?",
					new String[] { String.valueOf(Contacts.Phones.TYPE_CUSTOM) },
					null);
			
			if ( c.moveToFirst() ) {
		    	do {
		    		int type = c.getInt(1);

		    		// search for number of type
		    		Integer typeInt = new Integer(type);
		    		Integer typeCount = phoneTypesCount.get(typeInt);
		    		if ( typeCount == null ) {
		    			typeCount = Integer.valueOf(1);
		    		}
		    		else {
		    			typeCount = typeCount + 1;
		    		}
		    		phoneTypesCount.put(typeInt, typeCount);

		    		// When there is no in-memory value at this type and position, the stored row
		    		// is deleted. When the numbers differ, the row is updated in place, or deleted
		    		// if the new value is empty.
		    		TDataType data = getPhoneNumber(type, typeCount-1);
		    		if ( data != null ) {
		    			savedPhones.add(data);
		    			if ( !c.getString(2).equals(data.Data1) ) {
		    				if ( setString(uri, c, Contacts.Phones.NUMBER,
		    						data.Data1, false) ) {
		    					deleteRow(uri, c);
		    				}
		    			}
		    		}
		    		else {
	    				deleteRow(uri, c);
		    		}
		    	} while(c.moveToNext());
		    }
			
			c.close();
	    }

		if ( _phones != null) {
			
			if ( bulkCv == null ) {
				bulkCv = new ArrayList<ContentValues>();
			}
			else {
				bulkCv.clear();
			}
			
	    	ContentValues cv;
	    	for (int i = 0; i < _phones.length; i++) {
	    		// Values matched to an existing row above are skipped, and the rest are inserted
	    		// in one bulkInsert. contains relies on TDataType equality, so the outcome depends
	    		// on how TDataType defines equals.
	    		if ( a_NewContact || !savedPhones.contains(_phones[i]) ) {
			    	String number = _phones[i].Data1;
			    	// A null number is never inserted. An empty one is not filtered here.
			    	if ( number != null ) {
				    	cv = new ContentValues(2);
				    	cv.put(Contacts.Phones.TYPE, _phones[i].Type);
				    	cv.put(Contacts.Phones.NUMBER, number);
				    	bulkCv.add(cv);
			    	}
	    		}
	    	}
	    	
			if ( bulkCv.size() > 0 ) {
		    	ContentValues [] values = new ContentValues[bulkCv.size()];
		    	bulkCv.toArray(values);
				_context.getContentResolver().bulkInsert(uri, values);
				bulkCv.clear();
			}
		}
		
    	//---------------------------------
    	// contact methods
    	//---------------------------------
		uri = a_ContactUri.buildUpon().appendPath("contact_methods").build();
		ArrayList<TDataType> savedMethods = new ArrayList<TDataType>(BContact.emailTypes.length+BContact.addressTypes.length);
		if ( !a_NewContact ) {
			
			// first get all current entries
			c = _context.getContentResolver().query(
					uri, 
					projectionSaveMethod, 
					Contacts.ContactMethods.TYPE+"<>?",
					new String[] { String.valueOf(Contacts.ContactMethods.TYPE_CUSTOM) },
					null);
			
			if ( c.moveToFirst() ) {
		    	do {
		    		int type = c.getInt(1);

		    		// Column 1 of projectionSaveMethod is KIND and column 2 is TYPE, so the kind
		    		// is read first and the type afterwards.
		    		if ( type == Contacts.KIND_EMAIL ) {
		    			type = c.getInt(2);

		    			// search for number of type
			    		Integer typeInt = new Integer(type);
			    		Integer typeCount = emailTypesCount.get(typeInt);
			    		if ( typeCount == null ) {
			    			typeCount = Integer.valueOf(1);
			    		}
			    		else {
			    			typeCount = typeCount + 1;
			    		}
			    		emailTypesCount.put(typeInt, typeCount);
	
			    		TDataType data = getEmail(type, typeCount-1);
			    		if ( data != null ) {
			    			savedMethods.add(data);
			    			if ( !c.getString(3).equals(data.Data1) ) {
			    				if ( setString(uri, c, Contacts.ContactMethods.DATA,
			    						data.Data1, false) ) {
			    					deleteRow(uri, c);
			    				}
			    			}
			    		}
			    		else {
		    				deleteRow(uri, c);
			    		}
		    		}
		    		else if ( type == Contacts.KIND_POSTAL ) {
		    			type = c.getInt(2);

		    			// search for number of type
			    		Integer typeInt = new Integer(type);
			    		Integer typeCount = addrTypesCount.get(typeInt);
			    		if ( typeCount == null ) {
			    			typeCount = Integer.valueOf(1);
			    		}
			    		else {
			    			typeCount = typeCount + 1;
			    		}
			    		addrTypesCount.put(typeInt, typeCount);

			    		TDataType data = getAddress(type, typeCount-1);
			    		if ( data != null ) {
			    			savedMethods.add(data);
			    			if ( !c.getString(3).equals(data.Data1) ) {
			    				if ( setString(uri, c, Contacts.ContactMethods.DATA,
			    						data.Data1, false) ) {
			    					deleteRow(uri, c);
			    				}
			    			}
			    		}
			    		else {
		    				deleteRow(uri, c);
			    		}
		    		}
		    	} while(c.moveToNext());
		    }
			
			c.close();
	    }
		
		// prepare array for save new method
		if ( bulkCv == null && (_emails != null || _address != null) ) {
			bulkCv = new ArrayList<ContentValues>();
		}
		else if ( bulkCv != null ) {
			bulkCv.clear();
		}
		
		ContentValues cv;
		
	    if ( _emails != null) {
	    	for (int i = 0; i < _emails.length; i++) {
	    		if ( a_NewContact || !savedMethods.contains(_emails[i]) ) {
			    	String data = _emails[i].Data1;
			    	if ( data != null ) {
				    	cv = new ContentValues(3);
				    	cv.put(Contacts.ContactMethods.KIND, Contacts.KIND_EMAIL);
				    	cv.put(Contacts.ContactMethods.TYPE, _emails[i].Type);
				    	cv.put(Contacts.ContactMethods.DATA, data);
				    	bulkCv.add(cv);
			    	}
	    		}
	    	}
	    }

	    if ( _address != null) {
	    	for (int i = 0; i < _address.length; i++) {
	    		if ( a_NewContact || !savedMethods.contains(_address[i]) ) {
			    	String data = _address[i].Data1;
			    	if ( data != null ) {
				    	cv = new ContentValues(3);
				    	cv.put(Contacts.ContactMethods.KIND, Contacts.KIND_POSTAL);
				    	cv.put(Contacts.ContactMethods.TYPE, _address[i].Type);
				    	cv.put(Contacts.ContactMethods.DATA, data);
				    	bulkCv.add(cv);
			    	}
	    		}
	    	}
	    }

		// Emails and addresses go to the same contact_methods uri in one bulk insert, and each row
		// carries its KIND.
		if ( bulkCv != null && bulkCv.size() > 0 ) {
	    	ContentValues [] values = new ContentValues[bulkCv.size()];
	    	bulkCv.toArray(values);
			_context.getContentResolver().bulkInsert(uri, values);
			bulkCv.clear();
		}
	}
	
	/**
	 * get a long value from cursor
	 * @param a_Cursor cursor
	 * @param a_Column column name
	 * @return value
	 */
	public static long getLong(Cursor a_Cursor, String a_Column)
	{
		long value = -1;
		int column = a_Cursor.getColumnIndexOrThrow(a_Column);
		// getColumnIndexOrThrow throws for a missing column, so -1 is returned only if the column
		// index is negative.
		if ( column >= 0 )
		{
			value = a_Cursor.getLong(column);
		}
		return value;
	}
	
	/**
	 * delete contact
	 */
	public void deleteContact()
	{
		deleteContact(_context, _id);
	}

	/**
	 * delete contact
	 * @param a_Context android context
	 * @param a_PimList pimList
	 * @param a_RawId raw id
	 */
	public static void deleteContact(Context a_Context, BContactList a_PimList, long a_RawId)
	{
		deleteContact(a_Context, a_RawId);
	}
	
	/**
	 * delete contact
	 * @param a_Context android context
	 * @param a_ContactId contact id
	 */
	public static void deleteContact(Context a_Context, long a_ContactId)
	{
		// Deleting the people row is relied on to remove the phones, methods and organization rows
		// too.
		Uri contactUri = Uri.withAppendedPath(Contacts.People.CONTENT_URI, Long.toString(a_ContactId));

		// cascade delete
		a_Context.getContentResolver().delete(contactUri, null, null);
	}

	/**
	 * set binary data
	 * @param a_Field binary field
	 * @param a_Attributes attribute
	 * @param a_Value binary data
	 * @param a_Offset offset
	 * @param a_Length length
	 */
	@Override
	public void addBinary(int a_Field, int a_Attributes, byte[] a_Value, int a_Offset, int a_Length) {
		
		switch(a_Field) {
		case 110: // photo
			_photoData = a_Value;
			if ( _photoData != null ) {
				// The photo length is kept apart from the data, so hashCode still sees it after
				// savePhoto drops the buffer.
				mPhotoLengthHashCode = _photoData.length;
			}
			break;				
		}
	}

	/**
	 * Add boolean field
	 * @param a_Field boolean field
	 * @param a_Attributes attributes
	 * @param a_Value boolean value
	 */
	@Override
	public void addBoolean(int a_Field, int a_Attributes, boolean a_Value) {
		setBoolean(a_Field, 0, a_Attributes, a_Value);
	}

	/**
	 * Add date field
	 * @param a_Field date field
	 * @param a_Attributes attributes
	 * @param a_Value date value
	 */
	@Override
	public void addDate(int a_Field, int a_Attributes, long a_Value) {
		setDate(a_Field, 0, a_Attributes, a_Value);
	}

	/**
	 * Add integer field
	 * @param a_Field integer field
	 * @param a_Attributes attributes
	 * @param a_Value integer value
	 */
	@Override
	public void addInt(int a_Field, int a_Attributes, int a_Value) {
		setInt(a_Field, 0, a_Attributes, a_Value);
	}

	/**
	 * Add string field
	 * @param a_Field string field
	 * @param a_Attributes attributes
	 * @param a_Value string value
	 */
	@Override
	public void addString(int a_Field, int a_Attributes, String a_Value) {
		setString(a_Field, 0, a_Attributes, a_Value);
	}

	/**
	 * Add string array field
	 * @param a_Field string array field
	 * @param a_Attributes attributes
	 * @param a_Value string array value
	 */
	@Override
	public void addStringArray(int a_Field, int a_Attributes, String[] a_Value) {
		setStringArray(a_Field, 0, a_Attributes, a_Value);
	}

	/**
	 * add to category
	 * @param category category
	 */
	@Override
	public void addToCategory(String category) {
		// TODO to implement
	}

	/**
	 * set for update
	 * @param a_ForUpdate forUpdate
	 */
	public void setForUpdate(boolean a_ForUpdate) {
		_forUpdate = a_ForUpdate;
	}

	/**
	 * commit
	 * @param a_Fields supported field
	 */
	@Override
	public void commit(IFields a_Fields) throws PIMException {
		save(a_Fields);
	}

	/**
	 * get binary data
	 * @param a_Field binary field
	 * @param a_Index index
	 */
	@Override
	public byte[] getBinary(int a_Field, int a_Index) {
		switch(a_Field) {
		case 110: // photo
			return _photoData;
		}
		return null;
	}

	/**
	 * get boolean value
	 * @param a_Field boolean field
	 * @param a_Index index
	 */
	@Override
	public boolean getBoolean(int a_Field, int a_Index) {
		switch(a_Field) {
		case 1315: // starred
			// Only the value 1 counts as starred.
			return mStarred == 1;
		}
		return false;
	}

	/**
	 * get categories
	 * @return categories
	 */
	@Override
	public String[] getCategories() {
		// TODO to implement
		return null;
	}

	/**
	 * get date
	 * @param a_Field date field
	 * @param a_Index index
	 */
	@Override
	public long getDate(int a_Field, int a_Index) {
		return getDate(a_Field);
	}

	/**
	 * get int value
	 * @param a_Field int field
	 * @param a_Index index
	 */
	@Override
	public int getInt(int a_Field, int a_Index) {
		return 0;
	}

	/**
	 * get int value
	 * @param a_Field int field
	 */
	public int getInt(int a_Field) {
		return 0;
	}

	/**
	 * get PIM list
	 * @return PIM list
	 */
	@Override
	public PIMList getPIMList() {
		return _pimList;
	}

	/**
	 * get string array
	 * @param a_Field string array field
	 * @param a_Index index
	 */
	@Override
	public String[] getStringArray(int a_Field, int a_Index) {
		if ( a_Field == 100 ) {
			TDataType[] data = getDataType(a_Field);
			if ( data != null && data.length > a_Index ) {
				// the whole address is returned in a single element
				String[] addr = new String[7];
				addr[2] = data[a_Index].Data1;
				return addr;
			}
		}
		return null;
	}

	/**
	 * check if is modified
	 */
	@Override
	public boolean isModified() {
		return false;
	}

	/**
	 * max categories
	 * @return category number
	 */
	@Override
	public int maxCategories() {
		return 0;
	}

	/**
	 * remove from category
	 * @param category category
	 */
	@Override
	public void removeFromCategory(String category) {
		// TODO to implement
	}

	/**
	 * remove value
	 * @param a_Field field
	 * @param a_Index index
	 */
	@Override
	public void removeValue(int a_Field, int a_Index) {
		// TODO to implement
	}

	/**
	 * set binary data
	 * @param a_Field binary field
	 * @param a_Index index
	 * @param a_Attributes attributes
	 * @param a_Value data
	 * @param a_Offset offset
	 * @param a_Length value
	 */
	@Override
	public void setBinary(int a_Field, int a_Index, int a_Attributes,
			byte[] a_Value, int a_Offset, int a_Length) {
		// TODO to implement
	}

	/**
	 * set boolean value
	 * @param a_Field boolean field
	 * @param a_Index index
	 * @param a_Attributes attributes
	 * @param a_Value boolean value
	 */
	@Override
	public void setBoolean(int a_Field, int a_Index, int a_Attributes,
			boolean a_Value) {
		
		switch(a_Field) {
		case 1315: // starred
			mStarred = a_Value ? 1 : 0;
			break;
		}
	}

	/**
	 * set date
	 * @param a_Field binary field
	 * @param a_Index index
	 * @param a_Attributes attributes
	 * @param a_Value date
	 */
	@Override
	public void setDate(int a_Field, int a_Index, int a_Attributes, long a_Value) {
		setDate(a_Field, a_Value);
	}

	/**
	 * set int value
	 * @param a_Field int field
	 * @param a_Index index
	 * @param a_Attributes attributes
	 * @param a_Value int value
	 */
	@Override
	public void setInt(int a_Field, int a_Index, int a_Attributes, int a_Value) {
		// TODO to implement
	}

	/**
	 * set int value
	 * @param a_Field int field
	 * @param a_Value int value
	 */
	public void setInt(int a_Field, int a_Value) {
		// TODO to implement
	}

	/**
	 * set string value
	 * @param a_Field string field
	 * @param a_Index index
	 * @param a_Attributes attributes
	 * @param a_Value string value
	 */
	@Override
	public void setString(int a_Field, int a_Index, int a_Attributes, String a_Value) {

		switch(a_Field) {
		case 103: // email
		case 115: // tel
			TDataType[] dataType = getDataType(a_Field);
			// An Android type is used here rather than the attribute itself. Each call appends a
			// value, even when the same type already exists.
			dataType = setData(dataType, getAndroidAttribute(a_Field, a_Attributes), a_Value);			
			setDataType(a_Field, dataType);
			break;
		case 105: // formatted name
		case 109: // org
		case 116: // title
		case 108: // note
		case 117: // uid
			setString(a_Field, a_Value);
			break;
		}
	}

	/**
	 * set string array
	 * @param a_Field string array field
	 * @param a_Index index
	 * @param a_Attributes attributes
	 * @param a_Values string array value
	 */
	@Override
	public void setStringArray(int a_Field, int a_Index, int a_Attributes,
			String[] a_Values) {
		
		// Only the 7-element address array is accepted. Non-null parts are joined by single spaces
		// into one string, with Unix line ends.
		if ( a_Field == 100 && a_Values != null && a_Values.length == 7 )
		{
			String[] addr = a_Values;
			StringBuilder sb = new StringBuilder (200);
			boolean addSpace = false;
			
			for (int i = 0; i < addr.length; i++) {
				if (addr[i] != null) {
					if (addSpace) {
						sb.append (" ");
					}
	
					sb.append (addr[i].replace("\r\n", "\n"));
					addSpace = true;
				}
			}
			
			TDataType[] dataType = getDataType(a_Field);
			dataType = setData(dataType, getAndroidAttribute(a_Field, a_Attributes), sb.toString());			
			setDataType(a_Field, dataType);
		}
	}
	
	/**
	 * get preferred index
	 * @param a_Field
	 * @return 0
	 */
	@Override
	public int getPreferredIndex(int a_Field) {
		// TODO to implement
		return 0;
	}

	/**
	 * The hash covers name, note, org, title, birthday, starred, the photo length and every phone,
	 * address and email. An empty address or email list adds a 0, while an empty phone list adds
	 * nothing.
	 */
	@Override
	public int hashCode()
	{
		int hashvalue = -1;

		hashvalue = HashUtils.createHash(hashvalue, _formattedName);
		hashvalue = HashUtils.createHash(hashvalue, _note);
		hashvalue = HashUtils.createHash(hashvalue, _org);
		hashvalue = HashUtils.createHash(hashvalue, _title);
		hashvalue = HashUtils.createHash(hashvalue, _mBirthday );

		hashvalue = HashUtils.combineHash(hashvalue, mStarred );

		// The length recorded by addBinary takes precedence. savePhoto clears _photoData after
		// writing, so the recorded length keeps the hash stable after a save.
		if ( mPhotoLengthHashCode != 0 ) {
			hashvalue = HashUtils.combineHash(hashvalue, mPhotoLengthHashCode );
		} else if ( _photoData != null ) {
			hashvalue = HashUtils.combineHash(hashvalue, _photoData.length );
		}

		if (_phones != null) {
			order(_phones);
			hashvalue = HashUtils.combineHash(hashvalue, _phones.length);
			for(int i=0; i<_phones.length; i++) {
				if ( _phones[i] != null ) {
					hashvalue = HashUtils.combineHash(hashvalue, _phones[i].Type);
					hashvalue =HashUtils.createHash(hashvalue, _phones[i].Data1);
				}
			}
		}

		if (_address != null) {
			order(_address);
			hashvalue = HashUtils.combineHash(hashvalue, _address.length);
			for(int i=0; i<_address.length; i++) {
				if ( _address[i] != null ) {
					hashvalue = HashUtils.combineHash(hashvalue, _address[i].Type);
					hashvalue =HashUtils.createHash(hashvalue, _address[i].Data1);
				}
			}
		} else {
			hashvalue = HashUtils.combineHash(hashvalue, 0);
		}

		if (_emails != null) {
			order(_emails);
			hashvalue = HashUtils.combineHash(hashvalue, _emails.length);
			for(int i=0; i<_emails.length; i++) {
				if ( _emails[i] != null ) {
					hashvalue = HashUtils.combineHash(hashvalue, _emails[i].Type);
					hashvalue =HashUtils.createHash(hashvalue, _emails[i].Data1);
				}
			}
		} else {
			hashvalue = HashUtils.combineHash(hashvalue, 0);
		}

		if ( AppConfig.DEBUG ) {
			Log.d("SAMPLESYNC_SRV", TAG + "hashcode - " + hashvalue);
		}

		return hashvalue;
	}

	/**
	 * Sorts the array in place by Type, highest first, by selection sort. hashCode calls this so
	 * that the same values read back in a different row order give the same hash. It reorders the
	 * contact's own arrays, and it expects no null elements.
	 */
	protected void order(TDataType[] a_Array)
	{
		TDataType temp;
	    int index_of_min;

	    for(int x = 0; x < a_Array.length; x++) {
	        index_of_min = x;

	        for(int y = x; y < a_Array.length; y++) {
	            if(a_Array[index_of_min].Type < a_Array[y].Type) {
	                index_of_min = y;
	            }
	        }
	        temp = a_Array[x];
	        a_Array[x] = a_Array[index_of_min];
	        a_Array[index_of_min] = temp;
	    }
	}
}
