/*
 * Hears a stop request's outcome: success carries no value, failure optional text.
 */
package com.syvonix.lib.applet.media.video.cast.listener

interface DLNAStopEventListener {
    fun onSuccess(response: Void?)
    fun onFailed(response: String?)
}
