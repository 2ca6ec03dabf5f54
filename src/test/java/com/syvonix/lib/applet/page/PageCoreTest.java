package com.syvonix.lib.applet.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;

import com.syvonix.lib.applet.api.ApiHost;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.jsbridge.JsInterface;
import com.syvonix.lib.applet.page.view.webview.FinWebView;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.main.FinAppEnv;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.host.RecordingHost;
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager;
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean;
import com.syvonix.lib.applet.modules.common.CommonKt;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** A page of the applet made for its path, in the applet screen opened with the SDK launcher's intent (behind the sdk-key check). */
@RunWith(RobolectricTestRunner.class)
public class PageCoreTest {

    public static RecordingHost host() {
        // the SDK's settings, as the applet process holds them once started
        FinAppEnv.setFinAppConfig(new FinAppConfig());
        FinAppInfo info = new FinAppInfo();
        info.setAppId("demo");
        info.setAppType("release");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FinAppHomeActivity.class)
                .putExtra("EXTRA_APP_ID", "demo")
                .putExtra("EXTRA_FIN_APP_INFO", CommonKt.getGSon().toJson(info))
                .putExtra("sessionId", "s1");
        FinAppHomeActivity activity = Robolectric.buildActivity(FinAppHomeActivity.class, intent).setup().get();
        return new RecordingHost(activity, info);
    }

    static ShadowWebView web(PageCore page) {
        return shadowOf((android.webkit.WebView) page.getPageWebView().getWebView());
    }

    @Test
    public void aRouteWaitsForThePagesPackageThenReachesTheServiceAndAnswersReachThePage() throws Exception {
        RecordingHost host = host();
        PageCore page = new PageCore(host.getActivity(), host, null, "pages/index/index.html?a=1");
        List<String> navigation = new ArrayList<>();
        page.addListener(new NavigationListener() {
            @Override
            public void onNavigateTo() {
                navigation.add("start");
            }

            @Override
            public void onNavigationEnd(String action) {
                navigation.add("end " + action);
            }
        });

        // the page's web view holds the page frame of the applet's source folder
        assertEquals(Uri.fromFile(new File(host.getAppConfig().getMiniAppSourcePath(host.getActivity()), "view.html")).toString(),
                web(page).getLastLoadedUrl());

        page.loadContent("navigateTo");
        assertEquals(List.of("start"), navigation);
        // the route waits until the page's package is in the service layer
        assertTrue(host.serviceEvents.isEmpty());
        PageCore.setNavigationReady(page, true);
        PageCore.dispatchPendingAppRouteOf(page);
        assertEquals(1, host.serviceEvents.size());
        String[] route = host.serviceEvents.get(0).split(" ", 2);
        assertEquals("onAppRoute", route[0]);
        JSONObject params = new JSONObject(route[1]);
        assertEquals("pages/index/index.html", params.getString("path"));
        assertEquals("a=1", params.getString("query"));
        assertEquals("navigateTo", params.getString("openType"));
        assertEquals(page.getViewId(), params.getInt("webviewId"));
        assertEquals(List.of("start", "end navigateTo"), navigation);
        // sent once
        PageCore.dispatchPendingAppRouteOf(page);
        assertEquals(1, host.serviceEvents.size());
        assertNull(page.getOnAppRouteEvent());

        page.invokeCallbackHandler("7", "{\"errMsg\":\"x:ok\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:FinChatJSBridge.invokeCallbackHandler(7,{\"errMsg\":\"x:ok\"})",
                web(page).getLastEvaluatedJavascript());
        page.sendToPageJSBridge("onShow", "{}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:FinChatJSBridge.subscribeHandler('onShow',{})", web(page).getLastEvaluatedJavascript());
    }

    @Test
    public void thePageScriptsCallsReachTheApisAndItsPublishesTheServiceThroughItsBridge() throws Exception {
        RecordingHost host = host();
        ApiHost apis = new ApiHost(host, null);
        apis.initialize();
        PageCore page = new PageCore(host.getActivity(), host, apis, "pages/index/index.html");
        JsInterface js = (JsInterface) web(page).getJavascriptInterface(FinWebView.JS_INTERFACE_NAME);

        // a synchronous call is answered at once by the page bridge
        JSONObject info = new JSONObject(js.invokeHandler("getSystemInfoSync", "{}", 1));
        assertEquals("getSystemInfoSync:ok", info.getString("errMsg"));
        assertEquals(Build.BRAND, info.getJSONObject("data").getString("brand"));

        // an asynchronous one reaches the applet's API handlers; the answer comes back to the page by callback id
        assertNull(js.invokeHandler("getLocalIPAddress", "{}", 2));
        shadowOf(Looper.getMainLooper()).idle();
        String answer = web(page).getLastEvaluatedJavascript();
        assertTrue(answer, answer.startsWith("javascript:FinChatJSBridge.invokeCallbackHandler(2,") && answer.contains("getLocalIPAddress:"));
        assertNull(js.invokeHandler("noSuchApi", "{}", 3));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:FinChatJSBridge.invokeCallbackHandler(3,{\"errMsg\":\"noSuchApi:fail not supported\"})",
                web(page).getLastEvaluatedJavascript());

        // a publish of the page goes to the service layer; the frame's DOMContentLoaded marks the page and lets its route go out
        page.loadContent("appLaunch");
        PageCore.setNavigationReady(page, true);
        js.publishHandler("custom_event_DOMContentLoaded", "{}", "[]");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.getPageWebView().isDomContentLoaded());
        assertEquals("custom_event_DOMContentLoaded {}", host.serviceEvents.get(1));
        assertTrue(host.serviceEvents.get(0).startsWith("onAppRoute "));
    }

    @Test
    public void loadJsFilesReadsOnlyFilesInsideTheAppletsSourceFolder() throws Exception {
        RecordingHost host = host();
        PageCore page = new PageCore(host.getActivity(), host, null, "pages/index/index.html");
        JsInterface js = (JsInterface) web(page).getJavascriptInterface(FinWebView.JS_INTERFACE_NAME);
        File source = new File(host.getAppConfig().getMiniAppSourcePath(host.getActivity()));
        new File(source, "pages/index").mkdirs();
        FilesKt.writeText(new File(source, "pages/index/a.js"), "var a = 1;", Charsets.UTF_8);
        FilesKt.writeText(new File(source.getParentFile(), "secret.js"), "var s = 2;", Charsets.UTF_8);

        JSONObject result = new JSONObject(js.invokeHandler("loadJsFiles",
                "{\"paths\":[\"pages/index/a.js\",\"../secret.js\",\"pages/../../secret.js\"]}", 1));
        assertEquals("loadJsFiles:ok", result.getString("errMsg"));
        assertEquals(1, result.getJSONArray("scripts").length());
        assertEquals("var a = 1;", result.getJSONArray("scripts").getString(0));
    }

    @Test
    public void theLoadingToastShowsWhileThePagesPackagesLoadAndGoesWithTheAnswer() {
        RecordingHost host = host();
        PageCore page = new PageCore(host.getActivity(), host, null, "pages/index/index.html");
        PackageListCallback packages = new PackageListCallback(new PackageLoader(page), new kotlin.jvm.internal.Ref.BooleanRef());
        packages.onProgress(0, null);
        packages.onProgress(50, null);
        shadowOf(Looper.getMainLooper()).idle();
        android.view.View toast = page.getToastView();
        assertEquals(android.view.View.VISIBLE, toast.getVisibility());
        assertTrue(toast.isClickable());
        packages.onError(404, "gone");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.view.View.GONE, toast.getVisibility());
        // the page keeps its failure, for the launcher to show
        assertEquals(404, page.getError().getErrCode());
    }

    @Test
    public void thePagesNativeViewCallsReachItsNativeViewManager() {
        RecordingHost host = host();
        PageCore page = new PageCore(host.getActivity(), host, null, "pages/index/index.html");
        JsInterface js = (JsInterface) web(page).getJavascriptInterface(FinWebView.JS_INTERFACE_NAME);
        js.invokeHandler("showNativeView", "{\"nativeViewId\":\"x1\",\"type\":\"radar\",\"style\":{\"width\":10,\"height\":10}}", 5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:FinChatJSBridge.invokeCallbackHandler(5,{\"nativeViewId\":\"x1\",\"errMsg\":\"showNativeView:ok\"})",
                web(page).getLastEvaluatedJavascript());
        assertTrue(page.findViewWithTag("x1") != null);
        js.invokeHandler("hideNativeView", "{\"nativeViewId\":\"x1\"}", 6);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(page.findViewWithTag("x1"));
    }

    private static String status(AppletScopeManager scopes, String scope) {
        for (AppletScopeBean b : scopes.getAppletScopeList(false)) {
            if (b.getScope().equals(scope)) return String.valueOf(b.getStatus());
        }
        return null;
    }

    private static String toastAfter(Runnable action) throws InterruptedException {
        ShadowToast.reset();
        action.run();
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void aPagesImageIsSavedOnceItsScopesAreAllowedAndTheOtherAnswersAreKept() throws Exception {
        RecordingHost host = host();
        PageCore page = new PageCore(host.getActivity(), host, null, "pages/index/index.html");
        File png = new File(host.getActivity().getCacheDir(), "page.png");
        FilesKt.writeBytes(png, new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        AppletScopeManager scopes = new AppletScopeManager(host.getActivity(), "demo");
        String album = "scope.writePhotosAlbum", camera = "scope.camera";
        PermissionResultHandler handler = new PermissionResultHandler(page, scopes, new String[]{album, camera},
                new PageImageSaver(page, png.getAbsolutePath()));

        // the user said no: the scopes are refused and nothing is asked or saved
        assertNull(toastAfter(() -> handler.invoke(false)));
        assertEquals("DISALLOW", status(scopes, album));
        // allowed: the scopes are kept and the image goes into the gallery
        String saved = toastAfter(() -> handler.invoke(true));
        assertTrue(saved, saved.startsWith("Image saved to "));
        assertEquals("ALLOW", status(scopes, album));
        assertEquals("ALLOW", status(scopes, camera));
        // a partial grant keeps the refused ones refused and saves nothing
        assertEquals("Save failed", toastAfter(() -> new PartialGrantAction(handler).invoke(new String[]{camera})));
        assertEquals("ALLOW", status(scopes, album));
        assertEquals("DISALLOW", status(scopes, camera));
        // the host forbids asking: all refused
        assertEquals("Save failed", toastAfter(() -> new DeniedAction(handler).invoke()));
        assertEquals("DISALLOW", status(scopes, album));
        // an image that does not load is not saved
        assertEquals("Save failed", toastAfter(() -> new PageImageSaver(page, png.getAbsolutePath() + ".gone").invoke()));
    }

    @Test
    public void aPagesImageDataGoesBackToThePageOnlyFromInsideItsSourceFolder() throws Exception {
        RecordingHost host = host();
        PageCore page = new PageCore(host.getActivity(), host, null, "pages/index/index.html");
        File source = new File(host.getAppConfig().getMiniAppSourcePath(host.getActivity()));
        new File(source, "img").mkdirs();
        FilesKt.writeBytes(new File(source, "img/a.png"), new byte[]{1, 2, 3});
        FilesKt.writeBytes(new File(source.getParentFile(), "b.png"), new byte[]{4});
        ImageDataResolver resolver = new ImageDataResolver(host.getAppConfig(), page);

        resolver.resolveImage("imageData", "{\"src\":\"/img/a.png\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:FinChatJSBridge.subscribeHandler('imageData',{\"src\":\"\\/img\\/a.png\",\"data\":\"data:image\\/png;base64,AQID\"})",
                web(page).getLastEvaluatedJavascript());
        resolver.resolveImage("imageData", "{\"src\":\"../b.png\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(web(page).getLastEvaluatedJavascript().endsWith("\"data\":\"data:image\\/png;base64,null\"})"));
        resolver.resolveImage("imageData", "not json");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:FinChatJSBridge.subscribeHandler('imageData',{\"data\":\"data:image\\/null;base64,null\"})",
                web(page).getLastEvaluatedJavascript());
    }
}
