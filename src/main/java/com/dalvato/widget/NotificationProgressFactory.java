/*
 * Picks the notification progress implementation by API level: 14 or above gets the
 * Notification.Builder version, anything lower the RemoteViews version, and both overloads apply
 * the same test.
 */
package com.dalvato.widget;

import android.content.Context;
import android.os.Build;

public class NotificationProgressFactory {
	
	public static MyNotificationProgressBar createNotificationProgress(Context a_Context) {
		if (Integer.parseInt(Build.VERSION.SDK) >= 14) {
			return new MyNotificationProgressBar40(a_Context);
		}
		return new MyNotificationProgressBar20(a_Context);
	}
	
	public static MyNotificationProgressBar createNotificationProgress(Context a_Context, int icon, CharSequence tickerText, long when) {
		if (Integer.parseInt(Build.VERSION.SDK) >= 14) {
			return new MyNotificationProgressBar40(a_Context, icon, tickerText, when);
		}
		return new MyNotificationProgressBar20(a_Context, icon, tickerText, when);
	}
}
