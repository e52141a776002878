/*
 * Chooses between the ContactAccount20/ContactAccountAccess20 classes and the
 * ContactAccount15/ContactAccountAccess15 classes. It does so by comparing the API level, parsed
 * from Build.VERSION.SDK, with ECLAIR. Every method repeats that check and builds a fresh access
 * object per call, so the factory keeps no state between calls apart from the two constants taken
 * from AppConfig. Querying, serialisation and read-only lookup are delegated to the chosen access
 * class.
 */
package com.dalvato.account;

import android.content.Context;
import android.os.Build;

import com.dalvato.app.AppConfig;

import java.util.ArrayList;

public abstract class ContactAccountFactory {
    
    /**
     * Name and type of the application's own sync account, as set in AppConfig.
     */
    public final static String CONTACT_ACCOUNT_NAME = AppConfig.SYNC_ACCOUNT_NAME;
    public final static String CONTACT_ACCOUNT_TYPE = AppConfig.SYNC_ACCOUNT_TYPE;
    
    /**
     * Returns an emptied account without a context at any API level; the version check changes
     * nothing.
     */
    public static ContactAccount createDefaultAccount()
    {
    	int version = Integer.parseInt(Build.VERSION.SDK);
     
    	if ( version >= Build.VERSION_CODES.ECLAIR )
    	{
    	}
    	{
        return createEmpty();
    	}
    	
    }
    /**
     * Same as the no-argument form, but the emptied account keeps the given context.
     */
    public static ContactAccount createDefaultAccount(Context a_Context)
    {
    	int version = Integer.parseInt(Build.VERSION.SDK);
     
    	if ( version >= Build.VERSION_CODES.ECLAIR )
    	{
    	}

        return createEmpty(a_Context);
    }
    
    public static ContactAccount createEmpty()
    {
        return createEmpty( null );
    }
    
    public static ContactAccount createEmpty(Context a_Context)
    {
    	ContactAccount account;
    	
    	int version = Integer.parseInt(Build.VERSION.SDK);
    	if ( version >= Build.VERSION_CODES.ECLAIR )
    	{
    		account = new ContactAccount20();
    	}
    	else
    	{
    		account = new ContactAccount15();
    	}

    	// The context is set before empty() runs; createEmpty() passes null here.
    	account.setContext(a_Context);
    	account.empty();
        return account;
    }
    
    public static ArrayList<ContactAccount> queryContactAccounts(Context a_Context,  ContactAccountParserConfig a_contactAccountParserConfig)
    {
        ContactAccountAccess accountAcc;
        
        int version = Integer.parseInt(Build.VERSION.SDK);
        if ( version >= Build.VERSION_CODES.ECLAIR )
        {
            accountAcc = new ContactAccountAccess20( a_Context );
        }
        else
        {
            accountAcc = new ContactAccountAccess15( a_Context );
        }
        
        // A null excluded adapter and both filters off: in ContactAccountAccess20 only accounts
        // without a type are removed.
        return accountAcc.queryContactAccounts( null, false, a_contactAccountParserConfig, false );
    }
    
    public static ArrayList<ContactAccount> queryContactAccounts(Context a_Context, String a_strExcludedSyncAdapter, boolean bReadOnlyFilter, ContactAccountParserConfig a_contactAccountParserConfig)
    {
        // Same query with the contacts-present filter turned off.
        return queryContactAccounts(a_Context,  a_strExcludedSyncAdapter,  bReadOnlyFilter,
                                    a_contactAccountParserConfig,false);
    }
    
    public static ArrayList<ContactAccount> queryContactAccounts(Context a_Context, String a_strExcludedSyncAdapter, boolean bReadOnlyFilter, ContactAccountParserConfig a_contactAccountParserConfig,boolean a_OnlyAccountsWithContactsFilter)
    {
        ContactAccountAccess accountAcc;
        
        int version = Integer.parseInt(Build.VERSION.SDK);
        if ( version >= Build.VERSION_CODES.ECLAIR )
        {
            accountAcc = new ContactAccountAccess20( a_Context );
        }
        else
        {
            accountAcc = new ContactAccountAccess15( a_Context );
        }
        
        return accountAcc.queryContactAccounts( a_strExcludedSyncAdapter, bReadOnlyFilter, a_contactAccountParserConfig,a_OnlyAccountsWithContactsFilter);
    }

    /**
     * Serialize the accounts list
     */
    public static void serialize(Context a_Context, ArrayList<ContactAccount> a_ListContactAccount)
    {
        // A null list serialises nothing.
        if ( a_ListContactAccount != null )
        {
            serialize( a_Context, a_ListContactAccount.toArray( new ContactAccount[a_ListContactAccount.size()] ) );
        }
    }
    
    public static void serialize(Context a_Context, ContactAccount[] a_arrayContactAccount)
    {
        ContactAccountAccess accountAcc;
        
        int version = Integer.parseInt(Build.VERSION.SDK);
        if ( version >= Build.VERSION_CODES.ECLAIR )
        {
            accountAcc = new ContactAccountAccess20( a_Context );
        }
        else
        {
            accountAcc = new ContactAccountAccess15( a_Context );
        }
        
        accountAcc.serialize( a_arrayContactAccount );
    }
    
    public static ContactAccount[] deserialize(Context a_Context)
    {
        ContactAccountAccess accountAcc;
        
        int version = Integer.parseInt(Build.VERSION.SDK);
        if ( version >= Build.VERSION_CODES.ECLAIR )
        {
            accountAcc = new ContactAccountAccess20( a_Context );
        }
        else
        {
            accountAcc = new ContactAccountAccess15( a_Context );
        }
        
        return accountAcc.deserialize();
    }
  

    public static ContactAccount create(Context a_Context, String a_Name, String a_Type)
    {
        ContactAccount contactAccount;

        int version = Integer.parseInt(Build.VERSION.SDK);
        if ( version >= Build.VERSION_CODES.ECLAIR )
        {
            ContactAccountAccess accountAcc = new ContactAccountAccess20( a_Context );
            // The read-only flag comes from the access class's isReadOnly for the given type.
            contactAccount = new ContactAccount20( a_Context, a_Name, a_Type, accountAcc.isReadOnly(a_Type) );
        }
        else
        {
            ContactAccountAccess accountAcc = new ContactAccountAccess15( a_Context );
            contactAccount = new ContactAccount15( a_Context, a_Name, a_Type, accountAcc.isReadOnly(a_Type) );
        }

        return contactAccount;
    }
}
