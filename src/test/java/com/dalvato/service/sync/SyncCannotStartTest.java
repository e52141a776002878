package com.dalvato.service.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.dalvato.sync.client.provider.SyncProvider;
import com.ixvoza.addressbook.R;
import com.ixvoza.stubs.WebServiceServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Backups that cannot run: before log-in, with credentials the server refuses, without a network. */
@RunWith(RobolectricTestRunner.class)
public class SyncCannotStartTest {

    private static List<String> notifications() {
        List<String> texts = new ArrayList<>();
        for (Notification n : shadowOf(Handset.app().getSystemService(NotificationManager.class)).getAllNotifications()) {
            texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }

    @Test
    public void endsWithTheCodeOfItsCause() throws Exception {
        String[] alan = WebServiceServer.addSubscriber("4915100000210");
        Handset.start();

        Intent end = Handset.sync(200, SyncManager.SYNC_TYPE_MANUAL);
        assertEquals(SyncManager.ACTION_SYNC_CANNOT_START, end.getAction());
        assertEquals(8228, end.getIntExtra(SyncManager.SYNC_RET_ERROR, 0));

        Handset.signIn(alan[0], "wrong");
        end = Handset.sync(200, SyncManager.SYNC_TYPE_MANUAL);
        assertEquals(SyncManager.ACTION_SYNC_TERMINATED, end.getAction());
        assertFalse(end.getBooleanExtra(SyncManager.SYNC_OK, true));
        assertEquals(8209, end.getIntExtra(SyncManager.SYNC_RET_ERROR, 0));
        assertTrue(notifications().contains(Handset.app().getString(R.string.message_authentification_failed)));

        Handset.signIn(alan[0], alan[1]);
        shadowOf(Handset.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        end = Handset.sync(200, SyncManager.SYNC_TYPE_MANUAL);
        assertEquals(SyncManager.ACTION_SYNC_CANNOT_START, end.getAction());
        assertEquals(8218, end.getIntExtra(SyncManager.SYNC_RET_ERROR, 0));
        assertEquals(8218, SyncProvider.loadHistory(Handset.app()).Error);
    }
}
