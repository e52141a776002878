package com.dalvato.vodafoneaddressbookbackup.firstuse.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.ixvoza.addressbook.R;
import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccountFactory;
import com.dalvato.activity_ex.FactorySequencerActivity;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.service.sync.account.SyncAccountTool;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.vodafoneaddressbookbackup.widget.PopupActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The accounts screen lists the accounts that will and won't be backed up, then backs up now or later. */
@RunWith(RobolectricTestRunner.class)
public class SyncAccountStatusWizardTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static void saveAccount(String name, String label, boolean excluded) {
        ContactAccount account = ContactAccountFactory.createEmpty();
        account.name = name;
        account.type = "com.example." + name;
        account.displayLabel = label;
        account._manufacturer = "";
        account.excluded = excluded;
        account.setNameVisible(true);
        SyncAccountTool.saveAccount(RuntimeEnvironment.getApplication(), account);
    }

    @Before
    public void accounts() {
        saveAccount("ann@example.com", "Mail", false);
        saveAccount("work", "Exchange", true);
    }

    private SyncAccountStatusWizard open() throws InterruptedException {
        SyncAccountStatusWizard wizard = Robolectric.buildActivity(SyncAccountStatusWizard.class).setup().get();
        TextView synced = (TextView) wizard.findViewById(R.id.status_synced_dbs);
        for (int i = 0; i < 50 && synced.getText().length() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Mail: ann@example.com\n", synced.getText().toString());
        assertEquals("Exchange: work\n", ((TextView) wizard.findViewById(R.id.status_not_synced_dbs)).getText().toString());
        assertEquals(wizard.getString(R.string.status_synced_db_title),
                ((TextView) wizard.findViewById(R.id.status_synced_dbs_title)).getText().toString());
        TextView notSyncedTitle = (TextView) wizard.findViewById(R.id.status_not_synced_dbs_title);
        assertEquals(wizard.getString(R.string.status_not_synced_db_title), notSyncedTitle.getText().toString());
        assertTrue(notSyncedTitle.isShown());
        return wizard;
    }

    private Intent lastStartSync() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (SyncManager.ACTION_START_SYNC.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    @Test
    public void backUpNowStartsASync() throws Exception {
        SyncAccountStatusWizard wizard = open();
        wizard.findViewById(R.id.db_status_sync_now).performClick();

        Intent start = lastStartSync();
        assertEquals(SyncManager.SYNC_TYPE_MANUAL, start.getIntExtra(SyncManager.SYNC_SERVICE_SYNC_TYPE, -1));
        assertEquals(5, PreferencesManager.getInt(app, PreferencesManager.PREFS_NAME, "backupmode", 0));
        assertTrue(wizard.isFinishing());
        assertEquals(FactorySequencerActivity.REQUEST_NEXT2, shadowOf(wizard).getResultCode());
    }

    @Test
    public void laterSetsModeLaterAfterThePopup() throws Exception {
        SyncAccountStatusWizard wizard = open();
        wizard.findViewById(R.id.db_status_sync_later).performClick();

        Intent popup = shadowOf(wizard).getNextStartedActivity();
        assertEquals(PopupActivity.class.getName(), popup.getComponent().getClassName());
        shadowOf(wizard).receiveResult(popup, Activity.RESULT_OK, null);

        assertEquals(null, lastStartSync());
        assertEquals(1, PreferencesManager.getInt(app, PreferencesManager.PREFS_NAME, "backupmode", 0));
        assertEquals(FactorySequencerActivity.REQUEST_NEXT, shadowOf(wizard).getResultCode());
    }
}
