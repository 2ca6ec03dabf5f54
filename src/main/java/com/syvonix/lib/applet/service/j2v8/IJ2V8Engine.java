/*
 * Extends the JS engine contract with script execution tagged by file name, and with audio buffer
 * create, inject and release calls kept by @Keep.
 */
package com.syvonix.lib.applet.service.j2v8;

import android.webkit.ValueCallback;

import androidx.annotation.Keep;

import com.syvonix.lib.applet.service.IJSEngine;

public interface IJ2V8Engine extends IJSEngine {
    void executeJavaScript2(String js, String fileName, ValueCallback<String> callback);

    @Keep
    void createAudioDataBuffer(int bufferSize);

    @Keep
    void injectAudioDataBuffer(String audioBufferId, byte[] audioBuffer, boolean forceStart);

    @Keep
    void releaseAudioDataBuffer();

    final class Defaults {
        /**
         * Bit value 4 in defaultMask marks the callback as omitted: with a mask of 4 the call goes
         * on with a null callback, and with 0 the given one is used. A non-null superMarker always
         * throws.
         */
        public static void executeJavaScriptDefault(IJ2V8Engine _this, String js, String fileName, ValueCallback callback, int defaultMask, Object superMarker) {
            if (superMarker == null) {
                if ((defaultMask & 4) != 0) {
                    callback = null;
                }
                _this.executeJavaScript2(js, fileName, callback);
            } else {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: executeJavaScript");
            }
        }
    }
}
