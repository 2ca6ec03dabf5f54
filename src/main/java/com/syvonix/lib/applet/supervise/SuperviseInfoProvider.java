/*
 * Builds a SuperviseInfo snapshot from an Android Context, filling in the system version, device
 * id, network type, app name, app version and package name, and leaving the remaining fields as
 * empty strings. Lookups that return null become empty strings, while a null package name throws
 * instead.
 */
package com.syvonix.lib.applet.supervise;

import android.content.Context;

import com.syvonix.lib.applet.modules.common.CommonKt;
import com.syvonix.lib.applet.modules.common.DeviceInfoProvider;
import com.syvonix.lib.applet.modules.common.NetworkUtils;
import com.syvonix.lib.applet.modules.supervise.model.SuperviseInfo;
import com.syvonix.lib.applet.utils.AppInfoUtils;

import java.util.Objects;

public final class SuperviseInfoProvider {

    private final Context context;

    /**
     * Rejects a null context immediately, so buildInfo never has to check it.
     */
    public SuperviseInfoProvider(Context context) {
        this.context = Objects.requireNonNull(context);
    }

    public final SuperviseInfo buildInfo() {
        // A fresh DeviceInfoProvider is created on each call; it supplies only the device id,
        // which is stored in phoneImg.
        DeviceInfoProvider deviceInfoProvider = new DeviceInfoProvider(context);

        String packageName = context.getPackageName();

        // Values reach SuperviseInfo purely by position, so the argument order at the constructor
        // call decides which field receives each value.
        String phoneModel = CommonKt.getAndroidSystemVersion();
        String phoneBrand = "";
        String phoneOs = "";
        String phoneImg = deviceInfoProvider.getDeviceId();
        String systemVersion = "";
        String screenWidth = "";
        String screenHeight = "";
        String screenRatio = "";
        String customerKey = "";
        // The network type is stored in customerVersion; a null result here, or from the app name
        // or version lookups, becomes an empty string.
        String customerVersion = NetworkUtils.getNetworkType(context);
        if (customerVersion == null) {
            customerVersion = "";
        }
        String deviceIdentifier = "";
        String systemArchitecture = "";

        String applicationName = AppInfoUtils.getAppName(context);
        if (applicationName == null) {
            applicationName = "";
        }

        String applicationVersion = AppInfoUtils.getVersionName(context);
        if (applicationVersion == null) {
            applicationVersion = "";
        }

        // Throws NullPointerException when the package name is null, before any SuperviseInfo is
        // built.
        String pid = Objects.requireNonNull(packageName);

        return new SuperviseInfo(phoneModel,
                phoneBrand,
                phoneOs,
                phoneImg,
                systemVersion,
                screenWidth,
                screenHeight,
                screenRatio,
                customerKey,
                customerVersion,
                deviceIdentifier,
                systemArchitecture,
                applicationName,
                applicationVersion,
                pid);
    }

}
