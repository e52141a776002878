package com.dalvato.app.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.ixvoza.addressbook.R;
import com.dalvato.app.AppConfig;
import com.dalvato.app.BAppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.service.impl.PhoneStateManager;

import java.util.List;
import java.util.Map;

/**
 * Manage the sync scheduler notification
 */
public class SyncScheduleNotificationManager extends BAbstractServiceComponent
{
	public static final int NOTIFICATION_ID = R.string.notification_cannotsyncschedule_text;
	public static final String INTENT_ACTION_VIEW_REMINDER = "com.dalvato.vodafoneaddressbookbackup.VIEW_REMINDER";
	public static final String INTENT_ACTION_VIEW_HISTORY = "com.dalvato.vodafoneaddressbookbackup.VIEW_HISTORY";
	private static final String TAG = "SyncScheduleNotificationManager - ";

	// Context :
	private Context mContext;

	private IntentFilter mIntentFilter;

	/**
	 * Observe the broadcast intent
	 */
	public class NotificationManagerObserver extends BroadcastReceiver {
		@Override
		public void onReceive(Context a_Context, Intent a_Intent) {
			if (a_Intent.getAction().equalsIgnoreCase("com.dalvato.SyncScheduleManager.vodafoneaddressbookbackup.showcannotsyncschedulenotification")) {
				if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG + "NotificationManagerObserver - onReceive - ACTION_SHOW_CANNOTSYNCSCHEDULE_NOTIFICATION ");
				showCantLaunchSyncScheduleNotification();
			} else if (a_Intent.getAction().equalsIgnoreCase("com.dalvato.SyncScheduleManager.vodafoneaddressbookbackup.shownotification")) {
				if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG + "NotificationManagerObserver - onReceive - ACTION_SHOW_NOTIFICATION");
				showNotification();
			} else if (a_Intent.getAction().equalsIgnoreCase("com.dalvato.SyncScheduleManager.vodafoneaddressbookbackup.hidecannotsyncschedulenotification")) {
				if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG + "NotificationManagerObserver - onReceive - ACTION_HIDE_CANNOTSYNCSCHEDULE_NOTIFICATION");
				hideCantLaunchSyncScheduleNotification();
			} else if (a_Intent.getAction().equalsIgnoreCase("com.dalvato.SyncScheduleManager.vodafoneaddressbookbackup.hidenotification")) {
				if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG + "NotificationManagerObserver - onReceive - ACTION_HIDE_NOTIFICATION");
				hideNotification();
			} else if (a_Intent.getAction().equalsIgnoreCase("com.dalvato.sync.client.vodafoneaddressbookbackup.syncstarted")) {
				if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG + "NotificationManagerObserver - onReceive - ACTION_SYNC_STARTED");
				hideCantLaunchSyncScheduleNotification();
				hideNotification();
			}
		}
	}

	private NotificationManagerObserver mNotificationManagerObserver;

	/**
	 * Boolean in order to know if intent filter is registered or not
	 */
	private boolean mRegistered;

	/**
	 * Notification manager Android Service
	 * The instance is not supplied by the system, it must be obtained using 'getSystemService' method. So this instance can be only
	 * provided by a context reference.
	 */
	protected NotificationManager mNotificationManager;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(IServiceManager a_ServiceManager, ServiceParserConfig.TServiceParameters a_ConfigParams, Map a_ShareObjects)
	{
		mContext = (Context)a_ServiceManager.getContext();
		
		mIntentFilter = new IntentFilter("com.dalvato.SyncScheduleManager.vodafoneaddressbookbackup.showcannotsyncschedulenotification");
		mIntentFilter.addAction("com.dalvato.SyncScheduleManager.vodafoneaddressbookbackup.shownotification");
		mIntentFilter.addAction("com.dalvato.SyncScheduleManager.vodafoneaddressbookbackup.hidecannotsyncschedulenotification");
		mIntentFilter.addAction("com.dalvato.sync.client.vodafoneaddressbookbackup.syncstarted");
		mIntentFilter.addAction("com.dalvato.SyncScheduleManager.vodafoneaddressbookbackup.hidenotification");

		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

		registerIntentFilter();
	}

	@Override
	public void onDestroy() {
		unregisterIntentFilter();
		hideNotification();
		hideCantLaunchSyncScheduleNotification();
	}

	private void registerIntentFilter() {
		unregisterIntentFilter();

		mNotificationManagerObserver = new NotificationManagerObserver();
		mContext.registerReceiver(mNotificationManagerObserver, mIntentFilter, AppConfig.PERMISSION_BROADCAST, null);
		mRegistered = true;
	}

	private void unregisterIntentFilter() {
		if (mRegistered) {
			if (mNotificationManagerObserver != null) {
				mContext.unregisterReceiver(mNotificationManagerObserver);
				mNotificationManagerObserver = null;
			}
			mRegistered = false;
		}
	}

	@Override
	public void onStart(Object a_Parameter)
	{
		// Nothing to do
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onUpgrade(int a_OldVersion, int a_NewVersion)
	{
		// Nothing to do yet
	}

	@Override
	public ShareObject getShareObject()
	{
		return null;
	}

	/**
	 * If the user is an administrator, show the notification telling that the scheduled sync could not be launched
	 */
	public void showCantLaunchSyncScheduleNotification() {
		if (PhoneStateManager.isAdminUser(mContext)) {
			// Set the icon, scrolling text and timestamp
			final Notification notification = new Notification(R.drawable.ic_statusbar_notif_sync, mContext.getText(R.string.app_name), System
					.currentTimeMillis());

			// The PendingIntent to launch our activity if the user selects this notification
			Intent intent = BAppConfig.getMainActivityIntent(mContext);
			intent.setAction(INTENT_ACTION_VIEW_HISTORY);

			PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, 0);

			// Set the info for the views that show in the notification panel.
			notification.setLatestEventInfo(mContext, mContext.getText(R.string.notification_no_connection_title), mContext.getText(R.string.notification_cannotsyncschedule_text), contentIntent);
			// Send the notification.
			// We use a string id because it is a unique number.  We use it later to cancel.
			mNotificationManager.notify(R.string.notification_cannotsyncschedule_text, notification);
		}
	}

	/**
	 * Hide the notification telling that the scheduled sync could not be launched
	 */
	public void hideCantLaunchSyncScheduleNotification() {
		mNotificationManager.cancel(R.string.notification_cannotsyncschedule_text);
	}

	/**
	 * If the user is an administrator, show the reminder
	 */
	public void showNotification() {
		if (AppConfig.DEBUG) Log.v("VODAFONEBACKUP_SRV", TAG + "showNotification");

		if (PhoneStateManager.isAdminUser(mContext)) {
			if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "AdminUser");

			final CharSequence text = mContext.getText(R.string.notification_reminder_text);

			// Set the icon, scrolling text and timestamp
			final Notification notification = new Notification(R.drawable.ic_statusbar_notif_sync, mContext.getText(R.string.app_name), System
					.currentTimeMillis());

			// The PendingIntent to launch our activity if the user selects this notification
			Intent intent = BAppConfig.getMainActivityIntent(mContext);
			intent.setAction(INTENT_ACTION_VIEW_REMINDER);

			PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, 0);

			notification.contentIntent = contentIntent;
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			// Set the info for the views that show in the notification panel.
			notification.setLatestEventInfo(mContext, mContext.getText(R.string.notification_reminder_title), text, contentIntent);

			// Send the notification.
			// We use a string id because it is a unique number.  We use it later to cancel.
			mNotificationManager.notify(R.string.notification_reminder_text, notification);
		}
	}

	/*
	 * Stop the display of the reminder
	 */
	public void hideNotification() {
		mNotificationManager.cancel(R.string.notification_reminder_text);
	}
	
	@Override
	public boolean isStarted()
	{
		return true;
	}

	@Override
	public List getDatabaseComponents()
	{
		return null;
	}
}
