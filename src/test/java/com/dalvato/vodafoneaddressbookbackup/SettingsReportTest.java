package com.dalvato.vodafoneaddressbookbackup;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.CheckBox;

import com.ixvoza.addressbook.R;
import com.dalvato.vodafoneaddressbookbackup.tools.ReportTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
}
