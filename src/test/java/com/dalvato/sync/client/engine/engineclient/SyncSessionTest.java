package com.dalvato.sync.client.engine.engineclient;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.dalvato.app.service.IRemoteVodafoneAddressBookService;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.tools.PreferencesManager;
import com.ixvoza.addressbook.Host;
import com.ixvoza.stubs.SyncMLServer;
import com.ixvoza.stubs.WebServiceServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sync sessions of the contacts database that the engine spreads over several messages. */
@RunWith(RobolectricTestRunner.class)
public class SyncSessionTest {
    private final List<Intent> ends = new ArrayList<>();

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Signed in as a subscriber of the number; answers its sync user name. */
    private String signedIn(String msisdn) throws Exception {
        Host.startStandIns();
        app().startService(new Intent(IRemoteVodafoneAddressBookService.class.getName()).setPackage(app().getPackageName()));
        Host.settle();
        IntentFilter filter = new IntentFilter(SyncManager.ACTION_SYNC_TERMINATED);
        filter.addAction(SyncManager.ACTION_SYNC_CANNOT_START);
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ends.add(intent);
            }
        }, filter, Context.RECEIVER_EXPORTED);
        TVoxSyncAccount account = TVoxSyncAccount.getDefault(app(), 0);
        String[] sync = WebServiceServer.addSubscriber(msisdn);
        account.Username = sync[0];
        account.Password = sync[1];
        account.save(app());
        PreferencesManager.setBoolean(app(), PreferencesManager.PREFS_NAME, "firstLaunch", false);
        return sync[0];
    }

    private static void addContacts(int count) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int raw = ops.size();
            ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).build());
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, raw)
                    .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.GIVEN_NAME, "Given" + i)
                    .withValue(StructuredName.FAMILY_NAME, "Family" + i).build());
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, raw)
                    .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, "+49151" + (1000000 + i))
                    .withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
        }
        app().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
    }

    private Intent sync(int mode) throws Exception {
        SyncManager.startSync(app(), new Intent(SyncManager.ACTION_START_SYNC)
                .putExtra(SyncManager.SYNC_CMD, SyncManager.SYNC_CMD_MULTI_DBS)
                .putExtra(SyncManager.SYNC_SERVICE_DATABASES, new int[] {2})
                .putExtra(SyncManager.SYNC_SERVICE_MODES, new int[] {mode})
                .putExtra(SyncManager.SYNC_SERVICE_RESUME, true)
                .putExtra(SyncManager.SYNC_SERVICE_ROAMING, false)
                .putExtra(SyncManager.SYNC_SERVICE_SYNC_TYPE, SyncManager.SYNC_TYPE_MANUAL)
                .putExtra(SyncManager.SYNC_SERVICE_RETRY_SYNC, false)
                .putExtra(SyncManager.SYNC_SERVICE_STOP_IF_NO_CHANGE, false));
        for (long giveUp = System.currentTimeMillis() + 60000; System.currentTimeMillis() < giveUp; ) {
            Host.settle();
            if (!ends.isEmpty()) {
                Host.settle();
                return ends.remove(0);
            }
        }
        throw new AssertionError("the sync did not end");
    }

    private static int phoneContacts() {
        Cursor c = app().getContentResolver().query(RawContacts.CONTENT_URI, new String[] {RawContacts._ID}, RawContacts.DELETED + "=0", null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** The client's package spread over several messages of at most MaxMsgSize bytes. */
    @Test
    public void backupLargerThanOneMessage() throws Exception {
        String ida = signedIn("4915100000212");
        addContacts(120);
        Intent end = sync(200);
        assertEquals(0, end.getIntExtra(SyncManager.SYNC_RET_ERROR, -1));
        assertEquals(120, SyncMLServer.store(ida).size());
    }

    /** The server's package over several messages; the Map then keeps the next sync from adding them again. */
    @Test
    public void restoreLargerThanOneMessageIsMapped() throws Exception {
        String eve = signedIn("4915100000214");
        for (int i = 0; i < 120; i++) {
            SyncMLServer.Item item = new SyncMLServer.Item();
            item.type = "text/x-vcard";
            item.data = "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Family" + i + ";Given" + i + ";;;\r\nTEL;CELL:+49170" + (1000000 + i) + "\r\nEND:VCARD\r\n";
            SyncMLServer.store(eve).put("g-" + i, item);
        }
        Intent end = sync(204);
        assertEquals(0, end.getIntExtra(SyncManager.SYNC_RET_ERROR, -1));
        assertEquals(120, phoneContacts());

        end = sync(200);
        assertEquals(0, end.getIntExtra(SyncManager.SYNC_RET_ERROR, -1));
        assertEquals(120, phoneContacts());
        assertEquals(new ArrayList<String>(), SyncMLServer.received.get(eve));
    }

    /** A new server URL (as a settings SMS or discovery sets it) makes the next backup a slow sync with every contact. */
    @Test
    public void movedServerGetsEveryContact() throws Exception {
        String ada = signedIn("4915100000215");
        addContacts(2);
        sync(200);
        sync(200);
        assertEquals(new ArrayList<String>(), SyncMLServer.received.get(ada));

        TVoxSyncAccount account = TVoxSyncAccount.getDefault(app(), 0);
        account.SyncServerUrl = "http://127.0.0.1:" + SyncMLServer.PORT + "/moved";
        account.SyncServerUrlWifi = account.SyncServerUrl;
        account.save(app());
        Intent end = sync(200);
        assertEquals(0, end.getIntExtra(SyncManager.SYNC_RET_ERROR, -1));
        assertEquals(2, SyncMLServer.received.get(ada).size());
    }
}
