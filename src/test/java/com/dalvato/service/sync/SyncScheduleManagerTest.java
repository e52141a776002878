package com.dalvato.service.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.widget.TextView;

import com.dalvato.app.service.BootObserver;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.vodafoneaddressbookbackup.ReminderActivity;
import com.dalvato.vodafoneaddressbookbackup.SettingsActivity;
import com.dalvato.vodafoneaddressbookbackup.SettingsReminderActivity;
import com.dalvato.vodafoneaddressbookbackup.firstuse.ui.SyncAccountStatusWizard;
import com.ixvoza.addressbook.Host;
import com.ixvoza.addressbook.R;
import com.ixvoza.stubs.SyncMLServer;
import com.ixvoza.stubs.WebServiceServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Scheduled backups and reminders: the service started at boot arms the alarm of the chosen mode,
 * and the alarm, delivered as the app registered it, starts a backup or shows the reminder.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncScheduleManagerTest {
    private static final long DAY = AlarmManager.INTERVAL_DAY;

    private Application mApp;
    private ShadowAlarmManager mAlarms;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        Host.startStandIns();
        // a user who went through the first use
        PreferencesManager.setBoolean(mApp, PreferencesManager.PREFS_NAME, "firstLaunch", false);
        mAlarms = shadowOf(mApp.getSystemService(AlarmManager.class));
    }

    private void boot() throws Exception {
        new BootObserver().onReceive(mApp, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.settle();
    }

    private void fire() throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = mAlarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        // the phone has been up for more than the minute the manager waits after a boot
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        mAlarms.fireAlarm(alarm);
        Host.settle();
    }

    private Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    private Calendar at(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    private void assertAtScheduleTime(long millis) {
        assertEquals(PreferencesManager.getInt(mApp, PreferencesManager.PREFS_NAME, "schedulehour", -1),
                at(millis).get(Calendar.HOUR_OF_DAY));
        assertEquals(PreferencesManager.getInt(mApp, PreferencesManager.PREFS_NAME, "scheduleminute", -1),
                at(millis).get(Calendar.MINUTE));
    }

    private static int daysBetween(Calendar from, Calendar to) {
        Calendar day = (Calendar) from.clone();
        int days = 0;
        while (days < 400 && (day.get(Calendar.YEAR) != to.get(Calendar.YEAR)
                || day.get(Calendar.DAY_OF_YEAR) != to.get(Calendar.DAY_OF_YEAR))) {
            day.add(Calendar.DAY_OF_YEAR, 1);
            days++;
        }
        return days;
    }

    @Test
    public void dailyAlarmBacksUp() throws Exception {
        // the phone's auto-sync off: no upload sync after contact changes, the backup here is the alarm's
        ContentResolver.setMasterSyncAutomatically(false);
        String[] ada = WebServiceServer.addSubscriber("4915100000206");
        PreferencesManager.setInt(mApp, PreferencesManager.PREFS_NAME, "backupmode", 2);
        boot();
        // a user who logged in, with a contact to back up
        Handset.signIn(ada[0], ada[1]);
        Handset.addContact(new String[] {StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Ada"});

        ShadowAlarmManager.ScheduledAlarm alarm = mAlarms.peekNextScheduledAlarm();
        assertEquals(DAY, alarm.getIntervalMs());
        assertEquals(1, daysBetween(Calendar.getInstance(), at(alarm.getTriggerAtMs())));
        assertAtScheduleTime(alarm.getTriggerAtMs());

        fire();
        Intent start = lastBroadcast(SyncManager.ACTION_START_SYNC);
        assertNotNull(start);
        assertEquals(1, start.getIntExtra("synctype", -1));
        Intent end = null;
        for (long giveUp = System.currentTimeMillis() + 60000; end == null && System.currentTimeMillis() < giveUp; ) {
            Host.settle();
            end = lastBroadcast(SyncManager.ACTION_SYNC_TERMINATED);
        }
        assertTrue(end.getBooleanExtra("syncok", false));
        assertEquals(1, SyncMLServer.store(ada[0]).size());
    }

    /** A scheduled backup that cannot run (no network) is not started: a notification says so. */
    @Test
    public void alarmWithoutNetworkShowsCannotSync() throws Exception {
        PreferencesManager.setInt(mApp, PreferencesManager.PREFS_NAME, "backupmode", 2);
        boot();
        shadowOf(mApp.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        fire();
        assertNull(lastBroadcast(SyncManager.ACTION_START_SYNC));
        assertNotNull(shadowOf(mApp.getSystemService(NotificationManager.class))
                .getNotification(R.string.notification_cannotsyncschedule_text));
    }

    /** The reminder's notification opens the reminder screen from the main screen; accepting it starts a backup. */
    @Test
    public void reminderAlarmShowsReminder() throws Exception {
        boot();
        // a user who tapped "later" on the accounts step: no backup after each change, a reminder
        SyncAccountStatusWizard accounts = Robolectric.buildActivity(SyncAccountStatusWizard.class).setup().get();
        accounts.findViewById(R.id.db_status_sync_later).performClick();
        shadowOf(accounts).receiveResult(shadowOf(accounts).getNextStartedActivity(), Activity.RESULT_OK, null);
        Host.settle();
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // a contact added since the last backup
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.GIVEN_NAME, "Ada").build());
        mApp.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);

        ShadowAlarmManager.ScheduledAlarm alarm = mAlarms.peekNextScheduledAlarm();
        assertEquals(30 * DAY, alarm.getIntervalMs());
        assertEquals(30, daysBetween(Calendar.getInstance(), at(alarm.getTriggerAtMs())));

        fire();
        Notification reminder = shadowOf(mApp.getSystemService(NotificationManager.class))
                .getNotification(R.string.notification_reminder_text);
        assertNotNull(reminder);
        Intent open = shadowOf(reminder.contentIntent).getSavedIntent();
        Activity main = Robolectric.buildActivity(Class.forName(open.getComponent().getClassName())
                .asSubclass(Activity.class), open).setup().get();
        Intent reminderIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(ReminderActivity.class.getName(), reminderIntent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(ReminderActivity.class, reminderIntent).setup().get();
        assertTrue(screen.getWindow().getDecorView().isShown());
        screen.findViewById(R.id.button_accept).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        shadowOf(main).receiveResult(reminderIntent, Activity.RESULT_OK, null);
        assertEquals(SyncManager.SYNC_TYPE_MANUAL, lastBroadcast(SyncManager.ACTION_START_SYNC)
                .getIntExtra(SyncManager.SYNC_SERVICE_SYNC_TYPE, -1));
    }

    /** Opens the reminder choice from the settings screen, picks one, and hands its result back. */
    private void chooseReminder(Activity settings, int choice) throws Exception {
        settings.findViewById(R.id.reminder).performClick();
        Intent open = shadowOf(settings).getNextStartedActivity();
        Robolectric.buildActivity(SettingsReminderActivity.class, open).setup().get().findViewById(choice).performClick();
        Host.settle();
        shadowOf(settings).receiveResult(open, Activity.RESULT_OK, null);
    }

    /** The reminder choice of the settings: 15 days moves the reminder alarm, off removes it; the settings show the choice. */
    @Test
    public void reminderSettingsSetTheAlarm() throws Exception {
        boot();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TextView shown = (TextView) settings.findViewById(R.id.reminder_text_sub);
        assertEquals(settings.getString(R.string.settings_reminder_30_days), shown.getText().toString());
        chooseReminder(settings, R.id.settings_reminder_15_days_text);
        ShadowAlarmManager.ScheduledAlarm alarm = mAlarms.peekNextScheduledAlarm();
        assertEquals(15, daysBetween(Calendar.getInstance(), at(alarm.getTriggerAtMs())));
        assertAtScheduleTime(alarm.getTriggerAtMs());
        assertEquals(settings.getString(R.string.settings_reminder_15_days), shown.getText().toString());

        chooseReminder(settings, R.id.settings_reminder_off_text);
        assertNull(mAlarms.peekNextScheduledAlarm());
        assertEquals(settings.getString(R.string.settings_reminder_off), shown.getText().toString());
    }

    @Test
    public void bootRestoresStoredSchedule() throws Exception {
        long stored = System.currentTimeMillis() + 3 * DAY;
        PreferencesManager.setInt(mApp, PreferencesManager.PREFS_NAME, "backupmode", 3);
        PreferencesManager.setLong(mApp, PreferencesManager.PREFS_NAME, "scheduletime", stored);
        boot();
        ShadowAlarmManager.ScheduledAlarm alarm = mAlarms.peekNextScheduledAlarm();
        assertEquals(stored, alarm.getTriggerAtMs());
        assertEquals(7 * DAY, alarm.getIntervalMs());
    }

    /** A stored time that passed while the phone was off is moved to five minutes after the boot. */
    @Test
    public void bootMovesPassedScheduleAfterBoot() throws Exception {
        PreferencesManager.setInt(mApp, PreferencesManager.PREFS_NAME, "backupmode", 2);
        PreferencesManager.setLong(mApp, PreferencesManager.PREFS_NAME, "scheduletime", System.currentTimeMillis() - DAY);
        long before = System.currentTimeMillis();
        boot();
        long trigger = mAlarms.peekNextScheduledAlarm().getTriggerAtMs();
        assertTrue(trigger >= before + 5 * 60 * 1000 && trigger <= System.currentTimeMillis() + 5 * 60 * 1000);
    }

    /** Weekly: the chosen day of the week, within a week. Monthly: the chosen day of the next month. */
    @Test
    public void nextAlarmPerMode() throws Exception {
        boot();
        Calendar now = Calendar.getInstance();
        PreferencesManager.setInt(mApp, PreferencesManager.PREFS_NAME, "backupmode", 3);
        PreferencesManager.setInt(mApp, PreferencesManager.PREFS_NAME, "autonewsyncdayofweek", Calendar.SUNDAY);
        SyncScheduleManager.resetSchedule(mApp, false);
        Host.settle();
        ShadowAlarmManager.ScheduledAlarm alarm = mAlarms.peekNextScheduledAlarm();
        assertEquals(7 * DAY, alarm.getIntervalMs());
        assertEquals(Calendar.SUNDAY, at(alarm.getTriggerAtMs()).get(Calendar.DAY_OF_WEEK));
        int days = daysBetween(now, at(alarm.getTriggerAtMs()));
        assertTrue(days >= 1 && days <= 7);
        assertAtScheduleTime(alarm.getTriggerAtMs());

        PreferencesManager.setInt(mApp, PreferencesManager.PREFS_NAME, "backupmode", 4);
        PreferencesManager.setInt(mApp, PreferencesManager.PREFS_NAME, "autonewsyncdayofmonth", 1);
        SyncScheduleManager.resetSchedule(mApp, false);
        Host.settle();
        alarm = mAlarms.peekNextScheduledAlarm();
        assertEquals(30 * DAY, alarm.getIntervalMs());
        Calendar nextMonth = (Calendar) now.clone();
        nextMonth.set(Calendar.DAY_OF_MONTH, 1);
        nextMonth.add(Calendar.MONTH, 1);
        assertEquals(0, daysBetween(nextMonth, at(alarm.getTriggerAtMs())));
        assertAtScheduleTime(alarm.getTriggerAtMs());
        assertEquals(1, mAlarms.getScheduledAlarms().size());
    }
}
