package com.syvonix.lib.applet.cover.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.FrameLayout;

import com.syvonix.lib.applet.ScriptLog;
import com.syvonix.lib.applet.api.BridgeHost;
import com.syvonix.lib.applet.page.PageCore;
import com.syvonix.mop.plugins.maps.map.provider.MapPrivacyPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A launched applet's page's native map (behind the sdk-key check: the applet screen opened with the SDK launcher's
 * intent, its API handlers made, which registers the maps plug-in): the page's map calls go to
 * the plug-in and the map it answers with is placed in the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class NativeMapViewTest {
    private BridgeHost host;

    @Before
    public void open() throws Exception {
        host = new BridgeHost();
    }

    @After
    public void close() {
        host.close();
    }

    private static final String MAP = "{\"mapId\":\"m1\",\"latitude\":39.9,\"longitude\":116.4,\"scale\":12,"
            + "\"style\":{\"left\":10,\"top\":20,\"width\":300,\"height\":400}}";

    @Test
    public void thePagesMapIsTheMapsPluginsPlacedInThePage() throws Exception {
        MapPrivacyPrefs.setAmapAgreePrivacy(host.getActivity(), true, true, true);
        PageCore page = host.page();

        assertEquals("insertNativeMap:ok", host.callPage("insertNativeMap", MAP).getString("errMsg"));
        NativeMapView maps = page.getNativeMapView();
        FrameLayout container = (FrameLayout) maps.findViewWithTag("m1");
        float density = host.getActivity().getResources().getDisplayMetrics().density;
        assertEquals((int) (300 * density + 0.5f), container.getLayoutParams().width);
        assertNotNull(host.getActivity().getSupportFragmentManager().findFragmentByTag("m1"));

        // the plug-in's refusals and the view's own rules fail the call
        assertEquals("insertNativeMap:fail latitude is null", host.callPage("insertNativeMap", "{\"mapId\":\"m2\",\"longitude\":1}").getString("errMsg"));
        assertEquals("updateNativeMap:fail params is null or empty!", host.callPage("updateNativeMap", "").getString("errMsg"));

        assertEquals("removeNativeMap:ok", host.callPage("removeNativeMap", "{\"mapId\":\"m1\"}").getString("errMsg"));
        assertNull(maps.findViewWithTag("m1"));
        assertEquals("removeNativeMap:fail error mapId", host.callPage("removeNativeMap", "{\"mapId\":\"m1\"}").getString("errMsg"));
    }
}
