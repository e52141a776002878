package com.dalvato.contact;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.account.ContactAccount;
import com.dalvato.app.AppConfig;

import java.util.ArrayList;
import java.util.Set;

import junit.framework.Assert;

/**
 * ContactAccess20 is the Android 2.0 interface to access Phone book information (Contacts/Groups)
 */
public class ContactAccess20 extends ContactAccess
{ 
	/**
	 * The three columns are read by index 0, 1 and 2 in getContactHandleWithIm, so their order
	 * must stay as is.
	 */
	private static final String[] PROJECTION_ID = new String [] {
		ContactsContract.Data.CONTACT_ID,
		ContactsContract.Data.RAW_CONTACT_ID,
		ContactsContract.Data.LOOKUP_KEY
	};
	
	/**
	 * The first four columns match CONTACTS_PROJECTION, so the same column indexes work for both
	 * cursors. The repeated _ID entries keep TIMES_CONTACTED at index 8.
	 */
	private static final String[] PROJECTION_GROUP_MOST_FREQUENTLY_USED = new String [] {
		ContactsContract.Contacts._ID,
		ContactsContract.Contacts.DISPLAY_NAME,
		ContactsContract.Contacts.STARRED,
		ContactsContract.Contacts.PHOTO_ID,
		ContactsContract.Contacts._ID,
		ContactsContract.Contacts._ID,
		ContactsContract.Contacts._ID,
		ContactsContract.Contacts._ID,
		ContactsContract.Contacts.TIMES_CONTACTED
	};
	
	/**
	 * These are RawContacts columns, because the by-account queries run against
	 * RawContacts.CONTENT_URI rather than Contacts.
	 */
	private static final String[] PROJECTION_GROUP_BY_ACCOUNTD = new String [] {
		ContactsContract.RawContacts._ID,
		ContactsContract.RawContacts.STARRED,
		ContactsContract.RawContacts.TIMES_CONTACTED
	};
	
	private static final String[] CONTACTS_PROJECTION = new String [] {
		ContactsContract.Contacts._ID,
		ContactsContract.Contacts.DISPLAY_NAME,
		ContactsContract.Contacts.STARRED,
		ContactsContract.Contacts.PHOTO_ID
	};
	
	private static final String[] GROUPS_PROJECTION = new String [] {	
		ContactsContract.Groups.TITLE
	};
	
	/**
	 * START_DATE is index 3. The birthday selection and sort in getContactsOfGroup read the same
	 * value through its raw column name data1.
	 */
	private static final String[] BIRTHDAY_PROJECTION = new String [] {
		ContactsContract.Data.CONTACT_ID,
		ContactsContract.Data.DISPLAY_NAME,
		ContactsContract.Data.STARRED,
		ContactsContract.CommonDataKinds.Event.START_DATE,
		ContactsContract.Data._ID,
		ContactsContract.Data.PHOTO_ID
	};
	
    
    /* (non-Javadoc)
     * @see com.dalvato.contact.ContactAccess#updateFirstField(com.dalvato.contact.ContactAccess.ContactField)
     */
    
	@Override
	public boolean updateFirstField(ContactField a_FieldValues)
	{ 	
		// Returns false for an unhandled Kind or on any exception. An exception may be thrown
		// after an update was already written.
		boolean result = true;
		try {
			
			switch(a_FieldValues.Kind)
			{
			// This is update-then-insert. The update touches every nickname row of the raw
			// contact. A row is inserted only when none matched, so repeated calls never add
			// duplicates.
			case 64: // nickname
			{
				ContentValues newValues = new ContentValues(1);
				newValues.put(ContactsContract.CommonDataKinds.Nickname.NAME, a_FieldValues.Data1); 
				int res = mContext.getContentResolver().update(ContactsContract.Data.CONTENT_URI, newValues, 
					ContactsContract.Data.RAW_CONTACT_ID+"=? AND "+ContactsContract.Data.MIMETYPE+"=?",
					new String[]{String.valueOf(a_FieldValues.RawContactId), ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE }); 
				if(res == 0)
				{
					// MIMETYPE and RAW_CONTACT_ID are added only for the insert. Adding them
					// before the update would rewrite the columns being matched on.
					newValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);
					newValues.put(ContactsContract.Data.RAW_CONTACT_ID, Long.valueOf(a_FieldValues.RawContactId));
					mContext.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, newValues);
				}
				// The broadcast goes out even when no row changed. Receivers filter on the contact
				// item type registered in registerContactBroadcastReceiver.
				ContactHandle oContactHandle = ContactAccessFactory.create(mContext, -1L, a_FieldValues.RawContactId);
				sendBroadcast(new Intent(ContactAccess.ACTION_UPDATE_CONTACT).setData(oContactHandle.getContactBasedUri()));
			}
				break;
				
			// Unlike nickname and photo, this case never inserts. If the raw contact has no
			// structured-name row, the update changes nothing, and the result is still true.
			case 128: // structured name
			{
				ContentValues newValues = new ContentValues(2);
				
				newValues.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, a_FieldValues.Data2);
				newValues.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, a_FieldValues.Data3);
				
				mContext.getContentResolver().update(
					ContactsContract.Data.CONTENT_URI, newValues,
					ContactsContract.Data.RAW_CONTACT_ID+"=? AND "+ContactsContract.Data.MIMETYPE+"=?",
					new String[]{String.valueOf(a_FieldValues.RawContactId), ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE }); 
				ContactHandle oContactHandle = ContactAccessFactory.create(mContext, -1L, a_FieldValues.RawContactId);
				sendBroadcast(new Intent(ContactAccess.ACTION_UPDATE_CONTACT).setData(oContactHandle.getContactBasedUri()));
			}
				break;
				
			case 256: // photo
			{
				ContentValues newValues = new ContentValues(1);
				newValues.put(ContactsContract.CommonDataKinds.Photo.PHOTO, a_FieldValues.Blob); 
				
	 			 int res = mContext.getContentResolver().update(
	 				ContactsContract.Data.CONTENT_URI, newValues,
	 				ContactsContract.Data.RAW_CONTACT_ID+"=? AND "+ContactsContract.Data.MIMETYPE+"=?",
	 				new String[]{String.valueOf(a_FieldValues.RawContactId), ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE }); 
	 			// Same update-then-insert rule as the nickname case, so a raw contact keeps a
	 			// single photo row.
	 			if(res == 0)
				{
					newValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
					newValues.put(ContactsContract.Data.RAW_CONTACT_ID, Long.valueOf(a_FieldValues.RawContactId));
					mContext.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, newValues);
				}
	 			ContactHandle oContactHandle = ContactAccessFactory.create(mContext, -1L, a_FieldValues.RawContactId);
				sendBroadcast(new Intent(ContactAccess.ACTION_UPDATE_CONTACT).setData(oContactHandle.getContactBasedUri()));
			}
	 		break;
	 		
			// Kind values other than 64, 128 and 256 are refused without touching the provider.
			default:
				Log.e("SYNCAPP_SRV", "ContactAccess20 - updateFirstField FIELD NOT MANAGED"); //$NON-NLS-1$
				result = false;
				break;
			} // switch(a_FieldValues.Kind)
		} // try
		catch(Exception e)
		{
			Log.e("SYNCAPP", "ContactAccess20 - updateFirstField failed", e); //$NON-NLS-1$
			result = false;
		}
		
		return result;
	} // updateFirstField
	
	/**
	   * Perform an asynchronous query of the contacts matching the given filter
	   * using an AsyncQueryHandler
	   */
	  @Override
	  public void getContactsOfGroup(int a_Token, Object a_Cookie, int a_Filter, String a_OptionalCriterion, String SortOrderOption)
	  {
		  if(AppConfig.DEBUG) Log.d("SYNCAPP", "ContactAccess20 - getContactOfGroup, filter=" + a_Filter + ", gp name=" + a_OptionalCriterion ); //$NON-NLS-1$ //$NON-NLS-2$

		  // SortOrderOption is appended with no separator, so it must start with its own space or
		  // comma.
		  String sort = "display_name COLLATE LOCALIZED ASC" ;
		  if( SortOrderOption != null)
		  {
			  sort += SortOrderOption;
		  }
		  // The handler is created on first use. Later calls cancel any pending query with the
		  // same token, so an older result cannot arrive after a newer request.
		  if (mNativeQueryHandler == null) {
				mNativeQueryHandler = new ASyncQueryHandler(mContext);
			} else {
				mNativeQueryHandler.cancelOperation(a_Token);
			}
		  switch (a_Filter) 
		  {
		  case 5:  // "most frequently used"
				  // This replaces the display-name sort completely. The option is appended again
				  // because the earlier append was discarded.
				  sort = "times_contacted DESC"; //$NON-NLS-1$
				  if( SortOrderOption != null)
				  {
					  sort += SortOrderOption;
				  }
	
				  mNativeQueryHandler.startQuery(a_Token, null, ContactsContract.Contacts.CONTENT_URI, PROJECTION_GROUP_MOST_FREQUENTLY_USED, "times_contacted>0",  null, sort);

				  break;
			  case 3: // favorites
				  mNativeQueryHandler.startQuery(a_Token, null, ContactsContract.Contacts.CONTENT_URI, CONTACTS_PROJECTION, "starred=1", null,  sort);
				  break;
			  case 1: // with phone number
				  mNativeQueryHandler.startQuery(a_Token, null, ContactsContract.Contacts.CONTENT_URI, CONTACTS_PROJECTION, "has_phone_number=1", null,  sort); //$NON-NLS-1$
				  break;
			  case 2: // "My Contacts" system group
				  // The system group is addressed by its title, through the group-name filter URI.
				  Uri	mycontactsUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_GROUP_URI, "System Group: My Contacts"); //$NON-NLS-1$
				  mNativeQueryHandler.startQuery(a_Token, null, mycontactsUri, CONTACTS_PROJECTION, null, null,  sort);
				  break;
			  case 4: // user group
                  // a_OptionalCriterion is the group title. It is appended as a path segment, so a
                  // null value yields a URI ending in "null".
                  Uri groupsUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_GROUP_URI, a_OptionalCriterion);
                  
                  mNativeQueryHandler.startQuery(a_Token, null, groupsUri, CONTACTS_PROJECTION, null, null,  sort);
				  break;
			  case 7: // birthdays, ordered by the next coming date
				  // data1 must be a full YYYY-MM-DD date, and length 10 excludes other forms. The
				  // sort key is the number of days until the next birthday. If this year's
				  // month-day is already past, the value goes negative, so next year's month-day
				  // is used. If the stored year is later than the current year, the days until
				  // that exact date are used. Otherwise the key is the days until this year's
				  // month-day, with today giving 0. This ordering ignores SortOrderOption.
				  mNativeQueryHandler.startQuery(a_Token, null, ContactsContract.Data.CONTENT_URI, BIRTHDAY_PROJECTION, 
						  "mimetype = ? and data2 = ? and length(data1) = 10 ", 
						  new String[]{ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, String.valueOf(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)},
						  "case when (julianday(substr(date('now', 'start of day'), 1, 4) || '-' || substr(data1, 6, 5)) - julianday('now', 'start of day') < 0 ) then (julianday(substr(date('now', 'start of day', '+1 year'), 1, 4) || '-' || substr(data1, 6, 5)) - julianday('now', 'start of day') ) when ((date(data1 , 'start of year')) - date('now', 'start of year') >= 1) then (julianday(date(data1, 'start of day')) - julianday('now', 'start of day') ) else (julianday(substr(date('now', 'start of day'), 1, 4) || '-' || substr(data1, 6, 5)) - julianday('now', 'start of day')) end ASC");
				  break;
			  // Filters 0 and 6, and any unknown value, list all contacts.
			  default:
				  mNativeQueryHandler.startQuery(a_Token, null, ContactsContract.Contacts.CONTENT_URI, CONTACTS_PROJECTION, null, null,  sort);
				  break;
		  }
	  } // getContactsOfGroup

	  /**
	   * Perform a query to a specific account contacts using an AsyncQueryHandler to process the request
	   */
	  @Override
	  public void getContactsOfGroupByAccount(ContactAccount a_ContactAccount, int a_Token, Object a_Cookie, int a_Filter, String a_OptionalCriterion, String a_SortOrderOption)
	  {
		  if(AppConfig.DEBUG) Log.d("SYNCAPP", "ContactAccess20 - getContactOfGroup, filter=" + a_Filter + ", gp name=" + a_OptionalCriterion ); //$NON-NLS-1$ //$NON-NLS-2$

		  // Nothing is queried and no callback happens for a missing or empty account. The
		  // caller's pending query with this token is also not cancelled.
		  if(a_ContactAccount == null || a_ContactAccount.isEmpty())
		  {
			  if(AppConfig.DEBUG) Log.d("SYNCAPP", "ContactAccess20 - getContactsOfGroupByAccount failed account null or empty"); //$NON-NLS-1$
			  return;
		  }

		  String sort = "_id ASC " ;
		  // The account selection may come back null or empty. " AND " is added only when
		  // something precedes the new condition.
		  StringBuilder selectSb = a_ContactAccount.getQuerySelection();
		  if(selectSb == null)
		  {
			  selectSb = new StringBuilder();
		  }
		  
		  if( a_SortOrderOption != null)
		  {
			  sort += a_SortOrderOption;
		  }
		  
		  if (mNativeQueryHandler == null) {
				mNativeQueryHandler = new ASyncQueryHandler(mContext);
			} else {
				mNativeQueryHandler.cancelOperation(a_Token);
			}
		  // Only favorites and most-frequent are handled per account. Other filters return after
		  // cancelling the pending query and start nothing.
		  switch (a_Filter) 
		  	{
		  	case 3: // favorites
		  		if(selectSb != null && selectSb.length() > 0)
		  		{
		  			selectSb.append(" AND "); //$NON-NLS-1$
		  		}
		  		selectSb.append(ContactsContract.RawContacts.STARRED).append("=1"); //$NON-NLS-1$
		  		mNativeQueryHandler.startQuery(a_Token, null, ContactsContract.RawContacts.CONTENT_URI, PROJECTION_GROUP_BY_ACCOUNTD, selectSb.toString(), null,  sort);
			  break;

		  	case 5: // most frequently used
		  		sort = "times_contacted DESC"; //$NON-NLS-1$
		  		if( a_SortOrderOption != null)
		  		{
		  			sort += a_SortOrderOption;
		  		}
		  		if(selectSb != null && selectSb.length() > 0)
		  		{
		  			selectSb.append(" AND "); //$NON-NLS-1$
		  		}
		  		selectSb.append(ContactsContract.RawContacts.TIMES_CONTACTED).append(">0"); //$NON-NLS-1$
		  		mNativeQueryHandler.startQuery(a_Token, null, ContactsContract.RawContacts.CONTENT_URI, PROJECTION_GROUP_BY_ACCOUNTD, selectSb.toString(), null,  sort);
		  		break;
		  		default:
		  			break;
		  	}
	  } // getContactsOfGroupByAccount
	  
	  /**
		 * Get all the groups of the phonebook
		 * @param a_ExcludeMyContacts should system group "My Contacts" be excluded ?
		 * @param a_ExcludeFavorite should favorite group be excluded? 
		 * @return a Cursor we have to close once not needed any more
		 */
		@Override
		public Cursor getGroups(boolean a_ExcludeMyContacts, boolean a_ExcludeFavorite) 
		{
			// Each " != ?" has its argument added in the same order, so placeholders and arguments
			// stay aligned. The " and " joins the two conditions only when both are present. With
			// neither flag, the selection is empty and every group is returned.
			StringBuilder selectSb = new StringBuilder();
			ArrayList<String> arrayListOfSelectionsArgs = new ArrayList<String>(2);
			
		  	if(a_ExcludeMyContacts)
		  	{
		  		selectSb.append(ContactsContract.Groups.TITLE).append(" != ?"); //$NON-NLS-1$
		  		arrayListOfSelectionsArgs.add("System Group: My Contacts"); //$NON-NLS-1$
		  	}
		  	if(a_ExcludeFavorite)
		  	{
		  		if(a_ExcludeMyContacts)
		  		{
		  			selectSb.append(" and "); //$NON-NLS-1$
		  		}
		  		selectSb.append(ContactsContract.Groups.TITLE).append(" != ?"); //$NON-NLS-1$
		  		arrayListOfSelectionsArgs.add("Starred in Android"); //$NON-NLS-1$
		  	}
		  	String[] selArgs = arrayListOfSelectionsArgs.toArray(new String[arrayListOfSelectionsArgs.size()])  ;

			ContentResolver cResolver = mContext.getContentResolver();
			Cursor result = cResolver.query(ContactsContract.Groups.CONTENT_URI, GROUPS_PROJECTION, 
					selectSb.toString(), selArgs, null);

			return result;
		}
	
		/* (non-Javadoc)
		 * @see com.dalvato.contact.ContactAccess#isStarred(com.dalvato.contact.ContactHandle)
		 */
		@Override
		public boolean isStarred(ContactHandle a_ContactHandle) 
		{
			// A null handle fails the assertion instead of returning false.
			Assert.assertNotNull(a_ContactHandle);
			int starred = 0;
			boolean result;
			// A negative raw id means the handle points at no raw contact. Zero is still queried.
			if(a_ContactHandle.RawContactId < 0)
			{
				result = false;
				if(AppConfig.DEBUG) Log.w("SYNCAPP", "ContactAccess20 - isStarred FAILED a_ContactHandle.RawContactId :" + a_ContactHandle.RawContactId);
			}
			else
			{
				Cursor cursor = mContext.getContentResolver().query(
					a_ContactHandle.getRawContactBasedUri(),
					new String[]{ ContactsContract.RawContacts.STARRED },
					null,
					null,
					null);
				if(cursor != null )
				{
					if(cursor.moveToFirst())
					{
						starred = cursor.getInt(0);
					}
					cursor.close();
				}
				// A missing row, or a null cursor, reads as not starred.
				result = (starred > 0) ;
			}
			return result;
		}
		/* (non-Javadoc)
		 * @see com.dalvato.contact.ContactAccess#setStarred(com.dalvato.contact.ContactHandle, boolean)
		 */
		@Override
		public boolean setStarred(ContactHandle a_ContactHandle, boolean a_Favorite) 
		{
			boolean result = true;
			// Here zero is rejected too, unlike isStarred.
			if(a_ContactHandle == null || a_ContactHandle.RawContactId <= 0)
			{
				result = false;
			}
			else
			{
				ContentValues values = new ContentValues(1);
				values.put(ContactsContract.RawContacts.STARRED, a_Favorite?1L:0L);
				// Success requires exactly one updated row, the row addressed by the raw-contact
				// URI.
				if(mContext.getContentResolver().update(
					a_ContactHandle.getRawContactBasedUri(),
					values,
					null,
					null) != 1)
				{
					result = false;
				}
			} // else if(a_ContactHandle == null)
			return result;
		}
		
		/* (non-Javadoc)
		 * @see com.dalvato.contact.ContactAccess#setContactStarred(com.dalvato.contact.ContactHandle, boolean)
		 */
		@Override
		public boolean setContactStarred(ContactHandle a_ContactHandle, boolean a_Favorite) 
		{
			boolean result = true;
			if(a_ContactHandle == null || a_ContactHandle.ContactId <= 0 )
			{
				result = false;
			}
			else
			{
				ContentValues values = new ContentValues(1);
				values.put(ContactsContract.RawContacts.STARRED, a_Favorite?1L:0L);
				// Stars every raw contact of the aggregate. Success means at least one row
				// changed. The id is a long, so concatenating it into the selection cannot inject
				// text.
				if(mContext.getContentResolver().update(
					ContactsContract.RawContacts.CONTENT_URI,
					values,
					ContactsContract.RawContacts.CONTACT_ID+"="+a_ContactHandle.ContactId,
					null) <= 0)
				{
					result = false;
				}
			} // else if(a_ContactHandle == null)
			return result;
		}
		


		/* (non-Javadoc)
		 * @see com.dalvato.contact.ContactAccess#getContactHandleWithPhoneNumber(java.lang.String)
		 */
		@Override
		public ContactHandle getContactHandleWithPhoneNumber(String a_Number) 
		{
			ContactHandle oContactIds = ContactAccessFactory.createEmpty();
			// Empty input, "-1" and anything containing "voicemail" in any case skip the lookup
			// and return an empty handle.
			if(!TextUtils.isEmpty(a_Number) && !a_Number.equals("-1") && !a_Number.toLowerCase().contains("voicemail")) //$NON-NLS-1$ 
			{
				Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(a_Number));
				Cursor oCursor = mContext.getContentResolver().query(lookupUri, new String[] {
					ContactsContract.PhoneLookup._ID, 
					ContactsContract.PhoneLookup.LOOKUP_KEY,
					ContactsContract.PhoneLookup.DISPLAY_NAME
				}, 
				null, null, null);
					
				if(oCursor != null)
				{
					if(oCursor.moveToFirst())
					{
						
						// Rows are tried in order until one resolves to a raw contact.
						// setRawContactId leaves the handle empty when it cannot, and the next row
						// is then tried. The last row's values stay set even if it also failed.
						do
						{
							oContactIds.ContactId = oCursor.getLong(0);
							oContactIds.LookupKey = oCursor.getString(1);
							oContactIds.setContext(mContext, false);
							oContactIds.setRawContactId();
						}
						while(oCursor.moveToNext() && oContactIds.isEmpty() == true);
					}
					oCursor.close();
				}
			}
			return oContactIds;
		} // getContactHandleWithPhoneNumber
		/**
		 * Retrieve the ContactHandle of the Contact which has a_Number has phone number removing prefixes
		 * @param a_Number the number we compare to the ones in Android Phones records 
		 * @return the ContactHandle of the first match, the empty ContactHandle if none.
		 */	
		@Override
		public ContactHandle getContactHandleWithPhoneNoPrefix(String a_Number)
		{
			// Returns the shared empty handle when nothing matches. Callers must not modify the
			// result.
			ContactHandle oContactIds = mEmptyContactHandle;
			if(!TextUtils.isEmpty(a_Number) && !a_Number.equals("-1") ) //$NON-NLS-1$ 
			{	
				// Spaces and dashes are stripped from the stored number, and then the input must
				// match its end. For example, input "612345678" matches a stored "+33 6
				// 12-34-56-78". A short input can match many contacts, and only the first row is
				// used.
				final Cursor phonesCursor = mContext.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI, 
					new String[] {ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY },  
					" replace(replace("+ ContactsContract.CommonDataKinds.Phone.NUMBER +", ' ', ''), '-', '') LIKE ?",   
					new String[] { "%" + a_Number }, null);
				
				if (phonesCursor != null) 
				{
					if(phonesCursor.moveToFirst())
			    	{
						oContactIds = ContactAccessFactory.createEmpty();
			    		oContactIds.ContactId = phonesCursor.getLong(0);
			    		oContactIds.RawContactId = phonesCursor.getLong(1);
			    		oContactIds.LookupKey = phonesCursor.getString(2);
			    		oContactIds.setContext(mContext, false);
			    	} 
					phonesCursor.close();
				}
			}
			return oContactIds;
		} // getContactHandleWithPhoneNoPrefix

		/**
		 * Retrieve the ContactHandle of the Contact which has an IM address corresponding 
		 * @param value the IM value
		 * @return ContactHandle
		 */
		@Override
		public ContactHandle getContactHandleWithIm(String value) 
		{
			ContactHandle oContactIds = mEmptyContactHandle;
			// The IM value must equal DATA1 exactly, case included. Only the first match is
			// returned.
			final Cursor cursor = mContext.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI, 
					PROJECTION_ID,
					ContactsContract.Data.MIMETYPE + "=? and " + ContactsContract.CommonDataKinds.Im.DATA1 + "=?", 
					new String[] { ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE, value}, 
					null);
			if (cursor != null) 
			{
				if (cursor.moveToFirst()) 
				{
					oContactIds = ContactAccessFactory.createEmpty();
					oContactIds.ContactId = cursor.getLong(0);
					oContactIds.RawContactId = cursor.getLong(1);
					oContactIds.LookupKey = cursor.getString(2);
					oContactIds.setContext(mContext, false);
				}
				cursor.close();
			}
			return oContactIds;
		}

		/**
		 * Get all contact ids having a birthday date defined
		 * @return a cursor on birthday dates 
		 */
		@Override
		public Cursor queryBirthdays()
		{
			Cursor oCursor;
			final String[] projection = new String[]{
				ContactsContract.CommonDataKinds.Event.CONTACT_ID,
				ContactsContract.CommonDataKinds.Event.START_DATE
			};
			// Dates are returned in any format, unlike the birthday list in getContactsOfGroup,
			// which keeps only 10-character dates.
			final String selection = ContactsContract.Data.MIMETYPE+"=? and "+ContactsContract.CommonDataKinds.Event.TYPE+"=?"; //$NON-NLS-1$ //$NON-NLS-2$
			final String[] selectionArgs = new String[] { ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, String.valueOf(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)};
			
			oCursor = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, null);
			return oCursor;
		}
		
		/**
		 * Get the number of contacts, restricted to an account if one is given
		 * @param a_ContactAccount the account of Contacts, or null for all contacts
		 * @return nb of contacts
		 */
		@Override
		public int getCount(ContactAccount a_ContactAccount) {
			Cursor oCursor ;
			int count = 0;
			if(a_ContactAccount == null)
			{
				oCursor = queryContactList(null);
			}
			else
			{
				oCursor = queryContactListByAccount(a_ContactAccount);
			}

			if(oCursor != null)
			{ 
				// An empty cursor leaves count at 0, which is also what getCount would return.
				if (oCursor.moveToFirst())
				{
					count = oCursor.getCount();
				}
			}
			if(oCursor != null)
			{
				oCursor.close();
			}
			
			return count;
		} // getCount

		/**
		 * Get the number of contacts
		 * @return nb of contacts
		 */
		@Override
		public int getCount()
		{
			Cursor oCursor ;
			int count = 0;
			oCursor = queryContactList(null);

			// Here queryContactList is assumed never to return null, since the cursor is used
			// before the null check.
			if (oCursor.moveToFirst())
			{
				count = oCursor.getCount();
			}

			if (oCursor != null)
			{
				oCursor.close();
			}

			return count;
		}// getCount
		
		/* (non-Javadoc)
		 * @see com.dalvato.contact.ContactAccess#hasPhoneNumber(com.dalvato.contact.ContactHandle)
		 */
		@Override
		public boolean hasPhoneNumber(ContactHandle a_ContactHandle)
		{
			boolean hasPhone = false;
			if (a_ContactHandle != null && a_ContactHandle.ContactId > 0)
			{ 
				Cursor oCursor = mContext.getContentResolver().query(
					ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, a_ContactHandle.ContactId),
					new String[]{ContactsContract.Contacts.HAS_PHONE_NUMBER},
					null,
					null,
					null);
	
				if(oCursor != null)
				{
					if (oCursor.moveToFirst())
					{
						hasPhone = (oCursor.getInt(0) == 1);
					}
					oCursor.close();
				}
			} else {
				Log.e("SYNCAPP", "ContactAccess20 - Contact id:" + (a_ContactHandle != null ? String.valueOf(a_ContactHandle.ContactId) : "null") ); //$NON-NLS-1$
			}
			return(hasPhone);
		}
		
		/* (non-Javadoc)
		 * @see com.dalvato.contact.ContactAccess#isContactExist(com.dalvato.contact.ContactHandle)
		 */
		@Override
		public boolean isContactExist(ContactHandle a_ContactHandle)
		{
			boolean isContactExist = false;		
			
				if(a_ContactHandle == null)
				{
					isContactExist = false;
					Log.e("SYNCAPP", "ContactAccess20 - isContactExist FAILED a_ContactHandle null"); //$NON-NLS-1$
				}
				else if(a_ContactHandle.RawContactId < 0)
				{
					isContactExist = false;
					if(AppConfig.DEBUG) Log.w("SYNCAPP", "ContactAccess20 - isContactExist FAILED a_ContactHandle.RawContactId :" + a_ContactHandle.RawContactId);
				}
				else
				{
					if(AppConfig.DEBUG) Log.d("SYNCAPP", "ContactAccess20 - isContactExist a_ContactHandle.ContactId :" + a_ContactHandle.ContactId);
					if(AppConfig.DEBUG) Log.d("SYNCAPP", "ContactAccess20 - isContactExist a_ContactHandle.RawContactId :" + a_ContactHandle.RawContactId);
					Cursor contactCursor = null;
					try{
						contactCursor = mContext.getContentResolver().query(
							a_ContactHandle.getRawContactBasedUri(),
							new String[]{ContactsContract.RawContacts._ID},
							ContactsContract.RawContacts.DELETED + "=0" , //$NON-NLS-1$
							null,
							null);
						// Rows flagged DELETED are ignored, so a raw contact still awaiting sync
						// deletion counts as not existing.
						isContactExist = contactCursor.moveToNext();
						
					} 
					finally
					{
						if (contactCursor != null)
						{
							contactCursor.close();
						}
					}
				}
			return isContactExist;
		}
		
		@Override
		public int resetTimesContacted() {
			final ContentValues values = new ContentValues(1);
			values.put(ContactsContract.Contacts.TIMES_CONTACTED, 0);
			// Resets the counter on every contact, and returns the number of rows updated.
			return mContext.getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, values, null, null);
		}



		/**
		 * Query the contacts whose display name matches exactly one of the given names
		 * @param alreadyMatchedContacts the already matched contact ids to not deal with
		 * @param displayNames the display names strings to compare
		 * @param page the page of 50 display names to deal with
		 * @return a cursor on the matching contacts
		 */
		@Override
		protected Cursor queryPerfectMatches(Set<Long> alreadyMatchedContacts, String[] displayNames, int page)
		{
			Cursor cursor = null;
			// A page covers up to 50 names, from index page*50 up to but not including
			// (page+1)*50. For example, page 2 with 120 names covers indexes 100 to 119. A page
			// beyond the end leaves "AND ( )" empty.
			int len = displayNames.length;
			StringBuilder whereClause = new StringBuilder(20 * len);

	  	 	// An empty set produces "_id not in ()", which SQLite accepts as matching every row.
	  	 	whereClause.append(ContactsContract.Contacts._ID).append(" not in (").append(TextUtils.join(",", alreadyMatchedContacts)).append(")");; 
			if(len > 0)
			{
				whereClause.append(" AND ( "); // $NON-NLS-NLS-1
				boolean first = true;
				for(int i = (page * 50) ; i < (page + 1) * 50 && i < len; i++)
				{	
					if(!first)
					{
						 whereClause.append(" or "); // $NON-NLS-NLS-1
					}
					else
					{
						first = false;
					}


					whereClause.append(ContactsContract.Contacts.DISPLAY_NAME);
					// Names are compared case-insensitively. doubleQuote handles the name placed
					// between the single quotes, because the value is inlined instead of bound.
					whereClause.append(" collate nocase "); // $NON-NLS-NLS-1
					whereClause.append("='"); // $NON-NLS-NLS-1
					doubleQuote(whereClause, displayNames[i]);
					whereClause.append("'"); // $NON-NLS-NLS-1
				}
				whereClause.append(")");		
			}

			if(AppConfig.DEBUG) Log.d("SYNCAPP", "ContactAccess20 - whereClause=" + whereClause);

	     	final String[] projection = { 
	     			ContactsContract.Contacts._ID, 
	     			ContactsContract.Contacts.DISPLAY_NAME 
	    			} ;
			
			cursor = mContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, 
					projection,
					whereClause.toString(), 
					null,
					ContactsContract.Contacts.DISPLAY_NAME  + " collate nocase asc");// $NON-NLS-NLS-1-A$ 
			
			return(cursor);
		}
		
		/**
		 * Query the contacts not already matched
		 * @param alreadyMatchedContacts the already matched contact ids to not deal with
		 * @return a cursor on the remaining contacts
		 */
		@Override
		public Cursor queryPartialMatches(Set<Long> alreadyMatchedContacts)
		{
			Cursor cursor;
			
			// The same empty-set rule applies: with no ids, every contact is returned, sorted by
			// display name.
			String whereClause = ContactsContract.Contacts._ID  + " not in (" + TextUtils.join(",", alreadyMatchedContacts) + ")";
			final String[] projection = new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME};
			
			cursor = mContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, 
					projection,
					whereClause, null, "display_name ASC");
			
			return(cursor);
		}
	
	
	/* (non-Javadoc)
	 * @see com.dalvato.contact.ContactAccess#registerContactBroadcastReceiver(android.content.BroadcastReceiver)
	 */
	@Override
	public void registerContactBroadcastReceiver(BroadcastReceiver broadcastReceiver)
	{
		if(AppConfig.DEBUG) Log.d("SYNCAPP", "ContactAccess20 - Registering broadcast receiver for contact creation, update, deletion"); //$NON-NLS-1$
		IntentFilter intentFilter = new IntentFilter(ACTION_CREATE_CONTACT);
        intentFilter.addAction(ACTION_UPDATE_CONTACT);
        // The create and update actions are only received with the contact item type, which
        // sendBroadcast sets through setData.
        try	{intentFilter.addDataType("vnd.android.cursor.item/contact"); }	//$NON-NLS-1$
        	catch(IntentFilter.MalformedMimeTypeException e) { throw new AssertionError(e); }		
        mContext.registerReceiver(broadcastReceiver, intentFilter);
		
        // Deletion is registered without a data type, so it matches only intents that carry no
        // data type. The same receiver gets all three actions.
        intentFilter = new IntentFilter(ACTION_DELETE_CONTACT);
        mContext.registerReceiver(broadcastReceiver, intentFilter);

	}
	@Override
	public void registerContactBirthdayBroadcastReceiver(BroadcastReceiver broadcastReceiver)
	{
		if(AppConfig.DEBUG) Log.d("SYNCAPP", "ContactAccess20 - Registering broadcast receiver for contact birthday update"); //$NON-NLS-1$
		IntentFilter intentFilter = new IntentFilter(ACTION_UPDATE_CONTACT_BIRTHDAY);
        try	{ intentFilter.addDataType("vnd.android.cursor.item/contact"); }	//$NON-NLS-1$
        	catch(IntentFilter.MalformedMimeTypeException e) { throw new AssertionError(e); }		
        mContext.registerReceiver(broadcastReceiver, intentFilter);
	}
	/**
	 * @return false: the phone number is not part of the contact queries
	 * @see com.dalvato.contact.ContactAccess#isPhoneAvailableInQueries()
	 */
	@Override
	public boolean isPhoneAvailableInQueries()
	{
		// Callers must fetch phone numbers separately, because the contact cursors here carry no
		// number column.
		return false;
	}
}
