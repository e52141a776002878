/*
 * Serves as the fallback profile that AndroidDeviceFactory returns when no HTC Sense, manufacturer
 * or model check matches. It formats birthdays as yyyy-MM-dd, picks name order from the default
 * locale and reports the live manufacturer string as its key.
 */
package com.dalvato.service.devices;

import android.os.Build;

import java.util.Locale;

/**
 * Basic default class for unknown Android generic devices.
 */
public class BDefaultDevice extends BAndroidDevice implements IAndroidDevice {

	/** The TAG for debug Logcat. */
	@SuppressWarnings("unused")
	private static final String TAG = "BDefaultDevice - ";

	/** {@inheritDoc} */
	@Override
	public String birthdayToDeviceFormat(long a_Time) {
		return birthdayToDateFormat(a_Time);
	}
	
	/** {@inheritDoc} */
	@Override
	public long birthdayFromDeviceFormat(String a_Birthday) {
		return birthdayFromDateTimeFormat(a_Birthday);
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
	public boolean supportCameraDisplayOrientation() {
		return (Integer.parseInt(Build.VERSION.SDK) >= 8);
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean reverseFormattedName() {
		// Only the exact locales fr_FR and fr give false; any other, including fr_CA or fr_BE,
		// gives true, because Locale.equals compares the country too.
		return !(Locale.getDefault().equals(Locale.FRANCE) || Locale.getDefault().equals(Locale.FRENCH));
	}
	
	/** {@inheritDoc} */
    @Override
    public String getManufacturerKey() {
        // This is the lowercase Build.MANUFACTURER from SDK 5 on, else Build.BRAND, so the key
        // varies with the device.
        return BAndroidDevice.getDeviceManufacturer();
    }

}
