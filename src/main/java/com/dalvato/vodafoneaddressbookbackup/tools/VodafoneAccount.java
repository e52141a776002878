package com.dalvato.vodafoneaddressbookbackup.tools;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;

/**
 * Objects that store all informations needed to launch a synchronization with
 * the Backup server. These informations are persistent with a Vodafone account
 * in the system.
 */
public class VodafoneAccount {

	public static final String OPCO_PT = "PT";
	public static final String OPCO_ES = "ES";
	public static final String OPCO_DE = "DE";

	public static final int TYPE_VANILLA_PLUS = 0;
	public static final int TYPE_GROUP = 1;
	public static final int TYPE_WEB_FEDERATED = 2;
	public static final int TYPE_FULL_FEDERATED = 3;
	public static final int TYPE_GROUP_MSISDN = 4;
	public static final int TYPE_R2WEB_FEDERATED = 5;

	/**
	 * Key under which the single account is stored and looked up.
	 */
	private static final int TYPE_VODAFONE_ACCOUNT = 2;

	private static final String TAG = VodafoneAccount.class.getName() + " - ";

	private Context mContext;
	private TVoxSyncAccount mAccount;

	/**
	 * Fixed answers returned by VodafoneAccountTest when the debug account is enabled.
	 */
	private static final int DEBUG_ACCOUNT_TYPE = TYPE_VODAFONE_ACCOUNT;
	private static final boolean DEBUG_CONTAINS_MCC = false;
	private static final boolean DEBUG_CONTAINS_MSISDN = false;
	private static final boolean DEBUG_CONTAINS_CREDENTIALS = true;

	/**
	 * Default private constructor.
	 * 
	 * @param aContext application context.
	 * @param anAccount account.
	 */
	private VodafoneAccount(Context aContext, TVoxSyncAccount anAccount) {
		mContext = aContext;
		mAccount = anAccount;
	}

	/**
	 * Get account information if an account exists in the system.
	 * 
	 * @param aContext application context.
	 * @return a VodafoneAccount object that encapsulates the account for the
	 *         {@link SyncManager}.
	 */
	public static VodafoneAccount getVodafoneAccount(Context aContext) {
		if (AppConfig.DEBUG)
			Log.d("VODAFONEBACKUP", TAG + "getVodafoneAccount");
		VodafoneAccount result;
		// The debug account wraps no TVoxSyncAccount, so it must override every accessor it relies
		// on.
		if (AppConfig.DEBUG_SPL_VODA_ACCOUNT) {
			result = new VodafoneAccountTest(aContext);
		} else {
			TVoxSyncAccount mAccount = TVoxSyncAccount.getDefault(aContext, TYPE_VODAFONE_ACCOUNT);
			// If no account is stored yet, an empty one is created and persisted, so the result
			// always wraps an account.
			if (mAccount == null) {
				mAccount = VodafoneAccount.init(aContext);
			}
			result = new VodafoneAccount(aContext, mAccount);
		}
		return result;
	}

	/**
	 * Create and store a new Vodafone sync account.
	 * 
	 * @param aContext the application context.
	 */
	private static TVoxSyncAccount init(Context aContext) {
		// Starts with empty credentials, number and codes; only server URLs and roaming/Wi-Fi
		// settings come from SyncManager.
		TVoxSyncAccount mAccount = new TVoxSyncAccount("", "", SyncManager.getServerUrl(aContext),
				SyncManager.getServerUrlWifi(aContext), "", "", SyncManager.syncWhileRoaming(aContext),
				SyncManager.syncOverWifi(aContext), false);
		mAccount.Type = TYPE_VODAFONE_ACCOUNT;
		mAccount.create(aContext);
		return mAccount;
	}

	/**
	 * Deletes the stored account and immediately stores a fresh empty one, so this object stays
	 * usable afterwards.
	 */
	public synchronized void clear(boolean mDeleteServiceReference) {
		TVoxSyncAccount.delete(mContext, TYPE_VODAFONE_ACCOUNT);
		mAccount = init(mContext);
		if (mDeleteServiceReference) {
			SyncManager.cleanService(mContext);
		}
	}

	/**
	 * Persist the account in a background thread.
	 */
	private void save() {
		if (AppConfig.DEBUG)
			Log.d("VODAFONEBACKUP", TAG + "save");
		// Saving runs on a new thread per call, so the setters return before the data is
		// persisted. The saves and clear hold this object's lock, so one save at a time writes the
		// account as it is then, and the last one to run writes the latest values.
		new Thread() {
			@Override
			public void run() {
				synchronized (VodafoneAccount.this) {
					mAccount.save(mContext);
				}
			}
		}.start();
	}

	/**
	 * Check if a Mobile Country Code is stored for this account.
	 * 
	 * @return true if a mcc is stored for this account, false otherwise.
	 */
	public boolean containsMcc() {
		// The MCC/MNC code is kept in the account's Database field.
		return !TextUtils.isEmpty(mAccount.Database);
	}

	/**
	 * Set the MCC/MNC code for this account.
	 * 
	 * @param aMccMncCode mobile country code and mobile operator code.
	 */
	public void setMcc(String aMccMncCode) {

		mAccount.Database = aMccMncCode;
		save();
	}

	/**
	 * Get the last MCC/MNC code set.
	 * 
	 * @return the MCC/MNC saved in database.
	 */
	public String getMccMncCode() {
		return mAccount.Database;
	}

	/**
	 * Check if a mobile number is stored for this account.
	 * 
	 * @return true if a mobile number is stored for this account, false
	 *         otherwise.
	 */
	public boolean containsMsisdn() {
		return !TextUtils.isEmpty(mAccount.Msisdn);
	}

	/**
	 * Set the mobile number for this account.
	 */
	public void setMsisdn(String aMsisdn) {
		setMsisdn(aMsisdn, true);
	}

	/**
	 * Set the mobile number for this account.
	 * 
	 * @param aMsisdn the mobile number.
	 */
	public void setMsisdn(String aMsisdn, boolean isCommitToDatabase) {
		mAccount.Msisdn = aMsisdn;
		// Pass false to batch several changes and persist them with a later saving call.
		if (isCommitToDatabase)
			save();
	}

	/**
	 * Get the mobile number.
	 * 
	 * @return the mobile number.
	 */
	public String getMsisdn() {
		return mAccount.Msisdn;
	}

	/**
	 * Check if backup credentials are stored for this Account.
	 * 
	 * @return true if backup credentials are stored, false otherwise.
	 */
	public boolean containsCredentials() {
		// Both the user name and the password must be non-empty.
		return !TextUtils.isEmpty(mAccount.Username) && !TextUtils.isEmpty(mAccount.Password);
	}

	/**
	 * Set credentials to uniquely identify and protect a Backup data set.
	 * 
	 * @param aUserName user name that uniquely identify this account on the Backup
	 *            server.
	 * @param aPassword password to protect data on the Backup server.
	 */
	public void setCredentials(String aUserName, String aPassword) {
		mAccount.Username = aUserName;
		mAccount.Password = aPassword;
		save();
	}

	public void resetPassword() {
		// Keeps the user name, so containsCredentials becomes false until a new password is set.
		mAccount.Password = "";
		save();
	}

	/**
	 * Get the email of current BackupAgent account.
	 * 
	 * @return the email reference on backup server.
	 */
	public String getUsername() {
		return mAccount.Username;
	}

	/**
	 * Get the password of current BackupAgent account.
	 * 
	 * @return the password reference on backup server.
	 */
	public String getPassword() {
		return mAccount.Password;
	}

	public void setAccountType(int aAccountType) {
		// The account type, one of the TYPE_ constants, is kept in the iParam field.
		mAccount.iParam = aAccountType;
		save();
	}

	/**
	 * 
	 * @return the account type according to {@link TVoxSyncAccount}
	 *         {@link TVoxSyncAccount#iParam} field.
	 */
	public int getAccountType() {
		return mAccount.iParam;
	}

	public void setOpCo(String aOpCo) {
		setOpCo(aOpCo, true);
	}

	public void setOpCo(String aOpCo, boolean isCommitToDatabase) {
		// The operator code, such as OPCO_DE, is kept in the Label field.
		mAccount.Label = aOpCo;
		if (isCommitToDatabase)
			save();
	}

	public String getOpCo() {
		return mAccount.Label;
	}

	/**
	 * Debug account with fixed values, nothing is persisted.
	 */
	private static class VodafoneAccountTest extends VodafoneAccount {

		private String mMsisdn = "336xxxxxxxxxxx"; // default msisdn

		/**
		 * Constructor.
		 * 
		 * @param aContext
		 */
		public VodafoneAccountTest(Context aContext) {
			// There is no underlying account, so any inherited method not overridden here, such as
			// getMccMncCode or resetPassword, would fail with a NullPointerException.
			super(aContext, null);
		}

		/**
		 * This is a new method, not an override: clear(boolean) is still inherited and touches the
		 * real stored account.
		 */
		public void clear() {
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean containsMcc() {
			return DEBUG_CONTAINS_MCC;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void setMcc(String aMccMncCode) {
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean containsMsisdn() {
			return DEBUG_CONTAINS_MSISDN;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void setMsisdn(String aMsisdn) {
			setMsisdn(aMsisdn, true);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void setMsisdn(String aMsisdn, boolean isCommitToDatabase) {
			mMsisdn = aMsisdn;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public String getMsisdn() {
			return mMsisdn;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean containsCredentials() {
			return DEBUG_CONTAINS_CREDENTIALS;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void setCredentials(String aUserName, String aPassword) {
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public String getUsername() {
			return "toto";
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public String getPassword() {
			return "otot";
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void setAccountType(int aAccountType) {
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int getAccountType() {
			return DEBUG_ACCOUNT_TYPE;
		}

		@Override
		public void setOpCo(String aOpCo, boolean isCommitToDatabase) {
		}

		@Override
		public String getOpCo() {
			return "DE";
		}

	}

}
