package com.dalvato.service.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.dalvato.app.AppConfig;
import com.dalvato.app.service.VodafoneAdressBookService;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.tools.PreferencesManager;
import com.ixvoza.addressbook.Host;
import com.ixvoza.stubs.SyncMLServer;
import com.ixvoza.stubs.WebServiceServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Backup after N contact changes. SyncContactObserver watches the contacts only when SyncManager
 * runs the syncs itself: with the native sync adapter (NatifSyncAdapter, as servicefactory.xml
 * sets it) the system's sync manager starts the syncs on changes instead. So the service runs here
 * with that one setting off, and a short check interval.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncContactObserverTest {

    /** The app's service with its own sync launcher instead of the native sync adapter. */
    public static class OwnLauncherService extends VodafoneAdressBookService {
        @Override
        @SuppressWarnings("unchecked")
        public List<ServiceParserConfig.TServiceComponentClass> loadConfig() {
            List<ServiceParserConfig.TServiceComponentClass> components = super.loadConfig();
            for (ServiceParserConfig.TServiceComponentClass component : components) {
                Map<String, Map<String, String>> parameters = component._parameters._parameters;
                if ("SyncManager".equals(component._name)) {
                    parameters.get("NatifSyncAdapter").put("value", "false");
                } else if ("SyncContactObserver".equals(component._name)) {
                    Map<String, String> interval = new HashMap<>();
                    interval.put("value", "100");
                    parameters.put("CheckInterval", interval);
                }
            }
            return components;
        }
    }

    private Application mApp;

    private void addContacts(int count) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).build());
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 2 * i)
                    .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(StructuredName.GIVEN_NAME, "Contact " + i).build());
        }
        mApp.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
    }

    /** Runs the main looper for a while: the observer's check thread waits out its interval, a sync runs. */
    private Intent autoSyncStart(int after, long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
        for (Intent intent : sent.subList(after, sent.size())) {
            if (SyncManager.ACTION_START_SYNC.equals(intent.getAction()) && intent.getIntExtra("synctype", -1) == 2) {
                return intent;
            }
        }
        return null;
    }

    /** Fewer than N changes start nothing; the N-th starts a backup of them; then the count starts again from 0. */
    @Test
    public void syncStartsAfterNChanges() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        Host.startStandIns();
        String[] ada = WebServiceServer.addSubscriber("4915100000208");
        PreferencesManager.setBoolean(mApp, PreferencesManager.PREFS_NAME, "firstLaunch", false);
        // backup at changes, as the accounts wizard's "sync now" sets it
        PreferencesManager.setInt(mApp, PreferencesManager.PREFS_NAME, "backupmode", 5);
        Robolectric.buildService(OwnLauncherService.class).create();
        Handset.signIn(ada[0], ada[1]);
        assertEquals(10, AppConfig.AFTER_N_CHANGES);

        addContacts(AppConfig.AFTER_N_CHANGES - 1);
        assertNull(autoSyncStart(0, 2000));

        int before = shadowOf(mApp).getBroadcastIntents().size();
        addContacts(1);
        assertNotNull(autoSyncStart(before, 10000));
        assertEquals(AppConfig.AFTER_N_CHANGES, SyncMLServer.store(ada[0]).size());

        before = shadowOf(mApp).getBroadcastIntents().size();
        addContacts(1);
        assertNull(autoSyncStart(before, 2000));
        addContacts(AppConfig.AFTER_N_CHANGES - 1);
        assertNotNull(autoSyncStart(before, 10000));
        assertEquals(2 * AppConfig.AFTER_N_CHANGES, SyncMLServer.store(ada[0]).size());
    }
}
