package com.dalvato.service.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.dalvato.sync.client.engine.engineclient.TDataBaseParameters;
import com.dalvato.sync.client.provider.SyncProvider;
import com.ixvoza.stubs.SyncMLServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Backup now and restore, from the start-sync broadcast through the app's service to the SyncML stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

    private static String[] name(String given, String family) {
        return new String[] {StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, given, StructuredName.FAMILY_NAME, family};
    }

    private static String[] phone(String number) {
        return new String[] {Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, number, Phone.TYPE, String.valueOf(Phone.TYPE_MOBILE)};
    }

    private static List<String> vcards(String user) {
        List<String> cards = new ArrayList<>();
        for (SyncMLServer.Item item : SyncMLServer.store(user).values()) {
            cards.add(item.data);
        }
        return cards;
    }

    @Test
    public void backupSendsEveryFieldThenOnlyTheChanges() throws Exception {
        String user = Handset.signedIn("4915100000204");
        long ada = Handset.addContact(
                new String[] {StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Ada", StructuredName.FAMILY_NAME, "Lovelace",
                    StructuredName.MIDDLE_NAME, "King", StructuredName.PREFIX, "Lady"},
                phone("+4915112345678"),
                new String[] {Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "030 1234567", Phone.TYPE, String.valueOf(Phone.TYPE_HOME)},
                new String[] {Email.CONTENT_ITEM_TYPE, Email.ADDRESS, "ada@example.org", Email.TYPE, String.valueOf(Email.TYPE_HOME)},
                new String[] {StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.TYPE, String.valueOf(StructuredPostal.TYPE_HOME),
                    StructuredPostal.STREET, "12 St James's Square", StructuredPostal.CITY, "London", StructuredPostal.POSTCODE, "SW1Y 4JH",
                    StructuredPostal.COUNTRY, "UK"},
                new String[] {Organization.CONTENT_ITEM_TYPE, Organization.COMPANY, "Analytical Engines", Organization.TITLE, "Programmer"},
                new String[] {Note.CONTENT_ITEM_TYPE, Note.NOTE, "First program"},
                new String[] {Nickname.CONTENT_ITEM_TYPE, Nickname.NAME, "Enchantress"});
        long charles = Handset.addContact(name("Charles", "Babbage"), phone("+4915100000001"));
        Handset.addContact(name("Mary", "Somerville"), phone("+4915100000002"));

        long before = System.currentTimeMillis();
        Intent end = Handset.sync(200, SyncManager.SYNC_TYPE_MANUAL);
        assertEquals(SyncManager.ACTION_SYNC_TERMINATED, end.getAction());
        assertTrue(end.getBooleanExtra(SyncManager.SYNC_OK, false));
        assertEquals(0, end.getIntExtra(SyncManager.SYNC_RET_ERROR, -1));

        List<String> cards = vcards(user);
        assertEquals(3, cards.size());
        String card = null;
        for (String c : cards) {
            if (c.contains("Lovelace")) {
                card = c;
            }
        }
        for (String field : new String[] {"N:Lovelace;Ada;King;Lady;", "+4915112345678", "030 1234567", "ada@example.org",
                "12 St James's Square", "London", "SW1Y 4JH", "Analytical Engines", "TITLE:Programmer", "NOTE:First program",
                "Enchantress"}) {
            assertTrue(field + " in " + card, card.contains(field));
        }

        SyncProvider.TVoxSyncHistory history = SyncProvider.loadHistory(Handset.app());
        assertEquals(0, history.Error);
        assertTrue(history.Date >= before);
        assertEquals(3, ((TDataBaseParameters) history.Databases.get(0)).ResultsValues[0][0]);

        ContentValues number = new ContentValues();
        number.put(Phone.NUMBER, "+4915199999999");
        Handset.app().getContentResolver().update(Data.CONTENT_URI, number, Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=? AND "
                + Phone.NUMBER + "=?", new String[] {String.valueOf(ada), Phone.CONTENT_ITEM_TYPE, "+4915112345678"});
        Handset.app().getContentResolver().delete(RawContacts.CONTENT_URI, RawContacts._ID + "=?", new String[] {String.valueOf(charles)});

        end = Handset.sync(200, SyncManager.SYNC_TYPE_MANUAL);
        assertEquals(0, end.getIntExtra(SyncManager.SYNC_RET_ERROR, -1));
        assertEquals(new HashSet<>(Arrays.asList("Replace " + ada, "Delete " + charles)), new HashSet<>(SyncMLServer.received.get(user)));
        cards = vcards(user);
        assertEquals(2, cards.size());
        assertTrue(cards.toString(), cards.toString().contains("+4915199999999"));
        assertTrue(!cards.toString().contains("Babbage"));
    }

    @Test
    public void restoreWritesTheServerContactsThePhoneLacks() throws Exception {
        String grace = Handset.signedIn("4915100000205");
        SyncMLServer.Item item = new SyncMLServer.Item();
        item.type = "text/x-vcard";
        item.data = "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Hopper;Grace;;;\r\nTEL;TYPE=X-UNTYPED,CELL:+4917012345678\r\nEMAIL;TYPE=HOME:grace@example.org\r\n"
                + "ORG:Navy\r\nEND:VCARD\r\n";
        SyncMLServer.store(grace).put("g-1", item);

        Intent end = Handset.sync(204, SyncManager.SYNC_TYPE_MANUAL);
        assertEquals(0, end.getIntExtra(SyncManager.SYNC_RET_ERROR, -1));

        Cursor c = Handset.app().getContentResolver().query(Data.CONTENT_URI, new String[] {Data.MIMETYPE, Data.DATA1},
                RawContacts.DELETED + "=0", null, null);
        List<String> rows = new ArrayList<>();
        while (c.moveToNext()) {
            rows.add(c.getString(0) + "=" + c.getString(1));
        }
        c.close();
        assertTrue(rows.toString(), rows.contains(Phone.CONTENT_ITEM_TYPE + "=+4917012345678"));
        assertTrue(rows.toString(), rows.contains(Email.CONTENT_ITEM_TYPE + "=grace@example.org"));
        assertTrue(rows.toString(), rows.contains(Organization.CONTENT_ITEM_TYPE + "=Navy"));
        assertTrue(rows.toString(), rows.contains(StructuredName.CONTENT_ITEM_TYPE + "=Grace Hopper"));
    }
}
