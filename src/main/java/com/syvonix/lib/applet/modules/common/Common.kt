package com.syvonix.lib.applet.modules.common

import android.os.Build
import com.google.gson.Gson

/** The SDK's shared Gson. */
@JvmField
val gSon: Gson = Gson()

fun getGSon(): Gson = gSon

/** "Android <release>" of the device. */
fun getAndroidSystemVersion(): String = "Android ${Build.VERSION.RELEASE}"
