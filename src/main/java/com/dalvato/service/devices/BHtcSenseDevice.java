/*
 * Defines the profile that AndroidDeviceFactory returns first whenever Utils.isHtcSensePhone
 * reports a Sense phone, ahead of any manufacturer or model test. Birthdays go through the
 * yyyy-MM-dd helpers of BAndroidDevice, and a contact account is read-only only when its type is
 * listed in READ_ONLY_ACCOUNTS.
 */
package com.dalvato.service.devices;

/**
 * Specific class to manage HTC devices overloaded with Sense UI.
 */
public class BHtcSenseDevice extends BAndroidDevice implements IAndroidDevice {

    /** The TAG for debug Logcat. */
    @SuppressWarnings("unused")
    private static final String TAG = "BHtcDevice - ";

    /** Contact read only account names. */
    private static String[] READ_ONLY_ACCOUNTS = {
        "com.htc.android.Stock",
        "com.htc.newsreader",
        "com.htc.sync.provider.weather",
        "com.htc.showme",
        "com.htc.stock"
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
        // This is a linear, case-sensitive scan: a null or unlisted type leaves false, and the
        // first match stops the loop.
        boolean result = false;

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
    public boolean reverseFormattedName() {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public String getManufacturerKey() {
        // The key is fixed and ignores Build.MANUFACTURER, since this class is selected by the
        // Sense check.
        return AndroidDeviceFactory.HTCSENSE_KEY;
    }

    /** {@inheritDoc} */
    @Override
    public int getNumberOfCameras() {
        return 1;
    }

}
