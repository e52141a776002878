/*
 * Defines the profile AndroidDeviceFactory picks when the lowercase model equals or contains
 * NEXUSONE_KEY, tested after the HTC Sense and SAMSUNG_KEY checks. Birthdays use yyyy-MM-dd text,
 * and name order follows the default locale.
 */
package com.dalvato.service.devices;

import java.util.Locale;

/**
 * Nexus One Android device.
 */
public class BNexusOneDevice extends BAndroidDevice implements IAndroidDevice {

	/** The TAG for debug Logcat. */
	@SuppressWarnings("unused")
	private static final String TAG = "BNexusOneDevice - ";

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
	public boolean reverseFormattedName() {
		// Order is reversed for every locale except exactly fr_FR and fr.
		return !(Locale.getDefault().equals(Locale.FRANCE) || Locale.getDefault().equals(Locale.FRENCH));
	}
	
	/** {@inheritDoc} */
    @Override
    public String getManufacturerKey() {
        // This returns a model key, not a manufacturer name, matching how the factory chose this
        // class.
        return AndroidDeviceFactory.NEXUSONE_KEY;
    }
}
