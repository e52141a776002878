package com.dalvato.vodafoneaddressbookbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixvoza.addressbook.R;
import com.dalvato.service.sync.SyncScheduleManager;
import com.dalvato.vodafoneaddressbookbackup.tools.ReminderTools;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings open the reminder choice; each choice is stored and reschedules through SyncScheduleManager. */
@RunWith(RobolectricTestRunner.class)
public class SettingsReminderTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private int scheduleResets() {
        int count = 0;
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (Intent intent : sent) {
            if (SyncScheduleManager.ACTION_SET_SCHEDULE.equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    /** Picks a delay on the reminder screen opened from settings and hands its result back. */
    private void choose(SettingsActivity settings, int labelId) {
        settings.findViewById(R.id.reminder).performClick();
        Intent open = shadowOf(settings).getNextStartedActivity();
        assertEquals(SettingsReminderActivity.class.getName(), open.getComponent().getClassName());
        SettingsReminderActivity reminder = Robolectric.buildActivity(SettingsReminderActivity.class, open).setup().get();
        int resets = scheduleResets();
        reminder.findViewById(labelId).performClick();
        assertTrue(reminder.isFinishing());
        assertEquals(resets + 1, scheduleResets());
        shadowOf(settings).receiveResult(open, Activity.RESULT_OK, null);
    }

    @Test
    public void reminderOffFifteenThirtyDays() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TextView sub = (TextView) settings.findViewById(R.id.reminder_text_sub);
        assertEquals(settings.getString(R.string.settings_reminder_30_days), sub.getText().toString());

        choose(settings, R.id.settings_reminder_15_days_text);
        assertEquals(15, ReminderTools.getReminderDelay(app));
        assertEquals(settings.getString(R.string.settings_reminder_15_days), sub.getText().toString());

        choose(settings, R.id.settings_reminder_off_text);
        assertEquals(0, ReminderTools.getReminderDelay(app));
        assertEquals(settings.getString(R.string.settings_reminder_off), sub.getText().toString());

        choose(settings, R.id.settings_reminder_30_days);
        assertEquals(30, ReminderTools.getReminderDelay(app));
        SettingsReminderActivity again = Robolectric.buildActivity(SettingsReminderActivity.class).setup().get();
        assertTrue(((RadioButton) again.findViewById(R.id.settings_reminder_30_days)).isChecked());
    }
}
