/*
 * Defines the profile AndroidDeviceFactory chooses when the lowercase manufacturer contains
 * LG_KEY, the last test before the default. Birthdays use the shared yyyy-MM-dd conversion, and
 * all other answers are constants.
 */
package com.dalvato.service.devices;

public class BLgDevice extends BAndroidDevice implements IAndroidDevice {

	/** {@inheritDoc} */
    @Override
    public String birthdayToDeviceFormat(long a_Time) {
        // The millisecond time is formatted in the default time zone as yyyy-MM-dd, which drops
        // the time of day.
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
    public String getManufacturerKey() {
        return AndroidDeviceFactory.LG_KEY;
    }

    /** {@inheritDoc} */
    @Override
    public int getNumberOfCameras() {
        return 1;
    }

    /** {@inheritDoc} */
    @Override
    public boolean reverseFormattedName() {
        return true;
    }
}
