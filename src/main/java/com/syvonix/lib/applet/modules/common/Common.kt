package com.syvonix.lib.applet.modules.common

import android.content.Context
import android.os.Build
import com.google.gson.Gson

/** The SDK's shared Gson. */
@JvmField
val gSon: Gson = Gson()

fun getGSon(): Gson = gSon

/**
 * Where the SDK's parts record their events: the SDK's recorder (report/SdkEventRecorder). The SDK's
 * side and the applets' side run in one process here, so it is there from the start for both.
 */
var eventRecorder: com.syvonix.lib.applet.report.ReportEventStore = com.syvonix.lib.applet.report.SdkEventRecorder()

/** "Android <release>" of the device. */
fun getAndroidSystemVersion(): String = "Android ${Build.VERSION.RELEASE}"

/** The permission that the SDK's own broadcasts are sent and received under (the app holds it). */
fun Context.broadcastPermission(): String = "$packageName.permission.APPLET_BROADCAST"
