package com.syvonix.lib.applet.modules.report.model

/** The host app a report comes from. */
data class AppInfo(
    val appName: String,
    val packageName: String,
    val versionName: String,
    val sdkKey: String,
    val sdkVersion: String,
    val fingerprint: String
)

/** The device a report comes from; screen is "height*width" in pixels. */
data class DeviceInfo(
    val deviceId: String,
    val platform: String,
    val osVersion: String,
    val brand: String,
    val model: String,
    val screen: String
)

/** One private report: the app, the device, the events (each sent with all its fields) and the host's extra APM data. */
data class PrivateReportRecord(
    val appInfo: AppInfo,
    val deviceInfo: DeviceInfo,
    val events: List<Any>,
    val timestamp: Long,
    val apmExtendInfo: Map<String, Any>
)

/** The host app of the weekly device report (report/CommonReporter). */
data class CommonAppInfo(
    val packageName: String,
    val versionName: String,
    val versionCode: String,
    val sdkVersion: String
)

/** The weekly device report: the host app, the device, when it was made. */
data class CommonReportRecord(
    val appInfo: CommonAppInfo,
    val deviceInfo: DeviceInfo,
    val timestamp: Long
)
