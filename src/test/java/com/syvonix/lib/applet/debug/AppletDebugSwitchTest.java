/*
 * Checks that AppletDebugResolver combines the debug flag that AppletDebugSetting stores for each
 * appId with the FinAppConfig debug mode and the applet's type. enabled builds a new config and
 * info on each call, so only the mode, appId and appType change between checks.
 */
package com.syvonix.lib.applet.debug;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An applet's debug switch, kept per applet and bounded by the SDK's debug mode. */
@RunWith(RobolectricTestRunner.class)
public class AppletDebugSwitchTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private boolean enabled(FinAppConfig.AppletDebugMode mode, String appId, String appType) {
        FinAppConfig config = new FinAppConfig();
        config.setAppletDebugMode(mode);
        FinAppInfo info = new FinAppInfo();
        info.setAppId(appId);
        info.setAppType(appType);
        return AppletDebugResolver.isAppletDebugEnabled(app, config, info);
    }

    @Test
    public void theSwitchIsKeptPerApplet() {
        // The flag is read back through a new AppletDebugSetting, which shows it is stored through
        // the Application rather than held on the object.
        new AppletDebugSetting(app, "a1").setDebugEnabled(true);
        assertTrue(new AppletDebugSetting(app, "a1").isDebugEnabled());
        assertTrue(enabled(FinAppConfig.AppletDebugMode.appletDebugModeUndefined, "a1", "trial"));
        // Applet a2 has no flag set, so the same mode gives false for it.
        assertFalse(enabled(FinAppConfig.AppletDebugMode.appletDebugModeUndefined, "a2", "trial"));
        new AppletDebugSetting(app, "a1").setDebugEnabled(false);
        assertFalse(enabled(FinAppConfig.AppletDebugMode.appletDebugModeUndefined, "a1", "trial"));
    }

    @Test
    public void theSdksModeOverridesTheSwitch() {
        new AppletDebugSetting(app, "b1").setDebugEnabled(true);
        // Forbidden mode turns debugging off even though b1's flag is on, and Enable mode turns it
        // on for b2, which has no flag.
        assertFalse(enabled(FinAppConfig.AppletDebugMode.appletDebugModeForbidden, "b1", "trial"));
        assertTrue(enabled(FinAppConfig.AppletDebugMode.appletDebugModeEnable, "b2", "release"));
        // ForbiddenRelease blocks only applets of type "release"; a "trial" applet still gets its
        // flag.
        assertFalse(enabled(FinAppConfig.AppletDebugMode.appletDebugModeForbiddenRelease, "b1", "release"));
        assertTrue(enabled(FinAppConfig.AppletDebugMode.appletDebugModeForbiddenRelease, "b1", "trial"));
    }
}
