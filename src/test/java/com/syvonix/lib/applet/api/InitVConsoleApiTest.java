/*
 * Walks initVConsole through the conditions it needs, in turn. With the default config it fails,
 * and it still fails once debug mode is enabled. It succeeds only after an empty console.js is
 * placed in the framework folder for the applet's store and framework version, after which the
 * console view is visible.
 */
package com.syvonix.lib.applet.api;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.syvonix.lib.applet.ScriptLog;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.utils.ActivityUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/** initVConsole shows the applet's console once debugging is on and the framework carries console.js. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class InitVConsoleApiTest {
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
    public void theConsoleShowsOnlyForADebuggedAppletWithItsScript() throws Exception {
        assertEquals("initVConsole:fail", host.call("initVConsole", "{}").getString("errMsg"));
        host.app.getFinAppConfig().setAppletDebugMode(FinAppConfig.AppletDebugMode.appletDebugModeEnable);
        assertEquals("initVConsole:fail", host.call("initVConsole", "{}").getString("errMsg"));
        FinAppInfo info = host.app.getFinAppInfo();
        // The folder is keyed by store name, framework version and demo, so the script must be
        // written exactly there to be found.
        File dir = ActivityUtils.INSTANCE.getFrameworkDir(host.getActivity(), info.getFinStoreConfig().getStoreName(), info.getFrameworkVersion(), "demo");
        dir.mkdirs();
        // Only the file's presence is needed here; an empty file is enough.
        Files.write(new File(dir, "console.js").toPath(), new byte[0]);
        assertEquals("initVConsole:ok", host.call("initVConsole", "{}").getString("errMsg"));
        assertEquals(View.VISIBLE, host.app.getVConsoleManager().getVConsoleView().getVisibility());
    }
}
