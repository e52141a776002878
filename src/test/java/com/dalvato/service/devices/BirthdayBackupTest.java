package com.dalvato.service.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Event;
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
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A birthday the phone keeps without a year (--MM-dd), backed up through the app's service. */
@RunWith(RobolectricTestRunner.class)
public class BirthdayBackupTest {

    private final List<Intent> mEnds = new ArrayList<>();

    private void addContact(Application app, String given, String birthday) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.GIVEN_NAME, given).build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, Event.CONTENT_ITEM_TYPE).withValue(Event.START_DATE, birthday)
                .withValue(Event.TYPE, Event.TYPE_BIRTHDAY).build());
        app.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
    }

    private String card(String user, String given) {
        for (SyncMLServer.Item item : SyncMLServer.store(user).values()) {
            if (item.data.contains(given)) {
                return item.data;
            }
        }
        return null;
    }

    @Test
    public void birthdayWithoutYearBackedUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String[] lin = WebServiceServer.addSubscriber("4915100000211");
        Host.startStandIns();
        app.startService(new Intent(IRemoteVodafoneAddressBookService.class.getName()).setPackage(app.getPackageName()));
        Host.settle();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mEnds.add(intent);
            }
        }, new IntentFilter(SyncManager.ACTION_SYNC_TERMINATED), Context.RECEIVER_EXPORTED);
        TVoxSyncAccount account = TVoxSyncAccount.getDefault(app, 0);
        account.Username = lin[0];
        account.Password = lin[1];
        account.save(app);
        PreferencesManager.setBoolean(app, PreferencesManager.PREFS_NAME, "firstLaunch", false);

        addContact(app, "Bea", "--07-02");

        SyncManager.startSync(app, new Intent(SyncManager.ACTION_START_SYNC)
                .putExtra(SyncManager.SYNC_CMD, SyncManager.SYNC_CMD_MULTI_DBS)
                .putExtra(SyncManager.SYNC_SERVICE_DATABASES, new int[] {2})
                .putExtra(SyncManager.SYNC_SERVICE_MODES, new int[] {200})
                .putExtra(SyncManager.SYNC_SERVICE_RESUME, true)
                .putExtra(SyncManager.SYNC_SERVICE_ROAMING, false)
                .putExtra(SyncManager.SYNC_SERVICE_SYNC_TYPE, SyncManager.SYNC_TYPE_MANUAL)
                .putExtra(SyncManager.SYNC_SERVICE_RETRY_SYNC, false)
                .putExtra(SyncManager.SYNC_SERVICE_STOP_IF_NO_CHANGE, false));
        for (long giveUp = System.currentTimeMillis() + 60000; mEnds.isEmpty() && System.currentTimeMillis() < giveUp; ) {
            Host.settle();
        }
        assertEquals(0, mEnds.get(0).getIntExtra(SyncManager.SYNC_RET_ERROR, -1));

        // day and month go out in the current year, as the vCard encoder sends a date without a year
        String bea = card(lin[0], "Bea");
        assertTrue(bea, bea.contains("BDAY:" + Calendar.getInstance().get(Calendar.YEAR) + "0702"));
    }
}
