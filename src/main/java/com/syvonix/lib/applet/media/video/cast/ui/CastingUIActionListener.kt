/*
 * Told when the cast popup is shown or hidden.
 */
package com.syvonix.lib.applet.media.video.cast.ui

interface CastingUIActionListener {
    fun onPopupShow()
    fun onPopupHide()
}
