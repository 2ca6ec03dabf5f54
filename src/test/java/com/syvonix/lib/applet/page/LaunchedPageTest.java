package com.syvonix.lib.applet.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.syvonix.lib.applet.StoreFixture;
import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.camera.CameraManager;
import com.syvonix.lib.applet.camera.realistic.CameraSwitch;
import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.client.FinAppProcessClient;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.jsbridge.JsInterface;
import com.syvonix.lib.applet.main.FinAppEnv;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.host.AppHost;
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager;
import com.syvonix.lib.applet.sdk.api.AppletConfigHandler;
import com.syvonix.lib.applet.sdk.api.IAppletHandler;
import com.syvonix.lib.applet.utils.keyboard.KeyboardHeightProviderBase;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWebView;

/**
 * Issue 42: a launched applet's page (behind the sdk-key check, opened with the launcher's intent,
 * its real AppHost) reaches its own API handlers, its `<web-view>` page the JS-SDK, the service its
 * zip entries and camera frames; the scripts are played at the real web views' JsInterface.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LaunchedPageTest.ScriptLog.class)
public class LaunchedPageTest {
    /** Keeps every script a web view is given (Robolectric's shadow keeps the last one only). */
    @Implements(WebView.class)
    public static class ScriptLog extends ShadowWebView {
        final List<String> scripts = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private StoreFixture fixture;
    private AppHost host;
    private PageCore page;

    @Before
    public void launch() throws Exception {
        fixture = new StoreFixture();
        FinAppEnv.setFinAppConfig(fixture.config);
        FinAppClient.setApplication(app);
        FinAppClient.setAppletHandler(new IAppletHandler() {
        });
        FinAppClient.INSTANCE.getAppletApiManager().startApplet(app, "demo", null, null, null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        host = (AppHost) Robolectric.buildActivity(FinAppHomeActivity.class, intent).setup().get().getHost();
        page = PageViewTest.firstPage(host).getCurrentPage();
    }

    @After
    public void tearDown() {
        fixture.close();
        FinAppClient.setApplication(null);
    }

    private static WebView webViewIn(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webViewIn(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static List<String> scripts(WebView web) {
        return ((ScriptLog) Shadow.extract(web)).scripts;
    }

    /** The page's call, played at its web view's JsInterface: what the page was answered under [id]. */
    private String call(String event, String params, int id) {
        WebView web = webViewIn(page.getPageWebView());
        ((JsInterface) shadowOf(web).getJavascriptInterface("JsInterface")).invokeHandler(event, params, id);
        ShadowLooper.idleMainLooper();
        return answer(web, "FinChatJSBridge", id);
    }

    /** The answer under [id] that the code evaluated in [web] ([bridge].invokeCallbackHandler), or null. */
    private static String answer(WebView web, String bridge, int id) {
        String head = "javascript:" + bridge + ".invokeCallbackHandler(" + id + ",";
        for (String script : scripts(web)) {
            if (script.startsWith(head)) return script.substring(head.length(), script.length() - 1);
        }
        return null;
    }

    @Test
    public void thePageGetsItsInputsSelectedRangeAndHidesTheKeyboard() throws Exception {
        InputMethodManager ime = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertEquals("{\"inputId\":7}", call("showKeyboard", "{\"inputId\":7,\"defaultValue\":\"abc\",\"focus\":true,\"type\":\"text\","
                + "\"style\":{\"left\":0,\"top\":0,\"width\":100,\"height\":30,\"color\":\"#000000\",\"fontSize\":14,\"textAlign\":\"left\"}}", 1));
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(shadowOf(ime).isSoftInputVisible());
        // the keyboard comes up (the screen's height measure)
        ((KeyboardHeightProviderBase) page.getKeyboardHeightProvider()).dispatchHeightChange(800, 1, true);
        ShadowLooper.idleMainLooper();
        assertEquals("{\"start\":3,\"end\":3,\"errMsg\":\"getSelectedTextRange:ok\"}", call("getSelectedTextRange", "{}", 2));
        // the window's focus as the system tells it (Robolectric's activity keeps none of its own)
        shadowOf(host.getActivity()).setCurrentFocus(host.getActivity().getWindow().getDecorView().findFocus());
        assertEquals("{\"errMsg\":\"hideKeyboard:ok\"}", call("hideKeyboard", "{}", 3));
        assertFalse(shadowOf(ime).isSoftInputVisible());
    }

    @Test
    public void withNoInputFocusedThereIsNoSelectedRange() {
        assertEquals("{\"errMsg\":\"no focused input\"}", call("getSelectedTextRange", "{}", 1));
    }

    /** The page shows a `<web-view>`: its H5 page's web view. */
    private WebView h5() {
        call("insertHTMLWebView", "{\"src\":\"https://h5.example/a\"}", 90);
        return webViewIn(page.getHtmlWebLayout());
    }

    /** The H5 page's JS-SDK call (webInvokeHandler): its answer. */
    private static JSONObject sdk(WebView h5, String event, String params, int id) throws Exception {
        ((JsInterface) shadowOf(h5).getJavascriptInterface("JsInterface")).webInvokeHandler(event, params, id);
        ShadowLooper.idleMainLooper();
        return new JSONObject(answer(h5, "FinChatJSBridge", id));
    }

    @Test
    public void anH5PageInAWebViewCallsGetEnvAndSetStorageThroughTheJsSdk() throws Exception {
        WebView h5 = h5();
        JSONObject env = sdk(h5, "invokeMiniProgramAPI", "{\"name\":\"getEnv\"}", 1);
        assertEquals("invokeMiniProgramAPI:ok", env.getString("errMsg"));
        assertTrue(env.getBoolean("miniprogram"));
        assertEquals("invokeMiniProgramAPI:ok", sdk(h5, "invokeMiniProgramAPI", "{\"name\":\"setStorage\",\"arg\":{\"key\":\"k\",\"data\":\"v\"}}", 2).getString("errMsg"));
        // the applet's own storage holds it: its service reads it back
        WebView service = webViewIn(host.getAppletHome().getAppService());
        String stored = ((JsInterface) shadowOf(service).getJavascriptInterface("JsInterface")).invokeHandler("getStorageSync", "{\"key\":\"k\"}", 3);
        assertEquals("v", new JSONObject(stored).getString("data"));
    }

    @Test
    public void theJsSdkReachesTheHostAppsApiByItsNameAndFailsAnUnknownOrMissingOne() throws Exception {
        FinAppClient.getExtensionApiManager().registerApi(new BaseApi(app) {
            @Override
            public String[] apis() {
                return new String[] {"echo"};
            }

            @Override
            public void invoke(String event, JSONObject param, ICallback callback) {
                callback.onSuccess(param);
            }
        });
        try {
            // the page layer's handlers are made with the applet: it is opened again, the host app's API registered
            tearDown();
            launch();
            WebView h5 = h5();
            JSONObject echo = sdk(h5, "invokeMiniProgramAPI", "{\"name\":\"echo\",\"arg\":{\"x\":1}}", 1);
            assertEquals("invokeMiniProgramAPI:ok", echo.getString("errMsg"));
            assertEquals(1, echo.getInt("x"));
            assertTrue(echo.getBoolean("invokeByJSSDK"));
            assertEquals("invokeMiniProgramAPI:fail", sdk(h5, "invokeMiniProgramAPI", "{\"name\":\"nope\"}", 2).getString("errMsg"));
            assertEquals("invokeMiniProgramAPI:fail", sdk(h5, "invokeMiniProgramAPI", "{\"arg\":{}}", 3).getString("errMsg"));
        } finally {
            FinAppClient.getExtensionApiManager().getRegisteredApis().remove("echo");
        }
    }

    @Test
    public void jssdkConfigComesFromTheHostAppsConfigHandlerAndFailsWithoutOne() throws Exception {
        WebView h5 = h5();
        FinAppProcessClient.INSTANCE.setAppletConfigHandler(null);
        assertEquals("code=-1, message=no config handler", sdk(h5, "jssdkConfig", "{\"url\":\"https://h5.test/\"}", 1).getString("errMsg"));
        FinAppProcessClient.INSTANCE.setAppletConfigHandler(new AppletConfigHandler() {
            @Override
            public void getJSSDKConfig(JSONObject params, IAppletHandler.IAppletCallback callback) {
                try {
                    callback.onSuccess(new JSONObject().put("signature", "s-" + params.getString("url")));
                } catch (Exception e) {
                    callback.onFailure();
                }
            }
        });
        try {
            JSONObject answer = sdk(h5, "jssdkConfig", "{\"url\":\"https://h5.test/\"}", 2);
            assertEquals("jssdkConfig:ok", answer.getString("errMsg"));
            assertEquals("s-https://h5.test/", answer.getJSONObject("data").getString("signature"));
        } finally {
            FinAppProcessClient.INSTANCE.setAppletConfigHandler(null);
        }
    }

    /** The web view's request interception, as its engine asks it for [url]: the content, or null when left to the engine. */
    private static String fetch(WebView web, String url) throws Exception {
        WebResourceResponse response = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, url);
        return response == null ? null : new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void aZipEntrysContentIsReadBackThroughTheWebViewsInterception() throws Exception {
        File zip = new File(host.getAppConfig().getLocalFileAbsolutePath(host.getActivity(), "finfile://usr/a.zip"));
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("d/x.txt"));
            out.write("hello zip".getBytes(StandardCharsets.UTF_8));
        }
        WebView service = webViewIn(host.getAppletHome().getAppService());
        ((JsInterface) shadowOf(service).getJavascriptInterface("JsInterface")).invokeHandler("readZipEntry",
                "{\"filePath\":\"finfile://usr/a.zip\",\"entries\":[{\"path\":\"d/x.txt\",\"encoding\":\"utf8\",\"position\":6,\"length\":3}]}", 4);
        ShadowLooper.idleMainLooper();
        JSONObject entry = new JSONObject(answer(service, "ServiceJSBridge", 4)).getJSONObject("entries").getJSONObject("d/x.txt");
        assertEquals("zip", fetch(service, entry.getString("url")));
        // the whole entry (length -1), and an entry the archive lacks, which is left to the engine
        String whole = entry.getString("url").replace("position=6&length=3", "position=0&length=-1");
        assertEquals("hello zip", fetch(service, whole));
        assertNull(fetch(service, whole.replace("d/x.txt", "d/y.txt")));
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static com.syvonix.lib.applet.camera2.CameraView preview(View view) {
        if (view instanceof com.syvonix.lib.applet.camera2.CameraView) return (com.syvonix.lib.applet.camera2.CameraView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                com.syvonix.lib.applet.camera2.CameraView found = preview(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    @SuppressWarnings("deprecation")
    public void cameraFramesReachTheServiceWebViewAsEvents() throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        new AppletScopeManager(app, host.getAppId()).authResultCallback("scope.camera", true);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 500, 500);
        int id = page.getViewId();
        // the page's <camera>, opened as its insertCamera opens it
        page.getCameraLayout().openCamera("{\"cameraId\":\"c1\",\"webviewId\":" + id + "}", "5", "insertCamera");
        ShadowLooper.idleMainLooper();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview(page.getCameraLayout())).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        ShadowLooper.idleMainLooper();
        CameraSwitch device = CameraManager.Companion.getInstance(host).getCurrentCameraAs();

        WebView service = webViewIn(host.getAppletHome().getAppService());
        ((JsInterface) shadowOf(service).getJavascriptInterface("JsInterface"))
                .invokeHandler("cameraContextInvoke", "{\"cname\":\"cameraFrameListenerStart\",\"webviewId\":" + id + "}", 7);
        ShadowLooper.idleMainLooper();
        assertEquals("{\"errMsg\":\"startCameraFrameListener:ok\"}", answer(service, "ServiceJSBridge", 7));
        // the frames come on the camera's thread and go out on the frame listener's own
        Camera camera = ((com.syvonix.lib.applet.camera4.VirtualCamera1) field(device, "device")).getCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        String event = null;
        for (long end = System.currentTimeMillis() + 5_000; event == null && System.currentTimeMillis() < end; ) {
            shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            for (String script : scripts(service)) {
                if (script.startsWith("javascript:ServiceJSBridge.subscribeHandler('cameraFrameListener',")) event = script;
            }
        }
        assertTrue(event, event != null && event.contains("cameraframe.tmp?skip=0&length=" + size.width * size.height * 3 / 2));
    }
}
