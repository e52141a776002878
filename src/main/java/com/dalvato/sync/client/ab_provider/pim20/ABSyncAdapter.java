/*
 * Sync adapter that hands each sync run and each cancellation to an IABSyncLauncher while watching
 * the device's account list. open registers it with the AccountManager as an accounts listener and
 * close unregisters it, so close has effect only after open. When an account update lacks the
 * configured account name and type, it sends a broadcast.
 */
package com.dalvato.sync.client.ab_provider.pim20;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.ab_provider.IABSyncLauncher;

public class ABSyncAdapter  extends AbstractThreadedSyncAdapter implements OnAccountsUpdateListener {
	private static final String TAG = "ABSyncAdapter - ";
	
	public static final boolean UNGROUPED_VISIBLE = true;
	public static final String ACCOUNT_NAME = AppConfig.SYNC_ACCOUNT_NAME;
	public static final String ACCOUNT_TYPE = AppConfig.SYNC_ACCOUNT_TYPE;
	
	private AccountManager mAccountManager = null;
	
	private IABSyncLauncher mSyncLauncher;

	
	public ABSyncAdapter(Context a_Context, IABSyncLauncher a_SyncLauncher) {
		// true is autoInitialize: the framework may mark an authority syncable on its own instead
		// of sending an initialization sync.
		super(a_Context, true);
		mSyncLauncher = a_SyncLauncher;
	}
	
	public void open (AccountManager a_AccountManager) {
		mAccountManager = a_AccountManager;
		// A null handler delivers callbacks on the main thread, and true makes onAccountsUpdated
		// fire at once with the current accounts.
		mAccountManager.addOnAccountsUpdatedListener(this, null, true);
	}
	
	public void close () {
		if (mAccountManager != null) {
			mAccountManager.removeOnAccountsUpdatedListener(this);
		}
	}

	/**
	 * Runs on the framework's sync thread; only the authority and extras are passed on, so
	 * account, provider and SyncResult are unused and nothing is recorded in the result.
	 */
	@Override
	public void onPerformSync(Account a_Account, Bundle a_Extras, String a_Authority, ContentProviderClient a_Provider, SyncResult a_SyncResult) {
		if (AppConfig.DEBUG) {
			Log.v("VODAFONEBACKUP_SRV", TAG + "onPerformSync, authority = " + a_Authority);
		}
		mSyncLauncher.startSync(a_Authority, a_Extras);
		if (AppConfig.DEBUG) {
			Log.v("VODAFONEBACKUP_SRV", TAG + "/onPerformSync");
		}
	}
	
	@Override
	public void onSyncCanceled () {
		if (AppConfig.DEBUG) {
			Log.v("VODAFONEBACKUP_SRV", TAG + "onSyncCanceled");
		}
		mSyncLauncher.stopSync();
	}

	/**
	 * Matching needs both name and type; an empty array, or one holding only other accounts, sends
	 * the broadcast, and each update without a match sends it again.
	 */
	@Override
	public void onAccountsUpdated(Account[] a_Accounts) {
		boolean l_HasAccount = false;
		for (Account l_Account : a_Accounts) {
			if (l_Account.name.equals(ACCOUNT_NAME) && l_Account.type.equals(ACCOUNT_TYPE)) {
				l_HasAccount = true; 
				break;
			}
		}
		if (!l_HasAccount) {
			getContext().sendBroadcast(new Intent("com.dalvato.sync.client.vodafoneaddressbookbackup.accountupdated"));
		}
	}

}
