/*
 * Authenticator screen that creates the account of ABSyncAdapter's type when none exists. onCreate
 * finishes at once if such an account is found. Otherwise it starts LoginTask, which shows a
 * progress dialog and calls saveAccount on a background thread when
 * AppConfig.SYNC_ADAPTER_ADD_ACCOUNT_WITH_LOGIN is set. The task and the lifecycle callbacks share
 * mPaused, mDoneTask and mDoneResult: a result that arrives while paused is held and replayed in
 * onResume.
 */
package com.dalvato.sync.client.ab_provider.pim20;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;

import com.ixvoza.addressbook.R;
import com.dalvato.app.AppConfig;

public class LoginActivity extends AccountAuthenticatorActivity {

	private static final String TAG = "LoginActivity - ";
	
	/**
	 * Set in onPause and cleared in onResume; read in onPostExecute on the UI thread.
	 */
	private boolean mPaused;
	
	private AccountManager mAccountManager;
	
	/** Task that completed while paused, with its result, to be applied on resume. */
	private LoginTask mDoneTask;
	
	/**
	 * Meaningful only while mDoneTask is non-null; both are set together.
	 */
	private Boolean mDoneResult;
	
	private class LoginTask extends AsyncTask<String, Void, Boolean> {
		
		Context mContext;
		
		ProgressDialog mDialog;
		
		LoginTask(Context c) {
			super();
			this.mContext = c;
			
			// The indeterminate dialog is shown from the constructor, on the thread that creates
			// the task, and then made cancelable. Cancelling only hides it; the task keeps
			// running.
			this.mDialog = ProgressDialog.show(c, "", 
					getResources().getString(R.string.ui_activity_authenticating_waiting), 
                    true, false);
			this.mDialog.setCancelable(true);
		}
		
		/**
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		public Boolean doInBackground(String... params) {
			Account oAccount = new Account(ABSyncAdapter.ACCOUNT_NAME, ABSyncAdapter.ACCOUNT_TYPE);
			Boolean result = true;
			// With the flag off, no account is created and true is returned, so onPostExecute
			// still finishes the activity.
			if(!AppConfig.SYNC_ADAPTER_ADD_ACCOUNT_WITH_LOGIN) {
				if(AppConfig.DEBUG) {
					Log.w(AppConfig.TAG_SRV, TAG + "onCreate, account SYNC_ADAPTER_ADD_ACCOUNT_WITH_LOGIN");
				}
			}
			else {
				result = saveAccount(this.mContext, mAccountManager);	
			}
			
			return result;
		}

		/**
		 * A false result dismisses the dialog but leaves the activity open.
		 */
		public void onPostExecute(Boolean result) {
			// While paused, the result is kept and applied when the activity resumes.
			if(!LoginActivity.this.mPaused) {
				this.mDialog.dismiss();
				if(result) {
					LoginActivity.this.finish();
				}
			}
			else {
				LoginActivity.this.mDoneTask = this;
				LoginActivity.this.mDoneResult = result;
			}
		}
	}
	
	/**
	 * @see android.app.Activity#onCreate(Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Get the account manager
		this.mAccountManager = AccountManager.get(this);
		
		// Get the vodafone account if exists, else start the login task
		Account aoAccounts[] = this.mAccountManager.getAccountsByType(ABSyncAdapter.ACCOUNT_TYPE);

		if (aoAccounts != null && aoAccounts.length > 0) {
			Log.e(AppConfig.TAG_SRV, TAG + "onCreate, account found = " + aoAccounts[0].name);
			// close the activity
			this.finish();
		}
		else {
			final LoginTask t = new LoginTask(this);
			t.execute();
		}
	}
	
	/**
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		this.mPaused = false;
		// mDoneTask is cleared before the replay so the result is applied once. With mPaused now
		// false, onPostExecute takes the dismiss path.
		if (this.mDoneTask != null) {
			LoginTask t = this.mDoneTask;
			this.mDoneTask = null;
			t.onPostExecute(this.mDoneResult);
		}
	}
	
	/**
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		this.mPaused = true;
		super.onPause();
	}
	
	/**
	 * Creates the account with automatic sync on and contacts sync enabled.
	 */
	public static boolean saveAccount(Context c, AccountManager am) {
		return saveAccount(c, am, true, true);
	}
	
	public static boolean saveAccount(Context c, AccountManager am, boolean a_bAutoSync, boolean a_bSyncable) {
		boolean result = true;
		Account oAccount = new Account(ABSyncAdapter.ACCOUNT_NAME, ABSyncAdapter.ACCOUNT_TYPE);
		if(AppConfig.DEBUG) {
			Log.d(AppConfig.TAG_SRV, TAG + "saveAccount");
		}
		// If adding the account fails, for example because it already exists, no sync flags or
		// record are set and false is returned.
		if (am.addAccountExplicitly(oAccount, ABSyncAdapter.ACCOUNT_NAME, null)){
			Bundle result2 = new Bundle();
			result2.putString(AccountManager.KEY_ACCOUNT_NAME, oAccount.name);
			result2.putString(AccountManager.KEY_ACCOUNT_TYPE, oAccount.type);
			
			int iSyncSynchronisable=1;
			
			// Syncable maps to 1 and not syncable maps to 0 for the contacts authority.
			if(a_bSyncable) {
				ContentResolver.setIsSyncable(oAccount, ContactsContract.AUTHORITY, iSyncSynchronisable);
			} else {
				ContentResolver.setIsSyncable(oAccount, ContactsContract.AUTHORITY, 0);
			}
			
			ContentResolver.setSyncAutomatically(oAccount, ContactsContract.AUTHORITY, a_bAutoSync); 
			// The display option is always enabled, and the returned flag is ignored, so
			// saveAccount's result reflects only whether the account was added.
			BSyncAdapter.saveSyncAdapterAccount(c, ABSyncAdapter.ACCOUNT_NAME, ABSyncAdapter.ACCOUNT_TYPE, true);
		}
		else {
			result = false;
		}
		
		return result;
	}
	
	
}
