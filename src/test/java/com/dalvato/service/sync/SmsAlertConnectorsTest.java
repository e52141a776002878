package com.dalvato.service.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.dalvato.app.AppResProxy;
import com.dalvato.app.service.BootObserver;
import com.dalvato.tools.SmsTools;
import com.ixvoza.addressbook.Host;
import com.ixvoza.stubs.WebServiceServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** An alert SMS naming several connectors: each connector syncs in its own mode, or not at all. */
@RunWith(RobolectricTestRunner.class)
public class SmsAlertConnectorsTest {

    /** Contacts in two-way sync, then SMS in a mode the app does not support (owner sync): only the contacts sync. */
    @Test
    public void unsupportedModeSkipsItsConnector() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.startStandIns();
        String[] ada = WebServiceServer.addSubscriber("4915100000207");
        new BootObserver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.settle();
        Handset.signIn(ada[0], ada[1]);

        int before = shadowOf(app).getBroadcastIntents().size();
        // the phone's system, which sends SMS, holds their sender permission
        shadowOf(app).grantPermissions("android.permission.BROADCAST_SMS");
        // alert 1.1, command fast sync, two connectors (id, mode, no parameter), end marker
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("format", "3gpp")
                .putExtra("pdus", new Object[] {Handset.smsPdu("004F" + "312E31" + "08" + "02"
                        + "00000001" + "00000001" + "00" + "00000080" + "00000007" + "00" + "00")}));
        Intent start = null;
        for (long end = System.currentTimeMillis() + 30000; start == null && System.currentTimeMillis() < end; ) {
            Host.settle();
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            for (Intent intent : sent.subList(before, sent.size())) {
                if (start == null && SyncManager.ACTION_START_SYNC.equals(intent.getAction())) {
                    start = intent;
                }
            }
        }
        // the contacts database alone is handed to the sync adapter, in two-way mode
        assertNotNull(start);
        assertNull(start.getIntArrayExtra("databases"));
        assertEquals(200, start.getIntExtra("syncmode", -1));
    }

    /** The sent result of a text message the app sends with status toasts on shows the sent toast. */
    @Test
    public void sentResultShowsItsToast() {
        Application app = RuntimeEnvironment.getApplication();
        app.registerReceiver(new SmsTools.SentMessageReceiver(1, true), new IntentFilter("SMS_SENT_LAST"));
        app.sendOrderedBroadcast(new Intent("SMS_SENT_LAST"), null, null, null, Activity.RESULT_OK, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(AppResProxy.string.message_sent), ShadowToast.getTextOfLatestToast());
    }
}
