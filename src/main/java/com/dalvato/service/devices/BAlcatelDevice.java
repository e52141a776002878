/*
 * Describes the device profile AndroidDeviceFactory picks when the lowercase manufacturer contains
 * ALCATEL_KEY and no earlier factory branch matched. Birthdays travel as yyyy-MM-dd text through
 * the BAndroidDevice helpers, and every other answer is a fixed value.
 */
package com.dalvato.service.devices;

public class BAlcatelDevice extends BAndroidDevice implements IAndroidDevice {
	/** {@inheritDoc} */
	@Override
	public String birthdayToDeviceFormat(long a_Time) {
		return birthdayToDateFormat(a_Time);
	}
	
	/** {@inheritDoc} */
	@Override
	public long birthdayFromDeviceFormat(String a_Birthday) {
		// Null or unparsable text gives 0.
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
		return true;
	}

    @Override
    public String getManufacturerKey() {
        return AndroidDeviceFactory.ALCATEL_KEY;
    }

}
