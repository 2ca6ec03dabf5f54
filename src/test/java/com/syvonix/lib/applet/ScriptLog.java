package com.syvonix.lib.applet;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Each web view's evaluated scripts, in order: what the applet's JS would be handed (callback
 * answers, events). A test class that reads them names it: {@code @Config(shadows = ScriptLog.class)}.
 */
@Implements(WebView.class)
public class ScriptLog extends ShadowWebView {
    final List<String> scripts = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    /** The scripts [web] was given so far (live). */
    public static List<String> of(WebView web) {
        Object shadow = Shadow.extract(web);
        if (!(shadow instanceof ScriptLog)) throw new IllegalStateException("the test class needs @Config(shadows = ScriptLog.class)");
        return ((ScriptLog) shadow).scripts;
    }
}
