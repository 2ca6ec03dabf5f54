package com.syvonix.lib.applet.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import static org.junit.Assert.assertTrue;

import com.syvonix.lib.applet.api.ApiRegistry;
import com.syvonix.lib.applet.api.RecordingCallback;
import com.syvonix.lib.applet.packagemanager.PackageManager2;
import com.syvonix.lib.applet.service.AppServiceView;
import com.syvonix.lib.applet.main.host.HostLaunchTask;
import com.syvonix.lib.applet.main.host.RecordingHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The page stack as the host's route-event queue runs it: pages opened, replaced and closed by the route APIs. */
@RunWith(RobolectricTestRunner.class)
public class PageStackTest {

    private static List<String> stack(PageStack pages) {
        List<String> out = new ArrayList<>();
        for (PageCore page : pages.getPages()) {
            out.add(page.getPath() + " " + page.getOpenType());
        }
        return out;
    }

    /** A page stack as the loader attaches it: the applet's API handlers and service layer. */
    public static PageStack stackOf(RecordingHost host) {
        host.getFinContext().setPackageManager(new PackageManager2(host.getActivity(), host));
        return new PageStack(host, new ApiRegistry(host, null), new AppServiceView(host));
    }

    @Test
    public void theRouteApisStackPages() {
        RecordingHost host = PageCoreTest.host();
        PageStack pages = stackOf(host);
        host.container = pages;
        RecordingCallback callback = new RecordingCallback();

        // the launch comes through the host's route-event queue
        new HostLaunchTask(host, "appLaunch", "{\"url\":\"/pages/index?from=launch\"}", false, callback).invoke();
        assertEquals(List.of("pages/index.html?from=launch appLaunch"), stack(pages));
        assertEquals(1, pages.getChildCount());
        assertEquals("ok {\"errMsg\":\"appLaunch:ok\"}", callback.answers.get(0));

        pages.dispatchEvent("navigateTo", "{\"url\":\"/pages/a\"}", false, callback);
        pages.dispatchEvent("navigateTo", "{\"url\":\"pages/b\"}", false, callback);
        pages.dispatchEvent("redirectTo", "{\"url\":\"/pages/c?x=1\"}", false, callback);
        assertEquals(List.of("pages/index.html?from=launch appLaunch", "pages/a.html navigateTo", "pages/c.html?x=1 redirectTo"), stack(pages));

        // back as far as the bottom page, never past it
        PageView top = pages.getCurrentPageView();
        pages.dispatchEvent("navigateBack", "{\"delta\":5}", false, callback);
        assertEquals(List.of("pages/index.html?from=launch navigateBack"), stack(pages));
        assertEquals(1, pages.getChildCount());
        assertNull(top.getParent());
        assertFalse(pages.dispatchEvent("navigateBack", "{}", false, callback));
        assertEquals("fail {\"errMsg\":\"navigateBack:fail page not found\"}", callback.answers.get(callback.answers.size() - 1));

        // a tab page that is open comes to the top; one that is not replaces the stack
        pages.dispatchEvent("navigateTo", "{\"url\":\"/pages/a\"}", false, callback);
        pages.dispatchEvent("switchTab", "{\"url\":\"/pages/index\"}", false, callback);
        assertEquals(List.of("pages/index.html?from=launch switchTab"), stack(pages));
        pages.dispatchEvent("switchTab", "{\"url\":\"/pages/tab2\"}", false, callback);
        assertEquals(List.of("pages/tab2.html switchTab"), stack(pages));

        pages.dispatchEvent("navigateTo", "{\"url\":\"/pages/a\"}", false, callback);
        pages.dispatchEvent("reLaunch", "{\"url\":\"/pages/home\"}", false, callback);
        assertEquals(List.of("pages/home.html reLaunch"), stack(pages));

        // no url, no page; an unknown name is not a route
        assertFalse(pages.dispatchEvent("navigateTo", "{}", false, callback));
        assertFalse(pages.dispatchEvent("openTab", "{\"url\":\"/pages/a\"}", false, callback));
        assertEquals(1, pages.getPages().size());
        assertTrue(host.serviceEvents.isEmpty());
    }

    @Test
    public void aServicePublishReachesOnlyThePagesItNames() {
        RecordingHost host = PageCoreTest.host();
        PageStack pages = stackOf(host);
        RecordingCallback callback = new RecordingCallback();
        pages.dispatchEvent("appLaunch", "{\"url\":\"/pages/index\"}", false, callback);
        pages.dispatchEvent("navigateTo", "{\"url\":\"/pages/a\"}", false, callback);
        PageCore first = pages.getPages().get(0);
        PageCore second = pages.getCurrentPage();
        assertEquals(Integer.valueOf(second.getViewId()), pages.currentViewId());
        assertSame(first, pages.getPageView(first.getViewId()));

        pages.dispatch("custom_event_setData", "{\"a\":1}", new int[]{second.getViewId()});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:FinChatJSBridge.subscribeHandler('custom_event_setData',{\"a\":1})",
                PageCoreTest.web(second).getLastEvaluatedJavascript());
        assertNull(PageCoreTest.web(first).getLastEvaluatedJavascript());
        pages.dispatch("custom_event_setData", "{}", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(PageCoreTest.web(first).getLastEvaluatedJavascript());
    }
}
