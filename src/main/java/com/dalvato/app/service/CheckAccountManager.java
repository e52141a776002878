/*
 * Keeps the saved list of sync accounts in step with the contact accounts found on the device, and
 * tells the user when accounts appear or disappear. onCreate loads two account configs, the
 * accounts to track and the exclusion rules from R.xml.excluded_account, and gets the system
 * services. onStart registers this object as an AccountManager listener and a broadcast receiver
 * after a first check that shows no notifications, and onDestroy removes both. Each check compares
 * the queried accounts with those SyncAccountTool has saved, saving new ones after applying
 * exclusion rules and deleting missing ones. Every notification uses one ID, so a newer one
 * replaces the older one, and hideNotifs cancels it.
 */
package com.dalvato.app.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import com.ixvoza.addressbook.R;
import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccountFactory;
import com.dalvato.account.ContactAccountParserConfig;
import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.sync.account.SyncAccountProvider;
import com.dalvato.service.sync.account.SyncAccountTool;
import com.dalvato.vodafoneaddressbookbackup.firstuse.ui.SyncAccountStatusWizard;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CheckAccountManager extends BAbstractServiceComponent implements OnAccountsUpdateListener {
	
	//Input
	public static final String ACTION_CHECK_SYNC_DBS = "com.dalvato.sync.client.vodafoneaddressbookbackup.checksyncdbs";
	public static final String ACTION_HIDE_NOTIFS = "com.dalvato.sync.client.vodafoneaddressbookbackup.hideaccountchecknotifs";
	public static final String PARAM_NOTIFY_CHANGES = "notifychanges";
	
	//Ouput
	public static final String ACTION_VIEW_SYNC_DB = "com.dalvato.vodafoneaddressbookbackup.VIEW_SYNC_DB";

	
	/**
	 * Ends in " - " because it is used as a prefix for log messages.
	 */
	private static final String TAG = CheckAccountManager.class.getSimpleName() + " - ";
	
	/**
	 * Guards registerBroadcastReceiver and unregisterBroadcastReceiver, so the receiver is
	 * registered at most once and unregistered only while registered.
	 */
	private boolean mBRRegistered;
	
	private ContactAccountParserConfig mContactAccountConfig;
	private ContactAccountParserConfig mExcludedContactAccountConfig;
	private BroadcastReceiver mReceiver;
	private AccountManager accountManager;
	private NotificationManager mNotifManager;
	/**
	 * Opens SyncAccountStatusWizard from the notification; showNotif sets its action before
	 * wrapping it in a PendingIntent.
	 */
	private Intent mShowDbIntent;
	private Context mContext;
	
	public void onCreate(IServiceManager manager, ServiceParserConfig.TServiceParameters params,
			Map shareObjects) {
		super.onCreate(manager, params, shareObjects);
		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "onCreate");
		mContext = (Context)manager.getContext();
		mShowDbIntent = new Intent(mContext, SyncAccountStatusWizard.class);
		mContactAccountConfig = new ContactAccountParserConfig();
		mContactAccountConfig.loadAndParse(mContext);
		mExcludedContactAccountConfig = new ContactAccountParserConfig();
		mExcludedContactAccountConfig.loadAndParse(mContext, R.xml.excluded_account);
		mNotifManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		accountManager = AccountManager.get(mContext);
	}
	
	public void onStart(Object params) {
		super.onStart(params);
		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "onStart");
		// A null handler delivers callbacks on the main thread; true asks for an immediate
		// callback with the current accounts, which runs checkAccounts(true) as well as the silent
		// check below.
		accountManager.addOnAccountsUpdatedListener(this, null, true);
		// Differences found at start are saved or deleted without notifying the user.
		checkAccounts(false);
		registerBroadcastReceiver();
	}
	
	public void onUpgrade(int oldVersion, int newVersion) {
	}
	
	public void onDestroy() {
		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "onDestroy");
		accountManager.removeOnAccountsUpdatedListener(this);
		unregisterBroadcastReceiver();
	}
	
	/**
	 * The only database component offered is a SyncAccountProvider, presumably where the saved
	 * sync accounts are stored.
	 */
	public List<IDatabaseComponent> getDatabaseComponents() {
		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "getDatabaseComponents");
		List<IDatabaseComponent> l = new ArrayList<IDatabaseComponent>(1);
		l.add(new SyncAccountProvider());
		return l;
	}
	
	private void registerBroadcastReceiver() {
		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "registerBroadcastReceiver");
		if (!mBRRegistered) {
			mBRRegistered = true;
			mReceiver = new CheckDBBroadcastReceiver();
			IntentFilter f = new IntentFilter("com.dalvato.sync.client.vodafoneaddressbookbackup.syncstarted");
			f.addAction(ACTION_CHECK_SYNC_DBS);
			f.addAction(ACTION_HIDE_NOTIFS);
			// Only senders holding AppConfig.PERMISSION_BROADCAST can reach the receiver; the null
			// scheduler runs onReceive on the main thread.
			mContext.registerReceiver(mReceiver, f, AppConfig.PERMISSION_BROADCAST, null);
		}
	}
	
	private void unregisterBroadcastReceiver() {
		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "unregisterBroadcastReceiver");
		if (mBRRegistered) {
			mBRRegistered = false;
			mContext.unregisterReceiver(mReceiver);
		}
	}

	/**
	 * Does nothing when the query returns null; membership tests rely on ContactAccount.equals,
	 * and the saved list is read once before any save or delete below.
	 */
	private void checkAccounts(boolean notifyChanges) {
		List<ContactAccount> accounts = ContactAccountFactory.queryContactAccounts(mContext, mContactAccountConfig);
		if (accounts != null) {
			List<ContactAccount> syncAccounts = SyncAccountTool.getSavedAccount(mContext);
			int same = 0;
			for (ContactAccount c : accounts) {
				if (syncAccounts.contains(c)) {
					same += 1;
				} else {
					newAccount(c, notifyChanges);
				}
			}
			// Example: device accounts A, B, C and saved A, D give same = 1 and save B and C as
			// new; since 1 < 2, the saved list is scanned and D is deleted. If same equals the
			// saved count, the scan is skipped.
			if (same < syncAccounts.size()) {
				for (ContactAccount c : syncAccounts) {
					if (!accounts.contains(c)) {
						missingAccount(c, notifyChanges);
					}
				}
			}
		}
	}
	
	private void newAccount(ContactAccount ca, boolean notifyChanges) {
		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "newAccount");
		// Read-only accounts start excluded even when no rule matches.
		ca.excluded = ca.readOnly;
		// A rule matches when its type equals the account type and its name is empty (any name of
		// that type) or equal; the first match excludes the account and copies its hidden flag.
		for (ContactAccount eca : mExcludedContactAccountConfig.getContactAccountComponents()) {
			if (eca.type.equals(ca.type) && (TextUtils.isEmpty(eca.name) ||
					eca.name.equals(ca.name))) {
				ca.excluded = true;
				ca.hidden = eca.hidden;
				break;
			}
		}
		if (notifyChanges && !ca.excluded) {
			String serviceName = mContext.getString(R.string.app_name);
			String msg = mContext.getString(R.string.notification_account_db_change_add,
					serviceName, ca.displayLabel, serviceName);
			showNotif(msg);
		}
		// Excluded accounts are still saved, carrying their excluded and hidden flags.
		SyncAccountTool.saveAccount(mContext, ca);
	}
	
	private void missingAccount(ContactAccount ca, boolean notifyChanges) {
		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "missingAccount");
		// Uses the excluded flag stored with the saved account, so excluded accounts vanish
		// without a notification.
		if (notifyChanges && !ca.excluded) {
			String serviceName = mContext.getString(R.string.app_name);
			String msg = mContext.getString(R.string.notification_account_db_change_del,
					serviceName, ca.displayLabel, serviceName);
			showNotif(msg);
		}
		SyncAccountTool.deleteAccount(mContext, ca);
	}
	
	private void showNotif(String notifMsg) {
		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "showNotif");
		final int drawable = R.drawable.ic_statusbar_notif_sync;
		// The third argument sets the notification time to 0.
		Notification notification = new Notification(drawable, notifMsg, 0);
		if (mShowDbIntent != null) {
			mShowDbIntent.setAction(ACTION_VIEW_SYNC_DB);
		}
		notification.setLatestEventInfo(mContext, mContext.getText(R.string.app_name),
				notifMsg, PendingIntent.getActivity(mContext, 0, mShowDbIntent, 0));
		// Removals post under the same ID as additions, so only the latest change message stays
		// visible.
		mNotifManager.notify(R.string.notification_account_db_change_add, notification);
	}

	private void hideNotifs() {
		// Cancels the single ID showNotif uses, clearing both addition and removal messages.
		mNotifManager.cancel(R.string.notification_account_db_change_add);
	}
	
	@Override
	public void onAccountsUpdated(Account[] accounts) {
		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "ON  Accounts Update");
		checkAccounts(true);
	}
	
	private class CheckDBBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP_SRV", TAG + "onReceive : " + intent.getAction());
			final Intent broadcast = intent;
			// Checks run on a new thread, so onReceive returns at once, and each broadcast gets
			// its own thread.
			new Thread() {
				@Override
				public void run() {
					// Actions are matched ignoring case; without the PARAM_NOTIFY_CHANGES extra,
					// changes are notified.
					if (ACTION_CHECK_SYNC_DBS.equalsIgnoreCase(broadcast.getAction())) {
						checkAccounts(broadcast.getBooleanExtra(PARAM_NOTIFY_CHANGES, true));
					} else if ("com.dalvato.sync.client.vodafoneaddressbookbackup.syncstarted".equalsIgnoreCase(broadcast.getAction())) {
						checkAccounts(true);
					} else if (ACTION_HIDE_NOTIFS.equalsIgnoreCase(broadcast.getAction())) {
						hideNotifs();
					}
				}
			}.start();
		}
	}
}
