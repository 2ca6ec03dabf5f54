/*
 * Keeps the casting bar's state as plain fields. Each show or cast method sets one State value,
 * the hide call sets isHidden, and a position update replaces positionInfo. Nothing here draws.
 */
package com.syvonix.lib.applet.media.video.cast.ui

import com.syvonix.lib.applet.media.video.cast.bean.CastPositionInfo

/** The bar shown under the player while casting: what it shows and whether it is shown. */
internal class CastingBottomBarUIController {
    enum class State { IDLE, CONNECTING, CASTING, FAILED, PLAYING, PAUSED, STOPPED }

    /**
     * Starts as IDLE with the bar hidden. Each setter overwrites the field, so the last call wins.
     */
    var state = State.IDLE
        private set
    var isHidden = true
        private set
    var positionInfo: CastPositionInfo? = null
        private set

    fun castConnectingUIShow() { state = State.CONNECTING }

    fun castingUIShow() { state = State.CASTING }

    fun castFailedUIShow() { state = State.FAILED }

    fun onCastPlay() { state = State.PLAYING }

    fun onCastPause() { state = State.PAUSED }

    fun onCastStop() { state = State.STOPPED }

    fun setCastingStatusViewHide(hide: Boolean, animate: Boolean) { isHidden = hide }

    fun setDuration(info: CastPositionInfo) { positionInfo = info }
}
