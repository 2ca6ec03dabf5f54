/*
 * Hashes ANDROID_ID followed by the package name with MD5 and hex-encodes the 16-byte digest, so
 * the id differs between apps on the same device.
 */
package com.renlarel.face_sdk;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** did_v2: the MD5 of the device's ANDROID_ID and the app's package, as hex. */
public class DeviceIdProvider {
    public static String getDeviceId(Context context) {
        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] digest = md5.digest((androidId + context.getPackageName()).getBytes(StandardCharsets.UTF_8));
            return DeviceUtil.bytesToHex(digest);
        } catch (Exception e) {
            // Any exception gives an empty id instead of propagating.
            return "";
        }
    }
}
