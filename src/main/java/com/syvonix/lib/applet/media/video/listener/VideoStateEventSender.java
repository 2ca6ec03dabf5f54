/*
 * Maps numeric player states to page events sent on the shared video event channel of the JS
 * bridge. State 2 also notifies WaitingListener. The page gets loaded-metadata size and duration
 * on 3, play on 4, pause on 5 or 6, and ended on 7.
 */
package com.syvonix.lib.applet.media.video.listener;

import com.syvonix.lib.applet.page.PageCore;
import com.syvonix.lib.applet.media.video.playercontext.VideoPlayer;

import org.json.JSONObject;

public final class VideoStateEventSender implements VideoPlayer.StateListener {

    private final PageCore service;

    public VideoStateEventSender(PageCore service) {
        this.service = service;
    }

    @Override
    public void onStateChanged(VideoPlayer videoPlayer, int playerState) {
        try {
            JSONObject jsonObject = null;
            switch (playerState) {
                case 2:
                    // Runs before the JSON is built, so the waiting notice goes out even if
                    // building the event then throws.
                    WaitingListener.Companion.notifyWaiting(service, videoPlayer);
                    jsonObject = new JSONObject()
                            .put("eventName", "onVideoPreloadedMetaData");
                    break;
                case 3:
                    jsonObject = new JSONObject()
                            .put("eventName", "onVideoLoadedMetaData")
                            .put("width", videoPlayer.getVideoWidth())
                            .put("height", videoPlayer.getVideoHeight())
                            .put("duration", Float.valueOf(videoPlayer.getDuration() / 1000f));
                    break;
                case 4:
                    jsonObject = new JSONObject()
                            .put("eventName", "onVideoPlay");
                    break;
                case 5:
                // Both states produce the same pause event, so the page cannot tell them apart.
                case 6:
                    jsonObject = new JSONObject()
                            .put("eventName", "onVideoPause");
                    break;
                case 7:
                    jsonObject = new JSONObject()
                            .put("eventName", "onVideoEnded");
                    break;
                // Any other state, for example 0, 1 or 8, leaves jsonObject null and nothing is
                // sent.
                default:
                    jsonObject = null;
                    break;
            }
            if (jsonObject != null) {
                // Added after the switch so every event that is sent carries the player id.
                jsonObject.put("videoPlayerId", videoPlayer.getPlayerId());
                service.sendToPageJSBridge("custom_event_onVideoEvent", jsonObject.toString());
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Rethrows checked exceptions unchanged without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The erased cast performs no runtime check, so the original throwable is thrown as is.
        throw (T) thrown;
    }
}
