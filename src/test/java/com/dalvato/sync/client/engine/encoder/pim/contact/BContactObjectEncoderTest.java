package com.dalvato.sync.client.engine.encoder.pim.contact;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.dalvato.service.devices.DeviceListParserConfig;
import com.dalvato.sync.client.devices.DeviceFactory;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.pim.api.IFields;
import com.dalvato.sync.client.pim.ContactFactory;
import com.dalvato.sync.client.pim20.BContact;
import com.dalvato.sync.client.pim20.BContactList;
import com.ixvoza.stubs.ContactsProviderStub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Contacts of the phone turned into vCards for the server and vCards of the server written back to the phone. */
@RunWith(RobolectricTestRunner.class)
public class BContactObjectEncoderTest {
    private TimeZone mZone;
    private ContentResolver mResolver;
    private BContactList mList;
    private BContactObjectEncoder mEncoder;
    private IFields mFields;

    @Before
    public void setUp() throws Exception {
        mZone = TimeZone.getDefault();
        // far from UTC, where a date read as an instant shifts to another day
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Auckland"));
        ContactsProviderStub.register();
        Context context = RuntimeEnvironment.getApplication();
        mResolver = context.getContentResolver();
        DeviceFactory.createInstance(context, DeviceListParserConfig.getDeviceAuthorized(context), "test", false);
        Map<String, String> params = new HashMap<String, String>();
        params.put("DbName", "./Address");
        mList = (BContactList) ContactFactory.getContactList(2, context, params, null);
        mEncoder = new BContactObjectEncoder(mList, params, null, false);
        mFields = mEncoder.getFields();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(mZone);
    }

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

    private void addPhoto(long raw, byte[] photo) {
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, raw);
        values.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
        values.put(Photo.PHOTO, photo);
        mResolver.insert(Data.CONTENT_URI, values);
    }

    private BContact read(long raw) throws Exception {
        Enumeration<TSyncId> ids = mList.ids(1, mFields);
        while (ids.hasMoreElements()) {
            BContact c = (BContact) ids.nextElement().getParameters();
            if (c.getId().equals(String.valueOf(raw))) {
                return c;
            }
        }
        throw new AssertionError("no contact " + raw);
    }

    /** Data rows of a raw contact as "mimetype data1 data2 ... is_primary", photos as their bytes. */
    private List<String> rows(long raw) {
        List<String> rows = new ArrayList<String>();
        Cursor c = mResolver.query(Data.CONTENT_URI, null, Data.RAW_CONTACT_ID + "=?",
                new String[] { String.valueOf(raw) }, Data.MIMETYPE + "," + Data.DATA2 + "," + Data.DATA1);
        while (c.moveToNext()) {
            StringBuilder row = new StringBuilder(c.getString(c.getColumnIndex(Data.MIMETYPE)));
            for (int i = 1; i <= 15; i++) {
                int column = c.getColumnIndex("data" + i);
                row.append('|').append(i == 15 && c.getType(column) == Cursor.FIELD_TYPE_BLOB
                        ? Arrays.toString(c.getBlob(column)) : c.getString(column));
            }
            rows.add(row.append('|').append(c.getInt(c.getColumnIndex(Data.IS_PRIMARY))).toString());
        }
        c.close();
        return rows;
    }

    private long restore(byte[] card) throws Exception {
        BContact added = (BContact) mList.createContact();
        mEncoder.decode(false, card, added);
        added.commit(mFields);
        return Long.parseLong(added.getId());
    }

    @Test
    public void everyFieldComesBackFromItsVCard() throws Exception {
        String note = "Met at the caf\u00e9 \u201cZ\u00fcrich\u201d = 2 days\nwith a note longer than one line of"
                + " seventy-six characters";
        long raw = insert(
                new String[] { StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Ann;Marie",
                    StructuredName.FAMILY_NAME, "O\\Lee", StructuredName.PREFIX, "Dr" },
                new String[] { Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "+447700900123", Phone.TYPE, "2" },
                new String[] { Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "020 7946 0018", Phone.TYPE, "1" },
                new String[] { Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "020 7946 0019", Phone.TYPE, "4" },
                new String[] { Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "07700 900456", Phone.TYPE, "17" },
                new String[] { Email.CONTENT_ITEM_TYPE, Email.ADDRESS, "ann@example.org", Email.TYPE, "1" },
                new String[] { Email.CONTENT_ITEM_TYPE, Email.ADDRESS, "a.lee@acme.example", Email.TYPE, "2" },
                new String[] { StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.TYPE, "2",
                    StructuredPostal.STREET, "1 High St; Unit 4", StructuredPostal.CITY, "K\u00f6ln",
                    StructuredPostal.POSTCODE, "50667", StructuredPostal.COUNTRY, "Deutschland" },
                new String[] { StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.TYPE, "1",
                    StructuredPostal.POBOX, "PO 7", StructuredPostal.CITY, "London" },
                new String[] { Organization.CONTENT_ITEM_TYPE, Organization.COMPANY, "Acme",
                    Organization.TITLE, "Engineer", Organization.TYPE, "1" },
                new String[] { Note.CONTENT_ITEM_TYPE, Note.NOTE, note },
                new String[] { Nickname.CONTENT_ITEM_TYPE, Nickname.NAME, "Annie" },
                new String[] { Event.CONTENT_ITEM_TYPE, Event.TYPE, "3", Event.START_DATE, "1980-03-14" },
                new String[] { Event.CONTENT_ITEM_TYPE, Event.TYPE, "1", Event.START_DATE, "2005-06-30" },
                new String[] { Website.CONTENT_ITEM_TYPE, Website.TYPE, "5", Website.URL, "http://acme.example" },
                new String[] { Im.CONTENT_ITEM_TYPE, Im.TYPE, "1", Im.PROTOCOL, "5", Im.DATA, "ann@talk.example" });
        byte[] jpeg = new byte[300];
        for (int i = 0; i < jpeg.length; i++) {
            jpeg[i] = (byte) (i * 37);
        }
        jpeg[0] = (byte) 0xFF;
        jpeg[1] = (byte) 0xD8;
        addPhoto(raw, jpeg);

        byte[] card = mEncoder.encode(read(raw));
        String text = new String(card, "US-ASCII");
        assertTrue(text, text.contains("\r\nN:O\\\\Lee;Ann\\;Marie;;Dr;\r\n"));
        assertTrue(text, text.contains("\r\nTEL;TYPE=WORK,FAX:020 7946 0019\r\n"));
        assertTrue(text, text.contains("\r\nNOTE;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:"));
        assertTrue(text, text.contains("\r\nBDAY:19800314\r\n"));
        assertTrue(text, text.contains("\r\nPHOTO;TYPE=JPEG;ENCODING=BASE64:/9"));

        long restored = restore(card);
        List<String> expected = rows(raw);
        assertEquals(17, expected.size());
        assertEquals(expected, rows(restored));
        assertTrue(read(restored).getBoolean(1315, 0));
    }

    @Test
    public void photoOfAnotherFormatTravelsInBase64() throws Exception {
        byte[] webp = "RIFF\u0030\u0000\u0000\u0000WEBPVP8 \r\n\u0000\u0001\u00ff".getBytes("ISO-8859-1");
        long raw = insert(new String[] { Email.CONTENT_ITEM_TYPE, Email.ADDRESS, "ann@example.org", Email.TYPE, "1" });
        addPhoto(raw, webp);

        byte[] card = mEncoder.encode(read(raw));
        for (byte b : card) {
            assertTrue(new String(card, "ISO-8859-1"), b >= 0x0A && b < 0x7F);
        }
        assertArrayEquals(webp, read(restore(card)).getBinary(110, 0));
    }

    @Test
    public void replaceFromTheServerDropsWhatTheCardLacks() throws Exception {
        long raw = insert(
                new String[] { StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Ann" },
                new String[] { Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "+447700900123", Phone.TYPE, "2" },
                new String[] { Email.CONTENT_ITEM_TYPE, Email.ADDRESS, "ann@example.org", Email.TYPE, "1" },
                new String[] { Note.CONTENT_ITEM_TYPE, Note.NOTE, "old" },
                new String[] { Event.CONTENT_ITEM_TYPE, Event.TYPE, "3", Event.START_DATE, "1980-03-14" });

        BContact contact = mList.getContact(raw, false, mFields);
        mEncoder.decode(true, ("BEGIN:VCARD\r\nVERSION:2.1\r\nN:Lee;Ann;;;\r\nTEL;TYPE=HOME,VOICE:020 7946 0018\r\n"
                + "BDAY:19810415\r\nEND:VCARD\r\n").getBytes("US-ASCII"), contact);
        contact.commit(mFields);

        BContact c = read(raw);
        assertArrayEquals(new String[] { "Lee", "Ann", null, null, null }, c.getStringArray(106, 0));
        assertEquals(1, c.countValues(115));
        assertEquals("020 7946 0018", c.getString(115, 0));
        assertEquals(8, c.getAttributes(115, 0));
        assertEquals(0, c.countValues(103));
        assertEquals(0, c.countValues(108));
        assertEquals(3, rows(raw).size());
        assertTrue(rows(raw).toString(), rows(raw).toString().contains("|1981-04-15|3|"));
    }
}
