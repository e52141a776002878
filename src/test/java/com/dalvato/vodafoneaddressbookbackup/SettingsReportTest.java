package com.dalvato.vodafoneaddressbookbackup;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;

import com.dalvato.app.service.VodafoneWebServiceManager;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.ixvoza.addressbook.R;
import com.dalvato.vodafoneaddressbookbackup.tools.ReportTools;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The settings screen's report box shows whether backup reports come as notifications: report
 * type 1 (notification) or 3 (notification and e-mail), as ReportScheduleManager delivers them.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsReportTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private boolean notificationShown(int reportType) {
        ReportTools.setReportType(app, reportType, true);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        return ((CheckBox) settings.findViewById(R.id.settings_report_notification)).isChecked();
    }

    @Test
    public void notificationBoxFollowsTheReportType() {
        assertTrue(notificationShown(ReportTools.REPORT_TYPE_NOTIFICATION));
        assertTrue(notificationShown(ReportTools.REPORT_TYPE_NOTIFICATION | ReportTools.REPORT_TYPE_EMAIL));
        assertFalse(notificationShown(ReportTools.REPORT_TYPE_EMAIL));
        assertFalse(notificationShown(ReportTools.REPORT_TYPE_NONE));
    }

    @Test
    public void screenLeftBeforeItsLookupEndsDoesNotStopTheNextScreensFetch() {
        SettingsActivity.mAsyncTaskCheck = 0; // a lookup of another case that threw leaves it set
        new TVoxSyncAccount("ada@example.org", "Secret12", "", "", "", false, false, false).create(app);
        final List<Runnable> lookups = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        ActivityController<SettingsActivity> left = Robolectric.buildActivity(SettingsActivity.class).setup();
        lookups.remove(0).run();
        left.destroy(); // before the lookup's result is handed to the screen
        ShadowLooper.idleMainLooper();

        shadowOf(app).clearBroadcastIntents();
        Robolectric.buildActivity(SettingsActivity.class).setup();
        lookups.remove(0).run();
        boolean asked = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            asked |= VodafoneWebServiceManager.ACTION_CALL_WS.equals(sent.getAction())
                    && VodafoneWebServiceManager.CONNECTOR_GET_REPORTSETTINGS.equals(sent.getStringExtra("connectorName"));
        }
        assertTrue(asked);
    }
}
