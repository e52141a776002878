package com.dalvato.sync.client.pim20;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.dalvato.service.devices.DeviceListParserConfig;
import com.dalvato.sync.client.devices.DeviceFactory;
import com.dalvato.sync.client.engine.encoder.pim.contact.BContactObjectEncoder;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.pim.api.IFields;
import com.dalvato.sync.client.pim.ContactFactory;
import com.ixvoza.stubs.ContactsProviderStub;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Contacts of the phone read into BContact and written back through BContactList. */
@RunWith(RobolectricTestRunner.class)
public class BContactListTest {
    private static final byte[] JPEG = { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, 4 };

    private Context mContext;
    private ContentResolver mResolver;
    private BContactList mList;
    private IFields mFields;

    @Before
    public void setUp() throws Exception {
        ContactsProviderStub.register();
        mContext = RuntimeEnvironment.getApplication();
        mResolver = mContext.getContentResolver();
        // as BSyncLauncher does before a sync
        DeviceFactory.createInstance(mContext, DeviceListParserConfig.getDeviceAuthorized(mContext), "test", false);
        Map<String, String> params = new HashMap<String, String>();
        params.put("DbName", "./Address");
        mList = (BContactList) ContactFactory.getContactList(2, mContext, params, null);
        mFields = new BContactObjectEncoder(mList, params, null, false).getFields();
    }

    /** Inserts a raw contact with the given data rows, as the phone's contacts app would. */
    private long insert(String[]... rows) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.STARRED, 1).build());
        for (String[] row : rows) {
            ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0).withValue(Data.MIMETYPE, row[0]);
            for (int i = 1; i < row.length; i += 2) {
                b.withValue(row[i], row[i + 1]);
            }
            ops.add(b.build());
        }
        return Long.parseLong(mResolver.applyBatch(ContactsContract.AUTHORITY, ops)[0].uri.getLastPathSegment());
    }

    private List<BContact> readAll() throws Exception {
        List<BContact> contacts = new ArrayList<BContact>();
        Enumeration<TSyncId> ids = mList.ids(1, mFields);
        while (ids.hasMoreElements()) {
            contacts.add((BContact) ids.nextElement().getParameters());
        }
        return contacts;
    }

    @Test
    public void readsEveryFieldOfAPhoneContact() throws Exception {
        long raw = insert(
                new String[] { StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Ann",
                    StructuredName.FAMILY_NAME, "Lee", StructuredName.MIDDLE_NAME, "Marie",
                    StructuredName.PREFIX, "Dr", StructuredName.SUFFIX, "Jr" },
                new String[] { Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "+447700900123", Phone.TYPE, "2" },
                new String[] { Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "020 7946 0018", Phone.TYPE, "3" },
                new String[] { Email.CONTENT_ITEM_TYPE, Email.ADDRESS, "ann@example.org", Email.TYPE, "1" },
                new String[] { StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.TYPE, "1",
                    StructuredPostal.STREET, "1 High St", StructuredPostal.POBOX, "PO 7",
                    StructuredPostal.NEIGHBORHOOD, "Islington", StructuredPostal.CITY, "London",
                    StructuredPostal.REGION, "Greater London", StructuredPostal.POSTCODE, "N1 9GU",
                    StructuredPostal.COUNTRY, "UK" },
                new String[] { Organization.CONTENT_ITEM_TYPE, Organization.COMPANY, "Acme",
                    Organization.TITLE, "Engineer", Organization.TYPE, "1" },
                new String[] { Note.CONTENT_ITEM_TYPE, Note.NOTE, "Met at the fair" },
                new String[] { Nickname.CONTENT_ITEM_TYPE, Nickname.NAME, "Annie" });
        ContentValues photo = new ContentValues();
        photo.put(Data.RAW_CONTACT_ID, raw);
        photo.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
        photo.put(Photo.PHOTO, JPEG);
        mResolver.insert(Data.CONTENT_URI, photo);

        List<BContact> contacts = readAll();
        assertEquals(1, contacts.size());
        BContact c = contacts.get(0);
        assertEquals(String.valueOf(raw), c.getId());
        assertArrayEquals(new String[] { "Lee", "Ann", "Marie", "Dr", "Jr" }, c.getStringArray(106, 0));
        assertEquals(2, c.countValues(115));
        assertEquals("+447700900123", c.getString(115, 0));
        assertEquals("020 7946 0018", c.getString(115, 1));
        assertEquals("ann@example.org", c.getString(103, 0));
        assertArrayEquals(new String[] { "PO 7", "Islington", "1 High St", "London", "Greater London", "N1 9GU", "UK" },
                c.getStringArray(100, 0));
        assertEquals("Acme", c.getStringArray(109, 0)[0]);
        assertEquals("Engineer", c.getString(116, 0));
        assertEquals("Met at the fair", c.getString(108, 0));
        assertEquals("Annie", c.getString(107, 0));
        assertArrayEquals(JPEG, c.getBinary(110, 0));
        assertTrue(c.getBoolean(1315, 0));
    }
    private String[] column(Uri uri, String column, String selection, String... args) {
        Cursor c = mResolver.query(uri, new String[] { column }, selection, args, Data._ID);
        String[] values = new String[c.getCount()];
        for (int i = 0; c.moveToNext(); i++) {
            values[i] = c.getString(0);
        }
        c.close();
        return values;
    }

    private String[] phones(long raw) {
        return column(Data.CONTENT_URI, Phone.NUMBER, Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                String.valueOf(raw), Phone.CONTENT_ITEM_TYPE);
    }

    @Test
    public void contactAddedChangedAndDeletedThroughCommitShowsInProvider() throws Exception {
        BContact added = (BContact) mList.createContact();
        added.addStringArray(106, 0, new String[] { "Lee", "Ann", null, null, null });
        added.addString(115, 16, "+447700900123");
        added.addBinary(110, 0, JPEG, 0, JPEG.length);
        added.commit(mFields);
        long raw = Long.parseLong(added.getId());
        assertTrue(raw > 0);
        assertArrayEquals(new String[] { "Ann Lee" },
                column(ContactsContract.Contacts.CONTENT_URI, ContactsContract.Contacts.DISPLAY_NAME, null));
        assertArrayEquals(new String[] { "+447700900123" }, phones(raw));
        assertArrayEquals(new String[] { "2" }, column(Data.CONTENT_URI, Phone.TYPE, Data.MIMETYPE + "=?",
                Phone.CONTENT_ITEM_TYPE));

        // a sync writes the whole contact again over the same raw contact
        BContact changed = mList.getContact(raw, false, mFields);
        changed.addStringArray(106, 0, new String[] { "Lee", "Anne", null, null, null });
        changed.addString(115, 16, "+447700900999");
        changed.addString(103, 8, "anne@example.org");
        changed.commit(mFields);
        assertEquals(String.valueOf(raw), changed.getId());
        assertArrayEquals(new String[] { "+447700900999" }, phones(raw));
        assertArrayEquals(new String[] { "anne@example.org" }, column(Data.CONTENT_URI, Email.ADDRESS,
                Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?", String.valueOf(raw), Email.CONTENT_ITEM_TYPE));
        assertArrayEquals(new String[] { "Anne Lee" },
                column(ContactsContract.Contacts.CONTENT_URI, ContactsContract.Contacts.DISPLAY_NAME, null));
        assertArrayEquals(new String[0], column(Data.CONTENT_URI, Data._ID, Data.RAW_CONTACT_ID + "=? AND "
                + Data.MIMETYPE + "=?", String.valueOf(raw), Photo.CONTENT_ITEM_TYPE));

        mList.removeContact(changed);
        assertArrayEquals(new String[0], column(RawContacts.CONTENT_URI, RawContacts._ID, RawContacts.DELETED + "=0"));
        assertArrayEquals(new String[0], column(ContactsContract.Contacts.CONTENT_URI, ContactsContract.Contacts._ID, null));
        assertTrue(readAll().isEmpty());
    }

    @Test
    public void emptyFieldsAndEmptyContacts() throws Exception {
        insert();
        long raw = insert(new String[] { Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "+447700900123" });

        List<BContact> contacts = new ArrayList<BContact>();
        Enumeration<TSyncId> ids = mList.ids(1, mFields);
        int skipped = 0;
        while (ids.hasMoreElements()) {
            try {
                contacts.add((BContact) ids.nextElement().getParameters());
            } catch (java.util.NoSuchElementException e) {
                skipped++; // a raw contact without any data is no contact to back up
            }
        }
        assertEquals(1, skipped);
        assertEquals(1, contacts.size());
        BContact c = contacts.get(0);
        assertEquals(String.valueOf(raw), c.getId());
        // a phone without a type is a mobile
        assertEquals(16, c.getAttributes(115, 0));
        assertEquals(0, c.countValues(106));
        assertArrayEquals(new String[5], c.getStringArray(106, 0));
        assertEquals(0, c.countValues(103));
        assertNull(c.getString(103, 0));
        assertNull(c.getStringArray(100, 0));
        assertNull(c.getStringArray(109, 0)[0]);
        assertEquals(0, c.countValues(108));
        assertNull(c.getBinary(110, 0));
        assertEquals(0, c.getAttributes(110, 0));
    }
}
