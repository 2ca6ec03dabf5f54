/*
 * Reports playback position to the page as onVideoTimeUpdate events through the JS bridge. It
 * drops reports at zero or below and sends at most one event per 250 ms for each listener
 * instance.
 */
package com.syvonix.lib.applet.media.video.listener

import com.syvonix.lib.applet.media.video.playercontext.VideoPlayer
import com.syvonix.lib.applet.page.PageCore

import org.json.JSONObject

/**
 * 视频播放进度监听器
 */
internal class TimeUpdateListener(private val service: PageCore) : VideoPlayer.TimeUpdateListener {
    companion object {
    }

    /**
     * Wall-clock time of the last event sent. It starts at 0, so the first positive position
     * always gets through.
     */
    private var lastUpdateTime = 0L

    override fun onTimeUpdate(player: VideoPlayer, position: Int, duration: Int) {
        //小于等于0ms不更新
        if (position <= 0) {
            return
        }
        //间隔发送
        val currentTime = System.currentTimeMillis()
        // A report 100 ms after the last send is dropped, and one at 250 ms or later is sent and
        // resets the timer.
        if (currentTime - lastUpdateTime >= 250) {
            lastUpdateTime = currentTime
        } else {
            return
        }
        // Milliseconds become seconds. For example, a position of 1500 is sent as currentTime 1.5.
        val jsStr =
            JSONObject().put("eventName", "onVideoTimeUpdate")
                .put("duration", duration / 1000f)
                .put("currentTime", position / 1000f).put("videoPlayerId", player.playerId)
                .toString()
        service.sendToPageJSBridge("custom_event_onVideoEvent", jsStr)
    }
}
