/*
 * Keeps a revision timestamp for each raw contact in the app's Sync.ContactRevision table and
 * exposes it to the sync engine as one extended date field, 5100, named REV. init must supply the
 * Context before load, save or delete reach the content resolver. load reads the stored revision
 * into mRevision, or inserts a row stamped with the current time when none exists. save refreshes
 * or inserts the row after a contact is written, and delete removes it. The field is reported only
 * while mRevision is non-zero, and every setter ignores incoming values.
 */
package com.dalvato.sync.client.pim;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.encoder.pim.BFields;
import com.dalvato.sync.client.engine.pim.api.IAdditionalPIM;
import com.dalvato.sync.client.engine.pim.api.PIMItem;
import com.dalvato.sync.client.pim20.BContact;
import com.dalvato.sync.client.provider.Sync;

import java.util.Map;

public class ContactRevision  implements IAdditionalPIM {
	private Context mContext;

	private static final String TAG = "ContactRevision - ";
	/**
	 * Revision from the last load, in milliseconds since the epoch; zero hides the field from
	 * getFilledFields and countValues.
	 */
	private long mRevision;

	@Override
	public void init(Object a_Context) {
		mContext = (Context) a_Context;
	}

	@Override
	public void configure(Map a_Params) {
		
	}
	
	@Override
	public int getType() {
		return 5100;
	}
	
	@Override
	public int hashCode() {
		return 0;
	}

	@Override
	public int supportedFieldsCount() {
		return 1;
	}

	@Override
	public boolean isSupported(int a_FieldId, int a_AttributesId) {
		return a_FieldId == 5100;
	}

	@Override
	public void getFields(BFields a_Fields) {
		a_Fields.addExtendedField(5100, "REV");
	}
	
	/**
	 * Writes field 5100 at a_Pos only when a revision is loaded and returns the next free slot, so
	 * a_Pos 3 becomes 4; otherwise a_Pos comes back unchanged.
	 */
	@Override
	public int getFilledFields(int[] a_Fields, int a_Pos) {
		if (mRevision != 0) {
			a_Fields[a_Pos++] = 5100;
		}

		return a_Pos;
	}

	@Override
	public int countValues(int a_Field) {
		if (a_Field == 5100) {
			if (mRevision != 0)
				return 1;
		}
		return 0;
	}

	@Override
	public void loadForHashcodeOnly(String a_RawContactId) {
		if (AppConfig.DEBUG) {
			Log.d("PIMBACKUP", TAG + "ContactRevision.loadForHashcodeOnly(String) not supported.");
		}
	}
	
	@Override
	public void load(PIMItem a_PimItem) {
		// For id -1 there is no lookup or insert, and mRevision keeps its earlier value.
		if(!a_PimItem.getId().equals("-1")) {
			Cursor c = mContext.getContentResolver().query(Sync.ContactRevision.CONTENT_URI, new String[] { "revision" }, "rawcontactid=?", new String[] { a_PimItem.getId() }, null);
			// Reset before reading, so a null or empty cursor leaves no revision from the previous
			// contact.
			mRevision = 0;
			if (c != null) {
				if (c.moveToFirst()) {
					mRevision = c.getLong(0);
					c.close();
				}
				else {
					// No revision stored yet for this contact: create one now
					c.close();
					mRevision = System.currentTimeMillis();
					ContentValues cv = new ContentValues(3);
					// The item must be a BContact here, since its raw contact version is stored in
					// the new row.
					int rawcontactversion = ((BContact)a_PimItem).getRawContactVersion();
					cv.put("rawcontactid", Long.parseLong(a_PimItem.getId()));
					cv.put("rawcontactversion", rawcontactversion);
					cv.put("revision", mRevision);
					mContext.getContentResolver().insert(Sync.ContactRevision.CONTENT_URI, cv);
				}
			}
		}
	}

	@Override
	public void save(PIMItem a_PimItem, boolean a_Update) {
		((BContact)a_PimItem).getRawContactVersion();
		
		// An update stamps the row with the version currently read from the contacts provider,
		// while a new item starts at version 0.
		if (a_Update) {
			ContentValues cv = new ContentValues(2);
			cv.put("rawcontactversion", getRawContactVersion(Long.parseLong(a_PimItem.getId())));
			cv.put("revision", System.currentTimeMillis());
			mContext.getContentResolver().update(Sync.ContactRevision.CONTENT_URI, cv, "rawcontactid=?", new String[] { a_PimItem.getId() });
		} else {
			ContentValues cv = new ContentValues(3);
			cv.put("rawcontactid", Long.parseLong(a_PimItem.getId()));
			cv.put("rawcontactversion", 0);
			cv.put("revision", System.currentTimeMillis());
			mContext.getContentResolver().insert(Sync.ContactRevision.CONTENT_URI, cv);
		}
	}

	/**
	 * Reads the VERSION column of one raw contact from the platform contacts provider, returning 0
	 * when the cursor is null or empty.
	 */
	private int getRawContactVersion(long a_RawContactId) {
		Cursor c = mContext.getContentResolver().query(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, a_RawContactId), new String[] { ContactsContract.RawContacts.VERSION }, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				int version = c.getInt(0);
				c.close();
				return version;
			}
			else {
				c.close();
			}
		}
		return 0;
	}
	
	
	@Override
	public void delete(PIMItem a_PimItem) {
		delete(a_PimItem.getId());
	}

	@Override
	public void delete(String a_Id) {
		mContext.getContentResolver().delete(Sync.ContactRevision.CONTENT_URI, "rawcontactid=?", new String[] { a_Id });
	}

	@Override
	public long getDate(int a_Field, int a_Index) {
		// The index is not checked, because the field holds a single date.
		if (a_Field == 5100) {
			return mRevision;
		}
		return 0;
	}

	@Override
	public String getString(int a_Field, int a_Index) {
		return null;
	}

	@Override
	public String[] getStringArray(int a_Field, int a_Index) {
		return null;
	}

	@Override
	public void setString(int a_Field, int a_Index, int a_Attributes, String a_Values) {
		
	}

	@Override
	public void setDate(int a_Field, int a_Index, int a_Attributes, long a_Value) {
		
	}

	@Override
	public void setStringArray(int a_Field, int a_Index, int a_Attributes, String[] a_Values) {
		
	}

	@Override
	public int getFieldDataType(int a_Field) {
		return (a_Field == 5100) ? 2 : -1;
	}

	@Override
	public int getAttributes(int a_Field, int a_Index) {
		return (a_Field == 5100) ? 0 : -1;
	}

	@Override
	public int stringArraySize(int a_Field) {
		return -1;
	}

	@Override
	public boolean isCompound(int a_Field) {
		return false;
	}

	@Override
	public boolean preLoadInFastSync(Cursor a_Cursor) {
		return false;
	}

	@Override
	public void setPimItem(PIMItem aPimItem) {
	}
}
