package com.dalvato.tools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Small helpers of the screens and services.
 */
public class Utils {

    /** Home screen of HTC Sense. */
    private static final String HTC_SENSE_LAUNCHER = "com.htc.launcher";

    public static void hideKeyBoard(Context a_Context, View a_View) {
        InputMethodManager inputManager = (InputMethodManager) a_Context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(a_View.getApplicationWindowToken(), 0);
    }

    /**
     * @return true if the text is an email address, false for a phone number or null
     */
    public static boolean isEmailAdr(String a_Address) {
        return a_Address != null && Patterns.EMAIL_ADDRESS.matcher(a_Address.trim()).matches();
    }

    /**
     * @return true on an HTC phone that runs the Sense home screen
     */
    public static boolean isHtcSensePhone(Context a_Context) {
        if (!"htc".equalsIgnoreCase(Build.MANUFACTURER)) {
            return false;
        }
        try {
            a_Context.getPackageManager().getPackageInfo(HTC_SENSE_LAUNCHER, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
