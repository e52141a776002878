package com.dalvato.service.event;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.service.impl.BAbstractDatabaseComponent;
import com.dalvato.sync.client.provider.Sync;
import com.dalvato.tools.PhoneNumberTools;
import com.dalvato.tools.SmsTools;

/**
 * class utility for service
 * 
 */
public class TEvent {
	private static final String TAG = "TEvent - ";

	// Index in cursor when using PROJECTION_ALL
	public static final int ID_COLUMN_INDEX = 0;
	private static final int TYPE_COLUMN_INDEX = 1;
	private static final int READ_COLUMN_INDEX = 2;
	public static final int STATUS_COLUMN_INDEX = 3;
	private static final int PRIORITY_COLUMN_INDEX = 4;
	private static final int BEGIN_COLUMN_INDEX = 5;
	private static final int END_COLUMN_INDEX = 6;
	private static final int CONTACT_ID_COLUMN_INDEX = 7;
	private static final int RAW_CONTACT_ID_COLUMN_INDEX = 8;
	private static final int CONTACT_ID_LOOKUP_KEY = 9;
	private static final int MSISDN_COLUMN_INDEX = 10;
	private static final int DATA_COLUMN_INDEX = 11;
	private static final int DATA_SIZE_MAX_COLUMN_INDEX = 12;
	private static final int LPARAM_COLUMN_INDEX = 13;
	private static final int MODIFIED_COLUMN_INDEX = 14;
	private static final int CREATED_COLUMN_INDEX = 15;
	private static final int EX_ID_COLUMN_INDEX = 16;
	private static final int XMPP_ID_COLUMN_INDEX = 17;
	private static final int SERVICE_COLUMN_INDEX = 18;
	private static final int MERGE_ID_COLUMN_INDEX = 19;

	/** The types of events */
	public static final int TYPE_SYSTEM = 1;
	public static final int TYPE_PLACE = 2;
	public static final int TYPE_ACTIVITY = 3;
	public static final int TYPE_REMINDER = 4;
	public static final int TYPE_INTRODUCE = 5;
	public static final int TYPE_COMMENT = 6;
	public static final int TYPE_DISCOVER = 7;
	public static final int TYPE_INVITATION = 8;
	public static final int TYPE_SN_STATUS = 9;
	public static final int TYPE_BIRTHDAY = 10;
	public static final int TYPE_CONTACT_ME = 11;	

	/** The types of message */	
	public static final int TYPE_SMS = 101;
	public static final int TYPE_MESSAGE_APP = 102; // Message email or sms or im
	public static final int TYPE_IM = 103;	
	public static final int TYPE_CHAT_ROOM = 105;	
	public static final int TYPE_VOICE_MAIL = 104;
	public static final int TYPE_CALL = 100;

	/** Either read or unread */
	public static final int READ = 0;
	public static final int UNREAD = 1;

	/** The different status */
	public static final int STATUS_UNDEFINED = 0;
	public static final int STATUS_RECEIVED = 1;
	public static final int STATUS_SENT = 2;
	public static final int STATUS_MISSED = 3;
	public static final int STATUS_PERFORMED = 4;
	public static final int STATUS_ACCEPTED = 5;
	public static final int STATUS_PENDING = 6;
	public static final int STATUS_DELIVERED = 9;

	public static final int STATUS_UNSENT_WAITING_NETWORK = 7;
	public static final int STATUS_UNSENT_SENDING = 8;
	public static final int STATUS_ENTERED = 20;
	public static final int STATUS_EXITED = 21;
	public static final int STATUS_UNSENT = 0;

	/* The different priority */
	public static final int PRIORITY_HIGH = 4;
	public static final int PRIORITY_MEDIUM = 3;
	public static final int PRIORITY_LOW = 2;
	public static final int PRIORITY_SYSTEM = 1;

	public static final int ACTION_ACCEPT = 0;
	public static final int ACTION_REJECT = 1;
	public static final int ACTION_IGNORE = 2;

	public static final String ME = "Me";
	public static final String SYSTEM = "System";

	/************************** SERVICE FIELD ***********************************/
	public static final int SERVICE_ON = 0;
	public static final int SERVICE_TWITTER = 1;
	public static final int SERVICE_FACEBOOK = 2;

	public static final int SERVICE_VOX = 0;

	public static final String STRING_SERVICE_TWITTER = "twitter";
	public static final String STRING_SERVICE_FACEBOOK = "facebook";
	public static final String STRING_SERVICE_ON = "on";
	public static final String STRING_SERVICE_VOX = "vox";

	/**
	 * Default Projection
	 */
	protected static final String[] EVENT_PROJECTION_COUNT = { "event._id" };

	/**
	 * Sync adapter projection
	 */
	public static final String[] PROJECTION_SYNC = {
			"event._id",
			"event._type",
			"event._read",
			"event._status",
			"event._priority",
			"event._begin",
			"event._end",
			"event._contactid",
			"event._rawcontactid",
			"event._contactlookupkey",
			"event._msisdn",
			"event._data",
			"event._datasizemax",
			"event._lparam",
			"event._modified",
			"event._created",
			"event._exid",
			"event._xmppid",
			"event._service",
			// For sync adapter only
			"syncids.syncId" };

	/**
	 * Projection for all fields
	 */
	public static final String[] PROJECTION_ALL = {
			"event._id",
			"event._type",
			"event._read",
			"event._status",
			"event._priority",
			"event._begin",
			"event._end",
			"event._contactid",
			"event._rawcontactid",
			"event._contactlookupkey",
			"event._msisdn",
			"event._data",
			"event._datasizemax",
			"event._lparam",
			"event._modified",
			"event._created",
			"event._exid",
			"event._xmppid",
			"event._service",
			"event._mergeid" };

	/**
	 * Primary key
	 */
	public long Id;

	/**
	 * Type of the event
	 */
	public int Type;

	/**
	 * Status : read/unread
	 */
	public int Read;

	/**
	 * Status : received, sent , appel manqué, accepté , refusé
	 */
	public int Status;

	/**
	 * Priority 
	 */
	public int Priority;

	/**
	 * Begin date of the event.
	 */
	public long Begin;

	/**
	 * End date. If 0, no end date.
	 */
	public long End;

	/**
	 * Contact Id associated with the event Si -1 => pas de contactid qui
	 * correspond à celui-cis
	 */
	public long ContactId;

	/**
	 * See {@link RawContacts#_ID} for details.
	 */
	public long RawContactId;

	/**
	 * {@link See Contacts#LOOKUP_KEY}
	 */
	public String ContactLookupKey;

	public String DisplayName;

	/** Associated phone number to fill the field Id_Contact */
	public String Msisdn;

	/**
	 * Data or ID sting"txt_login;{1}notif;{2}avatar;{3}id;{188987757575};"
	 * with {1} is "1" to notify, 0 else {2} is path to an avatar image {3} is
	 * the place/room id ex: twitter account in keyValue with same name {188987757575} 
	 */
	public String Data;

	/**
	 * Longueur de data 
	 * When data is PLACE_GROUP
	 */
	public long DataSizeMax;

	/**
	 * LParam currently defined, -1 undefined == global OS DB ID
	 */
	public long LParam;

	/**
	 *  Date modification.
	 */
	public long Modified;

	/**
	 * Date creation.
	 */
	public long Created;

	/**
	 *  ID in external (mapped) database.
	 */
	public long ExId;

	/**
	 * XMPP ID in external (mapped) database.
	 */
	public String XmppId;

	/**
	 * Service type
	 */
	public int iService;
	public String sService;
	
	/**
	 * MergeId
	 */
	public String sMergeId;
	
	/**
	 * ContactGUID
	 */
	public long ContactGUID = -1;

	/**
	 * Transform EVENT in ContentValues values (20 values)
	 * 
	 * @return the ContentValues
	 */
	public ContentValues toValues() {
		preCheckValues();

		// The capacity is only a hint. This call puts 20 keys, including _display_name, which is
		// not in PROJECTION_ALL. The merge id is recomputed from ContactId, Msisdn and Type, and
		// any loaded sMergeId is ignored.
		final ContentValues values = new ContentValues(19);
		values.put("_type", Integer.valueOf(Type));
		values.put("_read", Integer.valueOf(Read));
		values.put("_status", Integer.valueOf(Status));
		values.put("_priority", Integer.valueOf(Priority));
		values.put("_begin", Long.valueOf(Begin));
		values.put("_end", Long.valueOf(End));
		values.put("_contactid", Long.valueOf(ContactId));
		values.put("_rawcontactid", Long.valueOf(RawContactId));
		values.put("_contactlookupkey", ContactLookupKey);
		values.put("_msisdn", Msisdn);
		values.put("_data", Data);
		values.put("_datasizemax", Long.valueOf(DataSizeMax));
		values.put("_lparam", Long.valueOf(LParam));
		values.put("_modified", Long.valueOf(Modified));
		values.put("_created", Long.valueOf(Created));
		values.put("_exid", Long.valueOf(ExId));
		values.put("_xmppid", XmppId);		
		values.put("_service", Integer.valueOf(iService));
		// Msisdn has already been trimmed by preCheckValues, so the number in a "tel:" key has no
		// surrounding spaces.
		values.put("_mergeid", createMergeId(ContactId, Msisdn, Type));
		values.put("_display_name", DisplayName);
		return values;
	}

	/**
	 * Check values before creating the content values <br>
	 * <br> - Trim the MSISDN
	 */
	private void preCheckValues() {
		if (Msisdn != null) {
			Msisdn = Msisdn.trim();
		}
	}

	/**
	 * Transform EVENT in ContentValues values * when source is false the ITS
	 * used to leggit property (normal operation) * value true mean example used
	 * in SynkML context when we want to sync from server to phone 21 values
	 * 
	 * @param a_Sync
	 *            a boolean to indicate if operation coming from sync
	 * @return the ContentValues
	 */
	public ContentValues toValues(boolean a_Sync) {
		ContentValues values = toValues();

		// Set the source
		if (a_Sync) {
			// 0 marks a write that comes from sync, and 1 a local write. The provider uses _source
			// to tell the two apart.
			values.put("_source", Integer.valueOf(0));
		} else {
			values.put("_source", Integer.valueOf(1));
		}
		return values;
	}

	/**
	 * Return the contact handle of the raw contact mapped to a sync guid
	 * 
	 * @param a_Context
	 *            the context
	 * @param a_ContactGuid
	 *            the raw contact Guid
	 * @param a_ContactAccess
	 *            the contact access
	 * @return the contact handle, or an empty handle if there is no
	 *         matching raw-contact
	 */
	public static ContactHandle getContactHandle(
			final Context a_Context, final long a_ContactGuid, final ContactAccess a_ContactAccess) {
		Cursor cursor = a_Context.getContentResolver().query(
				Sync.Ids.CONTENT_URI,
				new String[] { "itemId" },
				"syncId=?",
				new String[] { Long.toString(a_ContactGuid) },
				null);
		if (cursor == null) {
			Log.e("VODAFONEBACKUP", TAG + "getContactId failed cursor null");
			return ContactAccessFactory.createEmpty();
		} else if (!cursor.moveToFirst()) {
			cursor.close();
			Log.e("VODAFONEBACKUP", TAG + "getContactId failed moveToFirst");
			return ContactAccessFactory.createEmpty();
		} else {
			// Only the first mapping row is used. cursor.getLong(0) is the itemId, which is the
			// raw contact id.
			final ContactHandle contactHandle = ContactAccessFactory.create(
					a_Context, cursor.getLong(0));
			cursor.close();
			return contactHandle;
		}
	}

	/**
	 * Return the sync guid of a raw contact
	 * 
	 * @param a_Context
	 *            the context
	 * @param a_RawId
	 *            raw id of contact
	 * @return the guid, or 0 if not found
	 */
	public static long getContactGUID(
			final Context a_Context,	final long a_RawId) {
		Cursor cursor = a_Context.getContentResolver().query(
				Sync.Ids.CONTENT_URI,
				new String[] { "syncId" },
				"itemId=?",
				new String[] { Long.toString(a_RawId) },
				null);
		if (cursor == null) {
			Log.e("VODAFONEBACKUP", TAG + "getContactGuid failed cursor null");
			return 0;
		} else if (!cursor.moveToFirst()) {
			cursor.close();
			Log.e("VODAFONEBACKUP", TAG + "getContactGuid failed moveToFirst");
			return 0;
		} else {
			// A guid of 0 cannot be told apart from "not found".
			final long syncId = cursor.getLong(0);
			cursor.close();
			return syncId;
		}
	}

	/**
	 * Attribute new contact id to events
	 * 
	 * @param a_Context
	 *            the context
	 * @param a_ContactHandle
	 *            the C handle
	 * @param a_Id
	 *            equals Event.Column._ID whose merge id is returned
	 * @param a_OldContactId
	 *            equals Event.Column._CONTACTID where do update         
	 * @return  if mergeId has updated * will return mergeid * else * return null            
	 */
	public static String updateEventsForContactId(
			final Context a_Context,
			final ContactHandle a_ContactHandle,
			final long a_Id,
			final long a_OldContactId) { 
		String sMergeId = null;
		long tmpEventId = 0;
		ContentValues values = new ContentValues(5);

		Cursor pEventCursor = a_Context.getContentResolver().query(
				Event.CONTENT_URI,
				new String[] { "_id", "_msisdn" },
				"_contactid=" + a_OldContactId,
				null,
				null);

		if (pEventCursor == null) {
			;
		} else {
			while (pEventCursor.moveToNext()) {
				tmpEventId = pEventCursor.getLong(0);

				// Both branches store the same value. The match on a_Id only decides which merge
				// id is returned, and stays null when a_Id is not among the events of
				// a_OldContactId.
				if (a_Id == tmpEventId) {
					// Idem updating contact
					sMergeId = createMergeId(a_ContactHandle.ContactId,	pEventCursor.getString(1));
					values.put("_mergeid", sMergeId);
				} else {
					values.put("_mergeid",
							createMergeId(a_ContactHandle.ContactId, pEventCursor.getString(1)));
				}
				// The ContentValues is reused across rows. setContentValues sets _modified to the
				// time of each row, and every key is put again, so no value carries over from the
				// previous row.
				setContentValues(values, a_ContactHandle);

				if (a_Context != null) {
					a_Context.getContentResolver().update(
							EventProvider.appendNotification(
									EventProvider.appendModified(eventUri(tmpEventId), false), false),
							values,
							null,
							null);
				}
			}
			pEventCursor.close();
		}
		return sMergeId;
	}

	/**
	 * Get service format STRING -> INTEGER
	 */
	public void serviceToInt() {
		// Any string other than facebook or twitter, including null, maps to SERVICE_ON, which has
		// the same value 0 as SERVICE_VOX.
		iService = SERVICE_ON;
		
		if (sService != null) {
			if (sService.equalsIgnoreCase(STRING_SERVICE_FACEBOOK)) {
				iService = SERVICE_FACEBOOK;
			} else if (sService.equalsIgnoreCase(STRING_SERVICE_TWITTER)) {
				iService = SERVICE_TWITTER;
			}
		}
	}

	/**
	 * Go service format INTEGER -> STRING
	 */
	public void serviceToString() {
		// Both 0 and unknown values map back to "on", so "vox" never comes out of this conversion.
		switch (iService) {
		case SERVICE_VOX:
			sService = STRING_SERVICE_ON;
			break;
		case SERVICE_FACEBOOK:
			sService = STRING_SERVICE_FACEBOOK;
			break;
		case SERVICE_TWITTER:
			sService = STRING_SERVICE_TWITTER;
			break;
		default:
			sService = STRING_SERVICE_ON;
			break;
		}
	}

	/**
	 * Load an event from the Android database
	 * 
	 * @param a_Context
	 *            the context
	 * @param a_strProjection
	 *            the column projection
	 * @param a_Id
	 *            the event id
	 * @return true if successful
	 */
	public boolean load(final Context a_Context,
			final String[] a_strProjection, String a_Id) {
		Cursor cursor = a_Context.getContentResolver().query(
				Uri.withAppendedPath(Event.CONTENT_SYNC_URI, a_Id),
				a_strProjection,
				null,
				null,
				null);

		if (cursor == null) {
			Log.e("VODAFONEBACKUP", TAG + "load failed cursor null");
			return false;
		} else if (!cursor.moveToFirst()) {
			cursor.close();
			Log.e("VODAFONEBACKUP", TAG + "load failed moveToFirst");
			return false;
		} else {
			// This overload never reads MERGE_ID_COLUMN_INDEX and never calls manageStatus, so
			// sMergeId keeps its old value and an undefined Status stays 0. The projection passed
			// in must still keep the PROJECTION_ALL order for indexes 0 to 18.
			Id = cursor.getInt(ID_COLUMN_INDEX);
			Type = cursor.getInt(TYPE_COLUMN_INDEX);
			Read = cursor.getInt(READ_COLUMN_INDEX);
			Status = cursor.getInt(STATUS_COLUMN_INDEX);
			Priority = cursor.getInt(PRIORITY_COLUMN_INDEX);
			Begin = cursor.getLong( BEGIN_COLUMN_INDEX);
			End = cursor.getLong(END_COLUMN_INDEX);
			ContactId = cursor.getLong(CONTACT_ID_COLUMN_INDEX);
			Msisdn = cursor.getString(MSISDN_COLUMN_INDEX);
			Data = cursor.getString(DATA_COLUMN_INDEX);
			DataSizeMax = cursor.getLong(DATA_SIZE_MAX_COLUMN_INDEX);
			LParam = cursor.getLong(LPARAM_COLUMN_INDEX);
			Modified = cursor.getLong(MODIFIED_COLUMN_INDEX);
			Created = cursor.getLong(CREATED_COLUMN_INDEX);
			ExId = cursor.getLong(EX_ID_COLUMN_INDEX);
			XmppId = cursor.getString(XMPP_ID_COLUMN_INDEX);
			iService = cursor.getInt(SERVICE_COLUMN_INDEX);
			RawContactId = cursor.getLong(RAW_CONTACT_ID_COLUMN_INDEX);
			ContactLookupKey = cursor.getString(CONTACT_ID_LOOKUP_KEY);
			cursor.close();
			serviceToString();
			return true;
		}
	}

	/**
	 * Load an event from the Android database
	 * 
	 * @param a_Context
	 *            the Application context
	 * @param a_Id
	 *            the event id
	 * @param iIndexOffsetTypeColumn
	 *            the index offset from Type column
	 * @return true if successful
	 */
	public boolean load(Context a_Context, final String a_Id,
			final int iIndexOffsetTypeColumn) {
		Cursor cursor = a_Context.getContentResolver().query(Uri
				.withAppendedPath(Event.CONTENT_URI, a_Id),
				PROJECTION_ALL,
				null,
				null,
				"_modified DESC");

		if (cursor == null) {
			Log.e("VODAFONEBACKUP", TAG + "load failed curcor null");
			return false;
		} else if (!cursor.moveToFirst()) {
			cursor.close();
			Log.e("VODAFONEBACKUP", TAG + "load failed moveToFirst");
			return false;
		} else {
			load(cursor, iIndexOffsetTypeColumn);
			cursor.close();
			return true;
		}
	}

	/**
	 * Load an Event from a cursor
	 * 
	 * @param a_Cursor
	 *            the cursor from which to load the event
	 * @return true if successful
	 */
	public boolean load(Cursor a_Cursor) {
		return load(a_Cursor, 0);
	}

	/**
	 * Load an Event from a cursor
	 * 
	 * @param a_Cursor
	 *            the cursor from which to load the event
	 * @param iIndexOffsetTypeColumn
	 *            the offset from the TYPE column
	 * @return true if successful
	 */
	public boolean load(Cursor a_Cursor, int iIndexOffsetTypeColumn) {
		if (a_Cursor == null) {
			Log.e("VODAFONEBACKUP", TAG + "load failed cursor null");
			return false;
		}

		// Every read adds the offset, so a join that puts other columns ahead of the event's can
		// pass the _id position, for example 3 when three columns come first. With offset 0 the
		// columns must be in PROJECTION_ALL order.
		Id = a_Cursor.getInt(iIndexOffsetTypeColumn + ID_COLUMN_INDEX);
		Type = a_Cursor.getInt(iIndexOffsetTypeColumn + TYPE_COLUMN_INDEX);
		Read = a_Cursor.getInt(iIndexOffsetTypeColumn + READ_COLUMN_INDEX);
		Status = a_Cursor.getInt(iIndexOffsetTypeColumn + STATUS_COLUMN_INDEX);
		Priority = a_Cursor.getInt(iIndexOffsetTypeColumn + PRIORITY_COLUMN_INDEX);
		Begin = a_Cursor.getLong(iIndexOffsetTypeColumn + BEGIN_COLUMN_INDEX);
		End = a_Cursor.getLong(iIndexOffsetTypeColumn + END_COLUMN_INDEX);
		ContactId = a_Cursor.getLong(iIndexOffsetTypeColumn + CONTACT_ID_COLUMN_INDEX);
		Msisdn = a_Cursor.getString(iIndexOffsetTypeColumn + MSISDN_COLUMN_INDEX);
		Data = a_Cursor.getString(iIndexOffsetTypeColumn + DATA_COLUMN_INDEX);
		DataSizeMax = a_Cursor.getLong(iIndexOffsetTypeColumn +DATA_SIZE_MAX_COLUMN_INDEX);
		LParam = a_Cursor.getLong(iIndexOffsetTypeColumn + LPARAM_COLUMN_INDEX);
		Modified = a_Cursor.getLong(iIndexOffsetTypeColumn + MODIFIED_COLUMN_INDEX);
		Created = a_Cursor.getLong(iIndexOffsetTypeColumn + CREATED_COLUMN_INDEX);
		ExId = a_Cursor.getLong(iIndexOffsetTypeColumn + EX_ID_COLUMN_INDEX);
		XmppId = a_Cursor.getString(iIndexOffsetTypeColumn+ XMPP_ID_COLUMN_INDEX);
		iService = a_Cursor.getInt(iIndexOffsetTypeColumn	+ SERVICE_COLUMN_INDEX);	
		// The merge id lives at index 19, which only PROJECTION_ALL holds. PROJECTION_SYNC has
		// syncids.syncId in that slot, so loading a sync cursor here fills sMergeId with the sync
		// id.
		sMergeId = a_Cursor.getString(iIndexOffsetTypeColumn 	+ MERGE_ID_COLUMN_INDEX);
		RawContactId = a_Cursor.getLong(iIndexOffsetTypeColumn	+ RAW_CONTACT_ID_COLUMN_INDEX);
		ContactLookupKey = a_Cursor.getString(iIndexOffsetTypeColumn + CONTACT_ID_LOOKUP_KEY);
		
		manageStatus();
		return true;
	}

	/**
	 * Returns the {@link Uri} to access an Event.
	 * 
	 * @param a_EventId
	 *            the ID value to access
	 * @return the {@link Uri}
	 */

	public static Uri eventUri(long a_EventId) {
		return Uri.withAppendedPath(Event.CONTENT_URI, Long.toString(a_EventId));
	}

	/**
	 * Returns the Event id of a URI obtained with {@link #eventUri(long)}
	 * 
	 * @param a_EventUri
	 *            the {@link Uri} for the event
	 * @return the event id
	 * @see #eventUri(long)
	 */

	public static long eventId(Uri a_EventUri) {
		// A URI whose last segment is not a number throws NumberFormatException. Only a null URI
		// gives -1.
		return ((a_EventUri == null) ? -1 : Long.parseLong(a_EventUri
				.getLastPathSegment()));
	}

	/**
	 * set the event read status.
	 * 
	 * @param context
	 * @param a_EventId
	 *            the event identifier
	 * @return the number of updated rows
	 */
	public int setAsRead(Context context, long a_EventId) {
		return setAsRead(context, a_EventId, ExId, Type, false);
	}

	/**
	 * set the event read status.
	 * 
	 * @param context
	 * @param a_EventId
	 *            the event identifier
	 * @return the number of updated rows
	 */
	public static int setAsRead(Context context, long a_EventId, long a_ExId, int a_Type, boolean a_Notify) {
		int iRet = 0;
		ContentValues values = new ContentValues(1);

		values.put("_read", Integer.valueOf(READ));
		
		// Ids of 0 or less are skipped, and so is the SMS store update. The SMS store is updated
		// only for SMS events, using the external id.
		if (context != null && a_EventId > 0) {
			iRet = context.getContentResolver().update(EventProvider.appendNotification(
					eventUri(a_EventId), a_Notify), values, null, null);

			if (a_Type == TYPE_SMS) {
				SmsTools.setAsRead(context, a_ExId);
			}
		}

		return iRet;
	}

	/**
	 * set the all events SMS read status.
	 * 
	 * @param context
	 * @return the number of updated rows
	 */
	public static int setAllAsRead(Context context) {
		Cursor cur;
		cur = context.getContentResolver().query(
				Event.CONTENT_URI,
				new String[] { "_exid" },
				"_read=" + UNREAD + " AND _type=" + TYPE_SMS,
				null, 
				null);
		try {
			// query may return null. The loop would then throw before the finally runs, so the
			// null check there only protects close. Every unread SMS row's external id is sent to
			// the SMS store.
			while (cur.moveToNext()) {
				SmsTools.setAsRead(context, cur.getLong(0));
			}
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		
		ContentValues values = new ContentValues(1);
		values.put("_read", Integer.valueOf(READ));

		// Every event is marked read in one update, with notification on.
		return context.getContentResolver().update(EventProvider.appendNotification(
				Event.CONTENT_URI, true), values, null, null);
	}

	/**
	 * set, in background, all events of the given types as read.
	 * 
	 * @param context
	 * @param types
	 *            the event types
	 */
	public static void setAllAsRead(Context context, final int... types) {
		// This runs on a thread that is started and not joined, so the caller returns before any
		// row changes. If types is empty the where string is empty, and the update then marks
		// every event read.
		Thread t = new Thread() {
			@Override
			public void run() {
				boolean hasSms = false;
				for (int type : types) {
					if (type == TEvent.TYPE_SMS) {
						hasSms = true;
						break;
					}
				}
				if (hasSms) {
					Cursor cur;
					cur	= context.getContentResolver().query(
							Event.CONTENT_URI,
							new String[] { "_exid" },
							"_read=" + UNREAD + " AND _type=" + TYPE_SMS,
							null,
							null);
					try {
						while (cur.moveToNext()) {
							SmsTools.setAsRead(context, cur.getLong(0));
						}
					} finally {
						if (cur != null) {
							cur.close();
						}
					}
				}
				
				ContentValues values = new ContentValues(1);
				values.put("_read", Integer.valueOf(READ));
				StringBuilder where = new StringBuilder();
				boolean first = true;
				for (int type : types) {
					if (!first) {
						where.append(" or ");
					} else {
						first = false;
					}
					where.append("_type=" + type);
				}
				context.getContentResolver().update(EventProvider.appendNotification(
						Event.CONTENT_URI, false), values, where.toString(), null);
			}
		};
		t.start();
		return;
	}

	/**
	 * set the event status as sent.
	 * 
	 * @param a_Context
	 * @param a_EventId
	 *            the event identifier
	 * @return the number of updated rows
	 */
	public static int setAsSent(Context a_Context, long a_EventId) {
		return setAsSent(a_Context, a_EventId, true);
	}

	/**
	 * set the event status as sent.
	 * 
	 * @param a_Context
	 * @param a_EventId
	 *            the event identifier
	 * @param a_Notify
	 *            to notify or not application that a change occured on the
	 *            provider
	 * @return the number of updated rows
	 */
	public static int setAsSent(Context a_Context, long a_EventId,
			boolean a_Notify) {
		int iRet = 0;

		if (a_Context != null && a_EventId > 0) {
			ContentValues values = new ContentValues(1);
			values.put("_status", Integer.valueOf(STATUS_SENT));
			iRet = a_Context.getContentResolver().update(EventProvider.appendNotification(
					eventUri(a_EventId), a_Notify), values, null, null);
			
			if (iRet <= 0) {
				Log.e("VODAFONEBACKUP_SRV", TAG + "setAsSent update failed");
			}
		}

		return iRet;
	}


	/**
	 * set a event status.
	 * 
	 * @param a_Context
	 * @param a_EventId
	 *            the event identifier
	 * @param a_Status
	 *            the current status
	 * @return the number of updated rows
	 */
	public static int setAsUnSent(Context a_Context, long a_EventId, int a_Status) {
		return setAsUnSent(a_Context, a_EventId, true, a_Status);
	}

	/**
	 * set a event status.
	 * 
	 * @param a_Context
	 * @param a_EventId
	 *            the event identifier
	 * @param a_Status
	 *            the new status
	 * @return the number of updated rows
	 */
	public static int setStatus(Context a_Context, long a_EventId, int a_Status) {
		return setStatus(a_Context, a_EventId, true, a_Status);
	}
	
	/**
	 * set a event status.
	 * 
	 * @param a_Context
	 * @param a_EventId
	 *            the event identifier
	 * @param a_Notify
	 *            to notify or not application that a change occured on the
	 *            provider
	 * @param a_Status
	 *            the new status
	 * @return the number of updated rows
	 */
	public static int setStatus(Context a_Context, long a_EventId, boolean a_Notify,
			int a_Status) {
		int iRet = 0;
		if (a_Context != null && a_EventId > 0) {
			ContentValues values = new ContentValues(1);
			values.put("_status", Integer.valueOf(a_Status));
			iRet = a_Context.getContentResolver().update(EventProvider.appendNotification(
					eventUri(a_EventId), a_Notify), values, null, null);
		}

		// This check sits outside the guard, so a null context or an id of 0 or less also logs a
		// failure.
		if (iRet <= 0) {
			Log.e("VODAFONEBACKUP_SRV", TAG + "setStatus update failed");
		}
		
		return iRet;
	}
	
	/**
	 * set a event status.
	 * 
	 * @param a_Context
	 * @param a_EventId
	 *            the event identifier
	 * @param a_Notify
	 *            to notify or not application that a change occured on the
	 *            provider
	 * @param a_Status
	 *            the current status
	 * @return the number of updated rows
	 */
	public static int setAsUnSent(Context a_Context, long a_EventId, boolean a_Notify,
			int a_Status) {
		int iRet = 0;

		if (a_Context != null && a_EventId > 0) {
			ContentValues values = new ContentValues(1);

			// Sending and waiting-network are kept as they are. Performed becomes waiting-network,
			// and any other status becomes STATUS_UNSENT, which is 0, the same as
			// STATUS_UNDEFINED.
			switch (a_Status) {
			case TEvent.STATUS_UNSENT_SENDING:
				values.put("_status", Integer.valueOf(STATUS_UNSENT_SENDING));
				iRet = a_Context.getContentResolver().update(
						EventProvider.appendNotification(eventUri(a_EventId), a_Notify),
						values,
						null,
						null);
				break;
			case TEvent.STATUS_PERFORMED:
				values.put("_status", Integer.valueOf(STATUS_UNSENT_WAITING_NETWORK));
				iRet = a_Context.getContentResolver().update(
						EventProvider.appendNotification(eventUri(a_EventId), a_Notify),
						values,	null, null);
				break;
			case TEvent.STATUS_UNSENT_WAITING_NETWORK:
				values.put("_status", Integer.valueOf(STATUS_UNSENT_WAITING_NETWORK));
				iRet = a_Context.getContentResolver().update(
						EventProvider.appendNotification(eventUri(a_EventId), a_Notify),
						values,
						null,
						null);
				break;
			default:
				values.put("_status", Integer.valueOf(STATUS_UNSENT));
				iRet = a_Context.getContentResolver().update(
						EventProvider.appendNotification(
								eventUri(a_EventId),
								a_Notify),
						values,
						null,
						null);
				break;
			}

			if (iRet <= 0) {
				Log.e("VODAFONEBACKUP_SRV", TAG + "setAsUnSent update failed");
			}
		}

		return iRet;
	}

	/**
	 * Create merge id
	 * 
	 * @param a_iContactId
	 * @param a_Msisdn
	 * @return the merge id
	 */
	public static String createMergeId(long a_iContactId, String a_Msisdn) {
		return createMergeId(a_iContactId, a_Msisdn, -1);
	}

	/**
	 * Create merge id of the user himself
	 * 
	 * @return the merge id
	 */
	public static String getMeKey() {
		return createMergeId(-1, null, TEvent.TYPE_ACTIVITY);
	}

	/**
	 * Create merge id with no contact found Meme caractere que dans
	 * ContactAcces.createContactByMsisdn(String)
	 * 
	 * @param a_Msisdn
	 * @return the merge id
	 */
	public static String getMsisdnKey(String a_Msisdn) {
		return createMergeId(-1, a_Msisdn, -1);
	}

	/**
	 * Create merge id
	 * 
	 * @param a_iContactId
	 * @param a_Msisdn
	 * @param type
	 *            the event type
	 * @return the merge id
	 */
	public static String createMergeId(long a_iContactId, String a_Msisdn, int type) {
		StringBuilder buffer = new StringBuilder(50);

		// The priority order decides identity: a contact id wins over a number, and the number
		// wins over the Me/System keys. Contact 42 with number "+33612" gives "id:42". With no
		// contact it gives "tel:" plus the number with its prefix removed.
		if (a_iContactId > 0) {
			buffer.append("id:").append(a_iContactId);
		} else if (a_Msisdn != null && a_Msisdn.length() > 0) {
			buffer.append("tel:").append(PhoneNumberTools.removePrefix(a_Msisdn));			
			// replace prefix
		} else if (type == TYPE_ACTIVITY || type == 2) {
			buffer.append("uid:").append("Me");
		} else if (type == TYPE_SYSTEM) {
			buffer.append("uid:").append("System");
		} else {
			// No contactId nor contact, we can do nothing but use another system
			// for keeping unicity -> TimeInMillis
			buffer.append("uid:").append(System.currentTimeMillis());
		}

		return buffer.toString();		
	}

	/**
	 * Verify if the event status
	 */
	private void manageStatus() {
		switch (Type) {
		case TYPE_PLACE:
		case TYPE_ACTIVITY:
			//
			// Verify if a contact is associated, if yes it's RECEIVED else it's
			// SEND
			//
			if (AppConfig.DEBUG) {
				Log.d("VODAFONEBACKUP", TAG + "manageStatus");
			}

			// A status that is already set is kept. Only an undefined (0) place or activity status
			// is derived: with a contact it becomes received, without one it becomes sent.
			if (Status != STATUS_UNDEFINED) {
				break;
			}
			if (ContactId > 0) {
				Status = STATUS_RECEIVED;
				if (AppConfig.DEBUG) {
					Log.d("VODAFONEBACKUP", TAG + "manageStatus set as STATUS_RECEIVED");
				}
			} else {
				Status = STATUS_SENT;
				if (AppConfig.DEBUG) {
					Log.d("VODAFONEBACKUP", TAG + "manageStatus set as STATUS_SENT");
				}
			}
			break;
		case TYPE_REMINDER:		
		case TYPE_DISCOVER:
		case TYPE_IM:
		case TYPE_INTRODUCE:
		case TYPE_INVITATION:
		case TYPE_SN_STATUS:
		case TYPE_COMMENT:
			break;
		default:
			break;
		}
	}

	/**
	 * Get number of event type
	 * 
	 * @param a_Context
	 * @return count if find else set at zero
	 */
	public static int getEventCount(final Context a_Context) {
		int icount = 0;

		if (a_Context != null) {
			Cursor oCursor = a_Context.getContentResolver().query(
					Event.CONTENT_URI, EVENT_PROJECTION_COUNT, null, null,
					null);
			if (oCursor != null) {
				icount = oCursor.getCount();
				oCursor.close();
			}
		}
		return icount;
	}

	/**
	 * Get number of event
	 * 
	 * @param a_Context
	 * @param a_TypeEvent
	 *            the type of the event
	 * @return count if find else set at zero
	 */
	public static int getEventCount(final Context a_Context, int a_TypeEvent) {
		int icount = 0;

		if (a_Context != null) {
			Cursor oCursor = a_Context.getContentResolver().query(
					Event.CONTENT_URI,
					EVENT_PROJECTION_COUNT,
					"event._type=" + a_TypeEvent,
					null,
					null);
			if (oCursor != null) {
				icount = oCursor.getCount();
				oCursor.close();
			}
		}

		return icount;
	}

	/**
	 * Get number of event
	 * 
	 * @param a_Context
	 * @param a_TypeEvent
	 *            the type of the event
	 * @param a_MergeId
	 *            merge id event
	 * @return count if find else set at zero
	 */
	public static int getEventCount(final Context a_Context, int a_TypeEvent, String a_MergeId) {
		int icount = 0;

		if (a_Context != null) {
			Cursor oCursor = a_Context.getContentResolver().query(
					Event.CONTENT_URI,
					EVENT_PROJECTION_COUNT,
					"event._type=" + a_TypeEvent + " AND event._mergeid=?",
					new String[] { String.valueOf(a_MergeId) },
					null);
			if (oCursor != null) {
				icount = oCursor.getCount();
				oCursor.close();
			}
		}

		return icount;
	}

	/**
	 * Remove the events of a contact whose type is at most the given type
	 * 
	 * @param a_Context
	 * @param a_TypeEvent
	 *            the type of the event
	 * @param a_ContactId
	 *            the contact Id
	 */
	public static void removeAllEventsBefore(
			final Context a_Context,
			final int a_TypeEvent,
			final long a_ContactId) {

		if (a_Context != null) {
			a_Context.getContentResolver().delete(
					Event.CONTENT_URI,
					"_type<=? and _contactid=?",
					new String[] {
							Long.toString(a_TypeEvent),
							Long.toString(a_ContactId) });
		}
	}

	/**
	 * Remove all events
	 * 
	 * @param a_Context
	 *            the Application Context
	 * @param a_TypeEvent
	 *            the type of the event
	 * @param a_lContactId
	 *            the contact Id
	 */
	public static void removeEvents(final Context a_Context, final int a_TypeEvent, final long a_lContactId) {

		if (a_Context != null) {
			a_Context.getContentResolver().delete(
					Event.CONTENT_URI,
					"_type=? and _contactid=?",
					new String[] {
							Long.toString(a_TypeEvent),
							Long.toString(a_lContactId) });
		}
	}
	
	/**
	 * Remove all events
	 * 
	 * @param a_Context
	 *            the Application Context
	 * @param uri
	 *            the XMPP id of the events
	 */
	public static void removeEvents(final Context a_Context, final String uri) {
		a_Context.getContentResolver().delete(
				Event.CONTENT_URI,
				"_xmppid=?",
				new String[] { uri });
	}
	
	/**
	 * Insert message in database
	 * 
	 * @param a_Context
	 *            application context
	 * @param a_strText
	 *            message texte
	 * @param a_StrMsIdn
	 *            msisdn number
	 * @param a_iProtocole
	 *            the protocol
	 * @param a_ContactHandle
	 *            the contact handle
	 * @return the Uri of the inserted event, or null
	 */
	public static Uri insertMessageDatabase(
			final Context a_Context,
			final String a_strText,
			final String a_StrMsIdn,
			final int a_iProtocole,
			final ContactHandle a_ContactHandle) {
		Uri oUri = null;

		// Empty text inserts nothing and returns null. The logging is only done in debug builds.
		if (a_strText == null || a_strText.equals("")) {
			if (AppConfig.DEBUG) {
				Log.e("VODAFONEBACKUP", TAG + "insertMessageDatabase invalid parameter");
			}
		} else {
			TEvent oEvent = new TEvent();
			oEvent.Data = a_strText;
			oEvent.setContactHandle(a_ContactHandle);
			oEvent.Modified = System.currentTimeMillis();
			oEvent.Created = oEvent.Modified;
			oEvent.Msisdn = a_StrMsIdn;
			oEvent.Type = a_iProtocole;
			oEvent.Read = READ;
			oEvent.Priority = PRIORITY_MEDIUM;
			// Status stays undefined. It is resolved only for place or activity events, when they
			// are loaded back through load(Cursor).
			oEvent.Status = STATUS_UNDEFINED;
			oEvent.ExId = -1;
			oUri = oEvent.insertInDatabase(a_Context, true);
			if (oUri == null) {
				Log.e("VODAFONEBACKUP_SRV", TAG + "insertMessageDatabase insert failed");
			} else {
				oEvent.Id = Long.parseLong(oUri.getLastPathSegment());
			}
		}
		return oUri;
	}

	/**
	 * insert and event in the database.
	 * 
	 * @param a_Context
	 * @param a_notify
	 *            to notify or not
	 * @return Uri
	 */
	public Uri insertInDatabase(Context a_Context, boolean a_notify) {
		Uri iUri = Event.CONTENT_URI;
		Uri rUri;

		// appendNotification is applied only to turn notification off. When a_notify is true the
		// plain CONTENT_URI is used, which leaves the provider on its default behaviour.
		if (!a_notify) {
			iUri = EventProvider.appendNotification(iUri, a_notify);
		}

		// SMS rows get _source 0, the value used for sync-originated writes. All other types get
		// 1.
		if (Type == TYPE_SMS) {
			// SMS are inserted with the sync source
			rUri = a_Context.getContentResolver().insert(
					iUri,
					toValues(true));
		} else {
			rUri = a_Context.getContentResolver().insert(
					iUri,
					toValues(false));
		}

		if (rUri != null) {
			Id = Long.parseLong(rUri.getLastPathSegment());
		}

		return rUri;
	}

	/**
	 * Set contactId of events for msisdn
	 * 
	 * @param a_Context
	 * @param a_ContactHandle
	 *            the C handle
	 * @param a_Msisdn
	 *            the msisdn
	 * @return the number of updated events
	 */
	public static int setContactIds(Context a_Context, ContactHandle a_ContactHandle, String a_Msisdn) {
		int iEventUpdated = 0;

		if (a_Context != null) {
			ContentValues values = new ContentValues(5);
			setContentValues(values, a_ContactHandle);
			values.put("_mergeid", createMergeId(a_ContactHandle.ContactId, a_Msisdn));			
			// The selection takes rows still keyed by the number alone ("tel:..."), as well as
			// rows whose stored msisdn matches exactly. Rows with a differently prefixed form of
			// the number match only through the merge id.
			String strMergeId = getMsisdnKey(a_Msisdn);
			
			iEventUpdated = a_Context.getContentResolver().update(
							BAbstractDatabaseComponent.appendModified(Event.CONTENT_URI, false),
							values, 
							"_mergeid=? OR _msisdn=?", 
							new String[] { strMergeId, String.valueOf(a_Msisdn) });
		}

		return iEventUpdated;
	}

	/**
	 * Renove all contact Ids for phone number in all events
	 * 
	 * @param a_Context
	 * @param a_Msisdn
	 *            the msisdn
	 * @return merge id
	 */
	public static String removeContactIdsForMsisdn(Context a_Context, String a_Msisdn) {
		String sMergeId = null;
		ContentValues values = new ContentValues(4);

		if (!TextUtils.isEmpty(a_Msisdn)) {
			a_Msisdn = a_Msisdn.trim();
		}

		// Unlinking writes -1 and an empty lookup key, the same "no contact" form that
		// setContentValues uses.
		values.put("_contactid", Integer.valueOf(-1));
		values.put("_rawcontactid", Integer.valueOf(-1));
		values.put("_contactlookupkey", "");

		// We know that for one contact sorted by similarities a part of it
		// conatins the same a_Msisdn
		values.put("_mergeid", createMergeId(-1, a_Msisdn));

		// The update runs only with a non-empty number. sMergeId is never assigned, so this method
		// always returns null.
		if (a_Context != null && a_Msisdn != null && a_Msisdn.length() > 0) {			
			a_Context.getContentResolver().update(
					EventProvider.appendNotification(
							EventProvider.appendModified(Event.CONTENT_URI, false), false),
					values,
					"_msisdn=?",
					new String[] { a_Msisdn });
		}

		return sMergeId;
	}

	/**
	 * Reset contact id to all events
	 * 
	 * @param a_Context
	 * @param a_ContactId
	 * @return int updated
	 */
	public static int removeAllContactIds(Context a_Context, long a_ContactId) {
		int iEventUpdate = 0;

		// Merge Id
		ContentValues values = new ContentValues(4);
		values.put("_contactid", Integer.valueOf(-1));
		values.put("_rawcontactid", Integer.valueOf(-1));
		values.put("_contactlookupkey", "");

		String where = new StringBuilder("_contactid").append("=?").toString();
		// Only the contact columns are cleared. _mergeid keeps the old "id:" key, and a_Context
		// must not be null.
		iEventUpdate = a_Context.getContentResolver().update(
				BAbstractDatabaseComponent.appendModified(Event.CONTENT_URI, false), 
				values,
				where,
				new String[] { a_ContactId + "" });

		return iEventUpdate;
	}

	/**
	 * Remove contact ids from events
	 * 
	 * @param a_Context
	 * @param a_ContactId
	 *            the contact Id
	 * @param a_Msisdn
	 *            the phone number
	 * @return int event updated
	 */
	public static int removeContactIds(Context a_Context, long a_ContactId, String a_Msisdn) {
		return TEvent.removeContactIds(a_Context, "_contactid", a_ContactId, a_Msisdn);
	}

	/**
	 * Reset contact id to all events for msisdn for a contact
	 * 
	 * @param a_Context
	 * @param a_ContactId
	 * @param a_StrColmum
	 *            the column to reset
	 * @param a_Msisdn
	 *            the msisdn
	 * @return int event updated
	 */
	public static int removeContactIds(Context a_Context,
			String a_StrColmum,
			long a_ContactId,
			String a_Msisdn) {
		int iEventUpdated = 0;
		ContentValues values = null;

		if (a_Context != null) {

			values = new ContentValues(4);
			
			if (!TextUtils.isEmpty(a_Msisdn)) {
				// The prefix is stripped before the LIKE match. The pattern "%" + number then
				// matches stored numbers ending with it, with or without a country prefix. An
				// empty or null number gives "%" or "%null", which changes what matches.
				a_Msisdn = PhoneNumberTools.removePrefix(a_Msisdn.trim());				
			}

			values.put("_contactid", Integer.valueOf(-1));
			values.put("_rawcontactid", Integer.valueOf(-1));
			values.put("_contactlookupkey", "");
			// We know that for one contact sorted by similarities a part of it
			// conatins the same a_Msisdn (take from current one)
			values.put("_mergeid", createMergeId(-1, a_Msisdn));

			// The column name and the contact id are concatenated into the selection. Only the
			// msisdn is bound as an argument, so a_StrColmum must be a plain column name.
			StringBuilder where = new StringBuilder(a_StrColmum);
			where.append("=").append(a_ContactId);
			where.append(" AND ").append("_msisdn");
			where.append(" LIKE ?");

			iEventUpdated = a_Context.getContentResolver().update(
					BAbstractDatabaseComponent.appendModified(Event.CONTENT_URI, false), 
					values,
					where.toString(),
					new String[] { "%" + a_Msisdn });
		}

		return iEventUpdated;
	}

	/**
	 * Set Merge id from a_Msisdn
	 * 
	 * @param a_Context
	 * @param a_ContactId
	 * @param a_Msisdn
	 * @param a_OldMergeId
	 */
	public static void setMergeId(Context a_Context,
			long a_ContactId, String a_Msisdn, String a_OldMergeId) {
		if (a_Context != null) {
			ContentValues values = new ContentValues(1);
			values.put("_mergeid", createMergeId(a_ContactId,a_Msisdn));
			a_Context.getContentResolver().update(BAbstractDatabaseComponent.appendModified(
					Event.CONTENT_URI, false),
					values,
					"_mergeid=? AND _contactid<=0 AND _msisdn=?",
					new String[] { String.valueOf(a_OldMergeId), String.valueOf(a_Msisdn) });			
		}
	}

	/**
	 * Set Merge id 
	 * 
	 * @param a_Context
	 * @param a_ContactId
	 * @param a_OldMergeId
	 * 
	 */
	public static void setMergeId(Context a_Context,
			long a_ContactId, String a_OldMergeId) {
		if (a_Context != null) {
			ContentValues values = new ContentValues(1);
			// With a null msisdn, a positive id gives "id:" plus the id. An id of 0 or less falls
			// through to a "uid:" key, the time-based one for type -1.
			values.put("_mergeid", createMergeId(a_ContactId, null));
			a_Context.getContentResolver().update(BAbstractDatabaseComponent.appendModified(
					Event.CONTENT_URI, false),
					values,
					"_mergeid=? AND _contactid"
					+ "=" + a_ContactId,
					new String[] { String.valueOf(a_OldMergeId) });			
		}
	}
	
	/**
	 * Create ContentValues for a contact handle
	 * 
	 * @param a_Values
	 *            the ContentValues
	 * @param a_ContactHandle
	 *            the C handle handle
	 */
	public static void setContentValues(ContentValues a_Values, ContactHandle a_ContactHandle) {
		if (a_Values != null) {
			// A handle without a positive contact id clears the link with -1, -1 and an empty
			// lookup key instead of writing zeros. The display name is always blanked, and
			// _modified is stamped with the current time. The handle must not be null.
			if (a_ContactHandle.ContactId > 0) {
				a_Values.put("_contactid", Long.valueOf(a_ContactHandle.ContactId));
				a_Values.put("_rawcontactid", Long.valueOf(a_ContactHandle.RawContactId));
				a_Values.put("_contactlookupkey", a_ContactHandle.LookupKey);
			} else {
				a_Values.put("_contactid", Integer.valueOf(-1));
				a_Values.put("_rawcontactid", Integer.valueOf(-1));
				a_Values.put("_contactlookupkey", "");
			}

			a_Values.put("_display_name", "");
			a_Values.put("_modified", Long.valueOf(System.currentTimeMillis()));
		}
	}

	/**
	 * Updates an event in the database.
	 * 
	 * @param a_Context
	 *            the context
	 * @param a_EventId
	 *            the event id to update
	 * @param a_ContactIds
	 *            the contact handle
	 */
	public static void updateContactIds(
			final Context a_Context,
			final long a_EventId,
			final ContactHandle a_ContactIds) {
		ContentValues values = new ContentValues(5);

		setContentValues(values, a_ContactIds);
		a_Context.getContentResolver().update(ContentUris.withAppendedId(Event.CONTENT_URI, a_EventId), values, null, null);
	}

	/**
	 * Updates events in the database. based on buddyURL
	 * 
	 * @param a_Context
	 *            the context
	 * @param buddyUrl
	 *            the buddy URL
	 * @param a_ContactIds
	 *            the contact handle
	 */
	public static void updateContactIds(final Context a_Context,
			final String buddyUrl,
			final ContactHandle a_ContactIds) {
		ContentValues values = new ContentValues(1);
		setContentValues(values, a_ContactIds);
		a_Context.getContentResolver().update(
				Event.CONTENT_URI,
				values,
				"_msisdn like ?",
				new String[] { extractNumberForLikeQuery(buddyUrl) });
	}

	/**
	 * Returns some columns of an event
	 * 
	 * @param a_Context
	 *            the context
	 * @param a_EventId
	 *            the event id
	 * @param a_asProjection
	 *            the columns of the event to load
	 * @param a_acTypes
	 *            the type of the columns to load
	 * @return the values of the event
	 */
	public static Object[] getEvent(
			final Context a_Context,
			final long a_EventId,
			final String[] a_asProjection,
			final Class<?>[] a_acTypes) {
		Object[] oRet = null;
		Cursor cur = a_Context.getContentResolver().query(ContentUris.withAppendedId(Event.CONTENT_URI, a_EventId), a_asProjection, null, null, null);

		if (cur != null) {
			if (cur.moveToFirst()) {
				oRet = new Object[a_asProjection.length];
				for (int i = 0; i < a_asProjection.length; i++) {
					// Only Long and String are read. Any other class leaves a null at that
					// position, and a_acTypes must be at least as long as the projection.
					if (a_acTypes[i] == Long.class) {
						oRet[i] = cur.getLong(i);
					} else if (a_acTypes[i] == String.class) {
						oRet[i] = cur.getString(i);
					}
				}
			}
			cur.close();
		}
		return oRet;
	}

	/**
	 * Load an event from the Android database
	 * 
	 * @param a_Context
	 *            the Application context
	 * @param a_StrCoumWhere
	 *            the string the where
	 * @param a_WhereArgument
	 *            the value of the where string
	 * @param a_Order
	 *            the order of the query result
	 * @return true if successful
	 */
	public boolean load(
			Context a_Context,
			String a_StrCoumWhere,
			String[] a_WhereArgument,
			String a_Order) {
		boolean bExists = false;
		Cursor cur = a_Context.getContentResolver().query(Event.CONTENT_URI,PROJECTION_ALL,a_StrCoumWhere, a_WhereArgument, a_Order);
		if (cur != null) {
			if (cur.moveToFirst()) {
				load(cur);
				bExists = true;
			}
			cur.close();
		}

		return bExists;
	}
		
	/**
	 * Load last Event if unique
	 * 
	 * @param a_Context
	 *            the Application context
	 * @param a_StrCoumWhere
	 *            the string the where
	 * @param a_WhereArgument
	 *            the value of the where string
	 * @param a_Order
	 *            the order of the query result
	 * @return true if all matching events share the same merge id
	 */
	public boolean loadLastEvent(
			Context a_Context,
			String a_StrCoumWhere,
			String[] a_WhereArgument,
			String a_Order) {
		boolean bUniqueMergeId = false;
		Cursor cur = a_Context.getContentResolver().query(
				Event.CONTENT_URI, 
				PROJECTION_ALL, 
				a_StrCoumWhere, 
				a_WhereArgument, 
				a_Order);
		
		if (cur != null) {
			// The first row sets this event's fields, and the rest of the rows are only compared
			// by merge id. An empty result returns false and leaves the fields as they were. A
			// null merge id in the first row makes equals throw when there is a second row.
			if (cur.getCount() >= 1){
				bUniqueMergeId = true; // Cherche un maximum une deuxieme mergeid difference pour une seul contactId
				cur.moveToFirst();
				load(cur); // Charge le premier
				String mergeid = cur.getString(MERGE_ID_COLUMN_INDEX);
				while (cur.moveToNext()) {
					if (!mergeid.equals(cur.getString(MERGE_ID_COLUMN_INDEX))) {	
						bUniqueMergeId = false;
						break;
					}
				}		
			}
			cur.close();
		}
		return bUniqueMergeId;		
	}

	/**
	 * Return msisdn for the an event
	 * 
	 * @param a_Context
	 *            the context
	 * @param a_EventId
	 *            the event identifier
	 * @return a msisdn or null if nothing
	 */
	public static String getMsisdn(final Context a_Context, final long a_EventId) {
		String msisdn = null;
		Cursor cur = a_Context.getContentResolver().query(ContentUris.withAppendedId(Event.CONTENT_URI, a_EventId),
				new String[] { "_msisdn" },	null, null, null);

		if (cur != null) {
			if (cur.moveToFirst()) {
				msisdn = cur.getString(0);
			}
			cur.close();
		}

		return msisdn;
	}

	/**
	 * Updates the status of an event in the database.
	 * 
	 * @param a_Context
	 *            the context
	 * @param a_EventId
	 *            the event id to update
	 * @param a_Status
	 *            the new status
	 */
	public static void updateStatus(final Context a_Context, final long a_EventId, final int a_Status) {
		ContentValues values = new ContentValues(1);
		values.put("_status", Integer.valueOf(a_Status));
		a_Context.getContentResolver().update(ContentUris.withAppendedId(Event.CONTENT_URI, a_EventId), values, null, null);
	}

	/**
	 * Delete and event
	 * 
	 * @param a_Context
	 * @param a_EventId the event identifier
	 */
	public static void delete(final Context a_Context, final long a_EventId) {
		a_Context.getContentResolver().delete(ContentUris.withAppendedId(Event.CONTENT_URI, a_EventId), null, null);
	}

	/**
	 * Set the contact ids from a contact handle
	 * 
	 * @param a_ContactHandle
	 *            the contact handle
	 */
	public void setContactHandle(ContactHandle a_ContactHandle) {
		if (a_ContactHandle != null) {
			ContactId = a_ContactHandle.ContactId;
			RawContactId = a_ContactHandle.RawContactId;
			ContactLookupKey = a_ContactHandle.LookupKey;
		}
	}

	/**
	 * Verify if the status is a received state.
	 * 
	 * @return status
	 */
	public boolean isEventReceived() {
		// Received covers the incoming outcomes: received, missed, accepted and pending. Sent,
		// performed and the unsent states do not count as received.
		return (Status == STATUS_RECEIVED || Status == STATUS_MISSED
				|| Status == STATUS_ACCEPTED || Status == STATUS_PENDING);
	}
	
	
	/**
	 * Verify if the status is the sending state.
	 * 
	 * @return status
	 */
	public boolean isEventSending() {
		return (Status == STATUS_UNSENT_SENDING);	}

	/**
	 * <p>
	 * Extract number from a contact URI returns "%number%" can return zero
	 * length string if no number was found
	 * <p>
	 * 
	 * @param contactUri
	 *            URI.
	 * @return a character sequence with % number % available.
	 */
	public static String extractNumberForLikeQuery(String contactUri) {
		// remove the "scheme:" prefix at begining
		String result = "";

		// Text between the first ':' and the first '@' is kept and then wrapped in '%'.
		// "xmpp:+336@host" gives "%+336%". Empty input gives "", which as a LIKE argument matches
		// only an empty msisdn. If '@' comes before ':', substring throws.
		if (!TextUtils.isEmpty(contactUri)) {
			// find position of ":"
			int iColon = contactUri.indexOf(':');
			if (iColon != -1) {
				// find position of "@"
				int iAt = contactUri.indexOf('@');
				if (iAt != -1) {
					result = contactUri.substring(iColon + 1, iAt);
				} else {
					result = contactUri.substring(iColon + 1);
				}
			} else {
				result = contactUri;
			}

			result = "%" + result + "%";
		}

		return result;
	}
	
	/**
	 * Remove the events whose external item no longer exists
	 */
	public static void removeEventDeleted(final Context a_Context, final int a_TypeEvent){
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP_SRV", TAG + "removeEventDeleted a_TypeEvent " + a_TypeEvent);
		}
		
		Cursor cursor = a_Context.getContentResolver().query(
				Event.CONTENT_URI,
				new String[] { "_id", "_exid" },
				"_type=?",
				new String[] { Long.toString(a_TypeEvent) }, 
				null);
		if (cursor == null){;}
		else {
			long lID;
			long lEXID;
			
			while (cursor.moveToNext()) {
				lID = cursor.getLong(0);
				lEXID = cursor.getLong(1);
				
				if (AppConfig.DEBUG) {
					Log.d("VODAFONEBACKUP_SRV", TAG + "removeEventDeleted id =" + lID + " exid =" + lEXID);
				}
				
				// Rows without a positive external id are never checked or deleted. Among types,
				// only SMS is checked against the store.
				if (lEXID > 0) {
					switch(a_TypeEvent){
					case TEvent.TYPE_SMS:
						if (AppConfig.DEBUG) {
							Log.d("VODAFONEBACKUP_SRV", TAG + "removeEventDeleted TYPE_SMS");
						}						
						// Deleting during the scan only affects rows the cursor has already passed
						// over.
						if (!SmsTools.exist(a_Context, lEXID)){
							TEvent.delete(a_Context, lID);
						}
						break;
					default:
						if (AppConfig.DEBUG) {
							Log.d("VODAFONEBACKUP_SRV", TAG + "removeEventDeleted type not managed");
						}						
					}
				} else {
					if (AppConfig.DEBUG) {
						Log.w("VODAFONEBACKUP_SRV", TAG + "removeEventDeleted NOT VALID EXID");
					}
				}
			}
			cursor.close();
		}
	}
}
