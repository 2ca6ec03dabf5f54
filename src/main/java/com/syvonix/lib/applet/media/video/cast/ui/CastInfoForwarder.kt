/*
 * Forwards polled DLNA cast info to the poller's controller: the transport states STOPPED, PLAYING
 * and PAUSED_PLAYBACK trigger its stop, play and pause callbacks, any other state is only logged,
 * and each position update is passed on to the bottom-bar UI controller as the duration.
 */
package com.syvonix.lib.applet.media.video.cast.ui

import com.syvonix.lib.applet.media.video.cast.DLNALoopGetInfoListener
import com.syvonix.lib.applet.media.video.cast.bean.CastPositionInfo
import com.syvonix.lib.applet.media.video.cast.bean.CastTransportState
import com.syvonix.lib.applet.modules.log.FLog

class CastInfoForwarder(private val repeatListener: CastInfoPoller) :
    DLNALoopGetInfoListener {
    override fun onGetCastTransportState(state: CastTransportState) {
        FLog.d(repeatListener.controller.TAG, "IDLNASubscriptionListener   : $state")
        // Any state not listed below causes no callback, so the controller keeps its current play
        // state.
        when (state) {
            CastTransportState.STOPPED -> {
                repeatListener.controller.stopCallBack()
            }
            CastTransportState.PLAYING -> {
                repeatListener.controller.playCallBack()
            }
            CastTransportState.PAUSED_PLAYBACK -> {
                repeatListener.controller.pauseCallBack()
            }
            else -> {
            }
        }
    }

    override fun onGetCastPositionInfo(info: CastPositionInfo) {
        repeatListener.controller.castBBarUIController.setDuration(info)
    }
}
