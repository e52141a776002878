package com.ixvoza.setupwizard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

import com.dalvato.app.service.VodafoneWebServiceManager;
import com.dalvato.app.service.ws.WsHost;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.sync.client.provider.Sync;
import com.ixvoza.addressbook.Host;
import com.ixvoza.stubs.SimContactsProviderStub;
import com.ixvoza.stubs.SyncMLServer;
import com.ixvoza.stubs.WebServiceServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The silent log-in a setup wizard starts: with the credentials it hands over, the app prepares
 * the backup account at the web service without showing a screen, reports the result to the
 * wizard and launches the first backup, which holds the contacts the first use imported from the SIM.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoLoginTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void leaveTheSetupWizardMode() {
        // a static of the process, as the splash screen clears it
        AutoLogin.setupWizardIntentCall = false;
    }

    @Test
    public void setupWizardCredentialsPrepareTheBackupAccountSilently() throws Exception {
        final String msisdn = "49172" + (1000000 + new Random().nextInt(8999999));
        // a new phone: three contacts on its SIM, its number known to the mobile network
        Host.startStandIns();
        SimContactsProviderStub.register();
        for (String name : new String[] {"Ann", "Bob", "Cy"}) {
            ContentValues entry = new ContentValues();
            entry.put("tag", name);
            entry.put("number", "0171" + name.length() + "234567");
            app.getContentResolver().insert(Uri.parse("content://icc/adn"), entry);
        }
        WebServiceServer.setNetworkMsisdn(msisdn);
        WsHost.open();

        // the setup wizard signed the subscriber up and holds its log-in token
        VodafoneWebServiceManager.createAccount(app, msisdn + "@example.org", "Secret12", msisdn, "DE", "en", null);
        String token = WsHost.waitForBroadcast(VodafoneWebServiceManager.RESPONSE_CALL_WS, "signup")
                .getStringExtra("retparametervalue");

        app.sendBroadcast(new Intent(AutoLogin.ACTION_AUTO_LOGIN).setPackage(app.getPackageName())
                .putExtra(Sync.Autologin.MSISDN, msisdn).putExtra(Sync.Autologin.SSOToken, token)
                .putExtra(Sync.Autologin.EMAIL, msisdn + "@example.org").putExtra(Sync.Autologin.SIM_ID, "262021234567890"));

        Intent result = WsHost.waitForBroadcast(AutoLogin.ACTION_RESULT, null);
        assertEquals("Success", result.getStringExtra(AutoLogin.EXTRA_RESULT));
        assertEquals("ab" + msisdn, TVoxSyncAccount.getDefault(app, 0).Username);
        // SYNC_LAUNCH: the first backup
        WsHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                    if (SyncManager.ACTION_SYNC_TERMINATED.equals(sent.getAction())
                            && sent.getBooleanExtra(SyncManager.SYNC_OK, false)) {
                        return true;
                    }
                }
                return false;
            }
        });
        List<String> names = new ArrayList<>();
        try (Cursor cursor = app.getContentResolver().query(Data.CONTENT_URI, new String[] {StructuredName.GIVEN_NAME},
                Data.MIMETYPE + "=?", new String[] {StructuredName.CONTENT_ITEM_TYPE}, StructuredName.GIVEN_NAME)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        }
        assertEquals(List.of("Ann", "Bob", "Cy"), names);
        List<String> backedUp = new ArrayList<>();
        for (SyncMLServer.Item item : SyncMLServer.store("ab" + msisdn).values()) {
            backedUp.add(item.data.replaceAll("(?s).*\nN:;?([^;\r\n]*).*", "$1"));
        }
        Collections.sort(backedUp);
        assertEquals(names, backedUp);
    }
}
