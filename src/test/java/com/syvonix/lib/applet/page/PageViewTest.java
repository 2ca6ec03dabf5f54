package com.syvonix.lib.applet.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.syvonix.lib.applet.api.BridgeHost.webViewIn;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import app.vallelio.ObvinexCapsuleHandler;
import com.obviNex.plugin.yy_obvinex.MoreMenuManager;
import com.obviNex.plugin.yy_obvinex.YyObvinexMoreMenuActivity;

import com.syvonix.lib.applet.ScriptLog;
import com.syvonix.lib.applet.StoreFixture;
import com.syvonix.lib.applet.api.BridgeHost;
import com.syvonix.lib.applet.api.RecordingCallback;
import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.client.FinAppProcessClient;
import com.syvonix.lib.applet.jsbridge.JsInterface;
import com.syvonix.lib.applet.main.FinAppEnv;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.host.AppHost;
import com.syvonix.lib.applet.main.state.AppletLauncher;
import com.syvonix.lib.applet.model.Error;
import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.page.view.TabBar;
import com.syvonix.lib.applet.page.view.moremenu.AbsMoreMenu;
import com.syvonix.lib.applet.page.view.webview.LoadContext;
import com.syvonix.lib.applet.sdk.api.IAppletHandler;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/**
 * The applet's pages as its screen shows them (BridgeHost: opened with the SDK launcher's intent,
 * behind the sdk-key check, the applet from the local store): titles, tab bar, capsule, web layer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class PageViewTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StoreFixture fixture;

    @Before
    public void setUp() throws Exception {
        fixture = new StoreFixture();
        FinAppEnv.setFinAppConfig(fixture.config);
        FinAppClient.setApplication(app);
        FinAppClient.setAppletHandler(new IAppletHandler() {
        });
    }

    @After
    public void tearDown() {
        fixture.close();
        FinAppClient.setApplication(null);
        FinAppProcessClient.INSTANCE.setCapsuleHandler(null);
    }

    /**
     * The applet's first page, once its service layer started: the service's script sends the app
     * config of the applet's main package (app-config.json, unpacked into its source folder).
     */
    static PageStack firstPage(AppHost host) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        // (as BridgeHost: now and then the launch is found with its service started already)
        while (!host.getAppletHome().getFinAppletStateManager().getCurrentState().getName().matches("FinApplet(ServiceLoad|PageLoad)State")
                || !BridgeHost.unpacked(new java.io.File(host.getAppConfig().getMiniAppSourcePath(host.getActivity()), "app-config.json"))) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        WebView service = webViewIn(host.getAppletHome().getAppService());
        if (host.getAppletHome().getFinAppletStateManager().getCurrentState().getName().equals("FinAppletServiceLoadState")) ((JsInterface) Shadows.shadowOf(service).getJavascriptInterface("JsInterface"))
                .publishHandler("custom_event_serviceStart", new String(java.nio.file.Files.readAllBytes(
                        new java.io.File(host.getAppConfig().getMiniAppSourcePath(host.getActivity()), "app-config.json").toPath())), "[]");
        while (!(host.getPageContainer() instanceof PageStack) || ((PageStack) host.getPageContainer()).getCurrentPageView() == null) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        return (PageStack) host.getPageContainer();
    }

    /** The store's demo applet, opened as the program opens it (its service started, its first page's DOM ready). */
    private BridgeHost open() throws Exception {
        return new BridgeHost(fixture, "demo");
    }

    private static String title(PageViewImpl page) {
        TextView title = (TextView) page.getNavigationBar().getChildAt(0);
        return title.getText() + " " + Integer.toHexString(title.getCurrentTextColor());
    }

    @Test
    public void pagesShowTheAppConfigsTitlesAndTheTabBarSwitchesTabs() throws Exception {
        AppHost host = open().app;
        PageStack pages = (PageStack) host.getPageContainer();
        PageViewImpl index = (PageViewImpl) pages.getCurrentPageView();
        assertSame(index, host.getCurrentPage());
        assertEquals("Demo ffffffff", title(index));
        assertEquals(0xff336699, ((android.graphics.drawable.ColorDrawable) index.getNavigationBar().getBackground()).getColor());
        assertEquals(0xff102030, ((android.graphics.drawable.ColorDrawable) index.getPageCore().getBackground()).getColor());

        // the tab page holds the applet's tab bar, its item selected
        TabBar bar = host.getTabBar();
        assertSame(index.getPageLayout(), bar.getParent());
        assertTrue(index.isTabBarPage());

        // the page APIs' calls on the page (ApiInvokeCallback) reach the tab bar
        ApiInvokeCallback api = index;
        api.setTabBarBadge(1, "3");
        api.setTabBarRedDot(0, true);
        assertEquals("3", bar.getBadge(1));
        assertTrue(bar.isRedDotShown(0));
        api.setTabBarBadge(1, null);
        assertNull(bar.getBadge(1));
        api.setTabBarVisible(false, false);
        assertEquals(View.GONE, bar.getVisibility());
        api.setTabBarVisible(true, false);

        // a tap on the second tab switches to its page, which takes the tab bar and its own title
        bar.getChildAt(1).performClick();
        PageViewImpl b = (PageViewImpl) pages.getCurrentPageView();
        assertEquals("pages/b.html", b.getUrl());
        assertEquals("switchTab", b.getPageCore().getOpenType());
        assertEquals("B ff000000", title(b));
        assertSame(b.getPageLayout(), bar.getParent());
        // the pages layout's next layout pass tells the switch: the left page learns how it was left, the new one is shown
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("switchTab", index.getPageCore().getCloseType());
        assertTrue(b.getPageCore().getStartShowTimestamp() > 0);

        // a page that is no tab shows none
        pages.dispatchEvent("navigateTo", "{\"url\":\"/pages/c\"}", false, new RecordingCallback());
        PageViewImpl c = (PageViewImpl) pages.getCurrentPageView();
        assertFalse(c.isTabBarPage());
        assertEquals(0, c.getRealTabBarHeight());
        assertSame(b.getPageLayout(), bar.getParent());
    }

    @Test
    public void theCapsulesMoreButtonGoesToTheHostAppsCapsuleHandler() throws Exception {
        // the system makes the manifest's providers at the process's start: here, on first use of the authority
        app.getContentResolver().acquireContentProviderClient("com.obsavel.app.yyobvinex.shareinit").close();
        assertTrue(FinAppProcessClient.INSTANCE.getCapsuleHandler() instanceof ObvinexCapsuleHandler);
        AppHost host = open().app;
        FinAppHomeActivity activity = (FinAppHomeActivity) host.getActivity();
        host.getCapsuleView().getButtonContainer().getChildAt(0).performClick();
        Intent menu = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(YyObvinexMoreMenuActivity.class.getName(), menu.getComponent().getClassName());
        assertEquals("demo", menu.getStringExtra("appId"));
        assertSame(activity, MoreMenuManager.INSTANCE.findActivity());
        for (int i = 0; i < host.rootView().getChildCount(); i++) {
            assertFalse(host.rootView().getChildAt(i) instanceof AbsMoreMenu);
        }
    }

    @Test
    public void theCapsulesCloseButtonGoesToAHandlerThatImplementsIt() throws Exception {
        List<String> closed = new java.util.ArrayList<>();
        FinAppProcessClient.INSTANCE.setCapsuleHandler(new com.syvonix.lib.applet.sdk.api.CapsuleHandler() {
            @Override
            public void onCloseButtonClick(android.content.Context context, String appId, CloseButtonClickHandler handle) {
                closed.add(appId);
            }
        });
        AppHost host = open().app;
        FinAppHomeActivity activity = (FinAppHomeActivity) host.getActivity();
        host.getCapsuleView().getButtonContainer().getChildAt(1).performClick();
        assertEquals(List.of("demo"), closed);
    }

    @Test
    public void theCapsulesMoreButtonOpensTheMoreMenuAndATapOutsideClosesIt() throws Exception {
        // without the host app's capsule handler, the SDK's own menu opens
        AppHost host = open().app;
        host.getCapsuleView().getButtonContainer().getChildAt(0).performClick();
        AbsMoreMenu menu = null;
        for (int i = 0; i < host.rootView().getChildCount(); i++) {
            if (host.rootView().getChildAt(i) instanceof AbsMoreMenu) menu = (AbsMoreMenu) host.rootView().getChildAt(i);
        }
        assertEquals(View.VISIBLE, menu.getVisibility());
        // the applet is not among the user's favourites: the switch offers to add it
        TextView favourite = (TextView) ((ViewGroup) menu.getChildAt(0)).getChildAt(0);
        assertEquals("Add to favourites", favourite.getText().toString());
        menu.performClick();
        assertEquals(View.GONE, menu.getVisibility());

        // the switch adds the applet at the store, then removes it; the menu closes once the store answers
        for (String next : new String[]{"Remove from favourites", "Add to favourites"}) {
            host.getCapsuleView().getButtonContainer().getChildAt(0).performClick();
            favourite.performClick();
            long end = System.currentTimeMillis() + 10_000;
            while (menu.getVisibility() == View.VISIBLE) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                assertTrue(System.currentTimeMillis() < end);
                Thread.sleep(10);
            }
            host.getCapsuleView().getButtonContainer().getChildAt(0).performClick();
            assertEquals(next, favourite.getText().toString());
            menu.performClick();
        }
    }

    /** The current page of the demo applet. */
    private PageViewImpl openFirstPage() throws Exception {
        return (PageViewImpl) ((PageStack) open().app.getPageContainer()).getCurrentPageView();
    }

    @Test
    public void aShownPagesWebViewRunsAndAHiddenOnesPauses() throws Exception {
        PageViewImpl page = openFirstPage();
        ShadowWebView web = Shadows.shadowOf((WebView) page.getPageCore().getPageWebView().getWebView());
        page.onShow();
        assertTrue(web.wasOnResumeCalled());
        assertFalse(web.wasOnPauseCalled());
        page.onHide();
        assertTrue(web.wasOnPauseCalled());
    }

    @Test
    public void aPagesWebViewLoadsItsSrcGoesBackFirstAndGoesWhenRemoved() throws Exception {
        PageViewImpl page = openFirstPage();
        LoadContext layer = page.getPageCore().getHtmlWebLayout();
        WebView web = (WebView) layer.getWebView().getWebView();
        // the engine plays each load to its client (its history is played below)
        Shadows.shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        call(page, "insertHTMLWebView", "{\"src\":\"https://h5.example/a\"}");
        assertTrue(page.isHtmlWebLayoutVisible());
        assertEquals("https://h5.example/a", Shadows.shadowOf(web).getLastLoadedUrl());
        call(page, "updateHTMLWebView", "{\"src\":\"https://h5.example/b\"}");
        Shadows.shadowOf(web).pushEntryToHistory("https://h5.example/a");
        Shadows.shadowOf(web).pushEntryToHistory("https://h5.example/b");

        // the back key goes back in the web view's history first
        page.getHost().getActivity().onBackPressed();
        assertEquals(1, Shadows.shadowOf(web).getGoBackInvocations());
        assertTrue(page.isHtmlWebLayoutVisible());

        call(page, "removeHTMLWebView", "{}");
        assertFalse(page.isHtmlWebLayoutVisible());
    }

    @Test
    public void aLaunchErrorShowsTheNotFoundPageOrTheErrorViewRetryingOnly12017() throws Exception {
        PageCore core = openFirstPage().getPageCore();
        AppletLauncher launcher = core.getHost().getAppletHome().getFinAppletStateManager();
        launcher.fail(core, new Error(13001, app.getString(R.string.fin_applet_page_not_found_notice), ""));
        assertEquals(View.VISIBLE, core.getHtmlWebLayout().getVisibility());
        assertEquals("The page was not found in the applet", ((TextView) core.getHtmlWebLayout().getChildAt(1)).getText().toString());
        assertFalse(core.getFinRefreshLayout().isEnabled());

        View retry = core.getErrorView().findViewById(R.id.pageErrorRetry);
        launcher.fail(core, new Error(12017, "Download failed", ""));
        assertEquals(View.VISIBLE, core.getErrorView().getVisibility());
        assertEquals("Download failed(12017)", core.getErrorView().getTitle());
        assertEquals(View.VISIBLE, retry.getVisibility());
        launcher.fail(core, new Error(13000, "Broken", ""));
        assertEquals(View.GONE, retry.getVisibility());
    }

    @Test
    public void aDebuggedAppletsConsoleMovesIntoThePageAndHidesUnderItsWebLayer() throws Exception {
        fixture.config.setAppletDebugMode(com.syvonix.lib.applet.client.FinAppConfig.AppletDebugMode.appletDebugModeEnable);
        BridgeHost host = open();
        // the framework's console script, in the applet's source folder as the launch unpacked it; a page opened now has it
        java.io.File dir = com.syvonix.lib.applet.utils.ActivityUtils.INSTANCE.getFrameworkDir(app, fixture.store.getStoreName(), "1.0.0", "demo");
        java.nio.file.Files.write(new java.io.File(dir, "console.js").toPath(), new byte[0]);
        PageStack pages = (PageStack) host.app.getPageContainer();
        pages.dispatchEvent("navigateTo", "{\"url\":\"/pages/c\"}", false, new RecordingCallback());
        PageViewImpl page = (PageViewImpl) pages.getCurrentPageView();

        page.attachToPageLayout("custom");
        View console = host.app.getVConsoleManager().getVConsoleView();
        assertSame(page.getPageLayout(), console.getParent());

        // the page's web layer (insert/removeHTMLWebView, from the page's script) hides the console and brings it back once shown
        host.app.getVConsoleManager().showView();
        host.callPage("insertHTMLWebView", "{}");
        assertEquals(View.INVISIBLE, console.getVisibility());
        host.callPage("removeHTMLWebView", "{}");
        assertEquals(View.VISIBLE, console.getVisibility());
    }

    private static void call(PageViewImpl page, String event, String params) {
        ((JsInterface) Shadows.shadowOf((WebView) page.getPageCore().getPageWebView().getWebView())
                .getJavascriptInterface("JsInterface")).invokeHandler(event, params, 1);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pullDownRefreshFollowsTheConfigAndTheWebViewsAnEventNames() throws Exception {
        BridgeHost host = open();
        PageStack pages = (PageStack) host.app.getPageContainer();
        // the first page's config leaves it off; pages/c's enables it
        assertFalse(((PageViewImpl) pages.getCurrentPageView()).startPullDownRefresh());
        pages.dispatchEvent("navigateTo", "{\"url\":\"/pages/c\"}", false, new RecordingCallback());
        PageViewImpl page = (PageViewImpl) pages.getCurrentPageView();
        View refresh = page.getPageCore().getFinRefreshLayout();
        int id = page.getWebViewId();

        // an event naming another web view leaves the page alone; one naming it, or none, applies
        call(page, "disablePullDownRefresh", "{\"webviewIds\":[" + (id + 1) + "]}");
        assertTrue(refresh.isEnabled());
        call(page, "disablePullDownRefresh", "{\"webviewIds\":[" + id + "]}");
        assertFalse(refresh.isEnabled());
        // while it is off, the page API's start starts no refresh
        page.startPullDownRefresh();
        assertFalse(page.getPageCore().getFinRefreshLayout().isRefreshing());
        call(page, "enablePullDownRefresh", "{}");
        assertTrue(refresh.isEnabled());
        assertTrue(page.startPullDownRefresh());
        assertTrue(page.getPageCore().getFinRefreshLayout().isRefreshing());
    }
}
