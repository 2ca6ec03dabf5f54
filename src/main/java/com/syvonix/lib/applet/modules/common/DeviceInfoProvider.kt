package com.syvonix.lib.applet.modules.common

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings

/**
 * The device's identity as the SDK sends it to the store.
 */
class DeviceInfoProvider(private val context: Context) {
    /** The device's Android id, or "" when it has none. */
    @SuppressLint("HardwareIds")
    fun getDeviceId(): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    /** The device's model and system, as the store's report settings are asked for. */
    fun getDeviceInfo(): String =
        gSon.toJson(mapOf("deviceId" to getDeviceId(), "brand" to android.os.Build.BRAND,
            "model" to android.os.Build.MODEL, "osVersion" to android.os.Build.VERSION.RELEASE))
}
