package com.syvonix.lib.applet.sdk.event.handler

/**
 * The runtime's side of an event it published to a plug-in (a native map, a WebRTC view): the
 * plug-in answers by callback name and id, and asks the runtime for what only it has
 * ("customGetSurface", "customSetHide").
 */
interface FinEventHandler {
    /** The plug-in's answer: an error message (a String) or the event's result. */
    fun invoke(callbackName: String, callbackId: String?, params: Any?)

    fun customInvoke(key: String, param: Any?): Any?
}
