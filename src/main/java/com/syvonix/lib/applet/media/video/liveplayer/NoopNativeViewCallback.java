/*
 * Native view callback with empty success and failure handlers, so every result passed to it is
 * dropped.
 */
package com.syvonix.lib.applet.media.video.liveplayer;

import com.syvonix.lib.applet.interfaces.INativeView;

import java.util.Map;

public final class NoopNativeViewCallback implements INativeView.ICallback {

    @Override
    public void onFail(Map<String, ? extends Object> result) {
    }

    @Override
    public void onSuccess(Map<String, ? extends Object> result) {
    }
}
