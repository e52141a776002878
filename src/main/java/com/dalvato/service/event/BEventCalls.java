/*
 * Imports the device call log into events. open with saved settings loads the date of the newest
 * call already seen, imports every later call as the initial pass, and registers the change
 * observer on the call log so later changes re-enter through refreshEvent. open with a start date
 * imports calls after or up to that date without moving the stored bound. Each imported row
 * becomes a TEvent inserted into the database, and saveSettings persists the bound under
 * SETTINGS_CALL_LAST_REFRESH.
 */
package com.dalvato.service.event;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.CallLog;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactHandle;
import com.dalvato.tools.Utils;

/**
 * Calls.
 */
public class BEventCalls extends BAbstractEvent {

	private static final String TAG = "BEventCalls - ";
	/**
	 * Hidden number
	 */
	public static final String MSISDN_HIDDEN = "-2";
	/**
	 * Unknown number
	 */
	public static final String MSISDN_UNKNOWN = "-1";

	/**
	 * Call log DATE, in milliseconds, of the newest row read by a default-bound refresh; such
	 * refreshes fetch only rows after it.
	 */
	protected long mLastCallRefreshDate;

	/**
	 * Settings for refresh call log.
	 */
	public static final String SETTINGS_CALL_LAST_REFRESH = "LastCallRefreshDate";

	/**
	 * Each *_COLUMN_INDEX below is a position in this array, so reordering the array requires
	 * changing them too.
	 */
	private static final String[] CALL_LOGS_PROJECTION = new String[] {
			CallLog.Calls._ID,
			CallLog.Calls.DATE,
			CallLog.Calls.NUMBER,
			CallLog.Calls.TYPE,
			CallLog.Calls.DURATION,
			CallLog.Calls.NEW };

	// Indexes
	private static final int DATE_COLUMN_INDEX = 1;
	private static final int NUMBER_COLUMN_INDEX = 2;
	private static final int TYPE_COLUMN_INDEX = 3;
	private static final int DURATION_COLUMN_INDEX = 4;
	private static final int NEW_COLUMN_INDEX = 5;

	/**
	 * Constructor.
	 *
	 * @param a_Context
	 * @param a_Manager
	 * @param a_bObserver
	 */
	public BEventCalls(final Context a_Context, final BEventsManager.INewEvent a_Manager, final boolean a_bObserver, final boolean bNormalizedMsisdnOnly, final boolean a_CheckItemDeleted,
			final String a_ArrayListOriginatorFilter) {
		super(a_Context, a_Manager, a_bObserver, bNormalizedMsisdnOnly, a_CheckItemDeleted, a_ArrayListOriginatorFilter);
	}

	public BEventCalls(final Context a_Context) {
		super(a_Context);
	}

	@Override
	public void open(final SharedPreferences a_Settings) {
		super.open(a_Settings);

		// Defaults to 0 when nothing is saved, so the first open imports the whole call log.
		mLastCallRefreshDate = a_Settings.getLong(SETTINGS_CALL_LAST_REFRESH, 0);
		if (AppConfig.DEBUG)
			Log.d("VODAFONEBACKUP_SRV", TAG + "open, " + mLastCallRefreshDate);
		checkDeletedItems();
		// The initial pass runs before the observer is registered; bInitialProcess true marks
		// missed calls unread and suppresses the incoming-call handling.
		refreshCall(mContext, true);
		if (mEventObserver != null) {
			final ContentResolver oRes = mContext.getContentResolver();
			// notifyForDescendants true also reports changes to URIs below the call log table URI.
			oRes.registerContentObserver(CallLog.Calls.CONTENT_URI, true, mEventObserver);
			mEventObserverRegistered = true;
		}
		mCheckDeletedEventObserverRegistered = false;
		mCheckDeletedEventObserver = null;

	}

	@Override
	public void open(final long a_StartDate, final boolean a_Older) {
		if (AppConfig.DEBUG)
			Log.d("VODAFONEBACKUP_SRV", TAG + "open," + " a_StartDate " + a_StartDate + " a_Older " + a_Older);
		super.open(a_StartDate, a_Older);
		checkDeletedItems();
		// An explicit start date is not -1, so the stored bound is left unchanged; no observer is
		// registered here.
		refreshCall(mContext, true, a_StartDate, a_Older);
	}

	@Override
	public void close() {
		super.close();
	}

	@Override
	protected void saveSettings(final SharedPreferences.Editor editor) {
		editor.putLong(SETTINGS_CALL_LAST_REFRESH, mLastCallRefreshDate);
	}

	@Override
	protected int refreshEvent(final Context a_Context, boolean bInitialProcess) {
		checkDeletedItems();
		return refreshCall(a_Context, bInitialProcess);
	}

	private int refreshCall(Context a_Context, boolean bInitialProcess) {
		// -1 means use the stored bound, and false selects calls newer than it.
		return refreshCall(a_Context, bInitialProcess, -1, false);
	}

	private int refreshCall(Context a_Context, boolean bInitialProcess, final long a_StartDate, final boolean a_Older) {
		long modified = mLastCallRefreshDate;
		int newEvent = 0;
		String msisdn;
		boolean bNotify = false;
		if (AppConfig.DEBUG)
			Log.d("VODAFONEBACKUP_SRV", TAG + "refreshCall");
		String selection;
		// With bound 1000, a normal run takes DATE > 1000 and an older run takes DATE <= 1000.
		if (!a_Older) {
			selection = CallLog.Calls.DATE + ">?";
		} else {
			selection = CallLog.Calls.DATE + "<=?";
		}
		String[] selectionArgs;
		if (a_StartDate == -1) {
			selectionArgs = new String[] { Long.toString(mLastCallRefreshDate) };
		} else {
			selectionArgs = new String[] { Long.toString(a_StartDate) };
		}

		if (AppConfig.DEBUG)
			Log.d("VODAFONEBACKUP_SRV", TAG + "refreshCall selection = " + selection + " selectionArgs = " + selectionArgs.toString());

		// Ascending date order makes modified end at the latest date read, which then becomes the
		// new bound.
		final Cursor cursor = a_Context.getContentResolver().query(CallLog.Calls.CONTENT_URI, CALL_LOGS_PROJECTION, selection, selectionArgs, CallLog.Calls.DATE + " ASC");
		if (cursor != null) {
			if (mIManager != null) {
				mIManager.onImportStart(cursor.getCount());
			}

			while (cursor.moveToNext()) {
				msisdn = cursor.getString(NUMBER_COLUMN_INDEX);
				// Taken before the skip checks, so skipped rows still advance the bound.
				modified = cursor.getLong(DATE_COLUMN_INDEX);

				// When only normalized numbers are wanted, numbers that look like e-mail addresses
				// are skipped.
				if (mNormalizedMsisdnOnly && Utils.isEmailAdr(msisdn)) {
					Log.e("VODAFONEBACKUP_SRV", TAG + "refreshCall skip this item due to msisdn = " + msisdn);
					continue;
				}

				if (filterItem(msisdn)) {
					continue;
				}

				final int type = cursor.getInt(TYPE_COLUMN_INDEX);
				final long duration = cursor.getLong(DURATION_COLUMN_INDEX);
				final ContactHandle contactHandle = mContactAccess.getContactHandleWithPhoneNumber(msisdn);

				final TEvent oEvent = new TEvent();
				// Call event
				oEvent.Type = 100;
				final int iNew = cursor.getInt(NEW_COLUMN_INDEX);
				oEvent.Read = iNew > 0 ? 1 : 0;
				// Each branch sets Read itself: missed calls get 0 on the initial pass and 1
				// afterwards, every other call gets 0.
				if (type == CallLog.Calls.MISSED_TYPE) {
					oEvent.Status = 3;
					if (bInitialProcess) {
						oEvent.Read = 0;
					} else {
						oEvent.Read = 1;
					}
				} else if (type == CallLog.Calls.INCOMING_TYPE) {
					oEvent.Status = 1;
					oEvent.Read = 0;
				} else {
					oEvent.Status = 4;
					oEvent.Read = 0;
				}

				oEvent.Priority = 3;
				oEvent.ContactId = contactHandle.ContactId;
				oEvent.RawContactId = contactHandle.RawContactId;
				oEvent.ContactLookupKey = contactHandle.LookupKey;
				oEvent.Msisdn = msisdn;
				oEvent.Modified = modified;
				oEvent.Begin = modified;
				oEvent.Created = modified;
				oEvent.LParam = duration;
				oEvent.sMergeId = TEvent.createMergeId(contactHandle.ContactId, msisdn);

				// notify only the last insert
				if (cursor.isLast()) {
					bNotify = true;
					if (AppConfig.DEBUG)
						Log.d("VODAFONEBACKUP_SRV", TAG + "refreshCall set the notification");
				}
				oEvent.insertInDatabase(mContext, bNotify);

				// Both alerts need a known contact, the NEW flag set, a non-initial pass and a
				// manager; incoming calls qualify only with zero duration.
				if (type == CallLog.Calls.MISSED_TYPE && contactHandle.ContactId > 0 && iNew > 0 && !bInitialProcess && mIManager != null) {
					// New missed call from a known contact
					mIManager.manageIncomingProcess(contactHandle, msisdn);
				}

				if (type == CallLog.Calls.INCOMING_TYPE &&
						duration == 0 && contactHandle.ContactId > 0 && iNew > 0 && !bInitialProcess && mIManager != null) {
					// New incoming call with no duration from a known contact
					mIManager.manageIncomingProcess(contactHandle, msisdn);
				}

				// Skipped rows give no progress step, so the steps can total less than the count
				// passed to onImportStart.
				if (mIManager != null) {
					mIManager.onProgress(1);
					if (contactHandle.RawContactId > 0) {
						mIManager.increaseNumberofConversation(contactHandle);
					}
				}

				// Counts inserted rows only; refreshEvent returns this, and the observer updates
				// the UI when it is positive.
				++newEvent;
			}
			cursor.close();
		}
		// The stored bound moves only for default-bound runs, and never backwards. When no rows
		// are found, modified keeps the stored bound, so the bound stays where it is.
		if (a_StartDate == -1) {
			if (modified > mLastCallRefreshDate) {
				mLastCallRefreshDate = modified;
			}
		}
		return newEvent;
	}

	@Override
	protected void checkDeletedItems() {
		// Only logs; calls have no deletion check.
		if (mCheckItemDeleted) {
			if (AppConfig.DEBUG)
				Log.d("VODAFONEBACKUP_SRV", TAG + "checkDeletedItems" + " NOT Implemented for call");
		}
	}
}
