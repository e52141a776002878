/*
 * Keeps the report type and report frequency as integers in the PREFS_NAME preferences, reading -1
 * as "never set", and converts a frequency value into a delay.
 */
package com.dalvato.vodafoneaddressbookbackup.tools;

import android.content.Context;

import com.dalvato.tools.PreferencesManager;

public class ReportTools {
	public static final int REPORT_TYPE_NONE = 0;
	public static final int REPORT_TYPE_NOTIFICATION = 1;
	public static final int REPORT_TYPE_EMAIL = 2;
	
	/**
	 * With replace false, the type is written only if nothing was stored before. This lets a
	 * caller set a first default without overwriting an earlier choice, while
	 * setReportTypeFrequency always overwrites.
	 */
	public static void setReportType(Context a_Context, int newReportType, boolean replace) {
		int oldReportType = PreferencesManager.getInt(a_Context, PreferencesManager.PREFS_NAME, "reporttype", -1);
		if(replace || oldReportType== -1) {
			PreferencesManager.setInt(a_Context, PreferencesManager.PREFS_NAME, "reporttype", newReportType);
		}
	}
	
	/**
	 * Same rule as setReportType, applied to "reportfrequency".
	 */
	public static void setReportFrequency(Context a_Context, int newFrequency, boolean replace) {
		int oldFrequency = PreferencesManager.getInt(a_Context, PreferencesManager.PREFS_NAME, "reportfrequency", -1);
		if(replace || oldFrequency == -1) {
			PreferencesManager.setInt(a_Context, PreferencesManager.PREFS_NAME, "reportfrequency", newFrequency);
		}
	}
	
	public static void setReportTypeFrequency(Context a_Context, int type, int frequency) {
		setReportType(a_Context, type, true);
		setReportFrequency(a_Context, frequency, true);
	}
	
	public static int getReportType(Context a_Context, int a_DefaultValue) {
		return PreferencesManager.getInt(a_Context, PreferencesManager.PREFS_NAME, "reporttype", a_DefaultValue);
	}
	
	/**
	 * Returns -1 while no frequency has been stored.
	 */
	public static int getReportFrequency(Context a_Context) {
		return PreferencesManager.getInt(a_Context, PreferencesManager.PREFS_NAME, "reportfrequency", -1);
	}
	
	public static boolean isReportType(Context a_Context, int a_ReportType) {
		// An unset type reads as REPORT_TYPE_NONE, so a check for REPORT_TYPE_NONE is true before
		// any type is saved.
		return getReportType(a_Context, REPORT_TYPE_NONE) == a_ReportType;
	}
	
	/**
	 * Frequency 3 gives 7 and 4 gives 14. Every other value, including -1 from an unset frequency,
	 * gives 30.
	 */
	public static int getFrequencyDelay(Context a_Context, int a_FrequencyEnum) {
		int mDelay = 30;
		switch (a_FrequencyEnum) {
		case 3:
			mDelay = 7;
			break;
		case 4:
			mDelay = 14;
			break;
		default:
			break;
		}
		return mDelay;
	}
	
}
