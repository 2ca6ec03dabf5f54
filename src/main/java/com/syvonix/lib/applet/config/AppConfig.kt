package com.syvonix.lib.applet.config

/**
 * One applet run's settings: which applet, from which store, on which framework version.
 */
open class AppConfig(
    val appId: String,
    val finAppletStoreName: String,
    val frameworkVersion: String
)
