/*
 * Drives the page-level APIs of a launched applet through the bridge of its service web view,
 * under Robolectric. setUp must run its steps in order: start the applet, build the home activity
 * from the recorded intent, wait for the service-load state, then publish serviceStart with
 * APP_JSON so that the entry page becomes current. Each test sends a named call with call or
 * syncOffMain. It then checks the errMsg of the answer and the view or state the call should
 * change, such as the tab bar, navigation bar, toast, refresh layout, scroll, orientation or page
 * stack. The calls counter gives each async call its own callback id, and call uses that id to
 * find its answer among the scripts run on the service.
 */
package com.syvonix.lib.applet.api;

import android.content.pm.ActivityInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.syvonix.lib.applet.api.BridgeHost.bridge;
import static com.syvonix.lib.applet.api.BridgeHost.idleUntil;
import static com.syvonix.lib.applet.api.BridgeHost.webViewIn;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.syvonix.lib.applet.StoreFixture;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.main.FinAppEnv;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.host.AppHost;
import com.syvonix.lib.applet.orientation.OrientationController;
import com.syvonix.lib.applet.page.ApiInvokeCallback;
import com.syvonix.lib.applet.page.PageStack;
import com.syvonix.lib.applet.page.PageView;
import com.syvonix.lib.applet.page.PageViewImpl;
import com.syvonix.lib.applet.page.view.NavigationBar;
import com.syvonix.lib.applet.page.view.TabBar;
import com.syvonix.lib.applet.page.view.refreshlayout.FinRefreshLayout;
import com.syvonix.lib.applet.sdk.api.IAppletHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * The page names of the service layer (tab bar, share menu, page scroll) on an applet of the local
 * store opened with the launcher's intent behind the sdk-key check (StoreFixture), its service
 * started with an app config that has a tab bar; JS calls are played at the service's bridge and
 * their answers read where the service's JS would get them.
 */
@RunWith(RobolectricTestRunner.class)
public class PageApiTest {
    /**
     * The app config the service starts with. It has two pages and pull-down refresh, and its tab
     * bar's first entry is the entry page. So the first page is a tab page, and pages/b is not.
     */
    private static final String APP_JSON = "{\"pages\":[\"pages/index\",\"pages/b\"],\"entryPagePath\":\"pages/index\",\"window\":{\"enablePullDownRefresh\":true},"
            + "\"tabBar\":{\"list\":[{\"pagePath\":\"pages/index\",\"text\":\"Home\"},{\"pagePath\":\"pages/c\",\"text\":\"More\"}]}}";

    private final Application app = RuntimeEnvironment.getApplication();
    private StoreFixture fixture;
    private AppHost host;
    private WebView service;
    /**
     * The callback id of the latest async call. JUnit builds a new instance for each test, so each
     * test counts from zero.
     */
    private int calls;

    @Before
    public void setUp() throws Exception {
        fixture = new StoreFixture();
        // Set before startApplet below, so the applet starts with the fixture's config.
        FinAppEnv.setFinAppConfig(fixture.config);
        FinAppClient.setApplication(app);
        // An anonymous handler that overrides nothing, given to the client before the applet
        // starts.
        FinAppClient.setAppletHandler(new IAppletHandler() {
        });
        // Under Robolectric, the launch only records the started activity's intent, which the next
        // line takes and builds.
        FinAppClient.INSTANCE.getAppletApiManager().startApplet(app, "demo", null, null, null);
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        // setup() runs the activity through create, start and resume; the host is then read from
        // the built activity.
        host = (AppHost) Robolectric.buildActivity(FinAppHomeActivity.class, intent).setup().get().getHost();
        idleUntil(() -> host.getAppletHome().getFinAppletStateManager().getCurrentState().getName().equals("FinAppletServiceLoadState"));
        service = webViewIn(host.getAppletHome().getAppService());
        // The start event carries APP_JSON and an empty list of target web view ids. The wait
        // after it ends when the host has a current page, which is the config's entry page.
        bridge(service).publishHandler("custom_event_serviceStart", APP_JSON, "[]");
        idleUntil(() -> host.getCurrentPage() != null);
    }

    @After
    public void tearDown() {
        fixture.close();
        // Clears the application set in setUp, so that no test starts with one left by the one
        // before it.
        FinAppClient.setApplication(null);
    }

    /** A call of the service's JS; its answer, or null when none came back. */
    private JSONObject call(String name, String params) throws Exception {
        // Pre-incremented, so the first call gets id 1 and each later call a new id. A late answer
        // to an earlier call then never matches this call's prefix.
        int id = ++calls;
        bridge(service).invokeHandler(name, params, id);
        String prefix = "javascript:ServiceJSBridge.invokeCallbackHandler(" + id + ",";
        String js = null;
        // One task at a time: what a route sends the service next does not hide the answer.
        while (!Shadows.shadowOf(Looper.getMainLooper()).isIdle()) {
            Shadows.shadowOf(Looper.getMainLooper()).runOneTask();
            String last = Shadows.shadowOf(service).getLastEvaluatedJavascript();
            if (last != null && last.startsWith(prefix)) js = last;
        }
        // The answer is the script's text after "id," without its last character, the closing
        // parenthesis: for id 3 and …(3,{"errMsg":"x:ok"}) it is {"errMsg":"x:ok"}. If several
        // scripts match, the last one run is kept. If none is run, as when navigateBack waits on
        // the unload dialog, the result is null.
        return js != null ? new JSONObject(js.substring(prefix.length(), js.length() - 1)) : null;
    }

    /** Whether the service is sent a script holding the text, the main thread's tasks run one at a time. */
    private boolean sent(String text) {
        // The check is made after every task, and |= keeps a match true even if a later script
        // replaces it. String.valueOf turns a null script into "null" so that contains does not
        // throw.
        boolean seen = false;
        while (!Shadows.shadowOf(Looper.getMainLooper()).isIdle()) {
            Shadows.shadowOf(Looper.getMainLooper()).runOneTask();
            seen |= String.valueOf(Shadows.shadowOf(service).getLastEvaluatedJavascript()).contains(text);
        }
        return seen;
    }

    private PageView page() {
        return host.getCurrentPage();
    }

    @Test
    public void theTabBarOfATabPageTakesBadgesDotsAndVisibility() throws Exception {
        // Index 1 is the "More" entry of the tab list, and index 0 is the entry page's.
        TabBar bar = host.getTabBar();
        assertEquals("setTabBarBadge:ok", call("setTabBarBadge", "{\"index\":1,\"text\":\"3\"}").getString("errMsg"));
        assertEquals("3", bar.getBadge(1));
        call("removeTabBarBadge", "{\"index\":1}");
        assertNull(bar.getBadge(1));
        call("showTabBarRedDot", "{\"index\":0}");
        assertTrue(bar.isRedDotShown(0));
        call("hideTabBarRedDot", "{\"index\":0}");
        assertFalse(bar.isRedDotShown(0));
        assertEquals("hideTabBar:ok", call("hideTabBar", "{}").getString("errMsg"));
        assertEquals(View.GONE, bar.getVisibility());
        call("showTabBar", "{\"animation\":true}");
        assertEquals(View.VISIBLE, bar.getVisibility());
        // an index is required and may not be negative
        assertEquals("setTabBarBadge:fail", call("setTabBarBadge", "{\"text\":\"1\"}").getString("errMsg"));
        assertEquals("showTabBarRedDot:fail", call("showTabBarRedDot", "{\"index\":-1}").getString("errMsg"));
    }

    /**
     * The navigateTo goes straight to the page stack rather than through the service, and its
     * RecordingCallback is never read.
     */
    @Test
    public void aPageOffTheTabBarRefusesTheTabBarNames() throws Exception {
        ((PageStack) host.getPageContainer()).dispatchEvent("navigateTo", "{\"url\":\"/pages/b\"}", false, new RecordingCallback());
        assertTrue(page().getUrl().startsWith("pages/b"));
        // On a page off the tab bar, errMsg is the bare text, without the API name and ":fail".
        assertEquals("not TabBar page", call("setTabBarBadge", "{\"index\":0,\"text\":\"1\"}").getString("errMsg"));
    }

    @Test
    public void theShareMenuIsShownAndHiddenOnTheCurrentPage() throws Exception {
        assertEquals("showShareMenu:ok", call("showShareMenu", "{\"menus\":[\"shareAppMessage\"]}").getString("errMsg"));
        assertTrue(page().pageCore.getShowForwardMenuByAppletApi());
        // Hiding only shareTimeline leaves the flag set; the next call, with no menus list, clears
        // it.
        call("hideShareMenu", "{\"menus\":[\"shareTimeline\"]}");
        assertTrue(page().pageCore.getShowForwardMenuByAppletApi());
        call("hideShareMenu", "{}");
        assertFalse(page().pageCore.getShowForwardMenuByAppletApi());
    }

    @Test
    public void pageScrollToScrollsALoadedPage() throws Exception {
        WebView pageView = webViewIn(page().pageCore);
        // not loaded yet, or no parameters: a failure
        assertEquals("pageScrollTo:fail", call("pageScrollTo", "{\"scrollTop\":40,\"duration\":0,\"scrollId\":\"s\"}").getString("errMsg"));
        // An empty parameter object fails as well.
        assertEquals("pageScrollTo:fail", call("pageScrollTo", "{}").getString("errMsg"));
        // DOMContentLoaded, published from the page's own web view with the page's id as the
        // target list, is what marks the page loaded. The idle that follows lets it take effect.
        bridge(pageView).publishHandler("custom_event_DOMContentLoaded", "{}", "[" + page().getWebViewId() + "]");
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("pageScrollTo:ok", call("pageScrollTo", "{\"scrollTop\":40,\"duration\":0,\"scrollId\":\"s\"}").getString("errMsg"));
        float density = app.getResources().getDisplayMetrics().density;
        // scrollTop is in dp and is rounded to pixels: at density 2, 40 becomes 80 pixels.
        assertEquals(Math.round(40 * density), pageView.getScrollY());
    }

    @Test
    public void theServicesRouteNamesReachThePageStack() throws Exception {
        assertEquals("navigateTo:ok", call("navigateTo", "{\"url\":\"/pages/b?x=1\"}").getString("errMsg"));
        // The leading slash is dropped and ".html" is put before the query.
        assertEquals("pages/b.html?x=1", page().getUrl());
        // The stack now holds index below b.
        assertEquals(2, ((PageStack) host.getPageContainer()).getPages().size());
        assertEquals("navigateBack:ok", call("navigateBack", "{}").getString("errMsg"));
        assertTrue(page().getUrl().startsWith("pages/index"));
        // the stack's bottom page is never closed
        assertEquals("navigateBack:fail page not found", call("navigateBack", "{}").getString("errMsg"));
    }

    @Test
    public void aPageThatAsksBeforeUnloadIsLeftOnlyOnTheUsersConfirm() throws Exception {
        // The unload alert is set on pages/b, so that page must be the current one.
        call("navigateTo", "{\"url\":\"/pages/b\"}");
        int id = page().getWebViewId();
        assertEquals("enableAlertBeforeUnload:ok",
                call("enableAlertBeforeUnload", "{\"webviewId\":" + id + ",\"message\":\"Leave?\"}").getString("errMsg"));
        // No page has id -5, so disabling the alert fails.
        assertEquals("disableAlertBeforeUnload:fail", call("disableAlertBeforeUnload", "{\"webviewId\":-5}").getString("errMsg"));

        // With the alert on, navigateBack only shows a dialog, so no answer comes while call runs
        // the looper.
        assertNull(call("navigateBack", "{}"));
        ((Button) ReflectionHelpers.getField(ShadowDialog.getLatestDialog(), "negative")).performClick();
        // The cancel answer is a script sent only after the click, and the page on top stays b.
        assertTrue(sent("navigateBack:fail cancel"));
        assertEquals(id, page().getWebViewId());

        // The same call a second time, now confirmed in the dialog.
        assertNull(call("navigateBack", "{}"));
        ((Button) ReflectionHelpers.getField(ShadowDialog.getLatestDialog(), "positive")).performClick();
        assertTrue(sent("navigateBack:ok"));
        assertTrue(page().getUrl().startsWith("pages/index"));
    }

    @Test
    public void setPageOrientationTurnsTheScreenByThePagesOrientationPolicy() throws Exception {
        assertEquals("setPageOrientation:ok", call("setPageOrientation", "{\"pageOrientation\":\"landscape\"}").getString("errMsg"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, host.getActivity().getRequestedOrientation());
        // "auto" leaves the turn to the user in any orientation.
        call("setPageOrientation", "{\"pageOrientation\":\"auto\"}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, host.getActivity().getRequestedOrientation());
        // anything else is portrait
        call("setPageOrientation", "{}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.getActivity().getRequestedOrientation());
        // a screen sharing the display (multi-window) keeps what it has
        Shadows.shadowOf(host.getActivity()).setInMultiWindowMode(true);
        call("setPageOrientation", "{\"pageOrientation\":\"landscape\"}");
        // The landscape request made in multi-window mode leaves PORTRAIT from the call before it.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.getActivity().getRequestedOrientation());
    }

    /** The orientation controller (a tablet's screen adapter, as ScreenAdapterFactory makes it): the screen turns as it is held, then as a page asks; the page hears the layout change. */
    @Test
    public void theOrientationControllerTurnsTheScreenAndThePageHearsTheLayout() throws Exception {
        // Built straight on the host, outside the service; onCreate alone requests FULL_USER.
        OrientationController controller = new OrientationController(host);
        controller.onCreate();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, host.getActivity().getRequestedOrientation());
        // The current page is passed as the callback, so the page receives the result.
        controller.setOrientation("landscape", (ApiInvokeCallback) host.getCurrentPage());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, host.getActivity().getRequestedOrientation());
        // The last script sent to the page's web view dispatches a resize event, which is the text
        // asserted next.
        String js = Shadows.shadowOf(webViewIn(host.getCurrentPage())).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("new Event('resize')"));
    }

    /** A host app's API registered in the main process: the applet's call goes there (HostIpcDispatcher) and hears its answer. */
    @Test
    public void aHostAppsApiRunsInTheMainProcess() throws Exception {
        // The API is registered on the client singleton, which outlives the test. The finally
        // below removes it by name, so later tests do not see it.
        FinAppClient.INSTANCE.getExtensionApiManager().registerApi(new BaseApi(app) {
            @Override public String[] apis() { return new String[]{"hostPing"}; }
            @Override public void invoke(String event, JSONObject param, ICallback callback) {
                // Answers pong with x, or 0 when x is missing (optInt). An exception while
                // building the result becomes onFail.
                try { callback.onSuccess(new JSONObject().put("pong", param.optInt("x"))); } catch (Exception e) { callback.onFail(); }
            }
        });
        try {
            JSONObject answer = call("hostPing", "{\"x\":7}");
            assertEquals(7, answer.getInt("pong"));
            // The API puts only pong in its answer; errMsg is added on the way back to the
            // service.
            assertEquals("hostPing:ok", answer.getString("errMsg"));
        } finally {
            FinAppClient.INSTANCE.getExtensionApiManager().getRegisteredApis().remove("hostPing");
        }
    }

    @Test
    public void getWebViewUrlSyncAnswersTheWebViewPagesAddress() throws Exception {
        // A page with no <web-view> fails.
        assertEquals("getWebViewUrlSync:fail not web-view page", syncOffMain("getWebViewUrlSync").getString("errMsg"));
        // the page's script inserts a <web-view>; once removed, the page is none again
        bridge(webViewIn(page().pageCore)).invokeHandler("insertHTMLWebView", "{\"src\":\"https://example.org/a\"}", 1);
        // The page's bridge calls are numbered on their own, 1 and 2, apart from the calls
        // counter.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // data holds the src that was inserted.
        assertEquals("https://example.org/a", syncOffMain("getWebViewUrlSync").getString("data"));
        bridge(webViewIn(page().pageCore)).invokeHandler("removeHTMLWebView", "{}", 2);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("getWebViewUrlSync:fail not web-view page", syncOffMain("getWebViewUrlSync").getString("errMsg"));
    }

    @Test
    public void canvasMethodAsksTheCurrentPage() throws Exception {
        // The page's script answers through the value callback, which no JS here calls: after
        // waiting for it, the call fails.
        assertEquals("canvasMethod:fail", syncOffMain("canvasMethod").getString("errMsg"));
        // The script sent to the page names the canvasMethod custom event.
        String script = Shadows.shadowOf(webViewIn(page().pageCore)).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("custom_event_canvasMethod"));
    }

    @Test
    public void toastsAndLoadingShowOnTheCurrentPage() throws Exception {
        // Loading and toast share this one view.
        View toast = page().pageCore.getToastView();
        assertEquals("showLoading:ok", call("showLoading", "{\"title\":\"Wait\",\"mask\":true}").getString("errMsg"));
        assertEquals(View.VISIBLE, toast.getVisibility());
        // With mask true, the view stays clickable while loading shows.
        assertTrue(toast.isClickable());
        assertEquals("hideLoading:ok", call("hideLoading", "{}").getString("errMsg"));
        assertEquals(View.GONE, toast.getVisibility());
        // a toast goes by itself after its duration
        assertEquals("showToast:ok", call("showToast", "{\"title\":\"Done\",\"duration\":100}").getString("errMsg"));
        assertEquals(View.VISIBLE, toast.getVisibility());
        // Running 150 ms of the looper passes the 100 ms duration.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(View.GONE, toast.getVisibility());
    }

    @Test
    public void theNavigationBarTakesTitleColoursAndLoading() throws Exception {
        // The title text is the bar's first child.
        NavigationBar bar = ((PageViewImpl) page()).getNavigationBar();
        assertEquals("setNavigationBarTitle:ok", call("setNavigationBarTitle", "{\"title\":\"T\"}").getString("errMsg"));
        assertEquals("T", ((TextView) bar.getChildAt(0)).getText().toString());
        assertEquals("setNavigationBarColor:ok",
                call("setNavigationBarColor", "{\"frontColor\":\"#000000\",\"backgroundColor\":\"#ff0000\"}").getString("errMsg"));
        // Red background and black title, as set by the call above.
        assertEquals(Color.RED, ((ColorDrawable) bar.getBackground()).getColor());
        assertEquals(Color.BLACK, ((TextView) bar.getChildAt(0)).getCurrentTextColor());
        // the front colour is white or black only
        assertEquals("setNavigationBarColor:fail",
                call("setNavigationBarColor", "{\"frontColor\":\"#00ff00\",\"backgroundColor\":\"#ff0000\"}").getString("errMsg"));
        call("showNavigationBarLoading", "{}");
        // The answer to showNavigationBarLoading is not read; only the loading view is checked.
        assertEquals(View.VISIBLE, bar.getLoadingView().getVisibility());
        assertEquals("hideNavigationBarLoading:ok", call("hideNavigationBarLoading", "{}").getString("errMsg"));
        assertEquals(View.GONE, bar.getLoadingView().getVisibility());
    }

    @Test
    public void pullDownRefreshAndTheBackgroundAreSetOnThePage() throws Exception {
        FinRefreshLayout refresh = page().pageCore.getFinRefreshLayout();
        assertEquals("startPullDownRefresh:ok", call("startPullDownRefresh", "{}").getString("errMsg"));
        assertTrue(refresh.isRefreshing());
        assertEquals("stopPullDownRefresh:ok", call("stopPullDownRefresh", "{}").getString("errMsg"));
        assertFalse(refresh.isRefreshing());
        // #00ff00 is Color.GREEN, which the page's background then holds.
        assertEquals("setBackgroundColor:ok", call("setBackgroundColor", "{\"backgroundColor\":\"#00ff00\"}").getString("errMsg"));
        assertEquals(Color.GREEN, ((ColorDrawable) page().pageCore.getBackground()).getColor());
        // A name that does not parse as a colour fails, and so does the text style "grey".
        assertEquals("setBackgroundColor:fail", call("setBackgroundColor", "{\"backgroundColor\":\"green-ish\"}").getString("errMsg"));
        assertEquals("setBackgroundTextStyle:fail", call("setBackgroundTextStyle", "{\"textStyle\":\"grey\"}").getString("errMsg"));
    }

    @Test
    public void theMenuButtonsBoundsAreTheCapsulesButtonsInDp() throws Exception {
        // The capsule's button container, measured in pixels.
        View buttons = host.getCapsuleView().getButtonContainer();
        float density = app.getResources().getDisplayMetrics().density;
        int[] onScreen = new int[2];
        buttons.getLocationOnScreen(onScreen);
        JSONObject rect = syncOffMain("getMenuButtonBoundingClientRect");
        assertTrue(rect.toString(), rect.getInt("width") > 0);
        // Pixels are divided by density and truncated: 175 px at density 2 gives 87.
        assertEquals((int) (buttons.getWidth() / density), rect.getInt("width"));
        assertEquals((int) (onScreen[0] / density), rect.getInt("left"));
        // right and bottom are not measured separately; they are left plus width and top plus
        // height.
        assertEquals(rect.getInt("left") + rect.getInt("width"), rect.getInt("right"));
        assertEquals(rect.getInt("top") + rect.getInt("height"), rect.getInt("bottom"));
    }

    /** A synchronous call made, as the JS bridge makes it, off the main thread, which answers it. */
    private JSONObject syncOffMain(String name) throws Exception {
        // A one-element array carries the answer out of the lambda.
        String[] answer = new String[1];
        // Id 0 is passed because a sync call's answer comes back as the return value, not through
        // a callback.
        Thread js = new Thread(() -> answer[0] = bridge(service).invokeHandler(name, "{}", 0));
        js.start();
        // Polled with idleUntil rather than join, because the main thread must keep running to
        // produce the answer.
        idleUntil(() -> !js.isAlive());
        return new JSONObject(answer[0]);
    }
}
