/*
 * Drives the openThirdNavi bridge call through a BridgeHost that is created before each test and
 * closed after it, then inspects the chooser dialog the call leaves on screen. chooser() makes the
 * call and takes the newest dialog. Each test clicks one of the dialog's buttons and reads the
 * reply the host recorded for the call. With one map package installed, only that app's button
 * shows, and its click starts a route intent whose destination has been converted from the given
 * coordinate type. With none installed, the empty tip shows and cancelling fails the call.
 */
package com.syvonix.mop.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;

import com.syvonix.lib.applet.ScriptLog;
import com.syvonix.lib.applet.api.BridgeHost;
import com.syvonix.mop.plugins.maps.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * openThirdNavi from a launched applet's service (BridgeHost): the chooser lists the installed map
 * apps, a pick opens the app's route page to the destination (BD-09 converted for AMap, which takes
 * GCJ-02), and no app or a cancel fails the call.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class OpenThirdNaviTest {
    private BridgeHost host;

    @Before
    public void openTheApplet() throws Exception {
        host = new BridgeHost();
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * The call returns null because its result comes only after the user picks or cancels.
     * ShadowDialog.getLatestDialog then yields the dialog this call has just shown.
     */
    private Dialog chooser(String params) throws Exception {
        assertNull(host.call("openThirdNavi", params));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void pickingAnInstalledAppOpensItsRouteToTheDestination() throws Exception {
        PackageInfo amap = new PackageInfo();
        amap.packageName = "com.autonavi.minimap";
        // Registering the package with the shadow package manager is what makes the chooser treat
        // the app as installed. The other map package is not registered, so its button stays GONE.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(amap);
        Dialog dialog = chooser("{\"latitude\":39.915119,\"longitude\":116.403963,\"destination\":\"天安门\",\"coordinateType\":\"BD-09\"}");
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.amapBtn).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.baiduMapBtn).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.emptyTip).getVisibility());
        dialog.findViewById(R.id.amapBtn).performClick();
        // The click starts the route activity from the host's activity. getNextStartedActivity
        // takes the earliest intent not yet read, which here is that route intent.
        Intent route = shadowOf(host.getActivity()).getNextStartedActivity();
        assertEquals("com.autonavi.minimap", route.getPackage());
        assertTrue(route.getDataString().startsWith("amapuri://route/plan?"));
        // BD-09's Tian'anmen is GCJ-02 39.9088, 116.3976.
        assertEquals(39.9088, Double.parseDouble(route.getData().getQueryParameter("dlat")), 1e-4);
        assertEquals(116.3976, Double.parseDouble(route.getData().getQueryParameter("dlon")), 1e-4);
        assertEquals("天安门", route.getData().getQueryParameter("dname"));
        // The success reply is recorded only after the click, so it is read from the host rather
        // than from the call's return value.
        assertEquals("openThirdNavi:ok", new JSONObject(host.answer(1)).getString("errMsg"));
    }

    @Test
    public void withNoMapAppTheChooserSaysSoAndCancelFailsTheCall() throws Exception {
        // No map package is registered in this test, and coordinateType is left out of the params.
        Dialog dialog = chooser("{\"latitude\":39.9,\"longitude\":116.4,\"destination\":\"x\"}");
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.emptyTip).getVisibility());
        dialog.findViewById(R.id.cancelBtn).performClick();
        // A cancel answers with the bare errMsg "cancel", which has no API-name prefix, unlike the
        // "openThirdNavi:ok" success reply.
        assertEquals("cancel", new JSONObject(host.answer(1)).getString("errMsg"));
    }
}
