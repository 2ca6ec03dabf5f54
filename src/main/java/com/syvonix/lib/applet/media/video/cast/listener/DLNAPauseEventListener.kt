/*
 * Hears a pause request's outcome: success carries no value, failure optional text.
 */
package com.syvonix.lib.applet.media.video.cast.listener

interface DLNAPauseEventListener {
    fun onSuccess(response: Void?)
    fun onFailed(response: String?)
}
