package com.ixvoza.lib.sec.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * Reads the bearer, device, SIM and roaming details sent with the events.
 */
public final class TelephonyUtils {

	private TelephonyUtils() {
	}

	/** "wifi", "mobile" (with "-roaming" when roaming), another type's name, or "none" */
	public static String getConnectivityInfo(Context context) {
		final NetworkInfo info = getActiveNetwork(context);
		if (info == null || !info.isConnected()) {
			return "none";
		}
		switch (info.getType()) {
		case ConnectivityManager.TYPE_WIFI:
			return "wifi";
		case ConnectivityManager.TYPE_MOBILE:
			return info.isRoaming() ? "mobile-roaming" : "mobile";
		default:
			return info.getTypeName().toLowerCase();
		}
	}

	public static String getDevice(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** The SIM's operator and serial when readable, else its operator only; null without a SIM */
	public static String getSim(Context context) {
		final TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (manager == null || manager.getSimState() != TelephonyManager.SIM_STATE_READY) {
			return null;
		}
		String serial = null;
		try {
			serial = manager.getSimSerialNumber();
		} catch (SecurityException e) {
			LogUtils.d("SIM serial not readable");
		}
		return serial == null ? manager.getSimOperator() : manager.getSimOperator() + ":" + serial;
	}

	/** "true" or "false", or null when the phone's network is not known */
	public static String getRoaming(Context context) {
		final TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null ? null : String.valueOf(manager.isNetworkRoaming());
	}

	static NetworkInfo getActiveNetwork(Context context) {
		final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager == null ? null : manager.getActiveNetworkInfo();
	}
}
