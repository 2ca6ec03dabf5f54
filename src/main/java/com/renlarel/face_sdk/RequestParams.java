/*
 * Builds two things from the held Context: a map of device, app and session values for the init
 * log, and the User-Agent string. Both take the app version from appVersion, which reads the app's
 * own package info.
 */
package com.renlarel.face_sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/** The device and app parameters logged at init, and the User-Agent the SDK's requests carry. */
public class RequestParams {
    public final Context context;

    public RequestParams(Context context) {
        this.context = context;
    }

    /**
     * The bizToken goes in as given, while liveness, try_times and sdk_version are fixed values
     * written in the same way on every call.
     */
    public Map<String, Object> buildParams(String bizToken) {
        Map<String, Object> params = new HashMap<>();
        params.put("liveness", 4);
        params.put("biz_token", bizToken);
        params.put("try_times", 0);
        params.put("sdk_version", "FaceLiveStill 3.8.1A");
        params.put("os", "android");
        params.put("os_version", Build.VERSION.RELEASE);
        params.put("model", Build.MODEL);
        params.put("manufacturer", Build.MANUFACTURER);
        params.put("bundle_id", context.getPackageName());
        params.put("app_version", appVersion());
        return params;
    }

    public String getUserAgent() {
        return "FaceLiveStill/3.8.1A (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ") "
                + context.getPackageName() + "/" + appVersion();
    }

    /**
     * Reads the versionName of the app's own package. A null name or any failed lookup yields an
     * empty string, so both callers get a string and never null.
     */
    private String appVersion() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (Exception e) {
            return "";
        }
    }
}
