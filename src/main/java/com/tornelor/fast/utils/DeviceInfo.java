/*
 * Lazily created singleton for app metadata. getAppName asks the package manager for this
 * package's application label and passes on NameNotFoundException when the package cannot be
 * looked up.
 */
package com.tornelor.fast.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class DeviceInfo {
    private static DeviceInfo instance;

    public static DeviceInfo getInstance() {
        if (instance == null) {
            instance = new DeviceInfo();
        }
        return instance;
    }

    /**
     * The app's label as the package manager gives it.
     */
    public String getAppName(Context context) throws PackageManager.NameNotFoundException {
        PackageManager packageManager = context.getPackageManager();
        return packageManager.getApplicationLabel(packageManager.getApplicationInfo(context.getPackageName(), 0)).toString();
    }
}
