/*
 * Hears a cast request's outcome, each side with an optional response text.
 */
package com.syvonix.lib.applet.media.video.cast.listener

interface DLNACastEventListener {
    fun onSuccess(response: String?)
    fun onFailed(response: String?)
}
