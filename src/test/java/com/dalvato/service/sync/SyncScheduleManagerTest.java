package com.dalvato.service.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;

import com.dalvato.app.service.BootObserver;
import com.dalvato.tools.PreferencesManager;
import com.ixvoza.addressbook.Host;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class SyncScheduleManagerTest {

    @Test
    public void dailyAlarmStartsBackup() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.startStandIns();
        PreferencesManager.setBoolean(app, PreferencesManager.PREFS_NAME, "firstLaunch", false);
        PreferencesManager.setInt(app, PreferencesManager.PREFS_NAME, "backupmode", 2);
        System.out.println("now " + System.currentTimeMillis() + " elapsed " + SystemClock.elapsedRealtime());
        new BootObserver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.settle();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        List<ShadowAlarmManager.ScheduledAlarm> list = alarms.getScheduledAlarms();
        for (ShadowAlarmManager.ScheduledAlarm a : list) {
            System.out.println("ALARM " + a.getTriggerAtMs() + " every " + a.getIntervalMs() + " " + a.operation);
        }
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        SystemClock.setCurrentTimeMillis(alarm.getTriggerAtMs());
        System.out.println("now " + System.currentTimeMillis() + " elapsed " + SystemClock.elapsedRealtime());
        alarms.fireAlarm(alarm);
        Host.settle();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            System.out.println("BROADCAST " + i + " " + i.getExtras());
        }
    }
}
