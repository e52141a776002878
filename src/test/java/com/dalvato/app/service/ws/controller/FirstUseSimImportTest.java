package com.dalvato.app.service.ws.controller;

import static com.dalvato.app.service.ws.controller.UiRecorder.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

import com.dalvato.app.service.VodafoneWebServiceManager;
import com.dalvato.app.service.ws.WsHost;
import com.dalvato.app.service.ws.connector.SsoConnector;
import com.dalvato.service.sync.SyncAppStatusManager;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.sync.client.provider.Sync;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.vodafoneaddressbookbackup.firstuse.ui.SignUpWizard;
import com.dalvato.vodafoneaddressbookbackup.firstuse.ui.SyncAccountStatusWizard;
import com.ixvoza.addressbook.Host;
import com.ixvoza.addressbook.R;
import com.ixvoza.setupwizard.AutoLogin;
import com.ixvoza.stubs.SimContactsProviderStub;
import com.ixvoza.stubs.SyncMLServer;
import com.ixvoza.stubs.WebServiceServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * First use of a new subscriber: the app asks the backend for the subscriber's status, imports the
 * SIM's contacts into the phone's, and the first backup after the sign-up takes them to the server.
 * The same after the silent log-in a setup wizard starts: with the credentials it hands over, the app
 * prepares the backup account without showing a screen, reports the result to the wizard and
 * launches the first backup.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstUseSimImportTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final String msisdn = "49173" + (1000000 + new Random().nextInt(8999999));

    @Test
    public void simContactsImportedAtFirstUseAreBackedUpAfterSignUp() throws Exception {
        newPhone();

        // the splash screen's version check, the number the network tells, the sign-up
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SsoConnector.mBasicAuthLogin = null;
        new SplashScreenFlowController(app, activity, UiRecorder.create(SplashScreenFlowController.IFirstUseUI.class,
                new UiRecorder())).checkVersion("26202");
        WsHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return SsoConnector.mBasicAuthLogin != null;
            }
        });
        final UiRecorder welcome = new UiRecorder();
        new WelcomeFlowController(app, activity, UiRecorder.create(WelcomeFlowController.IWelcomUseUI.class, welcome))
                .onNextClick("");
        waitFor(welcome, "gotoSignup");
        // the sign-up screen hides the password fields and the line asking to choose a password
        assertFalse(Robolectric.buildActivity(SignUpWizard.class).setup().get().findViewById(R.id.passwordtext).isShown());
        final UiRecorder signUp = new UiRecorder();
        SignUpFlowController controller = new SignUpFlowController(app, null,
                UiRecorder.create(SignUpFlowController.ISignupUI.class, signUp), activity);
        // on the mobile network the password is generated (pwdgen): its fields stay empty
        controller.onNextClick(msisdn + "@example.org", "", "", "", true);
        assertEquals(SignUpFlowController.REQUEST_CODE_PASSWORD_SENT, WsHost.waitForPopup(activity).requestCode); // "password sent"
        controller.onActivityResult(SignUpFlowController.REQUEST_CODE_PASSWORD_SENT, Activity.RESULT_OK, null);
        waitFor(signUp, "signupComplete");
        assertNotNull(WebServiceServer.getPassword(msisdn));
        // the wizard's last screen: "sync now"
        Robolectric.buildActivity(SyncAccountStatusWizard.class).setup().get().findViewById(R.id.db_status_sync_now).performClick();
        final List<Intent> ends = new ArrayList<>();
        WsHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ends.clear();
                for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                    if (SyncManager.ACTION_SYNC_TERMINATED.equals(sent.getAction())) {
                        ends.add(sent);
                    }
                }
                return !ends.isEmpty();
            }
        });
        // the one backup, none before the sign-up
        assertEquals(1, ends.size());
        assertTrue(ends.get(0).getBooleanExtra(SyncManager.SYNC_OK, false));

        assertSimContactsOnThePhoneAndBackedUp();
    }

    @Test
    public void setupWizardSilentLogInImportsTheSimAndBacksUp() throws Exception {
        newPhone();
        try {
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
            assertSimContactsOnThePhoneAndBackedUp();
        } finally {
            // a static of the process, as the splash screen clears it
            AutoLogin.setupWizardIntentCall = false;
        }
    }

    @Test
    public void subscriberLoggedInAtFirstUseIsBackedUpWithoutDeletingTheContacts() throws Exception {
        Host.startStandIns();
        String[] sync = WebServiceServer.addSubscriber(msisdn);
        newPhone();
        WsHost.waitForBroadcast(SyncAppStatusManager.ACTION_SET_APP_STATUS, null);
        // the log-in's end: the credentials in the sync account row; the first use still on
        TVoxSyncAccount account = TVoxSyncAccount.getDefault(app, 0);
        account.Username = sync[0];
        account.Password = sync[1];
        account.save(app);
        // a served subscriber: the status launches the sync without deleting the contacts
        SyncAppStatusManager.getAppStatus(app);
        assertTrue(WsHost.waitForBroadcast(SyncManager.ACTION_SYNC_TERMINATED, null).getBooleanExtra(SyncManager.SYNC_OK, false));
        assertFalse(PreferencesManager.getBoolean(app, PreferencesManager.PREFS_NAME, "firstLaunch", true));
    }

    /** A new phone: three contacts on its SIM, its number known to the mobile network */
    private void newPhone() throws Exception {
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
    }

    /** The phone's contacts are the SIM's, and the subscriber's SyncML store holds the same */
    private void assertSimContactsOnThePhoneAndBackedUp() {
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
