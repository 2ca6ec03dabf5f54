/*
 * Holds one applet event: which applet, its name and its timestamp.
 */
package com.syvonix.lib.applet.main.event

internal data class AppletEvent(
    val appId: String,
    val name: String,
    val timestamp: Long
)
