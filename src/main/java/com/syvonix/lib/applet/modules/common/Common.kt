package com.syvonix.lib.applet.modules.common

import android.os.Build
import com.google.gson.Gson

/** The SDK's shared Gson. */
val gSon: Gson = Gson()

/** "Android <release>" of the device. */
fun getAndroidSystemVersion(): String = "Android ${Build.VERSION.RELEASE}"
