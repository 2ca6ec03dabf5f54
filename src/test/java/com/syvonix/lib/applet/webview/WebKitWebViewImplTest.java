/*
 * Drives WebKitWebViewImpl under Robolectric and reads back, through the shadow of the
 * android.webkit.WebView it wraps, what reached it: loaded URLs, registered JavaScript interfaces,
 * evaluated scripts and the system client that setWebViewClient installs. Script evaluation is
 * posted to the main looper, so each check idles the looper first. After setDestroyed(true), later
 * loads and bridge sends leave the shadow's last URL and script as they were. The hole test
 * attaches the web view to a FrameLayout and lays the parent out at 200 by 200 pixels, so that
 * touch dispatch can be checked by position.
 */
package com.syvonix.lib.applet.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** The system-WebView engine behind IWebView: loading, JS interfaces, bridge scripts, client routing, holes. */
@RunWith(RobolectricTestRunner.class)
public class WebKitWebViewImplTest {

    /**
     * The application context that Robolectric creates for each test; every view here is built
     * against it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Casts getWebView() to the system WebView, which fits this implementation. It returns
     * Robolectric's shadow, whose getters hold the last URL, script, client and interface set on
     * the view.
     */
    private static ShadowWebView shadow(IWebView view) {
        return shadowOf((android.webkit.WebView) view.getWebView());
    }

    @Test
    public void loadsJsInterfacesAndBridgeScriptsReachTheSystemWebView() {
        // The false and null arguments are passed as they stand. The hole test shows that the last
        // one is a FinAppInfo, which is absent here.
        WebKitWebViewImpl view = new WebKitWebViewImpl(context, new FinAppConfig(), false, null);
        Object bridge = new Object();
        view.addJavascriptInterface(bridge, "FinChatJSBridge");
        view.loadUrl("file:///framework/page-frame.html");
        // a script's value comes back to its caller, on the main thread
        List<String> values = new ArrayList<>();
        // Evaluation is queued on the main looper, so the shadow has no callback until the looper
        // is idled. The test then answers the callback by hand with the JSON-quoted string that
        // the WebView hands back.
        view.executeJavaScript("document.title", values::add);
        shadowOf(Looper.getMainLooper()).idle();
        shadow(view).getLastEvaluatedJavascriptCallback().onReceiveValue("\"Page\"");
        assertEquals(List.of("\"Page\""), values);
        // The event name, the JSON params and the id 3 are turned into a subscribeHandler call.
        // With onShow, {} and 3 this yields exactly the javascript: URL asserted below.
        view.sendToPageJSBridge("onShow", "{}", 3, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(bridge, shadow(view).getJavascriptInterface("FinChatJSBridge"));
        assertEquals("file:///framework/page-frame.html", shadow(view).getLastLoadedUrl());
        assertEquals("javascript:FinChatJSBridge.subscribeHandler('onShow',{},3)", shadow(view).getLastEvaluatedJavascript());

        // once the owner marks it destroyed, nothing more reaches the page
        view.setDestroyed(true);
        // Both calls come after destruction, and the bridge send is idled like the earlier one so
        // that any queued evaluation would have surfaced. The assertions therefore expect the URL
        // and script from before destruction.
        view.loadUrl("https://example.com/");
        view.sendToServiceJSBridge("onHide", "{}", null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("file:///framework/page-frame.html", shadow(view).getLastLoadedUrl());
        assertEquals("javascript:FinChatJSBridge.subscribeHandler('onShow',{},3)", shadow(view).getLastEvaluatedJavascript());
    }

    @Test
    public void systemCallbacksReachTheNeutralClientAndSslErrorsCancelByDefault() {
        WebKitWebViewImpl view = new WebKitWebViewImpl(context, new FinAppConfig(), false, null);
        List<String> urls = new ArrayList<>();
        // The neutral client receives the engine's IWebView rather than the system WebView. The
        // engine wraps it in a system client, which is fetched from the shadow below.
        view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(IWebView v, String url) {
                urls.add(url);
                return url.startsWith("tel:");
            }
        });
        android.webkit.WebViewClient system = shadow(view).getWebViewClient();
        android.webkit.WebView webView = (android.webkit.WebView) view.getWebView();
        // The system client returns the neutral client's answer: true for tel: and false
        // otherwise. Both URLs pass through in call order.
        assertTrue(system.shouldOverrideUrlLoading(webView, "tel:10086"));
        assertFalse(system.shouldOverrideUrlLoading(webView, "https://example.com/"));
        assertEquals(List.of("tel:10086", "https://example.com/"), urls);

        // A one-element array lets the anonymous handler record that cancel ran, because a
        // captured local can't be reassigned.
        boolean[] cancelled = {false};
        // The SslError argument is null. The neutral client set above overrides no SSL method, so
        // the cancel comes from the wrapper's default.
        system.onReceivedSslError(webView, new android.webkit.SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
    }

    @Test
    public void holeViewsGoBehindTheWebViewOnlyWhenHoleRenderingIsOn() {
        FinAppConfig config = new FinAppConfig();
        FinAppInfo info = new FinAppInfo();
        // Hole rendering is read from this FinAppInfo instance. The test later turns it off on the
        // same object to check the other branch.
        info.setEnableHoleRender(true);
        WebKitWebViewImpl view = new WebKitWebViewImpl(context, config, false, info);
        FrameLayout parent = new FrameLayout(context);
        parent.addView(view.getWebView());

        FrameLayout video = new FrameLayout(context);
        // This tag marks the view as a hole candidate. With hole rendering on, addToInnerView puts
        // it in the web view's parent at index 0, behind the web view, which moves to index 1.
        video.setTag(R.id.fin_can_hole_render_type, "videoHole");
        view.addToInnerView(video, 10, 10);
        assertSame(video, parent.getChildAt(0));
        assertSame(view.getWebView(), parent.getChildAt(1));

        // a press over a cover inside the hole is left to the views beneath, one elsewhere the web view takes
        new com.syvonix.lib.applet.cover.CoverLayoutView(context, video, new com.syvonix.lib.applet.page.components.coverview.model.CoverParams(), null, null)
                .setLayoutParams(new FrameLayout.LayoutParams(50, 50));
        // Measuring and laying out fixes the views' bounds, so the touch checks below can compare
        // coordinates against the cover.
        parent.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 200, 200);
        View web = view.getWebView();
        // The listener consumes every event it receives. A true return therefore means the web
        // view took the press, and false means the press was left to the views beneath.
        web.setOnTouchListener((v, e) -> true);
        // A press at (20,20) lies over the cover and returns false; a press at (120,120) lies
        // outside it and is consumed.
        assertFalse(web.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 20, 20, 0)));
        assertTrue(web.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 120, 120, 0)));

        // With hole rendering off, the same tag no longer matters: the view is added inside the
        // web view itself, which becomes its parent.
        info.setEnableHoleRender(false);
        View plain = new FrameLayout(context);
        plain.setTag(R.id.fin_can_hole_render_type, "videoHole");
        view.addToInnerView(plain, 10, 10);
        assertSame(view.getWebView(), plain.getParent());
    }

    @Test
    public void withoutAnX5CoreTheSystemEngineIsChosen() {
        // canUseTbsWithX5 returns false for null arguments and for (false, true). Both arguments
        // are passed as they stand.
        assertFalse(TbsChecker.INSTANCE.canUseTbsWithX5(context, null, null));
        assertFalse(TbsChecker.INSTANCE.canUseTbsWithX5(context, false, true));
    }
}
