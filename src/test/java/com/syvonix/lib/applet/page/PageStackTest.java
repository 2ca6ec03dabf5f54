/*
 * Drives the PageStack that a BridgeHost builds at launch, sending route events through
 * dispatchEvent with JSON params. The answers are recorded in a RecordingCallback. Each page is
 * described as "path openType" to check the stack's order and how each page was opened. The second
 * test checks that a service publish carrying a list of view ids runs only on the named pages' web
 * views, using ScriptLog to count scripts.
 */
package com.syvonix.lib.applet.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.syvonix.lib.applet.ScriptLog;
import com.syvonix.lib.applet.api.BridgeHost;
import com.syvonix.lib.applet.api.RecordingCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** A launched applet's page stack (BridgeHost): pages opened, replaced and closed by the route events, the service's publishes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class PageStackTest {
    private BridgeHost host;
    private PageStack pages;

    @Before
    public void open() throws Exception {
        host = new BridgeHost();
        pages = (PageStack) host.app.getPageContainer();
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * For example, after navigateTo "/pages/a" the entry reads "pages/a.html navigateTo".
     */
    private static List<String> stack(PageStack pages) {
        List<String> out = new ArrayList<>();
        for (PageCore page : pages.getPages()) {
            out.add(page.getPath() + " " + page.getOpenType());
        }
        return out;
    }

    @Test
    public void theRouteEventsStackPages() {
        RecordingCallback callback = new RecordingCallback();
        // the applet's launch opened its first page
        assertEquals(List.of("pages/index.html appLaunch"), stack(pages));
        assertEquals(1, pages.getChildCount());

        pages.dispatchEvent("navigateTo", "{\"url\":\"/pages/a\"}", false, callback);
        pages.dispatchEvent("navigateTo", "{\"url\":\"pages/b\"}", false, callback);
        // Urls with or without a leading slash both become "pages/x.html", and a query stays after
        // the suffix ("pages/c.html?x=1"). redirectTo replaces the top page b with c instead of
        // pushing.
        pages.dispatchEvent("redirectTo", "{\"url\":\"/pages/c?x=1\"}", false, callback);
        assertEquals(List.of("pages/index.html appLaunch", "pages/a.html navigateTo", "pages/c.html?x=1 redirectTo"), stack(pages));

        // back as far as the bottom page, never past it
        PageView top = pages.getCurrentPageView();
        // A delta of 5 with three pages open stops at the bottom page, which then carries
        // navigateBack as its open type.
        pages.dispatchEvent("navigateBack", "{\"delta\":5}", false, callback);
        assertEquals(List.of("pages/index.html navigateBack"), stack(pages));
        assertEquals(1, pages.getChildCount());
        // The popped page's view is detached from the container, not just hidden.
        assertNull(top.getParent());
        // With one page left there is nothing to go back to, so dispatchEvent returns false and
        // the callback fails with "page not found".
        assertFalse(pages.dispatchEvent("navigateBack", "{}", false, callback));
        assertEquals("fail {\"errMsg\":\"navigateBack:fail page not found\"}", callback.answers.get(callback.answers.size() - 1));

        // a tab page that is open comes to the top; one that is not replaces the stack
        pages.dispatchEvent("navigateTo", "{\"url\":\"/pages/a\"}", false, callback);
        // index is already open under a, so the pages above it are closed and index remains alone.
        pages.dispatchEvent("switchTab", "{\"url\":\"/pages/index\"}", false, callback);
        assertEquals(List.of("pages/index.html switchTab"), stack(pages));
        pages.dispatchEvent("switchTab", "{\"url\":\"/pages/tab2\"}", false, callback);
        assertEquals(List.of("pages/tab2.html switchTab"), stack(pages));

        pages.dispatchEvent("navigateTo", "{\"url\":\"/pages/a\"}", false, callback);
        // reLaunch clears every page, whatever it is, and opens the new one alone.
        pages.dispatchEvent("reLaunch", "{\"url\":\"/pages/home\"}", false, callback);
        assertEquals(List.of("pages/home.html reLaunch"), stack(pages));

        // no url, no page; an unknown name is not a route
        assertFalse(pages.dispatchEvent("navigateTo", "{}", false, callback));
        assertFalse(pages.dispatchEvent("openTab", "{\"url\":\"/pages/a\"}", false, callback));
        assertEquals(1, pages.getPages().size());
    }

    @Test
    public void aServicePublishReachesOnlyThePagesItNames() {
        pages.dispatchEvent("navigateTo", "{\"url\":\"/pages/a\"}", false, new RecordingCallback());
        PageCore first = pages.getPages().get(0);
        PageCore second = pages.getCurrentPage();
        // currentViewId gives the top page's view id as an Integer. Despite its name,
        // getPageView(id) returns the PageCore with that id.
        assertEquals(Integer.valueOf(second.getViewId()), pages.currentViewId());
        assertSame(first, pages.getPageView(first.getViewId()));

        // the service's script publishes to the page it names
        List<String> firstScripts = ScriptLog.of((android.webkit.WebView) first.getPageWebView().getWebView());
        // Records the first page's script count before any publish, so later growth can be
        // detected.
        int seen = firstScripts.size();
        // The third argument is a JSON array of view ids; here it names only the second page.
        host.serviceBridge().publishHandler("custom_event_setData", "{\"a\":1}", "[" + second.getViewId() + "]");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:FinChatJSBridge.subscribeHandler('custom_event_setData',{\"a\":1})",
                PageCoreTest.web(second).getLastEvaluatedJavascript());
        // one naming no page reaches none
        host.serviceBridge().publishHandler("custom_event_setData", "{}", "[]");
        shadowOf(Looper.getMainLooper()).idle();
        // The count is compared after both publishes, so it shows that neither the one naming only
        // the second page nor the empty one reached the first page.
        assertEquals(seen, firstScripts.size());
    }
}
