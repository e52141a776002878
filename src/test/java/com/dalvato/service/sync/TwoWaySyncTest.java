package com.dalvato.service.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.ixvoza.stubs.SyncMLServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Two-way sync: what the phone takes from the server is not sent back to it by the next sync. */
@RunWith(RobolectricTestRunner.class)
public class TwoWaySyncTest {

    private String user;

    /** Runs a two-way sync; returns the changes it sent about the given raw contacts. */
    private List<String> sentAbout(long... ids) throws Exception {
        SyncMLServer.received.remove(user);
        assertEquals(0, Handset.sync(200, SyncManager.SYNC_TYPE_MANUAL).getIntExtra(SyncManager.SYNC_RET_ERROR, -1));
        List<String> sent = new ArrayList<>();
        if (SyncMLServer.received.get(user) != null) {
            for (String change : SyncMLServer.received.get(user)) {
                for (long id : ids) {
                    if (change.endsWith(" " + id)) {
                        sent.add(change);
                    }
                }
            }
        }
        return sent;
    }

    /** The raw contact holding the number, -1 if none. */
    private static long holder(String number) {
        Cursor c = Handset.app().getContentResolver().query(Data.CONTENT_URI, new String[] {Data.RAW_CONTACT_ID},
                RawContacts.DELETED + "=0 AND " + Data.MIMETYPE + "=? AND " + Phone.NUMBER + "=?", new String[] {Phone.CONTENT_ITEM_TYPE, number}, null);
        long id = c.moveToFirst() ? c.getLong(0) : -1;
        c.close();
        return id;
    }

    @Test
    public void contactsTakenFromTheServerAreNotSentBack() throws Exception {
        user = Handset.signedIn("4915100000201");
        long ada = Handset.addContact(new String[] {StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Ada", StructuredName.FAMILY_NAME, "Lovelace"},
                new String[] {Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "+4915112345678", Phone.TYPE, String.valueOf(Phone.TYPE_MOBILE)});
        assertEquals(1, sentAbout(ada).size());

        Map.Entry<String, SyncMLServer.Item> card = SyncMLServer.store(user).entrySet().iterator().next();
        SyncMLServer.edit(user, card.getKey(), card.getValue().data.replace("+4915112345678", "+4915199999999"));
        SyncMLServer.Item grace = new SyncMLServer.Item();
        grace.type = "text/x-vcard";
        grace.data = "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Hopper;Grace;;;\r\nTEL;TYPE=X-UNTYPED,CELL:+4917012345678\r\nEND:VCARD\r\n";
        SyncMLServer.store(user).put("g-1", grace);
        assertEquals(new ArrayList<String>(), sentAbout(ada));
        assertEquals(ada, holder("+4915199999999"));
        long hopper = holder("+4917012345678");
        assertTrue(hopper > 0);
        assertEquals(new ArrayList<String>(), sentAbout(ada, hopper));

        SyncMLServer.store(user).remove("g-1");
        assertEquals(new ArrayList<String>(), sentAbout(hopper));
        assertEquals(-1, holder("+4917012345678"));
        assertEquals(new ArrayList<String>(), sentAbout(hopper));
    }
}
