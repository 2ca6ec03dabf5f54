package com.syvonix.lib.applet.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.syvonix.lib.applet.ScriptLog;
import com.syvonix.lib.applet.api.BridgeHost;
import com.syvonix.lib.applet.cache.StoreManager;
import com.syvonix.lib.applet.db.entity.DomainCrt;
import com.syvonix.lib.applet.sdk.model.Performance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The applet's runtime context, made by the host of an applet opened as the program opens it
 * (behind the sdk-key check): launch timings and the pinned domain certificates.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class FinContextTest {

    @Test
    public void aLaunchIsTimedFromItsStartToTheFirstPageAndAHotOneFromTheHotStart() throws Exception {
        try (BridgeHost host = new BridgeHost()) {
            FinContext context = FinAppEnv.getFinContext();
            assertSame(host.app.getFinContext(), context);
            assertNotNull(context.getPackageManager());
            // the cold launch: its start to the first page, on the timeline
            assertTrue(context.isAppLaunchDurationRecorded());
            List<Performance> timeline = context.getPerformanceManager().getPerformanceList();
            Performance launch = timeline.stream().filter(p -> "appLaunch".equals(p.getName())).findFirst().get();
            assertEquals("pages/index", launch.getPath());
            assertEquals(context.getAppOpenTime(), (long) launch.getStartTime());
            assertEquals(context.getAppLaunchDuration(), (long) launch.getDuration());

            // a hot launch is timed from the hot start; a failed render leaves no entry
            int entries = timeline.size();
            Thread.sleep(60);
            long hotStart = System.currentTimeMillis();
            context.onAppHotLaunchStart();
            assertTrue(context.getAppOpenTime() >= hotStart);
            Thread.sleep(10);
            context.onAppLaunchEnd(false, "pages/index", null);
            long duration = context.getAppLaunchDuration();
            assertTrue(duration >= 10);
            assertTrue(duration <= System.currentTimeMillis() - hotStart);
            assertEquals(entries, context.getPerformanceManager().getPerformanceList().size());
        }
    }

    @Test
    public void domainCertificatesArePinnedByDomainAndStoredOnesAreDecodedByTheNativeCore() throws Exception {
        try (BridgeHost host = new BridgeHost()) {
            FinContext context = host.app.getFinContext();
            // without a group the certificates stay as they were
            host.app.getFinAppInfo().setGroupId(null);
            Object before = context.getDomainCrtChecker();
            context.setDomainCrts();
            assertSame(before, context.getDomainCrtChecker());

            context.setDomainCrts(List.of(new DomainCrt("api.example.com", "-----BEGIN CERTIFICATE-----", false)));
            assertEquals("-----BEGIN CERTIFICATE-----", context.getDomainCrtChecker().getCrt("api.example.com").getCrt());
            assertNull(context.getDomainCrtChecker().getCrt("other.example.com"));

            // The stored list is decoded by the native core; its stand-in decodes no key.
            host.app.getFinAppInfo().setGroupId("group1");
            StoreManager.Companion.getInstance(RuntimeEnvironment.getApplication(), true)
                    .getAppStore("group1").saveAll(List.of(new DomainCrt("a.example.com", "ENCODED", true)));
            context.setDomainCrts();
            DomainCrt pinned = context.getDomainCrtChecker().getCrt("a.example.com");
            assertTrue(pinned.getExpired());
            assertNull(pinned.getCrt());
            assertNull(context.getDomainCrtChecker().getCrt("api.example.com"));
            assertEquals("ENCODED", StoreManager.Companion.getInstance(RuntimeEnvironment.getApplication(), true)
                    .getAppStore("group1").getDomainCrts().get(0).getCrt());
        }
    }
}
