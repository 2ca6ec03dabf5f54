package com.syvonix.lib.applet.sdk.component

/**
 * Told by an applet embedded as a view (ComponentHost) of its content: loaded, failed, or asking
 * for another size. Written from its callers (the launch state, the failure state, setWindowSize).
 */
interface ComponentCallback {
    /** The applet's first page is up. */
    fun onContentLoaded()

    /** The applet failed to load or show a page: the error's code and what to tell the user. */
    fun onError(code: Int, msg: String)

    /** The applet asks for a view of this size (px). */
    fun onContentSizeChanged(width: Int, height: Int)
}
