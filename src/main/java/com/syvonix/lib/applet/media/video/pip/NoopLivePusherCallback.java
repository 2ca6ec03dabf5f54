/*
 * Live pusher callback whose every method is empty. State, network, error and volume results and
 * background music start, progress and completion notices are all ignored.
 */
package com.syvonix.lib.applet.media.video.pip;

import com.syvonix.lib.applet.interfaces.ILivePusher;

import java.util.Map;

public final class NoopLivePusherCallback implements ILivePusher.Callback {

    @Override
    public void onStateChange(Map<String, ?> result) {

    }

    @Override
    public void onNetStatus(Map<String, ?> result) {

    }

    @Override
    public void onError(Map<String, ?> result) {

    }

    @Override
    public void onAudioVolumeNotify(Map<String, ?> result) {

    }

    @Override
    public void onBgmStart() {

    }

    @Override
    public void onBgmProgress(Map<String, ?> result) {

    }

    @Override
    public void onBgmComplete() {

    }
}
