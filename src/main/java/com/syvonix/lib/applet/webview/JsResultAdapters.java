/*
 * Wraps the platform's android.webkit dialog results in this package's JsResult and JsPromptResult
 * types, so each call on a wrapper goes straight through to the platform result object it holds.
 */
package com.syvonix.lib.applet.webview;

public final class JsResultAdapters {
    
    public static final JsResult toJsResult(android.webkit.JsResult result) {
        return new JsResult(){

            public void cancel() {
                result.cancel();
            }

            public void confirm() {
                result.confirm();
            }
        };
    }


    public static final JsPromptResult toJsPromptResult(android.webkit.JsPromptResult result) {
        return new JsPromptResult(){

            public void cancel() {
                result.cancel();
            }
            // Hands the typed text to the page, while the no-argument confirm below calls the
            // platform's plain confirm().
            public void confirm(String value) {
                result.confirm(value);
            }

            public void confirm() {
                result.confirm();
            }
        };
    }
}
