/*
 * Reports a finished seek to the page's JS bridge as an onVideoSeeked event with the player id and
 * the current position divided by 1000. The position is read when the callback fires, and
 * exceptions are rethrown unchecked.
 */
package com.syvonix.lib.applet.media.video.listener;

import com.syvonix.lib.applet.page.PageCore;
import com.syvonix.lib.applet.media.video.playercontext.VideoPlayer;

import org.json.JSONObject;

public final class VideoSeekedEventSender implements VideoPlayer.SeekedListener {

    private final PageCore service;

    public VideoSeekedEventSender(PageCore service) {
        this.service = service;
    }

    @Override
    public void onSeeked(VideoPlayer videoPlayer) {
        try {
            String json = new JSONObject()
                    .put("eventName", "onVideoSeeked")
                    .put("videoPlayerId", videoPlayer.getPlayerId())
                    .put("position", videoPlayer.getCurrentPosition() / 1000)
                    .toString();

            service.sendToPageJSBridge("custom_event_onVideoEvent", json);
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
