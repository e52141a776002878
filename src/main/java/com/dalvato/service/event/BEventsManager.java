/*
 * Builds call and SMS importers from boolean service parameters, runs their import on a background
 * thread against a shared preferences file named by the INewEvent callback, and persists their
 * refresh state; static helpers query, touch and insert rows of the event content provider.
 * onCreate must run before onStart, since open and saveSettings use the importers and the context
 * it sets. Because getManageNewEvent returns null in this class, open and saveSettings here only
 * log an error and skip all settings and import work.
 */
package com.dalvato.service.event;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BEventsManager extends  BAbstractServiceComponent
{
	
	public static final String ACTION_REFRESH_BIRTHDAYS = "com.dalvato.sync.client.vodafoneaddressbookbackup.refreshbirthdays"; //$NON-NLS-1$
	private static final String TAG = "BEventsManager - ";

	protected BEventCalls mEventCalls;

	protected BEventSms mEventSms;
	
	/**
	 * Set true at the very start of open, before any import runs, and cleared in close; isStarted
	 * only reports it.
	 */
	private boolean mbStarted = false;
	
	protected Context mContext = null;

	/**
	 * to implement in subclass
	 */
	public INewEvent getManageNewEvent()
	{
		// A null result makes open and saveSettings skip all preferences work, and the importers
		// receive a null manager, so every progress callback in BEventSms is skipped.
		return null;
	}

	/**
	 * 
	 * @param a_ServiceManager
	 */
	@SuppressWarnings("unchecked")
	public void onCreate(IServiceManager a_ServiceManager, ServiceParserConfig.TServiceParameters a_ConfigParams, Map a_ShareObject)
	{	
		if (AppConfig.DEBUG)
			Log.d("ADDRESSBOOK_SRV", TAG+"onCreate");
		// Both default to false when their parameter is absent.
		boolean bNormalizedMsisdnOnly = false;
		boolean bCheckItemDeleted = false;

		mContext = (Context)a_ServiceManager.getContext();
		// Boolean.parseBoolean returns false for null, so a missing "ManageCall" or "ManageSMS"
		// simply disables that importer.
		boolean manageCall = Boolean.parseBoolean(a_ConfigParams.get("ManageCall"));	
		boolean manageSms = Boolean.parseBoolean(a_ConfigParams.get("ManageSMS"));	
		boolean syncAfterImport = Boolean.parseBoolean(a_ConfigParams.get("SyncAfterImport"));
		
		String param;
		param =a_ConfigParams.get("NormalizedMsisdnOnly");
		if (param != null)
			bNormalizedMsisdnOnly = Boolean.parseBoolean(param);

		// The null check keeps the false default; parseBoolean would also give false here, so the
		// result is the same.
		param =a_ConfigParams.get("CheckItemDeleted");
		if (param != null)
			bCheckItemDeleted = Boolean.parseBoolean(param);
		
		// create Calls Manager
		if (manageCall)
			mEventCalls = new BEventCalls(mContext, getManageNewEvent(),true, bNormalizedMsisdnOnly, bCheckItemDeleted, a_ConfigParams.get("CallOriginatorFilter"));
		else if (AppConfig.DEBUG)
			Log.v("ADDRESSBOOK_SRV", TAG+"onCreate call observer disabled");
		
		// Only the SMS importer receives syncAfterImport, which lets it call updateUI after an
		// import that added at least one event.
		if (manageSms)
			mEventSms = new BEventSms(mContext, getManageNewEvent(),true, bNormalizedMsisdnOnly, syncAfterImport, bCheckItemDeleted, a_ConfigParams.get("SMSOriginatorFilter"));
		else if (AppConfig.DEBUG)
			Log.v("ADDRESSBOOK_SRV", TAG+"onCreate sms observer disabled");

	}	

	/**
	 * 
	 * @param a_OldVersion
	 * @param a_NewVersion
	 */
	public void onUpgrade(int a_OldVersion, int a_NewVersion)
	{		
	}
	
	/**
	 * 
	 */
	public void onDestroy()
	{
		if (AppConfig.DEBUG)
			Log.d("ADDRESSBOOK_SRV", TAG+"onDestroy");
		// Releases both importers; a later onStart would find them null and import nothing.
		close();
	}

	/**
	 * 
	 */
	@Override
	public void onStart(Object a_BundleParams)
	{
		if (AppConfig.DEBUG)
			Log.d("ADDRESSBOOK_SRV", TAG+"onStart");
		
		//launch the open in a separated thread that the service don't be block
		(new Thread() {
            public void run() {
            	open();
            }
    	}).start();
	}

	/**
	 * 
	 */
	@Override
	public boolean isStarted()
	{
		if (AppConfig.DEBUG)
			Log.d("ADDRESSBOOK_SRV", TAG+"isStarted mbStarted " + mbStarted);
		return mbStarted;
	}

	/**
	 * 
	 */
	protected void close()
	{
		// Fields are nulled after closing, so a second close is a no-op and open skips them
		// afterwards.
		mbStarted = false;
		if (mEventCalls != null)
		{
			mEventCalls.close();
			mEventCalls = null;
		}

		if (mEventSms != null)
		{
			mEventSms.close();
			mEventSms = null;
		}
	}

	/**
	 * 
	 */
	@SuppressWarnings("nls")
	protected void open()
	{
		if (AppConfig.DEBUG)
			Log.d("ADDRESSBOOK_SRV", TAG+"loadSettings");
		mbStarted = true;
		if (getManageNewEvent() != null)
		{
			String strPreferedName = getManageNewEvent().getPreferredName();
			SharedPreferences settings = mContext.getSharedPreferences(strPreferedName, Context.MODE_PRIVATE);
			//check if we need to force the reload ONLY on the first occurrence
			if (AppConfig.DEBUG)
				Log.w("ADDRESSBOOK_SRV", TAG+"loadSettings check ForceReloadEventDone settings");
			// Yields -1 when the key was never stored, so a first run always enters the check
			// below.
			int version = settings.getInt("version", -1);
			if (version < EventProvider.PROVIDER_VERSION) {
				// The stored version is updated only when the event table is empty; if events
				// exist, this check repeats on every open.
				if (TEvent.getEventCount(mContext) == 0)
				{
					if (AppConfig.DEBUG)
						Log.w("ADDRESSBOOK_SRV", TAG+"loadSettings ForceReloadEventDone");
					SharedPreferences.Editor editor = settings.edit();

					// At this point BEventSms has not been opened, so its refresh dates still hold
					// 0; saving them resets the stored dates and the open below imports every SMS
					// from date 0.
					editor.putInt("version", EventProvider.PROVIDER_VERSION);

					if (mEventCalls != null)
						mEventCalls.saveSettings(editor);

					if (mEventSms != null)
						mEventSms.saveSettings(editor);

					editor.commit();

				}
			}
			
			// Each importer reads its last refresh dates from these settings and imports newer
			// items, advancing those dates in memory.
			if (mEventCalls != null)
					mEventCalls.open(settings);
			if (mEventSms != null)
				mEventSms.open(settings);

			// Persists the dates advanced by the imports above so the next start resumes after the
			// newest fetched item.
			saveSettings();
		}
		else 
		{
			// Logged as an error regardless of the debug flag.
			Log.e("ADDRESSBOOK_SRV", TAG +"end open getManageNewEvent NULL");
		}
		if (AppConfig.DEBUG)
			Log.d("ADDRESSBOOK_SRV", TAG +"end open ");
	}

	/**
	 * 
	 */
	@SuppressWarnings("nls")
	public void saveSettings()
	{
		if (AppConfig.DEBUG)
			Log.d("ADDRESSBOOK_SRV", TAG +"saveSettings");
		if (getManageNewEvent() != null)
		{
			// Same preferences file that open reads, so saved dates are found on the next start.
			SharedPreferences settings = mContext.getSharedPreferences(getManageNewEvent().getPreferredName(), Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			
			if (mEventCalls != null)
				mEventCalls.saveSettings(editor);

			if (mEventSms != null)
				mEventSms.saveSettings(editor);

			// Commit the edits!
			editor.commit();
		}
		else 
		{
			Log.e("ADDRESSBOOK_SRV", TAG +"saveSettings getManageNewEvent NULL");
		}
	}

	/**
	 * 
	 * @return
	 */
	public List<IDatabaseComponent> getDatabaseComponents()
	{
		// components
		ArrayList<IDatabaseComponent> components = new ArrayList<IDatabaseComponent>(1);

		// Create data provider component 
		EventProvider dataProvider = new EventProvider();

		// Append into components
		components.add(dataProvider);

		// return result
		return components;
		
	}
	
	
	/**
	 * Interface that manage new event add to the application
	 * 
	 */
	public interface INewEvent
	{
		/**
		 * 
		 * @param a_ContactHandle
		 * @param a_Msisdn
		 */
		void manageIncomingProcess(ContactHandle a_ContactHandle, String a_Msisdn);

		/**
		 * 
		 */
		void increaseNumberofConversation(ContactHandle a_ContactHandle);
		
		/**
		 * 
		 * @param a_ProgressValue
		 */
		void onProgress(int a_ProgressValue);
		
		/**
		 * 
		 * @param a_Size
		 */
		void onImportStart(int a_Size);
		/**
		 * 
		 * @param a_Size
		 */
		void onImportInbox(int a_Size);
		/**
		 * 
		 */
		void onImportStep();
		/**
		 * 
		 * @param a_Size
		 */
		void onImportSent(int a_Size);
		
		/**
		 * Update the App UI
		 */
		void updateUI();

		
		/**
		 * The name that preference name that we use
		 */
		String getPreferredName();
	}

	/**
	 * Return _id if an event exists or 0.
	 *
	 * @param a_Context Application context
	 * @param a_EventType Event type
	 * @param a_Status Event status
	 * @param a_Uri
	 */
	@SuppressWarnings("nls")
	public static long getEvent(Context a_Context, int a_EventType, int a_Status, String a_Uri)
	{
		long id = 0;
		ContentResolver cr = a_Context.getContentResolver();
		// Matches on _xmppid, type and status together; for example a_Uri "x", type 5, status 6
		// finds only rows with all three equal.
		Cursor cur = cr.query(Event.CONTENT_URI, new String[] { "_id" }, "_xmppid=? AND _type=? AND _status=?",
		                           new String[] {a_Uri, String.valueOf(a_EventType), String.valueOf(a_Status)}, null);
		if (cur != null)
		{
			// Takes the first matching row; if there are none or the cursor is null, the 0 default
			// is returned.
			if (cur.moveToFirst())
				id = cur.getLong(0);

			cur.close();
		}
		return id;
	}

	/**
	 * Update modified date of an existing event.
	 *
	 * @param a_Context
	 * @param a_Id Database id
	 */
	@SuppressWarnings("nls")
	public static void updateEvent(Context a_Context, long a_Id)
	{
		ContentResolver cr = a_Context.getContentResolver();
		ContentValues cv = new ContentValues(1);
		// Only _modified is rewritten, with the current time; other columns keep their values.
		long modified = System.currentTimeMillis();
		cv.put("_modified", modified);
		cr.update(ContentUris.withAppendedId(Event.CONTENT_URI, a_Id), cv, null, null);
	}

	/**
	 * Add new event in database.
	 *
	 * @param a_Context 
	 * @param a_EventType
	 * @param a_Service
	 * @param a_DisplayName
	 * @param a_Uri
	 * @param a_Msisdn
	 * @param a_ContactHandle
	 */
	@SuppressWarnings("nls")
	public static void newEvent(Context a_Context, int a_EventType, int a_Service, String a_DisplayName, String a_Uri, String a_Msisdn, ContactHandle a_ContactHandle)
	{
		ContentResolver cr = a_Context.getContentResolver();
		ContentValues cv = new ContentValues(15);
		long modified = System.currentTimeMillis();

		// An empty handle stands in for null so its contact id, raw id and lookup key can still be
		// stored.
		if (a_ContactHandle == null)
			a_ContactHandle = ContactAccessFactory.createEmpty();
		
		cv.put("_type", a_EventType);
		// New events always get status 6, unread and priority 3, unlike imported SMS which use
		// status 1 or 2.
		cv.put("_status", 6);
		cv.put("_read", 0);
		cv.put("_priority", 3);
		cv.put("_contactid", a_ContactHandle.ContactId);
		cv.put("_contactlookupkey", a_ContactHandle.LookupKey);
		cv.put("_rawcontactid", a_ContactHandle.RawContactId);
		cv.put("_msisdn", a_Msisdn);
		// Modified, begin and created all share the one timestamp taken above.
		cv.put("_modified", modified);
		cv.put("_begin", modified);
		cv.put("_created", modified);
		cv.put("_xmppid", a_Uri);
		cv.put("_service", a_Service);
		cv.put("_display_name", a_DisplayName);
		// Built from the contact id and msisdn the same way the SMS importer builds it.
		cv.put("_mergeid", TEvent.createMergeId(a_ContactHandle.ContactId, a_Msisdn));

		// The insert URI is passed through appendNotification with true before the row is added.
		cr.insert(EventProvider.appendNotification(Event.CONTENT_URI, true), cv);
	}

}
