/*
 * Defines the profile AndroidDeviceFactory uses for manufacturers containing either
 * SONYERICSSON_KEY or SONY_KEY, with the former tested first. Birthdays use yyyy-MM-dd text, only
 * account types in READ_ONLY_ACCOUNTS are read-only, and getManufacturerKey reads the manufacturer
 * again to tell the two keys apart.
 */
package com.dalvato.service.devices;

import android.os.Build;

import com.dalvato.tools.VersionTools;

import java.util.Locale;

/**
 * Sony Ericsson Android devices.
 */
public class BSonyEricssonDevice extends BAndroidDevice implements IAndroidDevice {

    /** Contact read only account names. */
    private static String[] READ_ONLY_ACCOUNTS = {
        "com.sonyericsson.sdncontacts"
    };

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
        boolean result = false;

        // The match is exact and case-sensitive; null or any other type gives false.
        for (String account : READ_ONLY_ACCOUNTS) {
            if (account.equals(a_ContactAccountType)) {
                result = true;
                break;
            }
        }

        return result;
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

    /** {@inheritDoc} */
    @Override
    public String getManufacturerKey() {

        String man;

        // Gets manufacturer name
        if (VersionTools.getPlateformSdkVersion() >= 5) {
            man = Build.MANUFACTURER.toLowerCase(Locale.getDefault());
        }
        else {
            man = Build.BRAND.toLowerCase(Locale.getDefault());
        }

        // Gets manufacturer key
        if (man.contains(AndroidDeviceFactory.SONYERICSSON_KEY)) {
            return AndroidDeviceFactory.SONYERICSSON_KEY;
        }

        return AndroidDeviceFactory.SONY_KEY;
    }

}
