package com.dalvato.contact;

import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;

import com.dalvato.account.ContactAccount;
import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.pim.api.IFields;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Abstract class to dissociate algorithm from SDK API
 * 
 */

@SuppressWarnings("deprecation")
public abstract class ContactAccess 
{
	private static final String TAG = ContactAccess.class.getSimpleName() + " - ";
		
	/**
	 * Action and extra names carry the full class name as a prefix so they do not clash with other
	 * applications' broadcasts.
	 */
	private static final String ACTION_PREFIX = ContactAccess.class.getName() + '.';
	
	public static final String ACTION_CREATE_CONTACT = ACTION_PREFIX + "ACTION_CREATE_CONTACT";
	
	public static final String ACTION_UPDATE_CONTACT = ACTION_PREFIX + "ACTION_UPDATE_CONTACT";
	
	public static final String ACTION_UPDATE_CONTACT_BIRTHDAY = ACTION_PREFIX + "ACTION_UPDATE_CONTACT_BIRTHDAY";
	
	public static final String ACTION_DELETE_CONTACT = ACTION_PREFIX + "ACTION_DELETE_CONTACT";
	
	public static final String EXTRA_CONTACT_HANDLE = ACTION_PREFIX + "EXTRA_CONTACT_HANDLE";
	

	/**
     * Formated string for backup to parse when restoring
     */
    public static final String BIRTHDAY_FORMAT = "yyyy-MM-dd";

    /**
     * Formated string for backup to parse when restoring, with no birth year specified
     */
    public static final String BIRTHDAY_NO_YEAR_FORMAT = "--MM-dd";

	/** ASync query handler */ 
	protected ASyncQueryHandler mNativeQueryHandler;
	
	/** Listener informed when an asynchronous query completes */ 
	protected QueryHandler mQueryHandler;
	
	/** Android application context */
	protected Context mContext;
	
	/**
	 * Kinds are single bits so several can be combined into one mask, for example KIND_PHONE |
	 * KIND_EMAIL = 17 for getFields.
	 */
	public static final int KIND_EMAIL = 1;
	public static final int KIND_POSTAL = 2;
	public static final int KIND_IM = 4;
	public static final int KIND_ORGANIZATION = 8;
	public static final int KIND_PHONE = 16;
	public static final int KIND_NOTE = 32;
	public static final int KIND_NICKNAME = 64;
	public static final int KIND_NAME = 128;
	public static final int KIND_PHOTO = 256;
	public static final int KIND_WEBSITE = 512;
	public static final int KIND_BIRTHDAY = 1024;
	public static final int KIND_OTHER_EVENT = 2048;
	public static final int KIND_RINGTONE = 4096;
	public static final int KIND_VOICEMAIL = 8192;
	/**
	 * Thirteen one bits, covering KIND_EMAIL (1) through KIND_RINGTONE (4096). KIND_VOICEMAIL
	 * (8192) is outside this mask.
	 */
	public static final int KIND_ALL = 0b1111111111111;
	
	/**
	 * Column positions in the cursor returned by queryBirthdays.
	 */
	public static final int BIRTHDAY_COLUMN_CONTACT_ID = 0;
	public static final int BIRTHDAY_COLUMN_DISPLAY_NAME = 1;
	public static final int BIRTHDAY_COLUMN_STARRED = 2;
	public static final int BIRTHDAY_COLUMN_DATA = 3;
	public static final int BIRTHDAY_COLUMN_ID = 4;
	public static final int BIRTHDAY_COLUMN_PHOTO_ID = 5;

	public static final int CONTACT_LIST_WITHEMAIL_COLUMN_EMAIL = 4;
	public static final int CONTACT_LIST_WITHEMAIL_COLUMN_CONTACT_ID = 5;

	public static final int CONTACT_LIST_BYACCOUNT_COLUMN_ID = 0;
	public static final int CONTACT_LIST_BYACCOUNT_COLUMN_ID2 = 1;
	
	/** Id of the contact */
	public static final int CONTACT_LIST_COLUMN_ID = 0;
	
	/** Display name of the contact */	
	public static final int CONTACT_LIST_COLUMN_DISPLAY_NAME = 1;
	
	/** Starred state of the contact */
	public static final int CONTACT_LIST_COLUMN_STARRED = 2;
	
	/** Photo id of the contact */
	public static final int CONTACT_LIST_COLUMN_PHOTO_ID = 3;
	
	/** Phone number of the contact point */
	public static final int CONTACT_LIST_COLUMN_NUMBER = 4;
	
	
	/** Phone Type of the contact point */
	public static final int CONTACT_LIST_COLUMN_TYPE = 5;
	
	/** Phone label in case of type CUSTOM */
	public static final int CONTACT_LIST_COLUMN_LABEL = 6;
	
	/**
	 * These positions match the column order of the merged cursor built by
	 * mergeNameAndPhoneCursor, which has no times-contacted column.
	 */
	public static final int CONTACT_LIST_COLUMN_PHONE_ID = 7;
	public static final int CONTACT_LIST_TIMES_CONTACTED = 8;
	
	
	/** Index (= group id) of the number of contact that are starred */
	public static final int SORT_GROUP_STARRED = 0;
	
	/** Index (= group id) of the number of contact that got a minimum of use */
	public static final int SORT_GROUP_MOST_FREQUENTLY_USED = 1;
	
	/** Index (= group id) of the total number of contact */
	public static final int SORT_GROUP_DEFAULT = 2;
	
	/** Sorted by index */
	public static final int SORT_BY_INDEX = 3;
	
	/* Constants for filtering */
	public static final int FILTER_GROUP_ALL = 0;
	public static final int FILTER_GROUP_WITH_PHONES = 1;
	public static final int FILTER_GROUP_MY_CONTACTS = 2;
	public static final int FILTER_GROUP_STARRED = 3;
	public static final int FILTER_GROUP_USER = 4;
	public static final int FILTER_GROUP_MOST_FREQUENTLY_USED = 5;
	public static final int FILTER_GROUP_FROM_CONTACT = 6;
	public static final int FILTER_BIRTHDAYS = 7;
	public static final int FILTER_GROUP_NB_USED = 8;
	
	/** Index of name column when querying for group list */
	public static final int GROUPS_COLUMN_INDEX_NAME = 0;
	
	/**
	 * Iterator through the fields of a contact
	 *
	 */
	public static interface ContactFieldsIterator extends Iterator<ContactField> {
	    
		/**
		 * @return nb elements in iterator
		 */
		public int getCount();

		/**
		 * Close cursor
		 */
		public void close();
	}

	
	/**
	 * A single shared empty handle, created once when the class loads.
	 */
	protected static final ContactHandle mEmptyContactHandle = ContactAccessFactory.createEmpty();
	
	/** Data type (custom) */
	public static final int TYPE_CUSTOM = 0;
	
	/** Data type (user specified data is TypeXXXXLabel) */
	public static final int TYPE_HOME = 1;
	
	/** Data type (user specified data is TypeXXXXLabel) */
	public static final int TYPE_MOBILE = 2;

	/** Data type (user specified data is TypeXXXXLabel) */
	public static final int TYPE_WORK = 3;

	/** Data type (user specified data is TypeXXXXLabel) */
	public static final int TYPE_FAX_WORK = 4;

	/** Data type (user specified data is TypeXXXXLabel) */
	public static final int TYPE_FAX_HOME = 5;
	
	/** Data type (user specified data is TypeXXXXLabel) */
	public static final int TYPE_PAGER = 6;

	/** Data type (user specified data is TypeXXXXLabel) */
	public static final int TYPE_OTHER = 7;

	/** IM Protocol (custom) */
	public static final int IM_PROTOCOL_CUSTOM = -1;
	
	/** IM Protocol (user specified data is ImProtocolLabel) */
	public static final int IM_PROTOCOL_AIM = 0;
	
	/** IM Protocol (user specified data is ImProtocolLabel) */
	public static final int IM_PROTOCOL_MSN = 1;
	
	/** IM Protocol (user specified data is ImProtocolLabel) */
	public static final int IM_PROTOCOL_YAHOO = 2;

	/** IM Protocol (user specified data is ImProtocolLabel) */
	public static final int IM_PROTOCOL_SKYPE = 3;

	/** IM Protocol (user specified data is ImProtocolLabel) */
	public static final int IM_PROTOCOL_QQ = 4;

	/** IM Protocol (user specified data is ImProtocolLabel) */
	public static final int IM_PROTOCOL_GOOGLE_TALK = 5;

	/** IM Protocol (user specified data is ImProtocolLabel) */
	public static final int IM_PROTOCOL_ICQ = 6;
	
	/** IM Protocol (user specified data is ImProtocolLabel) */
	public static final int IM_PROTOCOL_JABBER = 7;

	/** IM Protocol (user specified data is ImProtocolLabel) */
	public static final int IM_PROTOCOL_NETMEETING = 8;

	/**
	 * Type ids for nickname-style names; they overlap in value with other kinds' types, so they
	 * are meaningful only together with the kind.
	 */
	public static final int TYPE_OTHER_NAME = 2;
	
	public static final int TYPE_MAIDEN_NAME = 3;
	
	public static final int TYPE_SHORT_NAME = 4;
	
	public static final int TYPE_INITIALS = 1;
	
	/** Id of the type of kind Websites that refer to the Homepage */
	public static final int TYPE_HOMEPAGE = 4;
	
	/** Id of the type of kind Websites that refer to the Blog */
	public static final int TYPE_BLOG = 5;
	
	/** Id of the type of kind Websites that refer to the Profile */
	public static final int TYPE_PROFILE = 6;
	
	/** Id of the type of kind Websites that refer to the FTP type */
	public static final int TYPE_FTP = 8;
	
	/** Id of the type of kind Birthday that refer to the Birthday type */
	public static final int TYPE_BIRTHDAY = 3;
	
	/** Id of the type of kind Birthday that refer to the Anniversary event */
	public static final int TYPE_ANNIVERSARY = 1;
	
	/** Id of the type of kind phones that refer to the Assistant type */
	public static final int TYPE_ASSISTANT = 8;
	
	/** Id of the type of kind phones that refer to the Car type */
	public static final int TYPE_CAR = 20;
	
	/** Id of the type of kind phones that refer to the Callback type */
	public static final int TYPE_CALLBACK = 9;
	
	/** Id of the type of kind phones that refer to the Company Main type */
	public static final int TYPE_COMPANY_MAIN = 10;
	
	/** Id of the type of kind phones that refer to the ISDN type */
	public static final int TYPE_ISDN = 11;
	
	/** Id of the type of kind phones that refer to the Main type */
	public static final int TYPE_MAIN = 12;
	
	/** Id of the type of kind phones that refer to the MMS type */
	public static final int TYPE_MMS = 13;
	
	/** Id of the type of kind phones that refer to the Other Fax type */
	public static final int TYPE_OTHER_FAX = 14;
	
	/** Id of the type of kind phones that refer to the Radio type */
	public static final int TYPE_RADIO = 15;
	
	/** Id of the type of kind phones that refer to the Telex type */
	public static final int TYPE_TELEX = 16;
	
	/** Id of the type of kind phones that refer to the TTY/TDD type */
	public static final int TYPE_TTY_TDD = 17;
	
	/** Id of the type of kind phones that refer to the Work Mobile type */
	public static final int TYPE_WORK_MOBILE = 18;
	
	/** Id of the type of kind phones that refer to the Work Pager type */
	public static final int TYPE_WORK_PAGER = 19;
	
	/**
	 * Constructor
	 * 
	 * @param a_Context Android application context
	 */
	public ContactAccess(Context a_Context)
	{
		// The empty handle is static and shared by every instance, so each new instance rebinds it
		// to its own context.
		mContext = a_Context;
		mEmptyContactHandle.setContext(mContext, false);
	}
	
	/**
	 * Set the listener informed when an asynchronous query completes
	 * 
	 * @param a_Handler the listener
	 */
	public void setQueryHandler(QueryHandler a_Handler)
	{
		mQueryHandler = a_Handler;
	}
	
	/** Returns if the current api supports vCard. */
	public abstract boolean supportVcard();
	
	/** Returns if the current api supports multiple notes. */
	public abstract boolean supportMultiNotes();
	
	/** Returns if the current api supports structured PostalAddress. */
	public abstract boolean supportStructuredPostal();
	
	/** Returns if the current api supports structured Name. */
	public abstract boolean supportStructuredName();
	
	/** Returns if the phone numbers are available in default Name queries. */
	public abstract boolean isPhoneAvailableInQueries();
	
	/** Returns if ContactAccess support QuickContact */
	public abstract boolean supportQuickContact();
	
	
	/////////////////////////////////////////////////////////////
	// Data Getters/Setters
	/////////////////////////////////////////////////////////////
	/**
	 * Get the array of unsubscribed phones formatted without prefix
	 * 
	 * @param a_strIdToExclude Id of an account we want to exclude
	 * @return Array of unsubscribed phones
	 */
	public abstract String[] getUnsubscribedContactPhones(String a_strIdToExclude);


	
	/**
	 * Get the contact whose IM value match in parameter
	 * 
	 * @param a_ImValue IM value to search
	 * @return handle of the contact
	 */
	public abstract ContactHandle getContactHandleWithIm(String a_ImValue);	
	
	/**
	 * Get the contact whose phone number match in parameter
	 * 
	 * @param a_PhoneNumber Phone number to search
	 * @return handle of the contact
	 */
	public abstract ContactHandle getContactHandleWithPhoneNumber(String a_PhoneNumber);	
	
	/**
	 * Call to get all contacts in the group whose Id is passed in parameter
	 * 
	 * @param a_nGroupId Id of group
	 * @param a_Cookie Cookie that can be used to get information on query after
	 * @param a_nSortMode sort mode to use 
	 * @param a_strSelection Optional argument, filter on contact name or number
	 * @param a_strSortOrder sort order to use
	 */
	public abstract void getContactsOfGroup(int a_nGroupId, Object a_Cookie, int a_nSortMode, String a_strSelection, String a_strSortOrder);
	
	/**
	 * Call to get all contacts of an account in the group whose Id is passed in parameter
	 * 
	 * @param a_Account account to search in
	 * @param a_GroupId Id of group
	 * @param a_Cookie Cookie that can be used to get information on query after
	 * @param a_SortMode sort mode to use 
	 * @param a_Selection Optional argument, filter on contact name or number
	 * @param a_SortOrder sort order to use
	 */
	public abstract void getContactsOfGroupByAccount(ContactAccount a_Account, int a_GroupId, Object a_Cookie, int a_SortMode, String a_Selection, String a_SortOrder);
	
	/**
     * Quick contact of contact whose Id is passed in parameter
     * 
     * @param a_Anchor The pre-suggested anchor for animations to center based on.
     * @param a_ContactId ContactId of contact we want to show information
     */
	public abstract void showQuickContact(View a_Anchor, ContactHandle a_ContactId);
	
	/**
     * Send contact of contact whose Id is passed in parameter as vCard attachement
     * 
     * @param a_ContactHandle ContactHandle of contact we want to send vCard
     */
	public abstract void sendAsVcard(ContactHandle a_ContactHandle);
	
	/**
	 * Add a Contact to Native engine for all Kind data including the Account
	 * 
	 * @param a_Values Name Kind Values must not be null
	 * @param a_KindValues List of Data Kind Values (Contains Key DataContentType)
	 * @return The contact handle
	 */
	public abstract ContactHandle add(ContactAccount a_Account, ContentValues a_Values, List<ContentValues> a_KindValues);
	
	/**
	 * Add a Contact to Native engine for all Kind data including the Account
	 * 
	 * @param a_Values Name Kind Values must not be null
	 * @param a_KindValues List of Data Kind Values (Contains Key DataContentType)
	 * @return The contact handle
	 */
	public abstract ContactHandle add(ContactAccount a_Account, ContentValues a_Values, List<ContentValues> a_KindValues, boolean a_bIsTemp, boolean a_bForce);
	
	public abstract List<ContactHandle> add(ContactAccount a_Account, List<ContentValues> a_ContentValuesList, List<List<ContentValues>> a_KindValuesList, boolean a_bForce);
	
	/**
	 * Add a Contact to Native engine for all Kind data
	 * 
	 * @param a_Values Name Kind Values must not be null
	 * @param a_KindValues List of Data Kind Values (Contains Key DataContentType)
	 * @return The contact handle
	 */
	public abstract ContactHandle add(ContentValues a_Values, List<ContentValues> a_KindValues);

	/**
	 * Add several Contacts to Native engine for all Kind data
	 * 
	 * @param a_CoreValuesList Name Kind Values of each contact
	 * @param a_DataKindValuesList Lists of Data Kind Values of each contact
	 * @return The contact handles
	 */
	public abstract List<ContactHandle> add(List<ContentValues> a_CoreValuesList, List<List<ContentValues>> a_DataKindValuesList);
	
	/**
	 * Add a field to a contact
	 * 
	 * @param a_Contact contact to add the field to
	 * @param a_Field field to add
	 * @return Uri of the added field
	 */
	public abstract Uri addField(ContactHandle a_Contact, ContactField a_Field);
	
	/**
	 * Add fields to a contact
	 * 
	 * @param a_Contact contact to add the fields to
	 * @param a_Fields fields to add
	 * @return true if no error
	 */
	public abstract boolean addField(ContactHandle a_Contact, ContactField[] a_Fields);
	
	/**
	 * Cancel a pending asynchronous operation
	 * 
	 * @param a_Token token of the operation
	 */
	public abstract void cancelOperation(int a_Token);
	
	/**
	 * Delete a contact in Native engine
	 * 
	 * @retrun -1 in case of error otherwise return the number of deleted contacts
	 */
	public abstract int delete(ContactHandle a_ContactHandle);
	
	/**
	 * Delete the given contacts in Native engine
	 * 
	 * @param a_ContactHandles contacts to delete
	 */
	public abstract int delete(ContactHandle[] a_ContactHandles);
	
	/**
	 * Delete a contact in Native engine with the possibility of no sync or force delete
	 * 
	 * @param a_ContactHandle ContactHandle to delete
	 * @param a_bIsTemp Set to true if no sync is required (in case of temp merge for example)
	 * @param a_bForce Set to true if the contact account can not be deleted
	 * @retrun -1 in case of error otherwise return the number of deleted contacts
	 */
	public abstract int delete(ContactHandle a_ContactHandle, boolean a_bIsTemp, boolean a_bForce);
	
	/**
	 * Delete all contacts in Native engine
	 * 
	 * @retrun -1 in case of error otherwise return the number of deleted contacts
	 */
	public abstract int deleteAllContacts(ContactAccount a_Account);
	
	/**
	 * Delete all contacts in Native engine with the possibility of no sync or force delete
	 * 
	 * @param a_bIsTemp Set to true if no sync is required (in case of temp merge for example)
	 * @param a_bForce Set to true if the contact account can not be deleted
	 * @retrun -1 in case of error otherwise return the number of deleted contacts
	 */
	public abstract int deleteAllContacts(ContactAccount a_Account, boolean a_bIsTemp, boolean a_bForce);
	
	/**
	 * Delete a contact in Native engine
	 * 
	 * @retrun -1 in case of error otherwise return the number of deleted contacts
	 */
	public abstract int deleteContact(ContactHandle a_ContactHandle);
	
	/**
	 * Set a contact as visible for the given account.
	 * 
	 * @param a_Contact Contact reference
	 * @param a_Account account of the contact
	 */
	public abstract int setAsVisible(ContactHandle a_Contact, ContactAccount a_Account);
	
	/**
	 * Check if the given field would aggregate the contact
	 * 
	 * @param a_ContactHandle the contact
	 * @param a_FieldValues the field to check
	 */
	public abstract boolean willAgregateContact(ContactHandle a_ContactHandle, ContactField a_FieldValues);
	
	
	/**
	 * Delete contacts specified in the array defined there
	 * 
	 * @param a_ContactHandles Array of contact handles to delete
	 */
	public abstract void deleteContact(ContactHandle[] a_ContactHandles);

	/**
	 * Return the number of contact in Address Book
	 * @return number of contacts
	 */
	public abstract int getCount();

	/**
	 * Return the number of contact in Address Book of the specified account
     * @param a_Account account to search in
	 * @return number of contacts
	 */
    public abstract int getCount(ContactAccount a_Account);


	/**
	 * get the label of an item based on both Type and Label (Value is TypeXXXXXLabel)
	 * @param a_iDataKind Kind of the data
	 * @param a_iType Type of the data, may be CUSTOM, HOME, WORK, ...
	 * @param a_strLabel Label of the Item if Type is custom
	 * @return
	 */
	public abstract String getDisplayLabel(int a_iDataKind, int a_iType, String a_strLabel);
	
	/**
	 * Query the contact list
	 * 
	 * @param a_strFilter optional filter for phone or name value
	 * @param a_iFilterType as defined in bag above with FILTER_GROUP_XXXXX
	 * @return Cursor ready to use with associated parser
	 */
	public abstract Cursor queryContactList(String a_strFilter, int a_iFilterType);

	/**
	 * Create and return the query for contact list.
	 * 
	 * @return the query for contact list
	 */
	public Cursor queryContactList(String a_strFilter)
	{
		// Delegates to the overload taking id filters and filter strings, passing null for both.
		return queryContactList(null, null, a_strFilter);
	}
	
	/**
	 * Query the contact list
	 * 
     * @param a_strFilter optional filter for phone or name value
	 * @param a_iFilterType as defined in bag above with FILTER_GROUP_XXXXX
	 * @param a_iLimit Limits of raws for the query
	 * @return Cursor ready to use with associated parser
	 */
	public abstract Cursor queryContactList(String a_strFilter, int a_iFilterType, int a_iLimit);

	/**
	 * Query the contact list
	 * 
	 * @param a_IdFilters optional filter for ids contact list. Can be null to ignore this filter.
	 * @param a_strFilter optional filter for phone or name value
	 * @param a_iLimit Limits of raws for the query
     * @param offset the query offset
	 * @return Cursor ready to use with associated parser
	 */
	public abstract Cursor queryContactList(int[] a_IdFilters, String[] a_strFilter, int a_iLimit, int offset);

    /**
	 * Query the contact list
	 * 
	 * @param a_IdFilters optional filter for ids contact list
	 * @param a_strFilters optional filter for phone or name value
	 * @param a_strSortOrder optional sort order
	 * @return Cursor ready to use with associated parser
	 */
	public abstract Cursor queryContactList(int[] a_IdFilters, String[] a_strFilters, String a_strSortOrder);
	
	/**
	 * Query the contact list
	 * 
	 * @param a_IdFilters optional filter for ids contact list
	 * @param a_strFilters optional filter for phone or name value
	 * @param a_iLimit Limits of raws for the query
	 * @return Cursor ready to use with associated parser
	 */
	public abstract Cursor queryContactList(int[] a_IdFilters, String[] a_strFilters, int a_iLimit);

	
	/**
	 * Query the contact list of the given accounts
	 * 
	 * @param a_Accounts accounts to search in
	 * @param a_strFilter optional filter for phone or name value
	 * @param a_iLimit Limits of raws for the query
	 * @return Cursor ready to use with associated parser
	 */
    public abstract Cursor queryContactList(ContactAccount[] a_Accounts, String a_strFilter, int a_iLimit);

    /**
     * Query the contact list of the given accounts
     * 
     * @param a_Accounts accounts to search in
     * @param a_strFilter optional filter for phone or name value
     * @param a_iOffset the query offset
     * @param a_iLimit Limits of raws for the query
     * @return Cursor ready to use with associated parser
     */
	public abstract Cursor queryContactList(ContactAccount[] a_Accounts, String a_strFilter, int a_iOffset,
	        int a_iLimit);

	/**
	 * Query the contact list of the given account
	 * 
	 * @param a_Filter account to search in
	 * @return Cursor ready to use with associated parser
	 */
    public abstract Cursor queryContactListByAccount(ContactAccount a_Filter);

    /**
	 * Query the contact list of the given account
	 * 
	 * @param a_Account account to search in
	 * @param a_IdFilters optional filter for ids contact list
	 * @param a_strFilters optional filter for phone or name value
	 * @param a_iLimit Limits of raws for the query
	 * @return Cursor ready to use with associated parser
	 */
    public abstract Cursor queryContactListByAccount(ContactAccount a_Account, int[] a_IdFilters,
            String[] a_strFilters, int a_iLimit);

    /**
	 * Query the contacts birthdays
	 * 
	 * @return Cursor ready to use with associated parser
	 */
	public abstract Cursor queryBirthdays();	
	
	public abstract Cursor queryPartialMatches(Set<Long> a_SetExcludeIds);
	
	protected static final int PERFECT_MATCH_PAGE_SIZE = 50;
	
	public Cursor queryPerfectMatches(Set<Long> a_SetExcludeIds, String[] a_listDisplayName)
	{
	    if (AppConfig.DEBUG) Log.d("CONTACTBACKUP", TAG + "displayNames=" + Arrays.toString(a_listDisplayName));
	    
	    // Display names are queried in pages of PERFECT_MATCH_PAGE_SIZE, with one cursor per page
	    // merged into one. For example, 120 names give 120/50 = 2 plus one page for the remainder
	    // of 20, so 3 pages, indexes 0 to 2. A null array throws here.
	    final int length = a_listDisplayName.length;
	    Cursor cursor;
	    if (length <= PERFECT_MATCH_PAGE_SIZE)
	    {
	        cursor = queryPerfectMatches(a_SetExcludeIds, a_listDisplayName, 0);
	    } else
	    {
	        int nbPages = length / PERFECT_MATCH_PAGE_SIZE;
	        if ((length % PERFECT_MATCH_PAGE_SIZE) != 0)
	        {
	            nbPages++;
	        }
	        
	        final Cursor[] aCursor = new Cursor[nbPages];
	        for (int i = 0; i < nbPages; i++) 
	        {
	            aCursor[i] = queryPerfectMatches(a_SetExcludeIds, a_listDisplayName, i);
	        }
	        cursor = new MergeCursor(aCursor);
	    }
	    return cursor;
	}
	
	/**
	 * nbPage100 is the page index, not a row offset. The subclass picks the page's names from it.
	 */
	protected abstract Cursor queryPerfectMatches(Set<Long> a_SetExcludeIds, String[] a_listDisplayName, int nbPage100);
	
	/**
     * Query the contact list filtered with the given data
     * 
     * @param a_Data filters for phone or name or email value
     * @param a_strEmails emails to get linked contact name and id
     * @return Cursor ready to use with associated parser
     */
    public abstract Cursor getFilteredContactList(ArrayList<char[]> a_Data, char[] a_strEmails);
	
	/**
	 * Query the groups
	 * 
	 * @param a_bWithMemberCount whether to include the member count
	 * @param a_bWithData whether to include the data
	 * @return Cursor ready to use with associated parser
	 */
	public abstract Cursor getGroups(boolean a_bWithMemberCount, boolean a_bWithData);
	
	/**
	 * Return all the contact fields
	 * 
	 * @param a_Contact Name key data (Id of the current contact)
	 * @return ContactFieldsIterator ready to use
	 */
	public ContactFieldsIterator getFields(ContactHandle a_Contact)
	{
		// KIND_ALL does not include KIND_VOICEMAIL, so those fields are not returned here.
		return getFields(a_Contact, KIND_ALL);
	}

    /**
	 * Return the corresponding contact fields for the specified dataKind
	 * 
	 * @param a_Contact Name key data (Id of the current contact)
	 * @return ContactFieldsIterator ready to use
	 */
	public abstract ContactFieldsIterator getFields(ContactHandle a_Contact, long a_lKinds);
	
	/**
	 * Return the corresponding contact fields for the specified dataKind
	 * 
	 * @param a_Contact Name key data (Id of the current contact)
	 * @return ContactFieldsIterator ready to use
	 */
	public abstract ContactFieldsIterator getFields(ContactHandle a_Contact, long a_lKinds, int a_iSortMode);
	
	/**
	 * Return the corresponding contact fields for the specified dataKind
	 * 
	 * @param a_Contact Name key data (Id of the current contact)
	 * @return ContactFieldsIterator ready to use
	 */
	public abstract ContactFieldsIterator getAllFields(ContactHandle a_Contact, long a_lKinds, ContactAccount[] accounts);
	
	public abstract ContactFieldsIterator getAllFields(ContactHandle a_Contact, long a_lKinds, int a_iSortMode, ContactAccount[] accounts);

    /**
	 * Delete the field of the given kind
	 * 
	 * @param a_iDataKind kind of the field
	 * @param a_GenericDataUri Uri of the field
	 * @return true if deleted
	 */
	public abstract boolean deleteField(int a_iDataKind, Uri a_GenericDataUri);

    /**
     * Get the name of the contact.
     * 
     * @param a_Contact Contact to get name
     * @return the display name of the contact
     */
    public abstract String getName(ContactHandle a_Contact);
	
    /**
     * Get the bitmap image of a contact
     * 
     * @param a_Contact Contact where to get the image
     * @return Bitmap of the photo
     */
	public abstract Bitmap getPhoto(ContactHandle a_Contact);

    /**
     * Get the bitmap image data of a contact. The actual photo data
     * is returned, not the decoded bitmap.
     * 
     * @param a_lContactId the contact id to get the pic for.
     * @return the photo data.
     */
    public abstract byte[] getPhotoData(long a_lContactId);
	
	/**
	 * Check if the Contact as Phone Number Data
	 * 
	 * @param a_Contact the contact to check
	 * @return true if the contact has a phone number
	 */
	public abstract boolean hasPhoneNumber(ContactHandle a_Contact);
	
	/**
	 * Check if the Contact is starred
	 * 
	 * @param a_Contact the contact to check
	 * @return true if the contact is starred
	 */
	public abstract boolean isStarred(ContactHandle a_Contact);

	/**
	 * Update the fields of a contact
	 * 
	 * @param a_FieldValues Parsed Object ready to use
	 * @return true if updated
	 */
	public abstract boolean updateField(ContactField a_FieldValues);
	
	
	public abstract boolean updateFirstField(ContactField a_FieldValues);
	
	/**
	 * Update the fields of a contact
	 * 
	 * @param a_FieldValues Parsed Object ready to use
	 * @param a_Contact contact the field belongs to
	 * @return true if updated, false if the contact is null
	 */
	public boolean updateField(ContactField a_FieldValues, ContactHandle a_Contact)
	{
		// The contact's base Uri overwrites any FieldUri already set on the field before the
		// update.
		if (a_Contact == null) {
			return false;
		}
		a_FieldValues.FieldUri = a_Contact.getContactBasedUri();
		return updateField(a_FieldValues);
	}
	
	/**
	 * Update a contact
	 * 
	 * @param a_Contact contact to update
	 * @param a_CoreValues Name Kind Values
	 * @param a_DataKindValues List of Data Kind Values
	 * @return true if updated
	 */
	public boolean update(ContactHandle a_Contact, ContentValues a_CoreValues, List<ContentValues> a_DataKindValues)
	{
		return update(a_Contact, a_CoreValues, a_DataKindValues, false);
	}
	
	public abstract boolean update(ContactHandle a_Contact, ContentValues a_CoreValues, List<ContentValues> a_DataKindValues, boolean a_bForce);
	
	public abstract boolean update(ContactHandle a_Contact, ContentValues a_CoreValues, List<ContentValues> a_DataKindValues, boolean a_bForce, IFields a_Fields, boolean a_bIsTemp, boolean a_bFlag);
	
    /**
	 * Start an asynchronous contact list query
	 * 
	 * @param a_Id Id of the query (to get back its return)
	 * @param a_Params Custom params that will be set as cookie to get back in callback
	 * @param a_Text Text to query
	 */	
	public abstract void startContactListQuery(int a_Id, Object a_Params, String a_Text);
	
	/**
	 * Start an asynchronous contact list query with emails
	 * 
	 * @param a_Id Id of the query (to get back its return)
	 * @param a_Params Custom params that will be set as cookie to get back in callback
	 * @param a_Text Text to query
	 * @param a_Emails emails to query
	 */	
	public abstract void startContactListWithEmailQuery(int a_Id, Object a_Params, String a_Text, String[] a_Emails);
	
	/**
	 * Get the contact whose phone number match in parameter
	 * 
	 * @param a_PhoneNumber Phone number to search
	 * @return handle of the contact
	 */
	public abstract ContactHandle getContactHandleWithPhoneNoPrefix(String a_PhoneNumber);	
	
	/**
	 * Get the HashCode for the specified contact
	 * 
	 * @param pr_Id the contact
	 * @return the hash code
	 */
	public abstract int getHashCode(ContactHandle pr_Id);
	
	
	
	/**
	 * Returns the IM protocol matching the given label
	 * 
	 * @param pr_label the label
	 * @return the IM protocol
	 */
	public abstract int getImProtocolFromLabel(String pr_label);
	
	/**
	 * Check if a contact exists
	 * 
	 * @param a_Contact the contact to check
	 * @return true if the contact exists
	 */
	public abstract boolean isContactExist(ContactHandle a_Contact);

	
	public static interface QueryHandler
	{
		public void onQueryComplete(int token, Object cookie, Cursor cursor);
	}
	
	/**
	 * Own Async Query Handle that forwards results to the QueryHandler
	 *
	 */
	protected class ASyncQueryHandler extends AsyncQueryHandler
	{
		
		/**
		 * Constructor
		 * 
		 * @param pr_Context Application context, cannot be null
		 */
		public ASyncQueryHandler(Context pr_Context) {
			// Query results are delivered on the thread that created this handler, which is then
			// forwarded to mQueryHandler.
			super(pr_Context.getContentResolver());
		}

		@Override
		protected void onQueryComplete(final int a_Token, final Object a_Cookie, final Cursor a_Cursor)
		{
		    if (AppConfig.DEBUG)
            {
                Log.d("ASyncQueryHandler", "ContactAccess.onQueryComplete, token = " + a_Token);
            }
		    
			// Inform observers of results
			if(mQueryHandler != null) {
			    mQueryHandler.onQueryComplete(a_Token, a_Cookie, a_Cursor);
			}
		}
	}
	
	///////////////////////////////////////////////////////////////////
	// Helper methods
	///////////////////////////////////////////////////////////////////
	
	
   public static class ContactField extends TDataType implements Parcelable {
        
        public String AccountName;
        public String AccountType;
        public long  RawContactId;
        
        /** Field Uri where data are based, so this uri can be used for updates */
        public Uri FieldUri;
        
        /**
         * Only phone and nickname fields map to values; every other kind returns null, so callers
         * must check for null before using the result.
         */
        public ContentValues toContentValues() {
        	ContentValues lContentValues = new ContentValues();

        	// Kind and primary flag go in first so the mapped values always carry them; primary is
        	// stored as 1 or 0.
        	lContentValues.put(ContactAccess.VALUE_KIND, Kind);
        	lContentValues.put(ContactAccess.VALUE_PRIMARY, IsPrimary ? 1 : 0);

            switch (Kind) {
            case ContactAccess.KIND_PHONE:
                lContentValues.put(ContactAccess.VALUE_PHONE_NUMBER, this.Data1);
                if(Label != null) {
                	lContentValues.put(ContactAccess.VALUE_PHONE_LABEL, this.Label);
                }
                lContentValues.put(ContactAccess.VALUE_CONTACT_ACCESS_TYPE, this.Type);
                break;
                
            case ContactAccess.KIND_NICKNAME:
                lContentValues.put(ContactAccess.VALUE_NICKNAME, this.Data1);
                break;
                
            default:
                lContentValues = null;
                break;
            }
            return lContentValues;
        }
        
        public ContactField() {
            
        }
        
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("ContactField [");
            if (AccountName != null) {
                builder.append("AccountName=").append(AccountName).append(", ");
            }
            if (AccountType != null) {
                builder.append("AccountType=").append(AccountType).append(", ");
            }
            builder.append("RawContactId=").append(RawContactId).append(", Kind=").append(Kind)
                    .append(", Protocol=").append(Protocol).append(", ");
            if (Label != null) {
                builder.append("Label=").append(Label).append(", ");
            }
            builder.append("Type=").append(Type).append(", ");
            if (Data1 != null) {
                builder.append("Data1=").append(Data1).append(", ");
            }
            if (Data2 != null) {
                builder.append("Data2=").append(Data2).append(", ");
            }
            if (Data3 != null) {
                builder.append("Data3=").append(Data3).append(", ");
            }
            if (Data4 != null) {
                builder.append("Data4=").append(Data4).append(", ");
            }
            if (Data5 != null) {
                builder.append("Data5=").append(Data5).append(", ");
            }
            if (Data6 != null) {
                builder.append("Data6=").append(Data6).append(", ");
            }
            if (Data7 != null) {
                builder.append("Data7=").append(Data7).append(", ");
            }
            if (Data8 != null) {
                builder.append("Data8=").append(Data8).append(", ");
            }
            if (Data9 != null) {
                builder.append("Data9=").append(Data9).append(", ");
            }
            builder.append("Id=").append(Id).append(", IsPrimary=").append(IsPrimary).append(", ");
            if (FieldUri != null) {
                builder.append("FieldUri=").append(FieldUri).append(", ");
            }
            if (Blob != null) {
                builder.append("Blob=").append(arrayToString(Blob, Blob.length, 10));
            }
            builder.append("]");
            return builder.toString();
        }
        
        /**
         * At most max elements are printed, so a large photo blob shows only its first 10 bytes in
         * logs. Arrays that are not byte arrays print only separators.
         */
        private String arrayToString(Object array, int length, int max) {       
            final StringBuilder builder = new StringBuilder();

            int nb = Math.min(length, max);
            builder.append("[");
            for (int i = 0; i < nb; i++) {
                if (i > 0) builder.append(", ");
                if (array instanceof byte[]) {
                    builder.append(((byte[])array)[i]);
                }
            }

            builder.append("]");
            return builder.toString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * All fields travel in one Bundle keyed by name, so the constructor from a Parcel must
         * read the same keys. Adding a field means adding it in both places.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            final Bundle bundle = new Bundle();
            bundle.putString("AccountName", AccountName);
            bundle.putString("AccountType", AccountType);
            bundle.putLong("RawContactId", RawContactId);
            bundle.putInt("Kind", Kind);
            bundle.putInt("Protocol", Protocol);
            bundle.putString("Label", Label);
            bundle.putInt("Type", Type);
            bundle.putString("Data1", Data1);
            bundle.putString("Data2", Data2);
            bundle.putString("Data3", Data3);
            bundle.putString("Data4", Data4);
            bundle.putString("Data5", Data5);
            bundle.putString("Data6", Data6);
            bundle.putString("Data7", Data7);
            bundle.putString("Data8", Data8);
            bundle.putString("Data9", Data9);
            bundle.putLong("Id", Id);
            bundle.putBoolean("IsPrimary", IsPrimary);
            bundle.putParcelable("FieldUri", FieldUri);
            bundle.putByteArray("Blob", Blob);
            dest.writeBundle(bundle);
        }
        
        /**
         * The parcel constructor always builds a plain ContactField, so a subclass instance sent
         * through a parcel comes back as the base class.
         */
        public static final Parcelable.Creator<ContactField> CREATOR = new Parcelable.Creator<ContactAccess.ContactField>() {

            @Override
            public ContactField createFromParcel(Parcel in) {
                return new ContactField(in);
            }

            @Override
            public ContactField[] newArray(int size) {
                return new ContactField[size];
            }
            
        };

        private ContactField(Parcel src) {
            // Must mirror writeToParcel key by key; a missing key reads back as null, 0 or false.
            final Bundle bundle = src.readBundle();
            AccountName = bundle.getString("AccountName");
            AccountType = bundle.getString("AccountType");
            RawContactId = bundle.getLong("RawContactId");
            Kind = bundle.getInt("Kind");
            Protocol = bundle.getInt("Protocol");
            Label = bundle.getString("Label");
            Type = bundle.getInt("Type");
            Data1 = bundle.getString("Data1");
            Data2 = bundle.getString("Data2");
            Data3 = bundle.getString("Data3");
            Data4 = bundle.getString("Data4");
            Data5 = bundle.getString("Data5");
            Data6 = bundle.getString("Data6");
            Data7 = bundle.getString("Data7");
            Data8 = bundle.getString("Data8");
            Data9 = bundle.getString("Data9");
            Id = bundle.getLong("Id");
            IsPrimary = bundle.getBoolean("IsPrimary");
            FieldUri = (Uri) bundle.getParcelable("FieldUri");
            Blob = bundle.getByteArray("Blob");
        }
    }
	
	/**
	 * Create a field of the implementation matching the running SDK
	 * 
	 * @param a_Kind kind of the field
	 * @param a_FieldUri Uri of the field
	 * @return the new field
	 */
	public static ContactField newField(int a_Kind, Uri a_FieldUri) {
		ContactField field;
		// Build.VERSION.SDK is the API level as a string. Level 5 and above use the
		// ContactAccess20 field class; lower levels use ContactAccess15.
		if (Integer.parseInt(Build.VERSION.SDK) >= 5) {
			field = new ContactAccess20.ContactField20();
		} else {
			field = new ContactAccess15.ContactField15();
		}
		field.Kind = a_Kind;
		field.FieldUri = a_FieldUri;
		return field;
	}
	
	/**
	 * Merge a cursor of names and a cursor of phones, both sorted by display name,
	 * into a single contact list cursor with one row per contact.
	 * 
	 * @param curName cursor of names
	 * @param curPhone cursor of phones
	 * @return the merged cursor, null if one of the cursors is null
	 */
	protected MatrixCursor mergeNameAndPhoneCursor(Cursor curName, Cursor curPhone) {
		if (curName == null || curPhone == null) {
			return null;
		}
		int curNameIndex = 0;
		int curPhoneIndex = 0;
		long curNameContactId = 0L;
		long curPhoneContactId = 0L;
		// The merge walks both cursors in step, so both must be sorted the same way by display
		// name; rows from either side are copied only once, the first row for each contact id, and
		// later rows with the same id are skipped.
		final MatrixCursor mc = new MatrixCursor(new String[] {"_id", "DISPLAY_NAME", "STARRED", "PHOTO_ID", "NUMBER", "TYPE", "LABEL",
				"PHONE_ID"});
		final Object[] tab = new Object[mc.getColumnCount()];
		// The name cursor drives the outer loop; phone rows whose name sorts before the current
		// name are added while this name is handled, so the output stays in name order.
		while (curName.moveToPosition(curNameIndex)) {
			boolean contactAdded = false;
			boolean continueCurPhoneReading = true;
			// A contact id equal to the one just read is a duplicate row for the same contact and
			// adds no new row. The first id is compared against 0, so a contact with id 0 at the
			// head of the cursor would be skipped.
			long prevNameContactId = curNameContactId;
			curNameContactId = curName.getLong(0);
			// Only one row per contact
			if (curNameContactId == prevNameContactId) {
				curNameIndex++;
				continue;
			}
			String curNameDisplayName = curName.getString(1);
			int starred = curName.getInt(2);
			long photoId = curName.getLong(3);
			// The phone index is shared across names, so each phone row is looked at once in
			// total, not once per name.
			while (curPhone.moveToPosition(curPhoneIndex) && continueCurPhoneReading) {
				long prevPhoneContactId = curPhoneContactId;
				curPhoneContactId = curPhone.getLong(0);
				if (curPhoneContactId == prevPhoneContactId) {
					curPhoneIndex++;
					continue;
				}
				String curPhoneDisplayName = curPhone.getString(1);
				// Phone columns are filled before the decision below, so they carry this phone
				// row's number, type, label and phone id into whichever row gets written next.
				tab[4] = curPhone.getString(3);
				tab[5] = curPhone.getInt(4);
				tab[6] = curPhone.getString(5);
				tab[7] = curPhone.getLong(6);
				// Phone rows after the current name are read with the next names
				if (curPhoneContactId != curNameContactId && (curNameDisplayName == null
						|| curPhoneDisplayName == null || curNameDisplayName.compareTo(curPhoneDisplayName) <= 0)) {
					continueCurPhoneReading = false;
					curPhoneContactId = prevPhoneContactId;
					continue;
				}
				// A phone row for the same contact supplies the number for the name row, so no
				// bare name row is added for this contact later.
				if (curPhoneContactId == curNameContactId) {
					contactAdded = true;
					tab[0] = curNameContactId;
					tab[1] = curNameDisplayName;
					tab[2] = starred;
					tab[3] = photoId;
				} else {
					// A phone-only contact whose name sorts before the current name gets its own
					// row. The photo id comes from phone column 7, not column 3, because of the
					// phone cursor's column order.
					tab[0] = curPhone.getLong(0);
					tab[1] = curPhone.getString(1);
					tab[2] = curPhone.getInt(2);
					tab[3] = curPhone.getLong(7);
				}
				// tab is reused for every row, so every slot must be set before each addRow call.
				mc.addRow(tab);
				curPhoneIndex++;
			}
			if (!contactAdded) {
				tab[0] = curNameContactId;
				tab[1] = curNameDisplayName;
				tab[2] = starred;
				tab[3] = photoId;
				// A name cursor that carries its own phone columns fills them; otherwise the phone
				// columns are blank and the phone id is -1. With exactly 7 columns, the phone id
				// is -1.
				if (curName.getColumnCount() >= 7) {
					tab[4] = curName.getString(4);
					tab[5] = curName.getInt(5);
					tab[6] = curName.getString(6);
					tab[7] = curName.getColumnCount() >= 8 ? curName.getLong(7) : -1;
				} else {
					tab[4] = "";
					tab[5] = "";
					tab[6] = "";
					tab[7] = -1;
				}
				mc.addRow(tab);
			}
			curNameIndex++;
		}
		// Remaining phones
		curPhoneContactId = -1L;
		// Phone rows still pending after every name has been read, such as names sorting after the
		// last name, are added here with the same one-row-per-contact rule.
		while (curPhone.moveToPosition(curPhoneIndex)) {
			long prevPhoneContactId = curPhoneContactId;
			curPhoneContactId = curPhone.getLong(0);
			if (curPhoneContactId == prevPhoneContactId) {
				curPhoneIndex++;
				continue;
			}
			tab[0] = curPhoneContactId;
			tab[1] = curPhone.getString(1);
			tab[2] = curPhone.getInt(2);
			tab[4] = curPhone.getString(3);
			tab[5] = curPhone.getInt(4);
			tab[6] = curPhone.getString(5);
			tab[7] = curPhone.getLong(6);
			tab[3] = curPhone.getLong(7);
			mc.addRow(tab);
			curPhoneIndex++;
		}
		return mc;
	}
	
	public static final String VALUE_CONTACT_ACCESS_TYPE = "CONTACT_ACCESS_TYPE";
	
	public static final String VALUE_KIND = "KING";
	
	public static final String VALUE_PHONE_NUMBER = "PHONE_NUMBER";
	public static final String VALUE_PHONE_LABEL = "PHONE_LABEL";
	/**
	 * Several deprecated type keys share the value "CONTACT_ACCESS_TYPE" with
	 * VALUE_CONTACT_ACCESS_TYPE, so they all name the same entry in a ContentValues.
	 */
	@Deprecated
	public static final String VALUE_PHONE_TYPE = "CONTACT_ACCESS_TYPE";
	
	public static final String VALUE_STARRED = "STARRED";
	
	public static final String VALUE_LABEL = "LABEL";
	
	@Deprecated
	public static final String VALUE_BIRTHDAY_TYPE = "CONTACT_ACCESS_TYPE";
	public static final String VALUE_BIRTHDAY_LABEL = "LABEL";
	public static final String VALUE_BIRTHDAY = "BIRTHDAY";
	
	@Deprecated
	public static final String VALUE_IM_TYPE = "CONTACT_ACCESS_TYPE";
	public static final String VALUE_IM_DATA = "IM_DATA";
	public static final String VALUE_IM_LABEL = "IM_LABEL";
	public static final String VALUE_IM_PROTOCOL = "IM_PROTOCOL";
	public static final String VALUE_IM_CUTOM_PROTOCOL = "IM_CUSTOM_PROTOCOL";
	public static final String VALUE_NICKNAME = "NICKNAME";
	
	public static final String VALUE_NOTE = "NOTE";
	
	@Deprecated
	public static final String VALUE_ORGANIZATION_TYPE = "CONTACT_ACCESS_TYPE";
	public static final String VALUE_ORGANIZATION_COMPANY = "ORGANIZATION_COMPANY";
	public static final String VALUE_ORGANIZATION_DEPARTMENT = "ORGANIZATION_DEPARTMENT";
	public static final String VALUE_ORGANIZATION_JOB_DESCRIPTION = "ORGANIZATION_JOB_DESCRIPTION";
	public static final String VALUE_ORGANIZATION_LABEL = "ORGANIZATION_LABEL";
	public static final String VALUE_ORGANIZATION_OFFICE_LOCATION = "ORGANIZATION_OFFICE_LOCATION";
	public static final String VALUE_ORGANIZATION_PHONETIC_NAME = "ORGANIZATION_PHONETIC_NAME";
	public static final String VALUE_ORGANIZATION_SYMBOL = "ORGANIZATION_SYMBOL";
	public static final String VALUE_ORGANIZATION_TITLE = "ORGANIZATION_TITLE";
	public static final String VALUE_NAME_DISPLAY_NAME = "NAME_DISPLAY_NAME";
	public static final String VALUE_NAME_PREFIX = "NAME_PREFIX";
	public static final String VALUE_NAME_GIVEN_NAME = "NAME_GIVEN_NAME";
	public static final String VALUE_NAME_MIDDLE_NAME = "NAME_MIDDLE_NAME";
	public static final String VALUE_NAME_FAMILY_NAME = "NAME_FAMILY_NAME";
	public static final String VALUE_NAME_SUFFIX = "NAME_SUFFIX";
	public static final String VALUE_NAME_FORMATTED_NAME = "NAME_FORMATTED_NAME";
	public static final String VALUE_NAME_PHONETIC_GIVEN_NAME = "NAME_PHONETIC_GIVEN_NAME";
	public static final String VALUE_NAME_PHONETIC_MIDDLE_NAME = "NAME_PHONETIC_MIDDLE_NAME";
	public static final String VALUE_NAME_PHONETIC_FAMILY_NAME = "NAME_PHONETIC_FAMILY_NAME";
	public static final String VALUE_PHOTO = "PHOTO";
	public static final String VALUE_TIMES_CONTACTED = "TIMES_CONTACTED";
	public static final String VALUE_URL = "URL";
	/**
	 * VALUE_WEBSITE_LABEL, VALUE_BIRTHDAY_LABEL and VALUE_LABEL are all "LABEL" and so name the
	 * same entry.
	 */
	public static final String VALUE_WEBSITE_LABEL = "LABEL";
	@Deprecated
	public static final String VALUE_WEBSITE_TYPE = "CONTACT_ACCESS_TYPE";
	@Deprecated
	public static final String VALUE_EMAIL_TYPE = "CONTACT_ACCESS_TYPE";
	public static final String VALUE_EMAIL_DATA = "EMAIL_DATA";
	public static final String VALUE_EMAIL_LABEL = "EMAIL_LABEL";

	@Deprecated
	public static final String VALUE_POSTAL_TYPE = "CONTACT_ACCESS_TYPE";
	public static final String VALUE_POSTAL_POBOX = "POSTAL_POBOX";
	public static final String VALUE_POSTAL_NEIGHBORHOOD = "POSTAL_NEIGHBORHOOD";
	public static final String VALUE_POSTAL_STREET = "POSTAL_STREET";
	public static final String VALUE_POSTAL_CITY = "POSTAL_CITY";
	public static final String VALUE_POSTAL_REGION = "POSTAL_REGION";
	public static final String VALUE_POSTAL_POSTCODE = "POSTAL_POSTCODE";
	public static final String VALUE_POSTAL_COUNTRY = "POSTAL_COUNTRY";
	public static final String VALUE_POSTAL_LABEL = "POSTAL_LABEL";
	public static final String VALUE_PRIMARY = "PRIMARY";

	/**
	 * Makes sure a String is formatted as a birthday for parsing at restoration
	 * 
	 * @param iYear The year, -1 if unknown
	 * @param iMonth The month
	 * @param iDay The day
	 * @return the formated string
	 */
	
    public static String formatBirthday(int iYear, int iMonth, int iDay) {
        // -1 marks an unknown year and gives the BIRTHDAY_NO_YEAR_FORMAT shape, for example month
        // 3, day 7 gives "--03-07"; otherwise 1990, 3, 7 gives "1990-03-07".
        if (iYear == -1) {
            return String.format("--%02d-%02d", iMonth, iDay);
        } else {
            return String.format("%04d-%02d-%02d", iYear, iMonth, iDay);
        }
	}

	/**
     * Return a main phone number of this contact.
     * The main phone number is the primary one if set, else the mobile one if present and
     * in default case, the first available.
     *
     * @param a_Contact contact which we want the main number
     */
    public ContactField getMainPhone(final ContactHandle a_Contact) {
        ContactField cfFirstCiv = null;
        ContactField cfPhoneMobile = null;
        
        // Searches every account, since null accounts are passed. A primary phone wins at once;
        // otherwise the first mobile phone, else the first phone of another type. If the contact
        // has no phones, the result is null.
        ContactFieldsIterator contactFieldsIterator = getAllFields(a_Contact, KIND_PHONE, null);
        // The early return for a primary phone still runs the finally block, so the iterator is
        // closed on every path.
        try { // ensures that cursor is closed
        	while (contactFieldsIterator.hasNext()) {
                final ContactField field = contactFieldsIterator.next();
                
                if (field.IsPrimary) {
                	return field;
                } else if (field.Type==TYPE_MOBILE) {
                	if (cfPhoneMobile == null) {
                		cfPhoneMobile = field;
                	}
                } else if (cfFirstCiv == null) {
                	cfFirstCiv = field;
                }
            }
        } finally {
            contactFieldsIterator.close();
        }
            
        if (cfPhoneMobile != null) {
        	return cfPhoneMobile;
        }
		return cfFirstCiv;
    }

    /**
     * Return the phone fields matching the given contact point ids. Ids not found are
     * replaced by the primary phone, else the mobile one, else the first available.
     * 
     * @param a_Contact the contact
     * @param a_ContactPointIds Ids of contact point to search
     * @return the fields, null if a_ContactPointIds is null
     */
    public ContactField[] getFieldIds(final ContactHandle a_Contact, long[] a_ContactPointIds)
    {
        // The iterator is opened even when a_ContactPointIds is null, and is then never closed in
        // this method.
        final ContactFieldsIterator contactfieldsIterator = getFields(a_Contact, KIND_PHONE);
        
        ContactField[] contactFields = null;
        if (a_ContactPointIds != null) {
            ContactField cpPrimary = null;
            ContactField cpMobile = null;
            ContactField cpFirst = null;
            try { // ensures that contactfieldsIterator is closed
                
                contactFields = new ContactField[a_ContactPointIds.length];

                while (contactfieldsIterator.hasNext()) {
                    final ContactField contactfield = contactfieldsIterator.next();
                    // Each field is checked against every requested id. Fallback slots are set
                    // only by fields that match none of the ids in that pass; the last primary
                    // seen wins, while the first mobile and the first other phone win.
                    for (int i = 0; i < a_ContactPointIds.length; i++)
                    {
                        if (contactfield.Id == a_ContactPointIds[i]) {
                            contactFields[i] = contactfield;
                        } else if (contactfield.IsPrimary) {
                        	cpPrimary = contactfield;
                        } else if (contactfield.Type == TYPE_MOBILE) {
                        	if (cpMobile == null) {
                        		cpMobile = contactfield;
                        	}
                        } else if (cpFirst == null) {
                        	cpFirst = contactfield;
                        }
                    }
                    
                }
                
                // Id not found, use the primary, mobile or first phone
                for (int i = 0; i < contactFields.length; i++)
                {
                    if (contactFields[i] == null) {
                        if (cpPrimary != null) {
                            contactFields[i] = cpPrimary;
                        } else if (cpMobile != null) {
                        	contactFields[i] = cpMobile;
                        } else if (cpFirst != null) {
                            contactFields[i] = cpFirst;
                        }
                    }
                }

            } finally {
                contactfieldsIterator.close();
            }                
        }

        return contactFields;
    }
    
    
    

    public static String getJID(String a_PhoneNumber) {
        String strJID = null;
        if (a_PhoneNumber == null) {
        	if (AppConfig.DEBUG) Log.e("CONTACTBACKUP", TAG + "getJID: phoneNumber IS NULL");
        } else {
        	// Spaces and dashes are removed first so the prefix checks see the bare number. A
        	// leading "0" drops one character; a leading "+" drops three characters, the plus sign
        	// and two digits, and only when the number is longer than 3. For example, "+33 6-12"
        	// becomes "+33612" and then "612".
        	strJID = a_PhoneNumber.replace(" ", "");
        	strJID = strJID.replace("-", "");
        	if (strJID.startsWith("0")) {
        		strJID = strJID.substring(1);
        	} else if (strJID.startsWith("+") && (strJID.length() > 3)) {
        		strJID = strJID.substring(3);
        	}
        }
    	return strJID;
    }
    
    /**
     * Doubles each single quote so the value can sit inside a single-quoted SQL literal, for
     * example O'Neil becomes O''Neil. The caller adds the surrounding quotes. A null value throws.
     */
    protected static void doubleQuote(StringBuilder b, String value) {
        final int len = value.length();
        for (int i = 0; i < len; i++) {
            final char c = value.charAt(i);
            if (c == '\'') {
                b.append("''");
            } else {
                b.append(c);
            }
        }
    }

	/**
	 * Unregisters a broadcast receiver for contact modifications.
	 * 
	 * @param receiver the receiver to unregister.
	 */
    public void unregisterContactBroadcastReceiver(BroadcastReceiver receiver) {
        // The receiver must have been registered on the same context; unregistering one that is
        // not registered throws.
        mContext.unregisterReceiver(receiver);
    }

    /**
	 * Sends an asynchronous broadcast to other applications. To receive it, a BroadcastReceiver must be registered as described in
	 * {@link ContactAccess#registerContactBroadcastReceiver(BroadcastReceiver)} or
	 * {@link #registerContactBirthdayBroadcastReceiver(BroadcastReceiver)}.
	 * 
	 * @param intent An intent to broadcast.
	 */
	protected void sendBroadcast(final Intent intent) {
		if (AppConfig.DEBUG) Log.d("CONTACTBACKUP", TAG + "broadcast " + intent);
		mContext.sendBroadcast(intent);
	}
	
	/**
	 * Registers a broadcast receiver for contact modifications.
	 * 
	 * @param a_Receiver the broadcast receiver to register.
	 */
	public abstract void registerContactBroadcastReceiver(BroadcastReceiver a_Receiver);
	
	/**
	 * Registers a broadcast receiver for contact birthday modifications.
	 * 
	 * @param a_Receiver the broadcast receiver to register.
	 */
	public abstract void registerContactBirthdayBroadcastReceiver(BroadcastReceiver a_Receiver);
	
	
	

    /**
     * A negative limit or a null sort order leaves the order unchanged, so no LIMIT clause is
     * added without a sort order. Otherwise, for example, "name" and 20 give "name LIMIT 20".
     */
    protected String addLimit(String a_strSortOrder, int a_iLimit) {
        if (a_iLimit < 0 || a_strSortOrder == null) {
            return a_strSortOrder;
        }

        return a_strSortOrder + " LIMIT " + a_iLimit;
    }
    
    /**
     * Define that the contact as starred or not.
     * 
     * @param a_Contact the contact to set as starred or not
     * @param isStarred whether or not the contact is starred.
     * 
     * @return Returns true if the contact was updated. False otherwise.
     */
    public abstract boolean setContactStarred(ContactHandle a_Contact, boolean isStarred);
    
    public abstract boolean setStarred(ContactHandle a_Contact, boolean isStarred);
    
    public abstract List<ContactHandle> updateOrAdd(ContactAccount a_Account, List<ContactHandle> a_Contacts, List<ContentValues> a_ValuesList, List<List<ContentValues>> a_KindValuesList, boolean a_bForce, List<IFields> a_Fields, boolean bIsInsert);
    
    public abstract int resetTimesContacted();
}
