package com.dalvato.app.service.ws.controller;

import static org.junit.Assert.assertEquals;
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

import com.dalvato.app.service.ws.WsHost;
import com.dalvato.app.service.ws.connector.SsoConnector;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.vodafoneaddressbookbackup.firstuse.ui.SyncAccountStatusWizard;
import com.ixvoza.addressbook.Host;
import com.ixvoza.addressbook.R;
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
 */
@RunWith(RobolectricTestRunner.class)
public class FirstUseSimImportTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void simContactsImportedAtFirstUseAreBackedUpAfterSignUp() throws Exception {
        String msisdn = "49173" + (1000000 + new Random().nextInt(8999999));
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
        final UiRecorder signUp = new UiRecorder();
        new SignUpFlowController(app, null, UiRecorder.create(SignUpFlowController.ISignupUI.class, signUp), activity)
                .onNextClick(msisdn + "@example.org", "Secret12", "Secret12", "", true);
        waitFor(signUp, "signupComplete");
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

    private static void waitFor(final UiRecorder ui, final String call) throws Exception {
        WsHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ui.called(call);
            }
        });
    }
}
