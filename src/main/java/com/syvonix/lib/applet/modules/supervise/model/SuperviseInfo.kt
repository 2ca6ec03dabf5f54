package com.syvonix.lib.applet.modules.supervise.model

/**
 * The device and app record the supervise API hands to an applet.
 */
data class SuperviseInfo(
    val phoneModel: String,
    val phoneBrand: String,
    val phoneOs: String,
    val phoneImg: String,
    val systemVersion: String,
    val screenWidth: String,
    val screenHeight: String,
    val screenRatio: String,
    val customerKey: String,
    val customerVersion: String,
    val deviceIdentifier: String,
    val systemArchitecture: String,
    val applicationName: String,
    val applicationVersion: String,
    val pid: String
)
