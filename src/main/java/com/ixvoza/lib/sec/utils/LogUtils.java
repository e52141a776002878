package com.ixvoza.lib.sec.utils;

import android.util.Log;

import com.ixvoza.lib.sec.Configuration;

/**
 * Logging of the library: information only when debug logging is on, warnings and errors always.
 */
public final class LogUtils {

	private static final String TAG = "SecLib";

	private static boolean sDebug = false;

	private LogUtils() {
	}

	public static void setDebug(boolean debug) {
		sDebug = debug;
	}

	public static void d(String message) {
		if (sDebug) {
			Log.d(TAG, message);
		}
	}

	public static void i(String message) {
		if (sDebug) {
			Log.i(TAG, message);
		}
	}

	/** Logs also when the configuration asks for debug logging */
	public static void i(String message, Configuration configuration) {
		if (sDebug || (configuration != null && configuration.isDebug())) {
			Log.i(TAG, message);
		}
	}

	public static void w(String message) {
		Log.w(TAG, message);
	}

	public static void e(String message, Throwable throwable) {
		Log.e(TAG, message, throwable);
	}
}
