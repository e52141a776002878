package com.dalvato.contact;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccount20;
import com.dalvato.account.ContactAccountFactory;
import com.dalvato.app.AppConfig;

/*
 * ContactHandle based on the ContactsContract API
 */
public class ContactHandle20 extends ContactHandle {
	
	private static final String TAG="ContactHandle20 - ";
	
	private static final boolean DEBUG = true;

	
	public ContactHandle20() {
		super();
	}
	
	public ContactHandle20(Parcel a_In) {
		super(a_In);
	}
	
	/**
	 * Unlike the other constructors, this one sets its fields here and then loads the contact data
	 * from the LookupKey.
	 */
	public ContactHandle20(Context a_Context, String a_LookupKey) {
		mContext = a_Context;
		LookupKey = a_LookupKey;
		retrieveData();
	}

	public ContactHandle20(Context a_Context, Uri contactUri) {
		super(a_Context, contactUri);
	}

	public ContactHandle20(Context a_Context, long contactId) {
		super(a_Context, contactId);
	}
	
	public ContactHandle20(Context a_Context, long a_ContactId, boolean loadWritableOnly) {
		super(a_Context, a_ContactId, loadWritableOnly);
	}

	public ContactHandle20(Context a_Context, long a_ContactId, ContactAccount ca) {
		super(a_Context, a_ContactId, ca);
	}	
	
	public ContactHandle20(Context a_Context, long a_ContactId, long a_RawContactId) {
		super(a_Context, a_ContactId, a_RawContactId);
	}
	
	protected ContactHandle20(Context a_Context, long a_ContactId, long a_RawContactId, String a_LookupKey) {
		super(a_Context, a_ContactId, a_RawContactId, a_LookupKey);
	}
	
	@Override
	public void setContactId() {
		// Needs RawContactId above zero and a Context; otherwise ContactId becomes -1.
		ContactId = queryContactIdFromRawContactId();
	}
	
	@Override
	public void setLookupKey() {
		// Needs ContactId above zero and a Context; otherwise LookupKey becomes null.
		LookupKey = queryLookupKey();
	}

	@Override
	public String getUID() {
		// The LookupKey serves as the UID, so it is null until it is set or queried.
		return LookupKey;
	}
	
	/**
	 * Get RawContact Uri - Only to keep the same interface
	 * @return CONTENT URI for the raw contact
	 */
	@Override
	public Uri getUri() {
		// Always the generic raw contacts table Uri, never one for this contact; use
		// getRawContactBasedUri for that.
		return RawContacts.CONTENT_URI;
	}
	
	/**
	 * Determine if the contact Uri is RawContact based
	 * 
	 * @param contactUri Contact Uri
	 * @return true if Contact Uri is RawContact based / false otherwise
	 */
	@Override
	protected boolean isRawBasedUri(Uri contactUri) {
		boolean isRawUri = false;
		// Should not be null but just in case
		if(null != contactUri) {	
			// A Uri under the Contacts table, including a lookup Uri, is contact-based. Any other
			// Uri counts as raw-based.
			String contactedBased = Contacts.CONTENT_URI.toString() + "/";
			if(!contactUri.toString().startsWith(contactedBased)) {
				isRawUri = true;
			}
		}
		return isRawUri;
	}
	
	/**
	 * Get RawContact based Uri
	 * @return CONTENT URI for the raw contact id, null if not set
	 */
	@Override
	public Uri getRawContactBasedUri() {
		return (RawContactId > 0)?ContentUris.withAppendedId(RawContacts.CONTENT_URI, RawContactId):null;
	}
	
	/**
	 * Get Contact based Uri
	 * @return CONTENT URI for the contact
	 */
	@Override
	public Uri getContactBasedUri() {
		Uri result = null;
		// Prefer to get Contact Uri by LookupKey
		if (LookupKey != null && mContext != null) {
			// Lookup is enough but we have a better Contact Uri first
			if (ContactId > 0) {
				// Uses the lookup Uri that carries both ContactId and LookupKey. lookupContact
				// returns null when the contact cannot be resolved, so null is a normal result of
				// this method.
				Uri lookupUri = Contacts.getLookupUri(ContactId, LookupKey);
				result = Contacts.lookupContact(mContext.getContentResolver(), lookupUri);
			}
			else {
				// We create a "lookup" Uri from LookupKey
				Uri lookupUri = Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, LookupKey);
				result = Contacts.lookupContact(mContext.getContentResolver(), lookupUri);	
			}
		}
		// Fall back to the ContactId
		else if (ContactId > 0) {
			// Without a Context or LookupKey, the Uri is built from the id alone and is not
			// checked against the provider.
			result = ContentUris.withAppendedId(Contacts.CONTENT_URI, ContactId);				
		} else { 
			Log.e("VODAFONEBACKUP_SRV", TAG + "getContactBasedUri, no ContactId and LookupKey = "+ LookupKey+", Context = "+mContext);
		}
		return result;
	}
	
	/**
	 * Return the ContactId using the RawContactId
	 * @return ContactId related to the RawContactId
	 */
	@Override
	protected long queryContactIdFromRawContactId() {
		// -1 means not found: no Context, no RawContactId above zero, no cursor, or no matching
		// row.
		long lRet = -1L;
		if(mContext != null && RawContactId > 0) {
			// Retrieve related Contact Id from Raw Id
			StringBuilder selection = new StringBuilder();
			selection.append(RawContacts._ID).append("=?"); 
			Cursor cur = mContext.getContentResolver().query(RawContacts.CONTENT_URI, new String[]{ RawContacts.CONTACT_ID }, selection.toString(), new String[] {String.valueOf(RawContactId)}, null);
			// System contact found?
			if(null != cur) {
				if(cur.moveToFirst()) {
					// Get related Contact Id
					lRet = cur.getLong(0);
				}
				// The cursor is closed on both the found and the not-found path. An exception
				// thrown by getLong would skip the close.
				cur.close();
			}
		}
		
		return lRet;
	}

	/**
	 * Return the ContactId using the LookupKey, and store it
	 * @return ContactId related to the LookupKey
	 */
	@Override
	protected long queryContactIdFromLookupKey() {
		long lRet = -1L;
		if(mContext != null && !TextUtils.isEmpty(LookupKey)) {
			Uri lookupUri = Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, LookupKey);
			Uri contactUri = Contacts.lookupContact(mContext.getContentResolver(), lookupUri);

			if (null != contactUri){
				// The last path segment of a resolved contact Uri is its ContactId. The value is
				// also stored in ContactId as a side effect.
				lRet = Long.parseLong(contactUri.getLastPathSegment());
				ContactId = lRet;
			}
		}
		return lRet;
	}	
	
	/**
	 * Return the LookupKey related to the set ContactId
	 * @return LookupKey that identifies the contact
	 */
	@Override
	protected String queryLookupKey() {
		String sRet = null;
		// Returns null unless a Context and a ContactId above zero are set and the contact row
		// exists.
		if(mContext != null && ContactId > 0) {
			Uri contactUri =  ContentUris.withAppendedId(Contacts.CONTENT_URI, ContactId);
			Cursor cur = mContext.getContentResolver().query(contactUri, new String[]{Contacts.LOOKUP_KEY}, null, null, null);
			// System contact found?
			if(null != cur) {
				if(cur.moveToFirst()) {
					// Get related LookupKey
					sRet = cur.getString(0);
				}
				cur.close();
			}
		}
		return sRet;
	}

	/**
	 * Finds and sets the RawContact Id of the contact.
	 */
	@Override
	protected void setRawContactId() {
		// This method does nothing without a ContactId above zero and a Context, so RawContactId
		// keeps its value.
		StringBuilder selection = new StringBuilder();
		// Valid identifier
		if(ContactId > 0 && mContext != null) {
			// Take or update first valid account if any
			if(mContactAccount == null) {
				if (AppConfig.DEBUG) {
					Log.d("VODAFONEBACKUP", TAG+"setRawContactId loadFirstValidAccountAndUpdateContact mContactAccount = ContactAccountFactory.createDefaultAccount");
				}

				// Default account
				mContactAccount = ContactAccountFactory.createDefaultAccount(mContext);
			}

			// No account detected
			if(mContactAccount.isEmpty()) {
				if (AppConfig.DEBUG) {
					Log.d("VODAFONEBACKUP", TAG+"setRawContactId loadFirstValidAccountAndUpdateContact for ContactId "+ContactId);
				}
				mContactAccount.loadFirstValidAccountAndUpdateContact(this);
				
				// Account hasn't been found...
				if(RawContactId == -1L) {
					// So prepare to use the Contact Id for the query start-up
					if(LoadWritableOnly) {
						// Only load data that can be edited
						selection.append(mContactAccount.getQuerySelectionFirstWritableAccount(ContactId));
					} else {
						selection.append(RawContacts.CONTACT_ID).append("=").append(ContactId);
					}
				}
			} else {
				if (AppConfig.DEBUG) {
					Log.d("VODAFONEBACKUP", TAG+"setRawContactId Use Default account for ContactId "+ContactId +" account name "+mContactAccount.name+" type "+mContactAccount.type);
				}

				// Default account
				selection = ((ContactAccount20)mContactAccount).getQuerySelection(ContactId);
			}
			
			// Reached on both branches above: when no account is found, or when the account does
			// not set RawContactId, the selection built above is used. Only the first matching raw
			// contact is kept, and RawContactId stays -1 if the cursor is null or empty.
			if(RawContactId == -1L) {
				if (AppConfig.DEBUG) {
					Log.d("VODAFONEBACKUP", TAG+"setRawContactId Use default selection for ContactId "+ContactId +" selection "+selection.toString());
				}

				// The selection has no bound arguments, so the ContactId values are already
				// written into the string.
				Cursor cursor = mContext.getContentResolver().query(RawContacts.CONTENT_URI, new String[]{ RawContacts._ID }, selection.toString(), null, null);
				// System contact found?
				if(null != cursor) {
					if(cursor.moveToFirst()) {
						// Get related RawContact Id
						RawContactId = cursor.getLong(0);
					}
					cursor.close();
				}	
			}
		}
	}
}
