/*
 * Live player callback whose every method is empty. State, full-screen, network, volume and
 * object-fit results and picture-in-picture enter and leave notices are all ignored.
 */
package com.syvonix.lib.applet.media.video.pip;

import com.syvonix.lib.applet.interfaces.ILivePlayer;

import java.util.Map;

public final class NoopLivePlayerCallback implements ILivePlayer.Callback {
    @Override
    public void onStateChange(Map<String, ?> result) {

    }

    @Override
    public void onFullScreenChange(Map<String, ?> result) {

    }

    @Override
    public void onNetStatus(Map<String, ?> result) {

    }

    @Override
    public void onAudioVolumeNotify(Map<String, ?> result) {

    }

    @Override
    public void onObjectFit(Map<String, ?> result) {

    }

    @Override
    public void onEnterPictureInPicture() {

    }

    @Override
    public void onLeavePictureInPicture() {

    }
}
