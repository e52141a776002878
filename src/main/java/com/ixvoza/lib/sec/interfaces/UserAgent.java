package com.ixvoza.lib.sec.interfaces;

import android.os.Build;

import com.ixvoza.lib.sec.Settings;

/**
 * The User-Agent header sent by the library.
 */
public final class UserAgent {

	private UserAgent() {
	}

	public static String getUserAgent() {
		return Settings.SECLIB_VERSION + " (Android " + Build.VERSION.RELEASE + "; " + Build.MANUFACTURER + " "
				+ Build.MODEL + ")";
	}
}
