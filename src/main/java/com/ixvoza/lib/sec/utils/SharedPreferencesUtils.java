package com.ixvoza.lib.sec.utils;

import android.content.SharedPreferences;

public final class SharedPreferencesUtils {

	private SharedPreferencesUtils() {
	}

	public static void apply(SharedPreferences.Editor editor) {
		editor.apply();
	}
}
