/*
 * Sends player errors to the page's JS bridge as an onVideoError event carrying the player id and
 * message. The error and position codes are not put in the payload, and exceptions while building
 * or sending are rethrown unchecked.
 */
package com.syvonix.lib.applet.media.video.listener;

import com.syvonix.lib.applet.page.PageCore;
import com.syvonix.lib.applet.media.video.playercontext.VideoPlayer;

import org.json.JSONObject;

public final class VideoErrorEventSender implements VideoPlayer.ErrorListener {

    private final PageCore service;

    public VideoErrorEventSender(PageCore service) {
        this.service = service;
    }

    @Override
    public void onError(VideoPlayer videoPlayer, int errorCode, int positionCode, String errMsg) {
        try {
            String json = new JSONObject()
                    .put("eventName", "onVideoError")
                    .put("videoPlayerId", videoPlayer.getPlayerId())
                    .put("errMsg", errMsg)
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
