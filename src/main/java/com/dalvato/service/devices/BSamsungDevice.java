/*
 * Defines the profile returned when the lowercase manufacturer equals or contains SAMSUNG_KEY,
 * checked right after the HTC Sense test. Birthdays use the yyyy-MM-dd helpers, name order depends
 * on the default locale, and the camera count depends on the model string.
 */
package com.dalvato.service.devices;

import java.util.Locale;

/**
 * Samsung Android devices.
 */
public class BSamsungDevice extends BAndroidDevice implements IAndroidDevice {

    /** The TAG for debug Logcat. */
    private static final String TAG = "BSamsungDevice - ";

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

        // The lowercase model is searched for gt-s5830. A match gives 1 and any other model gives
        // 2, so a longer model name containing that text also counts as one camera.
        int numberCamera = 1;

        // Galaxy Gio
        if (BAndroidDevice.getDeviceModel().contains("gt-s5830")) {
            numberCamera = 1;
        }

        // Other devices
        else {
            numberCamera = 2;
        }

        return numberCamera;
    }

    /** {@inheritDoc} */
    @Override
    public boolean reverseFormattedName() {
        return !(Locale.getDefault().equals(Locale.FRANCE) || Locale.getDefault().equals(Locale.FRENCH));
    }

    /** {@inheritDoc} */
    @Override
    public String getManufacturerKey() {
        return AndroidDeviceFactory.SAMSUNG_KEY;
    }


}
