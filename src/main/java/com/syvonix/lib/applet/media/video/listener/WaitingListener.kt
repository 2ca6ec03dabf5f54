/*
 * Logs every info callback from a player, and only for MediaPlayer's buffering-start code sends an
 * onVideoWaiting event with the player id to the page's JS bridge. All other codes are only
 * logged.
 */
package com.syvonix.lib.applet.media.video.listener

import android.media.MediaPlayer

import com.syvonix.lib.applet.media.video.playercontext.VideoPlayer
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageCore

import org.json.JSONObject

internal class WaitingListener(private val service: PageCore) : VideoPlayer.InfoListener {

    override fun onVideoInfo(player: VideoPlayer, what: Int, extra: Int) {
        FLog.d("EventInfoListener", "onInfo what: $what, extra: $extra")

        when(what) {
            MediaPlayer.MEDIA_INFO_BUFFERING_START -> {
                notifyWaiting(service, player)
            }
            else -> {
                //do nothing
            }
        }
    }

    companion object {
        /**
         * A companion function, so it can be called without a listener instance. When service is
         * null, nothing is sent.
         */
        fun notifyWaiting(service: PageCore?, player: VideoPlayer) {
            val json = JSONObject().put("eventName", "onVideoWaiting")
            json.put("videoPlayerId", player.playerId)
            service?.sendToPageJSBridge("custom_event_onVideoEvent", json.toString())
        }
    }
}
