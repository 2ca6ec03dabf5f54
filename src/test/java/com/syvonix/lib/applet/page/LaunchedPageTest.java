/*
 * Tests how a web-view page inside a launched applet reaches the SDK, and how the service web view
 * serves zip entries. h5() inserts a <web-view> through the page bridge and returns its WebView.
 * sdk() calls the JsInterface registered on that WebView directly, drains the main looper, then
 * scans the scripts ScriptLog recorded for the view. It returns the JSON of the
 * invokeCallbackHandler call that carries the matching id. fetch() asks the WebViewClient's
 * shouldInterceptRequest for a URL, as the engine would. Each test gets a fresh BridgeHost, closed
 * afterwards.
 */
package com.syvonix.lib.applet.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.syvonix.lib.applet.api.BridgeHost.webViewIn;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.syvonix.lib.applet.ScriptLog;
import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.api.BridgeHost;
import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.client.FinAppProcessClient;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.jsbridge.JsInterface;
import com.syvonix.lib.applet.sdk.api.AppletConfigHandler;
import com.syvonix.lib.applet.sdk.api.IAppletHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * A launched applet's `<web-view>` page reaches the JS-SDK and its service its zip
 * entries (BridgeHost: behind the sdk-key check, the real AppHost, the scripts played at the real
 * web views' JsInterface).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class LaunchedPageTest {
    /**
     * Reassigned inside a test when the applet must be reopened; tearDown closes whichever one is
     * current.
     */
    private BridgeHost host;

    @Before
    public void launch() throws Exception {
        host = new BridgeHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** The page shows a `<web-view>`: its H5 page's web view. */
    private WebView h5() throws Exception {
        host.callPage("insertHTMLWebView", "{\"src\":\"https://h5.example/a\"}");
        // webViewIn finds the WebView inside the layout that the insert filled.
        return webViewIn(host.page().getHtmlWebLayout());
    }

    /** The H5 page's JS-SDK call (webInvokeHandler): its answer, as evaluated in its web view. */
    private static JSONObject sdk(WebView h5, String event, String params, int id) throws Exception {
        ((JsInterface) shadowOf(h5).getJavascriptInterface("JsInterface")).webInvokeHandler(event, params, id);
        // Runs the tasks already posted to the main looper before the log is read.
        ShadowLooper.idleMainLooper();
        // The id in the prefix skips answers to earlier calls on the same view; the trailing comma
        // keeps id 1's "(1," from matching id 12's "(12,".
        String head = "javascript:FinChatJSBridge.invokeCallbackHandler(" + id + ",";
        for (String script : ScriptLog.of(h5)) {
            // Strips the prefix and the final ")" to leave the JSON object:
            // "...(1,{"errMsg":"x"})" yields {"errMsg":"x"}.
            if (script.startsWith(head)) return new JSONObject(script.substring(head.length(), script.length() - 1));
        }
        // Null when no answer with that id was logged; callers read from the result directly, so a
        // missing answer fails the test.
        return null;
    }

    @Test
    public void anH5PageInAWebViewCallsGetEnvAndSetStorageThroughTheJsSdk() throws Exception {
        WebView h5 = h5();
        JSONObject env = sdk(h5, "invokeMiniProgramAPI", "{\"name\":\"getEnv\"}", 1);
        assertEquals("invokeMiniProgramAPI:ok", env.getString("errMsg"));
        assertTrue(env.getBoolean("miniprogram"));
        assertEquals("invokeMiniProgramAPI:ok", sdk(h5, "invokeMiniProgramAPI", "{\"name\":\"setStorage\",\"arg\":{\"key\":\"k\",\"data\":\"v\"}}", 2).getString("errMsg"));
        // the applet's own storage holds it: its service reads it back
        assertEquals("v", host.sync("getStorageSync", "{\"key\":\"k\"}").getString("data"));
    }

    @Test
    public void theJsSdkReachesTheHostAppsApiByItsNameAndFailsAnUnknownOrMissingOne() throws Exception {
        // Registered on the global extension manager, so the finally block must remove it or it
        // stays for later tests.
        FinAppClient.getExtensionApiManager().registerApi(new BaseApi(host.getActivity()) {
            @Override
            public String[] apis() {
                return new String[] {"echo"};
            }

            @Override
            public void invoke(String event, JSONObject param, ICallback callback) {
                // Echoes the params back, so the answer shows what reached the API.
                callback.onSuccess(param);
            }
        });
        try {
            // the page layer's handlers are made with the applet: it is opened again, the host app's API registered
            host.close();
            host = new BridgeHost();
            WebView h5 = h5();
            JSONObject echo = sdk(h5, "invokeMiniProgramAPI", "{\"name\":\"echo\",\"arg\":{\"x\":1}}", 1);
            assertEquals("invokeMiniProgramAPI:ok", echo.getString("errMsg"));
            assertEquals(1, echo.getInt("x"));
            // Besides the echoed params, the answer is expected to carry invokeByJSSDK set to
            // true.
            assertTrue(echo.getBoolean("invokeByJSSDK"));
            assertEquals("invokeMiniProgramAPI:fail", sdk(h5, "invokeMiniProgramAPI", "{\"name\":\"nope\"}", 2).getString("errMsg"));
            // A call without a name fails like an unknown one.
            assertEquals("invokeMiniProgramAPI:fail", sdk(h5, "invokeMiniProgramAPI", "{\"arg\":{}}", 3).getString("errMsg"));
        } finally {
            FinAppClient.getExtensionApiManager().getRegisteredApis().remove("echo");
        }
    }

    @Test
    public void jssdkConfigComesFromTheHostAppsConfigHandlerAndFailsWithoutOne() throws Exception {
        WebView h5 = h5();
        // The config handler lives on a process-wide singleton; it is cleared first so the failing
        // case runs with no handler.
        FinAppProcessClient.INSTANCE.setAppletConfigHandler(null);
        // The failure text is a code and message pair, not the event-prefixed errMsg used for
        // success.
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
            // Resets the singleton so later tests see no handler.
            FinAppProcessClient.INSTANCE.setAppletConfigHandler(null);
        }
    }

    /** The web view's request interception, as its engine asks it for [url]: the content, or null when left to the engine. */
    private static String fetch(WebView web, String url) throws Exception {
        // Uses the URL-string overload directly; a null response means the request is left to the
        // engine.
        WebResourceResponse response = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, url);
        // Reads the whole stream and decodes it as UTF-8.
        return response == null ? null : new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void aZipEntrysContentIsReadBackThroughTheWebViewsInterception() throws Exception {
        File zip = new File(host.app.getAppConfig().getLocalFileAbsolutePath(host.getActivity(), "finfile://usr/a.zip"));
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("d/x.txt"));
            out.write("hello zip".getBytes(StandardCharsets.UTF_8));
        }
        // Position 6 and length 3 of "hello zip" select "zip"; the answer holds a URL for that
        // slice, keyed by the entry path.
        JSONObject entry = host.call("readZipEntry",
                "{\"filePath\":\"finfile://usr/a.zip\",\"entries\":[{\"path\":\"d/x.txt\",\"encoding\":\"utf8\",\"position\":6,\"length\":3}]}")
                .getJSONObject("entries").getJSONObject("d/x.txt");
        // The slice URL is fetched through the service layer's web view.
        WebView service = webViewIn(host.app.getAppletHome().getAppService());
        assertEquals("zip", fetch(service, entry.getString("url")));
        // the whole entry (length -1), and an entry the archive lacks, which is left to the engine
        String whole = entry.getString("url").replace("position=6&length=3", "position=0&length=-1");
        // Rewriting the query to position 0 and length -1 yields all nine bytes.
        assertEquals("hello zip", fetch(service, whole));
        // Changing the entry path in the URL to one the archive lacks yields no response.
        assertNull(fetch(service, whole.replace("d/x.txt", "d/y.txt")));
    }
}
