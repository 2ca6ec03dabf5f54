/*
 * Tests DomainChecker against an AppRuntimeDomain built by domains, with the Host of a real
 * FinAppHomeActivity made by host(). The service lists hold the request and socket domains, the
 * business list holds one web domain, and the whitelist and blacklist come from each test. Each
 * check returns a DomainCheckResult. openExternalUrl returns whether it started an activity, and
 * the test reads that activity back from Robolectric's queue of started activities.
 */
package com.syvonix.lib.applet.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.main.FinAppEnv;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.modules.common.CommonKt;
import com.syvonix.lib.applet.rest.model.AppRuntimeDomain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.List;

/**
 * The applet's domain lists: a request, socket or web-view URL passes only when its domain is
 * configured (exact, or by a "*." wildcard), never when blacklisted or on a bad port; non-web URLs
 * open in the apps that handle them.
 */
@RunWith(RobolectricTestRunner.class)
public class DomainCheckerTest {

    private Host host() {
        // The global config is reset first; the applet info then goes into the intent as Gson
        // JSON, next to its appId.
        FinAppEnv.setFinAppConfig(new FinAppConfig());
        FinAppInfo info = new FinAppInfo();
        info.setAppId("app1");
        info.setAppType("release");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FinAppHomeActivity.class)
                .putExtra("EXTRA_APP_ID", "app1")
                .putExtra("EXTRA_FIN_APP_INFO", CommonKt.getGSon().toJson(info));
        // setup() drives the activity through create, start and resume before its Host is taken.
        FinAppHomeActivity activity = Robolectric.buildActivity(FinAppHomeActivity.class, intent).setup().get();
        return activity.getHost();
    }

    private static AppRuntimeDomain domains(List<String> whitelist, List<String> blacklist) {
        // The last two service lists are null, so an upload to a request domain is not in any
        // list.
        return new AppRuntimeDomain(
                new AppRuntimeDomain.Service(List.of("https://api.example.com", "https://*.cdn.example.com"),
                        List.of("wss://ws.example.com"), null, null),
                new AppRuntimeDomain.DomainList(List.of("https://web.example.com")),
                new AppRuntimeDomain.DomainList(whitelist),
                new AppRuntimeDomain.DomainList(blacklist));
    }

    @Test
    public void onlyConfiguredDomainsPass() {
        // With no whitelist, one blacklisted host falls under the wildcard CDN domain.
        DomainChecker checker = new DomainChecker(host(), domains(null, List.of("https://bad.cdn.example.com")), false);
        assertEquals(DomainCheckResult.LEGAL, checker.checkRequestDomain("https://api.example.com/v1/user"));
        assertEquals(DomainCheckResult.LEGAL, checker.checkRequestDomain("https://img.cdn.example.com/a.png"));
        // A configured domain followed by more labels is a different host and is rejected.
        assertEquals(DomainCheckResult.ILLEGAL_NOT_IN_DOMAIN_LIST, checker.checkRequestDomain("https://api.example.com.evil.org/"));
        assertEquals(DomainCheckResult.ILLEGAL_NOT_IN_DOMAIN_LIST, checker.checkRequestDomain("https://other.com/"));
        // The blacklist wins even though the host also matches the wildcard.
        assertEquals(DomainCheckResult.ILLEGAL_IN_BLACKLIST, checker.checkRequestDomain("https://bad.cdn.example.com/x"));
        // Port 70000 is above 65535, the largest TCP port, so the port check fails before the
        // domain lists are consulted.
        assertEquals(DomainCheckResult.ILLEGAL_PORT_EXCEEDS_LIMIT, checker.checkRequestDomain("https://api.example.com:70000/"));
        assertEquals(DomainCheckResult.LEGAL, checker.checkSocketDomain("wss://ws.example.com/chat"));
        assertEquals(DomainCheckResult.ILLEGAL_NOT_IN_DOMAIN_LIST, checker.checkUploadDomain("https://api.example.com/up"));
        assertEquals(DomainCheckResult.LEGAL, checker.checkBusinessDomain("https://web.example.com/page"));
        // A file URL passes the business-domain check with no list entry.
        assertEquals(DomainCheckResult.LEGAL, checker.checkBusinessDomain("file:///local.html"));
        // The upload URL from the rejected check above is cached under "upload" all the same.
        assertEquals("https://api.example.com/up", checker.getCachedUrl("upload"));
    }

    @Test
    public void aWildcardWhitelistOrSkippedChecksLetAllButBadPortsPass() {
        // A whitelist of ".*" lets any host pass.
        DomainChecker open = new DomainChecker(host(), domains(List.of(".*"), null), false);
        assertEquals(DomainCheckResult.LEGAL, open.checkRequestDomain("https://any.org/"));
        // Null domains with the skip flag set also let any host pass.
        DomainChecker skipped = new DomainChecker(host(), null, true);
        assertEquals(DomainCheckResult.LEGAL, skipped.checkRequestDomain("https://any.org/"));
        // Port 0 is still rejected even though the checks are skipped.
        assertEquals(DomainCheckResult.ILLEGAL_PORT_EXCEEDS_LIMIT, skipped.checkRequestDomain("https://any.org:0/"));
    }

    @Test
    public void phoneLinksOpenTheDialerAndWebLinksAreLeftToThePage() {
        Host host = host();
        DomainChecker checker = new DomainChecker(host, null, false);
        // A tel: URL returns true and starts ACTION_DIAL with the same data string.
        assertTrue(checker.openExternalUrl(host.getActivity(), "tel:10086"));
        Intent dial = Shadows.shadowOf(host.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
        // A business web URL returns false, which leaves it to the page.
        assertFalse(checker.openExternalUrl(host.getActivity(), "https://web.example.com/"));
        // An image link opens in the media viewer.
        assertTrue(checker.openExternalUrl(host.getActivity(), "https://img.example.com/a?wx_fmt=jpeg"));
        // The URL whose query names a jpeg format returns true and opens MediaViewerActivity.
        Intent viewer = Shadows.shadowOf(host.getActivity()).getNextStartedActivity();
        assertEquals("com.syvonix.lib.applet.modules.mediaviewer.MediaViewerActivity", viewer.getComponent().getClassName());
        // The viewer gets the URL as the first item of its "mediaData" list.
        assertEquals("https://img.example.com/a?wx_fmt=jpeg", ((com.syvonix.lib.applet.modules.mediaviewer.MediaViewerData)
                viewer.getParcelableArrayListExtra("mediaData").get(0)).getUrl());
    }
}
