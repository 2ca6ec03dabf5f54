/*
 * Exposes FinHTMLWebChromeClient under this name, kept by the annotation, adding nothing beyond
 * forwarding the Activity.
 */
package com.syvonix.lib.applet.page.view.webview;

import android.app.Activity;

import androidx.annotation.Keep;

@Keep
public class AppletWebChromeClient extends FinHTMLWebChromeClient {

    public AppletWebChromeClient(Activity activity) {
        super(activity);
    }
}
