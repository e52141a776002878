package com.dalvato.service.sync;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.dalvato.app.service.IRemoteVodafoneAddressBookService;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.tools.PreferencesManager;
import com.ixvoza.addressbook.Host;
import com.ixvoza.stubs.WebServiceServer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** The phone of the sync tests: the app's service started as the app starts it, a signed-in user, contacts made as the contacts app makes them. */
public final class Handset {
    private static final List<Intent> sEnds = new ArrayList<>();

    private Handset() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The service started, and the sync account that log-in hands a subscriber of the number; answers its sync user name. */
    static String signedIn(String msisdn) throws Exception {
        // the first use done before the start (else it runs at the start)
        PreferencesManager.setBoolean(app(), PreferencesManager.PREFS_NAME, "firstLaunch", false);
        start();
        String[] sync = WebServiceServer.addSubscriber(msisdn);
        signIn(sync[0], sync[1]);
        return sync[0];
    }

    /** The stand-ins and the app's service, started as the app starts it. */
    static void start() throws Exception {
        Host.startStandIns();
        app().startService(new Intent(IRemoteVodafoneAddressBookService.class.getName()).setPackage(app().getPackageName()));
        Host.settle();
        IntentFilter ends = new IntentFilter(SyncManager.ACTION_SYNC_TERMINATED);
        ends.addAction(SyncManager.ACTION_SYNC_CANNOT_START);
        sEnds.clear();
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sEnds.add(intent);
            }
        }, ends, Context.RECEIVER_EXPORTED);
    }

    /** What the end of log-in leaves: the credentials in the sync account row, the first use done. */
    static void signIn(String user, String password) {
        TVoxSyncAccount account = TVoxSyncAccount.getDefault(app(), 0);
        account.Username = user;
        account.Password = password;
        account.save(app());
        PreferencesManager.setBoolean(app(), PreferencesManager.PREFS_NAME, "firstLaunch", false);
    }

    /** A contact on the phone, with data rows given as mimetype followed by column/value pairs. */
    public static long addContact(String[]... rows) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).build());
        for (String[] row : rows) {
            ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0).withValue(Data.MIMETYPE, row[0]);
            for (int i = 1; i < row.length; i += 2) {
                b.withValue(row[i], row[i + 1]);
            }
            ops.add(b.build());
        }
        return Long.parseLong(app().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops)[0].uri.getLastPathSegment());
    }

    /** The start-sync broadcast of the contacts database in the given mode, as the main screen sends it. */
    static Intent syncIntent(int mode, int type) {
        return new Intent(SyncManager.ACTION_START_SYNC)
                .putExtra(SyncManager.SYNC_CMD, SyncManager.SYNC_CMD_MULTI_DBS)
                .putExtra(SyncManager.SYNC_SERVICE_DATABASES, new int[] {2})
                .putExtra(SyncManager.SYNC_SERVICE_MODES, new int[] {mode})
                .putExtra(SyncManager.SYNC_SERVICE_RESUME, true)
                .putExtra(SyncManager.SYNC_SERVICE_ROAMING, false)
                .putExtra(SyncManager.SYNC_SERVICE_SYNC_TYPE, type)
                .putExtra(SyncManager.SYNC_SERVICE_RETRY_SYNC, false)
                .putExtra(SyncManager.SYNC_SERVICE_STOP_IF_NO_CHANGE, false);
    }

    /** Sends the start-sync broadcast and waits for the sync's end (terminated, or cannot start). */
    static Intent sync(int mode, int type) throws Exception {
        SyncManager.startSync(app(), syncIntent(mode, type));
        return awaitEnd();
    }

    static Intent awaitEnd() throws Exception {
        for (long giveUp = System.currentTimeMillis() + 60000; System.currentTimeMillis() < giveUp; ) {
            Host.settle();
            if (!sEnds.isEmpty()) {
                Host.settle();
                return sEnds.remove(0);
            }
        }
        throw new AssertionError("the sync did not end");
    }

    /** An SMS-DELIVER PDU in the GSM 7-bit alphabet (the messages use only its ASCII-equal characters). */
    static byte[] smsPdu(String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(new byte[] {0x00, 0x04, 0x0C, (byte) 0x91, (byte) 0x94, 0x71, 0x11, 0x32, 0x54, 0x76, 0x00, 0x00,
                0x62, 0x21, 0x31, (byte) 0x91, 0x00, 0x00, 0x00}, 0, 19);
        pdu.write(text.length());
        byte[] packed = new byte[(text.length() * 7 + 7) / 8];
        for (int i = 0; i < text.length(); i++) {
            int bit = i * 7;
            packed[bit / 8] |= (byte) (text.charAt(i) << (bit % 8));
            if (bit % 8 > 1) {
                packed[bit / 8 + 1] |= (byte) (text.charAt(i) >> (8 - bit % 8));
            }
        }
        pdu.write(packed, 0, packed.length);
        return pdu.toByteArray();
    }
}
