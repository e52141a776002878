/*
 * Supplies the device answers used when AndroidDeviceFactory finds COOLPAD_KEY in the lowercase
 * manufacturer after the earlier checks fail. Birthday conversion reuses the yyyy-MM-dd helpers of
 * BAndroidDevice, and the remaining methods return constants.
 */
package com.dalvato.service.devices;

public class BCoolpadDevice extends BAndroidDevice implements IAndroidDevice {

    /** {@inheritDoc} */
    @Override
    public String birthdayToDeviceFormat(long a_Time) {
        return birthdayToDateFormat(a_Time);
    }
    
    /** {@inheritDoc} */
    @Override
    public long birthdayFromDeviceFormat(String a_Birthday) {
        // A day and month without a year, written --MM-dd, gets the current year before parsing;
        // null or bad text gives 0.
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
        return AndroidDeviceFactory.COOLPAD_KEY;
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
