/*
 * Builds the list of contact accounts for the newer API levels. Accounts come from AccountManager,
 * each one gets its read-only flag from isReadOnly, and the list is sorted with
 * ContactAccount20.sAccountComparator. queryContactAccounts takes a longer path. It first adds the
 * device's local account, found by a probe insert into the contacts provider. After sorting it
 * moves accounts described by the XML configuration to the front. Last, it drops entries by
 * read-only flag, type, excluded sync adapter and contact presence.
 */
package com.dalvato.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.app.BAppConfig;
import com.dalvato.service.devices.AndroidDeviceFactory;
import com.dalvato.service.devices.BAndroidDevice;
import com.dalvato.service.devices.IAndroidDevice;
import com.dalvato.sync.client.devices.android.AndroidDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ContactAccountAccess20 extends ContactAccountAccess
{
	private static final String TAG = "ContactAccountAccess20 - ";
	/**
	 * Device helper created by isReadOnly on its first call and reused by later calls on the same
	 * instance; addAccountFromXml builds its own helper instead of using this one.
	 */
	private IAndroidDevice mAndroidDevice;
	
	public ContactAccountAccess20(Context a_Context) 
	{
		super(a_Context);
	}

	/**
	 * An account type is read-only when the device marks it so; otherwise forced-visible types are
	 * writable; otherwise the type's contacts sync adapter decides through supportsUploading. The
	 * initial true is always overwritten by one of the branches.
	 */
	@Override
	public boolean isReadOnly(String accountType) 
	{
		boolean bIsReadOnly = true;
		// Lazy creation, so constructing this object does not touch the device helper until a
		// read-only check is needed.
		if ( mAndroidDevice == null )
			mAndroidDevice = AndroidDeviceFactory.createDevice( mContext );
		
		if ( mAndroidDevice.isContactAccountTypeReadOnly(accountType) )
		{
			bIsReadOnly = true;
		}
		else if ( mAndroidDevice.forceContactAccountAsVisible(accountType) )
		{
			bIsReadOnly = false;
		}
		else
		{
			// the contacts sync adapter of this account type decides whether it is writable
			SyncAdapterType[] types = ContentResolver.getSyncAdapterTypes();
			boolean writable = false;
			boolean found = false;
			
			// Only the first adapter whose account type matches and whose authority is the
			// contacts provider counts; e.g. an adapter for that type with supportsUploading()
			// false makes the type read-only.
			for(SyncAdapterType type : types)
			{
				if(type.accountType.equals(accountType) && ContactsContract.AUTHORITY.equals(type.authority))
				{
					writable = type.supportsUploading();
					found = true;
					break;
				}
			}
			
			if(found)
			{
				bIsReadOnly = !writable;
			}
			else
			{
				// not listed among the sync adapters: treated as writable
				bIsReadOnly = false;
			}
		}
		
		return bIsReadOnly;
	}

	/**
	 * Returns every AccountManager account plus the placeholder empty account, sorted, as an
	 * array; unlike queryContactAccounts it adds no local account, applies no XML configuration
	 * and filters nothing.
	 */
	public ContactAccount20[] getOrderedAccounts()
	{
		ArrayList<ContactAccount> accounts = new ArrayList<ContactAccount>(5);

		accounts = getListOrderedAccounts(true);
		ContactAccount20[] outputArray = new ContactAccount20[accounts.size()];
		accounts.toArray(outputArray);

		return outputArray;
	}

	/**
	 * a_bAddEmptyAccount adds a placeholder entry named emptyaccountname of type emptyaccounttype,
	 * marked not read-only, which is sorted together with the real accounts.
	 */
	private ArrayList<ContactAccount> getListOrderedAccounts(boolean a_bAddEmptyAccount)
	{
		ArrayList<ContactAccount> accounts = new ArrayList<ContactAccount>(5);

		// A null context is rejected before AccountManager.get, which needs it.
		if (mContext == null)
		{
			throw new IllegalArgumentException("Don't call getOrderedAccounts with a null context");
		}

		AccountManager accountManager = AccountManager.get(mContext);
		Account[] accs;
		accs = accountManager.getAccounts();

		if(a_bAddEmptyAccount)
		{
			accounts.add(new ContactAccount20(mContext, "emptyaccountname","emptyaccounttype", false));
		}

		for(Account acc:accs)
		{
			accounts.add(new ContactAccount20(mContext, acc.name, acc.type, isReadOnly(acc.type)));
		}

		Collections.sort(accounts, ContactAccount20.sAccountComparator);

		return accounts;
	}

	/**
	 * Like the one-argument overload, but the list starts with the local account, and
	 * addAccountFromXml runs after the sort so the comparator does not undo its front insertions.
	 */
	private ArrayList<ContactAccount> getListOrderedAccounts(boolean a_bAddEmptyAccount, ContactAccountParserConfig a_ContactAccountParserConfig)
	{
		ArrayList<ContactAccount> accounts = new ArrayList<ContactAccount>(5);

		Log.d("VODAFONEBACKUP_SRV", TAG + "getListOrderedAccounts ");

		if (mContext == null)
		{
			throw new IllegalArgumentException("Don't call getOrderedAccounts with a null context");
		}

		// The list is still empty here, so the local account is the first entry before sorting;
		// where it lands afterwards depends on the comparator.
		addLocalAccount(mContext, accounts);
		Log.d("VODAFONEBACKUP_SRV", TAG + "addLocalAccount After =" + accounts);

		AccountManager accountManager = AccountManager.get(mContext);
		Account[] accs;
		accs = accountManager.getAccounts();

		if(a_bAddEmptyAccount)
		{
			accounts.add(new ContactAccount20(mContext, "emptyaccountname","emptyaccounttype", false));
		}

		for(Account acc:accs)
		{
			accounts.add(new ContactAccount20(mContext, acc.name, acc.type, isReadOnly(acc.type)));
		}

		Collections.sort(accounts, ContactAccount20.sAccountComparator);

		// accounts described in the xml configuration go to the front of the list
		addAccountFromXml(accounts, a_ContactAccountParserConfig);

		return accounts;
	}

	@Override
	public ArrayList<ContactAccount> queryContactAccounts(String a_strExcludedSyncAdapter,
                                                          boolean bReadOnlyFilter,
                                                          ContactAccountParserConfig a_contactAccountParserConfig,
                                                          boolean a_OnlyAccountsWithContact)
	{
		// Filters in place: an entry is removed as soon as one test fails, and i only advances for
		// kept entries because remove shifts the next entry down to index i. E.g. [R (read-only),
		// W] with bReadOnlyFilter: R is removed at i=0, then W is checked at i=0.
		ArrayList<ContactAccount> oArrayList = getListOrderedAccounts(false, a_contactAccountParserConfig);

		// filter account by a_strExcludedSyncAdapter & bReadOnlyFilter
		for ( int i = 0; i < oArrayList.size(); )
		{
			if ( bReadOnlyFilter && oArrayList.get(i).readOnly )
			{
				oArrayList.remove(i);
				continue;
			}

			// remove accounts without type, of the excluded sync adapter and of the application's own sync account
				if ( !TextUtils.isEmpty( a_strExcludedSyncAdapter ) )
				{
					// With an excluded adapter, an account is dropped when its type is empty or
					// contains that string or AppConfig.SYNC_ACCOUNT_TYPE as a substring, so a
					// type "a.sync.b" is dropped for an excluded "sync".
					if ( TextUtils.isEmpty( oArrayList.get(i).type )
						|| oArrayList.get(i).type.contains(a_strExcludedSyncAdapter)
						|| oArrayList.get(i).type.contains(AppConfig.SYNC_ACCOUNT_TYPE) )
					{
						oArrayList.remove( i );
						continue;
					}
				}
				else
				{
					// Without an exclusion, only accounts with an empty type are dropped.
					if (TextUtils.isEmpty( oArrayList.get(i).type ))
					{
						oArrayList.remove(i);
						continue;
					}
				}
				// The contact check runs only for entries that passed the read-only and type
				// tests.
				if(a_OnlyAccountsWithContact)
				{
					if(!oArrayList.get(i).hasContact())
					{
						oArrayList.remove(i);
						continue;
					}
				}
				
				// Only accounts that survive every filter get setFullDataDescriptor.
				oArrayList.get(i).setFullDataDescriptor();
				
				i++;
		}

		return oArrayList;
	}

	/**
	 * Null gives false, logged in debug builds; otherwise validity is whatever
	 * ContactAccount.exist() reports.
	 */
	private boolean checkAccountIsValid(ContactAccount a_Account)
	{
		boolean bIsAccountValid = false;

		if(a_Account == null)
		{
			if(BAppConfig.DEBUG)
			{
				Log.e("VODAFONEBACKUP_SRV", TAG + "checkAccountIsValid Invalid parameter");
			}
		}
		else
		{
			if(BAppConfig.DEBUG)
			{
				Log.d("VODAFONEBACKUP_SRV", TAG + "checkAccountIsValid "
				+ " - name = " + a_Account.name
				+ " - type = " + a_Account.type);
			}

			bIsAccountValid = a_Account.exist();
		}

		return bIsAccountValid;
	}

	/**
	 * Each matching XML entry is inserted at index 0, so matches end up ahead of the rest in
	 * reverse XML order. E.g. XML [X(type t1, name *), Y(name n, type t2)] with list [a(t1), b(n,
	 * t2)]: X takes a's name and replaces a, giving [X, b]; Y exists, so b is removed and Y
	 * inserted, giving [Y, X]. Nothing happens when either argument is null.
	 */
	private void addAccountFromXml(ArrayList<ContactAccount> a_Accounts, ContactAccountParserConfig a_ContactAccountParserConfig)
	{
		if(a_Accounts != null && a_ContactAccountParserConfig != null)
		{
			// Both device values go through AndroidDevice.filter before being compared, ignoring
			// case, with the XML manufacturer and model.
			String manufacturer = AndroidDevice.filter(AndroidDeviceFactory.createDevice(mContext).getManufacturerKey());
			String model = AndroidDevice.filter(BAndroidDevice.getDeviceModel());
			
			Log.d("VODAFONEBACKUP_SRV", TAG + "model name = " + model + " - manufacturer = " + manufacturer);

			List<ContactAccount> oListXmlAccounts = a_ContactAccountParserConfig.getContactAccountComponents();

			if(oListXmlAccounts != null)
			{
				for(int i = 0; i < oListXmlAccounts.size(); i++)
				{
					ContactAccount accountFromXml = oListXmlAccounts.get(i);

					if(accountFromXml != null)
					{
							// choose first account of the given type (and remove it from list)
							if(TextUtils.isEmpty(accountFromXml.name) || (accountFromXml.name != null && accountFromXml.name.equals("*")))
							{
								// Wildcard entry: the first account of that type is taken out of
								// the list and its name copied into the XML entry, which then
								// stands in its place with the XML label and icon; if no account
								// has that type, the entry is skipped.
								ContactAccount account = getAndRemoveAccountForType(a_Accounts, accountFromXml.type);
								if(account != null)
								{
									accountFromXml.name = account.name;
									// add at first index
									a_Accounts.add(0, accountFromXml);
								}								
							}
							// remove and add at first index
							else
							{
								// A named entry is used only if it exists; a manufacturer
								// attribute restricts it to that manufacturer, and the model is
								// checked only when given.
								if(checkAccountIsValid(accountFromXml))
								{
									if(!TextUtils.isEmpty(accountFromXml._manufacturer))
									{
			              // E.g. manufacturer set and model empty: any model of that manufacturer
			              // qualifies.
			              if(accountFromXml._manufacturer.equalsIgnoreCase(manufacturer) && (TextUtils.isEmpty(accountFromXml._model) || accountFromXml._model.equalsIgnoreCase(model)))
			                {
			                    removeAccountWithNameAndType(a_Accounts, accountFromXml);
			                    // add at first index
			                    a_Accounts.add(0, accountFromXml);       
			                }
									}
									else
									{
										removeAccountWithNameAndType(a_Accounts, accountFromXml);
										// add at first index
										a_Accounts.add(0, accountFromXml);
									}
								}
							}						
					}
				}
			}
		}
	}
	// returns the first account of the given type, removed from the list
	private static final ContactAccount getAndRemoveAccountForType(ArrayList<ContactAccount> a_Accounts, String a_type)
	{
		ContactAccount result = null;

		if(a_Accounts != null)
		{
			for ( int i = 0; i < a_Accounts.size(); i++ )
			{				
				// Types are compared ignoring case, and only the first match is removed and
				// returned; null when none matches or the list is null.
				if ( a_Accounts.get(i).type.equalsIgnoreCase(a_type) )
				{
					result = a_Accounts.remove(i);
					break;
				}
			}
		}

		return result;
	}
	/**
	 * Removes every entry whose name and type match the XML entry ignoring case. The loop walks
	 * the original list and removes from a copy, because removing from the list being iterated
	 * would throw ConcurrentModificationException; the copy then replaces the list contents.
	 */
	private void removeAccountWithNameAndType(ArrayList<ContactAccount> a_Accounts, ContactAccount a_AccountFromXml)
	{
		ArrayList<ContactAccount> removeaccounts = new ArrayList<ContactAccount>(a_Accounts);
		for (ContactAccount acc:a_Accounts) 
		{                   
                if(acc.name.equalsIgnoreCase(a_AccountFromXml.name) && acc.type.equalsIgnoreCase(a_AccountFromXml.type))
                {                    
                	 removeaccounts.remove(acc);
                	 Log.d("VODAFONEBACKUP_SRV", TAG + "removeAccountWithNameAndType =" + removeaccounts);
                }
         }		
		a_Accounts.clear();
		a_Accounts.addAll(removeaccounts);
		Log.d("VODAFONEBACKUP_SRV", TAG + "removeAccountWithNameAndType@@ =" + a_Accounts);
	}
    /**
     * Removes the first entry equal to the probed local account, then inserts that account at
     * index 0, so it appears once at the front; with no account found, or an empty one, the list
     * is left unchanged.
     */
    private static void addLocalAccount(Context a_Context, List<ContactAccount> a_Accounts) {
        Log.d("VODAFONEBACKUP_SRV", TAG + "addLocalAccount =" + a_Accounts);
        ContactAccount localAccount = identifyLocalAccount(a_Context);
        if ((null == localAccount) || localAccount.isEmpty()) {
            Log.i("VODAFONEBACKUP_SRV", TAG + "addLocalAccount: no local account.");

            return;
        }
        for (Iterator<ContactAccount> iterator = a_Accounts.iterator(); iterator.hasNext();) {
            final ContactAccount account = iterator.next();

            if (account.equals(localAccount)) {
                iterator.remove();
                break;
            }
        }

        // add at first index
        a_Accounts.add(0, localAccount);
    }
    
    // Inserts an empty raw contact without account, reads back the account the provider gave it, then deletes it
    // (as a sync adapter, so that this probe starts no sync of the contacts: it runs at each sync start)
    private static ContactAccount identifyLocalAccount(Context a_Context) {
            ContentResolver aContentResolver = a_Context.getContentResolver();
            // Both account columns are set to explicit nulls, so the probe row is created with no
            // account given.
            ContentValues emptyValues = new ContentValues(2);
            emptyValues.putNull(RawContacts.ACCOUNT_NAME);
            emptyValues.putNull(RawContacts.ACCOUNT_TYPE);
        ContactAccount localAccount = null;
        try {
                final Uri createdRawContactUri = aContentResolver.insert(RawContacts.CONTENT_URI.buildUpon()
                        .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(), emptyValues);
                Cursor aCursor = null;
                // The delete sits in finally, so the probe row is removed even when the query
                // throws; the cursor is closed first.
                try {
                    aCursor = a_Context.getContentResolver().query(createdRawContactUri, new String[]{RawContacts.ACCOUNT_TYPE, RawContacts.ACCOUNT_NAME}, null, null,
                        null);
                    if (null != aCursor) {
                        if(aCursor.moveToFirst()) {
                            // The probed account is marked not read-only.
                            localAccount = new ContactAccount20(a_Context, aCursor.getString(aCursor.getColumnIndex(RawContacts.ACCOUNT_NAME)),
                                aCursor.getString(aCursor.getColumnIndex(RawContacts.ACCOUNT_TYPE)),false);
                            localAccount.displayLabel = "phone_account_name";
                        }
                    }
                } finally {
                    if (null != aCursor) {
                        aCursor.close();
                    }
                    // remove the temporary raw contact
                    aContentResolver.delete(createdRawContactUri.buildUpon()
                            .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(), null, null);
                }
        } catch (Exception exe) {
            // A failure is only logged; the method then returns null or whatever was read, and
            // addLocalAccount treats null as no local account.
            Log.e("VODAFONEBACKUP_SRV", TAG + "identifyLocalAccount: exception during identification", exe);
        }
        if (null != localAccount && !localAccount.isEmpty()) {
        // a Google account is not a local account
        if (localAccount.type.equals("com.google")) {
                    Log.d("VODAFONEBACKUP_SRV", TAG + "identifyLocalAccount: Google account found. Discard.");
                  localAccount.name = null;
                  localAccount.type = null;
                    localAccount.displayLabel = "";
        }
        }

        return localAccount;
    }
}
