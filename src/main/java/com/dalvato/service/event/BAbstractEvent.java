/*
 * Base for event sources that import rows from another content provider and keep them current.
 * When observers are requested, ChangeObserver batches change notifications and, on a low-priority
 * worker thread, calls the subclass's refreshEvent, then saveSettings, then asks the manager to
 * update its UI if anything new was found. A second observer runs checkDeletedItems on a fresh
 * thread per notification. Subclasses register the observers and set the matching flags, and close
 * unregisters only what is flagged.
 */
package com.dalvato.service.event;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;

import java.util.ArrayList;

/**
 * Basic class for events.
 *
 */
public abstract class BAbstractEvent {

	private static final String TAG = "BAbstractEvent - ";

	protected Context mContext;

	/**
	 * Null when built with the single-argument constructor; uses in this class check for null
	 * first.
	 */
	protected BEventsManager.INewEvent mIManager;
	/**
	 * Both observers stay null unless observers were requested at construction; the flags record
	 * whether a subclass registered them so close knows what to unregister.
	 */
	protected ChangeObserver mEventObserver;
	protected boolean mEventObserverRegistered = false;
	protected CheckDeletedEventObserver mCheckDeletedEventObserver;
	protected boolean mCheckDeletedEventObserverRegistered = false;
	protected ContactAccess mContactAccess;

	protected boolean mNormalizedMsisdnOnly = false;
	protected boolean mCheckItemDeleted;
	/**
	 * Exact originator strings to exclude; null when no filter string was given.
	 */
	protected ArrayList<String> mArrayListOriginatorFilter = null;

	/**
	 * Force the refresh 5 seconds after the notification of a modification
	 */
	protected final static long REFRESH_DELAY_AFTER_NOTIFICATION = 5000;

	/**
	 * Interface for global import.
	 */
	public interface IEventImportObserver {
		/**
		 * Start import.
		 *
		 * @param a_Count
		 */
		void onImportStart(final int a_Count);

		/**
		 * Progress
		 *
		 * @param a_Step
		 */
		void onProgress(int a_Step);

		/**
		 * End of import
		 */
		void onImportEnd();
	}

	/**
	 * Batches notifications: the first starts a worker thread with a count of 1, later ones while
	 * it waits raise the count to at most 2, and the thread sleeps five seconds per count before
	 * refreshing.
	 */
	private class ChangeObserver extends ContentObserver implements Runnable {

		private int mCptEvent;
		private boolean mWaiting;
		private boolean mCancelEvent;

		/**
		 * Constructor.
		 */
		public ChangeObserver() {
			// new Handler() binds to the constructing thread's Looper, so onChange runs on that
			// thread, which must have one.
			super(new Handler());
		}

		@Override
		public boolean deliverSelfNotifications() {
			return false;
		}

		@Override
		public void onChange(final boolean selfChange) {
			if (AppConfig.DEBUG)
				Log.v("VODAFONEBACKUP_SRV", TAG + "onChange");
			launchWithDelay();
		}

		/**
		 * Launch event.
		 */
		private void launchWithDelay() {
			mCancelEvent = false;
			boolean bAddEvent = true;
			if (mWaiting) {
				// Trace: a notification starts the wait with count 1; a second during the first
				// sleep makes it 2, so the refresh comes after about ten seconds; a third is
				// ignored at the cap. A notification after a sleep has counted down raises the
				// count again, so steady notifications keep postponing the refresh.
				if (mCptEvent < 2) {
					mCptEvent++;
				} else {
					bAddEvent = false;
				}

				if (AppConfig.DEBUG) {
					if (bAddEvent) {
						Log.v("VODAFONEBACKUP_SRV", TAG + "launchWithDelay, add a delay");
					} else {
						Log.v("VODAFONEBACKUP_SRV", TAG + "launchWithDelay, we wait for a sync");
					}
				}
			} else {
				mCptEvent = 1;
				mWaiting = true;
				final Thread oThread = new Thread(this, "refreshEvent");
				oThread.setPriority(Thread.MIN_PRIORITY);
				oThread.start();
			}
		}

		@Override
		public void run() {
			if (AppConfig.DEBUG)
				Log.v("VODAFONEBACKUP_SRV", TAG + "launchWithDelay.run, cptEvent = " + mCptEvent);
			while (!mCancelEvent && (mCptEvent > 0)) {
				try {
					Thread.sleep(REFRESH_DELAY_AFTER_NOTIFICATION);
				} catch (final Exception ex) {
					Log.e("VODAFONEBACKUP_SRV", TAG + "launchWithDelay.run, exception = " + ex);
				}
				--mCptEvent;
				if (AppConfig.DEBUG)
					Log.v("VODAFONEBACKUP_SRV", TAG + "launchWithDelay.run, cptEvent = " + mCptEvent);
			}
			// Runs as a regular refresh, not the initial import, and persists the subclass's state
			// right after.
			final int newEvents = refreshEvent(mContext, false);
			saveSettings();

			// Clearing the state lets the next notification start a new thread instead of only
			// extending a wait.
			mCancelEvent = false;
			mCptEvent = 0;
			mWaiting = false;

			if (AppConfig.DEBUG)
				Log.v("VODAFONEBACKUP_SRV", TAG + "refresh events, count = " + newEvents);
			// The UI is asked to update only when the refresh reports new events.
			if (newEvents > 0) {

				if (mIManager != null) {
					mIManager.updateUI();
				}
			}
		}
	}

	private class CheckDeletedEventObserver extends ContentObserver implements Runnable {
		public CheckDeletedEventObserver() {
			super(new Handler());
		}

		@Override
		public boolean deliverSelfNotifications() {
			return false;
		}

		@Override
		public void onChange(final boolean selfChange) {
			if (AppConfig.DEBUG)
				Log.v("VODAFONEBACKUP_SRV", TAG + " CheckDeletedEventObserver onChange");
			// No batching here: each notification starts its own thread.
			final Thread oThread = new Thread(this, "CheckDeletedItem SMS");
			oThread.setPriority(Thread.MIN_PRIORITY);
			oThread.start();
		}

		@Override
		public void run() {
			if (AppConfig.DEBUG)
				Log.v("VODAFONEBACKUP_SRV", TAG + "CheckDeletedEventObserver, cptEvent");
			checkDeletedItems();
		}

	}

	/**
	 * Constructor.
	 *
	 * @param a_Context
	 */
	public BAbstractEvent(final Context a_Context) {
		// Leaves the manager, filter and observers unset, so saveSettings only logs an error.
		mContext = a_Context;
		mContactAccess = ContactAccessFactory.create(a_Context);
	}

	/**
	 * Constructor.
	 *
	 * @param a_Context
	 * @param a_Manager
	 * @param a_bObserver
	 */
	public BAbstractEvent(final Context a_Context, final BEventsManager.INewEvent a_Manager, final boolean a_bObserver, final boolean bNormalizedMsisdnOnly, final boolean a_CheckItemDeleted,
			final String a_ArrayListOriginatorFilter) {
		mContext = a_Context;
		mIManager = a_Manager;
		mNormalizedMsisdnOnly = bNormalizedMsisdnOnly;
		mCheckItemDeleted = a_CheckItemDeleted;
		if (!TextUtils.isEmpty(a_ArrayListOriginatorFilter)) {
			// For example "123;456" gives the entries 123 and 456; split drops trailing empty
			// strings, so "123;" gives just 123.
			final String[] eventOriginator = a_ArrayListOriginatorFilter.split(";");
			if (eventOriginator != null && eventOriginator.length > 0) {
				mArrayListOriginatorFilter = new ArrayList<String>(eventOriginator.length);
				for (int i = 0; i < eventOriginator.length; i++) {
					mArrayListOriginatorFilter.add(eventOriginator[i]);
				}

			}
		}
		// The deletion observer is created only alongside the change observer and only when
		// deletion checks were requested.
		if (a_bObserver) {
			mEventObserver = new ChangeObserver();
			if (mCheckItemDeleted) {
				mCheckDeletedEventObserver = new CheckDeletedEventObserver();
			}
		}
		mContactAccess = ContactAccessFactory.create(a_Context);
	}

	/**
	 * Open.
	 *
	 * @param a_Settings
	 */
	public void open(final SharedPreferences a_Settings) {
	}

	/**
	 * Open.
	 *
	 * @param a_StartDate
	 * @param a_Older
	 */
	public void open(final long a_StartDate, final boolean a_Older) {
	}

	/**
	 * Close.
	 *
	 */
	public void close() {
		// Unregisters only what a subclass marked as registered, then drops the references, so a
		// second close does nothing.
		if (mEventObserver != null) {
			if (mEventObserverRegistered) {
				mContext.getContentResolver().unregisterContentObserver(mEventObserver);
				mEventObserverRegistered = false;
			}
			mEventObserver = null;
		}
		if (mCheckDeletedEventObserver != null) {
			if (mCheckDeletedEventObserverRegistered) {
				mContext.getContentResolver().unregisterContentObserver(mCheckDeletedEventObserver);
				mCheckDeletedEventObserverRegistered = false;
			}
			mCheckDeletedEventObserver = null;
		}
	}

	/**
	 * Save settings.
	 */
	public void saveSettings() {
		if (AppConfig.DEBUG)
			Log.d("VODAFONEBACKUP_SRV", TAG + "saveSettings");
		if (mIManager != null) {
			// Mode 0 is Context.MODE_PRIVATE; the file name comes from the manager, and commit
			// writes synchronously before returning.
			final SharedPreferences settings = mContext.getSharedPreferences(mIManager.getPreferredName(), 0);
			final SharedPreferences.Editor editor = settings.edit();
			saveSettings(editor);
			editor.commit();
		} else {
			Log.e("VODAFONEBACKUP_SRV", TAG + "saveSettings getManageNewEvent NULL");
		}
	}

	/**
	 * Filter an item based to the msisdn.
	 *
	 * @param a_Msisdn
	 * @return true if the msisdn is in the originator filter
	 */
	protected boolean filterItem(final String a_Msisdn) {
		// Returns true only for a non-empty msisdn equal to a filter entry: with filter 123;456,
		// 456 matches and +456 does not. Callers skip items that return true.
		if (!TextUtils.isEmpty(a_Msisdn)) {
			if (mArrayListOriginatorFilter != null && !mArrayListOriginatorFilter.isEmpty()) {
				if (AppConfig.DEBUG)
					Log.d("VODAFONEBACKUP_SRV", TAG + "filterItem a_Msisdn" + a_Msisdn);
				if (mArrayListOriginatorFilter.contains(a_Msisdn)) {
					if (AppConfig.DEBUG)
						Log.d("VODAFONEBACKUP_SRV", TAG + "filterItem TRUE");
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Save settings.
	 *
	 * @param a_Editor
	 */
	protected abstract void saveSettings(SharedPreferences.Editor a_Editor);

	/**
	 * Refresh events.
	 *
	 * @param a_Context
	 * @param bInitialProcess
	 */
	protected abstract int refreshEvent(final Context a_Context, boolean bInitialProcess);

	/**
	 * Runs on the deletion observer's worker thread when triggered by a notification, not on the
	 * thread that delivered it.
	 */
	protected abstract void checkDeletedItems();
}
