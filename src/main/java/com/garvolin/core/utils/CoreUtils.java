package com.garvolin.core.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Locale;

public class CoreUtils {

    /**
     * @return ISO 639 code of the device language ("en", "zh", ...)
     */
    public static String getCurrentLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * @return The app's version name, "" if unknown
     */
    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null && info.versionName != null ? info.versionName : "";
    }

    /**
     * @return The app's version for display, "versionName (versionCode)"
     */
    public static String getVersionString(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionName + " (" + info.versionCode + ")" : "";
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * True only when unit tests ask for the canned backend answers
     * (system property garvolin.mockRestService=true).
     */
    public static boolean isRoboUnitTest() {
        return "true".equals(System.getProperty("garvolin.mockRestService"));
    }
}
