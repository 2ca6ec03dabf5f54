/*
 * Hears a play request's outcome: success carries no value, failure optional text.
 */
package com.syvonix.lib.applet.media.video.cast.listener

interface DLNAPlayEventListener {
    fun onSuccess(response: Void?)
    fun onFailed(response: String?)
}
