/*
 * Stores and reads the backup reminder delay in the PREFS_NAME preferences under "reminderdelay",
 * together with an on/off "reminder" flag derived from it.
 */
package com.dalvato.vodafoneaddressbookbackup.tools;

import android.content.Context;

import com.dalvato.tools.PreferencesManager;

public class ReminderTools {
	public static final int DELAY_OF_30_DAYS = 30;
	public static final int DELAY_OF_15_DAYS = 15;
	
	/**
	 * Returns DELAY_OF_30_DAYS when no delay has been stored yet.
	 */
	public static int getReminderDelay(Context a_Context) {
		return PreferencesManager.getInt(a_Context, PreferencesManager.PREFS_NAME, "reminderdelay", DELAY_OF_30_DAYS);
	}
	
	public static int getReminderDelay(Context a_Context, int a_DefaultValue) {
		return PreferencesManager.getInt(a_Context, PreferencesManager.PREFS_NAME, "reminderdelay", a_DefaultValue);
	}
	
	public static void setReminderDelay(Context a_Context, int a_ReminderDelay) {
		// Writes the flag before the delay. A delay of 0 turns the reminder off, and any other
		// value, even a negative one, turns it on.
		PreferencesManager.setBoolean(a_Context, PreferencesManager.PREFS_NAME, "reminder", a_ReminderDelay!=0);
		PreferencesManager.setInt(a_Context, PreferencesManager.PREFS_NAME, "reminderdelay", a_ReminderDelay);
	}
}
