package com.dalvato.service.event;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactHandle;
import com.dalvato.tools.SmsTools;

/**
 * Imports the inbox and sent sms into the event log
 * 
 */
public class BEventSms extends BAbstractEvent
{
	private static final String TAG = "BEventSms - ";

	public static final String SETTINGS_INBOX_LAST_REFRESH = "LastInboxRefreshDate";

	public static final String SETTINGS_SENT_LAST_REFRESH = "LastSentRefreshDate";

	/**
	 * Date of the newest inbox SMS imported by an incremental refresh. It is 0 until the first
	 * import, so the first run fetches the whole inbox.
	 */
	protected long mLastInboxRefreshDate;

	protected long mLastSentRefreshDate;

	private boolean mSyncAfterImport;

	/**
	 * 
	 * @param a_Context
	 */
	@SuppressWarnings("nls")
	public BEventSms(Context a_Context, BEventsManager.INewEvent a_Manager, boolean a_bObserver, boolean bNormalizedMsisdnOnly, boolean a_SyncAfterImport, boolean a_CheckItemDeleted, String a_ArrayListOriginatorFilter)
	{
		// The observer flag, msisdn normalization, deleted-item check and originator filter are
		// all handled by the base class. Only the sync-after-import switch is kept here.
		super(a_Context, a_Manager, a_bObserver, bNormalizedMsisdnOnly, a_CheckItemDeleted, a_ArrayListOriginatorFilter);
		mSyncAfterImport = a_SyncAfterImport;
	}

	/**
	 * 
	 * @param a_Context
	 */
	@SuppressWarnings("nls")
	public BEventSms(Context a_Context)
	{
		// This constructor leaves mSyncAfterImport false, so an import built this way never calls
		// updateUI.
		super(a_Context);

	}

	/**
	 * @param a_Settings
	 */
	@SuppressWarnings("nls")
	public void open(SharedPreferences a_Settings)
	{
		super.open(a_Settings);

		// A missing key gives 0, which makes the next refresh import every SMS in that box.
		mLastInboxRefreshDate = a_Settings.getLong(SETTINGS_INBOX_LAST_REFRESH, 0);
		mLastSentRefreshDate = a_Settings.getLong(SETTINGS_SENT_LAST_REFRESH, 0);

		if (AppConfig.DEBUG)
		{
			Log.d("ADDRESSBOOK_SRV", TAG + "open, " + mLastInboxRefreshDate + "/" + mLastSentRefreshDate);
		}
		// Purging deleted SMS events comes before the import. Otherwise stale events and newly
		// inserted ones would sit side by side until the next check.
		checkDeletedItems();
		
		int newEvents = refreshInboxSms(mContext);

		if (mIManager != null)
			mIManager.onImportStep();

		newEvents += refreshSentSms(mContext);
		
		// The observers are registered only after both boxes have been imported, so changes made
		// during the first import do not set off a refresh at the same time.
		if (mEventObserver != null)
		{
			mContext.getContentResolver().registerContentObserver(SmsTools.SMS_URI, true, mEventObserver);
			mEventObserverRegistered = true;
		}

		if (mCheckDeletedEventObserver != null)
		{
			mContext.getContentResolver().registerContentObserver(SmsTools.SMS_CONVERSATION_URI, true, mCheckDeletedEventObserver);
			mCheckDeletedEventObserverRegistered = true;
		}

		//launch sync at the end of the import ONLY if the setting sync import is set.
		if (mSyncAfterImport && newEvents > 0 && mIManager != null)
		{
			if (AppConfig.DEBUG)
				Log.d("ADDRESSBOOK_SRV", TAG+"import finished, launching sync if enabled");
			mIManager.updateUI();
		}
	}

	/**
	 * 
	 * @param a_StartDate
	 * @param a_Older
	 */
	@SuppressWarnings("nls")
	@Override
	public void open(long a_StartDate, boolean a_Older)
	{
		super.open(a_StartDate, a_Older);

		if (AppConfig.DEBUG)
			Log.d("ADDRESSBOOK_SRV", TAG + "open, a_StartDate " + a_StartDate + " a_Older " + a_Older);
		
		checkDeletedItems();

		// An explicit start date queries one window of the boxes. It never moves the stored
		// watermarks and never registers observers.
		int newEvents = refreshInboxSms(mContext, a_StartDate, a_Older);

		if (mIManager != null)
			mIManager.onImportStep();

		newEvents += refreshSentSms(mContext, a_StartDate, a_Older);

		//launch sync at the end of the import ONLY if the setting sync import is set.
		if (mSyncAfterImport && newEvents > 0 && mIManager != null)
		{
			if (AppConfig.DEBUG)
				Log.d("ADDRESSBOOK_SRV", TAG+"import finished, launching sync if enabled");
			mIManager.updateUI();
		}
	}

	/**
	 * stop and release observer
	 * 
	 * @see com.dalvato.service.event.BAbstractEvent#close()
	 */
	@Override
	public void close()
	{
		super.close();
	}

	/**
	 */
	@SuppressWarnings("nls")
	@Override
	public void saveSettings(SharedPreferences.Editor a_Editor)
	{
		// Only the two watermarks are written here. The caller owns the editor and the commit.
		a_Editor.putLong(SETTINGS_INBOX_LAST_REFRESH, mLastInboxRefreshDate);
		a_Editor.putLong(SETTINGS_SENT_LAST_REFRESH, mLastSentRefreshDate);
	}

	/**
	 * @see com.dalvato.service.event.BAbstractEvent#refreshEvent(android.content.Context, boolean)
	 */
	@SuppressWarnings("nls")
	protected int refreshEvent(Context a_Context, boolean bInitialProcess)
	{
		checkDeletedItems();
		int newEvents = refreshInboxSms(mContext);

		newEvents += refreshSentSms(mContext);

		return newEvents;
	}

	/**
	 * 
	 * @param a_Context
	 */
	private int refreshSentSms(Context a_Context)
	{
		// A start date of -1 means an incremental refresh from mLastSentRefreshDate. Only this
		// mode advances that date.
		return refreshSentSms(a_Context, -1, false);
	}

	/**
	 * 
	 * @param a_Context
	 * @param a_StartDate
	 * @param a_Older
	 */
	@SuppressWarnings("nls")
	private int refreshSentSms(Context a_Context, long a_StartDate, boolean a_Older)
	{
		Cursor cursor;
		int newEvent = 0;
		// The value stays at the current time only when the cursor is empty. Every row then
		// overwrites it with the SMS date, so after the loop it holds the date of the last row.
		long modified = System.currentTimeMillis();
		boolean bNotify = false;
		if (AppConfig.DEBUG)
		{
			Log.d("ADDRESSBOOK_SRV", TAG + "refreshSentSms");
		}

		//SECTION SEARCH SMS
		if(a_StartDate == -1)
		{
			cursor = SmsTools.searchSentByDate(a_Context, mLastSentRefreshDate);
		}
		else
		{
			cursor = SmsTools.searchSentByDate(a_Context, a_StartDate, a_Older);
		}

		if (cursor == null)
		{
			if (AppConfig.DEBUG)
			{
				Log.d("ADDRESSBOOK_SRV", TAG + "refreshSentSms cursor is null");
			}
		}
		else 
		{
			if(mIManager != null)
			{
				mIManager.onImportSent(cursor.getCount());
			}
			//SECTION ADD TO THE LOG
			while (cursor.moveToNext())
			{
				// get the phone number associated with the sms.
				String msisdn = cursor.getString(2);
				// This date is taken before the filter check, so filtered messages still move the
				// watermark forward and are not fetched again.
				modified = cursor.getLong(3);
				//check if we manage this msisdn. if true, dont add it to our log
				if(!filterItem(msisdn))
				{
					ContactHandle contactHandle = mContactAccess.getContactHandleWithPhoneNumber(msisdn);

					TEvent oEvent = new TEvent();
					// Outgoing SMS are stored as read with status 2. The inbox path uses status 1,
					// and its read flag depends on the SMS.
					oEvent.Type = 101;
					oEvent.Read = 0;
					oEvent.Status = 2;
					oEvent.Priority = 3;
					oEvent.ContactId = contactHandle.ContactId;
					oEvent.RawContactId = contactHandle.RawContactId;
					oEvent.ContactLookupKey = contactHandle.LookupKey;
					oEvent.Msisdn = msisdn;
					oEvent.Begin = modified;
					// store the sms body
					oEvent.Data = cursor.getString(6);

					oEvent.Modified = modified;
					oEvent.Created = modified;
					oEvent.sMergeId = TEvent.createMergeId(contactHandle.ContactId, msisdn);
					oEvent.ExId = cursor.getLong(0);

					// Notification is requested only for the insert of the last row. A bulk import
					// then notifies once instead of once per message. If the last row is filtered
					// out, no insert in this batch notifies.
					if (cursor.isLast())
					{
						bNotify = true;
						if (AppConfig.DEBUG)
							Log.d("ADDRESSBOOK_SRV", TAG + "refreshSentSms set the notification");
					}
					
					oEvent.insertInDatabase(mContext, bNotify);					

					newEvent++;

					if(mIManager != null)
					{
						mIManager.onProgress(1);
						// Only numbers that match a contact are counted as conversations. An
						// unknown number gives a ContactId of 0 or less.
						if (contactHandle.ContactId > 0)
						{
							mIManager.increaseNumberofConversation(contactHandle);
						}
					}
				}
			}

			cursor.close();
			
			// store date of last fetched sms only if no starting date set.
			if (a_StartDate == -1 && modified > mLastSentRefreshDate)
				mLastSentRefreshDate = modified;
		}

		return newEvent;
	}

	/**
	 * 
	 * @param a_Context
	 */
	private int refreshInboxSms(Context a_Context)
	{
		return refreshInboxSms(a_Context, -1, false);
	}

	/**
	 * 
	 * @param a_Context
	 * @param a_StartDate
	 * @param a_Older
	 */
	@SuppressWarnings("nls")
	private int refreshInboxSms(Context a_Context, long a_StartDate, boolean a_Older)
	{
		Cursor cursor;
		int newEvent = 0;
		int iRead;
		long modified = System.currentTimeMillis();
		boolean bNotify = false;
		if (AppConfig.DEBUG)
		{
			Log.d("ADDRESSBOOK_SRV", TAG + "refreshInboxSms");
		}

		//SECTION SEARCH SMS
		if(a_StartDate == -1)
		{
			cursor = SmsTools.searchInboxByDate(a_Context, mLastInboxRefreshDate);
		}
		else
		{
			cursor = SmsTools.searchInboxByDate(a_Context, a_StartDate, a_Older);
		}

		if (cursor == null)
		{
			if (AppConfig.DEBUG)
			{
				Log.d("ADDRESSBOOK_SRV", TAG + "refreshInboxSms cursor is null");			
			}
		}
		else 
		{
			if(mIManager != null)
			{
				mIManager.onImportInbox(cursor.getCount());
			}
			//SECTION ADD TO THE LOG
			while (cursor.moveToNext())
			{
				// get the phone number associated with the sms.
				String msisdn = cursor.getString(2);
				modified = cursor.getLong(3);
				//check if we manage this msisdn. if true, dont add it to our log
				if(!filterItem(msisdn))
				{
					ContactHandle contactHandle = mContactAccess.getContactHandleWithPhoneNumber(msisdn);

					TEvent oEvent = new TEvent();
					oEvent.Type = 101;
					// A value above 0 in column 4 makes the event Read 0, and 0 makes it 1.
					// Example: iRead 1 gives Read 0.
					iRead = cursor.getInt(4);
					// the event read flag is the inverse of the sms read flag
					oEvent.Read = iRead>0 ? 0 : 1;
					oEvent.Status = 1;
					oEvent.Priority = 3;
					oEvent.ContactId = contactHandle.ContactId;
					oEvent.RawContactId = contactHandle.RawContactId;
					oEvent.ContactLookupKey = contactHandle.LookupKey;
					oEvent.Msisdn = msisdn;
					oEvent.Begin = modified;
					// store the sms body
					oEvent.Data = cursor.getString(6);

					oEvent.Modified = modified;
					oEvent.Created = modified;
					oEvent.sMergeId = TEvent.createMergeId(contactHandle.ContactId, msisdn);
					oEvent.ExId = cursor.getLong(0);

					if (cursor.isLast())
					{
						bNotify = true;
						if (AppConfig.DEBUG)
							Log.d("ADDRESSBOOK_SRV", TAG + "refreshInboxSms set the notification");
					}
					
					oEvent.insertInDatabase(mContext, bNotify);					

					newEvent++;

					if(mIManager != null)
					{
						mIManager.onProgress(1);
						if (contactHandle.ContactId > 0)
						{
							mIManager.increaseNumberofConversation(contactHandle);
						}
					}
				}
			}

			cursor.close();
			
			// store date of last fetched sms only if no starting date set.
			if (a_StartDate == -1 && modified > mLastInboxRefreshDate)
				mLastInboxRefreshDate = modified;
			
		}

		return newEvent;
	}

	/**
	 * Set the latest refresh date
	 * 
	 * @param a_RefreshDate
	 */
	public void setLastSentRefreshDate(long a_RefreshDate)
	{
		if (a_RefreshDate > mLastSentRefreshDate)
		{
			mLastSentRefreshDate = a_RefreshDate;
			// Save into settings
			saveSettings();
		}
	}

	/**
	 * remove the sms events whose sms were deleted
	 */
	protected void checkDeletedItems()
	{
		if (mCheckItemDeleted)
		{
			if (AppConfig.DEBUG)
			{
				Log.d("ADDRESSBOOK_SRV", TAG + "checkDeletedItems");
			}
			
			// 101 is the same event type that both refresh paths write.
			TEvent.removeEventDeleted(mContext, 101);
		}
	}
	 
}
