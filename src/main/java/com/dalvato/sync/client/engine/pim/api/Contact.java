package com.dalvato.sync.client.engine.pim.api;

/**
 * A contact interface is used to maintain information about an individual or
 * other entity about whom contact information is known. The schema for this
 * information is similar to that of the vCard message format as defined in
 * RFC2426.
 * 
 */
public interface Contact extends PIMItem {
	
	// Field identifiers =======================================================
	
	/**
	 * The special field value that can be used as a parameter to the
	 * countValues() method of a PIM item. This is a virtual field.
	 */
	int ALL = 0x03FF;
	
	/**
	 * The special field value that can be used as a parameter to the
	 * countValues() method of a Contact item. This is a virtual field.
	 */
	int PEOPLE = 0x01;
	
	/**
	 * The special field value that can be used as a parameter to the
	 * countValues() method of a Contact item. This is a virtual field.
	 */
	int PHONES = 0x02;
	
	/**
	 * The special field value that can be used as a parameter to the
	 * countValues() method of a Contact item. This is a virtual field.
	 */
	int METHODS = 0x04;
	
	/**
	 * Flag for photo data.
	 */
	int PHOTO_DATA = 0x08;
	
	/**
	 * The special field value that can be used as a parameter to the
	 * countValues() method of a Contact item. This is a virtual field.
	 */
	int ORGANIZATION = 0x10;
	
	/**
	 * Flag for the tags database.
	 */
	int TAGS_DB = 0x80;
	
	/**
	 * Flag for the contact point database.
	 */
	int CONTACT_POINT_DB = 0x100;
	
	/**
	 * The field is a group of additionnal information
	 */
	int EXTENSIONS = 0x200;
	
	/**
	 * "Birthday" field value.
	 * 
	 */
	int BIRTHDAY = 101;
	/**
	 * Classification field value.
	 * 
	 */
	int CLASS = 102;
	/**
	 * "Email address" field value.
	 */
	int EMAIL = 103;
	/**
	 * "Formatted address" field value.
	 * 
	 */
	int FORMATTED_ADDR = 104;
	/**
	 * "Formatted name" field value.
	 * 
	 */
	int FORMATTED_NAME = 105;
	/**
	 * "Names" field value.
	 * 
	 */
	int NAME = 106;
	/**
	 * "Nickname" field value.
	 * 
	 */
	int NICKNAME = 107;
	/**
	 * "Note" field value.
	 * 
	 */
	int NOTE = 108;
	/**
	 * "Organization name" field value.
	 * 
	 */
	int ORG = 109;
	/**
	 * "Photo" field value.
	 * 
	 */
	int PHOTO = 110;
	/**
	 * "Photo URL" field value.
	 * 
	 */
	int PHOTO_URL = 111;
	/**
	 * "Public key" field value.
	 * 
	 */
	int PUBLIC_KEY = 112;
	/**
	 * "Public key string" field value.
	 * 
	 */
	int PUBLIC_KEY_STRING = 113;
	/**
	 * "Revision" field value.
	 * 
	 */
	int REVISION = 114;
	/**
	 * "Telephone number" field value.
	 * 
	 */
	int TEL = 115;
	/**
	 * "Title" field value.
	 * 
	 */
	int TITLE = 116;
	/**
	 * "Unique identifier" field value.
	 * 
	 */
	int UID = 117;
	/**
	 * "Uniform resource locator" field value.
	 * 
	 */
	int URL = 118;
	/**
	 * "Anniversary" field value.
	 * 
	 */
	int ANNIVERSARY = 119;
	/**
	 * Field names for BIRTHDAY and URL as text.
	 */
	String BIRTHDAY_NAME = "BIRTHDAY";
	String URL_NAME = "URL";
	
	// Class values
	
	int CLASS_CONFIDENTIAL = 200;
	/**
	 * Classification values for the CLASS field.
	 */
	int CLASS_PRIVATE = 201;
	int CLASS_PUBLIC = 202;
	
	// Line separators
	
	String CR = "\r";
	/**
	 * Line separators available to encoders.
	 */
	String LF = "\n";
	String CRLF = "\r\n";
	
	// UI-related values =======================================================
	
	/**
	 * Flag for Contact Extension
	 */
	int CONTACT_EXTRA = 0x40;
	
	// Contact extra information
	
	int EXTRA_PROFILE = 0x1;
	/**
	 * EXTRA values are single bits; EXTRA_ALL is the OR of all three.
	 */
	int EXTRA_MOOD = 0x2;
	int EXTRA_URLS = 0x4;
	int EXTRA_ALL = 0x7;
	/**
	 * Column indexes for extra information name and value.
	 */
	int EXTRA_NAME_COLUMN = 1;
	int EXTRA_VALUE_COLUMN = 2;
	
	/**
	 * Field identifier for names and nicknames.
	 * 
	 */
	int NAME_FAMILY = 0;
	/**
	 * Field identifier for names and nicknames.
	 * 
	 */
	int NAME_GIVEN = 1;
	/**
	 * Field identifier for names and nicknames.
	 * 
	 */
	int NAME_OTHER = 2;
	/**
	 * Field identifier for names and nicknames.
	 * 
	 */
	int NAME_PREFIX = 3;
	/**
	 * Field identifier for names and nicknames.
	 * 
	 */
	int NAME_SUFFIX = 4;
	/**
	 * Field identifier for addresses.
	 */
	int ADDR = 100;
	
	/**
	 * Address element.
	 * 
	 */
	int ADDR_POBOX = 0;
	/**
	 * Address element.
	 * 
	 */
	int ADDR_EXTRA = 1;
	/**
	 * Address element.
	 * 
	 */
	int ADDR_STREET = 2;
	/**
	 * Address element.
	 * 
	 */
	int ADDR_LOCALITY = 3;
	/**
	 * Address element (also known as state).
	 * 
	 */
	int ADDR_REGION = 4;
	/**
	 * Address element.
	 * 
	 */
	int ADDR_POSTALCODE = 5;
	/**
	 * Address element.
	 * 
	 */
	int ADDR_COUNTRY = 6;
	
	/**
	 * No attribute.
	 * 
	 */
	int ATTR_NONE = 0;
	
	// Definition of common attributes
	
	/**
	 * Attribute that may be associated with addresses, telephone numbers,
	 * method and name information.
	 * 
	 */
	int ATTR_HOME = 0x8;
	/**
	 * Attribute that may be associated with addresses and telephone numbers.
	 * 
	 */
	int ATTR_FAX = 0x4;
	/**
	 * Attribute that may be associated with addresses, telephone numbers,
	 * method and name information.
	 * 
	 */
	int ATTR_WORK = 0x200;
	/**
	 * Attribute that may be associated with addresses, telephone numbers,
	 * method, name information and photo multi sources.
	 * 
	 */
	int ATTR_PREFERRED = 0x80;
	
	// Telephone
	
	/**
	 * A service for the deaf telephone number.
	 * 
	 */
	int ATTR_TTYTDD = 0x8000;
	/**
	 * A pager number.
	 * 
	 */
	int ATTR_PAGER = 0x40;
	/**
	 * An ISDN number.
	 * 
	 */
	int ATTR_ISDN = 0x400;
	/**
	 * An auto number.
	 * 
	 */
	int ATTR_AUTO = 0x2;
	/**
	 * A telex number.
	 * 
	 */
	int ATTR_TELEX = 0x4000;
	/**
	 * The main telephone number of the contact.
	 * 
	 */
	int ATTR_MAIN = 0x1000;
	/**
	 * A messaging service telephone number.
	 * 
	 */
	int ATTR_MMS = 0x10000;
	/**
	 * A text messaging telephone number.
	 * 
	 */
	int ATTR_SMS = 0x100;
	/**
	 * A radio telephone number.
	 * 
	 */
	int ATTR_RADIO = 0x2000;
	/**
	 * An assistants telephone number.
	 * 
	 */
	int ATTR_ASST = 0x1;
	/**
	 * A callback telephone number.
	 * 
	 */
	int ATTR_CALLBACK = 0x800;
	/**
	 * A mobile telephone number.
	 * 
	 */
	int ATTR_MOBILE = 0x10;
	
	// Method
	
	/**
	 * Method attribute.
	 * 
	 */
	int ATTR_BLOG = 0x2;
	/**
	 * Method attribute.
	 * 
	 */
	int ATTR_DEFAULT = 0x1;
	/**
	 * Method attribute.
	 * 
	 */
	int ATTR_FTP = 0x10;
	/**
	 * Method attribute.
	 * 
	 */
	int ATTR_HOMEPAGE = 0x40;
	/**
	 * Method attribute.
	 * 
	 */
	int ATTR_OTHER = 0x20;
	/**
	 * Method attribute.
	 * 
	 */
	int ATTR_PROFILE = 0x4;
	
	// Name
	
	int ATTR_OTHERNAME = 0x2;
	/**
	 * Name attributes are bit flags and may be combined.
	 */
	int ATTR_MAIDENNAME = 0x4;
	int ATTR_SHORTNAME = 0x8;
	int ATTR_INITIALS = 0x10;
	
	// Photo
	
	int ATTR_JPEG = 0x1;
	/**
	 * Photo format attributes, as bit flags.
	 */
	int ATTR_PNG = 0x2;
	
	/**
	 * Tags a custom contact item
	 * */
	int ATTR_CUSTOM = 0x20000;
	
	/**
	 * Shares the bit scheme of the flags above; 0x20 is not used by any other flag in that group.
	 */
	int CALL_LOGS = 0x20;
	
	/**
	 * @param attribute
	 *            attribute for which the index must be retrieve
	 * @return the index
	 */
	int getPreferredIndex(int attribute);
	
}
