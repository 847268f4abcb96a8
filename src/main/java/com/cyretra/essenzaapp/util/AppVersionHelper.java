/*
 * Reads the version name of the app's own package from PackageManager. A null versionName and a
 * failed lookup both give an empty string, so callers never get null.
 */
package com.cyretra.essenzaapp.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppVersionHelper {
    /**
     * The manifest's versionName, or "" when the package info cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            // Flags 0 ask for no extra package details, only the basic info that holds
            // versionName.
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName != null ? versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.logErrorWithThrowable("AppVersionHelper", "Could not read the version name.", e);
            return "";
        }
    }
}
