/*
 * Hears a seek request's outcome: success carries a nullable Long, failure optional text.
 */
package com.syvonix.lib.applet.media.video.cast.listener

interface DLNASeekToEventListener {
    fun onSuccess(response: Long?)
    fun onFailed(response: String?)
}
