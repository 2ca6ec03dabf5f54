/*
 * Turns a player's buffering report into an onVideoProgress event and sends it to the page's JS
 * bridge under custom_event_onVideoEvent, tagged with the player id.
 */
package com.syvonix.lib.applet.media.video.listener

import com.syvonix.lib.applet.media.video.playercontext.VideoPlayer
import com.syvonix.lib.applet.page.PageCore

import org.json.JSONObject

internal class BufferingUpdateListener(private val service: PageCore) : VideoPlayer.BufferingUpdateListener {

    override fun onVideoBuffered(player: VideoPlayer, percent: Int) {
        // The percent goes through unscaled as buffered, so a report of 40 is sent as 40.
        val jsStr = JSONObject().put("eventName", "onVideoProgress").put("videoPlayerId", player.playerId)
            .put("buffered", percent).toString()
        service.sendToPageJSBridge("custom_event_onVideoEvent", jsStr)
    }

    companion object {
    }
}
