package com.syvonix.lib.applet.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.syvonix.lib.applet.cache.StoreManager;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.db.entity.DomainCrt;
import com.syvonix.lib.applet.main.host.RecordingHost;
import com.syvonix.lib.applet.modules.common.CommonKt;
import com.syvonix.lib.applet.sdk.model.Performance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * J40: the applet's runtime context, made by the host of the applet screen (opened with the SDK
 * launcher's intent, behind the sdk-key check): launch timings and the pinned domain certificates.
 */
@RunWith(RobolectricTestRunner.class)
public class FinContextTest {

    private static final class Host extends RecordingHost {
        int stateChanges;

        Host(FinAppHomeActivity activity, FinAppInfo info) {
            super(activity, info);
        }

        @Override
        public void onStateChanged() {
            stateChanges++;
        }
    }

    private Host open(String groupId) {
        FinAppInfo info = new FinAppInfo();
        info.setAppId("app1");
        info.setAppType("release");
        info.setGroupId(groupId);
        info.setStartParams(new FinAppInfo.StartParams("pages/a", "x=1"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FinAppHomeActivity.class)
                .putExtra("EXTRA_APP_ID", "app1")
                .putExtra("EXTRA_FIN_APP_INFO", CommonKt.getGSon().toJson(info))
                .putExtra("sessionId", "s1");
        FinAppHomeActivity activity = Robolectric.buildActivity(FinAppHomeActivity.class, intent).setup().get();
        Host host = new Host(activity, activity.getFinAppInfo());
        activity.setHost(host);
        return host;
    }

    @Test
    public void aColdLaunchIsTimedFromItsStartToTheFirstPage() {
        Host host = open(null);
        FinContext context = FinAppEnv.getFinContext();
        assertSame(host.getFinContext(), context);

        context.init();
        assertEquals(1, host.stateChanges);
        assertEquals("pages/a", context.getStartParams().getPageURL());
        assertNotSame(host.getFinAppInfo().getStartParams(), context.getStartParams());
        assertNotNull(context.getPackageManager());

        context.onAppLaunchEnd(true, "/pages/a.html?x=1", 7);
        assertTrue(context.isAppLaunchDurationRecorded());
        List<Performance> timeline = context.getPerformanceManager().getPerformanceList();
        assertEquals(1, timeline.size());
        Performance launch = timeline.get(0);
        assertEquals("appLaunch", launch.getName());
        assertEquals("pages/a", launch.getPath());
        assertEquals(Integer.valueOf(7), launch.getWebviewId());
        assertEquals(context.getAppOpenTime(), (long) launch.getStartTime());
        assertEquals(context.getAppLaunchDuration(), (long) launch.getDuration());
    }

    @Test
    public void aHotLaunchIsTimedFromTheHotStartAndAFailedRenderLeavesNoEntry() throws Exception {
        Host host = open(null);
        FinContext context = host.getFinContext();
        context.init();
        Thread.sleep(60);
        long hotStart = System.currentTimeMillis();
        context.onAppHotLaunchStart();
        assertEquals(2, host.stateChanges);
        assertTrue(context.getAppOpenTime() >= hotStart);
        Thread.sleep(10);
        context.onAppLaunchEnd(false, "pages/a", null);
        long duration = context.getAppLaunchDuration();
        assertTrue(duration >= 10);
        assertTrue(duration <= System.currentTimeMillis() - hotStart);
        assertTrue(context.getPerformanceManager().getPerformanceList().isEmpty());
    }

    @Test
    public void domainCertificatesArePinnedByDomainAndStoredOnesAreDecodedByTheNativeCore() {
        Host host = open("group1");
        FinContext context = host.getFinContext();
        context.setDomainCrts(List.of(new DomainCrt("api.example.com", "-----BEGIN CERTIFICATE-----", false)));
        assertEquals("-----BEGIN CERTIFICATE-----", context.getDomainCrtChecker().getCrt("api.example.com").getCrt());
        assertNull(context.getDomainCrtChecker().getCrt("other.example.com"));

        // The stored list is decoded by the native core; its stand-in decodes no key.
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

    @Test
    public void withoutAGroupTheCertificatesStayAsTheyWere() {
        FinContext context = open(null).getFinContext();
        context.setDomainCrts();
        assertNull(context.getDomainCrtChecker());
    }
}
