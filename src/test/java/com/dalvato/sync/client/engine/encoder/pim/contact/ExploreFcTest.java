package com.dalvato.sync.client.engine.encoder.pim.contact;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.*;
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

import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExploreFcTest {
    @Test
    public void explore() throws Exception {
        ContactsProviderStub.register();
        Context ctx = RuntimeEnvironment.getApplication();
        ContentResolver r = ctx.getContentResolver();
        DeviceFactory.createInstance(ctx, DeviceListParserConfig.getDeviceAuthorized(ctx), "test", false);
        Map<String, String> params = new HashMap<String, String>();
        params.put("DbName", "./Address");
        BContactList list = (BContactList) ContactFactory.getContactList(2, ctx, params, null);
        BContactObjectEncoder enc = new BContactObjectEncoder(list, params, null, false);
        IFields f = enc.getFields();
        String[][] rows = {
            { StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Ann;x", StructuredName.FAMILY_NAME, "Lee\\y,z" },
            { Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "111", Phone.TYPE, "2" },
            { Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "222", Phone.TYPE, "1" },
            { Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "333", Phone.TYPE, "3" },
            { Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "444", Phone.TYPE, "4" },
            { Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "555", Phone.TYPE, "0", Phone.LABEL, "Boat" },
            { Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "666", Phone.TYPE, "17" },
            { Email.CONTENT_ITEM_TYPE, Email.ADDRESS, "h@x.org", Email.TYPE, "1" },
            { Email.CONTENT_ITEM_TYPE, Email.ADDRESS, "w@x.org", Email.TYPE, "2" },
            { Email.CONTENT_ITEM_TYPE, Email.ADDRESS, "m@x.org", Email.TYPE, "4" },
            { StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.TYPE, "2", StructuredPostal.STREET, "1 High; St", StructuredPostal.CITY, "London" },
            { Organization.CONTENT_ITEM_TYPE, Organization.COMPANY, "Acme", Organization.TITLE, "Boss" },
            { Note.CONTENT_ITEM_TYPE, Note.NOTE, "line1\nline2 caf\u00e9 = ok" },
            { Nickname.CONTENT_ITEM_TYPE, Nickname.NAME, "Annie" },
            { Event.CONTENT_ITEM_TYPE, Event.TYPE, "3", Event.START_DATE, "1980-03-14" },
            { Event.CONTENT_ITEM_TYPE, Event.TYPE, "1", Event.START_DATE, "2005-06-30" },
            { Website.CONTENT_ITEM_TYPE, Website.TYPE, "5", Website.URL, "http://w.example" },
            { Im.CONTENT_ITEM_TYPE, Im.TYPE, "1", Im.PROTOCOL, "5", Im.DATA, "ann@gtalk" },
        };
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.STARRED, 1).build());
        for (String[] row : rows) {
            ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0).withValue(Data.MIMETYPE, row[0]);
            for (int i = 1; i < row.length; i += 2) b.withValue(row[i], row[i + 1]);
            ops.add(b.build());
        }
        r.applyBatch(ContactsContract.AUTHORITY, ops);
        byte[] photo = new byte[64];
        photo[0] = (byte) 0xFF; photo[1] = (byte) 0xD8; photo[2] = (byte) 0xFF; photo[3] = (byte) 0xE0;
        for (int i = 4; i < 64; i++) photo[i] = (byte) (i * 7);
        ContentValues pv = new ContentValues();
        pv.put(Data.RAW_CONTACT_ID, 1L); pv.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE); pv.put(Photo.PHOTO, photo);
        r.insert(Data.CONTENT_URI, pv);

        Enumeration<TSyncId> ids = list.ids(1, f);
        BContact c = (BContact) ids.nextElement().getParameters();
        byte[] card = enc.encode(c);
        System.out.println("CARD1:\n" + new String(card, "UTF-8"));

        BContact n = (BContact) list.createContact();
        enc.decode(false, card, n);
        n.commit(f);
        System.out.println("NEWID " + n.getId());
        Cursor cur = r.query(Data.CONTENT_URI, null, Data.RAW_CONTACT_ID + "=?", new String[] { n.getId() }, null);
        while (cur.moveToNext()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < cur.getColumnCount(); i++) {
                String name = cur.getColumnName(i);
                if (cur.getType(i) == Cursor.FIELD_TYPE_BLOB) { sb.append(name).append("=blob").append(cur.getBlob(i).length).append(' '); continue; }
                String v = cur.getString(i);
                if (v != null && (name.startsWith("data") || name.equals("mimetype") || name.equals("is_primary"))) sb.append(name).append('=').append(v).append(' ');
            }
            System.out.println("ROW " + sb);
        }
        cur.close();

        String longNote = "Tr\u00e8s long texte \u00e9crit pour d\u00e9passer la limite de soixante-seize caract\u00e8res par ligne = QP; fin.";
        String v = "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Lee;Anne;;;\r\nTEL;TYPE=X-UNTYPED,CELL:999\r\nADR;TYPE=HOME:;;2 Low St;Leeds;;;\r\nADR;TYPE=WORK:;;1 High\\; St;London;;;\r\nBDAY:19810415\r\nX-FAVORITE:false\r\nEND:VCARD\r\n";
        BContact u = list.getContact(Long.parseLong(n.getId()), false, f);
        enc.decode(true, v.getBytes("UTF-8"), u);
        u.commit(f);
        cur = r.query(Data.CONTENT_URI, null, Data.RAW_CONTACT_ID + "=?", new String[] { n.getId() }, null);
        while (cur.moveToNext()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < cur.getColumnCount(); i++) {
                String name = cur.getColumnName(i);
                if (cur.getType(i) == Cursor.FIELD_TYPE_BLOB) { sb.append(name).append("=blob").append(cur.getBlob(i).length).append(' '); continue; }
                String vv = cur.getString(i);
                if (vv != null && (name.startsWith("data") || name.equals("mimetype") || name.equals("is_primary"))) sb.append(name).append('=').append(vv).append(' ');
            }
            System.out.println("UROW " + sb);
        }
        cur.close();
        BContact w = (BContact) list.createContact();
        w.addStringArray(106, 0, new String[] { "Lee", "Ann", null, null, null });
        w.addString(108, 0, longNote);
        w.addStringArray(100, 8, new String[] { null, null, "R\u00fce de l'\u00c9glise 12", "K\u00f6ln", null, "50667", "Deutschland" });
        w.addString(115, 16 | 0x80, "+491");
        byte[] wc = enc.encode(w);
        System.out.println("CARD3:\n" + new String(wc, "UTF-8"));
        BContact w2 = (BContact) list.createContact();
        enc.decode(false, wc, w2);
        System.out.println("NOTE3 " + w2.getString(108, 0).equals(longNote) + " " + w2.getString(108, 0));
        System.out.println("ADR3 " + java.util.Arrays.toString(w2.getStringArray(100, 0)) + " attr " + w2.getAttributes(100, 0) + " tel " + w2.getAttributes(115,0));

        ((com.dalvato.sync.client.engine.encoder.pim.BFields) f).setSupportedAttributes("TEL", new String[] { "PREF", "CELL", "HOME" });
        ((com.dalvato.sync.client.engine.encoder.pim.BFields) f).setSupportedAttributes("EMAIL", new String[] { "PREF" });
        BContact p1 = (BContact) list.createContact();
        p1.addStringArray(106, 0, new String[] { "Pre", "Ferred", null, null, null });
        p1.addString(115, 16, "+1");
        p1.addString(115, 16 | 0x80, "+2");
        p1.addString(115, 8 | 0x80, "+3");
        p1.addString(103, 8, "a@b");
        p1.addString(103, 512 | 0x80, "c@d");
        byte[] pc = enc.encode(p1);
        System.out.println("CARD4:\n" + new String(pc, "UTF-8"));
        BContact p2 = (BContact) list.createContact();
        enc.decode(false, pc, p2);
        for (int k = 0; k < p2.countValues(115); k++) System.out.println("P2TEL " + p2.getString(115, k) + " " + p2.getAttributes(115, k));
        for (int k = 0; k < p2.countValues(103); k++) System.out.println("P2MAIL " + p2.getString(103, k) + " " + p2.getAttributes(103, k));
        p2.commit(f);
        cur = r.query(Data.CONTENT_URI, new String[] { Data.DATA1, Data.DATA2, Data.IS_PRIMARY, Data.IS_SUPER_PRIMARY }, Data.RAW_CONTACT_ID + "=?", new String[] { p2.getId() }, null);
        while (cur.moveToNext()) System.out.println("P2ROW " + cur.getString(0) + " t=" + cur.getString(1) + " p=" + cur.getString(2) + " sp=" + cur.getString(3));
        cur.close();

        BContact q1 = (BContact) list.createContact();
        q1.addStringArray(106, 0, new String[] { "Web", "P", null, null, null });
        byte[] webp = "RIFF\u0010\u0000\u0000\u0000WEBPVP8 \r\n\u0000x".getBytes("ISO-8859-1");
        q1.addBinary(110, 0, webp, 0, webp.length);
        q1.addString(103, 8, "web@p");
        byte[] qc = enc.encode(q1);
        System.out.println("CARD5:\n" + new String(qc, "ISO-8859-1"));
        BContact q2 = (BContact) list.createContact();
        enc.decode(false, qc, q2);
        System.out.println("Q2 " + java.util.Arrays.equals(webp, q2.getBinary(110, 0)) + " mail " + q2.getString(103, 0));
        Enumeration<TSyncId> ids2 = list.ids(1, f);
        while (ids2.hasMoreElements()) {
            TSyncId id = ids2.nextElement();
            BContact c2 = (BContact) id.getParameters();
            if (c2.getId().equals(n.getId())) System.out.println("CARD2:\n" + new String(enc.encode(c2), "UTF-8"));
        }
    }
}
