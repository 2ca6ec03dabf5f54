/*
 * Reads device and window facts through the sync and async getters on a screen fixed by the Config
 * qualifiers: 360 by 640 dp at xhdpi. Those qualifiers make the expected numbers follow directly.
 * The settings openers are checked by the intents the host activity records as started.
 */
package com.syvonix.lib.applet.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.syvonix.lib.applet.ScriptLog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** getSystemInfo and its parts, sync and async, and the settings openers, called by a launched applet's service. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ScriptLog.class)
public class SystemInfoApiTest {
    private BridgeHost host;

    @Before
    public void open() throws Exception {
        host = new BridgeHost();
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void syncGettersAnswerTheirPartWithErrMsg() throws Exception {
        JSONObject info = host.sync("getSystemInfoSync", "{}");
        assertEquals("getSystemInfoSync:ok", info.getString("errMsg"));
        assertEquals(Build.MODEL, info.getString("model"));
        // xhdpi is a density of 2.0, so pixelRatio is 2 and screen sizes come out in dp: 360 wide
        // and 640 high.
        assertEquals(2.0, info.getDouble("pixelRatio"), 0);
        assertEquals(360, info.getInt("screenWidth"));
        // A height of 640 over a width of 360 gives portrait.
        assertEquals("portrait", info.getString("deviceOrientation"));
        assertEquals("android", host.sync("getDeviceInfo", "{}").getString("platform"));
        assertEquals(640, host.sync("getWindowInfo", "{}").getInt("screenHeight"));
        assertEquals(host.getActivity().getPackageName(),
                host.sync("getAppBaseInfo", "{}").getJSONObject("host").getString("appId"));
        assertEquals("getSystemSetting:ok", host.sync("getSystemSetting", "{}").getString("errMsg"));
        // The test grants no camera permission, so it reads denied.
        assertEquals("denied", host.sync("getAppAuthorizeSetting", "{}").getString("cameraAuthorized"));
        // getSystemInfo is asynchronous only: no sync answer, the same facts through the callback.
        assertNull(host.sync("getSystemInfo", "{}"));
        // The async form answers through the callback, here checked by the device brand.
        assertEquals(Build.BRAND, host.call("getSystemInfo", "{}").getString("brand"));
    }

    @Test
    public void openersStartTheSettingsScreens() throws Exception {
        assertEquals("openSystemBluetoothSetting:ok", host.call("openSystemBluetoothSetting", "{}").getString("errMsg"));
        // Each opener starts an activity that the shadow records, and the next started one carries
        // the settings action.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS,
                Shadows.shadowOf(host.getActivity()).getNextStartedActivity().getAction());
        host.call("openAppAuthorizeSetting", "{}");
        Intent details = Shadows.shadowOf(host.getActivity()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The details screen is aimed at this app through a package: URI.
        assertEquals("package:" + host.getActivity().getPackageName(), details.getDataString());
        // Any non-empty user agent passes.
        assertTrue(host.call("getRendererUserAgent", "{}").getString("userAgent").length() > 0);
    }
}
