/*
 * Connects the app's sync launcher to the Android sync framework through two helpers created
 * together in the constructor: an ABSyncAdapter for syncing and an ABAccountAuthenticator for the
 * account. getBinder returns the binder of whichever helper matches the action of the bind intent.
 * open makes sure an account of ABSyncAdapter's type exists and is set to sync contacts, records
 * it, and then opens the adapter with the AccountManager. saveSyncAdapterAccount is shared with
 * LoginActivity, and requestSync asks the framework for a user-initiated contacts sync.
 */
package com.dalvato.sync.client.ab_provider.pim20;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.util.Log;

import com.ixvoza.addressbook.R;
import com.dalvato.app.AppConfig;
import com.dalvato.service.sync.SyncAccountManager;
import com.dalvato.sync.client.ab_provider.IABSyncLauncher;
import com.dalvato.sync.client.ab_provider.ISyncAdapterInterfaces;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;

import java.io.IOException;

/**
 * Android SyncAdapter implementation ...
 * SyncAdapter service
 *
 */
public class BSyncAdapter implements ISyncAdapterInterfaces {
	//========================================================================================
	// CONSTANTS
	//========================================================================================

	/**
	 * Class TAG
	 */
	private static final String TAG = "BSyncAdapter - ";

	//========================================================================================
	// ATTRIBUTES
	//========================================================================================

	/********************************************************
	 * Android specific abstraction 
	 ********************************************************/

	/**
	 * ABSyncAdapter 
	 */
	private ABSyncAdapter mABSyncAdapter;

	/**
	 * ABAccountAuthentificator 
	 */
	private ABAccountAuthenticator mABAccountAuthenticator;

	//========================================================================================
	// PUBLIC METHODS
	//========================================================================================

	/**
	 * Constructor
	 * @param a_Context The execution service context 
	 * @param a_SyncLauncher The sync launcher object (IABSyncLauncher)
	 * @param a_AllowSyncAdapterRemoval True if removal is supported, false otherwise
	 */
	public BSyncAdapter(Context a_Context, IABSyncLauncher a_SyncLauncher, boolean a_AllowSyncAdapterRemoval) {
		// Both helpers get the same context; only the adapter receives the launcher, and only the
		// authenticator receives the removal flag.
		mABSyncAdapter = new ABSyncAdapter(a_Context, a_SyncLauncher);
		mABAccountAuthenticator = new ABAccountAuthenticator(a_Context, a_AllowSyncAdapterRemoval);
	}

	/**
	 * Tells whether or not the current version of the platform
	 * will support the functionnalities of the sync client.
	 * 
	 * @see ISyncAdapterInterfaces
	 */
	public boolean isUsable() {
		// No platform-version check is made here; this implementation always reports itself
		// usable.
		return true;
	}

	/**
	 * Android service management called OnBind
	 */
	public IBinder getBinder(Intent a_Intent) {
		// The bind intent's action decides which binder is returned; the two strings compared
		// below are the actions the Android framework uses to bind a sync adapter or an account
		// authenticator service.
		String oAction = a_Intent.getAction();

		if(AppConfig.DEBUG) {
			Log.v(AppConfig.TAG_SRV, TAG + "getBinder, action = " + oAction);
		}

		if (oAction != null) {
			if (oAction.equals("android.content.SyncAdapter")) {
				return mABSyncAdapter.getSyncAdapterBinder();
			}
			else if (oAction.equals("android.accounts.AccountAuthenticator")) {
				return mABAccountAuthenticator.getIBinder();
			}
		}

		// A null action or any other action yields no interface for the bind.
		return null;
	}

	/**
	 * Create the synchronization account
	 * 
	 * @param a_Context The execution service context 
	 * 
	 */
	public void open(Context a_Context) {
		AccountManager oAccountManager = AccountManager.get(a_Context);
		// The lookup below goes by type alone, so any existing account of this type, whatever its
		// name, counts as present; this Account object is used only when none exists.
		Account oAccount = new Account(ABSyncAdapter.ACCOUNT_NAME, ABSyncAdapter.ACCOUNT_TYPE);

		Account[] aoAccounts = oAccountManager.getAccountsByType(ABSyncAdapter.ACCOUNT_TYPE);
		if(AppConfig.DEBUG) {
			Log.d(AppConfig.TAG_SRV, TAG + "open, addAccountExplicitly");
		}
		if(aoAccounts != null && aoAccounts.length != 0) {
			if(AppConfig.DEBUG) {
				Log.d(AppConfig.TAG_SRV, TAG + "open, addAccountExplicitly account already exists");
			}
			// Existing account: the type record is refreshed, but false skips the display-option
			// update, and the sync flags are left as they are.
			saveSyncAdapterAccount(a_Context, ABSyncAdapter.ACCOUNT_NAME, ABSyncAdapter.ACCOUNT_TYPE, false);
		}
		else {
			// We need to add the account explicitly
			if (!oAccountManager.addAccountExplicitly(oAccount, ABSyncAdapter.ACCOUNT_NAME, null)){
				// A failed add is only logged; the sync flags and the record below are still
				// applied to this account.
				Log.e(AppConfig.TAG_SRV, TAG + "open, addAccountExplicitly failed for " + ABSyncAdapter.ACCOUNT_NAME);
			}

			// Now set the sync properties
			ContentResolver.setIsSyncable(oAccount, ContactsContract.AUTHORITY, 1);
			ContentResolver.setSyncAutomatically(oAccount, ContactsContract.AUTHORITY, true);  // Yes we want auto sync
			// True makes the account's ungrouped contacts visible, through the Settings row
			// written in saveSyncAdapterAccount.
			saveSyncAdapterAccount(a_Context, ABSyncAdapter.ACCOUNT_NAME, ABSyncAdapter.ACCOUNT_TYPE, true);
		}

		// The adapter is opened on both paths, and only after the account is in place.
		mABSyncAdapter.open(oAccountManager);
	}

	/**
	 * Only the adapter is closed; the authenticator is not touched.
	 */
	public void close() {
		mABSyncAdapter.close();
	}

	/**
	 * Saves the name and type through TVoxSyncAccount.saveTypeAccount. If a_bDisplayOptionEnable
	 * is true, it also inserts or updates the contacts Settings row for the account. It returns
	 * false for a null argument or a failed save. A failed Settings write does not change the
	 * result.
	 */
	public static boolean saveSyncAdapterAccount(Context a_Context, String a_strAccountName, String a_strAccountType, boolean a_bDisplayOptionEnable) {
		boolean result = true;
		if(AppConfig.DEBUG) {
			Log.d(AppConfig.TAG_SRV, TAG + "saveSyncAdapterAccount");
		}

		if(a_Context != null && a_strAccountName != null && a_strAccountType != null) {

			if(!TVoxSyncAccount.saveTypeAccount(a_Context, a_strAccountName, a_strAccountType)) {
				result = false;
				Log.e(AppConfig.TAG_SRV, TAG + "saveSyncAdapterAccount, saveTypeAccount failed");
				// The dialog is built from a_Context, so it is only shown when a_Context is an
				// activity; a service or non-UI context cannot host it.
				if(a_Context instanceof Activity) {
				AlertDialog.Builder oAlertDialogBuilder = new AlertDialog.Builder(a_Context);
				oAlertDialogBuilder.setMessage("");
				oAlertDialogBuilder.setTitle("vodafoneaddressbookbackup");
				oAlertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
				oAlertDialogBuilder.setMessage(R.string.sync_error_updating_account);
				oAlertDialogBuilder.setNeutralButton(R.string.ok, null);
				oAlertDialogBuilder.setCancelable(true);
				oAlertDialogBuilder.show();
				}

			}
			else {

				// With false, which open passes for an existing account, the Settings row is not
				// touched.
				if(a_bDisplayOptionEnable) {
					// Update display options for the account
					if(AppConfig.DEBUG) {
						Log.d(AppConfig.TAG_SRV, TAG + "saveSyncAdapterAccount, set the display option");
					}

					if(a_Context != null) {

						// The capacity of 3 matches the three columns put below; UNGROUPED_VISIBLE
						// gets the flag, which is always true on this path.
						ContentValues oContentValues = new ContentValues(3);
						oContentValues.put(ContactsContract.Settings.ACCOUNT_NAME, a_strAccountName);
						oContentValues.put(ContactsContract.Settings.ACCOUNT_TYPE, a_strAccountType);
						oContentValues.put(ContactsContract.Settings.UNGROUPED_VISIBLE, a_bDisplayOptionEnable);

						// The update matches the row by account name and type, passed as bound
						// selection arguments, and returns the number of rows changed.
						int iSettings = a_Context.getContentResolver().update(
								ContactsContract.Settings.CONTENT_URI,
								oContentValues, 
								ContactsContract.Settings.ACCOUNT_NAME + "= ? AND " + ContactsContract.Settings.ACCOUNT_TYPE + "= ?",
								new String[] { a_strAccountName, a_strAccountType });
						
						// No settings row for this account yet: create it
						if(iSettings == 0) { // 0 rows affected
							// Update-then-insert keeps one row per account: a second call finds
							// the row and only updates it.
							a_Context.getContentResolver().insert(ContactsContract.Settings.CONTENT_URI, oContentValues);
						}
					
					}else {
						if(AppConfig.DEBUG) {
							Log.e(AppConfig.TAG_APP, TAG + "saveSyncAdapterAccount invalid context");
						}
					}
				}
			}
		}
		else {
			result = false;
			Log.e(AppConfig.TAG_SRV, TAG + "saveSyncAdapterAccount, invalid parameter");
		}

		return result;
	}

	@Override
	public void requestSync(Context a_Context, Intent a_Intent) {
		if(AppConfig.DEBUG) {
			Log.d(AppConfig.TAG_SRV, TAG + "requestSync ");
		}

		try {
			SyncAccountManager oSyncAccountManager = new SyncAccountManager(a_Context);
			if(AppConfig.DEBUG) {
				Log.v(AppConfig.TAG_SRV, TAG + "launchAction oSyncAccountManager " + oSyncAccountManager.getAccount().name + " " + oSyncAccountManager.getAccount().type);
			}

			// A null intent is logged and no sync is requested.
			if(a_Intent != null) {
				Bundle oBundle = a_Intent.getExtras();
				if(oBundle == null) {
					oBundle = new Bundle();
				}
				oBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
				ContentResolver.requestSync(oSyncAccountManager.getAccount(), ContactsContract.AUTHORITY, oBundle);
			}
			else {
				Log.e(AppConfig.TAG_SRV, TAG + "requestSync invalid parameter");
			}

		} catch(IOException e) {
			// An IOException from SyncAccountManager ends the call without a sync request; it is
			// only printed and, in debug builds, logged.
			e.printStackTrace();
			if(AppConfig.DEBUG) {
				Log.v(AppConfig.TAG_SRV, TAG + "requestSync exception " + e.getCause());
			}
		}
	}

}
