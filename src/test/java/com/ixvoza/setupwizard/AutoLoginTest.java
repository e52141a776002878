package com.ixvoza.setupwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.dalvato.app.service.VodafoneWebServiceManager;
import com.dalvato.app.service.ws.WsHost;
import com.dalvato.service.sync.SyncEventsObserver;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.sync.client.provider.Sync;
import com.ixvoza.stubs.WebServiceServer;

import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The silent log-in a setup wizard starts: with the credentials it hands over, the app prepares
 * the backup account at the web service without showing a screen, reports the result to the
 * wizard and launches the first backup.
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
        String msisdn = "49172" + (1000000 + new Random().nextInt(8999999));
        WsHost.open();
        WebServiceServer.setNetworkMsisdn(msisdn);

        // the setup wizard signed the subscriber up and holds its log-in token
        VodafoneWebServiceManager.createAccount(app, msisdn + "@example.org", "Secret12", msisdn, "DE", "en", null);
        String token = WsHost.waitForBroadcast(VodafoneWebServiceManager.RESPONSE_CALL_WS, "signup")
                .getStringExtra("retparametervalue");

        app.sendBroadcast(new Intent(AutoLogin.ACTION_AUTO_LOGIN).setPackage(app.getPackageName())
                .putExtra(Sync.Autologin.MSISDN, msisdn).putExtra(Sync.Autologin.SSOToken, token)
                .putExtra(Sync.Autologin.EMAIL, msisdn + "@example.org").putExtra(Sync.Autologin.SIM_ID, "262021234567890"));

        Intent result = WsHost.waitForBroadcast(AutoLogin.ACTION_RESULT, null);
        assertEquals("Success", result.getStringExtra(AutoLogin.EXTRA_RESULT));
        WsHost.waitForBroadcast(AutoLogin.SYNC_LAUNCH, null);
        // SyncEventsObserver.setObserver(context, true): observe and back up
        assertTrue(WsHost.waitForBroadcast("com.dalvato.SyncEventsObserver.vodafoneaddressbookbackup.setSmsObsever", null)
                .getBooleanExtra(SyncEventsObserver.PARAM_START_SYNC, false));
        assertEquals("ab" + msisdn, TVoxSyncAccount.getDefault(app, 0).Username);
    }
}
