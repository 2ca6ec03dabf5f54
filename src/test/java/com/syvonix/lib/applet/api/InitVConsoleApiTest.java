package com.syvonix.lib.applet.api;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.utils.ActivityUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** initVConsole shows the applet's console once debugging is on and the framework carries console.js. */
@RunWith(RobolectricTestRunner.class)
public class InitVConsoleApiTest {

    @Test
    public void theConsoleShowsOnlyForADebuggedAppletWithItsScript() throws Exception {
        LegacyBridgeHost host = new LegacyBridgeHost(null);
        assertEquals("initVConsole:fail", host.call("initVConsole", "{}").getString("errMsg"));
        host.getFinAppConfig().setAppletDebugMode(FinAppConfig.AppletDebugMode.appletDebugModeEnable);
        assertEquals("initVConsole:fail", host.call("initVConsole", "{}").getString("errMsg"));
        File dir = ActivityUtils.INSTANCE.getFrameworkDir(host.getActivity(), null, null, "demo");
        dir.mkdirs();
        Files.write(new File(dir, "console.js").toPath(), new byte[0]);
        assertEquals("initVConsole:ok", host.call("initVConsole", "{}").getString("errMsg"));
        assertEquals(View.VISIBLE, host.getVConsoleManager().getVConsoleView().getVisibility());
    }
}
