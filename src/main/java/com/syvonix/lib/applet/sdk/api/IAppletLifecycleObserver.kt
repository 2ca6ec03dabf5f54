package com.syvonix.lib.applet.sdk.api

/**
 * The host's observer of the applets' lives, by applet id: opened, in front, behind, closed,
 * destroyed, or failed to open.
 */
interface IAppletLifecycleObserver {
    fun onActive(appId: String)
    fun onOpen(appId: String)
    fun onClose(appId: String)
    fun onInActive(appId: String)
    fun onDestroy(appId: String)
    fun onInitCompletion(appId: String)
    fun onOpenFailure(appId: String, msg: String)
}
