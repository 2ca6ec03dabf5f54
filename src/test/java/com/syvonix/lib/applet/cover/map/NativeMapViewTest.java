package com.syvonix.lib.applet.cover.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.syvonix.lib.applet.api.LegacyBridgeHost;
import com.syvonix.lib.applet.jsbridge.JsInterface;
import com.syvonix.lib.applet.page.PageCore;
import com.syvonix.lib.applet.page.view.webview.FinWebView;
import com.syvonix.mop.plugins.maps.map.provider.MapPrivacyPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * A page's native map (behind the sdk-key check: the applet screen opened with the SDK launcher's
 * intent, its API handlers made, which registers the maps plug-in): the page's map calls go to
 * the plug-in and the map it answers with is placed in the page.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeMapViewTest {
    private static final String MAP = "{\"mapId\":\"m1\",\"latitude\":39.9,\"longitude\":116.4,\"scale\":12,"
            + "\"style\":{\"left\":10,\"top\":20,\"width\":300,\"height\":400}}";

    private static String call(PageCore page, String event, String params, int id) {
        ShadowWebView web = shadowOf((android.webkit.WebView) page.getPageWebView().getWebView());
        ((JsInterface) web.getJavascriptInterface(FinWebView.JS_INTERFACE_NAME)).invokeHandler(event, params, id);
        shadowOf(Looper.getMainLooper()).idle();
        return web.getLastEvaluatedJavascript();
    }

    @Test
    public void thePagesMapIsTheMapsPluginsPlacedInThePage() {
        LegacyBridgeHost host = new LegacyBridgeHost(null);
        MapPrivacyPrefs.setAmapAgreePrivacy(host.getActivity(), true, true, true);
        PageCore page = new PageCore(host.getActivity(), host, host.apis, "pages/index/index.html");
        host.getActivity().addContentView(page, new ViewGroup.LayoutParams(1080, 1920));

        assertTrue(call(page, "insertNativeMap", MAP, 1).endsWith("(1,{\"errMsg\":\"insertNativeMap:ok\"})"));
        NativeMapView maps = page.getNativeMapView();
        FrameLayout container = (FrameLayout) maps.findViewWithTag("m1");
        float density = host.getActivity().getResources().getDisplayMetrics().density;
        assertEquals((int) (300 * density + 0.5f), container.getLayoutParams().width);
        assertNotNull(host.getActivity().getSupportFragmentManager().findFragmentByTag("m1"));

        // the plug-in's refusals and the view's own rules fail the call
        assertTrue(call(page, "insertNativeMap", "{\"mapId\":\"m2\",\"longitude\":1}", 2).endsWith("(2,{\"errMsg\":\"insertNativeMap:fail latitude is null\"})"));
        assertTrue(call(page, "updateNativeMap", "", 3).endsWith("(3,{\"errMsg\":\"updateNativeMap:fail params is null or empty!\"})"));

        assertTrue(call(page, "removeNativeMap", "{\"mapId\":\"m1\"}", 4).endsWith("(4,{\"errMsg\":\"removeNativeMap:ok\"})"));
        assertNull(maps.findViewWithTag("m1"));
        assertTrue(call(page, "removeNativeMap", "{\"mapId\":\"m1\"}", 5).endsWith("(5,{\"errMsg\":\"removeNativeMap:fail error mapId\"})"));
    }
}
