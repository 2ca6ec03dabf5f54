/*
 * Opens FinAppHomeActivity with launch intents and checks FinAppEnv's lookup of the running applet
 * screen, both by applet id and without one. A valid launch registers the screen while it is
 * alive, and destroying it removes the registration. An intent whose applet info is not valid JSON
 * makes the screen finish during setup without registering anything.
 */
package com.syvonix.lib.applet.main;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.modules.common.CommonKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The applet's screen, opened (behind the sdk-key check) with the intent the SDK's launcher
 * builds; the applet environment finds it by the applet's id while it lives.
 */
@RunWith(RobolectricTestRunner.class)
public class FinAppHomeActivityTest {

    /**
     * Carries the extras the screen reads: the applet id, the FinAppInfo serialized with the
     * shared Gson, and a session id.
     */
    private Intent launch(String appId) {
        FinAppInfo info = new FinAppInfo();
        info.setAppId(appId);
        info.setAppType("release");
        return new Intent(RuntimeEnvironment.getApplication(), FinAppHomeActivity.class)
                .putExtra("EXTRA_APP_ID", appId)
                .putExtra("EXTRA_FIN_APP_INFO", CommonKt.getGSon().toJson(info))
                .putExtra("sessionId", "s1");
    }

    @Test
    public void theEnvironmentKnowsTheAppletsScreenWhileItLives() {
        // setup runs create, start and resume, so the screen is registered before the lookups.
        ActivityController<FinAppHomeActivity> c = Robolectric.buildActivity(FinAppHomeActivity.class, launch("app1")).setup();
        assertSame(c.get(), FinAppEnv.getAppletActivity("app1"));
        assertSame(c.get(), FinAppEnv.getAppletActivity());
        // The full pause, stop, destroy sequence is what ends the registration checked below.
        c.pause().stop().destroy();
        assertNull(FinAppEnv.getAppletActivity("app1"));
        assertNull(FinAppEnv.getAppletActivity());
    }

    @Test
    public void aLaunchWithoutAnAppletCloses() {
        // No EXTRA_APP_ID is given, and the info string cannot be parsed.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FinAppHomeActivity.class)
                .putExtra("EXTRA_FIN_APP_INFO", "{not json");
        FinAppHomeActivity activity = Robolectric.buildActivity(FinAppHomeActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
        assertNull(FinAppEnv.getAppletActivity(null));
    }
}
