/*
 * Reports whether an installed package is enabled, looking it up through the given PackageManager
 * and treating a package it cannot find as not enabled.
 */
package com.syvonix.mop.plugins.maps.input;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class PackageUtilsKt {

    public static final boolean isPackageEnabled(String packageName, PackageManager packageManager) {
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            return applicationInfo.enabled;
        } catch (PackageManager.NameNotFoundException ignored) {
            // ignored
        }
        // Reached only after NameNotFoundException, so a package that is not installed reads as
        // disabled rather than failing the caller.
        return false;
    }
}
