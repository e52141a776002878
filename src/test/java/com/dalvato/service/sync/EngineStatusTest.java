package com.dalvato.service.sync;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.ixvoza.stubs.SyncMLServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How the sync engine answers the server's statuses: a slow sync asked for, an item refused. */
@RunWith(RobolectricTestRunner.class)
public class EngineStatusTest {

    private static long contact(String given, String number) throws Exception {
        return Handset.addContact(new String[] {StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, given},
                new String[] {Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, number, Phone.TYPE, String.valueOf(Phone.TYPE_MOBILE)});
    }

    @Test
    public void slowSyncAskedSendsEveryContactAgain() throws Exception {
        String barbara = Handset.signedIn("4915100000202");
        long a = contact("Barbara", "+1617000001");
        long b = contact("Liskov", "+1617000002");
        Handset.sync(200, SyncManager.SYNC_TYPE_MANUAL);
        Handset.sync(200, SyncManager.SYNC_TYPE_MANUAL);
        assertEquals(Collections.emptyList(), SyncMLServer.received.get(barbara));

        SyncMLServer.forgetDevices(barbara);
        Intent end = Handset.sync(200, SyncManager.SYNC_TYPE_MANUAL);
        assertEquals(0, end.getIntExtra(SyncManager.SYNC_RET_ERROR, -1));
        List<String> sent = new ArrayList<>(SyncMLServer.received.get(barbara));
        Collections.sort(sent);
        assertEquals(Arrays.asList("Replace " + a, "Replace " + b), sent);
        assertEquals(2, SyncMLServer.store(barbara).size());
    }

    @Test
    public void refusedItemIsSentAgainNextTime() throws Exception {
        String grace = Handset.signedIn("4915100000203");
        SyncMLServer.setQuota(grace, 1);
        contact("Grace", "+1202000001");
        long refused = contact("Hopper", "+1202000002");
        Intent end = Handset.sync(200, SyncManager.SYNC_TYPE_MANUAL);
        assertEquals(8224, end.getIntExtra(SyncManager.SYNC_RET_ERROR, -1));
        assertEquals(1, SyncMLServer.store(grace).size());

        SyncMLServer.setQuota(grace, 10);
        end = Handset.sync(200, SyncManager.SYNC_TYPE_MANUAL);
        assertEquals(0, end.getIntExtra(SyncManager.SYNC_RET_ERROR, -1));
        assertEquals(Arrays.asList("Replace " + refused), SyncMLServer.received.get(grace));
        assertEquals(2, SyncMLServer.store(grace).size());
    }
}
