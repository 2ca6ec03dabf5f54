/*
 * Forwards show/hide changes of the video control bar to the page's JS bridge as an
 * onVideoControlsToggle event on the shared video event channel. The JSON carries the player id
 * from getPlayerIdOrCustom(false) and the show flag, and any exception is rethrown unchecked.
 */
package com.syvonix.lib.applet.media.video.listener;

import com.syvonix.lib.applet.page.PageCore;
import com.syvonix.lib.applet.media.video.playercontext.PlayerContext;
import com.syvonix.lib.applet.media.video.VideoPlayerView;

import org.json.JSONObject;

public final class ControlsToggleEventSender implements VideoPlayerView.VideoControlsListener {

    private final PageCore service;

    public ControlsToggleEventSender(PageCore service) {
        this.service = service;
    }

    @Override
    public void onControlsToggled(PlayerContext player, boolean show) {
        try {
            String json = new JSONObject()
                    .put("eventName", "onVideoControlsToggle")
                    .put("videoPlayerId", player.getPlayerIdOrCustom(false))
                    .put("show", show)
                    .toString();

            service.sendToPageJSBridge("custom_event_onVideoEvent", json);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Rethrows checked exceptions unchanged without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast erases to Throwable, so
        // the original exception propagates unchanged even when it is checked.
        throw (T) thrown;
    }
}
