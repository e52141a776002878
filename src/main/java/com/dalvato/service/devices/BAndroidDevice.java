package com.dalvato.service.devices;

import android.os.Build;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Base class for Android device.
 */
public abstract class BAndroidDevice {

    /** The TAG for debug Logcat. */
    private static final String TAG = "BAndroidDevice - ";

    /** Format for birthday with format short. */
    private static final String FORMAT_SHORT = "yyyy-MM-dd";

    /** Forced visible account names. */
    private static String[] FORCE_VISIBLE_ACCOUNTS = {
            "com.google"
    };

    /**
     * Gives access to the manufacturer on Android 2.0 and above.
     */
    public static class BAndroidDevice20 {
        /**
         * Gets the manufacturer name.
         *
         * @return The manufacturer name
         */
        public static String getDeviceManufacturer() {
            // Lower-cased so that the factory's contains checks against lower-case keys can match.
            return Build.MANUFACTURER.toLowerCase();
        }
    }

    /**
     * Gets the manufacturer name for Android 2.0 and above.
     *
     * @return The manufacturer name
     */
    private static String getDeviceManufacturer20() {
        return BAndroidDevice20.getDeviceManufacturer();
    }

    /**
     * Gets the model name for Android 2.0 and above.
     *
     * @return The model name
     */
    private static String getDeviceModel20() {
        return Build.MODEL.toLowerCase();
    }

    /**
     * Gets manufacturer name for version before 2.0.
     *
     * @return The manufacturer name
     */
    private static String getDeviceManufacturer15() {
        // Before SDK 5, BRAND stands in as the manufacturer.
        return Build.BRAND.toLowerCase();
    }

    /**
     * Gets model name for version before 2.0.
     *
     * @return The model name
     */
    private static String getDeviceModel15() {
        return Build.MODEL.toLowerCase();
    }

    /**
     * Gets the manufacturer name.
     * Uses Build.MANUFACTURER from SDK 5 on and Build.BRAND on older versions.
     *
     * @return The manufacturer name
     */
    public static String getDeviceManufacturer() {

        // Build.VERSION.SDK is a string, and parseInt would throw if it were not numeric.
        if (Integer.parseInt(Build.VERSION.SDK) >= 5) {
            return getDeviceManufacturer20();
        }
        else {
            return getDeviceManufacturer15();
        }
    }

    /**
     * Gets the model name.
     *
     * @return The model name
     */
    public static String getDeviceModel() {

        if (Integer.parseInt(Build.VERSION.SDK) >= 5) {
            return getDeviceModel20();
        }
        else {
            return getDeviceModel15();

        }
    }

    /**
     * Format use to convert birthday in date.
     */
    private final SimpleDateFormat mFormat = new SimpleDateFormat(FORMAT_SHORT);

    /**
     * Converts a time in milliseconds into a short formatted date.
     *
     * @param a_Time The time in milliseconds
     * @return The short date
     */
    protected String birthdayToDateFormat(long a_Time) {
        // Formatting uses the default time zone; for example, 0 ms gives 1970-01-01 in UTC.
        return mFormat.format(new Date(a_Time));
    }

    /**
     * Converts a short formatted date into a time in milliseconds.
     *
     * @param a_Birthday The short date
     * @return The time in milliseconds
     */
    protected long birthdayFromDateTimeFormat(String a_Birthday) {
        // An unparsable birthday returns 0, which cannot be told apart from the epoch date.
        long time = 0;
        try {
            // A day and month without a year (--MM-dd) is taken in the current year
            if (a_Birthday != null && a_Birthday.startsWith("--")) {
                a_Birthday = Calendar.getInstance().get(Calendar.YEAR) + a_Birthday.substring(1);
            }
            // Converts date to time in millisecond
            if (a_Birthday != null) {
                Date date = mFormat.parse(a_Birthday);
                time = date.getTime();
            }
        }
        catch (ParseException e) {
            if (AppConfig.DEBUG) {
                Log.d("VODAFONEBACKUP_SRV", TAG + "error parsing birthday");
            }
        }

        return time;
    }

	/**
	 * Indicates if the Android device supports camera display orientation.
	 *
	 * @return True if device supports camera display orientation otherwise,
	 *         false.
	 */
	public boolean supportCameraDisplayOrientation() {
		return (Integer.parseInt(Build.VERSION.SDK) >= 8);
	}

    /**
     * Forces the account name to be seen as visible in our app.
     *
     * @param a_ContactAccountType The name of the Contact account type
     * @return <code>true</code> if account name needs to be forced as visible
     */
    public boolean forceContactAccountAsVisible(String a_ContactAccountType) {
        boolean result = false;

        // Exact, case-sensitive match, and a null account type never matches.
        for (String account : FORCE_VISIBLE_ACCOUNTS) {
            if (account.equals(a_ContactAccountType)) {
                result = true;
                break;
            }
        }

        return result;
    }
}
