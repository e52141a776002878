package com.dalvato.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.SyncAdapterType;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import com.ixvoza.stubs.ContactsProviderStub;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/** Which accounts of the phone hold contacts the app may write, as listed for the accounts to back up. */
@RunWith(RobolectricTestRunner.class)
public class ContactAccountAccess20Test {

    @Test
    public void anAccountIsReadOnlyWhenItsContactsAdapterDoesNotUpload() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContactsProviderStub.register();
        // each account type syncs its calendar first, then its contacts
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] {
            new SyncAdapterType(CalendarContract.AUTHORITY, "com.example.social", true, true),
            new SyncAdapterType(ContactsContract.AUTHORITY, "com.example.social", true, false),
            new SyncAdapterType(CalendarContract.AUTHORITY, "com.example.mail", true, false),
            new SyncAdapterType(ContactsContract.AUTHORITY, "com.example.mail", true, true) });
        shadowOf(AccountManager.get(app)).addAccount(new Account("ann", "com.example.social"));
        shadowOf(AccountManager.get(app)).addAccount(new Account("ann@example.org", "com.example.mail"));
        shadowOf(AccountManager.get(app)).addAccount(new Account("bob", "com.example.other"));

        Map<String, Boolean> readOnly = new HashMap<String, Boolean>();
        for (ContactAccount account : ContactAccountFactory.queryContactAccounts(app, null)) {
            readOnly.put(account.type, account.readOnly);
        }
        Map<String, Boolean> expected = new HashMap<String, Boolean>();
        expected.put("com.example.social", true);
        expected.put("com.example.mail", false);
        expected.put("com.example.other", false);
        assertEquals(expected, readOnly);
    }
}
