/*
 * Abstracts running a script string and reporting its result to a ValueCallback, which the nested
 * helper can replace with null.
 */
package com.syvonix.lib.applet.jsbridge;

import android.webkit.ValueCallback;



public interface IJSExecutor {

    void executeJavaScript(String script, ValueCallback<String> callback);

    public static final class IJSExecutorDefaults {
        // Bit 2 of mask drops callback; a non-null marker is rejected.
        public static void executeJavaScriptWithDefaults(IJSExecutor executor, String script, ValueCallback callback, int mask, Object marker) {
            if (marker == null) {
                // Example: mask 2 or 3 forwards null, while mask 0 or 4 keeps the callback, since
                // only bit 2 is tested.
                executor.executeJavaScript(script, (mask & 2) != 0 ? null : callback);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: executeJavaScript");
        }
    }
}
