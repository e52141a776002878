package com.dalvato.service.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;

import com.dalvato.app.service.BootObserver;
import com.dalvato.service.impl.BSanParser;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.tools.PreferencesManager;
import com.ixvoza.addressbook.Host;
import com.ixvoza.stubs.WebServiceServer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Server-started syncs: an alert SMS and a WAP-push server alerted notification (OMA DS 1.2) start a
 * sync; a settings SMS updates the sync account and the backup schedule.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerAlertTest {

    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        Host.startStandIns();
        String[] ada = WebServiceServer.addSubscriber("4915100000209");
        // a user who logged in, the first use done before
        PreferencesManager.setBoolean(mApp, PreferencesManager.PREFS_NAME, "firstLaunch", false);
        new BootObserver().onReceive(mApp, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.settle();
        Handset.signIn(ada[0], ada[1]);
    }

    private void receiveSms(String text) throws Exception {
        // the phone's system, which sends SMS, holds their sender permission
        shadowOf(mApp).grantPermissions("android.permission.BROADCAST_SMS");
        mApp.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {Handset.smsPdu(text)}).putExtra("format", "3gpp"));
    }

    private static byte[] md5(byte[] data) throws Exception {
        return MessageDigest.getInstance("MD5").digest(data);
    }

    /**
     * A WAP push of a server alerted notification: WSP header, digest (OMA DS 1.2:
     * H(B64(H(server id:password)):nonce:B64(H(notification))), which BSanParser does not check), then
     * the notification.
     */
    private static byte[] san(int syncType, String serverUri) throws Exception {
        String serverId = "127.0.0.1";
        ByteArrayOutputStream notification = new ByteArrayOutputStream();
        notification.write(new byte[] {0x03, 0x18, 0x00, 0x00, 0x00, 0x00, 0x2A, (byte) serverId.length()}, 0, 8);
        notification.write(serverId.getBytes(StandardCharsets.US_ASCII), 0, serverId.length());
        if (serverUri == null) {
            // no sync entry: every datastore
            notification.write(0x00);
        } else {
            notification.write(new byte[] {0x10, (byte) (syncType << 4), 0x00, 0x00, 0x07, (byte) serverUri.length()}, 0, 6);
            notification.write(serverUri.getBytes(StandardCharsets.US_ASCII), 0, serverUri.length());
        }
        byte[] body = notification.toByteArray();
        Base64.Encoder b64 = Base64.getEncoder();
        byte[] digest = md5((b64.encodeToString(md5((serverId + ":secret").getBytes(StandardCharsets.UTF_8))) + ":"
                + "nonce" + ":" + b64.encodeToString(md5(body))).getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream push = new ByteArrayOutputStream();
        push.write(new byte[] {0x01, 0x06, 0x01, (byte) 0xC4}, 0, 4);
        push.write(digest, 0, digest.length);
        push.write(body, 0, body.length);
        return push.toByteArray();
    }

    private Intent awaitBroadcast(String action, int after) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            Host.settle();
            List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
            for (int i = sent.size() - 1; i >= after; i--) {
                if (action.equals(sent.get(i).getAction())) {
                    return sent.get(i);
                }
            }
        }
        return null;
    }

    @Test
    public void alertSmsStartsBackup() throws Exception {
        int before = shadowOf(mApp).getBroadcastIntents().size();
        // alert 1.1, command backup, one connector: contacts, its mode from the command, no parameter
        receiveSms("004F" + "312E31" + "01" + "01" + "00000001" + "00000000" + "00" + "00");
        Intent start = awaitBroadcast(SyncManager.ACTION_START_SYNC, before);
        assertNotNull(start);
        assertEquals(3, start.getIntExtra("synctype", -1));
        // SyncManager hands the contacts database to the sync adapter with its mode
        assertEquals(202, start.getIntExtra("syncmode", -1));
        assertTrue(awaitBroadcast(SyncManager.ACTION_SYNC_TERMINATED, before).getBooleanExtra("syncok", false));
    }

    /** Account settings (login, server URL) and the schedule (weekly, on Sunday: day 6 counted from Monday). */
    @Test
    public void settingsSmsUpdatesAccountAndSchedule() throws Exception {
        String url = "http://127.0.0.1:18081/ds";
        ByteArrayOutputStream settings = new ByteArrayOutputStream();
        // replace four settings (group, id, type 1 string / 2 integer, length, value)
        settings.write(new byte[] {0x00, 0x01, 0x04, 0x00, 0x00, 0x01, 0x0F}, 0, 7);
        settings.write("ada@example.org".getBytes(StandardCharsets.UTF_8), 0, 15);
        settings.write(new byte[] {0x00, 0x02, 0x01, (byte) url.length()}, 0, 4);
        settings.write(url.getBytes(StandardCharsets.UTF_8), 0, url.length());
        settings.write(new byte[] {0x0D, 0x65, 0x02, 0x01, 0x04, 0x0D, 0x66, 0x02, 0x01, 0x06}, 0, 10);
        int before = shadowOf(mApp).getBroadcastIntents().size();
        receiveSms("0051" + "312E31" + Base64.getEncoder().encodeToString(settings.toByteArray()) + "00");
        assertNotNull(awaitBroadcast(BVoxSmsManager.ACTION_SMS_CONFIG_RECEIVED, before));
        TVoxSyncAccount account = TVoxSyncAccount.getDefault(mApp, 0);
        assertEquals("ada@example.org", account.Username);
        assertEquals(url, account.SyncServerUrl);

        assertNotNull(awaitBroadcast(SyncScheduleManager.ACTION_SET_SCHEDULE, before));
        Host.settle();
        assertEquals(3, SyncScheduleManager.getSyncMode(mApp));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(mApp.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertEquals(7 * AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Calendar trigger = Calendar.getInstance();
        trigger.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(Calendar.SUNDAY, trigger.get(Calendar.DAY_OF_WEEK));
    }

    private Intent push(byte[] san) throws Exception {
        int before = shadowOf(mApp).getBroadcastIntents().size();
        // the phone's system, which sends WAP pushes, holds their sender permission
        shadowOf(mApp).grantPermissions("android.permission.BROADCAST_WAP_PUSH");
        mApp.sendBroadcast(new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED")
                .setType("application/vnd.syncml.ds.notification").putExtra("data", san));
        return awaitBroadcast(SyncManager.ACTION_START_SYNC, before);
    }

    /** A two-way sync of the contacts' server URI, then one with no sync entry (two-way, contacts). */
    @Test
    public void serverAlertedNotificationStartsSync() throws Exception {
        int before = shadowOf(mApp).getBroadcastIntents().size();
        Intent start = push(san(6, "./Address"));
        assertNotNull(start);
        assertEquals(3, start.getIntExtra("synctype", -1));
        assertEquals(200, start.getIntExtra("syncmode", -1));
        assertTrue(awaitBroadcast(SyncManager.ACTION_SYNC_TERMINATED, before).getBooleanExtra("syncok", false));

        before = shadowOf(mApp).getBroadcastIntents().size();
        start = push(san(0, null));
        assertNotNull(start);
        assertEquals(200, start.getIntExtra("syncmode", -1));
        assertTrue(awaitBroadcast(SyncManager.ACTION_SYNC_TERMINATED, before).getBooleanExtra("syncok", false));
    }

    /** Not the server's: another text, version 1.0 of an alert or settings. An alert without its end marker syncs nothing. */
    @Test
    public void smsParserRejects() {
        String alert = "01" + "01" + "00000001" + "00000000" + "00";
        for (String sms : new String[] {"Hello, see you at 8", "004F" + "312E30" + alert + "00",
                "0051" + "312E30" + Base64.getEncoder().encodeToString(new byte[] {0, 1, 0}) + "00"}) {
            BVoxSmsManager.BVoxSmsParser parser = new BVoxSmsManager().new BVoxSmsParser();
            parser.parse(sms);
            assertFalse(sms, parser.mIsVoxSms);
        }
        BVoxSmsManager.BVoxSmsParser parser = new BVoxSmsManager().new BVoxSmsParser();
        parser.parse("004F" + "312E31" + alert + "01");
        assertEquals(0, parser.mConnectorSyncSize);
    }

    /** What the SAN parser refuses: a message too short, a version other than 1.2, a truncated server URI. */
    @Test
    public void sanParserRejects() throws Exception {
        BSanParser parser = new BSanParser();
        parser.parse(null, new byte[20]);
        assertEquals(BSanParser.SMS_ERR_BAD_SIZE, parser.Error);

        byte[] data = san(6, "./Address");
        data[20] = 0x02;
        parser.parse(null, data);
        assertEquals(BSanParser.SMS_ERR_BAD_SAN_VERSION, parser.Error);

        data = san(6, "./Address");
        data[data.length - 10] = 40;
        parser.parse(null, data);
        assertEquals(BSanParser.SMS_ERR_EXTRACTING, parser.Error);
    }
}
