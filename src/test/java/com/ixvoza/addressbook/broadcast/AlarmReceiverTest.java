package com.ixvoza.addressbook.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;

import com.ixvoza.addressbook.utility.AlarmHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Instant;

/** The reminder alarm: received after SELF_DISABLE_TIME it switches the app off; boot sets it again. */
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarmManager = app.getSystemService(AlarmManager.class);

    @Test
    public void alarmAfterExpirySwitchesReceiversAlarmsAndIconOff() throws Exception {
        new AlarmHandler(app).scheduleNextAlarm();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        // Robolectric's clock starts in 1970: the alarm comes today.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());

        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        PackageManager pm = app.getPackageManager();
        for (String component : new String[] {"activities.MainActivity", "broadcast.InitReceiver",
                "broadcast.BootCompletedReceiver", "broadcast.PackageReceiver", "broadcast.AlarmReceiver"}) {
            assertEquals(component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    pm.getComponentEnabledSetting(new ComponentName(app, "com.ixvoza.addressbook." + component)));
        }
        assertNull(shadowOf(alarmManager).getNextScheduledAlarm());
        assertTrue(new AlarmHandler(app).IsDisabled());
    }

    @Test
    public void bootRestoresTheAlarm() throws Exception {
        new AlarmHandler(app).scheduleNextAlarm();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        alarmManager.cancel(alarm.operation);

        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        boolean declared = false;
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(boot, 0)) {
            declared |= BootCompletedReceiver.class.getName().equals(info.activityInfo.name);
        }
        assertTrue(declared);
        new BootCompletedReceiver().onReceive(app, boot);

        ShadowAlarmManager.ScheduledAlarm restored = shadowOf(alarmManager).getNextScheduledAlarm();
        assertEquals(alarm.triggerAtTime, restored.triggerAtTime);
        assertEquals(AlarmReceiver.class.getName(), shadowOf(restored.operation).getSavedIntent().getComponent().getClassName());
    }
}
