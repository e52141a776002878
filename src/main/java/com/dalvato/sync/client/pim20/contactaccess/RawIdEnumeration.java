package com.dalvato.sync.client.pim20.contactaccess;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.sync.SyncAccountManager;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.pim.api.IFields;
import com.dalvato.sync.client.engine.pim.api.PIMException;
import com.dalvato.sync.client.pim.ListIAdditionalPIM;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public class RawIdEnumeration implements Enumeration<TSyncId> {
	
	/** Log prefix for this class */
    private static final String TAG = "RawIdEnumeration - ";
	
    /** Projection used to retrieve all the columns from "raw contact" table required to enumerate them */
	private static final String[] PROJ_RAW_CONTACTS = new String[]{
															RawContacts._ID, // 0
															RawContacts.STARRED, // 1
															RawContacts.VERSION};// 2

	// Columns index map with the previous projection
	public static final int INDEX_ID = 0;
	public static final int INDEX_STARRED = 1;
	public static final int INDEX_VERSION = 2;
	
	protected Context _context;
	protected Cursor _managedCursor;
	protected boolean _hasNext;
	protected BContactList _pimList;
	protected int mFillMode;
	protected IFields mFields;
	
	protected ListIAdditionalPIM mListIAdditionalPIM;
	
	protected RawIdEnumeration() {
	}
	
	/**
	 * Return the current list of contacts.
	 * @param a_Context The context of the application
	 * @param a_PimList Contact list object
	 * @return a cursor to the list of contacts
	 */
	public static Cursor getList(Context a_Context, BContactList a_PimList) {
		
		// With no account, only raw contacts with a null account name and type are listed; with an
		// account, every non-deleted raw contact on the account URI is listed.
		SyncAccountManager accountManager = a_PimList.getSyncAccountManager();
		// Select only non deleted contacts
		return accountManager.isEmptyAccount() ? 
				a_Context.getContentResolver().query(
						accountManager.getContactRawUri(),
						PROJ_RAW_CONTACTS,
						RawContacts.ACCOUNT_NAME + " IS NULL"
						+ " AND " + RawContacts.ACCOUNT_TYPE + " IS NULL"
						+ " AND " + RawContacts.DELETED + "<>1",
						null, null)
				
				: a_Context.getContentResolver().query(
						accountManager.getContactRawUri(),
						PROJ_RAW_CONTACTS,
						RawContacts.DELETED + " <>1", null, null);
	}
	
	/**
	 * Creator of the enumeration
	 * @param a_Context	Current application context
	 * @param a_PimList Contact list object
	 * @param a_FillMode 0 to enumerate ids and versions only, otherwise full contacts are loaded
	 * @param a_Fields Fields to load
	 * @param a_ListIAdditionalPIM Additional PIM handlers, may be null
	 */
	public RawIdEnumeration(Context a_Context, BContactList a_PimList, int a_FillMode, IFields a_Fields, ListIAdditionalPIM a_ListIAdditionalPIM) {
		
		 this._context = a_Context;
		 this._pimList = a_PimList;
		 this.mFillMode = a_FillMode;
		 this.mFields = a_Fields;
		 this.mListIAdditionalPIM = a_ListIAdditionalPIM;
		 
		 // Retrieve all the cursor of contacts
		 this._managedCursor = getList(this._context, a_PimList);
		 if( this._managedCursor != null ) {
			 if( AppConfig.DEBUG ) {
				 Log.d("VODAFONEBACKUP", TAG + "RawIdEnumeration: # of contacts: " + this._managedCursor.getCount());
			 }
			 
			 // The cursor sits on the first row before any nextElement call, so hasMoreElements is
			 // true only when at least one row exists.
			 if (this._managedCursor.moveToFirst()) {
				_hasNext = true;
			} else {
				_hasNext = false;
				// An empty cursor is released at once because nextElement will never reach it.
				close(); // close immediately the cursor which is empty
			}			 
		 } else {
			 Log.e("VODAFONEBACKUP", TAG + "RawIdEnumeration: # of contacts: (error)");
			 _hasNext = false;
			 close();
		 }
	}

	public void close() {
		if( AppConfig.DEBUG ) {
			Log.d("VODAFONEBACKUP", TAG + "close()");
		}
		if( this._managedCursor != null ) {
			this._managedCursor.close();
			this._managedCursor = null;
		}
	}

	/**
	 * Get the number of contact
	 * @return The number of contact or -1 if there is an issue
	 */
	public int getCount() {
		// -1 tells the caller the cursor is missing, either because the query failed or because
		// iteration has finished.
		return this._managedCursor != null ? this._managedCursor.getCount() : -1;
	}
	
	public boolean hasMoreElements() {
		return this._hasNext;
	}

	public TSyncId nextElement() {
		if (this._hasNext && this._managedCursor != null) {
			if( mFillMode == 0 ) {

				// The cursor is requeried when the additional handlers report a preload that
				// changed the data.
				if( mListIAdditionalPIM != null && mListIAdditionalPIM.preLoadInFastSync(this._managedCursor) ) {
					int position = this._managedCursor.getPosition();
					this._managedCursor.requery();
					this._managedCursor.moveToPosition(position);
				}
				
				TSyncId syncId = BContact.getVersionAndId(_context, _pimList, _managedCursor);		
				// An id of 0 or less means no editable raw contact exists; the cursor still
				// advances, so the next call moves past that row.
				if( Long.valueOf(syncId._id).longValue() > 0 ) {
					// On the last row the cursor and context are released, and every later call
					// returns null.
					this._hasNext = this._managedCursor.moveToNext();					
					if( !this._hasNext ) {
						this._managedCursor.close();
						this._managedCursor = null;
						this._context = null; // make sure that the object is obsolete
					}
					return syncId;
				
				} else {
					this._hasNext = this._managedCursor.moveToNext();					
					if( !this._hasNext ) {
						this._managedCursor.close();
						this._managedCursor = null;
						this._context = null; // make sure that the object is obsolete
					}	
					// Callers must catch this exception and continue, because hasMoreElements may
					// still be true.
					throw new NoSuchElementException("No editable RawContact associated to the contact");
				}
			} else { // FULL_RECORD_FILL_MODE
				try {
					// Retrieve a full contact
					BContact contact = BContact.createAndLoad(_context, _pimList, this._managedCursor, mFields);
					
					TSyncId syncId = new TSyncId(Long.toString(contact._rawContactId), contact);
					this._hasNext = this._managedCursor.moveToNext();					
					if( !this._hasNext ) {
						this._managedCursor.close();
						this._managedCursor = null;
						this._context = null; // make sure that the object is obsolete
					}
					return syncId;
				} catch(PIMException e) {
					// A load failure still advances the cursor, so one bad row does not stall the
					// enumeration.
					this._hasNext = this._managedCursor.moveToNext();					
					if( !this._hasNext ) {
						this._managedCursor.close();
						this._managedCursor = null;
						this._context = null; // make sure that the object is obsolete
					}
					throw new NoSuchElementException(e.getMessage());
				}
			}
		}

		// Reached once the enumeration is exhausted or the cursor is missing.
		return null;
	}
}
