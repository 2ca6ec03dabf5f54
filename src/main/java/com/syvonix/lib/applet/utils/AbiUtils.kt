package com.syvonix.lib.applet.utils

import android.os.Build

/** The device's preferred ABI (the first it supports). */
object AbiUtils {
    @JvmStatic
    fun getAbi(): String = Build.SUPPORTED_ABIS.firstOrNull().orEmpty()
}
