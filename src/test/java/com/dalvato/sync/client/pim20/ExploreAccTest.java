package com.dalvato.sync.client.pim20;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccountFactory;
import com.dalvato.service.devices.DeviceListParserConfig;
import com.dalvato.service.sync.account.SyncAccountTool;
import com.dalvato.sync.client.devices.DeviceFactory;
import com.dalvato.sync.client.engine.encoder.pim.contact.BContactObjectEncoder;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.pim.ContactFactory;
import com.ixvoza.stubs.ContactsProviderStub;

import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExploreAccTest {
    static void add(Context ctx, String name, String type, String number) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_NAME, name).withValue(RawContacts.ACCOUNT_TYPE, type).build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
            .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, number).build());
        ctx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
    }
    @Test
    public void explore() throws Exception {
        com.ixvoza.addressbook.Host.startStandIns();
        Context ctx = RuntimeEnvironment.getApplication();
        DeviceFactory.createInstance(ctx, DeviceListParserConfig.getDeviceAuthorized(ctx), "test", false);
        add(ctx, null, null, "111");
        add(ctx, "a@x", "com.a", "222");
        add(ctx, "b@x", "com.b", "333");
        add(ctx, "c@x", "com.c", "444");
        ContactAccount a = ContactAccountFactory.create(ctx, "a@x", "com.a"); a.excluded = true; a.displayLabel = "A";
        ContactAccount b = ContactAccountFactory.create(ctx, "b@x", "com.b"); b.displayLabel = "B";
        SyncAccountTool.saveAccount(ctx, a);
        SyncAccountTool.saveAccount(ctx, b);
        Map<String, String> params = new HashMap<String, String>();
        params.put("DbName", "./Address");
        BContactList list = (BContactList) ContactFactory.getContactList(2, ctx, params, null);
        Enumeration<TSyncId> ids = list.ids(1, new BContactObjectEncoder(list, params, null, false).getFields());
        while (ids.hasMoreElements()) System.out.println("GOT " + ((BContact) ids.nextElement().getParameters()).getString(115, 0));
    }
}
