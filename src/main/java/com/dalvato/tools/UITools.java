package com.dalvato.tools;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.lang.reflect.Method;

public class UITools {

	private static final String TAG = "UITools - ";

	/**
	 * this method is an helper to override a new transition effect when leaving
	 * an activity after calling finish(). Used for 2.0 compatibility
	 * 
	 * @param a_Activity
	 *            the activity that finishes
	 * @param a_AnimationEnterResId
	 *            the resource id to use for activity animation enter
	 * @param a_AnimationExitResId
	 *            the resource id to use for activity animation leave
	 */
	public static void overrideTransition(Activity a_Activity, int a_AnimationEnterResId, int a_AnimationExitResId) {
		if (a_Activity == null) {
			if (AppConfig.DEBUG) {
				Log.d("VODAFONEBACKUP", TAG + "overrideTransition FAILED no context defined ");
			}
			return;
		}

		// Build.VERSION.SDK is a string, so it is parsed; the transition call is made through
		// reflection so the class still loads where overridePendingTransition is absent.
		if (Integer.parseInt(Build.VERSION.SDK) >= 5) {
			try {
				@SuppressWarnings("rawtypes")
				Class myClass = Class.forName("android.app.Activity");
				Method myMethod = myClass.getDeclaredMethod("overridePendingTransition", new Class[] { int.class, int.class });
				myMethod.invoke(a_Activity, new Object[] { Integer.valueOf(a_AnimationEnterResId), Integer.valueOf(a_AnimationExitResId) });
			} catch (Exception e) {
				if (AppConfig.DEBUG) {
					Log.e("VODAFONEBACKUP", TAG + "overrideTransition", e);
				}
			}
		}
	}
}
