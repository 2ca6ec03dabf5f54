/*
 * Names the events the queue accepts: the six route events joined with an empty list, so any other
 * name is rejected.
 */
package com.syvonix.lib.applet.main.event2

private val finAppletApiRouteEvents: Array<String> by lazy {
    arrayOf(
        "appLaunch",
        "reLaunch",
        "navigateTo",
        "navigateBack",
        "redirectTo",
        "switchTab"
    )
}

private val otherEvents: Array<String> by lazy {
    emptyArray<String>()
}

val finAppletApiEventTypes: Array<String> by lazy {
    finAppletApiRouteEvents + otherEvents
}
