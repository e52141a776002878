package com.dalvato.tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

/**
 * Versions of the app and of the platform.
 */
public class VersionTools {

    /**
     * @param a_Context the app's Context (the sync engine hands it on as an Object)
     * @return the app's version name, or "" if the package manager cannot tell it
     */
    public static String getVersionName(Object a_Context) {
        String version = "";
        try {
            Context context = (Context) a_Context;
            PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pkgInfo.versionName;
        } catch (Exception e) {
        }
        return version;
    }

    public static int getPlateformSdkVersion() {
        return Build.VERSION.SDK_INT;
    }
}
