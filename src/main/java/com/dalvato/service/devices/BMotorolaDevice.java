/*
 * Defines the profile for manufacturers containing MOTOROLA_KEY. It stores birthdays as the raw
 * millisecond count in decimal text instead of yyyy-MM-dd, and it derives name order from the
 * default locale.
 */
package com.dalvato.service.devices;

import android.util.Log;

import com.dalvato.app.AppConfig;

import java.util.Locale;

public class BMotorolaDevice extends BAndroidDevice implements IAndroidDevice {

	/** The TAG for debug Logcat. */
	@SuppressWarnings("unused")
	private static final String TAG = BMotorolaDevice.class.getSimpleName() + " - ";

	/** {@inheritDoc} */
	@Override
	public String birthdayToDeviceFormat(long a_Time) {
		// For example, 86400000 becomes the text 86400000, and a negative value keeps its minus
		// sign.
		return Long.toString(a_Time);
	}

	/** {@inheritDoc} */
	@Override
	public long birthdayFromDeviceFormat(String a_Birthday) {
		// Null, empty or non-numeric text makes parseLong throw, so the method returns 0 and logs
		// only in debug builds.
		long time = 0;
		try {
			time = Long.parseLong(a_Birthday);
		} catch (NumberFormatException e) {
			if(AppConfig.DEBUG) {
				Log.e("VODAFONEBACKUP", TAG + "birthdayFromDeviceFormat",e);
			}
		}

		return time;
	}

	/** {@inheritDoc} */
	@Override
	public boolean supportField(int a_Field) {
		return true;
	}

	/** {@inheritDoc} */
    @Override
    public boolean isContactAccountTypeReadOnly(String a_ContactAccountType) {
        return false;
    }

	/** {@inheritDoc} */
	@Override
	public int getNumberOfCameras() {
		return 1;
	}

	/** {@inheritDoc} */
	@Override
	public boolean reverseFormattedName() {
		return !(Locale.getDefault().equals(Locale.FRANCE) || Locale.getDefault().equals(Locale.FRENCH));
	}

	@Override
	public String getManufacturerKey() {
		return AndroidDeviceFactory.MOTOROLA_KEY;
	}
}
