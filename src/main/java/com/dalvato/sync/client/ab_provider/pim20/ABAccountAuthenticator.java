/*
 * Account authenticator for the sync account. Adding an account returns an Intent for
 * LoginActivity instead of creating the account directly, and account removal is allowed or
 * refused according to a flag fixed at construction. All the other callbacks do nothing beyond
 * debug logging and return null.
 */
package com.dalvato.sync.client.ab_provider.pim20;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dalvato.app.AppConfig;

public class ABAccountAuthenticator extends AbstractAccountAuthenticator {
	private static final String TAG = "ABAccountAuthenticator - ";
	
	private Context mContext;
	
	/**
	 * Fixed in the constructor and reported unchanged by getAccountRemovalAllowed for every
	 * account.
	 */
	private boolean mAllowSyncAdapterRemoval = false;

	
	public ABAccountAuthenticator(Context context, boolean a_AllowSyncAdapterRemoval) {
		super(context);
		mContext = context;
		mAllowSyncAdapterRemoval = a_AllowSyncAdapterRemoval;
	}

	/**
	 * Account type, token type, features and options are ignored. Returning a Bundle under
	 * KEY_INTENT tells the account manager to start that activity, and the response object travels
	 * with it under KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, the standard key for handing the result
	 * back.
	 */
	@Override 
	public Bundle addAccount (AccountAuthenticatorResponse a_Response, String a_AccountType, String a_AuthTokenType, String[] a_RequiredFeatures, Bundle a_Options) throws NetworkErrorException {
		Bundle l_Result = new Bundle(); 
		Intent l_Intent = new Intent(mContext, LoginActivity.class); 
		l_Intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, a_Response);

		l_Result.putParcelable(AccountManager.KEY_INTENT, l_Intent);
		return l_Result;
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
		if (AppConfig.DEBUG) {
			Log.v("VODAFONEBACKUP_SRV", TAG + "confirmCredentials");
		}
		return null;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		if (AppConfig.DEBUG) {
			Log.v("VODAFONEBACKUP_SRV", TAG + "editProperties");
		}
		return null;
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
			throws NetworkErrorException {
		if (AppConfig.DEBUG) {
			Log.v("VODAFONEBACKUP_SRV", TAG + "getAuthToken");
		}
		return null;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		if (AppConfig.DEBUG) {
			Log.v("VODAFONEBACKUP_SRV", TAG + "getAuthTokenLabel");
		}
		return null;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
			throws NetworkErrorException {
		
		if (AppConfig.DEBUG) {
			Log.v("VODAFONEBACKUP_SRV", TAG + "hasFeatures: " + features);
		}
		return null;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
		if (AppConfig.DEBUG) {
			Log.v("VODAFONEBACKUP_SRV", TAG + "updateCredentials");
		}
		return null;
	}
	
	/**
	 * The account manager reads the answer under the "booleanResult" key; false makes it refuse to
	 * remove the account.
	 */
	@Override
	public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account)
			throws NetworkErrorException {
		Bundle l_Result = new Bundle();
		l_Result.putBoolean("booleanResult", mAllowSyncAdapterRemoval);
		return l_Result;
	}
}
