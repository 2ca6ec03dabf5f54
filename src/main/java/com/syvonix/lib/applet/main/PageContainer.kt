package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.interfaces.ICallback

/**
 * The applet's page stack as the host's route-event queue reaches it: it resolves a route's url to
 * a page path, runs a route event (appLaunch, navigateTo, ...) and lets the current page intercept
 * one. The page layer implements it.
 */
interface PageContainer {
    /** The page path a route's url names, or null when no page of the applet matches. */
    fun resolvePath(url: String?): String?

    /** Runs a route event on the stack; false when it was not dispatched. */
    fun dispatchEvent(name: String, params: String, flag: Boolean, callback: ICallback): Boolean

    /** Offers a route event to the current page first; true when the page took it. */
    fun interceptEvent(callback: ICallback, action: String, params: String): Boolean

    /** The screen's layout changed: the current page hears the window's resize; its answer to the callback. */
    fun notifyLayout(callback: android.webkit.ValueCallback<String>?)
}
