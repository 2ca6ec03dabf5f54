/*
 * Checks that LifecycleExtKt.getLifecycleRegistry gives one registry per activity, returning the
 * same object on later calls. On a BridgeHost's set-up activity, that registry already reports
 * RESUMED.
 */
package com.syvonix.lib.applet.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;

import com.syvonix.lib.applet.ScriptLog;
import com.syvonix.lib.applet.api.BridgeHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The applet screen's lifecycle registry (a headless fragment's), as the page components observe it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class LifecycleExtTest {

    @Test
    public void oneRegistryPerScreenFollowingTheScreen() throws Exception {
        try (BridgeHost host = new BridgeHost()) {
            FragmentActivity activity = host.getActivity();
            LifecycleRegistry registry = LifecycleExtKt.getLifecycleRegistry(activity);
            // assertSame rather than assertEquals: a second lookup must return the first registry,
            // not build a new one.
            assertSame(registry, LifecycleExtKt.getLifecycleRegistry(activity));
            assertEquals(Lifecycle.State.RESUMED, registry.getCurrentState());
        }
    }
}
