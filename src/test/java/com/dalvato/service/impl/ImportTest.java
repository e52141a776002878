package com.dalvato.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccountFactory;

import com.dalvato.app.service.BootObserver;
import com.dalvato.service.DeviceService;
import com.dalvato.tools.PreferencesManager;
import com.ixvoza.addressbook.Host;
import com.ixvoza.stubs.SimContactsProviderStub;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Imports into the phone's contacts: the SIM's contacts (SimManager), other accounts' (ContactImportManager). */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    private static final String IMPORT_END = "com.dalvato.vodafoneaddressbookbackup.UIImportBroadcastReceiver.action.importend";
    private static final String COUNT = "com.dalvato.vodafoneaddressbookbackup.UIImportBroadcastReceiver.msg.sendcount";

    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        Host.startStandIns();
        SimContactsProviderStub.register();
        // the first use done (it imports the SIM itself at the start)
        PreferencesManager.setBoolean(mApp, PreferencesManager.PREFS_NAME, "firstLaunch", false);
        new BootObserver().onReceive(mApp, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.settle();
    }

    private Intent awaitBroadcast(String action) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            Host.settle();
            for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
                if (action.equals(intent.getAction())) {
                    return intent;
                }
            }
        }
        return null;
    }

    private List<String> data(String mimeType, String column) {
        List<String> values = new ArrayList<>();
        try (Cursor cursor = mApp.getContentResolver().query(Data.CONTENT_URI, new String[] {column},
                Data.MIMETYPE + "=?", new String[] {mimeType}, column)) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        }
        return values;
    }

    private void addToSim(String name, String number, String emails) {
        ContentValues values = new ContentValues();
        values.put("tag", name);
        values.put("number", number);
        values.put("emails", emails);
        mApp.getContentResolver().insert(Uri.parse("content://icc/adn"), values);
    }

    @Test
    public void simContactsImported() throws Exception {
        addToSim("Bob/W", "+4930123456", "bob@example.org,bob@work.example.org");
        addToSim("Ann", "01711234567", null);

        DeviceService.startService(mApp, SimManager.NAME, null);
        Intent end = awaitBroadcast(IMPORT_END);
        assertNotNull(end);
        assertEquals(2, end.getIntExtra(COUNT, -1));

        assertEquals(List.of("Ann", "Bob"), data(StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME));
        // the "/W" of the SIM name gives the number its type
        assertEquals(List.of("+4930123456 " + Phone.TYPE_WORK, "01711234567 " + Phone.TYPE_MOBILE),
                data(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER + "||' '||" + Phone.TYPE));
        assertEquals(List.of("bob@example.org", "bob@work.example.org"), data(Email.CONTENT_ITEM_TYPE, Email.ADDRESS));
    }

    /**
     * The app's default account is the phone's own (empty) one, which ContactImport does not copy
     * into: the import of the chosen accounts ends at once, is reported done, and leaves their
     * contacts as they are.
     */
    @Test
    public void otherAccountsImportReportedDone() throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_NAME, "ada@example.org")
                .withValue(RawContacts.ACCOUNT_TYPE, "com.example").build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.GIVEN_NAME, "Cy").build());
        mApp.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        ContactAccountFactory.serialize(mApp, new ContactAccount[] {
            ContactAccountFactory.create(mApp, "ada@example.org", "com.example")});

        ContactImportManager.startServiceAndImport(mApp);
        assertNotNull(awaitBroadcast(IMPORT_END));
        assertEquals(ContactImportManager.PROCESS_STATUS_DONE, ContactImportManager.getProcessStatus(mApp));
        assertEquals(List.of("Cy"), data(StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME));
    }
}
