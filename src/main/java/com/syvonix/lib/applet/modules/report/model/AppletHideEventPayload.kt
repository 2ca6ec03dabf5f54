/*
 * Carries the page path, which may be null, and the duration of an applet-hide report.
 */
package com.syvonix.lib.applet.modules.report.model

data class AppletHideEventPayload(
    val path: String?,
    val duration: Long
): EventPayload()
